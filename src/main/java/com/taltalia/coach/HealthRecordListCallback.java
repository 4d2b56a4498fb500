package com.taltalia.coach;

import java.util.ArrayList;

/**
 * Delivers a list of HealthRecord items on success, otherwise a ResultStatus through onError.
 */
public interface HealthRecordListCallback {
    public void onHealthRecordList(ArrayList<HealthRecord> result);
    public void onError(ResultStatus status);
}
