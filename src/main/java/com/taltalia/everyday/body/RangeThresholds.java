/*
 * Holds three cut points and maps a reading to a stage by comparing it against them in order.
 */
package com.taltalia.everyday.body;

public class RangeThresholds {

    double low;
    double mid;
    double high;

    public RangeThresholds(double low, double mid, double high) {
        this.low = low;
        this.mid = mid;
        this.high = high;
    }

    public double getLow() {
        return low;
    }

    public double getMid() {
        return mid;
    }

    public double getHigh() {
        return high;
    }

    /**
     * Each bound belongs to the higher stage: with 20, 34, 39, a reading of 19.9 is LOW, 34 is
     * HIGH and 39 is VERY_HIGH; NaN fails every test and also ends as VERY_HIGH.
     */
    public RangeStage stageOf(double value) {
        if (value < low) {
            return RangeStage.RANGE_STAGE_LOW;
        }
        if (value < mid) {
            return RangeStage.RANGE_STAGE_NORMAL;
        }
        if (value < high) {
            return RangeStage.RANGE_STAGE_HIGH;
        }
        return RangeStage.RANGE_STAGE_VERY_HIGH;
    }
}
