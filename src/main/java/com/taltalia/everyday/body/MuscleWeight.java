/*
 * Shows the muscle reading as a mass by scaling with the stored weight, while the inherited band,
 * stage, icon and conclusion still judge the percentage.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.WeightUnits;

import java.util.ArrayList;

public class MuscleWeight extends MuscleIndex {

    int weight;

    public MuscleWeight(int value, int weight, int age, boolean male) {
        super(value, age, male);
        this.weight = weight;
    }

    @Override
    public String getValueText(Context context) {
        // Tenths of a percent times weight over 1000: weight 70000 at 400 gives 28000; the product
        // is formed in int and integer division truncates.
        int formattedWeight = weight * value / 1000;
        return WeightUnits.getInstance().formatWithUnit(formattedWeight, context);
    }

    @Override
    public int getTitleResId() {
        return R.string.body_muscle_weight_title;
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
            // For a woman of 30 weighing 60000 the low line is 60000 * 24.3 / 100 = 14580; the
            // cast truncates any fraction of the double result.
            texts.add(WeightUnits.getInstance().formatWithUnit((int) (weight * low / 100), context));
            texts.add(WeightUnits.getInstance().formatWithUnit((int) (weight * mid / 100), context));
            texts.add(WeightUnits.getInstance().formatWithUnit((int)(weight * high / 100), context));
        }
        return texts;
    }
}
