/*
 * Holds one body composition result built from text readings. Each setter parses a string into a
 * numeric field, and an empty string gives zero. Ratio setters go through parsePercent, BMR and
 * bone weight through Float.parseFloat, and the two counts through parseIntValue. toString renders
 * the whole set back as one log line.
 */
package com.taltalia.everyday.profile;

import android.util.Log;

import java.text.DecimalFormat;

/**
 * @description: 体脂信息收集数据
 */
public class BodyFatInfo {

    /**
     * Ratios are fractions when the source text ends in %, so "23.5%" is stored as 0.235.
     */
    public float fatRatio;
    public float muscleRatio;

    public float bmr;
    public String bmrUnit;
    public float waterRatio;
    public float proteinRatio;
    public float boneWeight;
    public int visceralFat;
    public int impedance50k;


    /**
     * The % pattern multiplies by 100 and keeps up to two decimals, so 0.235 prints as "23.5%".
     */
    private String formatPercent(float value) {
        DecimalFormat format = new DecimalFormat("#.##%");
        return format.format(value);
    }

    /**
     * A trailing % (after trimming) is removed and the number is scaled by 0.01. Text without % is
     * kept at face value, so "60" gives 60. Null input throws NullPointerException, and
     * non-numeric text throws NumberFormatException.
     */
    private float parsePercent(String str) {
        if (str.isEmpty()) {
            return 0f;
        }
        double ratio = 1;
        if (str.trim().endsWith("%")) {
            str = str.trim().substring(0, str.trim().length() - 1);
            ratio = 0.01;
        }
        // WARNING: Loss Precise here (0.01 ...)
        double value = Float.parseFloat(str);
        return (float)(value * ratio);
    }

    /**
     * Empty text gives 0. Anything else must be a plain integer such as "7", or parseInt throws.
     */
    private int parseIntValue(String str) {
        if (str.isEmpty()) {
            return 0;
        }
        return Integer.parseInt(str);
    }

    public void setFatRatio(String valueStr) {
        Log.d("BODY_INFO", "value str: " + valueStr);
        fatRatio = parsePercent(valueStr);
        Log.d("BODY_INFO", "value str: " + valueStr + ", value is: " + fatRatio);
    }

    public void setMuscleRatio(String valueStr) {
        muscleRatio = parsePercent(valueStr);
    }

    public void setBmr(String valueStr) {
        if (valueStr.isEmpty()) {
            bmr = 0f;
            return;
        }
        bmr = Float.parseFloat(valueStr);
    }

    public void setBmrUnit(String bmrUnit) {
        this.bmrUnit = bmrUnit;
    }

    public void setWaterRatio(String value) {
        waterRatio = parsePercent(value);
    }

    public void setProteinRatio(String value) {
        proteinRatio = parsePercent(value);
    }

    public void setBoneWeight(String weightStr) {
        if (weightStr.isEmpty()) {
            boneWeight = 0f;
            return;
        }
        boneWeight = Float.parseFloat(weightStr);
    }

    public void setVisceralFat(String visceralStr) {
        visceralFat = parseIntValue(visceralStr);
    }

    public void setImpedance50k(String impedanceStr) {
        impedance50k = parseIntValue(impedanceStr);
    }

    @Override
    public String toString() {
        String str = "BODY FAT INFO: ";
        str += "FatRation: " + formatPercent(fatRatio) + "; ";
        str += "MuscleRatio: " + formatPercent(muscleRatio) + "; ";
        // Pattern "#" rounds BMR to a whole number, so 1523.6 prints as "1524", with the unit text
        // appended directly after it.
        str += "BMR: " + new DecimalFormat("#").format(bmr) + bmrUnit + "; ";
        str += "WaterRatio: " + formatPercent(waterRatio) + "; ";
        str += "ProteinRation: " + formatPercent(proteinRatio) + "; ";
        str += "boneWeight: " + new DecimalFormat("#.##").format(boneWeight) + "; ";
        str += "VisceralFat: " + visceralFat + "; ";
        str += "Impedance50k: " + impedance50k;
        return str;
    }
}
