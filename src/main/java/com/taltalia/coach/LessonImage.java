/*
 * Links one image url to a lesson id and, once cacheImage has run, to a local file path. Both
 * strings start empty, so an image built from JSON never holds a null url or path.
 */
package com.taltalia.coach;

import android.content.Context;

import com.taltalia.storage.ImageFiles;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonImage implements Serializable {
    private int lessonId;
    private String imageUrl = "";
    private String imagePath = "";

    public LessonImage(int lid, String uri, String path) {
        lessonId = lid;
        imageUrl = uri;
        imagePath = path;
    }

    /**
     * Leaves imagePath empty until cacheImage fills it.
     */
    LessonImage(JSONObject json) {
        try {
            if (json.has("lid")) {
                lessonId = json.getInt("lid");
            }
            if (json.has("img") && !json.isNull("img")) {
                imageUrl = json.getString("img");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getLessonId() {
        return lessonId;
    }

    void cacheImage(Context context) {
        // With no url there is nothing to resolve, so imagePath keeps its current value.
        if (!imageUrl.isEmpty()) {
            imagePath = ImageFiles.getImagePathForUri(context, imageUrl);
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImagePath() {
        return imagePath;
    }
}
