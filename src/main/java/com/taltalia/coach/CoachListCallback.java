/*
 * Delivers Coach items with a total count, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface CoachListCallback {
    public void onCoachList(ArrayList<Coach> record, int totalCount);
    public void onError(ResultStatus status);
}
