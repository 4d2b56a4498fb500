/*
 * Callbacks through which ScaleController reports device status, connection, weight and body fat
 * to the app, and from which it obtains the profile source and Activity.
 */
package com.taltalia.everyday.profile;

import android.app.Activity;

public interface ScaleCallback {

    // Device Status
    void onDeviceStatus(ScaleDevice.DeviceError error);
    /**
     * Reached only for a fat scale; other device types arrive as onDeviceStatus with
     * JHJK_DEV_NOT_SUPPORT.
     */
    void onDeviceType(ScaleController.DeviceType type);

    // Data Status
    void onConnectTimeout();
    void onConnectionChanged(boolean connected);
    void onWeightReceived(float value, ScaleController.ScaleWeightUnit weightUnit);
    void onBodyFatReceived(BodyFatInfo bodyFatInfo);

    // Do Actions
    boolean isBodyFatEnabled(float weight, ScaleController.ScaleWeightUnit weightUnit);

    // Resource Collect Area
    ProfileCallback getProfileSource();
    Activity getActivity();
}
