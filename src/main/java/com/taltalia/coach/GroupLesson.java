/*
 * Builds a group lesson from one server JSON object and then exposes it read-only through getters.
 * The constructor copies each known key only when it is present and converts the start and end
 * times from seconds to milliseconds. It resolves the coach head image to a local path through
 * ImageFiles, and turns every "stus" entry into a User whose image path is loaded with the same
 * Context.
 */
package com.taltalia.coach;

import android.content.Context;

import com.taltalia.storage.ImageFiles;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupLesson implements Serializable {

    private int id;
    private int gid;
    private int ltid;
    private int cid;
    private String coachName;
    private String chead;
    private String cheadPath;
    private String lessonTypeName;
    private String lessonTypeOnlineName;
    private int maxBook;
    private int minBook;
    /**
     * Stored in milliseconds; stays 0 when the JSON has no start_time, so 0 means no time was
     * given.
     */
    private Long startTime = 0L;
    private Long endTime = 0L;
    private int isAddLesson;
    private int isBooked;
    private int ctid;
    private int stuCount;
    private List<User> stus;

    /**
     * A missing key leaves its field at the Java default: 0, null, or 0L for the times. A
     * JSONException, such as a non-numeric "id", stops parsing at that key and is printed. Every
     * later field then keeps its default, including stus, which stays null because it is only
     * created further down.
     */
    GroupLesson(JSONObject jsonObject, Context context){
        try {
            if(jsonObject.has("id")) {
                this.id = jsonObject.getInt("id");
            }

            if(jsonObject.has("gid")) {
                this.gid = jsonObject.getInt("gid");
            }

            if(jsonObject.has("ltid")) {
                this.ltid = jsonObject.getInt("ltid");
            }

            if(jsonObject.has("cid")) {
                this.cid = jsonObject.getInt("cid");
            }

            if(jsonObject.has("coach_name")) {
                this.coachName = jsonObject.getString("coach_name");
            }

            if(jsonObject.has("chead")) {
                this.chead = jsonObject.getString("chead");
            }

            // Runs after "chead" is read because loadChead resolves that value; with no chead in
            // the JSON, cheadPath stays null.
            this.loadChead(context);

            if(jsonObject.has("lesson_type_name")) {
                this.lessonTypeName = jsonObject.getString("lesson_type_name");
            }

            if(jsonObject.has("lesson_type_online_name")) {
                this.lessonTypeOnlineName = jsonObject.getString("lesson_type_online_name");
            }

            if(jsonObject.has("max_book")) {
                this.maxBook = jsonObject.getInt("max_book");
            }

            if(jsonObject.has("min_book")) {
                this.minBook = jsonObject.getInt("min_book");
            }

            if(jsonObject.has("start_time")) {
                // The server sends seconds and times 1000 gives milliseconds, e.g. 90 becomes
                // 90000; end_time is converted the same way.
                this.startTime = jsonObject.getLong("start_time") * 1000;
            }

            if(jsonObject.has("end_time")) {
                this.endTime = jsonObject.getLong("end_time") * 1000;
            }

            if(jsonObject.has("is_add_lesson")) {
                this.isAddLesson = jsonObject.getInt("is_add_lesson");
            }

            if(jsonObject.has("is_booked")) {
                this.isBooked = jsonObject.getInt("is_booked");
            }

            if(jsonObject.has("ctid")) {
                this.ctid = jsonObject.getInt("ctid");
            }

            if(jsonObject.has("stu_count")) {
                this.stuCount = jsonObject.getInt("stu_count");
            }

            // Created before the stus check, so a lesson without "stus" still gets an empty list
            // rather than null.
            this.stus = new ArrayList<User>();
            if(jsonObject.has("stus")) {
                JSONArray jsonArray = jsonObject.getJSONArray("stus");
                if(jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is cast to JSONObject, so the array must hold objects only;
                        // each User then resolves its own image path with the same Context.
                        User user = new User((JSONObject) jsonArray.get(i));
                        user.loadImagePath(context);
                        this.stus.add(user);
                    }
                }
            }


        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Leaves cheadPath untouched when chead is null or empty; otherwise replaces it with the local
     * path ImageFiles returns for that URI.
     */
    public void loadChead(Context context) {
        if(chead == null || chead.isEmpty()) {
            return;
        }
        cheadPath = ImageFiles.getImagePathForUri(context, chead);
    }

    public int getGid() { return gid; }

    public String getCoachName() { return coachName; }

    public String getChead() { return chead; }

    public String getCheadPath() { return cheadPath; }

    public String getLessonTypeOnlineName() { return lessonTypeOnlineName; }

    public int getMaxBook() { return maxBook; }

    public int getMinBook() { return minBook; }

    public Long getStartTime() { return startTime; }

    public Long getEndTime() { return endTime; }

    public int getIsBooked() { return isBooked; }

    public int getCtid() { return ctid; }

    public int getStuCount() { return stuCount; }
}
