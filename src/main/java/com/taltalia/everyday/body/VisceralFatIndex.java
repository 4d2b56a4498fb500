/*
 * Rates a visceral-fat level against one band per sex covering ages 12 to 200, using the stored
 * level directly with no scaling. The constructor picks the band. The icon, stage and conclusion
 * all run stageOf on the same integer level, and the detail texts print the band's three cut
 * points. With no band, as under age 12, each method returns a neutral answer. LOW and NORMAL
 * share one conclusion, so only HIGH and above are reported as a concern.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.fitting.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class VisceralFatIndex implements BodyItem {

    private static ArrayList<RangeBand> bands;

    public static ArrayList<RangeBand> getBands() {
        if (bands == null) {
            bands = new ArrayList<>();
            // For women: below 2 is LOW, 2 to under 4 NORMAL, 4 to under 15 HIGH, 15 and up
            // VERY_HIGH; men use 4 and 6 for the first two cuts.
            bands.add(new RangeBand(12, 200, false, new RangeThresholds(2, 4, 15)));
            bands.add(new RangeBand(12, 200, true, new RangeThresholds(4, 6, 15)));
        }
        return bands;
    }

    int value;
    int age;
    boolean male;
    RangeBand band;

    public VisceralFatIndex(int value, int age, boolean male) {
        this.value = value;
        this.age = age;
        this.male = male;
        band = RangeBand.findBand(getBands(), age, male);
    }

    @Override
    public int getIconResId() {
        if (band == null) {
            return R.mipmap.happy_face;
        }
        // Value is a plain level with no scaling, unlike the percent items.
        RangeStage stage = band.getThresholds().stageOf(value);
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
        // The pattern "#" prints a whole number with no percent sign, so a level of 9 shows as
        // "9".
        return new DecimalFormat("#").format(value);
    }

    @Override
    public int getTitleResId() {
        return R.string.body_visceral_fat_title;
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
            // These thresholds are whole numbers, so "#" prints them without decimals, for example
            // 2, 4 and 15.
            texts.add(new DecimalFormat("#").format(low));
            texts.add(new DecimalFormat("#").format(mid));
            texts.add(new DecimalFormat("#").format(high));
        }
        return texts;
    }

    @Override
    public RangeStage getStage() {
        if (band == null) {
            return RangeStage.RANGE_STAGE_NORMAL;
        }
        RangeThresholds thresholds = band.getThresholds();
        return thresholds.stageOf(value);
    }

    @Override
    public int getConclusionResId() {
        if (band == null) {
            return R.string.body_item_conclusion_no_standard;
        }
        RangeThresholds thresholds = band.getThresholds();
        // Example: a man at level 5 is NORMAL (4 ≤ 5 < 6) and gets the good conclusion; at 15 he
        // is VERY_HIGH.
        switch (thresholds.stageOf(value)) {
            case RANGE_STAGE_LOW:
            case RANGE_STAGE_NORMAL:
                return R.string.body_item_conclusion_visceral_fat_good;

            case RANGE_STAGE_HIGH:
                return R.string.body_item_conclusion_visceral_fat_high;

            default:
                return R.string.body_item_conclusion_visceral_fat_very_high;
        }
    }
}
