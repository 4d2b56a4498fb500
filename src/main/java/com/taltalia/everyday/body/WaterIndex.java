/*
 * Rates body water as a percentage against one band per sex for ages 18 to 200, dividing the
 * stored reading by 10 like the other percent items. Only a LOW stage counts as a problem: the
 * icon and conclusion treat every other stage as normal. The detail list shows the low and mid cut
 * points, which bound the NORMAL stage, followed by a fixed dash.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.fitting.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WaterIndex implements BodyItem {
    private static ArrayList<RangeBand> bands;

    public static ArrayList<RangeBand> getBands() {
        if (bands == null) {
            bands = new ArrayList<>();
            bands.add(new RangeBand(18, 200, false, new RangeThresholds(45, 60, 100)));
            // For men: below 50 is LOW, 50 to under 65 NORMAL, 65 to under 100 HIGH, and 100 and
            // up VERY_HIGH.
            bands.add(new RangeBand(18, 200, true, new RangeThresholds(50, 65, 100)));
        }
        return bands;
    }

    int value;
    int age;
    boolean male;
    RangeBand band;

    public WaterIndex(int value, int age, boolean male) {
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
        // Every stage other than LOW shows the happy face.
        RangeStage stage = band.getThresholds().stageOf(value / 10.0);
        switch (stage) {
            case RANGE_STAGE_LOW:
                return R.mipmap.body_detail_low_indicator;

            case RANGE_STAGE_NORMAL:
            default:
                return R.mipmap.happy_face;
        }
    }

    @Override
    public String getValueText(Context context) {
        return new DecimalFormat("#.0").format(value / 10.0) + "%";
    }

    @Override
    public int getTitleResId() {
        return R.string.body_water_title;
    }

    @Override
    public ArrayList<String> getDetailTexts(Context context) {
        ArrayList<String> texts = new ArrayList<>();
        // Two dashes here plus the one appended below keep the list at three entries in both
        // branches.
        if (band == null) {
            texts.add("-");
            texts.add("-");
        } else {
            RangeThresholds thresholds = band.getThresholds();
            double low = thresholds.getLow();
            // The mid cut point is shown as the upper limit, so a man's texts are "50.0%", "65.0%"
            // and "-".
            double high = thresholds.getMid();
            texts.add(new DecimalFormat("#.0").format(low) + "%");
            texts.add(new DecimalFormat("#.0").format(high) + "%");
        }
        texts.add("-");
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
        // Example: a woman at 700 gives 70.0, HIGH against 45, 60, 100, yet still receives the
        // normal conclusion through the default branch.
        switch (thresholds.stageOf(value)) {
            case RANGE_STAGE_LOW:
                return R.string.body_item_conclusion_water_low;

            default:
                return R.string.body_item_conclusion_water_normal;

        }
    }
}
