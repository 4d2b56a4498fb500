/*
 * Runs one scale measurement on top of ScaleDevice. startDevice creates the device and starts the
 * Bluetooth scan, and the device then calls back into the on* methods as each protocol step
 * completes. After a weight reading, the controller may switch the scale's unit, re-query until
 * the reading is frozen, and then either finish or send user info to get body fat. Body fat ends
 * in a measure-done request. onDeviceStatus with OK or TIMEOUT releases the device. retryCount,
 * fatRetryCount, unitSet and measureMode carry state across these callbacks, and startDevice must
 * run before any method that uses device.
 */
package com.taltalia.everyday.profile;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

/**
 * 体脂秤控制类
 * 功能：
 *  体脂秤开始设备扫描
 *  体脂秤连接测量过程
 *  体脂秤结束设备
 *  体脂秤设置配置（体重单位，是否校准）
 *
 * @see  ScaleDevice
 */
public class ScaleController {

    public enum DeviceType {
        JHJK_DEV_UNSUPPORTED,
        JHJK_DEV_TYPE_SCALE,
        JHJK_DEV_TYPE_FAT_SCALE,
        JHJK_DEV_TYPE_SPHYGMONANOMETER,
    }

    public enum ScaleWeightUnit {
        WEIGHT_UNIT_NOT_SUPPORT,
        WEIGHT_UNIT_JIN,
        WEIGHT_UNIT_KG,
        WEIGHT_UNIT_LB,
        WEIGHT_UNIT_ST
    }

    public enum MeasureMode {
        MEASURE_WEIGHT_ONLY,
        MEASURE_WEIGHT_AND_BODY_FAT,
        MEASURE_AUTO_BY_WEIGHT_RESULT,
    }

    /**
     * Null until startDevice, and set back to null by releaseDevice.
     */
    ScaleCallback callback;
    ScaleDevice device;
    /** @noinspection FieldCanBeLocal*/
    private final static String TAG = "JHJKDeviceController";
    /**
     * Preferred unit, JIN until setWeightUnit is called; needsUnitSwitch compares readings against
     * it.
     */
    private ScaleWeightUnit weightUnit = ScaleWeightUnit.WEIGHT_UNIT_JIN;
    private boolean unitSet;
    /**
     * Counts attachDevice calls since startDevice. It limits unit-switch attempts (at most 2) and
     * frozen-flag re-queries (at most 50).
     */
    private int retryCount;
    private int fatRetryCount;
    int userAge;
    boolean isMale;
    int userHeight;
    /**
     * Set by attachDevice and reused when onWeightUnitSet and the frozen-flag retry query again.
     */
    MeasureMode measureMode;

    public ScaleController(ScaleCallback callback) {
        this.callback = callback;
        device = null;
    }

    public void setWeightUnit(ScaleWeightUnit unit)
    {
        weightUnit = unit;
    }

    public void setUserInfo(int age, boolean isMale, int height) {
        userAge = age;
        this.isMale = isMale;
        userHeight = height;
    }


    /**
     * Unmatched profile units map to WEIGHT_UNIT_NOT_SUPPORT.
     */
    private ScaleWeightUnit toScaleUnit(DeviceProfile.WeightUnit unit) {
        switch (unit) {
            case JHJK_PROFILE_WEIGHT_UNIT_JIN:
                return ScaleWeightUnit.WEIGHT_UNIT_JIN;
            case JHJK_PROFILE_WEIGHT_UNIT_KG:
                return ScaleWeightUnit.WEIGHT_UNIT_KG;
            case JHJK_PROFILE_WEIGHT_UNIT_LB:
                return ScaleWeightUnit.WEIGHT_UNIT_LB;
            case JHJK_PROFILE_WEIGHT_UNIT_ST:
                return ScaleWeightUnit.WEIGHT_UNIT_ST;
                default:
        }
        return ScaleWeightUnit.WEIGHT_UNIT_NOT_SUPPORT;
    }

