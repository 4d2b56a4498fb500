package com.taltalia.everyday.steps;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Feeds accelerometer events to the detector and forwards each detected step to the listener.
 */
public class AccelerometerStepListener extends BaseStepListener {

    private static final String TAG = "a";

    private Sensor accelerometer;
    private SensorManager sensorManager;

    private double[] filterValues = new double[FilterType.COUNT];
    /**
     * getInstance never stores its instance, so each listener gets its own StepDetector; only the
     * threshold is static and shared.
     */
    private StepDetector detector = StepDetector.getInstance();

    public AccelerometerStepListener(SensorManager sensorManager) {

        this.sensorManager = sensorManager;

        // Detect Sensor
        if (this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            // Set accelerometer and manager
            accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Log.d(TAG,"Success! There's a accelerometer. Resolution:" + accelerometer.getResolution() + " Max range: "
                    + accelerometer.getMaximumRange() + "\n Time interval: " + accelerometer.getMinDelay() / 1000
                    + "ms.");

            // Set step detector threshold parameter.
            detector.setThreshold(14.0);
        } else {
            Log.d(TAG,"Failure! No accelerometer.");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Cancel if sensor type is not accelerometer
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }

        // Feed event values to detector for evaluation
        detector.setEvent(event);

        // Count current magnitude of change from the last event
        filterValues[0] = detector.computeMagnitude(0);
        // Using a moving exponential average to smooth current magnitude value
        filterValues[0] = detector.smooth(0);

        // Count current magnitude of change for the second filter slot
        filterValues[1] = detector.computeMagnitude(1);

        // Trigger step
        if (detector.detectStep(1) && stepListener != null) {
            stepListener.onStep();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        return;
    }
}
