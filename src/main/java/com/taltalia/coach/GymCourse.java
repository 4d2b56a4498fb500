/*
 * Holds one course slot, built either from explicit values or from a server JSON object whose
 * times arrive in seconds and are scaled to milliseconds.
 */
package com.taltalia.coach;

import org.json.JSONException;
import org.json.JSONObject;

public class GymCourse {
    private int id = 0;
    private int gid = 0;
    private int lid = 0;
    private int level;
    private String name = "";
    private String nameEn = "";
    private String cname = "";
    private Long startTime = 0L;
    private Long endTime = 0L;
    private int day = 0;

    /**
     * Times are stored as given, so they should already be milliseconds to match what the JSON
     * constructor produces.
     */
    public GymCourse(int id, int gid, String name, String nameEn, int level, int lid, String cname,
                     Long startTime, Long endTime, int day) {
        this.id = id;
        this.gid = gid;
        this.lid = lid;
        this.name = name;
        this.nameEn = nameEn;
        this.level = level;
        this.cname = cname;
        this.startTime = startTime;
        this.endTime = endTime;
        this.day = day;
    }

    /**
     * Each key is optional, and a missing one keeps the field's default of zero or an empty
     * string. A value of the wrong type, including JSON null, throws JSONException and ends
     * parsing there, so fields read after it keep their defaults too.
     */
    public GymCourse(JSONObject j) {
        try {
            if (j.has("id"))
                this.id = j.getInt("id");
            if (j.has("gid"))
                this.gid = j.getInt("gid");
            if (j.has("name"))
                this.name = j.getString("name");
            if (j.has("name_en"))
                this.nameEn = j.getString("name_en");
            if (j.has("level"))
                this.level = j.getInt("level");
            if (j.has("lid"))
                this.lid = j.getInt("lid");
            if (j.has("cname"))
                this.cname = j.getString("cname");
            if (j.has("start_time"))
                this.startTime = j.getLong("start_time") * 1000;
            if (j.has("end_time"))
                this.endTime = j.getLong("end_time") * 1000;
            if (j.has("day"))
                this.day = j.getInt("day");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public Long getStartTime() {
        return startTime;
    }

    public int getDay() {
        return day;
    }

    public int getLid() {
        return lid;
    }

    public Long getEndTime() {
        return endTime;
    }

    public String getCname() {
        return cname;
    }

    public String getName() {
        return name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public int getLevel() {
        return level;
    }
}
