/*
 * Moves step data between the server and the local DayDataCenter store. It downloads a user's step
 * records into the store, uploads one record, fetches a gym's step ranking, and reads or writes
 * stored records by timestamp and user. StepRecord keeps times in milliseconds, and
 * uploadStepRecord divides them by 1000 to send seconds. Server calls post form parameters through
 * ApiClient and report through callbacks from a TextHttpResponseHandler, while local reads and
 * writes go straight to DayDataCenter. The "current" variants first look up the signed-in user
 * through UserService.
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

public class StepRepository {

    /**
     * Created once at class load, and this single instance holds no other state.
     */
    private static StepRepository instance = new StepRepository();

    private StepRepository() {
    }

    public static StepRepository getInstance() {
        return instance;
    }

    /**
     * Unlike the parsers in the other repositories, an error is printed and the records built so
     * far are returned instead of null. If the element at index 2 of 4 is not an object, the list
     * holds the records from indexes 0 and 1.
     */
    private ArrayList<StepRecord> parseSteps(JSONArray data) {
        ArrayList<StepRecord> list = new ArrayList<StepRecord>();

        try {
            for (int index = 0; index < data.length(); index++) {

                JSONObject obj = data.getJSONObject(index);

                StepRecord step = new StepRecord(obj);

                list.add(step);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Keeps the same partial list on error as parseSteps, here for StepRankUser entries.
     */
    private ArrayList<StepRankUser> parseStepRanks(JSONArray data) {
        ArrayList<StepRankUser> list = new ArrayList<StepRankUser>();

        try {
            for (int index = 0; index < data.length(); index++) {

                JSONObject obj = data.getJSONObject(index);

                StepRankUser user = new StepRankUser(obj);

                list.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns whatever DayDataCenter.loadSingleStep finds for this timestamp and user.
     */
    public StepRecord getStepRecord(Long timeStamp, int uid, Context context) {
        return DayDataCenter.getInstance().loadSingleStep(timeStamp, uid, context);
    }

    public StepRecord getCurrentStepRecord(Long timeStamp, Context context) {
        User user = UserService.getInstance().getCurrentUser(context);
        // With no signed-in user, the lookup uses uid 0 instead of failing.
        int uid = user != null ? user.getUid() : 0;
        return getStepRecord(timeStamp, uid, context);
    }

    public ArrayList<StepRecord> getStepRecords(long startTimeStamp, long endTimeStamp, int uid, Context context) {
        return DayDataCenter.getInstance().loadSteps(startTimeStamp, endTimeStamp, uid, context);
    }

    public ArrayList<StepRecord> getCurrentStepRecords(long startTimeStamp, long endTimeStamp, Context context) {
        // Requires a signed-in user. If getCurrentUser returns null, the getUid call throws
        // NullPointerException.
        int uid = UserService.getInstance().getCurrentUser(context).getUid();
        return getStepRecords(startTimeStamp, endTimeStamp, uid, context);
    }

    /**
     * Downloads the user's records and stores them all through saveSteps. The callback only
     * receives "OK", so callers read the data back through getStepRecords.
     */
    public void fetchSteps(int userId, Context context, StatusCallback callback) {
        Log.d("DAY_STEP_MODULE",  "Get steps for user " + userId);

        String url = ApiClient.baseUrl + "/steps/get";

        RequestParams params = new RequestParams();
        params.put("uid", userId);

        ApiClient client = ApiClient.getInstance(context);

        client.post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jObject = new JSONObject(responseString);
                    JSONArray data = jObject.getJSONObject("result").getJSONArray("data");

                    if (data != null) {
                        // A partly malformed array is still saved and reported as success, holding
                        // the records that come before the bad element.
                        ArrayList<StepRecord> list = parseSteps(data);
                        DayDataCenter.getInstance().saveSteps(list, context);

                        callback.onSuccess("OK");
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
                // Besides the shared codes, 403 yields DAY_DATA_NOT_STEP_ROOT. The check below
                // then reports DAY_DATA_FAIL in its place, so callers see a 403 the same way as a
                // 500.
                ResultCode code = ResultCode.DAY_DATA_FAIL;
                switch (statusCode) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;

                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;

                    case 403:
                        code = ResultCode.DAY_DATA_NOT_STEP_ROOT;
                        break;

                    case 500:
                        break;

                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }

                if (code == ResultCode.DAY_DATA_NOT_STEP_ROOT) {
                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
                else {
                    callback.onError(ResultStatus.of(code));
                }
            }
        });
    }

    /**
     * Fetches the gym's step ranking and passes it to the callback without caching it.
     */
    public void fetchStepTops(int gid, Context context, StepRankListCallback callback) {
        Log.d("DAY_STEP_MODULE",  "Get steps top list for gid " + gid);

        String url = ApiClient.baseUrl + "/steps/tops";

        RequestParams params = new RequestParams();
        params.put("gid", gid);


        ApiClient client = ApiClient.getInstance(context);

        client.post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Logs the raw response body before parsing it.
                Log.d("tom", responseString);
                try {
                    JSONObject jObject = new JSONObject(responseString);
                    JSONArray data = jObject.getJSONObject("result").getJSONArray("data");

                    if (data != null) {
                        // A bad element gives a shorter list rather than an error, because
                        // parseStepRanks keeps what it has read so far.
                        ArrayList<StepRankUser> list = parseStepRanks(data);

                        callback.onStepRankList(list);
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
                // Uses the shared mapping with no 403 or 409 case, so those statuses count as
                // network access failures.
                ResultCode code = ResultCode.DAY_DATA_FAIL;
                switch (statusCode) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;

                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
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
     * Requires a signed-in user, the same as getCurrentStepRecords, and then hands its uid to
     * fetchSteps.
     */
    public void fetchCurrentSteps(Context context, StatusCallback callback) {
        int uid = UserService.getInstance().getCurrentUser(context).getUid();
        fetchSteps(uid, context, callback);
    }


    /**
     * Sends one record as count, seconds and start_time. No user id is posted. The seconds and
     * start time must be non-null, because they are unboxed for the division.
     */
    public void uploadStepRecord(StepRecord step, Context context, StepRecordListCallback callback) {

        Log.d("DAY_STEP_MODULE",  "do step record for user");
        String url = ApiClient.baseUrl + "/steps/record";

        RequestParams params = new RequestParams();
        params.put("count", step.getCount());
        // Converts milliseconds to whole seconds with integer division: 90500 ms is sent as 90,
        // and 999 ms is sent as 0.
        params.put("seconds", step.getSeconds()/1000);
        params.put("start_time", step.getStartTime()/1000);

        ApiClient client = ApiClient.getInstance(context);

        client.post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jObject = new JSONObject(responseString);
                    // Success needs an object at "result.data". Its content is ignored, and
                    // onStepRecordList gets null as a completion signal.
                    JSONObject data = jObject.getJSONObject("result").getJSONObject("data");

                    if (data != null) {
                        callback.onStepRecordList(null);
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
                // Uses the shared mapping: 401 and 400 get their own codes, 500 keeps
                // DAY_DATA_FAIL, and anything else is a network access failure.
                ResultCode code = ResultCode.DAY_DATA_FAIL;
                switch (statusCode) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;

                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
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
     * Passes the values straight to DayDataCenter.saveSingleStep with no conversion, so timestamp
     * and duration keep whatever units the caller uses.
     */
    public void saveStepRecord(Long timeStamp, int count, Long duration, Context context) {
        DayDataCenter.getInstance().saveSingleStep(timeStamp, count, duration, context);
    }
}
