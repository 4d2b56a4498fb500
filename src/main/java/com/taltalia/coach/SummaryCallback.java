/*
 * Delivers one TryRecord through onSummary, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

public interface SummaryCallback {
    public void onSummary(TryRecord result);
    public void onError(ResultStatus status);
}
