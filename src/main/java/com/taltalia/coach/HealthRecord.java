/*
 * Holds one named, timed health record whose measurements form a JSON array of {"type","value"}
 * objects. The array is built from HealthRecordItem objects or taken as given, and
 * getAttributeValue looks up a value by its type.
 */
package com.taltalia.coach;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthRecord {
    private int id;
    private String name;
    private long time;
    private JSONArray attributes;

    public HealthRecord() {}

    public HealthRecord(int id, String name, long time, ArrayList<HealthRecordItem> attributes) {
        this.id = id;
        this.name = name;
        this.time = time;
        this.attributes = new JSONArray();
        for (HealthRecordItem pa: attributes) {
            this.attributes.put(pa.toJson());
        }
    }

    /**
     * Keeps the given array itself, so later changes to it show through getAttributes.
     */
    public HealthRecord(int id, String name, long time, JSONArray attributes) {
        this.id = id;
        this.name = name;
        this.time = time;
        this.attributes = attributes;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the value of the first entry whose type matches ignoring case, e.g. "WEIGHT" finds
     * {"type":"weight","value":70} and gives 70. Returns 0 when nothing matches or an entry cannot
     * be read, so a stored 0 looks the same as a missing one.
     */
    public int getAttributeValue(String attributeType) {
        try {
            for(int i = 0; i < attributes.length(); i++) {
                JSONObject jsonObject = attributes.getJSONObject(i);
                if(jsonObject.getString("type").equalsIgnoreCase(attributeType)) {
                    return jsonObject.getInt("value");
                }
            }
        } catch(JSONException je) {
            je.printStackTrace();
        }
        return 0;
    }

    public long getTime() { return time; }

    public String getName() { return name; }

    public JSONArray getAttributes() { return attributes; }

    public long getTimestamp() {
        return time;
    }
}
