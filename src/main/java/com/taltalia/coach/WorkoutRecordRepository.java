/*
 * Eagerly created singleton for a user's workout records that joins four server endpoints (get,
 * update, delete and add) to the local DayDataCenter store. Timestamps are kept in milliseconds on
 * WorkoutRecord and locally. They are sent to the server as seconds by dividing by 1000 and
 * multiplied by 1000 when read back. getRecords reads and sorts local data only. The other methods
 * post form parameters, change the local store only after a successful reply, and report through
 * WorkoutRecordListCallback, where update and delete pass a null list on success.
 */
package com.taltalia.coach;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutRecordRepository {
    private static WorkoutRecordRepository instance = new WorkoutRecordRepository();

    public static WorkoutRecordRepository getInstance() {
        return instance;
    }

    private WorkoutRecordRepository() {
        // Exist only to defeat instantiation.
    }

    /**
     * Labels every record with the uid argument, not any uid in the JSON, and scales each
     * timestamp from seconds to milliseconds. The list is saved only after every element has
     * parsed; a missing "timestamp" or "workouts" key, or a non-object element, returns null and
     * saves nothing.
     */
    private ArrayList<WorkoutRecord> parseRecords(int uid, JSONArray jsonArray, Context context) {
        ArrayList<WorkoutRecord> records = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Long timestamp = jsonObject.getLong("timestamp");
                JSONArray workouts = jsonObject.getJSONArray("workouts");
                // A server timestamp of 1700000000 becomes 1700000000000; the workouts array is
                // kept as received, without checking its items.
                records.add(new WorkoutRecord(uid, timestamp * 1000, workouts));
            }
            // Saving happens inside this parser, so it also runs whenever fetchRecords parses a
            // successful reply.
            DayDataCenter.getInstance().saveWorkoutRecords(records, context);
            return records;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<WorkoutRecord> getRecords(int uid, Long startTime, Long endTime, Context context) {
        // Reads only the local store for the given range; the server is not contacted.
        ArrayList<WorkoutRecord> loadData = DayDataCenter.getInstance().loadWorkoutRecords(uid, startTime, endTime, context);
        // Sorts in ascending order at whole-second resolution: 5000 ms and 5999 ms both become 5,
        // compare as equal, and keep their load order because Collections.sort is stable.
        Collections.sort(loadData, new Comparator<WorkoutRecord>() {
            @Override
            public int compare(WorkoutRecord o1, WorkoutRecord o2) {
                return (int) (o1.getTimestamp() / 1000 - o2.getTimestamp() / 1000);
            }
        });
        return loadData;
    }

    /**
     * uid is final because the response handler uses it after the request has been sent.
     */
    public void fetchRecords(final int uid, final Long startTime, final int span, final Context context, final WorkoutRecordListCallback callback) {
        Log.d("DAY_WORKRECORD_MODULE", "list workout records of user");
        String url = ApiClient.baseUrl + "/workoutRecords/get";
        final RequestParams params = new RequestParams();
        params.put("uid", uid);
        // start is sent in seconds, so 1700000000000 ms becomes 1700000000; span is sent
        // unchanged.
        params.put("start", startTime / 1000);
        params.put("span", span);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                ResultStatus.ResultCode resultCode;
                // Status 0 is the no-response case, and unlisted codes fall to the network-access
                // code; here 403 and 409 are errors, whereas WorkoutPlanRepository turns them into
                // an empty list.
                switch (statusCode) {
                    case 0:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                    case 400:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;

                    case 401:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;

                    case 403:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH;
                        break;

                    case 409:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_ID_NOT_EXIST;
                        break;


                    case 500:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;

                    default:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(resultCode));

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                JSONObject resultJson;
                Log.d("qiu_workoutRecord", res);
                try {
                    // Expects {"result": {"data": {"records": [...]}}}, where data is an object
                    // rather than an array; any missing level throws and ends in DAY_DATA_FAIL.
                    resultJson = new JSONObject(res).getJSONObject("result").getJSONObject("data");
                    if (resultJson != null) {
                        JSONArray recordsArray;
                        recordsArray = resultJson.getJSONArray("records");
                        ArrayList<WorkoutRecord> records;
                        // records is null when a record is malformed; that fails the request and
                        // nothing is saved.
                        records = parseRecords(uid, recordsArray, context);
                        if (records == null) throw new JSONException("malformed record");
                        DayDataCenter.getInstance().saveWorkoutRecords(records, context);
                        // The callback gets the same list that was stored.
                        callback.onWorkoutRecordList(records);
                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Posts the item id and the new count; the local count changes only after the server accepts
     * it, so a failed update leaves the store as it was.
     */
    public void updateRecordItems(final int id, final String count, final Context context, final WorkoutRecordListCallback callback) {
        Log.d("DAY_WORKRECORD_MODULE", "update workout record Items of user");
        String url = ApiClient.baseUrl + "/workoutRecords/update";
        final RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("count", count);


        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Log.d("DAY_WORKRECORD_MODULE", "update workout record items fail");
                ResultStatus.ResultCode resultCode;
                // There is no 403 case here, so a 403 reply is reported as
                // DAY_DATA_NETWORK_ACCESS_FAIL through the default branch.
                switch (statusCode) {
                    case 0:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                    case 400:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;

                    case 401:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;

                    case 409:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_ID_NOT_EXIST;
                        break;


                    case 500:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;

                    default:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                // Every failure of the update ends here, with the local store unchanged.
                callback.onError(ResultStatus.of(resultCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.d("DAY_WORKRECORD_MODULE", "update workout record items success");
                DayDataCenter.getInstance().updateWorkoutItemCount(id, count, context);
                // Passes null instead of a list; callers that share this callback type with
                // fetchRecords must handle a null argument.
                callback.onWorkoutRecordList(null);
            }
        });
    }

    /**
     * Posts the id to delete; the local deletion waits for a successful reply.
     */
    public void deleteRecord(final int id, final Context context, final WorkoutRecordListCallback callback) {
        Log.d("DAY_WORKRECORD_MODULE", "delete workout record item of user");
        String url = ApiClient.baseUrl + "/workoutRecords/delete";
        final RequestParams params = new RequestParams();
        params.put("id", id);


        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                ResultStatus.ResultCode resultCode;
                switch (statusCode) {
                    case 0:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                    case 400:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;

                    case 401:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;

                    case 409:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_ID_NOT_EXIST;
                        break;


                    case 500:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;

                    default:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                // A failed delete leaves the local entry in place.
                callback.onError(ResultStatus.of(resultCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                JSONObject resultJson;
                Log.d("qiu_delete", res);
                try {
                    // Expects {"result": {"data": {"id": ...}}}; a body without data.id throws and
                    // ends in DAY_DATA_FAIL, leaving the store unchanged.
                    resultJson = new JSONObject(res).getJSONObject("result").getJSONObject("data");
                    if (resultJson != null) {
                        // The local entry removed is the one whose id the server returns, not the
                        // id argument.
                        DayDataCenter.getInstance().deleteWorkoutItem(resultJson.getInt("id"), context);
                        callback.onWorkoutRecordList(null);
                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Sends uid, the timestamp in seconds, and the workouts array serialized as a single
     * JSON-string form field.
     */
    public void addRecord(final WorkoutRecord record, final Context context, final WorkoutRecordListCallback callback) {
        Log.d("DAY_WORKRECORD_MODULE", "add workout record Items of user");
        String url = ApiClient.baseUrl + "/workoutRecords/add";
        final RequestParams params = new RequestParams();
        JSONArray items = record.getWorkouts();
        params.put("uid", record.getUserId());
        // A record stamped 1700000000500 ms is sent as 1700000000, since long division drops the
        // extra 500 ms.
        params.put("timestamp", record.getTimestamp() / 1000);
        params.put("workouts", items.toString());

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                ResultStatus.ResultCode resultCode;
                // There is no 409 case here, so a 409 reply reaches the default branch and is
                // reported as DAY_DATA_NETWORK_ACCESS_FAIL.
                switch (statusCode) {
                    case 0:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                    case 400:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;

                    case 401:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;

                    case 403:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH;
                        break;

                    case 500:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;

                    default:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                // On failure nothing is saved locally, so the record exists only in the caller's
                // object.
                callback.onError(ResultStatus.of(resultCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.d("DAY_WORKRECORD_MODULE", "onSuccess: ");
                JSONObject resultJson;
                Log.d("qiu_add", res);
                try {
                    // Expects {"result": {"data": {"workouts": [...]}}}; without data.workouts the
                    // call ends in DAY_DATA_FAIL and nothing is saved.
                    resultJson = new JSONObject(res).getJSONObject("result").getJSONObject("data");
                    if (resultJson != null) {
                        ArrayList<WorkoutRecord> records = new ArrayList<>();
                        // The stored record keeps the caller's uid and full millisecond timestamp
                        // but takes its items from the server reply rather than from the ones
                        // sent, so the store holds whatever the server returned for them.
                        records.add(new WorkoutRecord(record.getUserId(), record.getTimestamp(), resultJson.getJSONArray("workouts")));
                        DayDataCenter.getInstance().saveWorkoutRecords(records, context);
                        // The callback receives a one-element list holding the record that was
                        // just stored.
                        callback.onWorkoutRecordList(records);
                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }
}
