/*
 * Delivers a list of StepRankUser items, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface StepRankListCallback {
    public void onStepRankList(ArrayList<StepRankUser> result);
    public void onError(ResultStatus status);
}
