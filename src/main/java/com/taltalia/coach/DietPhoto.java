/*
 * Holds one diet photo as two strings, an image name or URI and a local file path. parsePhotos
 * builds a list of them from a server JSON array and resolves each image to a local path through
 * ImageFiles.
 */
package com.taltalia.coach;

import android.content.Context;

import com.taltalia.storage.ImageFiles;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  饮食中的图片
 */

public class DietPhoto {
    String imageName;
    String imagePath;

    public DietPhoto(String imageName, String imagePath) {
        this.imageName = imageName;
        this.imagePath = imagePath;
    }

    /**
     * Always returns a list and never null: null or empty input gives an empty list. An element
     * that is not an object or has no "img" string is logged and skipped. For example, three
     * entries with one bad entry give two photos.
     */
    static public ArrayList<DietPhoto> parsePhotos(JSONArray photoObjects, Context context) {

        ArrayList<DietPhoto> photos = new ArrayList<>();

        if (photoObjects == null || photoObjects.length() == 0) {
            return photos;
        }

        for (int i = 0; i < photoObjects.length(); i++) {
            try {
                JSONObject object =  photoObjects.getJSONObject(i);
                String image = object.getString("img");
                String filePath = ImageFiles.getImagePathForUri(context, image);
                DietPhoto photo = new DietPhoto(image, filePath);
                photos.add(photo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return photos;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImagePath() {
        return imagePath;
    }

}
