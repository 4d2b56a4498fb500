/*
 * Classifies a body-fat reading against an age- and sex-specific reference table and produces the
 * icon, value text, three threshold texts and conclusion string shown for it. The constructor
 * resolves the matching RangeBand once, and each later method runs that band's stageOf on the
 * reading divided by 10. With no band, each method returns a neutral answer instead of
 * classifying. BodyFatWeight inherits the band and stage logic and only changes how amounts are
 * shown.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.fitting.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BodyFatIndex implements BodyItem {

    /**
     * Filled on the first getBands call and then shared by all instances; each age range appears
     * once per sex, so findBand's first match is the only match.
     */
    private static ArrayList<RangeBand> bands;

    public static ArrayList<RangeBand> getBands() {
        if (bands == null) {
            bands = new ArrayList<>();
            bands.add(new RangeBand(18, 39, false, new RangeThresholds(20, 34, 39)));
            bands.add(new RangeBand(18, 39, true, new RangeThresholds(10, 21, 26)));

            bands.add(new RangeBand(40, 59, false, new RangeThresholds(21, 35, 40)));
            bands.add(new RangeBand(40, 59, true, new RangeThresholds(11, 22, 27)));

            bands.add(new RangeBand(60, 200, false, new RangeThresholds(22, 36, 41)));
            bands.add(new RangeBand(60, 200, true, new RangeThresholds(13, 24, 29)));
        }
        return bands;
    }

    int value;
    int age;
    boolean male;
    RangeBand band;

    public BodyFatIndex(int value, int age, boolean male) {
        this.value = value;
        this.age = age;
        this.male = male;
        // Null for ages outside 18 to 200, which sends each method below to its fallback branch.
        band = RangeBand.findBand(getBands(), age, male);
    }

    @Override
    public int getIconResId() {
        if (band == null) {
            return R.mipmap.happy_face;
        }
        // Value is stored in tenths of a percent, so 253 means 25.3%.
        RangeStage stage = band.getThresholds().stageOf(value / 10.0);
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
        // The pattern always prints one decimal but no leading zero below 1, so 253 shows as
        // "25.3%" and 5 as ".5%"; rounding is half-even and the separator follows the default
        // locale.
        return new DecimalFormat("#.0").format(value / 10.0) + "%";
    }

    @Override
    public int getTitleResId() {
        return R.string.body_fat_title;
    }

    @Override
    public ArrayList<String> getDetailTexts(Context context) {
        ArrayList<String> texts = new ArrayList<>();
        // Three placeholders keep the list the same length as the low, mid and high texts in the
        // other branch.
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
        return thresholds.stageOf(value / 10.0);
    }

    @Override
    public int getConclusionResId() {
        if (band == null) {
            return R.string.body_item_conclusion_no_standard;
        }
        RangeThresholds thresholds = band.getThresholds();
        double value = this.value / 10.0;
        // Example: a woman of 45 at 350 gives 35.0, and her 40–59 band is 21, 35, 40; 35.0 is not
        // below 35, so the stage is HIGH and the high conclusion is chosen.
        switch (thresholds.stageOf(value)) {
            case RANGE_STAGE_LOW:
                return R.string.body_item_conclusion_fat_low;
            case RANGE_STAGE_NORMAL:
                return R.string.body_item_conclusion_fat_normal;
            case RANGE_STAGE_HIGH:
                return R.string.body_item_conclusion_fat_high;
            default:
                return R.string.body_item_conclusion_fat_very_high;
        }
    }
}
