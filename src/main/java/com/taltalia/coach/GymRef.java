/*
 * Pairs an id and gid with a display name, read from a JSON object where missing keys leave zero
 * or an empty name and a mistyped value stops parsing at that key.
 */
package com.taltalia.coach;

import org.json.JSONException;
import org.json.JSONObject;

public class GymRef {
    private int id = 0;
    private int gid = 0;
    private String name = "";

    GymRef(int id, int gid, String name) {
        this.id = id;
        this.gid = gid;
        this.name = name;
    }

    GymRef(JSONObject j) {
        try {
            if (j.has("id"))
                this.id = j.getInt("id");
            if (j.has("gid"))
                this.gid = j.getInt("gid");
            if (j.has("name"))
                this.name = j.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
