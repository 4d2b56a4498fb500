package com.taltalia.everyday.util;

import android.content.Context;

import com.taltalia.everyday.profile.ScaleController;
import com.taltalia.everyday.user.fitting.R;

/**
 * The unit weights are shown and measured in. Weights are kept as ints in grams (70000 is 70 kg,
 * as in BodyMetrics and the body items); the scale is set to kilograms.
 */
public class WeightUnits {

    /**
     * Built eagerly when the class loads, and shared by every caller.
     */
    private static WeightUnits instance = new WeightUnits();

    public static WeightUnits getInstance() {
        return instance;
    }

    private WeightUnits() {
    }

    public ScaleController.ScaleWeightUnit getUnitType() {
        return ScaleController.ScaleWeightUnit.WEIGHT_UNIT_KG;
    }

    /**
     * Kept units per unit the scale reports.
     */
    public float getUnitFactor() {
        // Grams per kilogram, so 70000 formats as 70.0.
        return 1000f;
    }

    public int getUnitResId() {
        return R.string.weight_unit_kg;
    }

    public String formatValue(int value, Context context) {
        // One decimal with the default locale's separator, so 70040 gives 70.0.
        return String.format("%.1f", value / getUnitFactor());
    }

    public String formatWithUnit(int value, Context context) {
        return formatValue(value, context) + " " + context.getString(getUnitResId());
    }
}
