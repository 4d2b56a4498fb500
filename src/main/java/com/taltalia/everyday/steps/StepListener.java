/*
 * Callback that step detectors invoke once for each step they detect.
 */
package com.taltalia.everyday.steps;

public interface StepListener {
    void onStep();
}
