package com.taltalia.coach;

import java.util.ArrayList;

/**
 * Delivers a list of GroupLesson items on success, otherwise a ResultStatus through onError.
 */
public interface GroupLessonListCallback {
    public void onGroupLessonList(ArrayList<GroupLesson> result);
    public void onError(ResultStatus status);
}
