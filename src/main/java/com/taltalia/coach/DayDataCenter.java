/*
 * Keeps a local SQLite copy of one user's records (steps, health, diet, water, workouts, plans)
 * and of gym reference data (gyms, coaches, schedules, rooms, notices), plus a few values in
 * default shared preferences. Everything goes through one lazily created shared instance. Most
 * writers open the database through DatabaseHelper, probe for an existing row with a SELECT, then
 * update, insert or skip, and close it again. Readers map SELECT * columns by position into model
 * objects. Most time values are divided by 1000 before storing and multiplied by 1000 when read.
 * The instance also caches the current user and a coach, and several methods rely on that cached
 * user already being set.
 */
package com.taltalia.coach;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.taltalia.storage.Clock;

/**
 * Every call takes the Android Context as an argument instead of storing it, so the only state
 * this class holds is the two preference keys, the cached user and the cached coach.
 */
public class DayDataCenter {

    /**
     * Held in a static field, so the cached user and coach below are shared by every caller that
     * goes through getInstance.
     */
    private static DayDataCenter instance;
    private final int GYM_ROOM_VERSION_CHECK_KEY = 0;
    /**
     * Used only as the default value 0 that getSavedGymRoomVersion returns for a gym with no
     * stored version.
     */
    private final int UPLOAD_DIET_CHECK_KEY = 0;
    /**
     * Cached current user. It is set by saveCurrentUser, by getCurrentUser from the saved uid, and
     * by updateUser or saveUser when the written uid matches getCurrentUid. saveSingleStep and the
     * sign-week methods call user.getUid() directly, so one of these must have run first.
     */
    private User user;
    /**
     * Prefix of the per-gym preference key: the gym id is appended, so gym 12 is stored under this
     * text followed by 12.
     */
    private final String GYM_ROOM_VERSION_CHECK_KEY_FOR_GYM_ROOM_VERSION = "DayDataCenterKeyForGymRoomVersion";
    /**
     * Preference key for the logged-in uid; 0 means no user and is what getSavedUid returns when
     * the key is absent.
     */
    private final String GYM_ROOM_VERSION_CHECK_KEY_FOR_UID = "DayDataCenterKeyForUid";
    /**
     * Coach cached by getMyCoach after its first non-null lookup; no other method in this class
     * assigns it.
     */
    private Coach myCoach;

    /**
     * Private, so getInstance is the only way to obtain the object and the caches stay in one
     * place.
     */
    private DayDataCenter() {
    }

    /**
     * Creates the instance on the first call; every later call returns that same object, with the
     * same cached user and coach.
     */
    public static DayDataCenter getInstance() {
        if (instance == null) {
            instance = new DayDataCenter();
        }
        return instance;
    }

