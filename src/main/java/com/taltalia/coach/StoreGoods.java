/*
 * Holds one store product read from a JSON object: id, name, image URL, price, info text, link and
 * timestamp. Info and timestamp are stored but have no getters.
 */
package com.taltalia.coach;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreGoods {
    private int id = 0;
    private String name = "";
    private String imageUrl = "";
    private int price = 0;
    private String info = "";
    private String link = "";
    private long timestamp = 0;

    /**
     * Each field is set only when its key is present. The text fields also skip explicit JSON
     * nulls and keep "". The id, price and timestamp fields have no null check, so a null there
     * throws JSONException, which is printed and leaves that field and all later ones at their
     * defaults.
     */
    StoreGoods(JSONObject json) {
        try {
            if (json.has("id")) {
                id = json.getInt("id");
            }

            if (json.has("name") && !json.isNull("name"))
                name = json.getString("name");

            if (json.has("img") && !json.isNull("img"))
                imageUrl = json.getString("img");

            if (json.has("price"))
                price = json.getInt("price");

            if (json.has("info") && !json.isNull("info"))
                info = json.getString("info");

            if (json.has("link") && !json.isNull("link"))
                link = json.getString("link");

            if (json.has("timestamp")) {
                timestamp = json.getLong("timestamp");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getPrice() {
        return price;
    }

    public String getLink() {
        return link;
    }
}
