package com.taltalia.coach;

/**
 * Delivers a single diet record together with a total count.
 */
public interface HeaderCountCallback {
    public void onHeaderCount(DietRecord item, int total);
    public void onError(ResultStatus status);
}
