/*
 * Turns measured basal metabolism into a metabolic age by comparing it with the estimate inherited
 * from BmrItem. A higher measurement moves the age down and a lower one moves it up. The
 * constructor computes bmrAge once, and the icon, value and conclusion read it. The stage still
 * comes from the parent's BMR thresholds.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.fitting.R;

import java.util.ArrayList;

/**
 * 代谢年龄：实测BMR与估算BMR每相差10%，年龄相差一岁，最多相差10岁
 */
public class BmrAgeItem extends BmrItem {
    int bmrAge;
    public BmrAgeItem(double bmr, int weight, int age, boolean isMale) {
        super(bmr, weight, age, isMale);
        // Must run after super, since estimateBmr reads the weight, age and sex the parent
        // constructor stores.
        bmrAge = createStandard();
    }

    private int createStandard() {
        double estimatedBmr = estimateBmr();
        // The higher branch truncates: estimate 1500 and measurement 1700 give 200 × 10 / 1500 =
        // 1.33, so one year younger. The lower branch adds 0.5 to round: a measurement of 1200
        // gives 2.0 + 0.5, so two years older. Equal values give the age itself.
        if (measuredBmr > estimatedBmr) {
            int numerator = (int)((measuredBmr - estimatedBmr) * 10 / estimatedBmr);
            if (numerator > 10) {
                numerator = 10;
            }
            return age - numerator;
        } else { // 四舍五入
            int numerator = (int)((estimatedBmr - measuredBmr) * 10 / estimatedBmr + 0.5);
            if (numerator > 10) {
                numerator = 10;
            }
            return age + numerator;
        }
    }

    @Override
    public int getIconResId() {
        return bmrAge > this.age ? R.mipmap.body_detail_exceed_indicator : R.mipmap.happy_face;
    }

    @Override
    public String getValueText(Context context) {
        return String.format("%d", bmrAge);
    }

    @Override
    public int getTitleResId() {
        return R.string.bmr_age_title;
    }

    @Override
    public ArrayList<String> getDetailTexts(Context context) {
        // Returns null rather than a list, so callers need to check before reading threshold
        // texts.
        return null;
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
        // An equal age gets the high conclusion here, while getIconResId shows the happy face for
        // it.
        return bmrAge >= age ? R.string.body_item_conclusion_bmr_age_high : R.string.body_item_conclusion_bmr_age_low;
    }
}
