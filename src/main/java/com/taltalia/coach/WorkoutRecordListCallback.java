/*
 * Delivers a list of WorkoutRecord items, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface WorkoutRecordListCallback {
    public void onWorkoutRecordList(ArrayList<WorkoutRecord> result);
    public void onError(ResultStatus status);
}
