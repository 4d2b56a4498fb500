/*
 * Holds one account's profile, either parsed from server JSON or built from a uid and phone, and
 * the service layer stores and compares it. parseJson maps server keys into fields, turning
 * timestamps in seconds into milliseconds and the ismale flag into gender 1 or 0. Comparison is
 * split into profile fields (isProfileEqual) and image fields (isImageEqual), and isEquivalentTo
 * chains the two. The image is kept twice: as a remote URI in img and as a local file path in
 * imagePath. loadImagePath derives the path from img, so it has to run after img is set.
 */
package com.taltalia.coach;

import android.content.Context;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import com.taltalia.storage.ImageFiles;

/**
 * Serializable so a whole User can be written out and read back; every field is a primitive,
 * String, Boolean or Long.
 */
public class User implements Serializable{

    private int uid = 0;
    private String phone = "";
    /**
     * Stays null until the full constructor, a JSON is_verified key or markVerified sets it, so
     * getVerified can return null.
     */
    private Boolean verified;
    /**
     * Milliseconds since the epoch: parseJson multiplies the server's seconds by 1000, and the
     * service divides by 1000 when it sends the value back.
     */
    private Long birthday = 0L;
    /**
     * 1 means male, as isMale and parseJson agree; any other value reads as not male.
     */
    private int gender = 0;
    private int height = 0;
    private String nickname = "";
    private int occupation = 0;
    private int target = 0;
    private String targetAddition = "";
    /**
     * Remote image URI; imagePath below is the local file path that loadImagePath derives from it.
     */
    private String img = "";
    private String imagePath = "";
    private String idCard = "";
    private Boolean valid = false;
    private Long lastArrive = 0L; //上次到店日期（毫秒）
    private int reserved = 0;

    /**
     * Leaves every other field at its declared default, and verified stays null; used for a
     * freshly registered or SMS-verified account.
     */
    public User(int uid, String phone) {
        this.uid = uid;
        this.phone = phone;
    }

    public User(int uid, String phone, Boolean verified,Long birthday, int gender, int height, String nickname, int occupation, int target, String targetAddition,String img, String imagePath,String idCard) {
        this.uid = uid;
        this.phone = phone;
        this.verified = verified;
        this.birthday = birthday;
        this.gender = gender;
        this.height = height;
        this.nickname = nickname;
        this.occupation = occupation;
        this.target = target;
        this.targetAddition = targetAddition;
        this.img = img;
        this.imagePath = imagePath;
        this.idCard = idCard;
    }

    /**
     * Copies the thirteen fields that the full constructor takes, one assignment each.
     */
    public User(User u){
        this.uid = u.uid;
        this.phone = u.phone;
        this.verified = u.verified;
        this.birthday = u.birthday;
        this.gender = u.gender;
        this.height = u.height;
        this.nickname = u.nickname;
        this.occupation = u.occupation;
        this.target = u.target;
        this.targetAddition = u.targetAddition;
        this.img = u.img;
        this.imagePath = u.imagePath;
        this.idCard = u.idCard;
    }

    public User(JSONObject data){
        parseJson(data);
    }

