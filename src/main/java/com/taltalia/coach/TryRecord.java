/*
 * Holds one trial booking as returned by the server, serializable so it can be stored or passed
 * between components. It is built either from explicit values or from the JSON object found at
 * result.data. isTried compares the two timestamps to decide whether the trial has taken place.
 */
package com.taltalia.coach;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TryRecord implements Serializable{
    private int id;
    private int uid;
    private int gid;
    private int cid;
    private long timestamp;
    private long tryTimestamp;

    TryRecord(int id, int uid, int gid, int cid, long timestamp, long tryTimestamp)
    {
        this.id = id;
        this.uid = uid;
        this.gid = gid;
        this.cid = cid;
        this.timestamp = timestamp;
        this.tryTimestamp = tryTimestamp;
    }

    /**
     * Each field is read only if its key is present, so any missing key leaves that field at 0.
     * The try keeps the record partly filled instead of failing the caller: a wrong-typed value
     * stops parsing at that key, and later fields also stay 0.
     */
    TryRecord(final JSONObject data)
    {
        try {
            if (data.has("id")) {
                id = data.getInt("id");
            }
            if (data.has("uid")) {
                uid = data.getInt("uid");
            }
            if (data.has("gid")) {
                gid = data.getInt("gid");
            }
            if (data.has("cid")) {
                cid = data.getInt("cid");
            }
            if (data.has("timestamp")) {
                timestamp = data.getLong("timestamp");
            }
            if (data.has("try_timestamp")) {
                tryTimestamp = data.getLong("try_timestamp");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }
    public int getUid() {
        return uid;
    }
    public int getGid() {return gid;}
    public int getCid() {
        return cid;
    }
    public long getTimestamp()
    {
        return timestamp;
    }
    long getTryTimestamp() {return tryTimestamp;}

    /**
     * For example, timestamp 1000 and tryTimestamp 1500 gives true, while tryTimestamp 0 gives
     * false. If both keys were absent, 0 >= 0 also gives true.
     */
    public boolean isTried()
    {
        return tryTimestamp >= timestamp;
    }
}
