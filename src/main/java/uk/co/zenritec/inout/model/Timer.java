/*
 * Splits the time since a start moment into repeating cycles of four phases, whose lengths in
 * milliseconds are set separately. It answers which phase a moment falls in and how far into that
 * phase it is. Set the four lengths and the start time before querying. getCount also calls the
 * listener whenever its display text changes, keeping the last text as state between calls.
 */
package uk.co.zenritec.inout.model;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Timer {

    public enum Phase {

        /**
         * Display names; both holds show as Hold.
         */
        IN("In"), IN_HOLD("Hold"), OUT("Out"), OUT_HOLD("Hold");

        private final String name;


        private Phase(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private long in;
    private long inHold;
    private long out;
    private long outHold;
    private long startTime;
    /**
     * Last text sent to the listener, so repeated calls within the same count do not tick again.
     */
    private String lastText;
    private TickListener listener;

    @Inject
    public Timer() {
    }

    public void setListener(TickListener listener) {
        this.listener = listener;
    }

    /**
     * @param startTime Set the time at which the cycles were started
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Needs a nonzero cycle total, or the modulo throws ArithmeticException.
     */
    public Phase getPhase(long currentTime) {
        // Example with lengths 4000, 2000, 4000 and 2000 ms: the cycle is 12000 ms. A time 17000
        // ms after start gives t = 5000, which is past IN (4000) but under 6000, so the phase is
        // IN_HOLD. A time before startTime makes t negative, which is below in and so reads as IN.
        long myTime = currentTime - startTime;
        long total = in + inHold + out + outHold;
        long t = myTime % total;
        if (t < in) {
            return Phase.IN;
        }
        if (t < in + inHold) {
            return Phase.IN_HOLD;
        }
        if (t < in + inHold + out) {
            return Phase.OUT;
        }
        return Phase.OUT_HOLD;
    }

    /**
     * Whole seconds into the current phase: 2500 ms gives 2.
     */
    public long getCountWithinPhase(long currentTime) {
        return getTimeWithinPhase(currentTime) / 1000;
    }

    /**
     * Builds a fresh Count on each call. With the lengths above and t = 5000, getPhaseFraction
     * gives 1000 + 5000/12000, about 1000.42. The int cast applies before the division, so
     * 1000/1000 = 1 and the text is 2. In the first second of a phase the text is the phase name.
     */
    public Count getCount(long currentTime) {
        Count count = new Count();
        count.phase = getPhase(currentTime);
        float fractionDuringPhase = getPhaseFraction(currentTime);

        int countWithinPhase = (int) fractionDuringPhase / 1000;
        if (countWithinPhase == 0) {
            count.text = String.valueOf(count.phase);
        } else {
            count.text = String.valueOf(countWithinPhase + 1);
        }
        count.fractional = fractionDuringPhase / 1000;
        // The listener fires only when the text differs from the previous call's text.
        if (!count.text.equals(lastText)) {
            lastText = count.text;
            if (listener != null) {
                listener.tick(count);
            }
        }
        return count;
    }

    public  long getIn() {
        return in;
    }

    public void setIn(long in) {
        this.in = in;
    }

    public long getCycleTime() {
        return in + inHold + out + outHold;
    }

    /**
     * Same cycle arithmetic as getPhase, returning the milliseconds since the current phase began.
     */
    long getTimeWithinPhase(long currentTime) {
        long myTime = currentTime - startTime;
        long total = in + inHold + out + outHold;
        long t = myTime % total;
        long withinPhase;

        if (t < in) {
            withinPhase = t;
        } else if (t < in + inHold) {
            withinPhase = t - in;
        } else if (t < in + inHold + out) {
            withinPhase = t - in - inHold;
        } else {
            withinPhase = t - in - inHold - out;
        }
        return withinPhase;
    }

    /**
     * Returns the milliseconds into the phase plus the position in the whole cycle as t/total,
     * which lies in [0, 1) for non-negative t.
     */
    private float getPhaseFraction(long currentTime) {
        long myTime = currentTime - startTime;
        long total = in + inHold + out + outHold;
        long t = myTime % total;
        long withinPhase;

        if (t < in) {
            withinPhase = t;
        } else if (t < in + inHold) {
            withinPhase = t - in;
        } else if (t < in + inHold + out) {
            withinPhase = t - in - inHold;
        } else {
            withinPhase = t - in - inHold - out;
        }
        return (float)withinPhase + (float)t/(float)total;
    }

    long getInHold() {
        return inHold;
    }

    public void setInHold(long inHold) {
        this.inHold = inHold;
    }

    long getOut() {
        return out;
    }

    public void setOut(long out) {
        this.out = out;
    }

    long getOutHold() {
        return outHold;
    }

    public void setOutHold(long outHold) {
        this.outHold = outHold;
    }


    /**
     * Receives a Count from getCount when the display text changes.
     */
    public interface TickListener {
        void tick(Count count);
    }

    /**
     * Result of getCount: the phase, the display text and the fraction value.
     */
    public static class Count {
        public Phase phase;
        public String text;
        public float fractional;
    }
}