    /**
     * Returns 0 when no uid was ever saved or after clearUid. getCurrentUser and getMyCoach treat
     * 0 as no user and skip the database.
     */
    private int getSavedUid(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(GYM_ROOM_VERSION_CHECK_KEY_FOR_UID, 0);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getSavedUid already sees the new value.
     */
    private void saveUid(int uid, Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor change = settings.edit();
        change.putInt(GYM_ROOM_VERSION_CHECK_KEY_FOR_UID, uid);
        change.apply();
    }


    /**
     * Writes one step slot for the cached user, keyed by startTime truncated to seconds. An
     * existing slot is overwritten and a missing one is inserted. The duration argument is divided
     * by 1000 like startTime, and loadSingleStep multiplies it back, so it must be passed in the
     * same unit as startTime.
     */
    public void saveSingleStep(Long startTime, int count, Long seconds, Context context) {
        Log.d("Day_DataCenter","Save Single Step To DB " + Long.toString(startTime)+" "+count);
        // The existence check runs first, and loadSingleStep closes its own readable connection
        // before the write connection below is taken. It uses the cached user's uid, not a
        // parameter.
        StepRecord stepRecord = loadSingleStep(startTime, user.getUid(),context);
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        if(stepRecord !=null){
            // Existing slot: count and duration are replaced, not added to, so callers pass the
            // slot's full totals.
            db.execSQL("UPDATE steps SET  count=?, seconds=? WHERE uid=? AND timestamp=?;",
                    new String[]{Integer.toString(count), Long.toString(seconds / 1000), Integer.toString(user.getUid()), Long.toString(startTime / 1000)});
        }else {
            ContentValues values = new ContentValues();
            values.put("uid", user.getUid());
            values.put("count", count);
            // Both values are truncated by integer division. A start of 90_500 is stored as 90 and
            // reads back as 90_000, so two starts inside the same 1000-unit span share one row.
            values.put("seconds", seconds / 1000);
            values.put("timestamp", startTime / 1000);
            db.insert("steps", null, values);
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Insert-only batch. A record whose uid and seconds timestamp already exist is skipped, so
     * unlike saveSingleStep it never changes a stored count. Each record's own user id is used,
     * not the cached user.
     */
    public void saveSteps(ArrayList<StepRecord> stepRecords,Context context){
        Log.d("Day_DataCenter","save user step to db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        for(int i=0;i<stepRecords.size();i++)
        {
            StepRecord stepRecord = stepRecords.get(i);
            // Probe by the record's timestamp in seconds and its own user id; the cursor is closed
            // on every iteration whether or not an insert happens.
            Cursor c = db.rawQuery("SELECT * FROM steps WHERE timestamp=? AND uid=?;",
                    new String[]{Long.toString(stepRecord.getStartTime() / 1000),Integer.toString(stepRecord.getUserId())});
            if (!c.moveToNext())
            {
                db.execSQL("INSERT INTO steps (uid,timestamp,count,seconds) VALUES (?, ?, ?, ?);",
                        new String[]{Integer.toString(stepRecord.getUserId()),Long.toString(stepRecord.getStartTime()/1000),Integer.toString(stepRecord.getCount()),Long.toString(stepRecord.getSeconds()/1000)});
            }
            c.close();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Returns the step row for uid at startTime, matched after truncation to seconds, or null when
     * none exists. Columns are read by position: 1 timestamp, 2 count, 3 duration, and both times
     * are multiplied back by 1000.
     */
    public StepRecord loadSingleStep(Long startTime, int uid, Context context){
        Log.d("Day_DataCenter","Load Single Step From DB");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        StepRecord stepRecord = null;
        Cursor c = db.rawQuery("SELECT * FROM steps WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid),Long.toString(startTime/ 1000)});
        if (c.moveToNext()) {
            Log.d("Day_DataCenter","update already exist item");
            Long timestamp = c.getLong(1) * 1000;
            int count = c.getInt(2);
            Long seconds = c.getLong(3) * 1000;
            stepRecord = new StepRecord(uid,timestamp,count,seconds);
        }
        c.close();
        // Readers that open with getReadableDatabase close the connection directly, while writers
        // release it through DatabaseHelper.closeDatabase.
        db.close();
        return stepRecord;
    }
    /**
     * Half-open range in seconds: with startTime 0 and endTime 86_400_000, rows with 0 <=
     * timestamp < 86_400 match. A step started at 86_400_500 is stored as 86_400 and falls
     * outside.
     */
    public ArrayList<StepRecord> loadSteps(Long startTime,Long endTime,int uid, Context context){
        Log.d("Day_DataCenter","load steps from db");
        ArrayList<StepRecord> stepRecords = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM steps WHERE uid=? AND timestamp>=? AND timestamp<?;",
                new String[]{Integer.toString(uid),Long.toString(startTime / 1000),Long.toString(endTime/1000)});
        while (c.moveToNext()) {
            int id = c.getInt(0);
            Long timestamp = c.getLong(1) * 1000;
            int count = c.getInt(2);
            Long seconds = c.getLong(3) * 1000;
            StepRecord stepRecord = new StepRecord(id, timestamp, count, seconds);
            stepRecords.add(stepRecord);
        }
        c.close();
        db.close();
        return stepRecords;
    }

    /**
     * Writes the profile columns only when no row exists or isProfileEqual reports a difference.
     * The values built here leave out photoUri and photoPath, so an update keeps the stored photo
     * columns and an insert leaves them at the column default. saveUser is the path that writes
     * photos.
     */
    public void updateUser(User newUser, Context context) {
        User user = loadUser(newUser.getUid(), context);
        // A null from loadUser also covers a database error inside it, so an error there leads to
        // a write attempt rather than a skip.
        if (user != null && user.isProfileEqual(newUser)) {
            Log.d("Day_DataCenter","user not changed, ignore " + newUser.getUid());
            return;
        }
        Log.d("Day_DataCenter","saving user data to db " + newUser.getUid());
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        // A second lookup on the write connection decides update versus insert; the loadUser call
        // above has already closed its own connection.
        Cursor c = db.rawQuery("SELECT * FROM user WHERE uid=?;",
                new String[]{Integer.toString(newUser.getUid())});

        ContentValues values = new ContentValues();
        values.put("uid", newUser.getUid());
        values.put("phone", newUser.getPhone());
        values.put("verified", newUser.getVerified());
        values.put("tsBirthday", newUser.getBirthday());
        values.put("ismale", newUser.getGender());
        values.put("height", newUser.getHeight());
        values.put("nickname", newUser.getNickname());
        values.put("occupation", newUser.getOccupation());
        values.put("target", newUser.getTarget());
        values.put("targetAddition", newUser.getTargetAddition());
        values.put("idCard", newUser.getIdCard());
        if (c.moveToNext()) { //update exist item
            Log.d("Day_DataCenter","update the user " + newUser.getUid());
            db.update("user", values, "uid=?", new String[]{Integer.toString(newUser.getUid())});
        } else { // insert new item
            Log.d("Day_DataCenter", "enter insert user");
            db.insert("user", null, values);
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();

        // The cache is refreshed only when the written uid equals getCurrentUid, so saving another
        // user's profile never replaces the cached user.
        if (newUser.getUid() == getCurrentUid(context)) {
            this.user = newUser;
        }

    }
    /**
     * Prefers the cached user. With no cache it returns the saved preference uid, 0 when none, and
     * it never reads the database.
     */
    public int getCurrentUid(Context context) {
        if (this.user == null) return getSavedUid(context);
        return this.user.getUid();
    }
    /**
     * Makes user the current user. The preference is rewritten only when the uid differs, then the
     * cache is set, then the row is persisted through saveUser. Because the cache is set first,
     * saveUser's own cache check sees a matching uid and keeps this same object.
     */
    public void saveCurrentUser(User user, Context context) {
        if (getSavedUid(context) != user.getUid()) {
            saveUid(user.getUid(), context);
        }
        this.user = user;
        saveUser(user,context);
    }

    /**
     * Returns the cached user or restores it from the database through the saved uid. A saved uid
     * of 0 skips the query and returns null. A nonzero uid with no user row also returns null. In
     * both cases the cache stays empty, so the next call tries again.
     */
    public User getCurrentUser(Context context) {
        if (this.user != null) return this.user;
        int currentUid = getSavedUid(context);

        Log.d("Day_DataCenter",String.format("uid is:%d", currentUid));
        if (currentUid != 0) {
            this.user = loadUser(currentUid,context);
        }
        return this.user;
    }
    /**
     * Resets only the saved uid to 0. The cached user field is left as is, so getCurrentUid and
     * getCurrentUser keep returning it while this instance holds it.
     */
    public void clearUid(Context context) {
        saveUid(0,context);
    }
    /**
     * Returns the user row mapped by readUser, or null. An SQLiteException is printed and also
     * gives null, so a failure looks the same as a missing row. The finally block releases the
     * connection on both paths.
     */
    public User loadUser(int uid, Context context) {
        Log.d("Day_DataCenter",  "loading user profile data from db");
        User user = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
            Cursor c = db.rawQuery("SELECT * FROM user WHERE uid=?", new String[]{Integer.toString(uid)});
            if (c.moveToFirst()) {
                user = readUser(c);
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            e.getMessage();
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }

        return user;
    }

    /**
     * Full-row save. It skips the write when isEquivalentTo matches the stored user, otherwise
     * upserts through saveUserRow including the photo columns, then refreshes the cache if this is
     * the current user.
     */
    public void saveUser(User user, Context context) {
        User existedUser = loadUser(user.getUid(), context);
        if (existedUser != null && existedUser.isEquivalentTo(user)) {
            Log.d("Day_DataCenter", "user not changed, ignore " + user.getUid());
            return;
        }
        Log.d("Day_DataCenter", "saving user data to db " + user.getUid());
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        // saveUserRow neither opens nor closes the database, so the connection is obtained before
        // it and released right after.
        saveUserRow(db, user);
        DatabaseHelper.getInstance(context).closeDatabase();
        if (user.getUid() == getCurrentUid(context)) {
            this.user = user;
        }
    }

    /**
     * Maps a cursor already positioned on a user row by column index 0 to 12, so it depends on the
     * table's physical column order and not on column names. Column 2 becomes true for any nonzero
     * value. Columns 10 and 11 are passed as the head portrait URI and path.
     */
    public User readUser(Cursor c) {
        int uid = c.getInt(0);
        String phone = c.getString(1);
        Boolean verified = c.getInt(2) != 0;
        Long tsBirthday = c.getLong(3);
        int ismale = c.getInt(4);
        int height = c.getInt(5);
        String nickname = c.getString(6);
        int occup = c.getInt(7);
        int target = c.getInt(8);
        String targetAddition = c.getString(9);
        String headPortraitUri = c.getString(10);
        String headPortraitPath = c.getString(11);
        String idCard = c.getString(12);
        User user = new User(uid, phone, verified, tsBirthday, ismale, height, nickname, occup, target, targetAddition, headPortraitUri, headPortraitPath, idCard);
        return user;
    }



    /**
     * Upserts one user row on a connection the caller owns and leaves that connection open. The
     * existence SELECT on uid decides between update and insert, and it closes its cursor before
     * returning.
     */
    public void saveUserRow(SQLiteDatabase db, User user) {
        Cursor c = db.rawQuery("SELECT * FROM user WHERE uid=?;",
                new String[]{Integer.toString(user.getUid())});

        ContentValues values = new ContentValues();
        values.put("uid", user.getUid());
        values.put("phone", user.getPhone());
        values.put("verified", user.getVerified());
        values.put("tsBirthday", user.getBirthday());
        values.put("ismale", user.getGender());
        values.put("height", user.getHeight());
        values.put("nickname", user.getNickname());
        values.put("occupation", user.getOccupation());
        values.put("target", user.getTarget());
        values.put("targetAddition", user.getTargetAddition());
        values.put("photoUri", user.getImg());
        values.put("photoPath", user.getImagePath());
        values.put("idCard", user.getIdCard());
        if (c.moveToNext()) { //update exist item
            Log.d("Day_DataCenter", "update the user " + user.getUid());
            db.update("user", values, "uid=?", new String[]{Integer.toString(user.getUid())});

        } else { // insert new item
            Log.d("Day_DataCenter", "enter insert user");
            db.insert("user", null, values);
        }
        c.close();
    }

    /**
     * Skips the write when loadGym returns a gym that isSameAs reports equal. loadGym closes its
     * own connection before this method takes the write one.
     */
    public void saveGym(Gym gym, Context context) {
        Gym g = loadGym(gym.getId(), context);
        if (g != null && g.isSameAs(gym)) {
            Log.d("Day_DataCenter","gym not changed, ignore " + gym.getId());
            return;
        }
        Log.d("Day_DataCenter","saving gym data to db " +  gym.getId());
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM gyms WHERE gid=?;", new String[]{Integer.toString(gym.getId())});

        ContentValues values = new ContentValues();
        values.put("gid", gym.getId());
        values.put("name", gym.getName());
        values.put("name_en", gym.getNameEn());
        values.put("logo_uri", gym.getLogo());
        values.put("logo_path", gym.getLogoPath());
        values.put("image_uri", gym.getImg());
        values.put("image_path", gym.getImgPath());
        values.put("video_uri", gym.getVideo());
        values.put("location", gym.getLocation());
        values.put("tel", gym.getTel());
        values.put("info", gym.getInfo());
        // Opening and closing times are stored in seconds and loadGym multiplies them back. For
        // example, 36_000_000 is stored as 36_000.
        values.put("open_time", gym.getOpenTime() / 1000);
        values.put("close_time", gym.getCloseTime() / 1000);
        values.put("lat", gym.getLat());
        values.put("lon", gym.getLon());
        if (c.moveToNext()) { //update exist item
            Log.d("Day_DataCenter","update gym " + gym.getId());
            db.update("gyms", values, "gid=?", new String[]{Integer.toString(gym.getId())});

        } else { // insert new item
            Log.d("Day_DataCenter","enter insert gym");
            db.insert("gyms", null, values);
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();

    }

    /**
     * Rebuilds a Gym from columns 1 to 14 in order and uses the gymId argument as the id. Times
     * are multiplied by 1000, and lat and lon are read with getInt. A caught SQLiteException
     * returns null, the same as a missing row.
     */
    public Gym loadGym(int gymId, Context context) {
        Log.d("Day_DataCenter",  "loading gym profile data from db");
        Gym gym = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
            Cursor c = db.rawQuery("SELECT * FROM gyms WHERE gid=?", new String[]{Integer.toString(gymId)});

            if (c.moveToFirst()) {
                String name = c.getString(1);
                String nameEn = c.getString(2);
                String logo = c.getString(3);
                String logoPath = c.getString(4);
                String img = c.getString(5);
                String imgPath = c.getString(6);
                String video = c.getString(7);
                String location = c.getString(8);
                String tel = c.getString(9);
                String info = c.getString(10);
                Long openTime = c.getLong(11) * 1000;
                Long closeTime = c.getLong(12) * 1000;
                int lat = c.getInt(13);
                int lon = c.getInt(14);
                gym = new Gym(gymId, name, nameEn, logo, logoPath, img, imgPath, video, location, tel, info, openTime, closeTime, lat, lon);
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            e.getMessage();
        } finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }

        return gym;
    }

    /**
     * All coaches stored under this gym id, in the order SQLite returns them. The list is empty
     * when there are none.
     */
    public ArrayList<Coach> loadCoaches(int gymID, Context context){
        ArrayList<Coach> coaches = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM coaches WHERE gid=?;",
                new String[]{Integer.toString(gymID)});
        while (c.moveToNext()) {
            Coach coach = readCoach(c);
            coaches.add(coach);
        }
        c.close();
        db.close();
        return coaches;
    }

    /**
     * Two-step lookup. The coach_my_coach row for uid and gym gives the chosen coach id from
     * column 2, then that coach's row is read. It returns null when no choice is stored or when
     * the chosen coach has no row in coaches.
     */
    public Coach loadMyCoach(int gymId, int uid, Context context) {
        Log.d("Day_DataCenter", "loading my coach locally");
        Coach coach = null;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM coach_my_coach WHERE uid=? AND gid=?;",
                new String[]{Integer.toString(uid),Integer.toString(gymId)});
        int coachId = 0;
        if (c.moveToNext()) {
            coachId = c.getInt(2);
            c.close();
        } else {
            db.close();
            return null;
        }
        // The Coach below is built with the gymId argument instead of the row's column 1.
        c = db.rawQuery("SELECT * FROM coaches WHERE id=?;",
                new String[]{Integer.toString(coachId)});
        if (c.moveToNext()) {
            int cid = c.getInt(0);
            String name = c.getString(2);
            String phone = c.getString(3);
            String title = c.getString(4);
            String info = c.getString(5);
            String imgUrl = c.getString(6);
            String imgPath = c.getString(7);
            String headUrl = c.getString(8);
            String headPath = c.getString(9);
            coach = new Coach(cid, gymId, name, phone, title, info, imgUrl, imgPath, headUrl, headPath);
            c.close();
        }
        db.close();
        return coach;
    }

    /**
     * Column-position mapping shared by loadCoaches, loadCoach and loadStarCoaches: 0 id, 1 gym
     * id, 2 name, 3 phone, 4 title, 5 info, 6 and 7 image URI and path, 8 and 9 head URI and path.
     */
    private Coach readCoach(Cursor c) {
        int id = c.getInt(0);
        int gymId = c.getInt(1);
        String name = c.getString(2);
        String phone = c.getString(3);
        String title = c.getString(4);
        String info = c.getString(5);
        String imgUrl = c.getString(6);
        String imgPath = c.getString(7);
        String headUrl = c.getString(8);
        String headPath = c.getString(9);
        return new Coach(id,gymId,name,phone,title,info,imgUrl,imgPath,headUrl,headPath);
    }

    /**
     * Lazy cache. A saved uid of 0 skips the lookup, and a null result is not kept, so later calls
     * query again until a coach is found. Once set, the cached coach is returned without touching
     * the database.
     */
    public Coach getMyCoach(Context context){
        if(this.myCoach == null){
            int currentUid = getSavedUid(context);
            Log.d("Day_DataCenter",String.format("uid is:%d", currentUid));
            if (currentUid != 0) {
                this.myCoach = loadCoach(currentUid, context);
            }
        }
        return this.myCoach;
    }
    /**
     * Single coach by id, or null when absent.
     */
    public Coach loadCoach(int id, Context context){
        Coach coach = null;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM coaches WHERE id=?;",
                new String[]{Integer.toString(id)});
        if (c.moveToNext()) {
            coach = readCoach(c);
        }
        c.close();
        db.close();
        return coach;
    }

    /**
     * Upserts a try record by its own id. Unlike most tables here, both timestamps are stored
     * exactly as given, without dividing by 1000, and loadTry reads them back unscaled, so they
     * keep the caller's unit.
     */
    void saveTry(TryRecord tryRecord, Context context) {
        Log.d("Day_DataCenter", "save try");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM try_item WHERE id=?;",
                new String[]{Integer.toString(tryRecord.getId())});
        if (c.moveToNext()) {
            db.execSQL("UPDATE try_item SET uid=?,gid=?,cid=?,timestamp=?,try_timestamp=?WHERE id=?;"
                    , new String[]{Integer.toString(tryRecord.getUid()), Integer.toString(tryRecord.getGid()), Integer.toString(tryRecord.getCid()), Long.toString(tryRecord.getTimestamp()), Long.toString(tryRecord.getTryTimestamp()) , Integer.toString(tryRecord.getId())});
        } else {
            db.execSQL("INSERT INTO try_item (id,uid,gid,cid,timestamp,try_timestamp) VALUES (?,?,?,?,?,?);",
                    new String[]{Integer.toString(tryRecord.getId()), Integer.toString(tryRecord.getUid()), Integer.toString(tryRecord.getGid()), Integer.toString(tryRecord.getCid()), Long.toString(tryRecord.getTimestamp()), Long.toString(tryRecord.getTryTimestamp())});

        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Returns the first try row for this uid and gym, or null. Column 3 is the coach id, 4 the
     * timestamp and 5 the try timestamp. Each branch closes the cursor and releases the connection
     * before returning.
     */
    TryRecord loadTry(int uid, int gid, Context context) {
        Log.d("Day_DataCenter", "load local try");

        TryRecord tryRecord = null;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM try_item WHERE uid=? AND gid=?;",
                new String[]{Integer.toString(uid),Integer.toString(gid)});
        if (c.moveToNext()) {
            int id = c.getInt(0);
            int cid = c.getInt(3);
            long timestamp = c.getLong(4);
            long trytimestamp = c.getLong(5);
            tryRecord = new TryRecord(id, uid, gid, cid, timestamp, trytimestamp);
            c.close();
            DatabaseHelper.getInstance(context).closeDatabase();
            return tryRecord;
        } else {
            c.close();
            DatabaseHelper.getInstance(context).closeDatabase();
            return null;
        }
    }

    /**
     * Upserts a single coach by id. Neither statement sets the phone column, so an update keeps
     * the stored phone and an insert leaves it at the column default. saveCoaches is the writer
     * that stores phone.
     */
    public void saveCoach(Coach coach, Context context){
        Log.d("Day_DataCenter","saving coach " + Integer.toString(coach.getCoachId()));
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM coaches WHERE id=?;",
                new String[]{Integer.toString(coach.getCoachId())});
        if (c.moveToNext()) {
            db.execSQL("UPDATE coaches SET gid=?, name=?, title=?, info=?, image_uri=?, image_path=?, head_uri=?, head_path=? WHERE id =?;"
                    , new String[]{Integer.toString(coach.getGymId()), coach.getName(), coach.getTitle()
                            , coach.getInfo(), coach.getImgUrl(), coach.getImgPath(), coach.getHeadUrl(), coach.getHeadPath()
                            , Integer.toString(coach.getCoachId())});
        } else {
            db.execSQL("INSERT INTO coaches (id, gid,name,title,info,image_uri,image_path,head_uri,head_path) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);",
                    new String[]{Integer.toString(coach.getCoachId()), Integer.toString(coach.getGymId()), coach.getName()
                            , coach.getTitle(), coach.getInfo(), coach.getImgUrl(), coach.getImgPath(), coach.getHeadUrl(), coach.getHeadPath()});
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Replaces the gym's coach list: every row with this gid is deleted, then each coach is
     * inserted. Rows use each coach's own getGymId, so a coach carrying a different gym id is
     * stored under that gym and is not removed by a later call for gid.
     */
    public void saveCoaches(int gid, ArrayList<Coach> coaches, Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        db.execSQL("DELETE FROM coaches WHERE gid=?;",
                new String[]{Integer.toString(gid)});
        for (int i = 0; i < coaches.size(); i++) {
            Coach coach = coaches.get(i);
            db.execSQL("INSERT INTO coaches (id, gid,name,phone,title,info,image_uri,image_path,head_uri,head_path) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                    new String[]{Integer.toString(coach.getCoachId()), Integer.toString(coach.getGymId()), coach.getName(),coach.getPhone()
                            , coach.getTitle(), coach.getInfo(), coach.getImgUrl(), coach.getImgPath(), coach.getHeadUrl(), coach.getHeadPath()});
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Keeps one chosen coach per user and gym, keyed by uid and the coach's own gym id. An
     * existing row is rewritten only when its column 2 coach id differs from this coach.
     */
    public void saveMyCoach(int uid, Coach coach,Context context){
        Log.d("Day_DataCenter","save my coach to db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM coach_my_coach WHERE uid=? AND gid=?;",
                new String[]{Integer.toString(uid),Integer.toString(coach.getGymId())});


        if (c.moveToNext()) { //update exist
            if(c.getInt(2) != coach.getCoachId()){
                db.execSQL("UPDATE coach_my_coach SET cid=? WHERE gid=? AND uid=?;",
                    new String[]{Integer.toString(coach.getCoachId()),Integer.toString(coach.getGymId()), Integer.toString(uid)});
            }

        } else { // insert data didn't exist
            db.execSQL("INSERT INTO coach_my_coach (gid,uid,cid) VALUES (?, ?, ?);",
                    new String[]{Integer.toString(coach.getGymId()), Integer.toString(uid), Integer.toString(coach.getCoachId())});
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }


    /**
     * Removes the user's chosen coach for one gym. loadMyCoach then returns null for that pair.
     */
    public void removeMyCoach(int uid,int gid, Context context){
        Log.d("Day_DataCenter","remove my coach from db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        db.execSQL("DELETE FROM coach_my_coach WHERE uid=? AND gid=?;",
                new String[]{Integer.toString(uid),Integer.toString(gid)});
        DatabaseHelper.getInstance(context).closeDatabase();
    }


    /**
     * Insert-only merge keyed by location id and gid. An existing location is left unchanged, so a
     * renamed location keeps its stored name, and locations missing from the list are never
     * removed.
     */
    public void saveScheduleLocations(int gid, ArrayList<GymRef> gymRefs, Context context) {
        Log.d("Day_DataCenter","save schedule locations to db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        for (int i = 0; i < gymRefs.size(); i++) {
            GymRef ref = gymRefs.get(i);
            Cursor c = db.rawQuery("SELECT * FROM schedule_locations WHERE id=? AND gid=?;",
                    new String[]{Integer.toString(ref.getId()),Integer.toString(gid)});
            if (c.moveToNext()) {
                c.close();
            } else {
                db.execSQL("INSERT INTO schedule_locations (id,gid,name) VALUES (?, ?, ?);",
                        new String[]{Integer.toString(ref.getId()), Integer.toString(gid), ref.getName()});
            }
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * The list's first entry decides the behaviour. If that entry's id is unknown for this gym, or
     * the list is empty, the gym's whole schedule is treated as new and deleted before inserting.
     * Otherwise existing rows are kept and only missing ids are added.
     */
    public void saveSchedules(int gid, ArrayList<GymCourse> schedules, Context context) {
        Log.d("Day_DataCenter","save schedules to db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM schedules WHERE id=? AND gid=?;",
                new String[]{schedules.isEmpty() ? "" : Integer.toString(schedules.get(0).getId()),Integer.toString(gid)});
        if (!c.moveToNext()) {
            Log.d("Day_DataCenter", "got new schedule, remove old ones");
            db.execSQL("DELETE FROM schedules WHERE gid=?;", new String[]{Integer.toString(gid)});
        }
        // After the possible wipe, each schedule is inserted only when its id and gid row is
        // absent. Kept rows are not updated, so a changed name or time for an id that already
        // exists stays as stored. Start and end times are stored in seconds.
        for (int i = 0; i < schedules.size(); i++) {
            GymCourse schedule = schedules.get(i);
            c = db.rawQuery("SELECT * FROM schedules WHERE id=? AND gid=?;",
                    new String[]{Integer.toString(schedule.getId()),Integer.toString(gid)});
            if (!c.moveToNext()) {
                db.execSQL("INSERT INTO schedules (id,gid,name, name_en, level, lid,cname,start_time,end_time,day) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                        new String[]{Integer.toString(schedule.getId()), Integer.toString(gid),schedule.getName(),schedule.getNameEn()
                                ,Integer.toString(schedule.getLevel()),Integer.toString(schedule.getLid()),schedule.getCname()
                                ,Long.toString(schedule.getStartTime()/1000),Long.toString(schedule.getEndTime()/1000),Integer.toString(schedule.getDay())});
            }
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * All schedules for the gym. Columns 7 and 8 are multiplied by 1000 back into start and end
     * times, column 9 is the day, and the gid argument fills the gym field.
     */
    public ArrayList<GymCourse> loadSchedules(int gid, Context context){
        ArrayList<GymCourse> schedules = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM schedules WHERE gid=?;",
                new String[]{Integer.toString(gid)});
        while (c.moveToNext()){
            int id = c.getInt(0);
            String name = c.getString(2);
            String nameEn = c.getString(3);
            int level = c.getInt(4);
            int lid = c.getInt(5);
            String cname = c.getString(6);
            Long startTime = c.getLong(7)*1000;
            Long endTime = c.getLong(8)*1000;
            int day = c.getInt(9);
            GymCourse schedule = new GymCourse(id, gid, name, nameEn, level, lid, cname, startTime, endTime, day);
            schedules.add(schedule);
        }
        c.close();
        db.close();
        return schedules;
    }

    /**
     * All schedule locations for the gym, read from column 0 id and column 2 name.
     */
    public ArrayList<GymRef> loadScheduleLocations(int gid, Context context){
        ArrayList<GymRef> gymRefs = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM schedule_locations WHERE gid=?;",
                new String[]{Integer.toString(gid)});
        while (c.moveToNext()){
            int id = c.getInt(0);
            String name = c.getString(2);
            GymRef ref = new GymRef(id, gid, name);
            gymRefs.add(ref);
        }
        c.close();
        db.close();
        return gymRefs;
    }

    /**
     * Replaces the gym's star list with coach ids only. The coach details must be in the coaches
     * table through saveCoaches or saveCoach, because loadStarCoaches looks each id up there and
     * drops ids that have no coach row.
     */
    public void saveStarCoaches(int gid, ArrayList<Coach> coaches,Context context){
        Log.d("Day_DataCenter","saving star coaches");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        db.execSQL("DELETE FROM star_coaches WHERE gid=?;",
                new String[]{Integer.toString(gid)});
        for(int i=0;i<coaches.size();i++){
            db.execSQL("INSERT INTO star_coaches (id, gid) VALUES (?, ?);",
                    new String[]{Integer.toString(coaches.get(i).getCoachId()),Integer.toString(gid)});
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Column 0 of each star row is the coach id. Coaches come back in the order of the star rows,
     * and each one is read with readCoach.
     */
    public ArrayList<Coach> loadStarCoaches(int gid,Context context){
        Log.d("Day_DataCenter","loading star coaches from db");
        ArrayList<Coach> coaches = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor s = db.rawQuery("SELECT * from star_coaches WHERE gid=?;",
                new String[]{Integer.toString(gid)});
        while (s.moveToNext()){
            int coachId = s.getInt(0);
            // Read on the same open database: loadCoach would close it under the outer cursor.
            Cursor c = db.rawQuery("SELECT * FROM coaches WHERE id=?;", new String[]{Integer.toString(coachId)});
            if(c.moveToNext()){
                coaches.add(readCoach(c));
            }
            c.close();
        }
        s.close();
        db.close();
        return coaches;
    }

    /**
     * One version per gym: it updates the existing row or inserts a new one.
     */
    public void saveCoachVersion(int gid, int version,Context context){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM coach_version WHERE gid=?;",
                new String[]{Integer.toString(gid)});
        if(c.moveToNext()){
            db.execSQL("UPDATE coach_version SET version=? WHERE gid=?;",
                    new String[]{Integer.toString(version),Integer.toString(gid)});
        }else {
            db.execSQL("INSERT INTO coach_version (gid,version) VALUES (?, ?);",
                    new String[]{Integer.toString(gid),Integer.toString(version)});
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Returns 0 when no version is stored, so an explicitly saved version 0 and a missing version
     * look the same to callers.
     */
    public int loadCoachVersion(int gid, Context context){
        Log.d("Day_DataCenter","loading coach version from db");
        int version = 0;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM coach_version WHERE gid=?",
                new String[]{Integer.toString(gid)});
        if(c.moveToFirst()){
            version = c.getInt(1);
        }
        c.close();
        db.close();
        return version;
    }


    /**
     * Promotes records into health_record, keyed by getId as uid and time in seconds. For each
     * record not already saved, it removes the matching unsaved header, inserts the saved header
     * with getName in the device column, and rewrites the items. Records already saved are skipped
     * completely, including their attributes.
     */
    public void saveHealthRecords(ArrayList<HealthRecord> records, Context context) {
        Log.d("Day_DataCenter", "save saved to db with health record array");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        try {
            for (int i = 0; i < records.size(); i++) {
                HealthRecord pack = records.get(i);
                Cursor c = db.rawQuery("SELECT * FROM health_record WHERE uid=? AND timestamp=?;",
                        new String[]{Integer.toString(pack.getId()), Long.toString(pack.getTime() / 1000)});
                if (c.moveToNext()) {
                    c.close();
                } else {
                    c.close();
                    // The item table is keyed only by uid and timestamp and is shared with unsaved
                    // headers, so items left by saveUnsavedHealthRecord are cleared and then
                    // rewritten from this record's attributes.
                    db.execSQL("DELETE FROM health_record_unsaved WHERE uid=? AND timestamp=?;",
                            new String[]{Integer.toString(pack.getId()), Long.toString(pack.getTime() / 1000)});
                    db.execSQL("INSERT INTO health_record (uid, devMac, timestamp) VALUES (?, ?, ?);",
                            new String[]{Integer.toString(pack.getId()), pack.getName(), Long.toString(pack.getTime() / 1000)});
                    db.execSQL("DELETE FROM health_record_item WHERE uid=? AND timestamp=?;",
                            new String[]{Integer.toString(pack.getId()), Long.toString(pack.getTime() / 1000)});
                    JSONArray attrs = pack.getAttributes();
                    for (int j = 0; j < attrs.length(); j++) {
                        JSONObject attr = attrs.getJSONObject(j);
                        // Each attribute needs string type and value keys. A missing key throws
                        // JSONException, which ends the loop for all later records, and the
                        // connection is still released after the catch.
                        db.execSQL("INSERT INTO health_record_item(uid, timestamp, type, value) VALUES (?, ?, ?, ?);",
                                new String[]{Integer.toString(pack.getId()), Long.toString(pack.getTime() / 1000), attr.getString("type"), attr.getString("value")});
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DatabaseHelper.getInstance(context).closeDatabase();


    }


    /**
     * Replaces the gym's rooms: every row for gymid is deleted, then each room is inserted under
     * the gymid argument.
     */
    public void saveGymRooms(int gymid, ArrayList<GymRoom> rooms, Context context) {
        Log.d("Day_DataCenter", "save Gym Rooms to db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        db.execSQL("DELETE FROM gymRooms WHERE gid=?;", new String[]{Integer.toString(gymid)});
        for (int i = 0; i < rooms.size(); i++) {
            GymRoom room = rooms.get(i);
            db.execSQL("INSERT INTO gymRooms (id, gid,name,info,image_uri,image_path) VALUES (?, ?, ?, ?, ?, ?);",
                    new String[]{Integer.toString(room.getId()), Integer.toString(gymid), room.getName(), room.getInfo(), room.getImg(), room.getImgPath()});
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * All rooms for the gym, read from column 0 id and columns 2 to 5 name, info, image URI and
     * image path.
     */
    public ArrayList<GymRoom> loadGymRooms(int gymid, Context context) {
        Log.d("Day_DataCenter", "Load Gym Rooms from db");
        ArrayList<GymRoom> gymRooms = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM gymRooms WHERE gid=?;",
                new String[]{Integer.toString(gymid)});
        while (c.moveToNext()) {
            int id = c.getInt(0);
            String name = c.getString(2);
            String info = c.getString(3);
            String img = c.getString(4);
            String path = c.getString(5);
            GymRoom gymRoom = new GymRoom(id, gymid, name, info, img, path);
            gymRooms.add(gymRoom);
        }
        c.close();
        db.close();
        return gymRooms;

    }

    /**
     * The gym room version lives in default shared preferences, not in the database, one per gym.
     */
    public void saveGymRoomVersion(int gymid, int version, Context context) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor change = settings.edit();
        change.putInt(GYM_ROOM_VERSION_CHECK_KEY_FOR_GYM_ROOM_VERSION + gymid, version);
        change.apply();
    }

    /**
     * Reads the per-gym key written by saveGymRoomVersion and returns 0 for a gym that was never
     * saved.
     */
    public int getSavedGymRoomVersion(int gymid, Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(GYM_ROOM_VERSION_CHECK_KEY_FOR_GYM_ROOM_VERSION + gymid, UPLOAD_DIET_CHECK_KEY);
    }

    /**
     * One selected gym per user: the existing row's gid is replaced, otherwise a row is inserted.
     */
    void saveSelectedGym(int uid, int gymid, Context context) {
        Log.d("Day_DataCenter", "save selected gym");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM gym_selected WHERE uid=?;", new String[]{Integer.toString(uid)});
        if (c.moveToNext()) {
            db.execSQL("UPDATE gym_selected SET gid=? WHERE uid=?;", new String[]{Integer.toString(gymid), Integer.toString(uid)});
        } else {
            db.execSQL("INSERT INTO gym_selected (uid,gid) VALUES (?,?);", new String[]{Integer.toString(uid), Integer.toString(gymid)});
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Returns the selected gym from column 1, or -1 when the user has none. Each branch releases
     * the connection itself before returning.
     */
    int loadSelectedGym(int uid, Context context) {
        Log.d("Day_DataCenter", "load selected gym");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM gym_selected WHERE uid=?;", new String[]{Integer.toString(uid)});
        if (c.moveToNext()) {
            int gid = c.getInt(1);
            c.close();
            DatabaseHelper.getInstance(context).closeDatabase();
            return gid;
        } else {
            c.close();
            DatabaseHelper.getInstance(context).closeDatabase();
            return -1;
        }
    }

    /**
     * Full replace per record. The header is inserted if missing, then all items and photos are
     * deleted and reinserted from the record. Unlike saveDietRecord, entries missing from the
     * record are removed, and an empty list clears them.
     */
    public void saveDietRecords(ArrayList<DietRecord> dietRecords, Context context) {
        Log.d("Day_DataCenter", "save saved to db with diet record");

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        for (DietRecord dr : dietRecords) {
            Cursor c = db.rawQuery("SELECT * FROM diet_record WHERE uid=?  AND tid=? AND timestamp=?;",
                    new String[]{Integer.toString(dr.getUid()), Integer.toString(dr.getTid()), Long.toString(dr.getTimestamp() / 1000)});
            if (c.moveToNext()) {
                c.close();
            } else {
                c.close();
                db.execSQL("INSERT INTO diet_record (uid, tid, timestamp) VALUES (?, ?, ?);",
                        new String[]{Integer.toString(dr.getUid()), Integer.toString(dr.getTid()), Long.toString(dr.getTimestamp() / 1000)});
            }

            ArrayList<ItemCount> items = dr.getItems();
            // The delete runs even when the header already existed, so the record's item list in
            // the database ends up exactly as the list in dr.
            db.execSQL("DELETE FROM diet_record_item WHERE uid=? AND tid=? AND timestamp=?",
                    new String[]{Integer.toString(dr.getUid()), Integer.toString(dr.getTid()), Long.toString(dr.getTimestamp() / 1000)});
            for (ItemCount item : items) {
                db.execSQL("INSERT INTO diet_record_item(uid, tid, timestamp, fid, count) VALUES (?, ?, ?, ?, ?);",
                        new String[]{Integer.toString(dr.getUid()), Integer.toString(dr.getTid()), Long.toString(dr.getTimestamp() / 1000), Integer.toString(item.getFid()), Integer.toString(item.getCount())});
            }

            ArrayList<DietPhoto> photos = dr.getPhotos();
            db.execSQL("DELETE FROM diet_record_photo WHERE uid=? AND tid=? AND timestamp=?",
                    new String[]{Integer.toString(dr.getUid()), Integer.toString(dr.getTid()), Long.toString(dr.getTimestamp() / 1000)});
            for (DietPhoto photo : photos) {
                db.execSQL("INSERT INTO diet_record_photo(uid, tid, timestamp, image_uri, image_path) VALUES (?, ?, ?, ?, ?);",
                        new String[]{Integer.toString(dr.getUid()), Integer.toString(dr.getTid()), Long.toString(dr.getTimestamp() / 1000), photo.getImageName(), photo.getImagePath()});
            }
        }
        DatabaseHelper.getInstance(context).closeDatabase();

    }

    /**
     * Upsert per uid and second: an existing row's value is overwritten, not summed. Entries at
     * 10_200 and 10_700 both map to second 10, so the later one in the list replaces the earlier.
     */
    public void saveWater(ArrayList<WaterRecord> waters, Context context){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        for(int i=0;i<waters.size();i++){
            WaterRecord water= waters.get(i);
            Cursor c = db.rawQuery("SELECT * FROM water_records WHERE uid=? AND timestamp=?;",
                    new String[]{Integer.toString(water.getUserId()),Long.toString(water.getTimestamp()/1000)});
            if(c.moveToNext()){
                db.execSQL("UPDATE water_records SET value =? WHERE uid=? AND timestamp =?;",
                        new String[]{Integer.toString(water.getValue()),Integer.toString(water.getUserId()),Long.toString(water.getTimestamp()/1000)});

            }else {
                db.execSQL("INSERT INTO water_records (uid, value,timestamp) VALUES (?, ?, ?);",
                        new String[]{Integer.toString(water.getUserId()), Integer.toString(water.getValue()),Long.toString(water.getTimestamp()/1000)});
            }
            c.close();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Adds one photo to the record identified by uid, tid and startTime. If needed it first
     * creates an empty header so loadDietRecord can find the record. A photo is matched by image
     * name only, so an existing name keeps its stored path.
     */
    public void saveDietPhoto(DietPhoto newItem, int uid, Long startTime, int tid, Context context){
        Log.d("Day_DataCenter", "saved diet record photo from db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM diet_record WHERE uid=?  AND tid=? AND timestamp=?;",
                new String[]{Integer.toString(uid),Integer.toString(tid),Long.toString(startTime/1000)});
        if(!c.moveToNext()){
            db.execSQL("INSERT INTO diet_record (uid, tid, timestamp) VALUES (?, ?, ?);",
                    new String[]{Integer.toString(uid),Integer.toString(tid),Long.toString(startTime/1000)});
        }
        c.close();
        c = db.rawQuery("SELECT * FROM diet_record_photo WHERE uid=? AND tid=? AND timestamp=? AND image_uri=?;",
                new String[]{Integer.toString(uid),Integer.toString(tid),Long.toString(startTime/1000),newItem.getImageName()});
        if(!c.moveToNext()){
            db.execSQL("INSERT INTO diet_record_photo(uid, tid, timestamp, image_uri, image_path) VALUES (?, ?, ?, ?, ?);",
                    new String[]{Integer.toString(uid),Integer.toString(tid),Long.toString(startTime/1000),newItem.getImageName(),newItem.getImagePath()});
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * The uid comes from getCurrentUid, so it uses the cached user or, without one, the saved
     * preference uid.
     */
    public void deleteDietPhoto(Long startTime, int tid, String name, Context context) {
        int uid = getCurrentUid(context);
        Log.d("Day_DataCenter", "delete saved diet record photo from db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        db.execSQL("DELETE FROM diet_record_photo WHERE uid=? AND tid=? AND timestamp=? AND image_uri=?;",
                new String[]{Integer.toString(uid), Integer.toString(tid), Long.toString(startTime / 1000), name});

        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Removes one food entry from the current user's record. The header and photos stay, and so
     * does an empty header.
     */
    public void deleteDietItem(Long startTime, int tid, int fid, Context context) {
        int uid = getCurrentUid(context);
        Log.d("Day_DataCenter", "delete saved diet record item from db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        db.execSQL("DELETE FROM diet_record_item WHERE uid=? AND tid=? AND timestamp=? AND fid=?;",
                new String[]{Integer.toString(uid), Integer.toString(tid), Long.toString(startTime / 1000), Integer.toString(fid)});
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Merge save, unlike saveDietRecords. The header is created if missing. Each item's count
     * replaces the stored count for its fid or is inserted. Photos are added only when their name
     * is absent. Nothing already stored is deleted, so removals go through deleteDietItem and
     * deleteDietPhoto.
     */
    public void saveDietRecord(DietRecord newItem, Context context) {
        Log.d("Day_DataCenter", "add diet record items to saved diet record db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM diet_record WHERE uid=?  AND tid=? AND timestamp=?;",
                new String[]{Integer.toString(newItem.getUid()), Integer.toString(newItem.getTid()), Long.toString(newItem.getTimestamp() / 1000)});
        if (c.moveToNext()) {
            c.close();
        } else {
            c.close();
            db.execSQL("INSERT INTO diet_record (uid, tid, timestamp) VALUES (?, ?, ?);",
                    new String[]{Integer.toString(newItem.getUid()), Integer.toString(newItem.getTid()), Long.toString(newItem.getTimestamp() / 1000)});
        }

        ArrayList<ItemCount> items = newItem.getItems();
        if (items.size() != 0) {
            for (ItemCount item : items) {
                c = db.rawQuery("SELECT * FROM diet_record_item WHERE uid=? AND tid=? AND timestamp=? AND fid=?;",
                        new String[]{Integer.toString(newItem.getUid()), Integer.toString(newItem.getTid()), Long.toString(newItem.getTimestamp() / 1000), Integer.toString(item.getFid())});
                if (c.moveToNext()) {
                    db.execSQL("UPDATE diet_record_item SET count=? WHERE uid=? AND tid=? AND timestamp=? AND fid=?;",
                            new String[]{Integer.toString(item.getCount()), Integer.toString(newItem.getUid()), Integer.toString(newItem.getTid()), Long.toString(newItem.getTimestamp() / 1000), Integer.toString(item.getFid())});
                } else {
                    db.execSQL("INSERT INTO diet_record_item(uid, tid, timestamp, fid, count) VALUES (?, ?, ?, ?, ?);",
                            new String[]{Integer.toString(newItem.getUid()), Integer.toString(newItem.getTid()), Long.toString(newItem.getTimestamp() / 1000)
                                    , Integer.toString(item.getFid()), Integer.toString(item.getCount())});
                }
                c.close();
            }
        }

        ArrayList<DietPhoto> photos = newItem.getPhotos();
        if (photos.size() != 0) {
            for (DietPhoto photo : photos) {
                c = db.rawQuery("SELECT * FROM diet_record_photo WHERE uid=? AND tid=? AND timestamp=? AND image_uri=?;",
                        new String[]{Integer.toString(newItem.getUid()), Integer.toString(newItem.getTid()), Long.toString(newItem.getTimestamp() / 1000), photo.getImageName()});
                if (!c.moveToNext()) {
                    db.execSQL("INSERT INTO diet_record_photo(uid, tid, timestamp, image_uri, image_path) VALUES (?, ?, ?, ?, ?);",
                            new String[]{Integer.toString(newItem.getUid()), Integer.toString(newItem.getTid()), Long.toString(newItem.getTimestamp() / 1000)
                                    , photo.getImageName(), photo.getImagePath()});
                }
                c.close();
            }
        }
        DatabaseHelper.getInstance(context).closeDatabase();

    }

    /**
     * One row per user and food id. Adding the same food again only moves its timestamp to the
     * newer value, so the table holds each food's latest add time.
     */
    void saveHistoryFoodItem(FoodRecord foodRecord, Context context) {
        Log.d("Day_DataCenter", "saveHistoryFoodItemToDb");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM food_add_history WHERE uid=? AND fid=?;",
                new String[]{Integer.toString(foodRecord.getUserId()), Integer.toString(foodRecord.getFoodId())});
        if (c.moveToNext()) {
            db.execSQL("UPDATE food_add_history SET timestamp=? WHERE uid=? AND fid=?;",
                    new String[]{Long.toString(foodRecord.getTimestamp() / 1000), Integer.toString(foodRecord.getUserId()), Integer.toString(foodRecord.getFoodId())});
        } else {
            db.execSQL("INSERT INTO food_add_history(uid,timestamp,fid) VALUES (?,?,?);",
                    new String[]{Integer.toString(foodRecord.getUserId()), Long.toString(foodRecord.getTimestamp() / 1000), Integer.toString(foodRecord.getFoodId())});
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * History for the user without ORDER BY, so rows come back in whatever order SQLite returns.
     * Column 1 is multiplied back by 1000 and column 2 is the food id.
     */
    ArrayList<FoodRecord> loadHistoryFoodItems(int uid, Context context) {
        Log.d("Day_DataCenter", "loadHistoryFoodItemFromDb");
        ArrayList<FoodRecord> foodRecords = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM food_add_history WHERE uid=?;", new String[]{Integer.toString(uid)});
        while (c.moveToNext()) {
            long time = c.getLong(1) * 1000;
            int fid = c.getInt(2);
            FoodRecord foodRecord = new FoodRecord(uid,time,fid);
            foodRecords.add(foodRecord);
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return foodRecords;
    }

    /**
     * One count per gym for the cached user, which must be set because user.getUid() is called
     * directly. An existing row is updated through its column 0 row id, otherwise a row is
     * inserted.
     */
    public void saveSignWeekCount(int gid, int count, Context context) {
        int uid = user.getUid();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM sign_week_counts WHERE gid=? AND uid=?;",
                new String[]{Integer.toString(gid),Integer.toString(user.getUid())});

        if (c.moveToNext()) {
            int id = c.getInt(0);
            db.execSQL("UPDATE sign_week_counts SET count=? WHERE id=?;",
                    new String[]{Integer.toString(count), Integer.toString(id)});

        } else {
            db.execSQL("INSERT INTO sign_week_counts (uid,gid,count) VALUES (?, ?, ?);",
                    new String[]{Integer.toString(uid), Integer.toString(gid),Integer.toString(count)});
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Returns column 3 of the cached user's row for this gym, or 0 when no row exists. Like the
     * saver, it needs the cached user.
     */
    public int loadSignWeekCount(int gid, Context context) {
        int count = 0;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM sign_week_counts WHERE gid=? AND uid=?;",
                new String[]{Integer.toString(gid),Integer.toString(user.getUid())});
        if (c.moveToNext()) {
            count = c.getInt(3);
        }
        c.close();
        db.close();
        return count;
    }

    /**
     * Insert-only merge keyed by notice id and gymId. An existing notice is not updated, so an
     * edited title or detail for an id already stored keeps the old text. The timestamp is stored
     * in seconds.
     */
    public void saveGymNotices(int gymId, ArrayList<GymNotice> gymNotices, Context context){
        Log.d("Day_DataCenter","save gym notices to db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        for (int i = 0; i < gymNotices.size(); i++) {
            GymNotice gymNotice = gymNotices.get(i);
            Cursor c = db.rawQuery("SELECT * FROM gym_notices WHERE id=? AND gid=?;",
                    new String[]{Integer.toString(gymNotice.getId()),Integer.toString(gymId)});
            if (c.moveToNext()) {
                c.close();
            } else {
                db.execSQL("INSERT INTO gym_notices (id,gid,title,info,timestamp,image_uri,image_path,detail) VALUES (?, ?, ?, ?, ?, ?, ?, ?);",
                        new String[]{Integer.toString(gymNotice.getId()), Integer.toString(gymId), gymNotice.getTitle(), gymNotice.getInfo(), Long.toString(gymNotice.getTimestamp()/1000), gymNotice.getImg(), gymNotice.getImgPath(), gymNotice.getDetail()});
            }
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * All notices for the gym. Column 4 is multiplied back by 1000, and columns 2 to 7 fill the
     * remaining fields in order.
     */
    public ArrayList<GymNotice> loadGymNotices(int gymId, Context context){
        ArrayList<GymNotice> gymNotices = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM gym_notices WHERE gid=?;",
                new String[]{Integer.toString(gymId)});
        while (c.moveToNext()){
            int id = c.getInt(0);
            String title = c.getString(2);
            String info = c.getString(3);
            Long timestamp = c.getLong(4)*1000;
            String img = c.getString(5);
            String imgPath = c.getString(6);
            String detail = c.getString(7);
            GymNotice gymNotice = new GymNotice(id, gymId, title, info, timestamp, img, imgPath, detail);
            gymNotices.add(gymNotice);
        }
        c.close();
        db.close();
        return gymNotices;
    }

    /**
     * Checks for an unsaved header at uid and time truncated to seconds, so any time within the
     * same 1000-unit span matches. The connection comes from getWritableDatabase and is closed
     * directly on both branches.
     */
    public boolean hasUnsavedHealthRecord(int uid, long time, Context context){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM health_record_unsaved WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid),Long.toString(time/1000)});
        if(c.moveToNext()){
            c.close();
            db.close();
            return true;
        }else {
            c.close();
            db.close();
            return false;
        }
    }

    /**
     * Stores a record that is waiting for promotion by saveHealthRecords. An existing header at
     * the same uid and second returns early without touching items, and it releases the connection
     * itself because the return skips the final release.
     */
    public void saveUnsavedHealthRecord(HealthRecord pack, Context context) {
        Log.d("Day_DataCenter", "save unsaved to db with health record array");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        try {
            Cursor c = db.rawQuery("SELECT * FROM health_record_unsaved WHERE uid=? AND timestamp=?;",
                    new String[]{Integer.toString(pack.getId()), Long.toString(pack.getTime() / 1000)});
            if (c.moveToNext()) {
                c.close();
                DatabaseHelper.getInstance(context).closeDatabase();
                return;
            }

            db.execSQL("INSERT INTO health_record_unsaved (uid, devMac, timestamp) VALUES (?, ?, ?);",
                    new String[]{Integer.toString(pack.getId()), pack.getName(), Long.toString(pack.getTime() / 1000)});
            // Attributes go into the same item table that saved records use. They are inserted
            // here only when the header above is new.
            JSONArray attrs = pack.getAttributes();
            for (int j = 0; j < attrs.length(); j++) {
                JSONObject attr = attrs.getJSONObject(j);
                db.execSQL("INSERT INTO health_record_item(uid, timestamp, type, value) VALUES (?, ?, ?, ?);",
                        new String[]{Integer.toString(pack.getId()), Long.toString(pack.getTime() / 1000), attr.getString("type"), attr.getString("value")});
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        DatabaseHelper.getInstance(context).closeDatabase();

    }

    /**
     * All saved records for uid. Each header's items are read on the same open connection through
     * loadHealthItems, which neither opens nor closes it, so the release comes only after the
     * loop.
     */
    public ArrayList<HealthRecord> loadSavedHealthRecords(int uid, Context context) {
        Log.d("Day_DataCenter", "load saved health record array from db");

        ArrayList<HealthRecord> records = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM health_record WHERE uid=?;",
                new String[]{Integer.toString(uid)});
        while (c.moveToNext()) {
            String devMac = c.getString(2);
            long time = c.getLong(3) * 1000;
            JSONArray attributes = loadHealthItems(db, uid, time);
            HealthRecord record = new HealthRecord(uid, devMac, time, attributes);
            records.add(record);
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return records;

    }

    /**
     * Same mapping as loadSavedHealthRecords over the unsaved headers: column 2 device, column 3
     * seconds multiplied by 1000, then items for that second.
     */
    public ArrayList<HealthRecord> loadUnsavedHealthRecordList(int uid, Context context) {
        Log.d("Day_DataCenter", "load unsaved health record array from db");

        ArrayList<HealthRecord> records = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM health_record_unsaved WHERE uid=?;",
                new String[]{Integer.toString(uid)});
        while (c.moveToNext()) {
            String devMac = c.getString(2);
            long time = c.getLong(3) * 1000;

            JSONArray attributes = loadHealthItems(db, uid, time);
            HealthRecord record = new HealthRecord(uid, devMac, time, attributes);
            records.add(record);
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return records;
    }

    /**
     * Saved records in the half-open range, compared after both bounds are truncated to seconds.
     * Items are fetched on the still-open connection.
     */
    public ArrayList<HealthRecord> loadHealthRecords(int uid, long startTime, long endTime, Context context) {
        Log.d("Day_DataCenter", "load saved health record array from db");

        ArrayList<HealthRecord> records = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM health_record WHERE uid=? AND timestamp>=? AND timestamp<?;",
                new String[]{Integer.toString(uid),Long.toString(startTime/1000),Long.toString(endTime/1000)});
        while (c.moveToNext()) {
            String devMac = c.getString(2);
            long time = c.getLong(3) * 1000;

            JSONArray attributes = loadHealthItems(db, uid, time);
            HealthRecord record = new HealthRecord(uid, devMac, time, attributes);
            records.add(record);
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return records;
    }

    /**
     * Unsaved counterpart of loadHealthRecords, with the same half-open seconds range.
     */
    public ArrayList<HealthRecord> loadUnsavedHealthRecords(int uid, long startTime, long endTime, Context context) {
        Log.d("Day_DataCenter", "load unsaved health record array from db");

        ArrayList<HealthRecord> records = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM health_record_unsaved WHERE uid=? AND timestamp>=? AND timestamp<?;",
                new String[]{Integer.toString(uid),Long.toString(startTime/1000),Long.toString(endTime/1000)});
        while (c.moveToNext()) {
            String devMac = c.getString(2);
            long time = c.getLong(3) * 1000;

            JSONArray attributes = loadHealthItems(db, uid, time);
            HealthRecord record = new HealthRecord(uid, devMac, time, attributes);
            records.add(record);
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return records;
    }
    /**
     * Open-ended query: every water row for uid from time onward, with no upper bound. Column 2 is
     * the value and column 3 the timestamp, multiplied back by 1000.
     */
    public ArrayList<WaterRecord> loadWaterRecords(int uid, Long time,Context context){
        Log.d("Day_DataCenter","Load Water from db");
        ArrayList<WaterRecord> waterRecords = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM water_records WHERE uid=? AND timestamp >=?;",
                new String[]{Integer.toString(uid), Long.toString(time / 1000)});
        while (c.moveToNext()) {
            int water = c.getInt(2);
            Long timestamp = c.getLong(3) * 1000;
            WaterRecord waterRecord = new WaterRecord(uid, water, timestamp);
            waterRecords.add(waterRecord);
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return waterRecords;
    }
    /**
     * Same mapping as loadWaterRecords, limited to the half-open range startTime <= t < endTime
     * after truncation to seconds.
     */
    public ArrayList<WaterRecord> loadWaterRecordsInRange(int uid, Long startTime,Long endTime,Context context){
        Log.d("Day_DataCenter","Load Water from db");
        ArrayList<WaterRecord> waterRecords = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM water_records WHERE uid=? AND timestamp >=? AND timestamp<?;",
                new String[]{Integer.toString(uid), Long.toString(startTime / 1000),Long.toString(endTime / 1000)});
        while (c.moveToNext()) {
            int water = c.getInt(2);
            Long timestamp = c.getLong(3) * 1000;
            WaterRecord waterRecord = new WaterRecord(uid, water,timestamp);
            waterRecords.add(waterRecord);
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return waterRecords;
    }

    /**
     * Deletes the items first and then the saved header. Items are keyed only by uid and
     * timestamp, so this also removes items that an unsaved header at the same second reads.
     */
    public void deleteHealthRecord(int uid, long timestamp,Context context){
        Log.d("Day_DataCenter", "delete saved health record from db");


        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        db.execSQL("DELETE FROM health_record_item WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp / 1000)});
        db.execSQL("DELETE FROM health_record WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp / 1000)});

        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Same two deletes against the unsaved header. The shared item rows for that second go too.
     */
    public void deleteUnsavedHealthRecord(int uid, long timestamp,Context context){
        Log.d("Day_DataCenter", "delete unsaved health record from db");


        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        db.execSQL("DELETE FROM health_record_item WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp / 1000)});
        db.execSQL("DELETE FROM health_record_unsaved WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp / 1000)});

        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Returns null unless a header row exists, even when items or photos exist for the key. The
     * record carries the caller's startTime, not the truncated stored value, and its child lists
     * are read on the open connection before it is released.
     */
    public DietRecord loadDietRecord(int uid, int tid, Long startTime, Context context) {
        Log.d("Day_DataCenter", "load saved diet record array from db");

        DietRecord dietRecord = null;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM diet_record WHERE uid=? AND tid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Integer.toString(tid), Long.toString(startTime / 1000)});
        if (c.moveToNext()) {

            ArrayList<ItemCount> items = loadDietItems(db, uid, tid, startTime);
            ArrayList<DietPhoto> photos = loadDietPhotos(db, uid, tid, startTime);

            dietRecord = new DietRecord(uid, tid, startTime, items, photos);
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return dietRecord;
    }

    /**
     * Records are stored under their user id. Items are de-duplicated by itemId alone, so an
     * itemId that already exists under another record is not inserted again. count is stored as a
     * string.
     */
    public void saveWorkoutRecords(ArrayList<WorkoutRecord> workoutRecords, Context context){
        Log.d("Day_DataCenter", "save saved to db with workout record");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);

        try {
            for (int i = 0; i < workoutRecords.size(); i++) {
                WorkoutRecord record = workoutRecords.get(i);
                // The header is inserted only when missing. Unlike saveHealthRecords, the items
                // below are processed either way, so new items still reach a record that already
                // exists.
                Cursor c = db.rawQuery("SELECT * FROM workout_record WHERE uid=? AND timestamp=?;",
                        new String[]{Integer.toString(record.getUserId()),Long.toString(record.getTimestamp()/1000)});
                if (c.moveToNext()) {
                    c.close();
                } else {
                    c.close();

                    db.execSQL("INSERT INTO workout_record (uid,  timestamp) VALUES (?, ?);",
                            new String[]{Integer.toString(record.getUserId()), Long.toString(record.getTimestamp() / 1000)});
                }
                    JSONArray workouts = record.getWorkouts();
                    // A null workouts array saves only the header.
                    if(workouts != null){
                        for (int j = 0; j < workouts.length(); j++) {
                            // Keys id, tid and count are read. getInt and getString throw
                            // JSONException on a missing key, which skips the rest of this record
                            // and all later records. The connection is still released after the
                            // catch.
                            JSONObject item = workouts.getJSONObject(j);
                            Cursor d = db.rawQuery("SELECT * FROM workout_record_item WHERE itemId=?;",
                                    new String[]{Integer.toString(item.getInt("id"))});
                            if (d.moveToNext()) {
                                d.close();
                            } else {
                                d.close();
                                db.execSQL("INSERT INTO workout_record_item (uid,timestamp, itemId, tid, count) VALUES (?, ?, ?, ?, ?);",
                                        new String[]{Integer.toString(record.getUserId()), Long.toString(record.getTimestamp() / 1000), Integer.toString(item.getInt("id")), Integer.toString(item.getInt("tid")), item.getString("count")});
                            }
                        }
                    }
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DatabaseHelper.getInstance(context).closeDatabase();

    }

    /**
     * Records in the half-open seconds range. Column 2 is the header timestamp, multiplied back by
     * 1000, and each record's items are loaded on the same open connection.
     */
    public ArrayList<WorkoutRecord> loadWorkoutRecords(int uid, Long startTime, Long endTime,Context context){
        Log.d("Day_DataCenter","load saved workout record array from db");
        ArrayList<WorkoutRecord> workoutRecords = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM workout_record WHERE uid=? AND timestamp>=? AND timestamp<?;",
                new String[]{Integer.toString(uid),Long.toString(startTime/1000),Long.toString(endTime/1000)});

        while (c.moveToNext()){
            Long timestamp = c.getLong(2)*1000;

            JSONArray workouts = loadWorkoutItems(db,uid,timestamp);
            WorkoutRecord record = new WorkoutRecord(uid,timestamp,workouts);
            workoutRecords.add(record);
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return workoutRecords;

    }

    /**
     * Returns the items stored at uid and that second as JSON objects with keys id, tid and count.
     * Column 3 is the item id, despite the local name, column 4 is tid and column 5 the count
     * string. The caller's connection is left open.
     */
    public JSONArray loadWorkoutItems(SQLiteDatabase db, int uid, long timestamp){
        Log.d("Day_DataCenter","load workout record item array from db");

        JSONArray workoutItems = new JSONArray();
        Cursor c = db.rawQuery("SELECT * FROM workout_record_item WHERE uid=?  AND timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp/1000)});
        JSONObject item = new JSONObject();
        try {
            while (c.moveToNext()) {
                int fid = c.getInt(3);
                int tid = c.getInt(4);
                String count = c.getString(5);
                item.put("id", fid);
                item.put("tid", tid);
                item.put("count",count);
                // The one reused JSONObject is copied through a string round trip before it is
                // added. Without the copy, every array entry would be the same object, holding the
                // last row's values.
                JSONObject itCopy = new JSONObject(item.toString());
                workoutItems.put(itCopy);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        c.close();
        return workoutItems;
    }

    /**
     * Photos of one diet record: column 3 is the image name and column 4 the path. It runs on the
     * caller's open connection and closes only its cursor.
     */
    public ArrayList<DietPhoto> loadDietPhotos(SQLiteDatabase db, int uid, int tid, long timestamp) {
        Log.d("Day_DataCenter", "load diet record photo array from db");

        ArrayList<DietPhoto> dietPhotos = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM diet_record_photo WHERE uid=? AND tid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Integer.toString(tid), Long.toString(timestamp / 1000)});

        while (c.moveToNext()) {
            String name = c.getString(3);
            String path = c.getString(4);
            DietPhoto photo = new DietPhoto(name, path);
            dietPhotos.add(photo);
        }
        c.close();
        return dietPhotos;
    }

    /**
     * Items of one diet record as food id and count pairs from columns 3 and 4. It runs on the
     * caller's open connection.
     */
    public ArrayList<ItemCount> loadDietItems(SQLiteDatabase db, int uid, int tid, long timestamp) {
        Log.d("Day_DataCenter", "load diet record item array from db");
        ArrayList<ItemCount> dietItems = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM diet_record_item WHERE uid=? AND tid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Integer.toString(tid), Long.toString(timestamp / 1000)});
        while (c.moveToNext()) {
            int fid = c.getInt(3);
            int count = c.getInt(4);
            ItemCount item = new ItemCount(fid, count);
            dietItems.add(item);
        }
        c.close();
        return dietItems;

    }

    /**
     * Attributes stored at uid and that second, as objects with type and value strings from
     * columns 3 and 4. These are the same keys saveHealthRecords reads when writing, so a loaded
     * record can be saved back.
     */
    public JSONArray loadHealthItems(SQLiteDatabase db, int uid, long timestamp){
        Log.d("Day_DataCenter","load health record item array from db");

        JSONArray healthItems = new JSONArray();
        Cursor c = db.rawQuery("SELECT * FROM health_record_item WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp/1000)});
        JSONObject item = new JSONObject();
        try {
            while (c.moveToNext()) {
                String type = c.getString(3);
                String value = c.getString(4);
                item.put("type", type);
                item.put("value", value);
                // Same copy step as loadWorkoutItems, so each entry is its own object.
                JSONObject itCopy = new JSONObject(item.toString());
                healthItems.put(itCopy);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        c.close();
        return healthItems;
    }


    /**
     * Deletes by itemId alone, across every user and record, which matches saveWorkoutRecords
     * treating itemId as unique.
     */
    public void deleteWorkoutItem(int itemId,Context context){
        Log.d("Day_DataCenter","delete saved workout record item from db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        db.execSQL("DELETE FROM workout_record_item WHERE itemId=?;",
                new String[]{Integer.toString(itemId)});
        DatabaseHelper.getInstance(context).closeDatabase();
    }
    /**
     * Does nothing when no item has this id. The count is stored as the given string.
     */
    public void updateWorkoutItemCount(int id, String count, Context context){
        Log.d("Day_DataCenter", "update workout record from db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM workout_record_item WHERE itemId=?;",
                new String[]{Integer.toString(id)});
        if (c.moveToNext()) {
            db.execSQL("UPDATE workout_record_item SET count =? WHERE itemId=?;",
                    new String[]{count, Integer.toString(id)});
            c.close();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }
    /**
     * Upserts by plan id. Each plan needs at least seven items, because items.get(0) through
     * get(6) throw IndexOutOfBoundsException otherwise, and entries past the seventh are not
     * stored. An update changes focus and items only and keeps the stored uid, gid and timestamp.
     */
    public void saveWorkoutPlans(ArrayList<WorkoutPlan> plans,Context context){
        Log.d("Day_DataCenter", "save workoutPlans to db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase(context);
        for(int i=0;i<plans.size();i++){
            WorkoutPlan plan = plans.get(i);
            ArrayList<String> items = plan.getItems();
            Cursor c = db.rawQuery("SELECT * FROM workout_plans WHERE id=?;",
                    new String[]{Integer.toString(plan.getPlanId())});
            if (c.moveToNext()) {
                db.execSQL("UPDATE workout_plans SET focus=?, item0=?, item1=?, item2=?, item3=?, item4=?, item5=?, item6=? WHERE id=?;",
                        new String[]{plan.getFocus(),items.get(0),items.get(1),items.get(2),items.get(3),items.get(4),items.get(5),items.get(6)
                            ,Integer.toString(plan.getPlanId())});
            } else {
                db.execSQL("INSERT INTO workout_plans (id,uid,gid,timestamp,focus,item0,item1,item2,item3,item4,item5,item6) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                        new String[]{Integer.toString(plan.getPlanId()),Integer.toString(plan.getUserId()),Integer.toString(plan.getGroupId()) ,Long.toString(plan.getTimestamp()/1000)
                        ,plan.getFocus(),items.get(0),items.get(1),items.get(2),items.get(3),items.get(4),items.get(5),items.get(6)});
            }
            c.close();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Plans for this user and gym whose timestamp is now or later. Columns 5 to 11 become the
     * seven items, and column 3 is multiplied back by 1000.
     */
    public ArrayList<WorkoutPlan> loadWorkoutPlans(int uid, int gid, Context context){
        ArrayList<WorkoutPlan> plans = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        // Brought into the same seconds unit as the stored timestamp, so a plan stamped even one
        // second before now is left out.
        Long nowTime = Clock.now()/1000;
        Cursor c = db.rawQuery("SELECT * FROM workout_plans WHERE uid=? AND gid=? AND timestamp>=?;",
                new String[]{Integer.toString(uid), Integer.toString(gid),Long.toString(nowTime)});
        while (c.moveToNext()){
            int planId = c.getInt(0);
            Long timestamp = c.getLong(3)*1000;
            String focus = c.getString(4);
            ArrayList<String> items = new ArrayList<>();
            for(int i=0;i<7;i++) {
                items.add(c.getString(i + 5));
            }
            WorkoutPlan plan = new WorkoutPlan(planId, uid, gid, timestamp, focus,items);
            plans.add(plan);
        }
        c.close();
        db.close();
        return plans;
    }

}
