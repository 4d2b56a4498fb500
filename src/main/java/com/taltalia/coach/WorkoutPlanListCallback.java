/*
 * Delivers a list of WorkoutPlan items, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface WorkoutPlanListCallback {
    public void onWorkoutPlanList(ArrayList<WorkoutPlan> result);
    public void onError(ResultStatus status);
}
