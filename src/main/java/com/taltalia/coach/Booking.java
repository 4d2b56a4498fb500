/*
 * Builds a booking from server JSON, reading each field only when its key is present and otherwise
 * keeping the field's default. The public constructor takes a flat booking object and fills only
 * ids, type and times. The package-private one takes a wrapper that holds the booking under "book"
 * plus optional "record" and "group_lesson" objects, and it also fills the lesson type, names and
 * group flags. In both, a JSONException stops parsing where it happens, so fields read before it
 * keep their values and the rest stay at their defaults; the error is only printed.
 */
package com.taltalia.coach;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Booking implements Serializable {
    private int bookingId;
    //booked user id
    public int getUserId() {
        return userId;
    }

    /**
     * Stays -1 when "uid" is absent, unlike the other ids, which stay 0.
     */
    private int userId = -1;
    private int courseId;
    private Long startTime = 0L;
    private Long endTime = 0L;
    private LessonType lessonType;
    private String name = "";
    private int lessonId;
    private int bookType;
    private String memberCardName = "";
    private int target;
    private int groupId;
    private Lesson record;
    private int isBookForGroup;
    private int isAddGroupLesson;
    private int scheduleItemId;
    private GroupLesson groupLesson;

    public Booking(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id")) {
                bookingId = jsonObject.getInt("id");
            }
            if (jsonObject.has("uid")) {
                userId = jsonObject.getInt("uid");
            }
            if (jsonObject.has("cid")) {
                courseId = jsonObject.getInt("cid");
            }
            if (jsonObject.has("booktype")) {
                bookType = jsonObject.getInt("booktype");
            }
            if (jsonObject.has("gid")) {
                groupId = jsonObject.getInt("gid");
            }

            if (jsonObject.has("start_time")) {
                // Multiplies by 1000, so a seconds value such as 1700000000 is stored as
                // 1700000000000 milliseconds.
                startTime = jsonObject.getLong("start_time") * 1000;
            }
            if (jsonObject.has("end_time")) {
                endTime = jsonObject.getLong("end_time") * 1000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    Booking(JSONObject returnObject, Context context) {
        try {

            // If "book" is missing this throws at once, so every field keeps its default and
            // lessonType stays null.
            JSONObject jsonObject = returnObject.getJSONObject("book");
            if (jsonObject.has("id")) {
                bookingId = jsonObject.getInt("id");
            }
            if (jsonObject.has("uid")) {
                userId = jsonObject.getInt("uid");
            }
            if (jsonObject.has("cid")) {
                courseId = jsonObject.getInt("cid");
            }
            if (jsonObject.has("booktype")) {
                bookType = jsonObject.getInt("booktype");
            }
            if (jsonObject.has("gid")) {
                groupId = jsonObject.getInt("gid");
            }

            //get lesson type
            int ltid = 0;
            if (jsonObject.has("ltid")) {
                ltid = jsonObject.getInt("ltid");
            }
            String lessonTypeOnlineName = "";
            if (jsonObject.has("lesson_type_online_name")) {
                lessonTypeOnlineName = jsonObject.getString("lesson_type_online_name");
            }
            // Built with ltid 0 and an empty name when those keys are absent, so lessonType is
            // non-null whenever parsing reaches this point.
            lessonType = new LessonType(ltid, lessonTypeOnlineName);


            if (jsonObject.has("start_time")) {
                startTime = jsonObject.getLong("start_time") * 1000;
            }
            if (jsonObject.has("end_time")) {
                endTime = jsonObject.getLong("end_time") * 1000;
            }
            if (jsonObject.has("lid")) {
                lessonId = jsonObject.getInt("lid");
            }
            // The isNull check keeps the empty-string default when the server sends JSON null
            // instead of a name.
            if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                name = jsonObject.getString("name");
            }
            if (jsonObject.has("member_card_name") && !jsonObject.isNull("member_card_name")) {
                memberCardName = jsonObject.getString("member_card_name");
            }
            if (jsonObject.has("target")) {
                target = jsonObject.getInt("target");
            }
            if (jsonObject.has("is_book_for_group")) {
                isBookForGroup = jsonObject.getInt("is_book_for_group");
            }
            if (jsonObject.has("is_add_group_lesson")) {
                isAddGroupLesson = jsonObject.getInt("is_add_group_lesson");
            }
            if (jsonObject.has("schedule_item_id")) {
                scheduleItemId = jsonObject.getInt("schedule_item_id");
            }


            // "record" and "group_lesson" are read from the wrapper, not from "book", and are
            // parsed with the context; when they are absent, record and groupLesson stay null.
            if (returnObject.has("record")) {
                JSONObject recordJson = returnObject.getJSONObject("record");
                record = new Lesson(recordJson, context);
            }
            if (returnObject.has("group_lesson")) {
                JSONObject groupLessonJson = returnObject.getJSONObject("group_lesson");
                groupLesson = new GroupLesson(groupLessonJson, context);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getBookingId() {
        return this.bookingId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    /**
     * Returns the raw is_book_for_group number, which is 0 when the key was absent or when only
     * the public constructor was used.
     */
    public int getBookForGroup() {
        return this.isBookForGroup;
    }

    /**
     * Null unless the wrapper constructor found "group_lesson".
     */
    public GroupLesson getGroupLesson(){
        return this.groupLesson;
    }
}
