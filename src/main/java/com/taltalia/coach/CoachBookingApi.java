/*
 * Wraps the coach-booking endpoints: each public method builds form parameters, posts them through
 * the shared ApiClient to a path under ApiClient.baseUrl, and answers through the caller's
 * callback. On a successful response the body is parsed as JSON and the payload is read from
 * result.data. An unreadable body or a missing result.data ends in onError with DAY_DATA_FAIL. On
 * a failed response each method maps the HTTP status to a ResultCode with its own table, and any
 * status it does not list falls back to DAY_DATA_NETWORK_ACCESS_FAIL. Every time argument arrives
 * in milliseconds and is sent in whole seconds.
 */
package com.taltalia.coach;

import android.content.Context;
import android.util.Log;

import com.taltalia.coach.ResultStatus.ResultCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachBookingApi {
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance, so every caller shares it.
     */
    private static CoachBookingApi instance = new CoachBookingApi();

    public static CoachBookingApi getInstance() {
        return instance;
    }

    private CoachBookingApi() {
    }

    /**
     * Builds one Booking per array element with the context-free constructor, and an empty array
     * gives an empty list. If reading any element throws JSONException, the partly built list is
     * dropped and null is returned, so callers must allow for a null list.
     */
    private ArrayList<Booking> parseCoachTimes(JSONArray coachTimesJson) {
        ArrayList<Booking> coachTimes = new ArrayList<>();
        try {
            for (int i = 0; i < coachTimesJson.length(); i++) {
                JSONObject jsonObj = coachTimesJson.getJSONObject(i);
                coachTimes.add(new Booking(jsonObj));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return coachTimes;
    }

    /**
     * Works like parseCoachTimes but passes the context to each Booking. It also returns null, not
     * a partial list, on the first JSONException.
     */
    private ArrayList<Booking> parseCoachTimesWithContext(JSONArray coachTimesJson, Context context) {
        ArrayList<Booking> coachTimes = new ArrayList<>();
        try {
            for (int i = 0; i < coachTimesJson.length(); i++) {
                JSONObject jsonObj = coachTimesJson.getJSONObject(i);
                coachTimes.add(new Booking(jsonObj,context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return coachTimes;
    }

    /**
     * Books coach cid at gym gid for the given span on member card memberCardId and delivers the
     * created booking as a one-element list. startTime and endTime are unboxed, so neither may be
     * null. A uid of -1 leaves the uid field out, and a null extraDate leaves out supplement.
     */
    public void reserveCoachWithCard(int gid, int cid, int memberCardId, int uid, Long startTime, Long endTime, String extraDate, final Context context, final BookingListCallback callback){
        Log.d("DAY_COACHBOOK_MODULE", "book coach:  " + cid);
        String url = ApiClient.baseUrl + "/coachTimes/reserveWithCard";

        RequestParams params = new RequestParams();
        params.put("gid", gid);
        params.put("cid", cid);
        if (uid != -1) {
            params.put("uid", uid);
        }
        params.put("member_card_id", memberCardId);
        // Integer division truncates, so 90500 ms is sent as 90 s and any sub-second part is lost.
        params.put("start_time", startTime/1000);//毫秒转换为秒
        params.put("end_time", endTime/1000);//毫秒转换为秒
        if(extraDate != null){
            params.put("supplement", extraDate);
        }

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler(){
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONObject resultJson = new JSONObject(s);
                    JSONObject dataJson = resultJson.getJSONObject("result").getJSONObject("data");
                    if(dataJson != null){
                        Booking coachTime;
                        // A data object that has a record key is read with the context-aware
                        // Booking constructor, and any other with the plain one.
                        if(dataJson.has("record")){
                            coachTime = new Booking(dataJson, context);
                        }
                        else{
                            coachTime = new Booking(dataJson);
                        }
                        // The single booking is wrapped in a list so this method can share
                        // BookingListCallback with getCoachTime.
                        ArrayList<Booking> coachTimes = new ArrayList<>();
                        coachTimes.add(coachTime);
                        callback.onSuccess(coachTimes);
                    }
                    else{
                        callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                    return;
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.e("DAY_COACHBOOK_MODULE", "error: "+i);
                ResultCode code;
                switch (i) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    case 402:
                        code = ResultCode.DAY_DATA_NO_LESSON;
                        break;
                    case 403:
                        code = ResultCode.DAY_DATA_TWO_HOUR_NOT_BOOK;
                        break;
                    case 406:
                        code = ResultCode.DAY_DATA_BOOK_TIME_TOO_MANY;
                        break;
                    case 411:
                        code = ResultCode.DAY_DATA_TOO_LATER_FORBIDDEN;
                        break;
                    case 412:
                        code = ResultCode.DAY_DATA_BOOK_TIME_ALREADY_HOLDING;
                        break;
                    case 413:
                        code = ResultCode.DAY_DATA_CID_NOT_EXIST;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResultStatus.of(code));
            }
        });
    }

    /**
     * Asks for the nearest coach at gymId within the span. On success it stores the Coach through
     * DayDataCenter and hands it to the callback together with its lessons. If a lesson fails to
     * parse, onNearestCoach receives a null list rather than onError being called.
     */
    public void getNearestCoach(final int gymId,long startTime,long endTime, final Context context, final NearestCoachCallback callback){
        Log.d("DAY_COACHBOOK_MODULE", "getNearestBook");
        String url = ApiClient.baseUrl + "/coachTimes/getNearestCoach";

        RequestParams params = new RequestParams();
        params.put("gid", gymId);
        params.put("start_time", startTime/1000);//毫秒转换为秒
        params.put("end_time", endTime/1000);//毫秒转换为秒

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONObject resultJson = new JSONObject(s);
                    JSONObject dataJson = resultJson.getJSONObject("result").getJSONObject("data");
                    if(dataJson != null){
                        // Both coach and lessons must be present. A missing key throws before
                        // anything is saved and ends in DAY_DATA_FAIL.
                        JSONObject coachJson = dataJson.getJSONObject("coach");
                        JSONArray lessonsJson = dataJson.getJSONArray("lessons");

                        Coach coach = new Coach(coachJson);
                        // The image paths are resolved before the coach is saved, so the stored
                        // copy carries them.
                        coach.loadImagePaths(context);
                        DayDataCenter.getInstance().saveCoach(coach, context);

                        ArrayList<Booking> coachTimes = parseCoachTimes(lessonsJson);
                        callback.onNearestCoach(coachTimes, coach);
                    }
                    else{
                        callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                        return;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                ResultCode code;
                switch (i) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    case 403:
                        code = ResultCode.DAY_DATA_MY_COACH_NOT_EXIST;
                        // Besides reporting, a 403 removes DayDataCenter's my-coach entry for the
                        // current uid and this gymId before onError is called.
                        int uid = DayDataCenter.getInstance().getCurrentUid(context);
                        DayDataCenter.getInstance().removeMyCoach(uid, gymId, context);
                        break;
                    case 409:
                        code = ResultCode.DAY_DATA_NOT_BOOK;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResultStatus.of(code));
            }
        });
    }

    /**
     * Cancels the booking whose id is coachTimeId. Success is reported as an empty string, so the
     * data value itself is not passed on.
     */
    public void unreserveCoach(int coachTimeId, final Context context, final StatusCallback callback) {
        Log.d("DAY_COACHBOOK_MODULE", "unreserve coach:  " + coachTimeId);
        String url = ApiClient.baseUrl + "/coachTimes/newUnreserve";

        RequestParams params = new RequestParams();
        params.put("id", coachTimeId);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONObject resultJson = new JSONObject(s);
                    // getString throws when data is absent, and that lands in the catch below with
                    // DAY_DATA_FAIL.
                    String result = resultJson.getJSONObject("result").getString("data");
                    if(result != null){
                        callback.onSuccess("");
                    }
                    else{
                        callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                ResultCode code;
                switch (i) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    // 403 and 410 both map to DAY_DATA_MODIFY_LESSON_FORBIDDEN, so callers cannot
                    // tell them apart.
                    case 403:
                    case 410:
                        code = ResultCode.DAY_DATA_MODIFY_LESSON_FORBIDDEN;
                        break;
                    case 406:
                        code = ResultCode.DAY_DATA_ALREADY_ADD_LESSON;
                        break;
                    case 409:
                        code = ResultCode.DAY_DATA_ID_NOT_EXIST;
                        break;
                    case 412:
                        code = ResultCode.DAY_DATA_MODIFY_TIME_OUT_OF_RANGE;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResultStatus.of(code));
            }
        });
    }

    /**
     * Fetches coach cid's time entries within the span and parses each one with the context-aware
     * Booking constructor. The boxed times must not be null. onSuccess receives null if any entry
     * fails to parse.
     */
    public void getCoachTime(int cid, Long startTime, Long endTime, final Context context, final BookingListCallback callback) {
        Log.d("DAY_COACHBOOK_MODULE", "get coach time:  " + cid);
        String url = ApiClient.baseUrl + "/coachTimes/newGet";

        RequestParams params = new RequestParams();
        params.put("cid", cid);
        params.put("start_time", startTime/1000);//毫秒转换为秒
        params.put("end_time", endTime/1000);//毫秒转换为秒

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler(){
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                try {
                    JSONObject resultJson = new JSONObject(s);
                    // If data is missing or is not an array, this throws and ends in
                    // DAY_DATA_FAIL. An empty array yields an empty list.
                    JSONArray coachTimeJson = resultJson.getJSONObject("result").getJSONArray("data");
                    if(coachTimeJson != null){
                        ArrayList<Booking> coachTimes = parseCoachTimesWithContext(coachTimeJson,context);
                        callback.onSuccess(coachTimes);
                    }
                    else{
                        callback.onSuccess(new ArrayList<Booking>());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                ResultCode code;
                // Only 401, 400 and 500 get their own codes here, and every other status becomes
                // DAY_DATA_NETWORK_ACCESS_FAIL.
                switch (i) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResultStatus.of(code));
            }
        });
    }
}