    /**
     * Reads only keys that are present, so absent keys keep their field defaults. A JSONException
     * stops parsing at the failing key: fields set before it are kept, later ones keep their
     * defaults, and the error is only printed.
     */
    private void parseJson(JSONObject data){
        try {
            if(data.has("id")) {
                this.uid = data.getInt("id");
            }
            // Checked after id, so when both keys exist the uid value wins.
            if(data.has("uid")){
                this.uid = data.getInt("uid");
            }
            if(data.has("phone") && !data.isNull("phone")) {
                this.phone = data.getString("phone");
            }
            if(data.has("is_verified")){
                this.verified = data.getBoolean("is_verified");
            }
            if(data.has("nickname") && !data.isNull("nickname")) {
                this.nickname = data.getString("nickname");
            }
            // Falls back to name only when nickname was absent, null or empty.
            if(this.nickname.isEmpty() && data.has("name")){
                this.nickname = data.getString("name");
            }
            if(data.has("ismale")){
                if(data.getBoolean("ismale")){
                    this.gender = 1;
                } else{
                    this.gender = 0;
                }
            }
            if(data.has("height")) {
                this.height = data.getInt("height");
            }
            if(data.has("birthday")) {
                // The server sends seconds; for example 86400 becomes 86400000 ms.
                this.birthday = data.getLong("birthday") * 1000 ;
            }
            if(data.has("occupation") && !data.isNull("occupation")) {
                this.occupation = data.getInt("occupation");
            }
            if(data.has("target") && !data.isNull("target")) {
                this.target = data.getInt("target");
            }
            if(data.has("target_Addition") && !data.isNull("target_Addition")) {
                this.targetAddition = data.getString("target_Addition");
            }
            if(data.has("img") && !data.isNull("img")) {
                this.img = data.getString("img");
            }
            if(data.has("id_card") && !data.isNull("id_card")) {
                this.idCard = data.getString("id_card");
            }
            if(data.has("is_valid")) {
                this.valid = data.getBoolean("is_valid");
            }

            if(data.has("last_arrive")) {
                // Same seconds-to-milliseconds conversion as birthday.
                this.lastArrive = data.getLong("last_arrive") * 1000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getIdCard() {
        return idCard;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void loadImagePath(Context context) {
        // With no remote URI there is nothing to resolve, and imagePath keeps its previous value.
        if (img.isEmpty()) return;
        this.imagePath = ImageFiles.getImagePathForUri(context, img);
    }

    public void setImg(String img) {
        this.img = img;
    }

    /**
     * True only when both the profile fields and the image fields match; valid, lastArrive and
     * reserved take part in neither check.
     */
    public boolean isEquivalentTo(User user) {
        if (!this.isProfileEqual(user)) return false;
        if (!this.isImageEqual(user)) return false;
        return true;
    }

    public int getUid() {
        return uid;
    }

    /**
     * Compares uid, phone and verified plus every field that buildProfileDiff can send; img and
     * imagePath are left to isImageEqual.
     */
    public boolean isProfileEqual(User user) {
        if (this.uid != user.uid) return false;
        if (!this.phone.equals(user.phone)) return false;
        if (this.verified != user.verified) return false;
        if (!this.birthday.equals(user.birthday)) return false;
        if (this.gender != user.gender) return false;
        if (this.height != user.height) return false;
        if (!this.nickname.equals(user.nickname)) return false;
        if (this.occupation != user.occupation) return false;
        if (this.target != user.target) return false;
        if (!this.targetAddition.equals(user.targetAddition)) return false;
        if (!this.idCard.equals(user.idCard)) return false;
        return true;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isImageEqual(User user) {
        if (!this.img.equals(user.img)) return false;
        if (!this.imagePath.equals(user.imagePath)) return false;
        return true;
    }

    public int getOccupation() {
        return occupation;
    }

    public int getTarget() {
        return target;
    }

    public String getTargetAddition() {
        return targetAddition;
    }

    public String getImg() {
        return img;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * Subtracts calendar years only and ignores month and day. A birthday in late December of last
     * year already gives 1 in January. A zero birthday counts from the epoch year.
     */
    public int getAge(){
        Calendar cal = Calendar.getInstance();
        int nYear = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(birthday);
        int bYear = cal.get(Calendar.YEAR);
        return nYear-bYear;
    }

    public long getBirthday() {
        return birthday;
    }


    public int getGender() {
        return gender;
    }

    public boolean isMale(){
        return gender == 1;
    }

    public int getHeight() {
        return height;
    }

    public String getNickname() {
        //避免返回null
        return nickname!=null?nickname:"";
    }

    public Boolean getVerified() {
        return verified;
    }

    /**
     * Changes only this object; the caller has to save the user for the flag to persist.
     */
    public void markVerified() {
        this.verified = true;
    }
}
