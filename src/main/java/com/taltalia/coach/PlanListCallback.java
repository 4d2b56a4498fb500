/*
 * Delivers a list of MemberCard items, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface PlanListCallback {
    public void onPlanList(ArrayList<MemberCard> result);
    public void onError(ResultStatus status);
}
