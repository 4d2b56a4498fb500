/*
 * Talks to the scale over a Bluetooth serial link. startPolling alternates 6-second scans with
 * 2-second pauses on a Timer until a device whose name starts with "JHJK" connects or the poll
 * budget runs out. Each protocol step runs as a DeviceStage held in session. Every response goes
 * through handleResponse, which stops that stage and either starts the next one or reports to
 * ScaleController. Profiles the scale advertises and their values live in profiles, and the query
 * and report methods read them by type code. Timer and poll state are shared between the Timer
 * thread and Bluetooth callbacks under the object's lock.
 */
package com.taltalia.everyday.profile;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.taltalia.everyday.bluetooth.BluetoothServiceCallback;
import com.taltalia.everyday.bluetooth.BluetoothServiceClient;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 体脂秤设备类
 * 功能：
 *      体脂秤通信设备管理类
 *      包括体脂秤蓝牙连接和指定命令被收发
 *
 * @see ScaleController
 * @see DeviceStage
 * @see BluetoothServiceClient
 */
public class ScaleDevice implements BluetoothServiceCallback {

    public enum DeviceError {
        /**<
         * 设备错误码
         *
         */
        JHJK_DEV_BUILD_STAGE_FAILED,/**<创建STAGE错误*/
        JHJK_DEV_INVALID_PROF_DATA,/**<无效的属性数据*/
        JHJK_DEV_CONNECTION_LOST,/**<连接断开*/
        JHJK_DEV_STAGE_OK,/**<成功*/
        JHJK_DEV_NOT_SUPPORT,/**<暂时不支持*/
        JHJK_DEV_CONNECT_TIMOUT,/**<连接超时*/
        JHJK_DEV_STAGE_TIMEOUT, /**<访问超时*/
        JHJK_DEV_STAGE_INVALID_CALL, /**<非法CALL*/
        JHJK_DEV_STAGE_CMD_END_INCORRECT, /**<CMD END FLAG Incrorrect*/
        JHJK_DEV_STAGE_CMD_CODE_ERR, /**<CMD响应代码错误*/
        JHJK_DEV_STAGE_CHECK_SUM_ERR, /**<校验错误*/
        JHJK_DEV_STAGE_INCORRECT_LENGTH, /**<接收长度不正确*/
        JHJK_DEV_STAGE_UNIT_SET_NOT_TAKE_EFFECT,
        JHJK_DEV_STAGE_FAILED, /**<处理命令失败*/
    };

    /**
     * Makes only the first matching device get a connect call; reset clears it.
     */
    private boolean deviceFound;
    /**
     * Poll budget: each scan or pause step adds pollStep to pollCount, and a TimeoutTask that
     * finds pollCount at 18 or more gives up.
     */
    private final int maxPollCount = 18;
    private final int pollStep = 2;
    private BluetoothServiceClient bluetoothClient;
    /**
     * Read by ScaleController after each body fat result to decide between finishing and querying
     * again.
     */
    private boolean responseReady;
    private ScaleController controller;
    /**
     * Null means polling is not running; pending tasks check it and stop.
     */
    private Timer timer;
    /**
     * Non-zero also means polling has started, which makes startPolling return early.
     */
    private int pollCount;

    /**
     * Only profiles that report themselves valid are stored. Lookups by code take the first match.
     */
    private ArrayList<DeviceProfile> profiles;
    /**
     * Weight-unit range codes from storeUnitResponse; null until stored and kept across reset.
     */
    private byte[] unitResponse;
    /**
     * The stage in progress, replaced by every start method and set to null by reset.
     */
    private DeviceStage session;
    private ProfileCallback profileSource;

    public ScaleDevice(ScaleController controller, ProfileCallback profileCallback) {
        this.controller = controller;
        session = null;
        profiles = new ArrayList<>();
        profileSource = profileCallback;
        timer = null;
        unitResponse = null;
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        bluetoothClient = new BluetoothServiceClient(controller.getActivity(), this, uuid);
        deviceFound = false;
        pollCount = 0;
    }

    private void startSession(DeviceStage.Stage stage) {
        this.session = new DeviceStage(this, stage, this.profileSource);
        this.session.start();
    }

    /**
     * Returns "" when no profile matches, which the BodyFatInfo setters turn into 0.
     */
    private String getProfileString(byte type) {
        String result = "";
        for (int ix = 0; ix < this.profiles.size(); ++ix) {
            if (profiles.get(ix).matchesCode(type)) {
                result = profiles.get(ix).getDisplayValue();
                break;
            }
        }
        //noinspection ConstantConditions
        Log.d("JHJKDevice", "getProfileValueString got: " + result);

        return result;
    }

