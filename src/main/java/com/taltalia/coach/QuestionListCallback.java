package com.taltalia.coach;

import java.util.ArrayList;

/**
 * Delivers a list of Lesson2 items on success, otherwise a ResultStatus through onError.
 */
public interface QuestionListCallback {
    public void onQuestionList(ArrayList<Lesson2> result);
    public void onError(ResultStatus status);
}
