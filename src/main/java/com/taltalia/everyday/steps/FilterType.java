package com.taltalia.everyday.steps;

/**
 * Indexes the filter slots; COUNT sets the array sizes in the step code.
 */
public enum FilterType {
    MAGNITUDE,      // the computed magnitude of the last reported 3D vector

    MOV_AVERAGE,    // moving average of the magnitude

    ;

    public static final int COUNT = FilterType.values().length;
    public static final String[] LABELS = {
            "|V|",
            "\\u0394g",
    };


}
