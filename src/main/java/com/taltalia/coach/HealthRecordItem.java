/*
 * Pairs a measurement type with an integer value and turns it into the {"type","value"} JSON
 * object that HealthRecord stores and searches.
 */
package com.taltalia.coach;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthRecordItem {
    String type;
    int value;

    public HealthRecordItem(String type, int value) {
        this.type = type;
        this.value = value;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("value", value);
        } catch (JSONException je) {
            je.printStackTrace();
            // Returns null instead of a partly filled object when put fails.
            return null;
        }
        return jsonObject;
    }

}
