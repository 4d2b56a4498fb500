package com.taltalia.coach;

/**
 * Delivers a single diet record together with a total count.
 */
public interface DietRecordAddedCallback {
    public void onDietRecordAdded(DietRecord item, int total);
    public void onError(ResultStatus status);
}
