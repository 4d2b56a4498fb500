/*
 * Keeps the app's local SQLite database as one process-wide helper: onCreate lays down all 36
 * tables, and onUpgrade either wipes and rebuilds them or recreates only a subset, depending on
 * the stored version. Callers get a connection from getDatabase, which opens it once and starts a
 * transaction held in a field. Every later caller shares that same connection and transaction
 * until closeDatabase commits it, closes it and clears the field. The next getDatabase call then
 * starts a new cycle.
 */
package com.taltalia.coach;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * One instance is shared through getInstance. The database field ties getDatabase and
 * closeDatabase together, so all work between the two calls lands in a single transaction.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this number with the version stored in the file. Raising it makes
     * the next open call onUpgrade with the stored value, so any schema change made in onCreate
     * must also be handled in one of onUpgrade's branches.
     */
    public static final int DATABASE_VERSION = 47;
    public static final String DATABASE_NAME = "jhjk_everyday";

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static DatabaseHelper instance;
    /**
     * Holds the open connection while its transaction is running; null means no connection is
     * held. getDatabase sets it and closeDatabase clears it.
     */
    private SQLiteDatabase database;

    /**
     * Private, so getInstance is the only way to build the helper. Passing a null factory gives
     * the default cursor type.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads arriving before the first creation cannot build two
     * helpers. Keeping the application context stops the singleton from holding on to an activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    // Commits the transaction opened by getDatabase and closes the connection.
    public void closeDatabase() {
        // The transaction is marked successful without any check, so every change made since
        // getDatabase is committed at endTransaction. getDatabase must have run since the last
        // close; otherwise the field is null and this line throws NullPointerException.
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
        // Clearing the field makes the next getDatabase call open a fresh connection and begin a
        // new transaction, instead of handing back the closed one.
        database = null;
    }

    // Opens the shared database once and starts a non-exclusive transaction on it.
    public SQLiteDatabase getDatabase(Context context) {
        // Only the first call after a close opens the database and begins a transaction. Every
        // later call returns the same object still inside that transaction, so nothing is
        // committed until closeDatabase runs.
        if (database == null) {
            // getInstance returns this same singleton once it exists, so the context only matters
            // if the helper has not been built yet.
            database = getInstance(context).getReadableDatabase();
            // Begins the transaction in immediate mode rather than exclusive mode, so other
            // connections can still read while it is open.
            database.beginTransactionNonExclusive();
            return database;
        } else {
            return database;
        }
    }

    /**
     * SQLiteOpenHelper runs this once, when the database file does not yet exist, before returning
     * the first connection. The schema declares no foreign keys; rows in different tables relate
     * only through shared id columns such as uid, gid and cid.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("DB_HELPER", "Creating Database");
        // Under SQLite's type-affinity rules, the declared types LONG on tsBirthday and String on
        // targetAddition both get NUMERIC affinity.
        db.execSQL("CREATE TABLE user (uid INTEGER PRIMARY KEY, phone TEXT, verified INTEGER, " +
                "tsBirthday LONG, ismale INTEGER, height INTEGER, nickname TEXT, occupation INTEGER, " +
                "target INTEGER, targetAddition String, photoUri TEXT, photoPath TEXT, idCard TEXT)");

        db.execSQL("CREATE TABLE member_cards(id INTEGER PRIMARY KEY, gid INTEGER, uid INTEGER, " +
                "total INTEGER, remain INTEGER, member_card_type_id INTEGER, is_canceled INTEGER, " +
                "start_time INTEGER, end_time INTEGER, timestamp INTEGER, last_modify INTEGER, card_type_name TEXT, " +
                "card_type INTEGER);");

        db.execSQL("CREATE TABLE gyms (gid INTEGER PRIMARY KEY, name TEXT, name_en TEXT, logo_uri TEXT, logo_path TEXT, " +
                "image_uri TEXT, image_path TEXT, video_uri TEXT, " +
                "location TEXT, tel TEXT, info TEXT, open_time INTEGER, close_time INTEGER, lat INTEGER, lon INTEGER)");

        db.execSQL("CREATE TABLE gymRooms (id INTEGER PRIMARY KEY, gid INTEGER, name TEXT, " +
                "info TEXT, image_uri TEXT, image_path TEXT)");

        db.execSQL("CREATE TABLE coaches (id INTEGER PRIMARY KEY,gid INTEGER, name TEXT, " +
                "phone TEXT, title TEXT, info TEXT, image_uri TEXT, image_path TEXT, " +
                "head_uri TEXT, head_path TEXT)");

        // gid is the primary key here, so each gym holds at most one version row.
        db.execSQL("CREATE TABLE coach_version (gid INTEGER PRIMARY KEY, version INTEGER)");
        // Like several tables below, this one has no primary key, so the database itself will not
        // reject a repeated row.
        db.execSQL("CREATE TABLE coach_my_coach (gid INTEGER, uid INTEGER, cid INTEGER)");
        db.execSQL("CREATE TABLE star_coaches (id INTEGER PRIMARY KEY,gid INTEGER)");
        db.execSQL("CREATE TABLE coach_students (uid INTEGER,gid INTEGER, cid INTEGER,is_valid INTEGER," +
                " last_arrive INTEGER, remain_day INTEGER);");
        db.execSQL("CREATE TABLE coach_gym_selected (cid INTEGER,gid INTEGER,gym_name TEXT,gym_name_en TEXT);");
        db.execSQL("CREATE TABLE coach_gyms (cid INTEGER,gid INTEGER,gym_name TEXT,gym_name_en TEXT);");
        db.execSQL("CREATE TABLE frozen_lessons (id INTEGER PRIMARY KEY, uid INTEGER, " +
                "gid INTEGER, cid INTEGER,record_time INTEGER, start_time INTEGER, end_time INTEGER, confirm_time INTEGER, message TEXT)");

        db.execSQL("CREATE TABLE temp_lessons (id INTEGER PRIMARY KEY, uid INTEGER, " +
                "gid INTEGER, cid INTEGER,record_time INTEGER, start_time INTEGER, end_time INTEGER, confirm_time INTEGER, message TEXT)");

        db.execSQL("CREATE TABLE lesson_sum (uid INTEGER, gid INTEGER, total INTEGER, " +
                "learnt INTEGER, remain INTEGER, remain_money INTEGER);");

        db.execSQL("CREATE TABLE workout_plans (id INTEGER PRIMARY KEY,uid INTEGER, " +
                "gid INTEGER, timestamp INTEGER, focus TEXT, item0 TEXT, item1 TEXT, item2 TEXT, item3 TEXT, " +
                "item4 TEXT, item5 TEXT, item6 TEXT)");

        db.execSQL("CREATE TABLE schedule_locations (id INTEGER PRIMARY KEY, gid INTEGER, name TEXT)");
        db.execSQL("CREATE TABLE schedule_brands (id INTEGER PRIMARY KEY, name TEXT, photoFile TEXT)");
        db.execSQL("CREATE TABLE schedules (id INTEGER PRIMARY KEY, gid INTEGER, name TEXT, " +
                "name_en TEXT, level INTEGER, lid INTEGER, cname TEXT," +
                "start_time INTEGER, end_time INTEGER, day INTEGER)");

        db.execSQL("CREATE TABLE gym_notices (id INTEGER PRIMARY KEY, gid INTEGER, title TEXT, " +
                "info TEXT, timestamp INTEGER, image_uri TEXT, image_path TEXT, detail TEXT)");

        db.execSQL("CREATE TABLE sign_records (id INTEGER PRIMARY KEY, uid INTEGER, gid INTEGER, timestamp INTEGER)");
        db.execSQL("CREATE TABLE sign_week_counts (id INTEGER PRIMARY KEY, uid INTEGER, gid INTEGER, count INTEGER)");
        // steps has no key column at all; a row is identified only by its uid, timestamp, count
        // and seconds values.
        db.execSQL("CREATE TABLE steps (uid INTEGER, timestamp INTEGER, count INTEGER, seconds INTEGER)");
        db.execSQL("CREATE TABLE water_records (id INTEGER PRIMARY KEY, uid INTEGER, value INTEGER, timestamp INTEGER)");

        db.execSQL("CREATE TABLE health_record_item (id INTEGER PRIMARY KEY,uid INTEGER, " +
                "timestamp INTEGER, type TEXT, value INTEGER)");

        db.execSQL("CREATE TABLE health_record (id INTEGER PRIMARY KEY, uid INTEGER, " +
                "devMac TEXT,  timestamp INTEGER)");

        db.execSQL("CREATE TABLE health_record_unsaved (id INTEGER PRIMARY KEY, uid INTEGER, " +
                "devMac TEXT, timestamp INTEGER)");

        db.execSQL("CREATE TABLE diet_record_item (uid INTEGER," +
                "tid INTEGER, timestamp INTEGER, fid INTEGER, count INTEGER)");

        db.execSQL("CREATE TABLE diet_record (uid INTEGER,tid INTEGER, timestamp INTEGER)");

        db.execSQL("CREATE TABLE diet_record_photo (uid INTEGER,tid INTEGER, timestamp INTEGER, " +
                "image_uri TEXT, image_path TEXT)");

        db.execSQL("CREATE TABLE workout_record_item (id INTEGER PRIMARY KEY,uid INTEGER," +
                "timestamp INTEGER, itemId INTEGER, tid INTEGER, count TEXT)");

        db.execSQL("CREATE TABLE workout_record (id INTEGER PRIMARY KEY,uid INTEGER,timestamp INTEGER)");

        db.execSQL("CREATE TABLE try_item (id INTEGER PRIMARY KEY, uid INTEGER," +
                "gid INTEGER,cid INTEGER, timestamp INTEGER,try_timestamp INTEGER)");

        db.execSQL("CREATE TABLE food_add_history (uid INTEGER,timestamp INTEGER,fid INTEGER)");

        // The key column here is tem_id rather than id, unlike the other plan and record tables.
        db.execSQL("CREATE TABLE workout_plan_template (tem_id INTEGER PRIMARY KEY, cid INTEGER, " +
                "tem_name TEXT, focus TEXT, timestamp INTEGER, item0 TEXT, item1 TEXT, item2 TEXT, " +
                "item3 TEXT, item4 TEXT, item5 TEXT, item6 TEXT)");
        db.execSQL("CREATE TABLE gym_selected (uid INTEGER,gid INTEGER)");

        db.execSQL("CREATE TABLE lesson_images (lid INTEGER, image_uri TEXT, image_path TEXT)");
    }

    /**
     * Runs when the stored version is lower than DATABASE_VERSION. The branch is chosen only by
     * oldVersion; newVersion is not read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("DB_HELPER", "Recreating Database");
        // Worked example: a file stored at version 36 takes this branch and loses every table
        // named below, while a file at version 40 or 46 takes the else branch.
        if(oldVersion < 38) {
            db.execSQL("DROP TABLE IF EXISTS user;");
            db.execSQL("DROP TABLE IF EXISTS member_cards;");
            db.execSQL("DROP TABLE IF EXISTS gyms;");
            db.execSQL("DROP TABLE IF EXISTS gymRooms;");
            db.execSQL("DROP TABLE IF EXISTS coaches;");
            db.execSQL("DROP TABLE IF EXISTS coach_version;");
            db.execSQL("DROP TABLE IF EXISTS coach_my_coach;");
            db.execSQL("DROP TABLE IF EXISTS user_my_user;");
            db.execSQL("DROP TABLE IF EXISTS star_coaches;");
            db.execSQL("DROP TABLE IF EXISTS lessons;");
            db.execSQL("DROP TABLE IF EXISTS frozen_lessons;");
            db.execSQL("DROP TABLE IF EXISTS temp_lessons;");
            db.execSQL("DROP TABLE IF EXISTS lesson_detail;");
            db.execSQL("DROP TABLE IF EXISTS lesson_sum;");
            db.execSQL("DROP TABLE IF EXISTS workout_plans;");
            db.execSQL("DROP TABLE IF EXISTS schedule_locations;");
            db.execSQL("DROP TABLE IF EXISTS schedule_brands;");
            db.execSQL("DROP TABLE IF EXISTS schedules;");
            db.execSQL("DROP TABLE IF EXISTS gym_notices;");
            db.execSQL("DROP TABLE IF EXISTS sign_records;");
            db.execSQL("DROP TABLE IF EXISTS steps;");
            db.execSQL("DROP TABLE IF EXISTS water_records;");
            db.execSQL("DROP TABLE IF EXISTS health_record_item;");
            db.execSQL("DROP TABLE IF EXISTS health_record;");
            db.execSQL("DROP TABLE IF EXISTS health_record_unsaved;");
            db.execSQL("DROP TABLE IF EXISTS diet_record;");
            db.execSQL("DROP TABLE IF EXISTS diet_record_item;");
            db.execSQL("DROP TABLE IF EXISTS diet_record_photo;");
            db.execSQL("DROP TABLE IF EXISTS workout_record_item;");
            db.execSQL("DROP TABLE IF EXISTS workout_record;");
            db.execSQL("DROP TABLE IF EXISTS try_item;");
            db.execSQL("DROP TABLE IF EXISTS food_add_history");
            db.execSQL("DROP TABLE IF EXISTS workout_plan_template");
            db.execSQL("DROP TABLE IF EXISTS workout_template");
            db.execSQL("DROP TABLE IF EXISTS workout_template_item");
            db.execSQL("DROP TABLE IF EXISTS gym_selected");
            db.execSQL("DROP TABLE IF EXISTS lesson_images");
            db.execSQL("DROP TABLE IF EXISTS sign_week_counts");

            // Rebuilds the full schema from onCreate, so every table dropped above comes back
            // empty.
            onCreate(db);
        } else {
            // This branch drops 12 tables and recreates 10 of them; lessons and user_my_user are
            // dropped without being recreated. Tables not listed, such as gyms, coaches and
            // schedules, keep their rows across the upgrade.
            db.execSQL("DROP TABLE IF EXISTS user;");
            db.execSQL("DROP TABLE IF EXISTS lessons;");
            db.execSQL("DROP TABLE IF EXISTS frozen_lessons;");
            db.execSQL("DROP TABLE IF EXISTS temp_lessons;");
            db.execSQL("DROP TABLE IF EXISTS member_cards;");
            db.execSQL("DROP TABLE IF EXISTS lesson_sum;");
            db.execSQL("DROP TABLE IF EXISTS sign_week_counts;");
            db.execSQL("DROP TABLE IF EXISTS user_my_user;");
            db.execSQL("DROP TABLE IF EXISTS coach_students;");
            db.execSQL("DROP TABLE IF EXISTS coach_gym_selected;");
            db.execSQL("DROP TABLE IF EXISTS coach_gyms;");
            db.execSQL("DROP TABLE IF EXISTS gym_selected");

            // These definitions repeat the matching ones in onCreate. A column change made in one
            // place has to be made in the other, or fresh installs and upgraded installs will end
            // up with different schemas.
            db.execSQL("CREATE TABLE user (uid INTEGER PRIMARY KEY, phone TEXT, verified INTEGER, " +
                    "tsBirthday LONG, ismale INTEGER, height INTEGER, nickname TEXT, occupation INTEGER, " +
                    "target INTEGER, targetAddition String, photoUri TEXT, photoPath TEXT, idCard TEXT);");

            db.execSQL("CREATE TABLE frozen_lessons (id INTEGER PRIMARY KEY, uid INTEGER, " +
                    "gid INTEGER, cid INTEGER,record_time INTEGER, start_time INTEGER, end_time INTEGER, confirm_time INTEGER, message TEXT);");

            db.execSQL("CREATE TABLE temp_lessons (id INTEGER PRIMARY KEY, uid INTEGER, " +
                    "gid INTEGER, cid INTEGER,record_time INTEGER, start_time INTEGER, end_time INTEGER, confirm_time INTEGER, message TEXT);");

            db.execSQL("CREATE TABLE member_cards(id INTEGER PRIMARY KEY, gid INTEGER, uid INTEGER, " +
                    "total INTEGER, remain INTEGER, member_card_type_id INTEGER, is_canceled INTEGER, " +
                    "start_time INTEGER, end_time INTEGER, timestamp INTEGER, last_modify INTEGER, card_type_name TEXT, " +
                    "card_type INTEGER);");

            db.execSQL("CREATE TABLE lesson_sum (uid INTEGER, gid INTEGER, total INTEGER, " +
                    "learnt INTEGER, remain INTEGER, remain_money INTEGER);");

            db.execSQL("CREATE TABLE sign_week_counts (id INTEGER PRIMARY KEY, uid INTEGER, gid INTEGER, count INTEGER);");

            db.execSQL("CREATE TABLE coach_students (uid INTEGER,gid INTEGER, cid INTEGER,is_valid INTEGER," +
                    " last_arrive INTEGER, remain_day INTEGER);");
            db.execSQL("CREATE TABLE coach_gym_selected (cid INTEGER,gid INTEGER,gym_name TEXT,gym_name_en TEXT);");
            db.execSQL("CREATE TABLE coach_gyms (cid INTEGER,gid INTEGER,gym_name TEXT,gym_name_en TEXT);");

            // Recreated empty, so any stored gym selection is lost on every upgrade from version
            // 38 or later.
            db.execSQL("CREATE TABLE gym_selected (uid INTEGER,gid INTEGER)");
        }
    }
}
