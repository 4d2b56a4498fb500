/*
 * Delivers a list of Lesson items, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface CourseListCallback {
    public void onCourseList(ArrayList<Lesson> courses);
    public void onError(ResultStatus status);
}