    /**
     * WEIGHT_UNIT_NOT_SUPPORT, like any unmatched value, falls back to the JIN profile unit.
     */
    private DeviceProfile.WeightUnit toProfileUnit(ScaleWeightUnit unit)
    {
        switch (unit) {
            case WEIGHT_UNIT_JIN:
                return DeviceProfile.WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_JIN;
            case WEIGHT_UNIT_KG:
                return DeviceProfile.WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_KG;
            case WEIGHT_UNIT_LB:
                return DeviceProfile.WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_LB;
            case WEIGHT_UNIT_ST:
                return DeviceProfile.WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_ST;
            default:
                return DeviceProfile.WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_JIN;
        }
    }

    /**
     * True only when the scale reports its unit as configurable, the preferred unit is among the
     * stored unit range codes, and the reading's unit differs. A scale whose unit is not
     * configurable stores no range, and then no unit counts as supported.
     */
    private boolean needsUnitSwitch(ScaleWeightUnit unit)
    {
        boolean unitSupported = false;
        byte[] responseUnit = this.device.getUnitResponse();
        for (int ix = 0; responseUnit != null && ix <responseUnit.length; ++ix) {
            // Masking with 0xFF reads the byte as unsigned, so byte -1 is looked up as code 255.
            ScaleWeightUnit responseScaleUnit = toScaleUnit(DeviceProfile.WeightUnit.fromCode(responseUnit[ix]&0xFF));
            if (weightUnit == responseScaleUnit) {
                unitSupported = true;
                break;
            }
        }
        return this.isWeightUnitConfigurable() && unitSupported && weightUnit != unit;
    }



    /********************************Device CallBack*************************************************/

    public void onWeightReceived(float value, DeviceProfile.WeightUnit unit) {
        ScaleWeightUnit scaleUnit = toScaleUnit(unit);
        // When the reading is in another unit than the preferred one and the scale can switch, the
        // first time this reading is dropped and the unit is set; onWeightUnitSet then queries
        // again. If the unit was already set, the app is told the setting did not take effect, and
        // the reading is still passed on.
        if (this.needsUnitSwitch(scaleUnit) && this.retryCount <= 2) {
            if (!unitSet) {
                applyWeightUnit(weightUnit);
                return;
            }
            this.callback.onDeviceStatus(ScaleDevice.DeviceError.JHJK_DEV_STAGE_UNIT_SET_NOT_TAKE_EFFECT);
        }

        this.callback.onWeightReceived(value, scaleUnit);

        // Check whether Frozen Flag is set
        if (!device.isFrozenFlagSet()) {
            if (retryCount <= 50) {
                SystemClock.sleep(1000);
                attachDevice(measureMode);
            } else {
                onDeviceStatus(ScaleDevice.DeviceError.JHJK_DEV_STAGE_TIMEOUT);
            }
            return;
        }

        // WEIGHT_ONLY finishes at once. WEIGHT_AND_BODY_FAT always sends user info, which leads to
        // the body fat query. Any other mode lets the app decide from the weight.
        switch (measureMode)
        {
            case MEASURE_WEIGHT_ONLY:
                break;
            case MEASURE_WEIGHT_AND_BODY_FAT:
                sendUserInfo(userAge, isMale, userHeight);
                return;
            default: // auto mode, check by application
                boolean require = this.callback.isBodyFatEnabled(value, toScaleUnit(unit));
                if (require) {
                    sendUserInfo(userAge, isMale, userHeight);
                    return;
                }
                break;
        }

        this.requestMeasureDone();
    }

    /**
     * The existing device is reused, but the counters and unitSet reset so each measurement starts
     * fresh. startPolling does nothing if polling is already under way.
     */
    public void startDevice()
    {
        if (this.device == null) {
            this.device = new ScaleDevice(this, this.callback.getProfileSource());
        }

        this.unitSet = false;
        this.retryCount = 0;
        this.fatRetryCount = 0;
        this.device.startPolling();
    }

