/*
 * Holds a Timer phase together with how far through that phase a moment lies, as a fraction.
 * WaveValuator.getExtent fills one in, and it may refill the same object on later calls.
 */
package uk.co.zenritec.inout.model;

public class Extent {
    private Timer.Phase phase;
    private float fractionOfPhase;

    public Extent(Timer.Phase phase, float fractionOfPhase) {
        this.phase = phase;
        this.fractionOfPhase = fractionOfPhase;
    }



    public float getFractionOfPhase() {
        return fractionOfPhase;
    }

    public void setFractionOfPhase(float fractionOfPhase) {
        this.fractionOfPhase = fractionOfPhase;
    }

    public Timer.Phase getPhase() {
        return phase;
    }

    public void setPhase(Timer.Phase phase) {
        this.phase = phase;
    }

}
