/*
 * Runs one command/response exchange with a scale device. The constructor picks a build step by
 * `Stage` that fills `frame` with a command code, arguments and, for some stages, a one-byte
 * additive checksum. `buildFrame` then pads every 0x0D with a 0 and appends 0x0D 0x0A. For the
 * user-info and weight-unit stages, `setUserInfo` or `setWeightUnit` must run before `start` to
 * write the real frame. `start` sends the frame and resends it from a timer until `stop` or the
 * timeout. `handleResponse` strips the terminator, checks the reply code and checksum, and hands
 * decoded values to `ScaleDevice`. The running `log` string is reported through `ProfileCallback`.
 */
package com.taltalia.everyday.profile;

import android.os.SystemClock;
import android.util.Log;

import com.taltalia.everyday.profile.ScaleDevice.DeviceError;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 与设备交互的一个命令阶段：
 * 构建命令帧，按定时器周期重发，并解析设备的响应。
 */
public class DeviceStage {

    /**
     * Each value other than `JHJK_STAGE_INVALID` has its own build method, chosen in the
     * constructor, and its own handler, chosen in `handleResponse`.
     */
    enum Stage {
        /**
         * 无效阶段
         */
        JHJK_STAGE_INVALID,
        /**
         * 要求设备开始校准 0x22
         */
        JHJK_STAGE_SET_CALIBRATION,
        /**
         * 查询设备支持的数据元素 0x77
         */
        JHJK_STAGE_QUERY_PROFILE,
        /**
         * 查询设备支持的可配置数据元素 0x66
         */
        JHJK_STAGE_QUERY_CONFIGURABLE,
        /**
         * 查询数据元素配置范围 0x55
         */
        JHJK_STAGE_QUERY_CONFIG_RANGE,
        /**
         * 查询 0x11 测量的结果
         */
        JHJK_STAGE_QUERY_WEIGHT,
        /**
         * 查询体重、单位和锁定标志 0x11
         */
        JHJK_STAGE_QUERY_WEIGHT_SYNC,
        /**
         * 设置测量完成 0x22
         */
        JHJK_STAGE_SET_MEASURE_DONE,
        /**
         * 重新配置用户信息 0x22
         */
        JHJK_STAGE_SET_USER_INFO,
        /**
         * 查询脂肪率等其他数据，0x11
         */
        JHJK_STAGE_QUERY_FAT_RATION,
        /**
         * 配置体重单位 0x22
         */
        JHJK_STAGE_SET_WEIGHT_UNIT,

    }

    /**
     * Every code repeats the same nibble twice. `isCommandCodeValid` relies on this when it
     * expects a reply code whose two nibbles are both 0x0F minus that nibble.
     */
    enum CommandCode {
        /**
         * 无效命令代码
         */
        JHJK_INVALID_CMD((byte) 0x00),
        /**
         * 查询所有的支持数据元素
         */
        JHJK_QUERY_PROFILE_LIST((byte) 0x77),
        /**
         * 查询所有的可配置数据元素
         */
        JHJK_QUERY_CONFIGURABLE_PROFILE((byte) 0x66),
        /**
         * 查询数据元素的配置范围
         */
        JHJK_QUERY_CONFIG_RANGE((byte) 0x55),
        /**
         * 查询数据元素的数值
         */
        JHJK_QUERY_VALUE((byte) 0x11),
        /**
         * 设置数据元素的数值
         */
        JHJK_WRITE_VALUE((byte) 0x22)
        ;
        private final byte value;

        CommandCode(byte value)
        {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

    }

    /**
     * Runs on the `Timer` background thread, every `timerPeriod` ms after a first delay of one
     * period. It either resends the frame or gives up, so `device.sendData` and `device.onTimeout`
     * may be called off the caller's thread.
     */
    private class StageTimerTask extends TimerTask {

        @Override
        public void run() {
            // With the default timeout of 10000, ticks at 400 through 10000 resend the frame,
            // which makes 25 resends. The tick at 10400 is the first where `elapsedTime` exceeds
            // the timeout, so it stops the timer and reports the timeout.
            elapsedTime += timerPeriod;
            if (elapsedTime > timeout) {
                stop();
                device.onTimeout();
            } else {
                device.sendData(frame, frameLength);
            }
        }
    }

