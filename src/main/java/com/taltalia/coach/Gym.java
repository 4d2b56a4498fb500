/*
 * Holds one gym's profile, built either from stored values or from a server JSON object, with its
 * image URIs later resolved to local paths. The JSON constructor turns absent or null keys into
 * empty strings, 0 or 0L, and converts the opening and closing times from seconds to milliseconds.
 * loadImages has to run after construction to fill logoPath and imgPath. isSameAs compares every
 * field, those paths included, to decide whether two gyms are identical.
 */
package com.taltalia.coach;

import android.content.Context;

import com.taltalia.storage.ImageFiles;

import org.json.JSONException;
import org.json.JSONObject;

public class Gym {

    /**
     * Every field starts with a non-null default, which isSameAs relies on when it calls equals.
     */
    private int id = 0;
    private String name = "";
    private String nameEn = "";
    private String logo = "";
    private String logoPath = "";
    private String img = "";
    private String imgPath = "";
    private String location = "";
    private String tel = "";
    private String info = "";
    private Long openTime = 0L;
    private Long closeTime = 0L;
    private String video = "";
    private int lat = 0;
    private int lon = 0;
    

    /**
     * Stores the values as given; isSameAs calls equals on each String and Long, so none of them
     * may be null.
     */
    public Gym(int id, String name, String nameEn, String logo, String logoPath,
               String img, String imgPath, String video, String location,
               String tel, String info, Long openTime, Long closeTime, int latitude, int longitude) {
        this.id = id;
        this.name = name;
        this.nameEn = nameEn;
        this.logo = logo;
        this.logoPath = logoPath;
        this.img = img;
        this.imgPath = imgPath;
        this.video = video;
        this.location = location;
        this.tel = tel;
        this.info = info;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.lat = latitude;
        this.lon = longitude;
    }

    /**
     * The path fields are never read from JSON; they keep "" until loadImages fills them. A
     * JSONException stops parsing at the failing key and leaves the later fields at their
     * defaults.
     */
    public Gym(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                this.id = jsonObject.getInt("id");
            }

            // Only presence is checked for name, name_en, location, tel and info, while logo, img,
            // video, the times and the coordinates also treat a JSON null as absent.
            this.name = jsonObject.has("name") ? jsonObject.getString("name") : "";

            if (jsonObject.has("name_en")) {
                this.nameEn = jsonObject.getString("name_en");
            }

            this.logo = jsonObject.has("logo") && !jsonObject.isNull("logo") ? jsonObject.getString("logo") : "";

            this.img = jsonObject.has("img") && !jsonObject.isNull("img") ? jsonObject.getString("img") : "";

            if (jsonObject.has("video") && !jsonObject.isNull("video")) {
                this.video = jsonObject.getString("video");
            }

            this.location = jsonObject.has("location") ? jsonObject.getString("location") : "";

            this.tel = jsonObject.has("tel") ? jsonObject.getString("tel") : "";

            this.info = jsonObject.has("info") ? jsonObject.getString("info") : "";

            // Seconds to milliseconds, e.g. 3600 becomes 3600000; an absent or null key gives 0L.
            this.openTime = jsonObject.has("open_time") && !jsonObject.isNull("open_time") ? jsonObject.getLong("open_time") * 1000 : 0L;
            this.closeTime = jsonObject.has("close_time") && !jsonObject.isNull("close_time") ? jsonObject.getLong("close_time") * 1000 : 0L;

            if (jsonObject.has("lat") && !jsonObject.isNull("lat")) {
                this.lat = jsonObject.getInt("lat");
            } else {
                this.lat = 0;
            }

            if (jsonObject.has("lon") && !jsonObject.isNull("lon")) {
                this.lon = jsonObject.getInt("lon");
            } else {
                this.lon = 0;
            }


        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    public int getId() {
        return id;
    }

    /**
     * An empty URI leaves the matching path as it was, so a path passed to the first constructor
     * survives; otherwise the path is replaced by what ImageFiles returns.
     */
    public void loadImages(Context context) {
        if (!logo.isEmpty()) {
            logoPath = ImageFiles.getImagePathForUri(context, logo);
        }
        if (!img.isEmpty()) {
            imgPath = ImageFiles.getImagePathForUri(context, img);
        }
    }

    /**
     * Field-by-field equality that includes the resolved paths, so a gym whose images were loaded
     * differs from the same gym before loadImages. Returns false at the first mismatch; thatGym
     * must not be null.
     */
    public boolean isSameAs(Gym thatGym) {
        if(this.id != thatGym.id) {
            return false;
        }

        if(!this.name.equals(thatGym.name)) {
            return false;
        }

        if(!this.nameEn.equals(thatGym.nameEn)) {
            return false;
        }

        if(!this.logoPath.equals(thatGym.logoPath)) {
            return false;
        }

        if(!this.logo.equals(thatGym.logo)) {
            return false;
        }

        if(!this.img.equals(thatGym.img)) {
            return false;
        }

        if(!this.imgPath.equals(thatGym.imgPath)) {
            return false;
        }

        if(!this.video.equals(thatGym.video)) {
            return false;
        }

        if(!this.location.equals(thatGym.location)) {
            return false;
        }

        if(!this.tel.equals(thatGym.tel)) {
            return false;
        }

        if(!this.info.equals(thatGym.info)) {
            return false;
        }

        // The Long times are compared with equals, so 3600000L matches 3600000L by value rather
        // than by reference.
        if(!this.openTime.equals(thatGym.openTime)) {
            return false;
        }

        if(!this.closeTime.equals(thatGym.closeTime)) {
            return false;
        }

        if(this.lat != thatGym.lat) {
            return false;
        }

        if(this.lon != thatGym.lon) {
            return false;
        }

        return true;
    }

    public String getName() { return name; }

    public String getNameEn() { return nameEn; }

    public Long getOpenTime() { return openTime; }

    public Long getCloseTime() { return closeTime; }

    public int getLat() { return lat; }

    public int getLon() { return lon; }

    public String getLogoPath() { return logoPath; }

    public String getLogo() { return logo; }

    public String getImgPath() { return imgPath; }

    public String getImg() { return img; }

    public String getLocation() { return location; }

    public String getTel() { return tel; }

    public String getInfo() { return info; }

    public String getVideo() { return video; }

}
