package com.taltalia.coach;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step Record is about a particular time segment.
 * Each record is about in what period of time, how many steps user walked
 */
public class StepRecord {
    private int userId;
    private Long startTime;
    private Long seconds;
    private int count;
    private int id;

    public StepRecord(int uid, Long start, int count, Long seconds) {
        this.userId = uid;
        this.startTime = start;
        this.count = count;
        this.seconds = seconds;
    }
    /**
     * The server sends seconds, and both times are stored in milliseconds. For example, start_time
     * 1700 becomes 1700000. If any key fails, the remaining fields stay null or 0.
     */
    public StepRecord(JSONObject json) {
        try {
            this.id = json.getInt("id");
            this.userId = json.getInt("uid");
            this.startTime = json.getLong("start_time") * 1000;
            this.seconds = json.getLong("seconds") * 1000;
            this.count = json.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite the name, this returns milliseconds, as both constructors' callers expect.
     */
    public Long getSeconds() {
        return seconds;
    }

    public void addCount(int value) {
        this.count += value;
    }

    public void addSeconds(Long value) {
        // Throws NullPointerException if seconds was never set, for example after a failed JSON
        // parse.
        this.seconds += value;
    }

    /**
     * Rounds any nonzero duration up to whole minutes. 59999 ms and 60000 ms give 1, 60001 ms
     * gives 2.
     */
    public int getMinutes() {
        if (seconds == 0)
            return 0;

        return (int)((seconds + 59999) / 60000);
    }

    public int getUserId() {
        return userId;
    }

    public int getCount() {
        return count;
    }

    public Long getStartTime() {
        return startTime;
    }
}
