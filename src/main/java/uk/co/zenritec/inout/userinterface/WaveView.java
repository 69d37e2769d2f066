/*
 * Animates a scrolling wave on a SurfaceView, along with a circle and a background tint that
 * follow the value at the screen's centre, and optional throbbing count text. Once the surface
 * exists, a background Runner thread calls drawFrame in a loop; the paused flag makes it wait on
 * the view's monitor until resume or surfaceDestroyed calls notifyAll. Displayed time is the wall
 * clock minus lostTime, and pausePlaying/play freeze and resume it by reusing the last frame's
 * time. The screen spans twice the timer's cycle time, and the centre of that span is the instant
 * sampled for the indicator, background and count.
 */
package uk.co.zenritec.inout.userinterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import dagger.hilt.android.EntryPointAccessors;

import uk.co.zenritec.inout.model.Extent;
import uk.co.zenritec.inout.model.Timer;
import uk.co.zenritec.inout.model.Wave;
import uk.co.zenritec.inout.model.WaveValuator;
import uk.co.zenritec.inout.model.colour.HueDialog;

public class WaveView extends SurfaceView implements HueDialog.Callback {

    private final String TAG = WaveView.class.getSimpleName();

    /**
     * Hilt entry point that init uses to fetch the shared WaveValuator, Wave and Timer from the
     * application component, because the view is not itself injected.
     */
    interface WaveViewEntryPoint {
        WaveValuator waveValuator();
        Wave wave();
        Timer timer();
    }

    private static final boolean BGPICTURE = false;
    private static final int PADDING = 100;
    public static final int DEFAULT_SCREEN_DURATION = 20_000;

    WaveValuator waveValuator;
    Wave wave;
    Timer timer;

    private Paint mWavePaint;
    private Paint mCirclePaint;

    private Paint countPaint;

    private SurfaceHolder mHolder;
    /**
     * Volatile because the surface callbacks write it and the Runner thread reads it.
     */
    private volatile boolean mRunning;

    private Bitmap mBitmap;

    private int backgroundColour;

    private float[] hsv = new float[3];
    /**
     * Reused buffer that waveValuator.getExtent fills in each frame, so drawing does not allocate
     * a new one.
     */
    private Extent extent = new Extent(Timer.Phase.IN, 0);
    private int width;
    private int height;

    // Start time in millis of the wave shown at the left edge of the screen.
    private long globalTime;
    /**
     * Time sampled for the indicator and count, always half a screen to the right of globalTime.
     */
    private long centreTime;

    /**
     * Total milliseconds spent with playing stopped, subtracted from the wall clock in drawFrame.
     * For example, stopping at 10,000 and playing at 13,000 adds 3,000, so time resumes from where
     * it stopped.
     */
    private long lostTime;
    /**
     * Stays 100 until surfaceChanged sets it to a sixth of the height.
     */
    private int padding = PADDING;
    private long screenDuration = DEFAULT_SCREEN_DURATION;
    private int textSize;
    private boolean lockColour;
    /**
     * Treated as a percentage in paintBackground, setting how far the background saturation drops
     * when the current value is low.
     */
    private int fade;
    private boolean onScreenCountOn;

    private Paint outlinePaint;
    private final SurfaceCallback surfaceCallback = new SurfaceCallback();

    public WaveView(Context context) {
        super(context);
        init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public long getGlobalTime() {
        return globalTime;
    }

    public void setOnScreenCountOn(boolean onScreenCountOn) {
        this.onScreenCountOn = onScreenCountOn;
    }

    public void setFade(int fade) {
        this.fade = fade;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mRunning = true;
            new Runner().start();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            WaveView.this.width = width;
            WaveView.this.height = height;
            // For example, a height of 1200 gives padding 200 and text size 300.
            padding = height / 6;
            textSize = height / 4;
            countPaint.setTextSize(textSize);
            outlinePaint.setTextSize(textSize);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing mRunning first means a Runner woken by the notifyAll below sees it false
            // and leaves its loop.
            mRunning = false;
            synchronized(WaveView.this) {
                paused = true;
                WaveView.this.notifyAll();
            }
        }

        private class Runner extends Thread {
            public void run() {
                while(mRunning) {
                    if(!paused) {
                        drawFrame();
                    }
                    else {
                        synchronized(WaveView.this) {
                            try {
                                // Checked again under the lock, so a resume or surfaceDestroyed
                                // between the check above and here is not missed.
                                if (paused && mRunning) {
                                    WaveView.this.wait();
                                }
                            } catch(InterruptedException ex) {}
                        }
                    }
                }
            }
        }
    }