    /**
     * Set by the build methods and prefixed to `log`. `handleResponse` reads it again to label
     * each reply.
     */
    private String stageDescription;
    private CommandCode command;
    /**
     * The encoded outgoing frame, including the 0x0D padding and the 0x0D 0x0A terminator. The
     * array is 128 bytes long, so only the first `frameLength` bytes are meaningful.
     */
    private byte []frame;
    /**
     * Counts the terminator bytes. `handleQueryFatRation` uses it to find where the profile ids
     * end inside `frame`.
     */
    private int frameLength;
    /**
     * Decides which profile code `handleQueryConfigRange` stores the returned range under. It is
     * set by `buildQueryConfigRange` or `setProfileRange`.
     */
    private DeviceProfile.DeviceProfileType profileRange;
    private Timer timer;
    private final int timerPeriod = 400;
    private int elapsedTime;
    /**
     * Milliseconds of resending allowed before `onTimeout`. It is 10000 by default and 8000 for
     * the fat-ratio query.
     */
    private int timeout;
    /**
     * Text shown to the listener. It starts as the stage description, grows while the frame is set
     * up, is rebuilt in `handleResponse`, and handlers append results to it.
     */
    private String log;
    private ProfileCallback listener;

    public Stage stage;
    private ScaleDevice device;

    /**
     * 计算校验码
     * @param bytes 数据
     * @param start 数据索引起始
     * @param end 数据索引结束（不含）
     * @return 最后的校验码
     */
    private byte checksum(byte []bytes, int start, int end) {
        // Addition wraps in a signed byte, so the result is the sum modulo 256. For example, 0x80
        // + 0x90 = 0x110 keeps only 0x10.
        byte sum = 0;
        String description = "calculating bytes: ";

        for (int i = start; i < end; i++) {
            sum += bytes[i];
            description += String.format("0x%02x ", bytes[i]);
        }
        Log.d("JHJKDeviceStage", description);
        // The sum is logged as a signed decimal, so 0xEE appears as -18.
        Log.d("JHJKDeviceStage", "calculated checksum: "+ sum);
        return sum;
    }

    private DeviceError checkValue(byte[] bytes, int length, DeviceProfile.DeviceProfileType type) {
        DeviceError de = checkCommandFormat(bytes, length);

        if (de == DeviceError.JHJK_DEV_STAGE_OK) {
            // In a write reply, byte 1 must echo the profile code that was written. Any other
            // value turns an OK format check into `JHJK_DEV_STAGE_FAILED`.
            if (type.matches(bytes[1])) {
                log += "成功";
            } else {
                log += "失败";
                de = DeviceError.JHJK_DEV_STAGE_FAILED;
            }
        }
        return de;
    }

    protected static String toHexString(byte []bytes, int length) {
        StringBuilder sb = new StringBuilder(bytes.length * 4);

        for (int i = 0; i < length; i++) {
            // Masking with 0xff keeps negative bytes to two hex digits, so (byte) 0xEE prints as
            // 0xee rather than 0xffffffee.
            sb.append(String.format("0x%02x ", (int)bytes[i] & 0xff));
        }
        return sb.toString();
    }

    private boolean isCommandCodeValid(byte code) {
        // Only the low nibble of the sent command is used. For 0x77 it gives 8, so the expected
        // reply code is 0x88; 0x11 expects 0xEE and 0x22 expects 0xDD.
        byte revCode = (byte)(0x0F - (command.getValue() & 0x0F));

        return code == ((byte)((revCode << 4) + revCode));
    }

    private boolean checkChecksum(byte []bytes, int start, int end) {
        // Sums from `start` to `end` - 2 and compares the total with the byte at `end` - 1. Called
        // with `end` = `validDataLength` - 2, this checks the byte just before the 0x0D 0x0A
        // terminator.
        byte checkSum = checksum(bytes, start, end - 1);
        if (checkSum != bytes[end - 1]) {
            return false;
        }
        return true;
    }

