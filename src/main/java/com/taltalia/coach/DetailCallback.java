package com.taltalia.coach;

/**
 * Delivers a DayStat on success, otherwise a ResultStatus through onError.
 */
public interface DetailCallback {
    public void onDetail(DayStat result);
    public void onError(ResultStatus status);
}
