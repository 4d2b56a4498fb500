/*
 * Delivers a list of GymCourse items, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface GymCourseListCallback {
    public void onGymCourseList(ArrayList<GymCourse> result);
    public void onError(ResultStatus status);
}
