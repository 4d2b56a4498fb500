/*
 * Compares a measured basal metabolic rate with one estimated from body weight, age and sex. The
 * constructor stores the inputs, then builds a one-off RangeBand whose low and mid thresholds are
 * 85% and 115% of the estimate and whose high threshold is 10000. The icon, stage, detail texts
 * and conclusion all classify measuredBmr against that band with stageOf. BmrAgeItem reuses the
 * fields and estimateBmr.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.fitting.R;

import java.util.ArrayList;

/**
 * 基础代谢(BMR)项，标准范围为估算值的85%~115%
 */
public class BmrItem implements BodyItem {
    double measuredBmr;
    /**
     * Body weight in grams; estimateBmr divides by 1000 to get kilograms.
     */
    int weightGrams;
    int age;
    boolean isMale;
    RangeBand standard;

    public BmrItem(double bmr, int weight, int age, boolean isMale) {
        this.measuredBmr= bmr;
        this.weightGrams= weight;
        this.age        = age;
        this.isMale     = isMale;
        // Runs last because estimateBmr reads weightGrams, age and isMale, which are assigned
        // above.
        this.standard   = createStandard();
    }

    private RangeBand createStandard() {
        double bmr  = estimateBmr();
        // For an estimate of 1750 this gives thresholds of 1487.5 and 2012.5, with 10000 as the
        // fixed upper threshold.
        RangeThresholds thresholds = new RangeThresholds(bmr * 0.85, bmr * 1.15, 10000.0);
        return new RangeBand(age, age, isMale, thresholds);
    }

    @Override
    public int getIconResId() {
        if (standard == null) {
            return R.mipmap.happy_face;
        }
        RangeThresholds thresholds = standard.getThresholds();
        // Only the low stage gets its own icon; normal and above all show the happy face.
        switch (thresholds.stageOf(measuredBmr)) {
            case RANGE_STAGE_LOW:
                return R.mipmap.body_detail_low_indicator;
            case RANGE_STAGE_NORMAL:
            case RANGE_STAGE_HIGH:
            case RANGE_STAGE_VERY_HIGH:
            default:
                return R.mipmap.happy_face;
        }
    }

    @Override
    public String getValueText(Context context) {
        return String.format("%.1f", measuredBmr);
    }

    @Override
    public int getTitleResId() {
        return R.string.bmr_title;
    }

    @Override
    public ArrayList<String> getDetailTexts(Context context) {
        ArrayList<String> texts = new ArrayList<String>();
        if (standard == null) {
            texts.add("-");
            texts.add("-");
        }
        else {
            RangeThresholds thresholds = standard.getThresholds();
            double low  = thresholds.getLow();
            double mid  = thresholds.getMid();
            texts.add(String.format("%.1f", low));
            texts.add(String.format("%.1f", mid));
        }
        // The third slot, the 10000 high threshold, is always a dash, so the list has three
        // entries like BmiItem's.
        texts.add("-");
        return texts;
    }

    @Override
    public RangeStage getStage() {
        if (standard == null) {
            return RangeStage.RANGE_STAGE_NORMAL;
        }
        return standard.getThresholds().stageOf(measuredBmr);
    }

    @Override
    public int getConclusionResId() {
        if (standard == null) {
            return R.string.body_item_conclusion_no_standard;
        }
        RangeThresholds thresholds = standard.getThresholds();
        switch (thresholds.stageOf(measuredBmr)) {
            case RANGE_STAGE_LOW:
                return R.string.body_item_conclusion_bmr_low;
            case RANGE_STAGE_NORMAL:
                // Normal results pick a conclusion by sex; high and very high share one
                // conclusion.
                return isMale ? R.string.body_item_conclusion_bmr_normal_male : R.string.body_item_conclusion_bmr_normal_female;
            case RANGE_STAGE_HIGH:
            case RANGE_STAGE_VERY_HIGH:
            default:
                return R.string.body_item_conclusion_bmr_high;
        }
    }

    /**
     * Linear formula in kilograms, chosen by age bracket (under 3, 3 to 9, 10 to 17, 18 to 29, 30
     * and over) and by sex. A 25-year-old man of 70000 g gets 15.3 × 70 + 679, about 1750. The
     * float literals make the result differ slightly from the exact decimal.
     */
    protected double estimateBmr() {
        double weightKg = weightGrams / 1000.0f;
        // 按年龄段和性别由体重估算基础代谢
        double bmr = 0;
        if (age < 3) {
            if (isMale) {
                bmr = 60.0f * weightKg - 54.0f;
            }
            else {
                bmr = 61.0f * weightKg - 51.0f;
            }
        }
        else if (age < 10) {
            if (isMale) {
                bmr = 22.7f * weightKg + 495.0f;
            }
            else {
                bmr = 22.5f * weightKg + 499.0f;
            }
        }
        else if (age < 18) {
            if (isMale) {
                bmr = 17.5f * weightKg + 651.0f;
            }
            else {
                bmr = 12.2f * weightKg + 746.0f;
            }
        }
        else if (age < 30) {
            if (isMale) {
                bmr = 15.3f * weightKg + 679.0f;
            }
            else {
                bmr = 14.7f * weightKg + 496.0f;
            }
        }
        else {
            if (isMale) {
                bmr = 11.6f * weightKg + 879.0f;
            }
            else {
                bmr = 8.7f * weightKg + 820.0f;
            }
        }
        return bmr;
    }
}