    /**
     * Returns 0 when no profile matches.
     */
    private int getProfileInt(byte type) {
        for (int ix = 0; ix < this.profiles.size(); ++ix) {
            if (profiles.get(ix).matchesCode(type)) {
                return profiles.get(ix).value;
            }
        }
        return 0;
    }

    /**
     * Checks only that the frozen-flag profile exists, not its value; see isFrozenFlagSet for the
     * value.
     */
    private boolean hasFrozenFlag() {
        boolean result = false;
        for (int ix = 0; ix < this.profiles.size(); ++ix) {
            if (profiles.get(ix).matchesCode(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG.getCode())) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void queryConfigurable()
    {
        this.startSession(DeviceStage.Stage.JHJK_STAGE_QUERY_CONFIGURABLE);
    }

    /**
     * Unlike startSession, the range type must be set on the stage before start.
     */
    private void queryConfigRange() {
        this.session = new DeviceStage(this, DeviceStage.Stage.JHJK_STAGE_QUERY_CONFIG_RANGE, this.profileSource);
        this.session.setProfileRange(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT);
        this.session.start();
    }

    /**
     * A unit that is not configurable skips the range query and goes straight to reporting the
     * device type.
     */
    private void handleConfigurableResponse() {

        if (this.isUnitConfigurable()) {
            this.queryConfigRange();
        } else {
            this.controller.onDeviceType(ScaleController.DeviceType.JHJK_DEV_TYPE_FAT_SCALE);
        }

    }

    private void reportWeight() {
        String valueStr = this.getProfileString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT.getCode());
        // If no weight profile exists, parseFloat of "" throws, and handleResponse catches and
        // only logs it.
        float value = Float.parseFloat(valueStr);
        DeviceProfile.WeightUnit unit = DeviceProfile.WeightUnit.fromCode(this.getProfileInt(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT.getCode()));
        this.controller.onWeightReceived(value, unit);
    }

    /**
     * Missing profiles yield "", so their fields become 0 and bmrUnit becomes "".
     */
    private void reportBodyFat() {
        BodyFatInfo fatInfo = new BodyFatInfo();
        fatInfo.setFatRatio(getProfileString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_FAT_RATIO.getCode()));
        fatInfo.setBmr(getProfileString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_BMR.getCode()));
        fatInfo.setBmrUnit(getProfileString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_BMR_UNIT.getCode()));
        fatInfo.setWaterRatio(getProfileString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WATER_RATIO.getCode()));
        fatInfo.setMuscleRatio(getProfileString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_MUS_RATIO.getCode()));
        fatInfo.setProteinRatio(getProfileString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_PROTEIN_RATIO.getCode()));
        fatInfo.setBoneWeight(getProfileString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_BONE_WEIGHT.getCode()));
        fatInfo.setVisceralFat(getProfileString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_VISCERAL_FAT.getCode()));
        fatInfo.setImpedance50k(getProfileString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_IMPEDANCE_50K.getCode()));
        this.controller.onBodyFatReceived(fatInfo);
    }

    /**
     * Updates the first profile with this code and logs it to the current session. An unknown code
     * gives INVALID_PROF_DATA.
     */
    public DeviceError readProfileValue(byte type, int value) {
        for (int ix = 0; ix < this.profiles.size(); ++ix) {
            if (profiles.get(ix).matchesCode(type)) {
                DeviceError error = profiles.get(ix).setValue(value);
                this.session.appendLog(profiles.get(ix).describe());
                return error;
            }
        }
        return DeviceError.JHJK_DEV_INVALID_PROF_DATA;
    }

    /**
     * Runs on the Timer thread. A cancelled Timer cannot schedule again, so each step replaces it.
     * The steps lock the device, and one that finds the timer gone ends: a connection or reset on
     * the callback thread has ended the polling while it waited.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (ScaleDevice.this) {
                if (timer == null) {
                    return;
                }
                timer.cancel();

                // Trace from startPolling: pollCount goes 2, 4, 6 and so on up to 18, giving five
                // 6-second scans and four 2-second pauses, about 38 seconds, before
                // onConnectTimeout. pollCount is then reset to 0 so polling can start again.
                if (pollCount >= maxPollCount) {
                    timer = null;
                    bluetoothClient.stopScan();
                    controller.onConnectTimeout();
                    pollCount = 0;
                } else {
                    timer = new Timer();
                    bluetoothClient.stopScan();
                    timer.schedule(new RetryTask(), 2000);
                    pollCount += pollStep;
                }
            }
        }
    }

    /**
     * Restarts the scan after a pause and schedules the next TimeoutTask, under the same lock and
     * timer check as TimeoutTask.
     */
    private class RetryTask extends TimerTask {
        @Override
        public void run() {
            synchronized (ScaleDevice.this) {
                if (timer == null) {
                    return;
                }
                timer.cancel();
                timer = new Timer();
                bluetoothClient.startScan();
                timer.schedule(new TimeoutTask(), 6000);
                pollCount += pollStep;
            }
        }
    }

    /*****************************************OverRides******************************************************/

    @Override
    public void onScanFinished() {
        Log.d("JHJKDevice", "Scan Finished");
    }

    /**
     * Invalid profiles are logged to the session but not stored.
     */
    public void addProfile(byte type) {
        DeviceProfile profile = new DeviceProfile(type);
        if (profile.isValid()) {
            this.profiles.add(profile);
        }

        this.session.appendLog(profile.describe());
    }

    /**
     * Only weight-unit responses are kept. The first valueLen bytes are copied, replacing any
     * earlier copy.
     */
    public void storeUnitResponse(byte profileType, byte[] value, int valueLen) {
        if (profileType == DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT.getCode()) {
            unitResponse = new byte[valueLen];
            System.arraycopy(value, 0, unitResponse, 0, valueLen);
        }
    }

    @Override
    public synchronized void onConnectionStateChanged(int state) {
        // Any state other than connected counts as a disconnect. The exception thrown when no
        // session is active, such as after reset, is caught so that reset and the report still
        // run.
        if (state != BluetoothServiceClient.STATE_CONNECTED) {
            try {
                this.session.stop();
            } catch (Exception ex) {
                Log.d("JHJKDevice", "CurStarge Already Released");
            }
            this.reset();
            this.controller.onConnectionChanged(false);
        } else {
            // Nulling the timer makes a TimeoutTask or RetryTask already waiting on the lock
            // return without rescheduling.
            if (this.timer != null) {
                this.timer.cancel();
            }
            this.timer = null;
            this.bluetoothClient.stopScan();
            this.controller.onConnectionChanged(true);
        }
    }

    /**
     * A validation error from the stage is reported to the controller, and no stage is started.
     */
    public void startSetUserInfo(int age, boolean isMale, int height) {
        this.session = new DeviceStage(this, DeviceStage.Stage.JHJK_STAGE_SET_USER_INFO, this.profileSource);
        DeviceError error = this.session.setUserInfo(age, isMale, height);
        if (error == DeviceError.JHJK_DEV_STAGE_OK) {
            this.session.start();
        } else {
            this.controller.onDeviceStatus(error);
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // Unnamed devices are skipped, and after the first match any further discoveries are
        // ignored until reset.
        if (device.getName() == null) return;
        if (deviceFound) return;

        if (device.getName().startsWith("JHJK")) {
            Log.d("JHJKDevice", "new device discovered: " + device.getName());
            this.deviceFound = true;
            this.bluetoothClient.connect(device, false);
        }
    }

    public void startSetWeightUnit(DeviceProfile.WeightUnit unit) {
        this.session = new DeviceStage(this, DeviceStage.Stage.JHJK_STAGE_SET_WEIGHT_UNIT, this.profileSource);
        DeviceError error = this.session.setWeightUnit(unit);
        if (error == DeviceError.JHJK_DEV_STAGE_OK) {
            this.session.start();
        } else {
            this.controller.onDeviceStatus(error);
        }
    }

    @Override
    public void onScanStateChanged(boolean state) {
    }

    @Override
    public void onDataReceived(byte[] info) {
        this.handleResponse(info, info.length);
    }

    public void sendData(byte[] data, int length) {
        this.bluetoothClient.write(data, length);
    }

    /**
     * The caller's array must have room for profiles.size() bytes. Weight, weight unit, frozen
     * flag and profiles without a unit are left out, and the return value is how many codes were
     * written.
     */
    public int collectProfileIds(byte[] result) {
        int numForQuery = 0;
        for (int ix = 0; ix < profiles.size(); ++ix) {
            if (profiles.get(ix).matchesCode(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT.getCode())
                || profiles.get(ix).matchesCode(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT.getCode())
                || profiles.get(ix).matchesCode(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG.getCode())
                || !profiles.get(ix).hasUnit())
                 continue;

            result[numForQuery++] = profiles.get(ix).type.getCode();
        }

        return numForQuery;
    }

    public synchronized void startPolling() {
        // A running poll, or one whose budget ran out without a reset, leaves pollCount non-zero.
        if (this.pollCount != 0) {
            return;
        }

        this.pollCount = pollStep;
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer();
        this.bluetoothClient.startScan();
        this.timer.schedule(new TimeoutTask(), 6000);
    }

    /**
     * Marks the first matching profile modified, which isUnitConfigurable reads for the weight
     * unit.
     */
    public void markConfigurable(byte type) {
        for (int ix = 0; ix < this.profiles.size(); ++ix) {
            if (this.profiles.get(ix).matchesCode(type)) {
                this.profiles.get(ix).markModified();
                this.session.appendLog(profiles.get(ix).describe());
                return;
            }
        }
    }

    public void handleResponse(byte []response, int respLen) {
        // A non-OK result goes to the controller with the stage left running. An OK result stops
        // the stage and then chains by stage: profile, then configurable, then range if
        // configurable, then device type.
        DeviceError error = this.session.handleResponse(response, respLen);
        Log.d("JHJKDevice", "handle response error code is: " + error);
        if (error != DeviceError.JHJK_DEV_STAGE_OK) {
            this.controller.onDeviceStatus(error);
            return;
        }

        this.session.stop();

        try {
            switch (this.session.stage){
                case JHJK_STAGE_QUERY_PROFILE:
                    this.queryConfigurable();
                    break;
                case JHJK_STAGE_QUERY_CONFIGURABLE:
                    this.handleConfigurableResponse();
                    break;
                case JHJK_STAGE_QUERY_CONFIG_RANGE:
                    this.controller.onDeviceType(ScaleController.DeviceType.JHJK_DEV_TYPE_FAT_SCALE);
                    break;
                case JHJK_STAGE_SET_WEIGHT_UNIT:
                    this.controller.onWeightUnitSet();
                    break;
                case JHJK_STAGE_QUERY_WEIGHT_SYNC:
                case JHJK_STAGE_QUERY_WEIGHT:
                    this.reportWeight();
                    break;
                case JHJK_STAGE_SET_MEASURE_DONE:
                    this.controller.onMeasureDone();
                    break;
                case JHJK_STAGE_SET_USER_INFO:
                    this.controller.requestBodyFat();
                    break;
                case JHJK_STAGE_QUERY_FAT_RATION:
                    this.reportBodyFat();
                    break;
                case JHJK_STAGE_SET_CALIBRATION:
                    this.controller.onCalibrationStarted();
                    break;
                default:
                    break;
            }
        } catch(Exception ex) {
            Log.d("JHJKDevice", "!!!handle response got exception\n" );
        }
    }

    public int getValueLength(byte type) {
        for (int ix = 0; ix < this.profiles.size(); ++ix) {
            if (this.profiles.get(ix).matchesCode(type)) {
                return this.profiles.get(ix).valueLength;
            }
        }
        // Returns 0 for an unknown type.
        return 0;

    }

    /**
     * Stops polling and closes the connection, but keeps profiles, unitResponse and responseReady.
     */
    public synchronized void reset() {
        this.session = null;
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = null;
        this.pollCount = 0;
        this.deviceFound = false;
        this.bluetoothClient.stopScan();
        this.bluetoothClient.close();
    }

    public String getDeviceName() {
        return this.bluetoothClient.getDeviceName();
    }

    public void startQueryProfile() {
        this.startSession(DeviceStage.Stage.JHJK_STAGE_QUERY_PROFILE);
    }

    public byte[] getUnitResponse()
    {
        return unitResponse;
    }

    /**
     * With no frozen-flag profile, the reading counts as frozen. Otherwise the display value must
     * parse as an int equal to 1, so "0" gives false.
     */
    public boolean isFrozenFlagSet() {
        boolean result = true;
        String proValue;

        for (int ix = 0; ix < profiles.size(); ++ix) {
            if (profiles.get(ix).matchesCode(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG.getCode())) {
                proValue = profiles.get(ix).getDisplayValue();
                result = 1 == Integer.parseInt(proValue);
                break;
            }
        }
        return result;
    }

    public void startWeightQuery() {
        boolean flag = this.hasFrozenFlag();
        // The SYNC stage is used only for scales that report a frozen-flag profile.
        DeviceStage.Stage stage = flag ? DeviceStage.Stage.JHJK_STAGE_QUERY_WEIGHT_SYNC : DeviceStage.Stage.JHJK_STAGE_QUERY_WEIGHT;
        this.startSession(stage);
    }

    public void startFatRationQuery() {
        this.startSession(DeviceStage.Stage.JHJK_STAGE_QUERY_FAT_RATION);
    }

    /**
     * Configurable means the weight unit profile is marked modified, as markConfigurable does.
     */
    public boolean isUnitConfigurable() {
        boolean result = false;
        for (int ix = 0; ix < this.profiles.size(); ++ix) {
            if (this.profiles.get(ix).matchesCode(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT.getCode())) {
                result = this.profiles.get(ix).isModified();
                break;
            }
        }
        return result;
    }

    public void startMeasureDone() {
        this.startSession(DeviceStage.Stage.JHJK_STAGE_SET_MEASURE_DONE);
    }

    public void markResponseReady() {
        this.responseReady = true;
    }

    public void clearResponseReady() {
        this.responseReady = false;
    }

    public boolean isResponseReady() {
        return this.responseReady;
    }

    /**
     * TIMEOUT makes the controller release this device before reporting to the app.
     */
    public void onTimeout() {
        this.controller.onDeviceStatus(DeviceError.JHJK_DEV_STAGE_TIMEOUT);
    }
}
