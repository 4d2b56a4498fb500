/*
 * Delivers a list of StepRecord items, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface StepRecordListCallback {
    public void onStepRecordList(ArrayList<StepRecord> result);
    public void onError(ResultStatus status);
}
