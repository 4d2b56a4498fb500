/*
 * Classifies a body mass index held in tenths against age- and sex-specific thresholds and turns
 * the result into an icon, a value string, three threshold strings and a conclusion string for
 * display. The constructor picks one RangeBand from a lazily built shared table. The other methods
 * read that band's RangeThresholds and pass bmiTenths / 10.0 to stageOf, so icon, stage and
 * conclusion come from the same classification. When no band was found, each method returns a
 * neutral result: the happy icon, dashes, the normal stage or the no-standard conclusion.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.fitting.R;

import java.util.ArrayList;

public class BmiItem implements BodyItem {
    /**
     * BMI times ten as an integer, so 235 stands for 23.5; BodyMetrics passes its bmi field here.
     */
    int bmiTenths;
    boolean isMale;
    int age;
    /**
     * Shared by all instances and filled once by getStandards.
     */
    private static ArrayList<RangeBand> standards;

    /**
     * Band for this user's age and sex, or null when the lookup finds none; every method checks
     * for null first.
     */
    RangeBand standard;

    public BmiItem(int bmiTenths, int age, boolean isMale) {
        this.bmiTenths  = bmiTenths;
        this.isMale     = isMale;
        this.age        = age;
        // Builds the shared table on first use so the lookup below has entries to search.
        this.standards  = getStandards();
        this.standard   = RangeBand.findBand(standards, age, isMale);
    }

    /**
     * Fills the table on the first call only; later calls return the same list. Adults from 18 to
     * 200 share one set of thresholds for both sexes, while ages 7 to 17 get one entry per year
     * and sex. No entry covers ages under 7.
     */
    public static ArrayList<RangeBand> getStandards() {
        if (standards == null) {
            standards = new ArrayList<RangeBand>();

            standards.add(new RangeBand(18, 200, false, new RangeThresholds(18.5, 24.0,  30.0)));
            standards.add(new RangeBand(18, 200, true,  new RangeThresholds(18.5, 24.0,  30.0)));

            // Child rows use 0.0 as the low threshold, which getDetailTexts shows as a dash.
            standards.add(new RangeBand(7,  7,  false, new RangeThresholds(0.0,  17.2, 18.9)));
            standards.add(new RangeBand(8,  8,  false, new RangeThresholds(0.0,  18.1, 19.9)));
            standards.add(new RangeBand(9,  9,  false, new RangeThresholds(0.0,  19.0, 21.0)));
            standards.add(new RangeBand(10, 10, false, new RangeThresholds(0.0,  20.0, 22.1)));
            standards.add(new RangeBand(11, 11, false, new RangeThresholds(0.0,  21.1, 23.3)));
            standards.add(new RangeBand(12, 12, false, new RangeThresholds(0.0,  21.9, 24.5)));
            standards.add(new RangeBand(13, 13, false, new RangeThresholds(0.0,  22.6, 25.6)));
            standards.add(new RangeBand(14, 14, false, new RangeThresholds(0.0,  23.0, 26.3)));
            standards.add(new RangeBand(15, 15, false, new RangeThresholds(0.0,  23.4, 26.9)));
            standards.add(new RangeBand(16, 16, false, new RangeThresholds(0.0,  23.6, 27.4)));
            standards.add(new RangeBand(17, 17, false, new RangeThresholds(0.0,  23.8, 27.7)));

            standards.add(new RangeBand(7,  7,  true, new RangeThresholds(0.0,   17.4, 19.2)));
            standards.add(new RangeBand(8,  8,  true, new RangeThresholds(0.0,   18.1, 20.3)));
            standards.add(new RangeBand(9,  9,  true, new RangeThresholds(0.0,   18.9, 21.4)));
            standards.add(new RangeBand(10, 10, true, new RangeThresholds(0.0,   19.6, 22.5)));
            standards.add(new RangeBand(11, 11, true, new RangeThresholds(0.0,   20.3, 23.6)));
            standards.add(new RangeBand(12, 12, true, new RangeThresholds(0.0,   21.0, 24.7)));
            standards.add(new RangeBand(13, 13, true, new RangeThresholds(0.0,   21.9, 25.7)));
            standards.add(new RangeBand(14, 14, true, new RangeThresholds(0.0,   22.6, 26.4)));
            standards.add(new RangeBand(15, 15, true, new RangeThresholds(0.0,   23.1, 26.9)));
            standards.add(new RangeBand(16, 16, true, new RangeThresholds(0.0,   23.5, 27.4)));
            standards.add(new RangeBand(17, 17, true, new RangeThresholds(0.0,   23.8, 27.8)));
        }
        return standards;
    }

    @Override
    public int getIconResId() {
        if (standard == null) {
            return R.mipmap.happy_face;
        }
        RangeThresholds thresholds = standard.getThresholds();
        // Dividing by 10.0 rather than 10 keeps the decimal digit: 235 gives 23.5, not 23.
        switch (thresholds.stageOf(bmiTenths / 10.0)) {
            case RANGE_STAGE_LOW:
                return R.mipmap.body_detail_low_indicator;
            case RANGE_STAGE_NORMAL:
                return R.mipmap.happy_face;
            case RANGE_STAGE_HIGH:
                return R.mipmap.body_detail_exceed_indicator;
            case RANGE_STAGE_VERY_HIGH:
            default:
                return R.mipmap.unhappy_face;
        }
    }

    @Override
    public String getValueText(Context context) {
        // Uses integer arithmetic instead of formatting a double: 235 splits into 23 and 5, giving
        // "23.5".
        return Integer.toString(bmiTenths / 10) + "." + Integer.toString(bmiTenths % 10);
    }

    @Override
    public int getTitleResId() {
        return R.string.body_bmi_title;
    }

    @Override
    public ArrayList<String> getDetailTexts(Context context) {
        // Both branches add three entries in the order low, mid, high.
        ArrayList<String> texts = new ArrayList<String>();
        if (standard == null) {
            texts.add("-");
            texts.add("-");
            texts.add("-");
        }
        else {
            RangeThresholds thresholds = standard.getThresholds();
            double low  = thresholds.getLow();
            double mid  = thresholds.getMid();
            double high = thresholds.getHigh();
            // A low threshold of 0.0 is shown as a dash, as for the child rows; an adult band
            // gives "18.5", "24.0", "30.0".
            texts.add((low == 0.0) ? "-" : String.format("%.1f", low));
            texts.add(String.format("%.1f", mid));
            texts.add(String.format("%.1f", high));
        }
        return texts;
    }

    @Override
    public RangeStage getStage() {
        // Without a band the item counts as normal, so BodyMetrics.evaluate takes no points off
        // for it.
        if (standard == null) {
            return RangeStage.RANGE_STAGE_NORMAL;
        }
        return standard.getThresholds().stageOf(bmiTenths / 10.0);
    }

    @Override
    public int getConclusionResId() {
        if (standard == null) {
            return R.string.body_item_conclusion_no_standard;
        }
        RangeThresholds thresholds = standard.getThresholds();
        switch (thresholds.stageOf(bmiTenths / 10.0)) {
            case RANGE_STAGE_LOW:
                return R.string.body_item_conclusion_bmi_low;
            case RANGE_STAGE_NORMAL:
                return R.string.body_item_conclusion_bmi_normal;
            case RANGE_STAGE_HIGH:
                return R.string.body_item_conclusion_bmi_high;
            case RANGE_STAGE_VERY_HIGH:
            default:
                return R.string.body_item_conclusion_bmi_very_high;
        }
    }
}
