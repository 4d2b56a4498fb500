/*
 * Holds one workout entry (an id, a tid and a count string) and serializes it to the JSON shape
 * that WorkoutRecord keeps in its array.
 */
package com.taltalia.coach;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutItem implements Serializable {
    int tid = 0;
    int id = 0;
    String count;

    public WorkoutItem(int id_arg, int tid_arg, String count_arg) {
        tid = tid_arg;
        id = id_arg;
        count = count_arg;
    }

    /**
     * Writes the keys "tid", "id" and "count", the same keys WorkoutRecord.parseItems reads back;
     * returns null if a put throws.
     */
    public JSONObject toJson() {
        JSONObject itemJson = new JSONObject();
        try {
            itemJson.put("tid", tid);
            itemJson.put("id", id);
            itemJson.put("count", count);
        } catch (JSONException e) {
            e.printStackTrace();
            itemJson = null;
        }
        return itemJson;
    }

    public int getTid() {
        return tid;
    }

    public int getId() {
        return id;
    }

    public String getCount() {
        return count;
    }
}
