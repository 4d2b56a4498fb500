package com.taltalia.coach;

import java.io.Serializable;

/**
 * A code paired with a label.
 */
public class LessonRef implements Serializable {
    private int code;
    private String label;

    public LessonRef(int code, String label) {
        this.code = code;
        this.label = label;
    }

}
