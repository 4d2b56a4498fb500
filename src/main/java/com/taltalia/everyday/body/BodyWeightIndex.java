/*
 * Judges body weight through BMI: the constructor picks an age- and sex-specific band from
 * BmiItem's standards, getBmi turns weight and height into a BMI for stageOf, and weightForIndex
 * turns each BMI threshold back into a weight for the detail texts. With no band, each method
 * returns a neutral answer.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.WeightUnits;

import java.util.ArrayList;

public class BodyWeightIndex implements BodyItem {
    int weight;
    int height;
    int age;
    boolean male;
    RangeBand band;

    public BodyWeightIndex(int weight, int height, int age, boolean male) {
        this.weight = weight;
        this.height = height;
        this.age = age;
        this.male = male;
        band = RangeBand.findBand(BmiItem.getStandards(), age, male);
    }

    /**
     * Inverse of getBmi, giving a weight in the same units as the weight field: BMI 18.5 at height
     * 170 gives 18.5 * 28900 / 10 = 53465, truncated by the cast.
     */
    private int weightForIndex(double kgPerSqM) {
        return (int) (kgPerSqM * height * height / 10.0);
    }

    private double getBmi() {
        // Treats weight / 1000 as kilograms and height / 100 as metres: weight 70000 at height 175
        // gives 70 / 3.0625 ≈ 22.86. A height of 0 yields infinity, or NaN with weight 0, and
        // stageOf classes both as VERY_HIGH.
        return (weight / 1000.0) / ((height * height) / 10000.0);
    }

    @Override
    public int getIconResId() {
        if (band == null) {
            return R.mipmap.happy_face;
        }
        RangeStage stage = band.getThresholds().stageOf(getBmi());
        switch (stage) {
            case RANGE_STAGE_LOW:
                return R.mipmap.body_detail_low_indicator;

            case RANGE_STAGE_NORMAL:
                return R.mipmap.happy_face;

            case RANGE_STAGE_HIGH:
                return R.mipmap.body_detail_exceed_indicator;

            default:
                return R.mipmap.unhappy_face;
        }
    }

    @Override
    public String getValueText(Context context) {
        return WeightUnits.getInstance().formatWithUnit(weight, context);
    }

    @Override
    public int getTitleResId() {
        return R.string.body_weight_title;
    }

    @Override
    public ArrayList<String> getDetailTexts(Context context) {
        ArrayList<String> texts = new ArrayList<>();
        if (band == null) {
            texts.add("-");
            texts.add("-");
            texts.add("-");
        } else {

            RangeThresholds thresholds = band.getThresholds();
            double low = thresholds.getLow();
            double mid = thresholds.getMid();
            double high = thresholds.getHigh();
            // A low threshold of 0 is shown as a dash rather than converted to a weight.
            texts.add(low == 0 ? "-" : WeightUnits.getInstance().formatWithUnit(weightForIndex(low), context));
            texts.add(WeightUnits.getInstance().formatWithUnit(weightForIndex(mid), context));
            texts.add(WeightUnits.getInstance().formatWithUnit(weightForIndex(high), context));
        }
        return texts;
    }

    @Override
    public RangeStage getStage() {
        if (band == null) {
            return RangeStage.RANGE_STAGE_NORMAL;
        }
        RangeThresholds thresholds = band.getThresholds();
        return thresholds.stageOf(getBmi());
    }

    @Override
    public int getConclusionResId() {
        if (band == null) {
            return R.string.body_item_conclusion_no_standard;
        }
        RangeThresholds thresholds = band.getThresholds();
        // The BMI is recomputed on each call from the current fields, while the band stays as
        // chosen in the constructor.
        switch (thresholds.stageOf(getBmi())) {
            case RANGE_STAGE_LOW:
                return R.string.body_item_conclusion_weight_low;

            case RANGE_STAGE_NORMAL:
                return R.string.body_item_conclusion_weight_normal;

            case RANGE_STAGE_HIGH:
                return R.string.body_item_conclusion_weight_high;

            default:
                return R.string.body_item_conclusion_weight_very_high;
        }
    }
}