    private void buildQueryProfileList() {
        command = CommandCode.JHJK_QUERY_PROFILE_LIST;
        byte []bytes = new byte[1];

        bytes[0] = command.getValue();
        buildFrame(bytes, 1);
        stageDescription = "查询设备支持的所有数据元素";
    }

    private void buildFrame(byte []bytes, int length) {
        byte []result = new byte[128];
        int i, j;

        // 数据中的 0x0D 后面补 0，帧以 0x0D 0x0A 结尾
        for (i = 0, j = 0; i < length; i++, j++) {
            result[j] = bytes[i];
            // Each data byte equal to 0x0D gets a 0 written after it, so it cannot be read as the
            // start of the terminator. For example, [0x22, 0x0D] becomes 22 0D 00 0D 0A, with
            // `frameLength` 5.
            if (result[j] == (byte)0x0D) {
                result[++j] = (byte)0;
            }
        }

        // The terminator is added after padding, so these two bytes are never followed by a 0.
        result[j++] = 0x0D;
        result[j++] = 0x0A;

        frame = result;
        frameLength = j;
    }

    private DeviceError handleQueryProfileList(byte[] accepted, int validDataLength) {
        Log.d("JHJKDeviceStage", "queryProfileListHandleResponse: " + toHexString(accepted, validDataLength));
        DeviceError de = checkResponse(accepted, validDataLength);

        if (de == DeviceError.JHJK_DEV_STAGE_OK) {
            // Bytes 1 to `validDataLength` - 4 lie between the reply code and the checksum. The
            // checksum sits at `validDataLength` - 3, followed by 0x0D 0x0A, and each byte in that
            // range is one supported profile id.
            for (int i = 1; i < validDataLength - 3; i++) {
                device.addProfile(accepted[i]);
                // The separator goes between ids only, never after the last one at index
                // `validDataLength` - 4.
                if (i != (validDataLength - 4)) {
                    log += "; ";
                }
            }
        }
        return de;
    }

    private void buildQueryConfigurable() {
        command = CommandCode.JHJK_QUERY_CONFIGURABLE_PROFILE;
        byte []bytes = new byte[1];

        bytes[0] = command.getValue();
        buildFrame(bytes, 1);
        stageDescription = "查询设备支持的所有可以配置的数据元素";
    }

    private DeviceError handleQueryConfigurable(byte[] accepted, int validDataLength) {
        DeviceError de = checkResponse(accepted, validDataLength);

        if (de == DeviceError.JHJK_DEV_STAGE_OK) {
            // Uses the same layout as the profile list: each byte between the code and the
            // checksum is a configurable profile id.
            for (int i = 1; i < validDataLength - 3; i++) {
                device.markConfigurable(accepted[i]);
                if (i != (validDataLength - 4)) {
                    log += "; ";
                }
            }
        }
        return de;
    }

    private void buildQueryConfigRange() {
        command = CommandCode.JHJK_QUERY_CONFIG_RANGE;
        byte []bytes = new byte[2];

        bytes[0] = command.getValue();
        bytes[1] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT.getCode();
        buildFrame(bytes, 2);

        profileRange = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT;
        stageDescription = String.format("查询数据元素0x%02x的可配置范围", 0x02);
    }

    private DeviceError handleQueryConfigRange(byte[] accepted, int validDataLength) {
        DeviceError de = checkCommandFormat(accepted, validDataLength);

        if (de == DeviceError.JHJK_DEV_STAGE_OK) {
            // Range data is bytes 1 to validDataLength - 4, which is everything between the
            // command code and the trailing three bytes. No checksum is verified for this stage.
            byte []unit = new byte[validDataLength - 4];
            System.arraycopy(accepted, 1, unit, 0, unit.length);
            appendLog(String.format("查询到（0x%X）重量单位的可配置范围：",
                    profileRange.getCode()) + toHexString(unit, unit.length));
            // Stored under the code of `profileRange`, not under a code taken from the reply.
            device.storeUnitResponse(profileRange.getCode(), unit, unit.length);
        }
        return de;
    }

