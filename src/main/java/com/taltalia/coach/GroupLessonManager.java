/*
 * Books, cancels and lists group lessons through the server's groupLessons endpoints. Each call
 * posts form parameters through ApiClient and reports to a callback; parseGroupLessons turns each
 * JSON object into a GroupLesson for lesson lists. Every handler has its own status-to-ResultCode
 * switch, so one HTTP code can mean different things per call. For example, 410 is a forbidden
 * change when cancelling but the two-hour booking rule when reserving. Times are given in
 * milliseconds and sent in seconds.
 */
package com.taltalia.coach;

import android.content.Context;
import android.util.Log;

import com.taltalia.coach.ResultStatus.ResultCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  团课的预约与查询
 */

public class GroupLessonManager {
    /**
     * A single instance created eagerly; getInstance returns this one object.
     */
    private static GroupLessonManager instance =  new GroupLessonManager();

    private GroupLessonManager(){}

    public static GroupLessonManager getInstance() {
        return instance;
    }

    /**
     * Errors are thrown rather than caught, so one bad entry fails the whole list and the caller
     * reports DAY_DATA_FAIL. DietPhoto.parsePhotos, by contrast, skips bad entries. An empty array
     * gives an empty list.
     */
    private ArrayList<GroupLesson> parseGroupLessons(JSONArray json, Context context) throws JSONException {

        ArrayList<GroupLesson> lessons = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject record = json.getJSONObject(i);
            lessons.add(new GroupLesson(record, context));
        }
        return lessons;
    }

    // 取消预约团课
    public void cancelGroupLesson(int itemId, int gid, int ctid, final Context context, final StatusCallback callback) {
        // Sends item_id, gid and ctid. On success the callback gets the item_id string read back
        // from the response, not the int that was passed in.
        Log.d("DAY_GROUP_LESSON_MODULE", "delete record for group lesson " + itemId);
        final StatusCallback finalCallback = callback;
        String url = ApiClient.baseUrl + "/groupLessons/unreserveGroupLesson";

        RequestParams params = new RequestParams();
        params.put("item_id", itemId);
        params.put("gid", gid);
        params.put("ctid", ctid);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.getJSONObject("result").getJSONObject("data");
                    // A missing item_id, or a "data" that is not an object, lands in the catch as
                    // DAY_DATA_FAIL.
                    String result = data.getString("item_id");

                    finalCallback.onSuccess(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, java.lang.Throwable e) {
                // The raw status is logged before mapping, so it stays visible even where the
                // switch collapses it to the default.
                Log.d("DAY_GROUP_LESSON_MODULE", "error code is " + Integer.toString(statusCode));
                ResultCode code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                // 410 means the booking may no longer be changed and 411 maps to already added.
                // Any other unlisted code, including 403, becomes a network access failure.
                switch (statusCode) {
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 410:
                        code = ResultCode.DAY_DATA_MODIFY_LESSON_FORBIDDEN;
                        break;
                    case 411:
                        code = ResultCode.DAY_DATA_ALREADY_ADD_LESSON;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                finalCallback.onError(ResultStatus.of(code));
            }
        });
    }

    // 预约团课
    public void reserveGroupLesson(int itemId, int gid, final Context context, final StatusCallback callback) {
        // Same flow as cancelling but without ctid; on success the callback gets the item_id
        // string from the response.
        Log.d("DAY_GROUP_LESSON_MODULE", "delete record for group lesson " + itemId);
        final StatusCallback finalCallback = callback;
        String url = ApiClient.baseUrl + "/groupLessons/reserveGroupLesson";

        RequestParams params = new RequestParams();
        params.put("item_id", itemId);
        params.put("gid", gid);

        // Nothing is stored locally: unlike diet records, lesson bookings only go to the server
        // and then to the callback.
        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.getJSONObject("result").getJSONObject("data");
                    String result = data.getString("item_id");

                    finalCallback.onSuccess(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, java.lang.Throwable e) {
                Log.d("DAY_GROUP_LESSON_MODULE", "error code is " + Integer.toString(statusCode));
                ResultCode code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                // Booking has the widest mapping. 402, 404, 405 and 406 all collapse to
                // DAY_DATA_NO_MEMBER_CARD, 403 means not a coach, 408 too many bookings, 409 a
                // slot already held, 410 the two-hour rule and 411 already added.
                switch (statusCode) {
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 402:
                    case 404:
                    case 405:
                    case 406:
                        code = ResultCode.DAY_DATA_NO_MEMBER_CARD;
                        break;
                    case 403:
                        code = ResultCode.DAY_DATA_NOT_COACH;
                        break;
                    case 408:
                        code = ResultCode.DAY_DATA_BOOK_TIME_TOO_MANY;
                        break;
                    case 409:
                        code = ResultCode.DAY_DATA_BOOK_TIME_ALREADY_HOLDING;
                        break;
                    case 410:
                        code = ResultCode.DAY_DATA_TWO_HOUR_NOT_BOOK;
                        break;
                    case 411:
                        code = ResultCode.DAY_DATA_ALREADY_ADD_LESSON;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                finalCallback.onError(ResultStatus.of(code));
            }
        });
    }

    // give start/end timestamp
    // return the lessons
    public void getGroupLessons(Long startTimestamp, Long endTimestamp, int gid,  final Context context, final GroupLessonListCallback callback) {
        // Lists the lessons of group gid between two millisecond times. For example, start
        // 1500000000000 and end 1500086400000 are sent as 1500000000 and 1500086400.
        Log.d("DAY_GROUP_LESSON_MODULE", "get group lesson:  " + startTimestamp);
        final GroupLessonListCallback finalCallback = callback;
        String url = ApiClient.baseUrl + "/groupLessons/getGroupLessons";

        RequestParams params = new RequestParams();
        params.put("start", startTimestamp / 1000);
        params.put("end", endTimestamp / 1000);
        params.put("gid", gid);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Here "data" is read as an array, not as an object as in the other calls. If
                    // it is missing or not an array, org.json throws and the catch reports
                    // DAY_DATA_FAIL.
                    JSONArray list =  json.getJSONObject("result").getJSONArray("data");

                    if ( list != null) {
                        // An empty array yields an empty list passed to onGroupLessonList, not an
                        // error.
                        ArrayList<GroupLesson> lessons = parseGroupLessons( list, context);
                        finalCallback.onGroupLessonList(lessons);
                    } else {
                        finalCallback.onGroupLessonList(new ArrayList<GroupLesson>());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, java.lang.Throwable e) {
                // Listing maps only 400, 401 and 500; every other status, including 410 and 411,
                // becomes a network access failure.
                ResultCode code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                switch (statusCode) {
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                finalCallback.onError(ResultStatus.of(code));
            }
        });
    }
}
