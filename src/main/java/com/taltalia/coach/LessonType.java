package com.taltalia.coach;

import java.io.Serializable;

/**
 * A lesson type: its id (ltid) and the name it is offered under online.
 */
public class LessonType implements Serializable {
    private int code;
    private String label;

    public LessonType(int code, String label) {
        this.code = code;
        this.label = label;
    }

}
