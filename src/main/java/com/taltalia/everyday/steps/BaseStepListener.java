/*
 * A SensorEventListener that ignores every event and only stores the StepListener; subclasses
 * override onSensorChanged and call stepListener.onStep when they detect a step.
 */
package com.taltalia.everyday.steps;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class BaseStepListener implements SensorEventListener {

    /**
     * Stays null until setStepListener is called, so subclasses must check it before calling it.
     */
    protected StepListener stepListener;

    public void setStepListener(StepListener listener) {
        stepListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        return;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        return;
    }

}
