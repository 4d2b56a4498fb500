/*
 * Holds a workout plan for a user and a group: ids, a timestamp, a focus text and a list of item
 * strings, built directly or from server JSON.
 */
package com.taltalia.coach;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutPlan  {
    private String focus;
    private ArrayList<String> items;
    private int planId = 0;
    private int userId = 0;
    private int groupId = 0;
    private Long timestamp = 0L;

    /**
     * Keeps the given list itself, so later changes to it show through getItems.
     */
    public WorkoutPlan(int pid, int uid, int gid, Long date, String msg, ArrayList<String> itemArrayList) {
        planId = pid;
        userId = uid;
        groupId = gid;
        timestamp = date;
        focus = msg;
        items = itemArrayList;
    }


    WorkoutPlan(JSONObject jsonObject){
        try {
            if (jsonObject.has("id")) {
                planId = jsonObject.getInt("id");
            }
            if (jsonObject.has("gid")) {
                groupId = jsonObject.getInt("gid");
            }
            if (jsonObject.has("uid")) {
                userId = jsonObject.getInt("uid");
            }
            if (jsonObject.has("timestamp")) {
                // Seconds from the server are stored as milliseconds, e.g. 1700000000 becomes
                // 1700000000000.
                timestamp = jsonObject.getLong("timestamp") * 1000;
            }
            if (jsonObject.has("focus")) {
                // Unlike the other fields, focus has no default and stays null when the key is
                // absent.
                focus = jsonObject.getString("focus");
            }
            items = new ArrayList<>();
            // Reads the keys item0 through item6 in order and puts "" for each missing one, so a
            // fully parsed plan has seven items; a JSONException earlier leaves items null.
            for (int i=0; i<7; ++i) {
                String itemName = String.format("item%d", i);
                if (jsonObject.has(itemName))
                    items.add(jsonObject.getString(itemName));
                else
                    items.add("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getFocus() {
        return focus;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getPlanId() {
        return planId;
    }

    public int getUserId() {
        return userId;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
