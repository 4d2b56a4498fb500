/*
 * Shows the body-fat reading as a mass rather than a percent, while the inherited band, stage,
 * icon and conclusion still judge the percent reading.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.WeightUnits;

import java.util.ArrayList;

public class BodyFatWeight extends BodyFatIndex {

    int weight;

    public BodyFatWeight(int value, int weight, int age, boolean male) {
        super(value, age, male);
        this.weight = weight;
    }

    @Override
    public String getValueText(Context context) {
        // The tenths-of-percent reading times weight over 1000 gives the fat mass in the weight's
        // units; 60000 at 253 gives 15180, and integer division drops any remainder.
        int formattedWeight = weight * value / 1000;
        return WeightUnits.getInstance().formatWithUnit(formattedWeight, context);
    }

    @Override
    public int getTitleResId() {
        return R.string.body_fat_weight_title;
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
            // Thresholds are whole percents, so divide by 100; for a woman of 30 weighing 60000
            // the low line is 60000 * 20 / 100 = 12000, the cast truncating any fraction.
            texts.add(WeightUnits.getInstance().formatWithUnit((int) (weight * low / 100), context));
            texts.add(WeightUnits.getInstance().formatWithUnit((int) (weight * mid / 100), context));
            texts.add(WeightUnits.getInstance().formatWithUnit((int)(weight * high / 100), context));
        }
        return texts;
    }
}
