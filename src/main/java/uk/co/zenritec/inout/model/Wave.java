package uk.co.zenritec.inout.model;

import android.graphics.Path;

import javax.inject.Inject;

/**
 * Builds a Path tracing the breathing wave over a time window, reusing one Path instance across
 * calls.
 */
public class Wave {
    private Path path;
    private WaveValuator waveValuator;

    @Inject
    Wave(WaveValuator waveValuator) {
        this.waveValuator = waveValuator;
        path = new Path();
    }

    public Path makeWave(float x0, float y0, long startTime, long endTime, int width, int pointsPerPixel, float height, int strokeWidth) {
        long dt = endTime - startTime;
        float xpoints = dt;
        // Step between samples is in milliseconds. For a 10000 ms window, 500 px wide and 2 points
        // per pixel, it samples every 40 ms. A step below 1 ms still advances by 1 ms.
        float viewXIncr = pointsPerPixel * xpoints / width;
        float yAdjust = height - strokeWidth * 2;
        float xscale = width / xpoints;
        path.reset();
        path.moveTo(x0, y0);
        for (long t = 0; t < dt; t = Math.max(t + 1, (long) (t + viewXIncr))) {
            // Flips the value so higher values draw higher on screen, inset by the stroke width
            // top and bottom.
            float y = yAdjust - getYPoint(waveValuator, t + startTime, yAdjust) + strokeWidth;
            float x = t;
            path.lineTo(x0 + x * xscale, y);
        }
        return path;
    }

    private static float getYPoint(WaveValuator waveValuator, long x, float height) {
        return height * (float) (waveValuator.getValue(x));
    }

}
