/*
 * Delivers a list of DietRecord items, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface HistoryCallback {
    public void onHistory(ArrayList<DietRecord> result);
    public void onError(ResultStatus status);
}
