/*
 * Fetches a gym's course schedules and schedule locations from the server, caches them per gym
 * through DayDataCenter, and reads the cached copies back for the current gym. Each fetch posts
 * the gym id through ApiClient and handles the reply asynchronously in a TextHttpResponseHandler.
 * On success the array at result.data is parsed into GymCourse or GymRef objects, saved under the
 * requested gid, and then passed to the callback. A parse error or an HTTP failure instead reaches
 * the callback's onError with a ResultStatus code. One instance is created when the class loads
 * and serves all callers.
 */
package com.taltalia.coach;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.util.Log;

import com.taltalia.coach.ResultStatus.ResultCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleRepository {

    /**
     * Created once when the class loads. getInstance always returns this object, and the class
     * keeps no other state.
     */
    private static ScheduleRepository instance = new ScheduleRepository();

    private ScheduleRepository() {
    }

    public static ScheduleRepository getInstance() {
        return instance;
    }

    /**
     * Builds one GymRef per array element, in array order. If any element is not a JSON object,
     * the exception is printed and null is returned rather than the refs read so far. The context
     * argument is not used here.
     */
    private ArrayList<GymRef> parseLocations(JSONArray data, Context context) {
        ArrayList<GymRef> refs = new ArrayList<>();

        try {
            for (int index = 0; index < data.length(); index++) {

                JSONObject obj = data.getJSONObject(index);

                GymRef ref = new GymRef(obj);
                refs.add(ref);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return refs;
    }

    /**
     * Public counterpart of parseLocations for GymCourse. An empty array gives an empty list, and
     * a non-object element anywhere gives null.
     */
    public ArrayList<GymCourse> parseSchedules(JSONArray data, Context context) {
        ArrayList<GymCourse> list = new ArrayList<>();

        try {
            for (int index = 0; index < data.length(); index++) {

                JSONObject obj = data.getJSONObject(index);

                GymCourse course = new GymCourse(obj);
                list.add(course);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return list;
    }

    /**
     * Returns at once, and the result arrives later through the callback. The list is saved under
     * gid before onGymCourseList runs, so getCachedSchedules sees it only while gid is the current
     * gym.
     */
    public void fetchSchedules(int gid, Context context, GymCourseListCallback callback) {
        Log.d("DAY_SCHEDULE_MODULE", "Get Schedules for gid " + gid);

        String url = ApiClient.baseUrl + "/schedules/get";

        RequestParams params = new RequestParams();
        params.put("gid", gid);

        ApiClient client = ApiClient.getInstance(context);

        client.post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jObject = new JSONObject(responseString);
                    // A missing result or data key, or a data value that is not an array, throws
                    // JSONException and is reported as DAY_DATA_FAIL by the catch below.
                    JSONArray data = jObject.getJSONObject("result").getJSONArray("data");

                    if (data != null) {
                        // The parsed list is null when an element is malformed; that fails the
                        // request and keeps the cached schedules.
                        ArrayList<GymCourse> list = parseSchedules(data, context);
                        if (list == null) throw new JSONException("malformed schedule");
                        DayDataCenter.getInstance().saveSchedules(gid, list, context);

                        callback.onGymCourseList(list);
                    } else {
                        callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Maps the HTTP status to a result code: 401 means not logged in, 400 means bad
                // format, and 409 means the gym does not exist. 500 keeps the generic
                // DAY_DATA_FAIL, and any other status, such as 404 or 503, counts as a network
                // access failure.
                ResultCode code = ResultCode.DAY_DATA_FAIL;
                switch (statusCode) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;

                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;

                    case 409:
                        code = ResultCode.DAY_DATA_GYM_NOT_EXIST;
                        break;

                    case 500:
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
     * Reads the cache for whichever gym GymRepository reports as current, not for a gid passed in,
     * and returns whatever DayDataCenter.loadSchedules gives back.
     */
    public ArrayList<GymCourse> getCachedSchedules(Context context) {
        int gid = GymRepository.getInstance().getCurrentGymId(context);
        return DayDataCenter.getInstance().loadSchedules(gid, context);
    }

    /**
     * Uses the same request, parse and error flow as fetchSchedules, against the listLocation
     * endpoint. The list is stored through saveScheduleLocations before onLocationList is called.
     */
    public void fetchLocations(int gid, Context context, LocationListCallback callback) {
        Log.d("DAY_SCHEDULE_MODULE", "list Schedules locations for gid " + gid);

        String url = ApiClient.baseUrl + "/schedules/listLocation";

        RequestParams params = new RequestParams();
        params.put("gid", gid);

        ApiClient client = ApiClient.getInstance(context);

        client.post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jObject = new JSONObject(responseString);
                    JSONArray data = jObject.getJSONObject("result").getJSONArray("data");

                    if (data != null) {
                        // A null from parseLocations fails the request the same way as in
                        // fetchSchedules.
                        ArrayList<GymRef> list = parseLocations(data, context);
                        if (list == null) throw new JSONException("malformed location");
                        DayDataCenter.getInstance().saveScheduleLocations(gid, list, context);

                        callback.onLocationList(list);
                    } else {
                        callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Uses the same status mapping as fetchSchedules, including the 409 case for a gym
                // that does not exist.
                ResultCode code = ResultCode.DAY_DATA_FAIL;
                switch (statusCode) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;

                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;

                    case 409:
                        code = ResultCode.DAY_DATA_GYM_NOT_EXIST;
                        break;

                    case 500:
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
     * Looks up the current gym at call time, so switching gyms changes which cached location list
     * is returned.
     */
    public ArrayList<GymRef> getCachedLocations(Context context) {
        int gid = GymRepository.getInstance().getCurrentGymId(context);
        return DayDataCenter.getInstance().loadScheduleLocations(gid, context);
    }

}
