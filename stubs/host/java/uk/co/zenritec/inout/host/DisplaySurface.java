/*
 * Stand-in for the device's display surface, which Robolectric does not have (its SurfaceView
 * holder never creates a surface and hands out no canvas). Used by the start command and the
 * tests through @Config(shadows = DisplaySurface.class); nothing in src/main knows of it.
 *
 * The holder keeps each callback once. Once the view is attached and laid out after a callback is
 * added, or when it is attached again, the surface is made and every callback hears
 * surfaceCreated and surfaceChanged with the view's size; lockCanvas hands out a canvas on a
 * bitmap of that size, one at a time and paced like a 60 Hz display; unlockCanvasAndPost shows
 * that bitmap as the current frame; and when the view leaves its window, every callback hears
 * surfaceDestroyed.
 */
package uk.co.zenritec.inout.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.concurrent.CopyOnWriteArrayList;

@Implements(SurfaceView.class)
public class DisplaySurface extends ShadowSurfaceView {
    private static final long FRAME_MILLIS = 16;

    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        reflector(SurfaceViewReflector.class, view).onAttachedToWindow();
        if (!holder.callbacks.isEmpty()) {
            holder.make();
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        holder.destroy();
        reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
    }

    /** The display surface of the given view. */
    public static DisplaySurface of(SurfaceView view) {
        return Shadow.extract(view);
    }

    /** A copy of the last frame posted, or null before the first. */
    public Bitmap lastFrame() {
        synchronized (holder) {
            return holder.front == null ? null : holder.front.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** How many frames have been posted so far. */
    public long frames() {
        synchronized (holder) {
            return holder.frames;
        }
    }

    /** Waits, in real time, until a frame after the given count is posted; returns the new count. */
    public long awaitFrameAfter(long frame, long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        synchronized (holder) {
            while (holder.frames <= frame) {
                long left = (end - System.nanoTime()) / 1_000_000L;
                if (left <= 0) {
                    throw new AssertionError("no frame posted in " + timeoutMillis + " ms");
                }
                holder.wait(left);
            }
            return holder.frames;
        }
    }

    private class Holder implements SurfaceHolder {
        private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
        private Bitmap back;
        private Bitmap front;
        private long frames;
        private boolean created;
        private boolean creating;
        private boolean locked;

        @Override
        public void addCallback(Callback callback) {
            callbacks.addIfAbsent(callback);
            make();
        }

        private void make() {
            // As on a device, a callback added while the surface exists hears nothing until the
            // surface is made again. The surface is made once the view is attached and laid out,
            // which a post to the view waits for.
            synchronized (this) {
                if (created || creating) {
                    return;
                }
                creating = true;
            }
            view.post(this::create);
        }

        private void create() {
            int width = view.getWidth();
            int height = view.getHeight();
            synchronized (this) {
                if (back == null || back.getWidth() != width || back.getHeight() != height) {
                    back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    front = null;
                }
                creating = false;
                created = true;
                locked = false;
            }
            for (Callback callback : callbacks) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        private void destroy() {
            synchronized (this) {
                if (!created) {
                    return;
                }
                created = false;
                notifyAll();
            }
            for (Callback callback : callbacks) {
                callback.surfaceDestroyed(this);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Always false here, even inside surfaceCreated, whereas on a device it is true while
         * those callbacks run.
         */
        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        /**
         * Ignored here, so the bitmap keeps the view's size, whereas a device's surface takes the
         * fixed size.
         */
        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            synchronized (this) {
                // Like a real surface, one canvas at a time: a second drawer waits its turn.
                while (created && locked) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                if (!created) {
                    return null;
                }
                locked = true;
                return new Canvas(back);
            }
        }

        /**
         * The dirty rectangle is ignored and the whole bitmap is handed out, whereas a device
         * clips drawing to it and may widen it.
         */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (this) {
                Bitmap shown = front;
                front = back;
                back = shown != null ? shown : Bitmap.createBitmap(front.getWidth(), front.getHeight(), Bitmap.Config.ARGB_8888);
                frames++;
                locked = false;
                notifyAll();
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }

        /**
         * This gives null, whereas a device's holder returns the view's Surface.
         */
        @Override
        public Surface getSurface() {
            return null;
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onDetachedFromWindow();
    }
}
