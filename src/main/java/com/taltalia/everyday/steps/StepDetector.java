package com.taltalia.everyday.steps;

import android.hardware.SensorEvent;
import android.util.Log;

/**
 * Detects steps when the change in acceleration passes a threshold, with a cooldown that blocks a
 * second step right after the first.
 */
public class StepDetector {

    private static final String TAG = "b";

    /**
     * Number of accelerometer axes tracked.
     */
    private static final int VALUE_CACHE = 3;

    /**
     * How many iterations to wait after a step is detected before detecting another.
     */
    private static final int COOLDOWN = 12;

    /**
     * A static instance of {@link StepDetector}.
     */
    private static StepDetector instance;

    /**
     * Threshold value that falls in terms of creating a Step event.
     */
    private static double threshold = 12.720000267028809;

    /**
     * The currently filtered sensor values, indexed by FilterType ordinal.
     */
    private double[] filtered = new double[FilterType.COUNT];

    /**
     * The filtered values from the last cycle.
     */
    private double[] previousFiltered = new double[FilterType.COUNT];

    /**
     * Values from previous sensor events.
     */
    private double[] previousValues = new double[VALUE_CACHE];

    /**
     * Differences between the current magnitude from sensor values and those stored in
     * previousValues.
     */
    private double[] deltas = new double[VALUE_CACHE];

    /**
     * Unused placeholder slots, one per axis.
     */
    private EmptyHolder[] placeholders = new EmptyHolder[VALUE_CACHE];

    /**
     * The current sensor event being evaluated.
     */
    private SensorEvent event;

    /**
     * The current number of iterations from the previous valid step. This count is used to
     * determine if sufficient time has passed between one step and another.
     */
    private int cooldown = 0;

    /**
     * Toggle any step detection based on step conditions.
     */
    public boolean enabled = true;

    public static StepDetector getInstance() {

        if (instance == null) {
            return new StepDetector();
        }

        return instance;
    }

    public double computeMagnitude(int filter) {

        // previousValues is never updated, so this works out to the magnitude of the raw vector,
        // in m/s².
        deltas[0] = event.values[0] - previousValues[0];
        deltas[1] = event.values[1] - previousValues[1];
        deltas[2] = event.values[2] - previousValues[2];

        filtered[filter] = Math.sqrt(
                deltas[0] * deltas[0] + deltas[1] * deltas[1] + deltas[2] * deltas[2]);
        return filtered[filter];
    }

    public void setThreshold(double base) {
        Log.d(TAG, "Current Threshold is: " + base);
        threshold = base;
    }

    public void setEvent(SensorEvent event) {
        this.event = event;
    }

    public double smooth(int filter) {
        // An exponential average: 10% of the new value and 90% of the previous one. For example,
        // 20 after 10 gives 11.
        filtered[filter] = filtered[filter] * .1 + previousFiltered[filter] * .9;
        previousFiltered[filter] = filtered[filter];
        return filtered[filter];
    }

    /**
     * After a step, the next COOLDOWN calls count up and the 12th one detects again, which gives a
     * gap of at least 12 sensor events.
     */
    public boolean detectStep(int filter) {
        if (cooldown == COOLDOWN) {
            // we've waited long enough, reset the cooldown
            cooldown = 0;

            // restore interpreter if it was disabled
            if (!enabled) {
                enabled = true;
            }
        }

        // test whether the filtered sample is beyond the threshold
        if (filtered[filter] > threshold && enabled) {
            // reset the cooldown
            cooldown = 0;
            // disable further detection until the cooldown has passed
            enabled = false;
            // we got a step
            return true;
        } else {
            cooldown++;
        }

        return false;
    }

}
