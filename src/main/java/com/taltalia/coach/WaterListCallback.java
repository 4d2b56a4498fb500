/*
 * Delivers a list of WaterRecord items, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface WaterListCallback {
    public void onWaterList(ArrayList<WaterRecord> result);
    public void onError(ResultStatus status);
}
