/*
 * Holds one room of a gym, built from stored values or from a server JSON object, and resolves its
 * image URI to a local path through ImageFiles when loadImage is called.
 */
package com.taltalia.coach;

import android.content.Context;

import com.taltalia.storage.ImageFiles;

import org.json.JSONException;
import org.json.JSONObject;

public class GymRoom {
    /**
     * Package-private, so classes in this package can read the fields directly as well as through
     * the getters.
     */
    int id = 0;
    int gid = 0;
    String name = "";
    String info = "";
    String img = "";
    String imgPath = "";
    
    public GymRoom(int id, int gid, String name, String info,
                   String img, String imgPath) {
        this.id = id;
        this.gid = gid;
        this.name = name;
        this.info = info;
        this.img = img;
        this.imgPath = imgPath;
    }

    /**
     * Absent keys keep the defaults, "" or 0; imgPath is never read from JSON and stays "" until
     * loadImage runs. A JSONException stops parsing at the failing key.
     */
    public GymRoom(JSONObject jsonObject) {
        try {
            if(jsonObject.has("id")) {
                this.id = jsonObject.getInt("id");
            }

            if(jsonObject.has("gid")) {
                this.gid = jsonObject.getInt("gid");
            }

            this.name = jsonObject.has("name") ? jsonObject.getString("name") : "";

            this.info = jsonObject.has("info") ? jsonObject.getString("info") : "";

            // A JSON null img is taken as no image, so loadImage skips it.
            this.img = jsonObject.has("img") && !jsonObject.isNull("img") ? jsonObject.getString("img") : "";

        } catch (JSONException je) {
            je.printStackTrace();
        }
        
    }

    public int getId() {
        return id;
    }

    /**
     * Leaves imgPath unchanged when img is empty, so a path passed to the first constructor is
     * kept.
     */
    public void loadImage(Context context) {
        if(img.isEmpty()) {
            return;
        }
        imgPath = ImageFiles.getImagePathForUri(context, img);
    }

    public String getName() { return name; }

    public String getInfo() { return info; }

    public String getImg() { return img; }

    public String getImgPath() { return imgPath; }

}
