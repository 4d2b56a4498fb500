/*
 * Rates bone weight against adult thresholds that differ by sex, producing the icon, formatted
 * value, threshold texts and conclusion for display. A lazily built shared table supplies the
 * band, and every method returns a neutral result when no band was found. Only a low result is
 * flagged: normal, high and very high share the happy icon and the normal conclusion.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.WeightUnits;

import java.util.ArrayList;

/**
 * 骨量项，只有18岁及以上成人的标准
 */
public class BoneWeightItem implements BodyItem {
    /**
     * Bone weight as BodyMetrics stores it after applying the WeightUnits factor; it is passed
     * straight to formatWithUnit.
     */
    int value;
    int age;
    boolean isMale;
    private static ArrayList<RangeBand> standards;

    RangeBand standard;

    public BoneWeightItem(int value, int age, boolean isMale) {
        this.value = value;
        this.age   = age;
        this.isMale= isMale;
        // Only the adult entries exist, so users under 18 get no band.
        this.standard = RangeBand.findBand(getStandards(), age, isMale);
    }

    /**
     * Filled on the first call only: women 1800 to 2500 and men 2500 to 3200 as the low and mid
     * thresholds, for ages 18 to 200. The 100000 high threshold is never displayed.
     */
    public static ArrayList<RangeBand> getStandards() {
        if (standards == null) {
            standards = new ArrayList<RangeBand>();
            standards.add(new RangeBand(18, 200, false, new RangeThresholds(1800, 2500.0, 100000.0)));
            standards.add(new RangeBand(18, 200, true,  new RangeThresholds(2500, 3200.0, 100000.0)));
        }
        return standards;
    }

    @Override
    public int getIconResId() {
        if (standard == null) {
            return R.mipmap.happy_face;
        }
        RangeThresholds thresholds = standard.getThresholds();
        switch (thresholds.stageOf(value)) {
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
        return WeightUnits.getInstance().formatWithUnit(value, context);
    }

    @Override
    public int getTitleResId() {
        return R.string.body_bone_weight_title;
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
            // Thresholds are cast to int for formatWithUnit, the same form getValueText uses for
            // the value.
            texts.add(WeightUnits.getInstance().formatWithUnit((int)low, context));
            texts.add(WeightUnits.getInstance().formatWithUnit((int)mid, context));
        }
        // The high slot is always a dash, so both branches end with three entries.
        texts.add("-");
        return texts;
    }

    @Override
    public RangeStage getStage() {
        // Without a band the item reports the normal stage.
        if (standard == null) {
            return RangeStage.RANGE_STAGE_NORMAL;
        }
        return standard.getThresholds().stageOf(value);
    }

    @Override
    public int getConclusionResId() {
        if (standard == null) {
            return R.string.body_item_conclusion_no_standard;
        }
        RangeThresholds thresholds = standard.getThresholds();
        switch (thresholds.stageOf(value)) {
            case RANGE_STAGE_LOW:
                return R.string.body_item_conclusion_bone_weight_low;
            case RANGE_STAGE_NORMAL:
            case RANGE_STAGE_HIGH:
            case RANGE_STAGE_VERY_HIGH:
            default:
                return R.string.body_item_conclusion_bone_weight_normal;
        }
    }

}
