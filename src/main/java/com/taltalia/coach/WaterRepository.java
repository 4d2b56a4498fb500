/*
 * Eagerly created singleton that moves water records between the server and the local
 * DayDataCenter store. getWaters and getWatersBetween read only the local store for the current
 * user. addWater writes locally first and then posts to the server. fetchWaters posts a start
 * time, parses the returned list, stores it locally and hands it to the callback. Network results
 * arrive through loopj response-handler callbacks, and each HTTP failure is turned into a
 * ResultStatus code before the caller's onError runs.
 */
package com.taltalia.coach;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.taltalia.storage.Clock;

public class WaterRepository {
    private static WaterRepository instance = new WaterRepository();

    public static WaterRepository getInstance() {
        return instance;
    }

    private WaterRepository() {
        // Exist only to defeat instantiation.
    }

    /**
     * Returns whatever was parsed before an error: if the second of three elements is not an
     * object, the list holds just the first record. An element whose fields fail to parse still
     * yields a record, since WaterRecord catches its own errors.
     */
    private ArrayList<WaterRecord> parseWaters(JSONArray jsonArray) {
        ArrayList<WaterRecord> waters = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                WaterRecord waterRecord = new WaterRecord(jsonObject);
                waters.add(waterRecord);
            }
            return waters;
        } catch (JSONException e) {
            e.printStackTrace();
            return waters;
        }
    }

    /**
     * Uses the uid from DayDataCenter, not one supplied by the caller, and makes no network call.
     */
    public ArrayList<WaterRecord> getWaters(Long startTime, Context context) {
        int uid = DayDataCenter.getInstance().getCurrentUid(context);
        return DayDataCenter.getInstance().loadWaterRecords(uid, startTime, context);
    }

    /**
     * Reads only the local store and passes both bounds through unchanged.
     */
    public ArrayList<WaterRecord> getWatersBetween(Long startTime, Long endTime, Context context) {
        int uid = DayDataCenter.getInstance().getCurrentUid(context);
        return DayDataCenter.getInstance().loadWaterRecordsInRange(uid, startTime, endTime, context);
    }

    public void addWater(int uid, int value, final Context context, final StatusCallback callback) {
        Log.d("DAY_WATER_MODULE", "add water for user");
        String url = ApiClient.baseUrl + "/waters/update";
        // The local record uses the given uid and Clock.now(), while the request below sends only
        // the value.
        WaterRecord waterRecord = new WaterRecord(uid, value, Clock.now());
        ArrayList<WaterRecord> records = new ArrayList<>();
        records.add(waterRecord);
        // Saved before the request is sent and not removed if the request fails, so the local
        // store holds the entry either way.
        DayDataCenter.getInstance().saveWater(records, context);

        final RequestParams params = new RequestParams();
        params.put("value", value);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                ResultStatus.ResultCode resultCode;
                // Status 0 means no HTTP response was received; unlisted codes such as 404 also
                // fall to the network-access code.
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
                // The response body is not read; the fixed message is all the caller gets.
                callback.onSuccess("Add Success");
            }
        });
    }

    public void fetchWaters(Long startTime, final Context context, final WaterListCallback callback) {
        Log.d("DAY_WATER_MODULE", "get water for user");
        String url = ApiClient.baseUrl + "/waters/get";

        final RequestParams params = new RequestParams();
        // start_time is sent as given, with no division by 1000.
        params.put("start_time", startTime);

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
                try {
                    // Expects a body shaped like {"result": {"data": [...]}}; a missing key or a
                    // non-JSON body throws and ends in DAY_DATA_FAIL.
                    resultJson = new JSONObject(res).getJSONObject("result");
                    if (resultJson != null) {

                        JSONArray waterRecordArray = resultJson.getJSONArray("data");
                        ArrayList<WaterRecord> waters = parseWaters(waterRecordArray);

                        // Stored locally before the callback is invoked.
                        DayDataCenter.getInstance().saveWater(waters, context);

                        callback.onWaterList(waters);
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
