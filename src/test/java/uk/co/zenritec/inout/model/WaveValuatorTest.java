/*
 * Checks WaveValuator's level and phase extent for a timer, and that Wave.makeWave finishes and
 * spans its width. Robolectric supplies the Path and RectF that the wave drawing uses.
 */
package uk.co.zenritec.inout.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Path;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaveValuatorTest {
    private static final long START = 1_000_000;

    @Test
    public void valueRisesHoldsFallsAndRests() {
        // With phases of 4000, 7000, 8000 and 1000 ms, the level is 0.5 halfway up the rise (2000
        // ms) and halfway down the fall (11000 + 4000 = 15000 ms), 1 through the hold, and 0 in
        // the rest at 19500 ms.
        WaveValuator valuator = new WaveValuator(TimerTest.timer(4000, 7000, 8000, 1000));
        assertEquals(0, valuator.getValue(START), 1e-9);
        assertEquals(0.5, valuator.getValue(START + 2000), 1e-9);
        assertEquals(1, valuator.getValue(START + 5000), 1e-9);
        assertEquals(1, valuator.getValue(START + 11000), 1e-9);
        assertEquals(0.5, valuator.getValue(START + 15000), 1e-9);
        assertEquals(0, valuator.getValue(START + 19500), 1e-9);
    }

    @Test
    public void extentIsTheFractionOfThePhase() {
        WaveValuator valuator = new WaveValuator(TimerTest.timer(4000, 0, 8000, 1000));
        Extent extent = new Extent(Timer.Phase.IN, 0);
        // getExtent fills in the Extent it is given and returns that same object; the null call
        // below must still return a usable one.
        assertSame(extent, valuator.getExtent(START + 1000, extent));
        assertEquals(Timer.Phase.IN, extent.getPhase());
        assertEquals(0.25f, extent.getFractionOfPhase(), 1e-6);
        // The cycle is 4000 + 0 + 8000 + 1000 = 13000 ms. 10000 is 6000 ms into OUT (4000 to
        // 12000), giving 0.75; 12500 is 500 ms into the 1000 ms rest, giving 0.5.
        valuator.getExtent(START + 10000, extent);
        assertEquals(Timer.Phase.OUT, extent.getPhase());
        assertEquals(0.75f, extent.getFractionOfPhase(), 1e-6);
        Extent rest = valuator.getExtent(START + 12500, null);
        assertEquals(Timer.Phase.OUT_HOLD, rest.getPhase());
        assertEquals(0.5f, rest.getFractionOfPhase(), 1e-6);
    }

    @Test
    public void waveSpansItsWidthEvenWithMorePointsThanMilliseconds() throws InterruptedException {
        Wave wave = new Wave(new WaveValuator(TimerTest.timer(4000, 7000, 8000, 1000)));
        Path[] path = new Path[1];
        // Drawing runs on its own daemon thread and is joined for at most 10 s, so a loop that
        // never ends fails as "still drawing" rather than hanging the run. Here the time span is
        // only 100 ms.
        Thread drawing = new Thread(() -> path[0] = wave.makeWave(0, 100, START, START + 100, 1000, 5, 100, 10));
        drawing.setDaemon(true);
        drawing.start();
        drawing.join(10_000);
        assertNotNull("still drawing", path[0]);
        RectF bounds = new RectF();
        path[0].computeBounds(bounds, true);
        assertEquals(0, bounds.left, 0);
        // The exact bounds of the path must run from x 0 to about 1000, within 10.
        assertEquals(1000, bounds.right, 10);
    }
}