    private volatile boolean paused;
    /**
     * Starts at construction time, so the first play() also counts the time since construction as
     * lost, and the wave starts from the construction moment.
     */
    private long pausedAt = System.currentTimeMillis();
    /**
     * Until play() is called, drawFrame reuses lastFramesNow, so the wave stands still.
     */
    private boolean playing = false;
    private long lastFramesNow = System.currentTimeMillis();

    public void onPause() {
        paused = true;
    }
    /**
     * Adds the view's one SurfaceCallback to the holder, which keeps it only once, and resume
     * clears paused so the render loop draws again.
     */
    public void onResume() {
        setStartAndDuration();
        mHolder = getHolder();
        mHolder.addCallback(surfaceCallback);
        resume();
    }

    /**
     * Records when playback stopped so that play() can add the gap to lostTime.
     */
    public void pausePlaying() {
        synchronized(this) {
            pausedAt = System.currentTimeMillis();
            playing = false;
            this.notifyAll();
        }
    }

    public void play() {
        synchronized(this) {
            lostTime += System.currentTimeMillis() - pausedAt;
            playing = true;
            this.notifyAll();
        }
    }

    /**
     * Each duration setter changes the timer and then recomputes screenDuration, because the
     * screen span depends on the cycle time.
     */
    public void setInDurationMillis(int inDurationMillis) {
        timer.setIn(inDurationMillis);
        onTimesChange();
    }

    public void setInHoldDurationMillis(int inHoldDurationMillis) {
        timer.setInHold(inHoldDurationMillis);
        onTimesChange();
    }

    public void setExDurationMillis(int exDurationMillis) {
        timer.setOut(exDurationMillis);
        onTimesChange();
    }

    public void setExHoldDurationMillis(int exHoldDurationMillis) {
        timer.setOutHold(exHoldDurationMillis);
        onTimesChange();
    }

    @Override
    public int getInitialColour() {
        return Color.HSVToColor(hsv);
    }

    @Override
    public void colour(int colour) {
        // When lockColour is off, paintBackground overwrites the saturation on every frame, so
        // only the hue and value stay as chosen.
        Color.colorToHSV(colour, hsv);
    }

    @Override
    public void lockColour(boolean lock) {
        lockColour = lock;
    }

    @Override
    public int getInitialFade() {
        return fade;
    }

    @Override
    public void fade(int fade) {
        this.fade = fade;
    }

    public void onTimesChange() {
        setStartAndDuration();
    }

    public void setBackgroundColour(int backgroundColour) {
        this.backgroundColour = backgroundColour;
        // Also seeds hsv, so the next frames draw with this colour's hue and value.
        Color.colorToHSV(backgroundColour, hsv);
    }

    private void init() {

        WaveViewEntryPoint waveViewEntryPoint =
                EntryPointAccessors.fromApplication(
                        getContext().getApplicationContext(), WaveViewEntryPoint.class);
        waveValuator = waveViewEntryPoint.waveValuator();
        wave = waveViewEntryPoint.wave();
        timer = waveViewEntryPoint.timer();

        mWavePaint = new Paint();
        mWavePaint.setColor(Color.DKGRAY);
        mWavePaint.setStrokeWidth(20);
        mWavePaint.setStyle(Paint.Style.STROKE);
        mWavePaint.setStrokeJoin(Paint.Join.ROUND);

        mCirclePaint = new Paint();
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setStyle(Paint.Style.STROKE);


        countPaint = new Paint();
        countPaint.setColor(Color.DKGRAY);
        countPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
    }

    private void resume() {
        synchronized(this) {
            paused = false;
            this.notifyAll();
        }
    }

