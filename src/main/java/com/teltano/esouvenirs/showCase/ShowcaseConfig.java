package com.teltano.esouvenirs.showCase;

/**
 * Settings that a MaterialShowcaseSequence gives to each of its steps.
 */
public class ShowcaseConfig {

    /** Time in milliseconds between the call to show a step and the step appearing. */
    private long delay = 0;

    public void setDelay(long delayMillis) {
        this.delay = delayMillis;
    }

    /**
     * Package-private, so only classes of this package read the delay.
     */
    long getDelay() {
        return delay;
    }
}
