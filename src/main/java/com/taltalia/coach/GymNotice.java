/*
 * Holds one gym notice, built from stored values or from a server JSON object, and resolves its
 * image URI to a local path on request. The JSON constructor copies each key only when present,
 * turns a null img into "", and converts the timestamp from seconds to milliseconds; loadImage
 * then fills imgPath.
 */
package com.taltalia.coach;

import android.content.Context;

import com.taltalia.storage.ImageFiles;

import org.json.JSONException;
import org.json.JSONObject;

public class GymNotice {
    private int id = 0;
    private int gid = 0;
    private String info = "";
    private Long timestamp = 0L;
    private String title = "";
    private String img = "";
    private String imgPath = "";
    private String detail = "";

    public GymNotice(int id, int gid, String title, String info, Long timestamp, String img, String imgPath, String detail) {
        this.id = id;
        this.gid = gid;
        this.title = title;
        this.info = info;
        this.timestamp = timestamp;
        this.img = img;
        this.imgPath = imgPath;
        this.detail = detail;
    }

    /**
     * Absent keys keep the field defaults; a JSONException stops parsing at that key and leaves
     * every later field at its default.
     */
    public GymNotice(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id")) {
                this.id = jsonObject.getInt("id");
            }

            if (jsonObject.has("gid")) {
                this.gid = jsonObject.getInt("gid");
            }

            if (jsonObject.has("info")) {
                this.info = jsonObject.getString("info");
            }

            if (jsonObject.has("timestamp")) {
                // Seconds to milliseconds, e.g. 120 becomes 120000.
                this.timestamp = jsonObject.getLong("timestamp") * 1000;
            }

            if (jsonObject.has("title")) {
                this.title = jsonObject.getString("title");
            }

            if (jsonObject.has("img")) {
                // A JSON null img becomes "", so loadImage treats it as no image.
                this.img = jsonObject.isNull("img") ? "" : jsonObject.getString("img");
            }

            if (jsonObject.has("detail")) {
                this.detail = jsonObject.getString("detail");
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    public int getId() {
        return id;
    }

    /**
     * Skips an empty img and leaves imgPath as it was; otherwise replaces imgPath with the path
     * ImageFiles gives for the URI.
     */
    public void loadImage(Context context) {
        if (img.isEmpty()) {
            return;
        }
        imgPath = ImageFiles.getImagePathForUri(context, img);
    }

    public Long getTimestamp() { return timestamp; }

    public String getInfo() { return info; }

    public String getDetail() { return detail; }

    public String getImgPath() { return imgPath; }

    public String getImg() { return img; }

    public String getTitle() { return title; }

}
