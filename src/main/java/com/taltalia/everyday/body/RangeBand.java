/*
 * Pairs an inclusive age range and a sex with the thresholds that apply to them, and findBand
 * picks the first band in a list that matches a person.
 */
package com.taltalia.everyday.body;

import java.util.ArrayList;

public class RangeBand {

    int minAge;
    int maxAge;
    boolean male;
    RangeThresholds thresholds;

    public RangeBand(int minAge, int maxAge, boolean male, RangeThresholds thresholds) {
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.male = male;
        this.thresholds = thresholds;
    }

    public boolean matches(int age, boolean male) {
        return (male == this.male) && (age >= minAge) && (age <= maxAge);
    }

    public RangeThresholds getThresholds() {
        return thresholds;
    }

    /**
     * Returns null for a null or empty list or when nothing matches, and callers treat that as
     * having no reference standard.
     */
    public static RangeBand findBand(ArrayList<RangeBand> bands, int age, boolean male) {
        if (bands == null) {
            return null;
        }
        for (RangeBand band : bands) {
            if (band.matches(age, male)) {
                return band;
            }
        }
        return null;
    }
}
