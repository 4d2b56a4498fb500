/*
 * Holds one typed entry of a scale's profile data. The constructor turns a type code into a
 * DeviceProfileType and, through the switch, fixes the entry's label, the byte width of its value
 * and whether it carries a unit. setValue checks an incoming integer by the type's own rule and
 * returns an error code, leaving the stored value unchanged when the check fails. getDisplayValue
 * and describe turn the stored value back into text for that type. The nested enums supply the
 * codes that both the checks and the formatters compare against, and a modified flag is kept
 * beside the value for callers to set and read.
 */
package com.taltalia.everyday.profile;

import java.text.DecimalFormat;

public class DeviceProfile {

    /**
     * Number of bytes the value takes: 2 for entries set up by applyUnit or applyUnnamed, 1 for
     * every other entry.
     */
    int valueLength;

    /**
     * Display name used by describe; stays null for types that reach applyUnnamed, and
     * StringBuilder then appends "null" in its place.
     */
    String label;

    DeviceProfileType type;

    /**
     * Raw integer as received; scaling, such as tenths for ratios or hundredths for weights, is
     * applied only when formatting. It starts at 0.
     */
    int value;

    /**
     * Set only by markModified; nothing in this class clears it.
     */
    boolean modified;

    boolean hasUnit;

    /**
     * An unknown code becomes JHJK_DEV_PROF_INVALID and takes the default branch, so isValid then
     * reports false.
     */
    public DeviceProfile(byte profileType) {
        // fromCode compares against signed byte codes; because a byte is passed here, 0xFB arrives
        // as -5 and matches JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG.
        type = DeviceProfileType.fromCode(profileType);
        value = 0;
        modified = false;
        hasUnit = false;

        // Types set up through applyUnit get 2-byte values. Name-only types, and the two
        // unit-selector types, get 1-byte values.
        switch (type) {
            case JHJK_DEV_PROF_WEIGHT:
                applyUnit("体重");
                break;
            case JHJK_DEV_PROF_WEIGHT_UNIT:
                setWeightUnitLabel();
                break;
            case JHJK_DEV_PROF_FAT_RATIO:
                applyUnit("脂肪率");
                break;
            case JHJK_DEV_PROF_MUS_RATIO:
                applyUnit("肌肉率");
                break;
            case JHJK_DEV_PROF_BMR:
                applyUnit("基础代谢");
                break;
            case JHJK_DEV_PROF_BMR_UNIT:
                setBmrUnitLabel();
                break;
            case JHJK_DEV_PROF_WATER_RATIO:
                applyUnit("水分率");
                break;
            case JHJK_DEV_PROF_PROTEIN_RATIO:
                applyUnit("蛋白质率");
                break;
            case JHJK_DEV_PROF_BONE_WEIGHT:
                applyUnit("骨重");
                break;
            case JHJK_DEV_PROF_AGE:
                applyName("年龄");
                break;
            case JHJK_DEV_PROF_SEX:
                applyName("性别");
                break;
            case JHJK_DEV_PROF_HEIGHT:
                applyName("身高");
                break;
            case JHJK_DEV_PROF_VISCERAL_FAT:
                applyNameUnit("内脏脂肪");
                break;
            case JHJK_DEV_PROF_IMPEDANCE_50K:
                applyUnit("人体阻抗50kHz");
                break;
            case JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG:
                applyNameUnit("体重锁定标记");
                break;
            case JHJK_DEV_PROF_CALIBRATION:
                applyName("设备校准");
                break;
            case JHJK_DEV_PROF_MEASURE_DONE:
                applyName("测试完成");
                break;
            // Reached by INVALID, RESERVED, SELECT_ALL and ALL, which get no label and no unit.
            default:
                applyUnnamed();
                break;
        }
    }

