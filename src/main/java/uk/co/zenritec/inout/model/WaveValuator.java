/*
 * Turns a moment into a height between 0 and 1 that follows the Timer's cycle. The height rises on
 * a half sine during IN, stays at 1 during IN_HOLD, falls on a half cosine during OUT and stays at
 * 0 during OUT_HOLD, so the curve meets at each phase boundary. getExtent reports the phase and
 * the fraction of it that has elapsed.
 */
package uk.co.zenritec.inout.model;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WaveValuator {
    private final Timer timer;

    @Inject
    public WaveValuator(Timer timer) {
        this.timer = timer;
    }

    public double valueDuringIn(long timeWithinPhase) {
        // At 0 ms this gives sin(-π/2)/2 + 0.5 = 0, at half the in length 0.5, and at the full
        // length 1.
        return Math.sin(Math.PI * (timeWithinPhase) / timer.getIn() - Math.PI / 2.)/2 + 0.5;
    }

    public double valueDuringOut(long timeWithinPhase) {
        // Starts at cos(0)/2 + 0.5 = 1 and reaches 0 at the full out length, matching the hold
        // values on either side.
        return Math.cos(Math.PI * (timeWithinPhase) / timer.getOut())/2 + 0.5;
    }

    public double getValue(long currentTime) {
        Timer.Phase phase = timer.getPhase(currentTime);
        long timeWithinPhase = timer.getTimeWithinPhase(currentTime);
        double result;
        switch (phase) {
            case IN:
                result = valueDuringIn(timeWithinPhase);
                break;
            case IN_HOLD:
                result = 1.;
                break;
            case OUT:
                result = valueDuringOut(timeWithinPhase);
                break;
            case OUT_HOLD:
                result = 0.;
                break;
            default:
                result = -1.;
        }
        return result;
    }

    /**
     * A non-null extent is filled in and returned as the same object; null creates a new one.
     */
    public Extent getExtent(long currentTime, Extent extent) {
        if (extent == null) {
            extent = new Extent(Timer.Phase.IN, 0);
        }
        extent.setPhase(timer.getPhase(currentTime));
        long timeInPhase = timer.getTimeWithinPhase(currentTime);
        long duration = 0;
        switch(extent.getPhase()) {
            case IN:
                duration = timer.getIn();
                break;
            case IN_HOLD:
                duration =  timer.getInHold();
                break;
            case OUT:
                duration =  timer.getOut();
                break;
            case OUT_HOLD:
                duration =  timer.getOutHold();
                break;
        }
        // A zero-length phase reports 0 instead of dividing by zero. For example, OUT of 4000 ms
        // at 1000 ms in gives 0.25.
        float f = duration == 0 ? 0 : (float) timeInPhase / (float) duration;
        extent.setFractionOfPhase(f);
        return extent;
    }

}
