/*
 * Checks Timer's phase arithmetic with plain JUnit, without Robolectric. The timer helper is
 * shared with WaveValuatorTest. Every time given is an absolute millisecond count, START plus an
 * offset into the cycle.
 */
package uk.co.zenritec.inout.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TimerTest {
    /**
     * A non-zero start, so each result depends on the time since the start rather than on the raw
     * clock.
     */
    private static final long START = 1_000_000;

    /** A timer with the given phase durations in milliseconds, its cycles starting at START. */
    static Timer timer(long in, long inHold, long out, long outHold) {
        Timer timer = new Timer();
        timer.setIn(in);
        timer.setInHold(inHold);
        timer.setOut(out);
        timer.setOutHold(outHold);
        timer.setStartTime(START);
        return timer;
    }

    @Test
    public void phasesFollowInHoldOutHoldAndRepeat() {
        // The cycle is 4000 + 7000 + 8000 + 1000 = 20000 ms, with phase starts at 0, 4000, 11000
        // and 19000. So 24000 is 20000 + 4000, the start of the second cycle's IN_HOLD.
        Timer timer = timer(4000, 7000, 8000, 1000);
        long[] times = {0, 3999, 4000, 10999, 11000, 18999, 19000, 19999, 20000, 24000};
        Timer.Phase[] phases = {Timer.Phase.IN, Timer.Phase.IN, Timer.Phase.IN_HOLD, Timer.Phase.IN_HOLD,
                Timer.Phase.OUT, Timer.Phase.OUT, Timer.Phase.OUT_HOLD, Timer.Phase.OUT_HOLD,
                Timer.Phase.IN, Timer.Phase.IN_HOLD};
        // The time within a phase is the offset minus that phase's start, for example 10999 - 4000
        // = 6999.
        long[] within = {0, 3999, 0, 6999, 0, 7999, 0, 999, 0, 0};
        for (int i = 0; i < times.length; i++) {
            assertEquals("at " + times[i], phases[i], timer.getPhase(START + times[i]));
            assertEquals("at " + times[i], within[i], timer.getTimeWithinPhase(START + times[i]));
        }
    }

    @Test
    public void emptyHoldsAreSkipped() {
        // With both holds 0 the cycle is 12000 ms: OUT follows IN directly at 4000, and IN begins
        // again at 12000.
        Timer timer = timer(4000, 0, 8000, 0);
        assertEquals(Timer.Phase.OUT, timer.getPhase(START + 4000));
        assertEquals(Timer.Phase.IN, timer.getPhase(START + 12000));
        assertEquals("Out", timer.getCount(START + 4000).text);
    }

    @Test
    public void countShowsThePhaseNameThenSecondsAndTicksOnChange() {
        // Through the first second of a phase the text is the phase name. After that it is whole
        // seconds plus one: 1000 gives "2" and 3999 gives 3 + 1 = "4". At 6500, 2500 ms into the
        // hold, the fractional count is 2.5.
        Timer timer = timer(4000, 7000, 8000, 0);
        List<String> ticks = new ArrayList<>();
        // The listener fires only from getCount calls whose text changes. There is no "In 3",
        // because no call falls between 2000 and 2999, and the 6500 call adds "Hold 3" (2500 /
        // 1000 = 2, plus one).
        timer.setListener(count -> ticks.add(count.phase + " " + count.text));

        assertEquals("In", timer.getCount(START).text);
        assertEquals("In", timer.getCount(START + 999).text);
        assertEquals("2", timer.getCount(START + 1000).text);
        assertEquals("4", timer.getCount(START + 3999).text);
        Timer.Count hold = timer.getCount(START + 4000);
        assertEquals(Timer.Phase.IN_HOLD, hold.phase);
        assertEquals("Hold", hold.text);
        assertEquals(2.5f, timer.getCount(START + 6500).fractional, 0.01f);
        assertEquals(List.of("In In", "In 2", "In 4", "Hold Hold", "Hold 3"), ticks);
        // getCountWithinPhase gives plain whole seconds, 1999 / 1000 = 1, so it lags the shown
        // number by one.
        assertEquals(1, timer.getCountWithinPhase(START + 1999));
    }
}
