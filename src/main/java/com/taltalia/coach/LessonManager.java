/*
 * Keeps a local SQLite copy of one user's lessons in one group, filled from the server's paged
 * lesson API. syncLessons fetches pages of 30 by starting id, saves the lesson summary and each
 * page, and after a short page returns all stored lessons. syncLatestLessons chooses the start id
 * from what is already stored and clears the temporary rows first. Confirmed lessons recorded more
 * than 60 days ago go to frozen_lessons, which is written once per id, and all others go to
 * temp_lessons, which is rebuilt on each sync; images of both go to lesson_images. Times are
 * seconds in the database and milliseconds in Lesson objects.
 */
package com.taltalia.coach;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taltalia.storage.Clock;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonManager {
    /**
     * Created when the class loads, so getInstance never returns null and needs no lazy check.
     */
    private static LessonManager instance = new LessonManager();

    public static LessonManager getInstance() {
        return instance;
    }

    private LessonManager() {

    }

    /**
     * Returns the highest lesson id stored in frozen_lessons for this user and group; temp_lessons
     * is not consulted.
     */
    private int loadMaxLessonId(int userId, int gid, Context context) {
        Log.d("DAY_LESSON_MODULE", "load max lesson from db");
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "SELECT MAX(id) FROM frozen_lessons WHERE uid=? AND gid=?";
        Cursor c = db.rawQuery(sql, new String[]{Integer.toString(userId), Integer.toString(gid)});
        // Stays 0 when the cursor yields no row.
        int lessonId = 0;
        if (c.moveToNext()) {
            lessonId = c.getInt(0);
        }
        c.close();
        db.close();
        return lessonId;
    }

    /**
     * Returns 0 for an empty list; for ids 5, 12 and 9 it returns 12.
     */
    private int findMaxLessonId(ArrayList<Lesson> lessons) {
        int maxId = 0;
        for (Lesson lesson : lessons) {
            if (lesson.getId() > maxId) maxId = lesson.getId();
        }
        return maxId;
    }

    /**
     * Reads every lesson of the user and group from tableName, turning stored seconds into
     * milliseconds. Each lesson's images are loaded on the same open database before it is closed.
     * tableName is inserted by String.format because table names can't be bound parameters, and it
     * is only given the two table constants below.
     */
    private ArrayList<Lesson> loadLessons(int userId, int groupId, String tableName, Context context) {
        ArrayList<Lesson> lessons = new ArrayList<>();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectQuery = String.format("SELECT * FROM %s WHERE uid=? AND gid=?;", tableName);
        Cursor c = db.rawQuery(selectQuery, new String[]{Integer.toString(userId), Integer.toString(groupId)});
        while (c.moveToNext()) {
            // Column indexes follow the insert order used below (id, uid, gid, cid, record_time,
            // start_time, end_time, confirm_time, message), so they depend on the tables having
            // exactly that column order; user and group come from the arguments rather than from
            // columns 1 and 2.
            int id = c.getInt(0);
            int courseId = c.getInt(3);
            // Stored seconds become milliseconds: 1700000000 becomes 1700000000000.
            Long recordTime = c.getLong(4)*1000;
            Long startTime = c.getLong(5)*1000;
            Long endTime = c.getLong(6)*1000;
            Long confirmTime = c.getLong(7)*1000;
            String supplement = c.getString(8);
            // Must run before db.close below, because it queries through the same handle.
            ArrayList<LessonImage> photos = loadLessonImages(db, id);
            Lesson lesson = new Lesson(id, userId, groupId, courseId, recordTime, startTime, endTime, confirmTime, supplement, photos);
            lessons.add(lesson);
        }
        c.close();
        db.close();
        return lessons;
    }



    /**
     * Uses the caller's open database and leaves closing it to the caller.
     */
    private ArrayList<LessonImage> loadLessonImages(SQLiteDatabase db, int lessonId) {
        Log.d("DAY_LESSON_MODULE", "load lesson detail from db");

        Cursor c = db.rawQuery("SELECT * FROM lesson_images WHERE lid=?;", new String[]{
                Integer.toString(lessonId)});

        ArrayList<LessonImage> photos = new ArrayList<>();
        while (c.moveToNext()) {
            // Column 1 is the url and column 2 the local path, matching the order of the image
            // insert below.
            String uri = c.getString(1);
            String path = c.getString(2);
            photos.add(new LessonImage(lessonId, uri, path));
        }
        c.close();
        return photos;
    }

    /**
     * A JSONException stops the loop and returns null, so the page fails instead of delivering the
     * lessons parsed up to that point.
     */
    private ArrayList<Lesson> parseLessons(JSONArray courseList, Context context) {
        ArrayList<Lesson> lessons = new ArrayList<>();
        try {
            for (int i = 0; i < courseList.length(); i++) {
                JSONObject courseJson = courseList.getJSONObject(i);
                Lesson s = new Lesson(courseJson, context);
                lessons.add(s);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return lessons;
    }

    /**
     * Requests one page of at most limit lessons for the group and user, starting at startId. On
     * success it saves the summary totals and passes the parsed page to callback. The HTTP status
     * maps to a ResultStatus the same way as in ImageUploader.
     */
    private void fetchLessonPage(int startId, int gid, int userId, int limit, Context context, CourseListCallback callback) {
        Log.d("DAY_LESSON_MODULE", "Get student Lesson");
        String url = ApiClient.baseUrl + "/lessons/get";
        RequestParams params = new RequestParams();
        params.put("gid", gid);
        params.put("uid", userId);
        params.put("start", startId);
        params.put("span", limit);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        // All four totals and the records array are required; a missing one
                        // throws, and the page ends in onError with DAY_DATA_FAIL.
                        int total = data.getInt("total");
                        int learnt = data.getInt("learnt");
                        int remain = data.getInt("remain");
                        int remainMoney = data.getInt("remain_money");
                        LessonSummary sum = new LessonSummary(userId, gid, total, learnt, remain, remainMoney);

                        JSONArray rawList = data.getJSONArray("records");
                        ArrayList<Lesson> lessons = parseLessons(rawList, context);
                        // Turning a null list into a JSONException sends a malformed page down the
                        // same error path, and also keeps the summary from being saved for a page
                        // that failed.
                        if (lessons == null) throw new JSONException("malformed lesson");

                        // The summary is written before the callback runs, so whatever the
                        // callback does next already sees the new totals.
                        saveLessonSummary(sum, context);
                        callback.onCourseList(lessons);
                    } else {
                        final ResultStatus parseError = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL);
                        callback.onError(parseError);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    final ResultStatus parseError = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL);
                    callback.onError(parseError);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                ResultStatus error;
                // 400, 401 and 500 each get their own code; any other status counts as a network
                // access failure.
                switch (statusCode) {
                    case 400:
                        error = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT);
                        break;
                    case 401:
                        error = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN);
                        break;
                    case 500:
                        error = ResultStatus.of( ResultStatus.ResultCode.DAY_DATA_FAIL);
                        break;
                    default:
                        error = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL);
                }
                callback.onError(error);
            }
        });
    }

    /**
     * Splits the page into frozen and temporary lessons and writes both through one database
     * handle, which is closed only after both writes.
     */
    private void saveLessonsToDb(int groupId, int userId, ArrayList<Lesson> lessons, Context context) {
        ArrayList<Lesson> frozenLesson = new ArrayList<>();
        ArrayList<Lesson> tempLessons = new ArrayList<>();
        splitLessons(lessons, frozenLesson, tempLessons);
        Log.d("DAY_LESSON_MODULE", String.format("save lessons to db, frozen %d and temp %d", frozenLesson.size(), tempLessons.size()));
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getDatabase(context);
        saveFrozenLessons(frozenLesson, db, context);
        // Temporary rows take gid from the argument, while frozen rows take it from each lesson's
        // own groupId.
        saveTempLessons(groupId, userId, tempLessons, db, context);
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Inserts, with its images, each lesson whose id is not yet in temp_lessons; a lesson already
     * stored is skipped unchanged. syncLatestLessons deletes this user's temporary rows before
     * syncing, so refetched lessons are inserted fresh.
     */
    private void saveTempLessons(int groupId, int userId, ArrayList<Lesson> lessons, SQLiteDatabase db, Context context) {
        for (int i = 0; i < lessons.size(); i++) {
            Lesson s = lessons.get(i);
            Cursor c = db.rawQuery("SELECT * FROM temp_lessons WHERE id=? ;",
                    new String[]{
                            Integer.toString(s.getId()),
                    });

            if (c.moveToNext()) {
                c.close();
                continue;
            }
            c.close();
            String insertQuery = "INSERT INTO temp_lessons " +
                    "(id,uid,gid,cid,record_time,start_time,end_time,confirm_time,message) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
            // Times go back to seconds, and the integer division drops the milliseconds, so
            // 1700000000999 is stored as 1700000000.
            db.execSQL(insertQuery, new String[]{Integer.toString(s.getId()),
                    Integer.toString(s.getUserId()), Integer.toString(groupId), Integer.toString(s.getCourseId()),
                    Long.toString(s.getRecordTime() / 1000), Long.toString(s.getStartTime() / 1000),
                    Long.toString(s.getEndTime() / 1000), Long.toString(s.getConfirmTime() / 1000),
                    s.getSupplement(),
            });
            saveLessonImages(s.getId(), s.getPhotos(), db, context);
        }
    }

    private void saveLessonImages(int lid, ArrayList<LessonImage> images, SQLiteDatabase db, Context context) {
        // Deleting first makes a repeated call for the same id replace the lesson's images instead
        // of adding duplicates.
        db.execSQL("DELETE from lesson_images WHERE lid=?;", new String[]{
                Integer.toString(lid),
        });
        for (int i = 0; i < images.size(); i++){
            LessonImage photo = images.get(i);
            String insertQuery = "INSERT INTO lesson_images " +
                    "(lid,image_uri,image_path) " +
                    "VALUES (?,?,?);";
            // Each row uses the photo's own lessonId, which is the lid the server sent, while the
            // delete above uses the lid argument.
            db.execSQL(insertQuery, new String[]{
                    Integer.toString(photo.getLessonId()),
                    photo.getImageUrl(),
                    photo.getImagePath(),
            });
        }
    }

    /**
     * Updates the summary row for the user and group if one exists and inserts it otherwise, so
     * this method writes at most one row per pair.
     */
    private void saveLessonSummary(LessonSummary sum, Context context) {
        Log.d("DAY_LESSON_MODULE", "save lesson sum to db");
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getDatabase(context);

        Cursor c = db.rawQuery("SELECT * FROM lesson_sum WHERE uid=? AND gid=?;",
                new String[]{
                        Integer.toString(sum.getUserId()),
                        Integer.toString(sum.getGroupId())
                });

        String insertQuery = "";
        String[] bindVals;
        if (c.moveToNext()) {
            insertQuery = "UPDATE lesson_sum SET " +
                    "total=?, learnt=?, remain=?, remain_money=? " +
                    "WHERE uid=? AND gid=?;";
            bindVals = new String[]{
                    Integer.toString(sum.getTotal()),
                    Integer.toString(sum.getLearnt()),
                    Integer.toString(sum.getRemain()),
                    Integer.toString(sum.getRemainMoney()),
                    Integer.toString(sum.getUserId()),
                    Integer.toString(sum.getGroupId())};
        } else {
            insertQuery = "INSERT INTO lesson_sum " +
                    "(uid,gid,total,learnt,remain,remain_money) " +
                    "VALUES (?, ?, ?, ?, ?, ?);";
            bindVals = new String[]{
                    Integer.toString(sum.getUserId()),
                    Integer.toString(sum.getGroupId()),
                    Integer.toString(sum.getTotal()),
                    Integer.toString(sum.getLearnt()),
                    Integer.toString(sum.getRemain()),
                    Integer.toString(sum.getRemainMoney())};
        }
        // The cursor only decides between update and insert, and it is closed after the write.
        db.execSQL(insertQuery, bindVals);
        c.close();

        DatabaseHelper.getInstance(context).closeDatabase();
    }


    /**
     * Inserts, with its images, each lesson not yet in frozen_lessons. An id already present is
     * never rewritten, so a frozen lesson keeps the values it had when first stored.
     */
    private void saveFrozenLessons(ArrayList<Lesson> lessons, SQLiteDatabase db, Context context) {
        for (int i = 0; i < lessons.size(); i++) {
            Lesson s = lessons.get(i);
            Cursor c = db.rawQuery("SELECT * FROM frozen_lessons WHERE id=? ;",
                    new String[]{
                            Integer.toString(s.getId()),
                    });

            if (c.moveToNext()) {
                c.close();
                continue;
            }
            c.close();
            String insertQuery = "INSERT INTO frozen_lessons " +
                    "(id,uid,gid,cid,record_time,start_time,end_time,confirm_time,message) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
            db.execSQL(insertQuery, new String[]{
                    Integer.toString(s.getId()),
                    Integer.toString(s.getUserId()), Integer.toString(s.getGroupId()), Integer.toString(s.getCourseId()),
                    Long.toString(s.getRecordTime() / 1000), Long.toString(s.getStartTime() / 1000),
                    Long.toString(s.getEndTime() / 1000), Long.toString(s.getConfirmTime() / 1000),
                    s.getSupplement(),
            });
            saveLessonImages(s.getId(), s.getPhotos(), db, context);
        }
    }

    private void splitLessons(ArrayList<Lesson> lessons, ArrayList<Lesson> frozenLessons, ArrayList<Lesson> tempLessons) {
        // confirmed lessons recorded more than 60 days ago are treated as no longer editable
        Long frozenTime = Clock.now() - 60 * 86400 * 1000L;
        // The cutoff is now minus 5,184,000,000 ms. 60 * 86400 still fits an int, and the final
        // 1000L makes the product long, because the full value would overflow an int.
        for (Lesson l : lessons) {
            // A lesson is frozen only when both hold, so one recorded 61 days ago but unconfirmed
            // stays temporary, and so does one confirmed but recorded 10 days ago.
            if (l.getRecordTime() <= frozenTime && l.isConfirmed()) {
                frozenLessons.add(l);
            } else {
                tempLessons.add(l);
            }
        }
    }

    /**
     * Returns the frozen list with the temporary lessons appended after it, so frozen lessons come
     * first.
     */
    private ArrayList<Lesson> loadAllLessons(int userId, int groupId, Context context) {
        ArrayList<Lesson> frozenLessons = loadFrozenLessons(userId, groupId, context);
        ArrayList<Lesson> tempLessons = loadTempLessons(userId, groupId, context);
        frozenLessons.addAll(tempLessons);
        return frozenLessons;
    }

    private ArrayList<Lesson> loadFrozenLessons(int userId, int groupId, Context context) {
        return loadLessons(userId, groupId, "frozen_lessons", context);
    }

    private ArrayList<Lesson> loadTempLessons(int userId, int groupId, Context context) {
        return loadLessons(userId, groupId, "temp_lessons", context);
    }

    /**
     * Removes the user's temporary lessons in this group along with their images. The image rows
     * go first, because their lesson ids can only be found through the temp_lessons rows that are
     * deleted afterwards.
     */
    private void deleteTempLessons(int gid, int uid, Context context) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getDatabase(context);

        Cursor c = db.rawQuery("SELECT id FROM temp_lessons WHERE gid=? AND uid=?;",
                new String[]{
                        Integer.toString(gid),
                        Integer.toString(uid)});
        while (c.moveToNext()) {
            int lid = c.getInt(0);
            db.execSQL("DELETE from lesson_images WHERE lid=?;", new String[]{Integer.toString(lid)});
        }
        c.close();

        db.execSQL("DELETE FROM temp_lessons WHERE gid=? AND uid=?;", new String[]{
                Integer.toString(gid),
                Integer.toString(uid)
        });
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Reads the current user's lessons for the current gym from the database only; nothing is
     * fetched from the server.
     */
    public ArrayList<Lesson> loadCurrentLessons(Context context) {
        int uid = DayDataCenter.getInstance().getCurrentUid(context);
        int gid = GymRepository.getInstance().getCurrentGymId(context);
        return loadAllLessons(uid, gid, context);
    }

    /**
     * Fetches lessons page by page starting at startId and stores them in the local db;
     * once the last page arrives, all stored lessons are passed to the callback.
     */
    public void syncLessons(int startId, int gid, int userId, Context context, CourseListCallback callback) {
        Log.d("DAY_LESSON_MODULE", "Get student Lesson");
        // 30 is both the page size sent to the server and the threshold for the last-page test
        // below.
        fetchLessonPage(startId, gid, userId, 30, context, new CourseListCallback() {
            @Override
            public void onCourseList(ArrayList<Lesson> serverResult) {
                // Taken before saving, so the next page starts after the highest id in this one
                // even if the server returns ids out of order.
                int maxLessonId = findMaxLessonId(serverResult);

                saveLessonsToDb(gid, userId, serverResult, context);

                // A page shorter than 30, including an empty one, is the last one; pages of 30, 30
                // and 12 lessons take three requests. callback may be null, in which case the
                // lessons are still stored.
                if (serverResult.size() < 30) {
                    if (callback != null) {
                        ArrayList<Lesson> data = loadAllLessons(userId, gid, context);
                        callback.onCourseList(data);
                    }
                } else {
                    // The next page starts one past the highest id received, so a page whose ids
                    // go up to 90 leads to a request starting at 91.
                    syncLessons(maxLessonId + 1, gid, userId, context, callback);
                }

            }

            @Override
            public void onError(ResultStatus parseError) {
                // An error on any page ends the sync here, but pages saved before it stay in the
                // database.
                if (callback != null) {
                    callback.onError(parseError);
                }
            }
        });
    }

    public void syncLatestLessons(int gid, Context context, CourseListCallback callback) {
        Log.d("DAY_LESSON_MODULE", "Get Latest Lesson");
        int userId = UserService.getInstance().getCurrentUser(context).getUid();
        // Restarts after the highest frozen id, since frozen lessons are never refetched, or at the
        // lowest temporary id below it, so that no temporary lesson is left out.
        int lessonStartId = loadMaxLessonId(userId, gid, context) + 1;
        // For example, a highest frozen id of 40 with temporary lessons 43 and 45 gives 41, while
        // a temporary lesson 37 lowers the start to 37.
        for (Lesson l : loadTempLessons(userId, gid, context)) lessonStartId = Math.min(lessonStartId, l.getId());
        // The temporary ids must be read before this delete. Deleting lets saveTempLessons insert
        // the refetched lessons, since it skips ids that are already present.
        deleteTempLessons(gid, userId, context);
        syncLessons(lessonStartId, gid, userId, context, callback);
    }

}
