/*
 * Delivers a list of GymNotice items, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface GymNoticeListCallback {
    public void onGymNoticeList(ArrayList<GymNotice> result);
    public void onError(ResultStatus status);
}
