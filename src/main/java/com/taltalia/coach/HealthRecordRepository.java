/*
 * Joins locally stored health records with a remote API. Reads merge the unsaved and saved lists
 * from the day data center and sort them by time. Network calls add, delete and fetch records and
 * report through a list callback. An added record is first written as unsaved; once the server
 * accepts it or answers 409, it is also stored through saveHealthRecords. Times are in
 * milliseconds locally and are sent to the server as whole seconds.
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

public class HealthRecordRepository {

    private static HealthRecordRepository instance = new HealthRecordRepository();

    private HealthRecordRepository() {

    }

    public static HealthRecordRepository getInstance() {
        return instance;
    }

    /**
     * Turns the server's records array into HealthRecord objects and caches the whole batch
     * through saveHealthRecords. A missing key or wrong type in any entry aborts the whole batch:
     * nothing is cached and null is returned, and fetchRecords passes that null straight to its
     * callback.
     */
    private ArrayList<HealthRecord> parseRecords(final int userId, JSONArray records, final Context context) {
        //收集解析好的数据
        ArrayList<HealthRecord> packages = new ArrayList<>();
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject o = records.getJSONObject(i);
                String name = o.getString("dev_mac");
                // The server time is read as int seconds and widened to long before the
                // multiplication. For example, 1600000000 becomes 1600000000000 milliseconds
                // without overflowing int.
                int time = o.getInt("timestamp");
                JSONArray attributes = o.getJSONArray("items");
                packages.add(new HealthRecord(userId, name, time * 1000L, attributes));
            }
            //缓存解析好的数据
            DayDataCenter.getInstance().saveHealthRecords(packages, context);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        //返回解析好的数据
        return packages;
    }

    public ArrayList<HealthRecord> getRecordsInRange(int userId, long startTime, long endTime, Context context) {
        // Unsaved and saved records for the window are concatenated, so a record returned by both
        // loaders appears twice.
        ArrayList<HealthRecord> packages1 = DayDataCenter.getInstance().loadUnsavedHealthRecords(userId, startTime, endTime, context);
        ArrayList<HealthRecord> packages2 = DayDataCenter.getInstance().loadHealthRecords(userId, startTime, endTime, context);
        // Adds to the list returned by loadUnsavedHealthRecords, which therefore must be non-null
        // and modifiable.
        packages1.addAll(packages2);
        Collections.sort(packages1, new Comparator<HealthRecord>() {
            @Override
            public int compare(HealthRecord o1, HealthRecord o2) {
                // Sorts in ascending order by time at whole-second granularity. Records at 1000
                // and 1999 ms compare equal (999 / 1000 is 0), so they keep their merged order.
                return (int)((o1.getTime() - o2.getTime()) / 1000L);
            }
        });
        return packages1;
    }

    public ArrayList<HealthRecord> getAllRecords(int userId, Context context){
        // Uses the same merge and ordering as getRecordsInRange, but covers every record of the
        // user with no time window.
        ArrayList<HealthRecord> packages1 = DayDataCenter.getInstance().loadUnsavedHealthRecordList(userId, context);
        ArrayList<HealthRecord> packages2 = DayDataCenter.getInstance().loadSavedHealthRecords(userId, context);
        packages1.addAll(packages2);
        Collections.sort(packages1, new Comparator<HealthRecord>() {
            @Override
            public int compare(HealthRecord o1, HealthRecord o2) {
                return (int)((o1.getTime() - o2.getTime()) / 1000L);
            }
        });
        return packages1;
    }

    /**
     * A record held only as unsaved is removed locally with no request, and the callback gets null
     * at once. Otherwise the server is asked to delete the record at that time, and the local
     * saved copy is removed only after a successful response.
     */
    public void deleteRecord(final int userId, final long time, final Context context, final HealthRecordListCallback callback) {
        Log.d("[HEALTH_RECORD_MODULE]:", "delete health records of user");
        if (DayDataCenter.getInstance().hasUnsavedHealthRecord(userId, time, context)) {
            DayDataCenter.getInstance().deleteUnsavedHealthRecord(userId, time, context);
            callback.onHealthRecordList(null);
            return;
        }

        String url = ApiClient.baseUrl + "/healthRecords/delete";
        RequestParams params = new RequestParams();
        // The server identifies the record by user and time in seconds, so the millisecond part of
        // time is dropped.
        params.put("timestamp", time / 1000L);
        params.put("uid", userId);
        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResultStatus.ResultCode code;
                // Maps the HTTP status to a result code. Any status not listed becomes
                // DAY_DATA_NETWORK_ACCESS_FAIL.
                switch (statusCode) {
                    case 400:
                        code = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 409:
                        code = ResultStatus.ResultCode.DAY_DATA_ID_NOT_EXIST;
                        break;
                    case 500:
                        code = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResultStatus.of(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    // A missing result or data key throws JSONException, which is reported as
                    // DAY_DATA_FAIL from the catch.
                    JSONObject result = response.getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");
                    if (data != null) {
                        // The local copy is removed only after the server replies, and the
                        // callback receives null rather than a list.
                        DayDataCenter.getInstance().deleteHealthRecord(userId, time, context);
                        callback.onHealthRecordList(null);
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
     * Stores the new record as unsaved, then uploads every unsaved record of the user, not only
     * the new one, with one POST each in time order. Only the handler for the last index in the
     * sorted list calls the callback on success or HTTP failure, so results for earlier records
     * are never reported. A JSON error, however, reaches the callback from any index.
     */
    public void addRecord(final int userId, final HealthRecord record, final Context context, final HealthRecordListCallback callback) {
        Log.d("[HEALTH_RECORD_MODULE]:", "add health records of user");
        // The record is written before the list is loaded so that it is part of the upload batch.
        DayDataCenter.getInstance().saveUnsavedHealthRecord(record, context);
        final ArrayList<HealthRecord> records = DayDataCenter.getInstance().loadUnsavedHealthRecordList(userId, context);
        Collections.sort(records, new Comparator<HealthRecord>() {
            @Override
            public int compare(HealthRecord o1, HealthRecord o2) {
                return (int)((o1.getTime() - o2.getTime()) / 1000L);
            }
        });
        String url = ApiClient.baseUrl + "/healthRecords/add";
        for (int i = 0; i < records.size(); i++) {
            // Each iteration captures its own index and record, so each anonymous handler knows
            // which record it answers for.
            final int index = i;
            final HealthRecord item  = records.get(index);
            RequestParams params = new RequestParams();
            JSONArray attributes = item.getAttributes();
            params.put("dev_mac", item.getName());
            // The time is sent in seconds, dropping the millisecond part.
            params.put("timestamp", item.getTime() / 1000L);
            // The attributes array is sent as its JSON text in a single form field.
            params.put("items", attributes.toString());
            TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A 409 is handled like a success: the record is stored as saved locally and,
                    // for the last index, passed to the callback.
                    if (statusCode == 409) {
                        ResultStatus.ResultCode code = ResultStatus.ResultCode.DAY_DATA_HEALTH_RECORD_DUPLICATE;
                        ArrayList<HealthRecord> packages = new ArrayList<>();
                        packages.add(item);
                        DayDataCenter.getInstance().saveHealthRecords(packages, context);
                        if (index == records.size() - 1) {
                            // The list holds only this one record, not the whole batch.
                            callback.onHealthRecordList(packages);
                        }
                    } else {
                        ResultStatus.ResultCode code;
                        switch (statusCode) {
                            case 400:
                                code = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                                break;
                            case 401:
                                code = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                                break;
                            case 500:
                                code = ResultStatus.ResultCode.DAY_DATA_FAIL;
                                break;
                            default:
                                code = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                                break;
                        }
                        // Errors for earlier indexes are not reported; only the last record's
                        // outcome reaches the callback.
                        if (index == records.size() - 1) {
                            callback.onError(ResultStatus.of(code));
                        }
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        JSONObject response = new JSONObject(responseString);
                        JSONObject result = response.getJSONObject("result");
                        JSONObject data = result.getJSONObject("data");
                        if (data != null) {
                            ArrayList<HealthRecord> packages = new ArrayList<>();
                            packages.add(item);
                            // Each accepted record is saved locally as soon as its own response
                            // arrives, independent of the others.
                            DayDataCenter.getInstance().saveHealthRecords(packages, context);
                            if (index == records.size() - 1) {
                                callback.onHealthRecordList(packages);
                            }
                        } else if (index == records.size() - 1) {
                            callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // This path calls the callback whatever the index.
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                }
            };
            ApiClient.getInstance(context).post(url, params, responseHandler);
        }
    }

    /**
     * Asks the server for the user's records from startTime over span, then parses and caches them
     * through parseRecords and returns the parsed list. startTime is a boxed Long, so a null value
     * throws NullPointerException at the division.
     */
    public void fetchRecords(final int userId, final Long startTime, final int span, final Context context, final HealthRecordListCallback callback) {
        Log.d("[HEALTH_RECORD_MODULE]:", "list all the records of user");
        String url = ApiClient.baseUrl + "/healthRecords/get";
        RequestParams params = new RequestParams();
        params.put("uid", userId);
        params.put("start", startTime / 1000L);
        params.put("span", span);
        TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResultStatus.ResultCode code;
                switch (statusCode) {
                    case 400:
                        code = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    // This request is the only one here that maps 403, to
                    // DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH.
                    case 403:
                        code = ResultStatus.ResultCode.DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH;
                        break;
                    case 409:
                        code = ResultStatus.ResultCode.DAY_DATA_ID_NOT_EXIST;
                        break;
                    case 500:
                        code = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ResultStatus.of(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("[HEALTH_RECORD_MODULE]:", "list all the records of user success");
                try {
                    JSONObject response = new JSONObject(responseString);
                    JSONObject result = response.getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");
                    if (data != null) {
                        JSONArray records = data.getJSONArray("records");
                        // If parsing fails this is null, and the callback then receives null
                        // instead of an error.
                        ArrayList<HealthRecord> packages = parseRecords(userId, records, context);
                        callback.onHealthRecordList(packages);
                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }
        };
        ApiClient.getInstance(context).post(url, params, responseHandler);
    }

    /**
     * Returns only the saved list, leaving out records still held as unsaved, sorted ascending by
     * whole seconds like the other reads.
     */
    public ArrayList<HealthRecord> getLocalRecords(int userId, Context context) {
        ArrayList<HealthRecord> packages = DayDataCenter.getInstance().loadSavedHealthRecords(userId, context);
        Collections.sort(packages, new Comparator<HealthRecord>() {
            @Override
            public int compare(HealthRecord o1, HealthRecord o2) {
                return (int)((o1.getTime() - o2.getTime()) / 1000L);
            }
        });
        return packages;
    }

}
