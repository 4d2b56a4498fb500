/*
 * Holds one user's workouts at a timestamp as a raw JSON array of item objects, and converts that
 * array back into WorkoutItem objects on demand.
 */
package com.taltalia.coach;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutRecord {
    private int userId;
    private Long timestamp;
    private JSONArray workouts;

    /**
     * Leaves workouts and timestamp null; parseItems needs a non-null workouts array.
     */
    public WorkoutRecord() {
    }

    public WorkoutRecord(int uid, Long stamp, WorkoutItem newitem) {
        userId = uid;
        timestamp = stamp;
        workouts = new JSONArray();
        workouts.put(newitem.toJson());
    }

    public WorkoutRecord(int uid, Long stamp, JSONArray array) {
        userId = uid;
        timestamp = stamp;
        // Stores the given array itself, and getWorkouts returns it, so changes through either
        // reference alter this record.
        workouts = array;
    }

    public int getUserId() {
        return userId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public JSONArray getWorkouts() {
        return workouts;
    }

    public ArrayList<WorkoutItem> parseItems() {
        ArrayList<WorkoutItem> items = new ArrayList<>();
        Log.d("qiu_workoutLength", Integer.toString(workouts.length()));
        // An element whose id, tid or count cannot be read is skipped; the rest are still returned
        // in order.
        for (int i = 0; i < workouts.length(); ++i) {

            try {
                JSONObject itemJson = (JSONObject)workouts.get(i);
                int workoutId = itemJson.getInt("id");
                int workoutTid = itemJson.getInt("tid");
                String workoutCount = itemJson.getString("count");
                items.add(new WorkoutItem(workoutId, workoutTid, workoutCount));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return items;
    }
}
