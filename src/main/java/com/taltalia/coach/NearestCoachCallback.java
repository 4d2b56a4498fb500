/*
 * Delivers Booking items together with their Coach, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface NearestCoachCallback {
    public void onNearestCoach(ArrayList<Booking> result, Coach coach);
    public void onError(ResultStatus status);
}