    private void drawFrame() {
        // lockCanvas returns null when no surface is available, and that frame is then skipped.
        final Canvas canvas = mHolder.lockCanvas();
        if (canvas != null) {
            synchronized (mHolder) {
                // Holds the previous frame's time unless playing, which keeps the picture frozen
                // while paused.
                globalTime = lastFramesNow;

                if (playing) {
                    globalTime = System.currentTimeMillis() - lostTime;
                }

                // For example, screenDuration 20,000 and globalTime 50,000 give a centreTime of
                // 60,000.
                centreTime = screenDuration / 2 + globalTime;

                waveValuator.getExtent(centreTime, extent);
                double current = waveValuator.getValue(centreTime);
                paintBackground(canvas, current);
                drawWave(canvas, globalTime);
                drawNowIndicator(canvas, current);
                count(centreTime);
                Timer.Count countData = timer.getCount(centreTime);
                if(onScreenCountOn) {
                    drawCount(canvas, countData);
                }

                // Saved so that a stopped playback redraws at this same moment.
                lastFramesNow = globalTime;
            }

            // The surface may have been destroyed while drawing.
            if (mRunning) {
                // Posting to a surface that has already been destroyed is avoided by checking
                // mRunning first.
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private void drawCount(Canvas canvas, Timer.Count count) {
        throbAlpha(count.fractional, countPaint);
        throbAlpha(count.fractional, outlinePaint);
        // The x position uses the fixed PADDING constant while the baseline uses the
        // height-derived padding, so the text sits one text height below the top padding.
        canvas.drawText(count.text, PADDING, (padding + textSize), countPaint);
        canvas.drawText(count.text, PADDING, (padding + textSize), outlinePaint);
    }

    private void drawNowIndicator(Canvas canvas, double current) {
        // A current of 0 puts the circle's centre at height - padding and a current of 1 puts it
        // at padding; over that range the stroke grows from 10 to 23 and the radius from 25 to 40.
        final int verticalRange = height - padding * 2;
        final float strokeWidth = (float) current * 13.0f + 10.0f;
        mCirclePaint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(width / 2, (float) (padding + verticalRange - verticalRange * current), (float) (25.0 + current * 15.0), mCirclePaint);
    }

    private void drawWave(Canvas canvas, long globalTime) {
        final Path drawPath = createWave(globalTime);
        canvas.drawPath(drawPath, mWavePaint);
    }

    private Path createWave(long globalTime) {
        // Starts at x -10 and spans width + 20, so the stroked ends fall outside both edges of the
        // screen.
        return wave.makeWave(-10.0f, height, globalTime, globalTime + screenDuration, width + 20, 5, height, padding);
    }

    private void paintBackground(Canvas canvas, double current) {
        if(!lockColour) {
            // For example, with fade 50 a current of 0 gives 0.25 and a saturation of 0.4, while a
            // current of 1 gives 0.5 and 0.65; fade 0 always gives 0.65.
            double brightness = (1.0 - fade / 100.0f * (1.0 - current)) * 0.5;
            hsv[1] = 0.15f + (float) brightness;
        }
        canvas.drawColor(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_OVER);
    }

    /**
     * Returns the phase name while the count within the phase is 0, and otherwise the 1-based
     * count, so 2 within a phase becomes "3".
     */
    private String count(long globalTime) {

        long count = timer.getCountWithinPhase(globalTime);
        if(count == 0) {
            return String.valueOf(timer.getPhase(globalTime));
        }
        else {
            return String.valueOf(count + 1);
        }
    }

    private void throbAlpha(float fractional, Paint paint) {
        // Only the part after the whole number matters. Alpha rises from 0 to 255 over the first
        // 0.2 (times 5), then falls linearly to about 51 at 1.0 (255 × 0.2).
        float fractionalPart = fractional - (int) fractional;
        if (fractionalPart < 0.2) {
            paint.setAlpha((int) (fractionalPart * 255 * 5));
        } else {
            paint.setAlpha((int) (255 * (1.2 - (fractionalPart))));
        }
    }

    private void setStartAndDuration() {
        // Shows two full cycles across the screen; for example, a cycle time of 10,000 gives a
        // screen duration of 20,000.
        screenDuration =  (timer.getCycleTime() * 2);
    }
}
