/*
 * Holds one entry of a ranked user list read from a JSON object: user id, position, nickname,
 * count and image URL. The constructor fills each field only when its key is present, and the
 * getters return the stored values.
 */
package com.taltalia.coach;

import org.json.JSONException;
import org.json.JSONObject;

public class RankUser {
    private int order = 0;
    private String nickname = "";
    private int userId = 0;
    private String imageUrl = "";
    private int count = 0;

    /**
     * Keys are read in the order uid, order, nickname, count, img. A value that cannot be
     * converted raises JSONException, which is printed and ends parsing, so fields after it keep
     * their defaults. With "order": "x", userId is set but order stays 0 and nickname, count and
     * imageUrl stay at their defaults.
     */
    public RankUser(JSONObject json) {
        try {
            if (json.has("uid")) {
                this.userId = json.getInt("uid");
            }

            if (json.has("order")) {
                this.order = json.getInt("order");
            }

            if (json.has("nickname")) {
                this.nickname = json.getString("nickname");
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

    public String getNickname() {
        return nickname;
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