    /**
     * Accepts only the two Sex codes, 1 or 2; anything else, including the initial 0, is rejected
     * and the previous value is kept.
     */
    private ScaleDevice.DeviceError setSex(int value) {
        if (value != Sex.JHJK_PROFILE_SEX_FEMALE.getCode()) {
            if (value != Sex.JHJK_PROFILE_SEX_MALE.getCode()) {
                return ScaleDevice.DeviceError.JHJK_DEV_INVALID_PROF_DATA;
            }
        }

        this.value = value;
        return ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
    }

    private void applyUnit(String name) {
        valueLength = 2;
        label = name;
        hasUnit = true;
    }

    private void applyName(String name) {
        valueLength = 1;
        label = name;
    }

    private void applyNameUnit(String name) {
        valueLength = 1;
        label = name;
        hasUnit = true;
    }

    /**
     * Used for the frozen flag, where any non-negative count is kept and formatFrozenFlag later
     * reduces it to "1" or "0".
     */
    private ScaleDevice.DeviceError setValueNonNegative(int i) {
        if (i < 0) {
            return ScaleDevice.DeviceError.JHJK_DEV_INVALID_PROF_DATA;
        }
        value = i;
        return ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
    }

    /**
     * Only the JHJK_PROFILE_BMR_UNIT_KCAL code, 1, is accepted.
     */
    private ScaleDevice.DeviceError setBmrUnit(int i) {
        if (BmrUnit.JHJK_PROFILE_BMR_UNIT_KCAL.getCode() != i) {
            return ScaleDevice.DeviceError.JHJK_DEV_INVALID_PROF_DATA;
        }

        this.value = i;
        return ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
    }

    /**
     * Accepts 1 through 999; ratios are stored in tenths, so 999 displays as "99.9%", while 0 or
     * 1000 is refused.
     */
    private ScaleDevice.DeviceError setValueInRange(int i) {
        if (i >= 1000 || i <= 0) {
            return ScaleDevice.DeviceError.JHJK_DEV_INVALID_PROF_DATA;
        }

        this.value = i;
        return ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
    }

    private void applyUnnamed() {
        valueLength = 2;
    }

    private void setWeightUnitLabel() {
        valueLength = 1;
        label = "重量单位";
        hasUnit = true;
    }

    private void setBmrUnitLabel() {
        valueLength = 1;
        label = "基础代谢单位";
        hasUnit = true;
    }

