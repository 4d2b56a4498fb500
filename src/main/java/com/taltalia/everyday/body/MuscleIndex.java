/*
 * Classifies a muscle percentage against an age- and sex-specific table in the same pattern as the
 * body-fat item: one band chosen in the constructor, stageOf on the reading divided by 10, and
 * neutral answers when no band fits. In the icon, only a LOW stage is treated as a problem. The
 * conclusion words NORMAL and HIGH differently for men and women. MuscleWeight reuses the band and
 * stage logic to show amounts as mass.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.fitting.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MuscleIndex implements BodyItem {

    /**
     * Lazily filled on first use and shared by all instances; each age range appears once per sex,
     * so findBand's first match is the only match.
     */
    private static ArrayList<RangeBand> bands;

    public static ArrayList<RangeBand> getBands() {
        if (bands == null) {
            bands = new ArrayList<>();
            bands.add(new RangeBand(18, 39, false, new RangeThresholds(24.3, 30.4, 35.4))); // female
            bands.add(new RangeBand(18, 39, true, new RangeThresholds(33.3, 39.4, 44.1))); // male

            bands.add(new RangeBand(40, 59, false, new RangeThresholds(24.1, 30.2, 35.2)));
            bands.add(new RangeBand(40, 59, true, new RangeThresholds(33.1, 39.2, 43.9)));

            bands.add(new RangeBand(60, 200, false, new RangeThresholds(23.9, 30.0, 35.0)));
            bands.add(new RangeBand(60, 200, true, new RangeThresholds(32.9, 39.0, 43.7)));
        }
        return bands;
    }

    int value;
    int age;
    boolean male;
    RangeBand band;

    public MuscleIndex(int value, int age, boolean male) {
        this.value = value;
        this.age = age;
        this.male = male;
        // Null for anyone under 18 or over 200, which drives the fallback branches below.
        band = RangeBand.findBand(getBands(), age, male);
    }

    @Override
    public int getIconResId() {
        if (band == null) {
            return R.mipmap.happy_face;
        }
        // Every stage other than LOW shows the happy face.
        RangeStage stage = band.getThresholds().stageOf(value / 10.0);
        switch (stage) {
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
        // A reading of 412 shows as "41.2%"; below 10 the leading zero is dropped, so 7 shows as
        // ".7%".
        return new DecimalFormat("#.0").format(value / 10.0) + "%";
    }

    @Override
    public int getTitleResId() {
        return R.string.body_muscle_title;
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
            texts.add(new DecimalFormat("#.0").format(low) + "%");
            texts.add(new DecimalFormat("#.0").format(mid) + "%");
            texts.add(new DecimalFormat("#.0").format(high) + "%");
        }
        return texts;
    }

    @Override
    public RangeStage getStage() {
        if (band == null) {
            return RangeStage.RANGE_STAGE_NORMAL;
        }
        RangeThresholds thresholds = band.getThresholds();
        // Example: a man of 50 at 412 gives 41.2, between 39.2 and 43.9 in the 40–59 male band, so
        // the stage is HIGH.
        return thresholds.stageOf(value / 10.0);
    }

    @Override
    public int getConclusionResId() {
        if (band == null) {
            return R.string.body_item_conclusion_no_standard;
        }
        RangeThresholds thresholds = band.getThresholds();
        double value = this.value / 10.0;
        switch (thresholds.stageOf(value)) {
            case RANGE_STAGE_LOW:
                return R.string.body_item_conclusion_muscle_low;

            case RANGE_STAGE_NORMAL:
                // The male flag, which also chose the band, picks the wording here.
                if (male) {
                    return R.string.body_item_conclusion_muscle_normal_male;
                } else {
                    return R.string.body_item_conclusion_muscle_normal_female;
                }

            case RANGE_STAGE_HIGH:
                if (male) {
                    return R.string.body_item_conclusion_muscle_high_male;
                } else {
                    return R.string.body_item_conclusion_muscle_high_female;
                }

            // Only VERY_HIGH arrives here, since stageOf returns just four stages and the other
            // three have their own cases.
            default:
                return R.string.body_item_conclusion_muscle_very_high;
        }
    }
}
