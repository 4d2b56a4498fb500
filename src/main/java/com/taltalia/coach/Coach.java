/*
 * Holds one coach's profile as a serializable value. It keeps ids, name, phone, title and info,
 * plus two images, each as a remote URL and a local file path. An instance is built either from
 * every field at once or from a server JSON object. The JSON route fills only the URLs, so the
 * local paths stay empty until loadImagePaths is called with a Context; callers that need
 * on-device images must call it after parsing.
 */
package com.taltalia.coach;

import com.taltalia.storage.ImageFiles;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Coach implements Serializable {
    private int coachId = 0;
    private int gymId = 0;
    private String name = "";
    private String phone = "";
    private String title = "";
    private String info = "";
    private String imgUrl = "";
    private String imgPath = "";
    private String headUrl = "";
    private String headPath  = "";

    /**
     * Takes every field, including already resolved local image paths, so no loadImagePaths call
     * is needed afterwards.
     */
    Coach(int aCoachId, int aGymId, String aName, String aPhone, String aTitle, String someInfo,
          String anImgUrl, String anImgPath, String aHeadUrl, String aHeadPath ){
        coachId = aCoachId;
        gymId = aGymId;
        name = aName;
        phone = aPhone;
        title = aTitle;
        info = someInfo;
        imgUrl = anImgUrl;
        imgPath = anImgPath;
        headUrl = aHeadUrl;
        headPath = aHeadPath;
    }

    Coach(JSONObject jsonObject){
        try{
            // "cid" takes precedence over "id" when both are present
            if(jsonObject.has("id")) coachId = jsonObject.getInt("id");
            // For id, cid or gid, a present value that getInt cannot read as an int, JSON null
            // included, throws. The catch below then leaves this field and every later one at its
            // default.
            if(jsonObject.has("cid")) coachId = jsonObject.getInt("cid");
            if(jsonObject.has("gid")) gymId = jsonObject.getInt("gid");
            // String fields are read only when they are not JSON null, so a null keeps the empty
            // default instead of becoming text.
            if(jsonObject.has("name") && !jsonObject.isNull("name")) name = jsonObject.getString("name");
            if(jsonObject.has("phone") && !jsonObject.isNull("phone")) phone = jsonObject.getString("phone");
            if(jsonObject.has("title") && !jsonObject.isNull("title")) title = jsonObject.getString("title");
            if(jsonObject.has("info") && !jsonObject.isNull("info")) info = jsonObject.getString("info");
            if(jsonObject.has("img") && !jsonObject.isNull("img") ) imgUrl = jsonObject.getString("img");
            if(jsonObject.has("head") && !jsonObject.isNull("head")) headUrl = jsonObject.getString("head");
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public int getCoachId() {return coachId;}

    /**
     * Resolves each non-empty URL to a local path through ImageFiles. An empty URL leaves the
     * matching path as it was.
     */
    public void loadImagePaths(Context context){
        if(!headUrl.isEmpty()) headPath = ImageFiles.getImagePathForUri(context, headUrl);
        if(!imgUrl.isEmpty()) imgPath = ImageFiles.getImagePathForUri(context, imgUrl);
    }

    public int getGymId() {return gymId;}

    public String getName() {return name;}

    public String getInfo() {return info;}

    public String getImgUrl() {return imgUrl;}

    public String getImgPath() {return imgPath;}

    public String getHeadUrl() {return headUrl;}

    public String getHeadPath() {return headPath;}

    public String getPhone() {return phone;}

    public String getTitle() {return title;}
}
