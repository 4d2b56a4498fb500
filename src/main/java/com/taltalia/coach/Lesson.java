/*
 * Holds one lesson record, with its times in milliseconds and its photos. It is built either from
 * values already converted, as LessonManager reads them from the database, or from a server JSON
 * object whose times are in seconds. Because the class is Serializable, the LessonImage elements
 * of photos must be serializable too.
 */
package com.taltalia.coach;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lesson implements Serializable {
    private int id = 0;
    private int userId = 0;
    private int courseId = 0;
    private int groupId = 0;
    private Long recordTime = 0L;
    private Long startTime = 0L;
    private Long endTime = 0L;
    private Long confirmTime = 0L;
    private String supplement = "";
    private ArrayList<LessonImage> photos;

    /**
     * Takes every value as given, so callers must pass times that are already in milliseconds.
     */
    Lesson(int id, int userId, int gid, int cid, Long recordTime, Long startTime, Long endTime, Long confirmTime, String supplement,
           ArrayList<LessonImage> photos) {
        this.id = id;
        this.userId = userId;
        this.groupId = gid;
        this.courseId = cid;
        this.recordTime = recordTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.confirmTime = confirmTime;
        this.supplement = supplement;
        this.photos = photos;
    }

    /**
     * Reads each field only when its key is present, so a missing key keeps the default above. A
     * JSONException stops parsing at that field: earlier fields keep their parsed values, later
     * ones keep their defaults, and the exception is only printed.
     */
    Lesson(JSONObject json, Context context) {
        try {
            if (json.has("id")) {
                id = json.getInt("id");
            }
            if (json.has("uid")) {
                userId = json.getInt("uid");
            }
            if (json.has("cid")) {
                courseId = json.getInt("cid");
            }
            if (json.has("gid")) {
                groupId = json.getInt("gid");
            }
            if (json.has("record_time")) {
                // Server times are seconds, and multiplying by 1000 gives milliseconds: 1700000000
                // becomes 1700000000000.
                recordTime = json.getLong("record_time") * 1000;
            }
            if (json.has("start_time")) {
                startTime = json.getLong("start_time") * 1000;
            }
            if (json.has("end_time")) {
                endTime = json.getLong("end_time") * 1000;
            }
            if (json.has("confirm_time")) {
                // confirm_time is read as an int, so the 1000L is needed to do the multiplication
                // in long; 1700000000 * 1000 in int arithmetic would overflow.
                confirmTime = json.getInt("confirm_time") * 1000L;
            }
            // A JSON null keeps supplement as the empty string rather than storing a "null" text.
            if (json.has("supplement") && !json.isNull("supplement")) {
                supplement = json.getString("supplement");
            }
            // photos is created only here, after the scalar fields, so an exception thrown earlier
            // leaves it null.
            photos = new ArrayList<>();
            if (json.has("photos")) {
                JSONArray rawPhotos = json.getJSONArray("photos");
                for (int i = 0; i < rawPhotos.length(); i++) {
                    LessonImage photo = new LessonImage((JSONObject) rawPhotos.get(i));
                    // Each photo's local path is resolved while the lesson is built, so
                    // getImagePath already holds it when LessonManager stores the lesson.
                    photo.cacheImage(context);
                    photos.add(photo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public int getCourseId() {
        return courseId;
    }

    /**
     * Confirmed means a confirm time that is set and not earlier than the record time: with record
     * time 5000, a confirm time of 6000 counts as confirmed, while 4000 or 0 does not.
     */
    public boolean isConfirmed() {
        return confirmTime >= recordTime && confirmTime > 0L;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getRecordTime() {
        return recordTime;
    }

    public Long getConfirmTime() {
        return confirmTime;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getSupplement() {
        return supplement;
    }

    public ArrayList<LessonImage> getPhotos() {
        return photos;
    }
}