    private void buildQueryWeight() {
        command = CommandCode.JHJK_QUERY_VALUE;
        byte data[] = new byte[5];
        int i = 0;
        data[i++] = command.getValue();
        data[i++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_SELECT_ALL.getCode();
        data[i++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT.getCode();
        data[i++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT.getCode();
        data[i++] = 0x01;
        // The checksum covers bytes 1 to 3 (the select-all, weight and unit codes) and fills the
        // last slot, index 4.
        data[4] = checksum(data, 1, data.length - 1);
        buildFrame(data, data.length);
        stageDescription = "查询测量的体重结果，包括体重和单位";
    }

    private DeviceError handleQueryWeight(byte[] accepted, int validDataLength) {
        DeviceError de;

        // The reply must be exactly code, one byte, weight high, weight low, unit, checksum, 0x0D
        // and 0x0A. Any other length returns before any checks or logging.
        if (validDataLength != 8) {
            return DeviceError.JHJK_DEV_STAGE_INCORRECT_LENGTH;
        }

        de = checkResponse(accepted, validDataLength);

        if (de == DeviceError.JHJK_DEV_STAGE_OK) {
            // Bytes 2 and 3 form the weight as a big-endian unsigned value. For example, 0x01 0x2C
            // gives 256 + 44 = 300.
            int value = ((accepted[2] & 0xFF) << 8) + ((accepted[3]) & 0xFF);
            int index = 2;

            de = device.readProfileValue(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT.getCode(), value);
            if (de == DeviceError.JHJK_DEV_STAGE_OK) {
                log += "; ";
                // The unit sits at index 4, right after the two weight bytes. It is reported only
                // if the weight value was accepted.
                de = device.readProfileValue(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT.getCode(), accepted[index + 2]);
            }
        }
        return de;
    }

    private void buildQueryWeightSync() {
        command = CommandCode.JHJK_QUERY_VALUE;
        byte data[] = new byte[6];
        int i = 0;
        data[i++] = command.getValue();
        data[i++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_SELECT_ALL.getCode();
        data[i++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT.getCode();
        data[i++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT.getCode();
        data[i++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG.getCode();
        data[i++] = 0x01;
        data[5] = checksum(data, 1, data.length - 1);
        buildFrame(data, data.length);
        stageDescription = "查询测量的体重结果，包括体重,单位和锁定标志";
    }

    private DeviceError handleQueryWeightSync(byte[] accepted, int validDataLength) {
        DeviceError de;

        // This reply is one byte longer than the plain weight reply, because the frozen flag
        // follows the unit.
        if (validDataLength != 9) {
            return DeviceError.JHJK_DEV_STAGE_INCORRECT_LENGTH;
        }

        de = checkResponse(accepted, validDataLength);

        if (de == DeviceError.JHJK_DEV_STAGE_OK) {
            int value = ((accepted[2] & 0xFF) << 8) + ((accepted[3]) & 0xFF);
            int index = 2;

            de = device.readProfileValue(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT.getCode(), value);
            if (de == DeviceError.JHJK_DEV_STAGE_OK) {
                log += "; ";
                de = device.readProfileValue(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT.getCode(), accepted[index + 2]);
                if (de == DeviceError.JHJK_DEV_STAGE_OK) {
                    log += "; ";
                    // The frozen flag is at index 5, and the checksum moves to index 6.
                    de = device.readProfileValue(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG.getCode(),
                            accepted[index + 3]);
                }
            }
        }
        return de;
    }

    private void buildSetUserInfo() {
        command = CommandCode.JHJK_WRITE_VALUE;
        // No frame is built here, so `setUserInfo` has to run before `start`, which reads `frame`.
        frame = null;
        stageDescription = "设置用户基本信息";
    }

    private DeviceError handleSetUserInfo(byte[] accepted, int validDataLength) {

        // Expected layout: code, one byte, three per-field status bytes at indexes 2 to 4,
        // checksum, 0x0D and 0x0A.
        if (8 != validDataLength) {
            return DeviceError.JHJK_DEV_STAGE_INCORRECT_LENGTH;
        }

        DeviceError de = checkResponse(accepted, validDataLength);

        if (de == DeviceError.JHJK_DEV_STAGE_OK) {
            // A status byte that does not match its field is only logged as a failure. The
            // returned code still comes from `checkResponse` alone.
            if (DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_AGE.matches(accepted[2])) {
                log += "设置年龄" + Integer.toHexString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_AGE.getCode()) + "成功；";
            } else {
                log += "设置年龄" + Integer.toHexString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_AGE.getCode()) + "失败；";
            }

            if (DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_SEX.matches(accepted[3])) {
                log += "设置性别" + Integer.toHexString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_SEX.getCode()) + "成功；";
            } else {
                log += "设置性别" + Integer.toHexString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_SEX.getCode()) +  "失败；";
            }
            if (DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_HEIGHT.matches(accepted[4])) {
                log += "设置身高" + Integer.toHexString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_HEIGHT.getCode()) + "成功；";
            } else {
                log += "设置身高" + Integer.toHexString(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_HEIGHT.getCode()) +  "失败；";
            }
        }
        return de;
    }

    private void buildQueryFatRation() {
        command = CommandCode.JHJK_QUERY_VALUE;

        byte []bytes = new byte[32];
        // The device fills the 32-byte buffer with profile ids and returns how many it wrote. That
        // count sizes the frame: the code, the select-all code, the ids and one checksum byte.
        int length = device.collectProfileIds(bytes);
        byte []data = new byte[length + 3];
        int index = 0;

        data[index++] = command.getValue();
        data[index++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_SELECT_ALL.getCode();
        System.arraycopy(bytes, 0, data, index, length);
        index += length;
        // The checksum covers index 1 up to the last id, and is written just after it.
        data[index] = checksum(data, 1, index);

        buildFrame(data, index + 1);

        stageDescription = "查询设备可以测量的其它数据值，8秒内无返回，认定超时";

        // Because the constructor sets the default timeout before dispatching to this builder,
        // this shorter value replaces it.
        timeout = 8000;
    }

    private DeviceError handleQueryFatRation(byte[] accepted, int validDataLength) {
        DeviceError de = checkResponse(accepted, validDataLength);

        if (de == DeviceError.JHJK_DEV_STAGE_OK) {
            int index = 2;

            // Marked ready before any value is decoded. `clearResponseReady` below revokes it when
            // a value is rejected.
            device.markResponseReady();

            // Walks the profile ids written into the outgoing frame, from index 2 up to its
            // checksum. The response must list values in that same order, each as many big-endian
            // bytes as getValueLength gives for that id.
            for (int i = 2; i < frameLength - 3; i++) {
                int profileLength = device.getValueLength(frame[i]);
                int value = (int)accepted[index] & 0xFF;

                int j;
                for (j = 1; j < profileLength; j++) {
                    // Each further byte shifts the value left by 8. For a two-byte id, 0x01 0xF4
                    // gives 256 + 244 = 500, and `index` then moves on by `j`, here 2.
                    value = (value << 8) + ((int)accepted[index + j] & 0xFF);
                }
                index += j;

                // After advancing, `index` marks the start of the next value. It may reach the
                // checksum position `validDataLength` - 3 but not pass it, or the value would have
                // overlapped the checksum.
                if (index > (validDataLength - 3)) {
                    de = DeviceError.JHJK_DEV_STAGE_INCORRECT_LENGTH;
                    break;
                }

                de = device.readProfileValue(frame[i], value);

                // A rejected value clears the ready mark, but the loop goes on. The returned code
                // is therefore the one from the last id decoded.
                if (de != DeviceError.JHJK_DEV_STAGE_OK) {
                    device.clearResponseReady();
                }

                if (i != (frameLength - 4)) {
                    log += "; ";
                }
            }
        }
        return de;
    }

    private void buildSetCalibration() {
        command = CommandCode.JHJK_WRITE_VALUE;
        byte []bytes = new byte[3];

        bytes[0] = command.getValue();
        bytes[1] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_CALIBRATION.getCode();
        bytes[2] = 0;
        buildFrame(bytes, 3);
        stageDescription = "要求设备开始校准";
    }

    /**
     * Write replies carry no checksum check here. `checkValue` only verifies the reply code and
     * that byte 1 echoes the calibration code.
     */
    private DeviceError handleSetCalibration(byte[] accepted, int validDataLength) {
        return checkValue(accepted, validDataLength, DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_CALIBRATION);
    }

    private void buildSetMeasureDone() {
        command = CommandCode.JHJK_WRITE_VALUE;
        byte []bytes = new byte[3];

        bytes[0] = command.getValue();
        bytes[1] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_MEASURE_DONE.getCode();
        bytes[2] = 0;
        buildFrame(bytes, 3);
        stageDescription = "设置测试完成";
    }

    private DeviceError handleSetMeasureDone(byte[] accepted, int validDataLength) {
        return checkValue(accepted, validDataLength, DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_MEASURE_DONE);
    }

    private void buildSetWeightUnit() {
        command = CommandCode.JHJK_WRITE_VALUE;
        byte []bytes = new byte[3];

        bytes[0] = command.getValue();
        bytes[1] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT.getCode();
        // The value 0 is a placeholder. `setWeightUnit` rebuilds the frame with the chosen unit
        // code.
        bytes[2] = 0;
        buildFrame(bytes, 3);
        stageDescription = "设置重量单位为";
    }

    private DeviceError handleSetWeightUnit(byte[] accepted, int validDataLength) {
        return checkValue(accepted, validDataLength, DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT);
    }

    private int removeCarriageReturns(byte []bytes, int length) {
        // Scans backwards from `length` - 3, so the final 0x0D of the terminator and index 0 are
        // skipped. Each inner 0x0D keeps its place, and the padding byte after it is removed by
        // shifting the tail left. For example, EE 0D 00 05 0D 0A becomes EE 0D 05 0D 0A, with
        // length 5.
        for (int i = length - 3; i > 0; i--) {
            if (bytes[i] == 0x0D) {
                for (int j = i + 1; j < length - 1; j++) {
                    bytes[j] = bytes[j + 1];
                }
                --length;
            }
        }
        return length;
    }

    private boolean endsWithCrLf(byte []bytes, int length) {
        // A reply counts as complete only if its last two bytes are 0x0D followed by 0x0A.
        return bytes[length - 1] == 0x0A && bytes[length - 2] == 0x0D;
    }

    private int stripTerminator(byte []bytes, int length) {
        if (!endsWithCrLf(bytes, length)) {
            // A length of 0 is how `checkCommandFormat` learns that the terminator was missing.
            return 0;
        }
        return removeCarriageReturns(bytes, length);
    }

    private DeviceError checkCommandFormat(byte []bytes, int validDataLength) {
        // Zero comes only from `stripTerminator` when the reply lacks 0x0D 0x0A, which is why the
        // message talks about the ending.
        if (validDataLength == 0) {
            log += "命令格式错：结尾不是0D，0A";
            return DeviceError.JHJK_DEV_STAGE_CMD_END_INCORRECT;
        }

        if (!isCommandCodeValid(bytes[0])) {
            log += "返回的命令码错，响应命令码应该是命令码的反码";
            return DeviceError.JHJK_DEV_STAGE_CMD_CODE_ERR;
        }
        return DeviceError.JHJK_DEV_STAGE_OK;
    }

    private DeviceError checkResponse(byte []bytes, int validDataLength) {
        DeviceError de = checkCommandFormat(bytes, validDataLength);
        if (de != DeviceError.JHJK_DEV_STAGE_OK) {
            return de;
        }
        // With `end` = `validDataLength` - 2, the checksum byte is at `validDataLength` - 3. It
        // must equal the byte sum of indexes 1 to `validDataLength` - 4.
        if (!checkChecksum(bytes, 1, validDataLength - 2)) {
            log += "命令的校验码出错，校验码是倒数第三个字符，校验码是命令码和校验码之间的全部数据按1字节相加得到的1字节和";
            return DeviceError.JHJK_DEV_STAGE_CHECK_SUM_ERR;
        }
        return DeviceError.JHJK_DEV_STAGE_OK;
    }

    public DeviceStage(ScaleDevice device, Stage stage, ProfileCallback callback) {
        this.stage = stage;
        this.device = device;
        elapsedTime = 0;
        // Set before the switch so that a build method such as `buildQueryFatRation` can override
        // it.
        timeout = 10000;
        listener = callback;

        switch (this.stage) {
            case JHJK_STAGE_QUERY_PROFILE:
                buildQueryProfileList();
                break;
            case JHJK_STAGE_QUERY_CONFIGURABLE:
                buildQueryConfigurable();
                break;
            case JHJK_STAGE_QUERY_CONFIG_RANGE:
                buildQueryConfigRange();
                break;
            case JHJK_STAGE_QUERY_WEIGHT:
                buildQueryWeight();
                break;
            case JHJK_STAGE_QUERY_WEIGHT_SYNC:
                buildQueryWeightSync();
                break;
            case JHJK_STAGE_SET_USER_INFO:
                buildSetUserInfo();
                break;
            case JHJK_STAGE_QUERY_FAT_RATION:
                buildQueryFatRation();
                break;
            case JHJK_STAGE_SET_CALIBRATION:
                buildSetCalibration();
                break;
            case JHJK_STAGE_SET_MEASURE_DONE:
                buildSetMeasureDone();
                break;
            case JHJK_STAGE_SET_WEIGHT_UNIT:
                buildSetWeightUnit();
                break;
            default:
                command = CommandCode.JHJK_INVALID_CMD;
                break;
        }

        // Seeds `log` from the description chosen by the build step. `start` sends this text to
        // the listener with the frame.
        log = new String(stageDescription);
    }

    public DeviceError setUserInfo(int age, boolean isMale, int height) {

        // Only a user-info stage accepts this call; any other stage leaves its frame untouched.
        if (stage != Stage.JHJK_STAGE_SET_USER_INFO) {
            return DeviceError.JHJK_DEV_STAGE_INVALID_CALL;
        }

        log += ": ";

        // Each value goes to the device first. The first non-OK result returns at once and leaves
        // `frame` as it was.
        DeviceError de = device.readProfileValue(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_AGE.getCode(), age);

        if (de != DeviceError.JHJK_DEV_STAGE_OK) {
            return de;
        }

        log += "; ";

        DeviceProfile.Sex sex = isMale ? DeviceProfile.Sex.JHJK_PROFILE_SEX_MALE : DeviceProfile.Sex.JHJK_PROFILE_SEX_FEMALE;

        de = device.readProfileValue(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_SEX.getCode(), sex.getCode());

        if (de != DeviceError.JHJK_DEV_STAGE_OK) {
            return de;
        }

        log += "; ";

        de = device.readProfileValue(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_HEIGHT.getCode(), height);

        if (de != DeviceError.JHJK_DEV_STAGE_OK) {
            return de;
        }

        byte []bytes = new byte[9];

        int index = 0;
        bytes[index++] = command.getValue();
        bytes[index++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_SELECT_ALL.getCode();
        bytes[index++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_AGE.getCode();
        // Age and height are cast to one byte, so only their low 8 bits are sent.
        bytes[index++] = (byte)age;
        bytes[index++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_SEX.getCode();
        bytes[index++] = sex.getCode();
        bytes[index++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_HEIGHT.getCode();
        bytes[index++] = (byte)height;
        // The checksum covers the select-all code and the three code/value pairs, bytes 1 to 7,
        // and fills index 8.
        bytes[index] = checksum(bytes, 1, bytes.length - 1);
        buildFrame(bytes, bytes.length);

        return de;
    }

    public DeviceError setWeightUnit(DeviceProfile.WeightUnit unit) {

        if (stage != Stage.JHJK_STAGE_SET_WEIGHT_UNIT) {
            return DeviceError.JHJK_DEV_STAGE_INVALID_CALL;
        }

        log += ": ";

        DeviceError de = device.readProfileValue(DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT.getCode(), unit.getCode());

        if (de != DeviceError.JHJK_DEV_STAGE_OK) {
            return de;
        }

        // This frame is only code, unit profile and unit value, with no checksum byte, and it
        // replaces the one the constructor built.
        byte []bytes = new byte[3];

        int index = 0;
        bytes[index++] = command.getValue();
        bytes[index++] = DeviceProfile.DeviceProfileType.JHJK_DEV_PROF_WEIGHT_UNIT.getCode();
        bytes[index] = unit.getCode();
        buildFrame(bytes, bytes.length);

        return de;
    }

    public void start() {
        // A new `Timer` is needed on each start, because a cancelled `Timer` cannot schedule tasks
        // again.
        timer = new Timer();
        String debugMsg = toHexString(frame, frameLength);
        debugMsg += "\n" + log;
        if (listener != null) {
            listener.onFrameSent(debugMsg);
        }
        SystemClock.sleep(10);
        device.sendData(frame, frameLength);
        // The frame has already gone out once. Resends then follow every 400 ms, starting 400 ms
        // from now, until `stop` or the timeout.
        timer.schedule(new StageTimerTask(), timerPeriod, timerPeriod);
    }

    public void setProfileRange(DeviceProfile.DeviceProfileType type) {
        // Must run before `start`. It replaces the frame built for the default weight-unit range
        // and sets the profile under which `handleQueryConfigRange` stores the reply.
        command = CommandCode.JHJK_QUERY_CONFIG_RANGE;
        byte []bytes = new byte[2];

        bytes[0] = command.getValue();
        bytes[1] = type.getCode();
        buildFrame(bytes, 2);

        profileRange = type;
        stageDescription = String.format("查询数据元素0x%02x的可配置范围", type.getCode());
    }

    public void appendLog(String messages) {
        // Lets `handleQueryConfigRange`, or other callers, add text that the listener receives on
        // the next report.
        log += messages;
    }

    DeviceError handleResponse(byte []accepted, int validDataLength) {
        String debugMsg = toHexString(accepted, validDataLength);
        debugMsg += "\n" + stageDescription;
        // log restarts here with the raw reply and stage name. The handlers append their results
        // to it before onReplyRead.
        log = debugMsg + ": ";

        // Works on `accepted` in place, removing padding bytes. The returned length still counts
        // the trailing 0x0D 0x0A, or is 0 if they were missing.
        int transLength = stripTerminator(accepted, validDataLength);
        DeviceError de = DeviceError.JHJK_DEV_STAGE_OK;

        // 尝试处理意外，避免程序中断
        try {
            switch (stage) {
                case JHJK_STAGE_QUERY_PROFILE:
                    de = handleQueryProfileList(accepted, transLength);
                    break;
                case JHJK_STAGE_QUERY_CONFIGURABLE:
                    de = handleQueryConfigurable(accepted, transLength);
                    break;
                case JHJK_STAGE_QUERY_CONFIG_RANGE:
                    de = handleQueryConfigRange(accepted, transLength);
                    break;
                case JHJK_STAGE_QUERY_WEIGHT:
                    de = handleQueryWeight(accepted, transLength);
                    break;
                case JHJK_STAGE_QUERY_WEIGHT_SYNC:
                    de = handleQueryWeightSync(accepted, transLength);
                    break;
                case JHJK_STAGE_SET_USER_INFO:
                    de = handleSetUserInfo(accepted, transLength);
                    break;
                case JHJK_STAGE_QUERY_FAT_RATION:
                    de = handleQueryFatRation(accepted, transLength);
                    break;
                case JHJK_STAGE_SET_CALIBRATION:
                    de = handleSetCalibration(accepted, transLength);
                    break;
                case JHJK_STAGE_SET_MEASURE_DONE:
                    de = handleSetMeasureDone(accepted, transLength);
                    break;
                case JHJK_STAGE_SET_WEIGHT_UNIT:
                    de = handleSetWeightUnit(accepted, transLength);
                    break;
                // The invalid stage parses nothing and keeps the initial OK result.
                case JHJK_STAGE_INVALID:
                    break;
            }
        } catch (Exception e) {
            de = DeviceError.JHJK_DEV_STAGE_FAILED;
        }
        if (listener != null) {
            // The listener gets the log whatever the outcome, so failures are reported too.
            listener.onReplyRead(log);
        }
        return de;
    }

    public void stop() {
        if (timer != null) {
            // The timer is null only if `start` was never called.
            timer.cancel();
        }
        // Resetting the count lets a later `start` give the stage its full timeout again.
        elapsedTime = 0;
    }
}
