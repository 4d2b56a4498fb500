package com.taltalia.coach;

import java.util.ArrayList;

/**
 * Delivers a list of GymNotice items on success, otherwise a ResultStatus through onError.
 */
public interface ItemListCallback {
    public void onItemList(ArrayList<GymNotice> result);
    public void onError(ResultStatus status);
}
