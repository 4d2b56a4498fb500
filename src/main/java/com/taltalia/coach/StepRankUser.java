/*
 * Holds one entry of a step ranking read from a JSON object: user id, name, count, position and
 * image URL. Each field is filled only when its key is present.
 */
package com.taltalia.coach;

import org.json.JSONException;
import org.json.JSONObject;

public class StepRankUser {
    private int userId = 0;
    private String name = "";
    private int count = 0;
    private int order = 0;
    private String imageUrl = "";

    /**
     * Keys are read in the order uid, order, name, count, img. A value that cannot be converted
     * throws JSONException, which is printed and stops parsing, so the fields after it keep their
     * defaults of 0 or "". For example, a bad "name" leaves count at 0.
     */
    public StepRankUser(JSONObject json) {
        try {

            if (json.has("uid")) {
                this.userId = json.getInt("uid");
            }

            if (json.has("order")) {
                this.order = json.getInt("order");
            }

            if (json.has("name")) {
                this.name = json.getString("name");
            }

            if (json.has("count")) {
                this.count = json.getInt("count");
            }

            if (json.has("img")) {
                this.imageUrl = json.getString("img");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getOrder() {
        return order;
    }

    public int getCount() {
        return count;
    }

}
