/*
 * Holds the version number and url of the food and sport database as read from a server reply.
 */
package com.taltalia.coach;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  食物运动数据库的版本信息
 */

public class VersionInfo {

    private int version = 0;
    private String url;

    /**
     * Missing keys keep the defaults, version 0 and url null. A version that is not an integer is
     * logged and leaves url unread.
     */
    public VersionInfo(JSONObject json) {
        try {
            if ( json.has ("version")) {
                version = json.getInt("version");
            }
            if (json.has("url")) {
                url  = json.getString("url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
