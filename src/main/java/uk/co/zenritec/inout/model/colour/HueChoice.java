/*
 * A touch-driven hue picker: it paints a horizontal gradient through every hue at fixed saturation
 * 0.6 and value 0.9, with a white ring marking the current choice. onLayout rebuilds the gradient
 * to the view's width and places the ring from the hue given to setInitialHue, so that call must
 * come before layout. A touch inside the view moves the ring, reads the rendered pixel under the
 * finger from the drawing cache and passes it to the registered ChoiceCallback.
 */
package uk.co.zenritec.inout.model.colour;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Simple view that displays a range of colours at fixed lightness and
 * saturation, that allows the user to choose which one they want.
 *
 */
public class HueChoice extends View {

    private static final String TAG = HueChoice.class.getSimpleName();

    /**
     * Seven stops, 60 degrees apart from 0 to 360, so the right edge returns to the same red as
     * the left edge.
     */
    private static final int[] COLORS = new int[]{
            Color.HSVToColor(new float[]{   0, 0.6f, 0.9f}),
            Color.HSVToColor(new float[]{  60, 0.6f, 0.9f}),
            Color.HSVToColor(new float[]{ 120, 0.6f, 0.9f}),
            Color.HSVToColor(new float[]{ 180, 0.6f, 0.9f}),
            Color.HSVToColor(new float[]{ 240, 0.6f, 0.9f}),
            Color.HSVToColor(new float[]{ 300, 0.6f, 0.9f}),
            Color.HSVToColor(new float[]{ 360, 0.6f, 0.9f})
    };
    /**
     * One position per entry in COLORS, evenly spaced; both arrays must keep the same length for
     * LinearGradient.
     */
    private static final float[] positions = new float[]{0f, 1f/6f, 2f/6f, 3f/6f, 4f/6f, 5f/6f, 1f /* Inclusive */ };
    private LinearGradient gradient;
    /**
     * The start value of 200 only holds until onLayout replaces it with the position of the
     * initial hue.
     */
    private float choiceX = 200;
    private final Paint paint;
    private final  Paint circlePaint;
    private ChoiceCallback callback;
    private float initialHue;


    public HueChoice(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The drawing cache lets chooseColour read back the pixels that onDraw produced.
        setDrawingCacheEnabled(true);
        paint = new Paint();
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(5f);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);
    }

    public HueChoice(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HueChoice(Context context) {
        this(context, null, 0);
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:

                int x = (int) event.getX();
                int y = (int) event.getY();

                // Strict bounds keep getPixel inside the bitmap, which accepts x from 0 to
                // width-1; touches outside are still consumed by the return below but change
                // nothing.
                if (x > 0 && x < getWidth() && y > 0 && y < getHeight()) {
                    choiceX = x;
                    chooseColour(x, y);
                    invalidate();
                }

                return true;
        }
        return super.onTouchEvent(event);
    }

    protected void onDraw(Canvas canvas) {

        paint.setShader(gradient);
        canvas.drawRect(0, 0, getRight(), getBottom(), paint);
        canvas.drawCircle(choiceX, getHeight()/2,  20, circlePaint);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The gradient runs across the view's own width, and CLAMP holds the end colours past it;
        // with a width of 600 and an initial hue of 120, choiceX becomes 600 * 120 / 360 = 200.
        gradient = new LinearGradient(0, 0, right - left, 0, COLORS, positions, Shader.TileMode.CLAMP);
        choiceX = (right - left) * initialHue / 360;
    }

    public void setCallback (ChoiceCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the hue is kept, because the bar fixes saturation and value; pure blue gives a hue of
     * 240.
     */
    public void setInitialHue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        this.initialHue = hsv[0];
    }
    private void chooseColour(int x, int y) {
        // The reported colour is whatever was drawn at (x, y), read from the rebuilt cache rather
        // than computed from the hue.
        buildDrawingCache();
        int pixel = getDrawingCache(true).getPixel(x, y);
        if (callback != null) {
            callback.colour(pixel);
        }
    }

    public interface ChoiceCallback {
        void colour (int colour);
    }

}