    public void sendUserInfo(int age, boolean isMale, int height) {
        this.device.startSetUserInfo(age, isMale, height);
    }

    public void applyWeightUnit(ScaleWeightUnit unit)
    {
        this.device.startSetWeightUnit(toProfileUnit(unit));
    }

    /**
     * Each call counts as one retry, so the first query already makes retryCount 1.
     */
    public void attachDevice(MeasureMode mode)
    {
        this.measureMode = mode;
        ++this.retryCount;
        this.device.startWeightQuery();
    }

    /**
     * After this, device is null, so any method that uses it needs startDevice again.
     */
    public void releaseDevice(ScaleDevice.DeviceError error) {
        //noinspection ConstantConditions
        Log.d(TAG, "Error Code is: " + error);
        if (this.device != null) {
            this.device.reset();
        }
        this.device = null;
    }

    public void onWeightUnitSet() {
        Log.d(TAG, "******Weight Unit Set Succeed*****");
        this.unitSet = true;
        this.attachDevice(this.measureMode);
    }

    public void requestMeasureDone() {
        this.device.startMeasureDone();
    }

    /**
     * Every body fat result is forwarded, even one sent before the device marks its response
     * ready. Not-ready results retry every 3 seconds. Because of the post-increment, results 1 to
     * 51 retry (old count 0 to 50) and the 52nd ends with TIMEOUT.
     */
    public void onBodyFatReceived(BodyFatInfo info) {
        this.callback.onBodyFatReceived(info);

        if (this.device.isResponseReady()) {
            this.requestMeasureDone();
        } else if (this.fatRetryCount++ > 50) {
            this.onDeviceStatus(ScaleDevice.DeviceError.JHJK_DEV_STAGE_TIMEOUT);
        } else {
            SystemClock.sleep(3000);
            this.queryFatRation();
        }
    }

    public void onMeasureDone() {
        Log.d(TAG, "Measure Done");
        this.onDeviceStatus(ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK);
    }

    public String getDeviceName() {
        return this.device.getDeviceName();
    }

    public void onCalibrationStarted() {
        Log.d(TAG, "******Calibration Started*****");
        this.onDeviceStatus(ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK);
    }

    public void onConnectTimeout() {
        Log.d(TAG, "Device Connected timeout");
        this.callback.onConnectTimeout();
    }

    /**
     * Only OK and TIMEOUT release the device before reporting; other errors leave it attached.
     */
    public void onDeviceStatus(ScaleDevice.DeviceError error) {
        if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK || error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_TIMEOUT) {
            this.releaseDevice(error);
        }
        this.callback.onDeviceStatus(error);
    }

    /**
     * Non-fat devices are reported as not supported and are not released here.
     */
    public void onDeviceType(DeviceType type) {
        if (type == DeviceType.JHJK_DEV_TYPE_FAT_SCALE) {
            this.callback.onDeviceType(type);
        } else {
            this.callback.onDeviceStatus(ScaleDevice.DeviceError.JHJK_DEV_NOT_SUPPORT);
        }
    }

    public void onConnectionChanged(boolean connect) {
        // getDeviceName reads through device, so it is called only on connect.
        String hint = connect ? "Device Connected: " + getDeviceName() : "Device Disconnected";
        Log.d(TAG, hint);
        this.callback.onConnectionChanged(connect);
    }

    public Activity getActivity() {
        return this.callback.getActivity();
    }


    /********************************Request Impl*************************************************/

    public void requestProfile() {
        this.device.startQueryProfile();
    }

    protected void queryFatRation() {
        this.device.startFatRationQuery();
    }

    /**
     * Valid only while device is non-null.
     */
    public boolean isWeightUnitConfigurable()
    {
        return this.device.isUnitConfigurable();
    }

    public void requestBodyFat()
    {
        this.queryFatRation();
    }
}