    /**
     * Splits the tenths value into whole and fractional digits with integer division and
     * remainder, e.g. 235 gives 23 and 5, so "23.5%". Zero or below gives an empty string, so an
     * unset ratio shows nothing.
     */
    private String formatPercent() {
        if (this.value <= 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        DecimalFormat df = new DecimalFormat("#");
        sb.append(df.format(this.value / 10));
        sb.append(".");
        sb.append(df.format(this.value % 10));
        sb.append("%");
        return sb.toString();
    }

    private String formatFrozenFlag() {
        if (this.value > 0) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * Divides by 100.0 and prints up to two decimals with trailing zeros dropped: 6550 gives
     * "65.5", 6543 gives "65.43" and 0 gives "0".
     */
    private String formatWeight() {
        if (this.value < 0) {
            return "";
        }
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(this.value / 100.0);
    }

    private String formatBmrUnit() {
        if (BmrUnit.JHJK_PROFILE_BMR_UNIT_KCAL.getCode() == this.value) {
            return "千卡";
        } else {
            return "";
        }
    }

    /**
     * Each unit code is a single bit (1, 2, 4, 8), so a combined value such as 3 matches none of
     * them and yields an empty string.
     */
    private String formatWeightUnit() {
        if (this.value == WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_JIN.getCode()) {
            return "斤";
        }

        if (this.value == WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_KG.getCode()) {
            return "KG(公斤)";
        } else if (this.value == WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_LB.getCode()) {
            return "LB(磅)";
        } else if (this.value == WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_ST.getCode()) {
            return "ST(英石)";
        }

        return "";
    }

    private String formatSex() {
        if (Sex.JHJK_PROFILE_SEX_FEMALE.getCode() == this.value) {
            return "女";
        } else if (Sex.JHJK_PROFILE_SEX_MALE.getCode() == this.value) {
            return "男";
        }

        return "";
    }

    /**
     * Public, so callers can set the unit directly; it rejects any value that is not exactly one
     * of the four WeightUnit codes.
     */
    public ScaleDevice.DeviceError setWeightUnit(int value) {
        if (value != WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_JIN.getCode()) {
            if (value != WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_KG.getCode()) {
                if (value != WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_LB.getCode()) {
                    if (value != WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_ST.getCode()) {
                        return ScaleDevice.DeviceError.JHJK_DEV_INVALID_PROF_DATA;
                    }
                }
            }
        }

        this.value = value;
        return ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
    }

    /**
     * False only for JHJK_DEV_PROF_INVALID, which is also the type that unknown codes map to.
     */
    public boolean isValid() {
        if (this.type == DeviceProfileType.JHJK_DEV_PROF_INVALID) {
            return false;
        }

        return true;
    }

    public boolean matchesCode(byte code) {
        return this.type.matches(code);
    }

    /**
     * Types with their own checks are dispatched first; every other type, including unnamed and
     * invalid ones, falls through to the common non-negative check below.
     */
    public ScaleDevice.DeviceError setValue(int value) {

        switch (this.type) {
            case JHJK_DEV_PROF_SEX:
                return setSex(value);
            case JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG:
                return setValueNonNegative(value);
            case JHJK_DEV_PROF_WEIGHT_UNIT:
                return setWeightUnit(value);
            case JHJK_DEV_PROF_FAT_RATIO:
            case JHJK_DEV_PROF_MUS_RATIO:
                return setValueInRange(value);
            case JHJK_DEV_PROF_BMR_UNIT:
                return setBmrUnit(value);
            case JHJK_DEV_PROF_WATER_RATIO:
            case JHJK_DEV_PROF_PROTEIN_RATIO:
                return setValueInRange(value);
            default:
                break;
        }

        // On rejection the stored value stays as it was, so a failed set leaves the previous
        // reading on display.
        if (value < 0) {
            return ScaleDevice.DeviceError.JHJK_DEV_INVALID_PROF_DATA;
        }

        this.value = value;
        return ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK;
    }

    /**
     * Chooses the formatter by type; types without their own formatter print the raw integer, or
     * an empty string when it is negative.
     */
    public String getDisplayValue() {
        switch (this.type) {
            case JHJK_DEV_PROF_WEIGHT_UNIT:
                return formatWeightUnit();
            case JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG:
                return formatFrozenFlag();
            case JHJK_DEV_PROF_WEIGHT:
            case JHJK_DEV_PROF_BONE_WEIGHT:
                return formatWeight();
            case JHJK_DEV_PROF_BMR_UNIT:
                return formatBmrUnit();
            case JHJK_DEV_PROF_FAT_RATIO:
            case JHJK_DEV_PROF_MUS_RATIO:
            case JHJK_DEV_PROF_PROTEIN_RATIO:
            case JHJK_DEV_PROF_WATER_RATIO:
                return formatPercent();
            case JHJK_DEV_PROF_SEX:
                return formatSex();
            default:
                if (this.value >= 0) {
                    return Integer.toString(this.value);
                } else {
                    return "";
                }
        }
    }

    /**
     * Builds a line such as "0xFB, <label> <value>", using the label chosen at construction and
     * the type's formatted value.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("0x");
        // Masking with 0xFF undoes sign extension of the byte, so the code -5 prints as FB rather
        // than FFFFFFFB.
        sb.append(Integer.toHexString(type.getCode() & 0xFF).toUpperCase());
        sb.append(", ");
        sb.append(label);
        sb.append(" ");
        sb.append(getDisplayValue());
        return sb.toString();
    }

    public void markModified() {
        this.modified = true;
    }

    public boolean isModified() {
        return this.modified;
    }

    public boolean hasUnit() {
        return hasUnit;
    }

    public enum Sex {
        JHJK_PROFILE_SEX_FEMALE((byte) 1),
        JHJK_PROFILE_SEX_MALE((byte) 2),
        ;

        public byte getCode() {
            return code;
        }

        private final byte code;

        Sex(byte code) {
            this.code = code;
        }
    }

    public enum BmrUnit {
        JHJK_PROFILE_BMR_UNIT_KCAL((byte) 1),
        ;

        public byte getCode() {
            return code;
        }

        private final byte code;

        BmrUnit(byte code) {
            this.code = code;
        }
    }

    public enum WeightUnit {
        JHJK_PROFILE_WEIGHT_UNIT_JIN((byte) 0x01),
        JHJK_PROFILE_WEIGHT_UNIT_KG((byte) 0x02),
        JHJK_PROFILE_WEIGHT_UNIT_LB((byte) 0x04),
        JHJK_PROFILE_WEIGHT_UNIT_ST((byte) 0x08),;

        private final byte code;

        WeightUnit(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Caches values() because each call to it returns a new array.
         */
        private static WeightUnit[] VALUES = values();

        /**
         * Unknown codes fall back to JHJK_PROFILE_WEIGHT_UNIT_JIN rather than failing.
         */
        public static WeightUnit fromCode(int code) {
            for (WeightUnit e : VALUES) {
                if (code == e.getCode()) {
                    return e;
                }
            }
            return JHJK_PROFILE_WEIGHT_UNIT_JIN;
        }
    }

    public enum DeviceProfileType {
        JHJK_DEV_PROF_INVALID(0x00),
        JHJK_DEV_PROF_WEIGHT(0x01),
        JHJK_DEV_PROF_WEIGHT_UNIT(0x02),
        JHJK_DEV_PROF_FAT_RATIO(0x03),
        JHJK_DEV_PROF_MUS_RATIO(0x04),
        JHJK_DEV_PROF_BMR(0x05),
        JHJK_DEV_PROF_BMR_UNIT(0x06),
        JHJK_DEV_PROF_WATER_RATIO(0x07),
        JHJK_DEV_PROF_PROTEIN_RATIO(0x08),
        JHJK_DEV_PROF_BONE_WEIGHT(0x09),
        JHJK_DEV_PROF_AGE(0x0A),
        JHJK_DEV_PROF_SEX(0x0B),
        JHJK_DEV_PROF_HEIGHT(0x0C),
        JHJK_DEV_PROF_RESERVED(0x0D),
        JHJK_DEV_PROF_VISCERAL_FAT(0x0E),
        JHJK_DEV_PROF_IMPEDANCE_50K(0x0F),
        /**
         * Codes from 0x80 up are stored as negative bytes, e.g. 0xFB as -5, which matters whenever
         * they are compared with ints.
         */
        JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG(0xFB),
        JHJK_DEV_PROF_CALIBRATION(0xFC),
        JHJK_DEV_PROF_MEASURE_DONE(0xFD),
        JHJK_DEV_PROF_SELECT_ALL(0xFE),
        JHJK_DEV_PROF_ALL(0xFF),;

        private final byte code;

        DeviceProfileType(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        private static DeviceProfileType[] VALUES = values();

        /**
         * The int argument is compared with the signed byte code, so 0xFB must be passed as -5, as
         * a byte would be; 251 matches nothing and returns JHJK_DEV_PROF_INVALID.
         */
        public static DeviceProfileType fromCode(int code) {
            for (DeviceProfileType e : VALUES) {
                if (code == e.getCode()) {
                    return e;
                }
            }
            return JHJK_DEV_PROF_INVALID;
        }

        /**
         * Plain byte equality; both sides are bytes, so no sign handling is needed.
         */
        public boolean matches(byte other) {
            return this.code == other;
        }
    }
}
