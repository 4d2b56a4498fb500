package com.taltalia.coach;

import java.util.ArrayList;

/**
 * Delivers a list of HealthRecord items on success, otherwise a ResultStatus through onError.
 */
public interface VisitListCallback {
    public void onVisitList(ArrayList<HealthRecord> result);
    public void onError(ResultStatus status);
}
