/*
 * Manages a user's trial booking for a class at a gym, with the server as the source and
 * DayDataCenter as a local cache. addTry creates a booking and fetchTry reads the existing one.
 * Both post form parameters through ApiClient, parse result.data into a TryRecord, save it with
 * DayDataCenter.saveTry and deliver it through onSummary. getTry reads that cache synchronously
 * and makes no network call, so it only reflects what an earlier add or fetch stored. Failures are
 * mapped from HTTP status codes to ResultStatus codes for onError.
 */
package com.taltalia.coach;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class DayTryManager {

    /**
     * Created eagerly when the class loads; the manager keeps no fields, so all callers share the
     * same stateless instance.
     */
    private static DayTryManager instance = new DayTryManager();

    private DayTryManager() {
    }

    public static DayTryManager getInstance() {
        return instance;
    }

    /**
     * The gym id comes from GymRepository's current gym rather than from the caller, so the result
     * depends on which gym is selected when this runs.
     */
    public TryRecord getTry(int cid, Context context) {
        int gid = GymRepository.getInstance().getCurrentGymId(context);
        return DayDataCenter.getInstance().loadTry(cid, gid, context);
    }

    /**
     * The callback gets either onSummary with the new record or onError. The record is cached
     * before onSummary runs, so a getTry call made inside the callback already sees it.
     */
    public void addTry(final int gid, final int cid, final Context context, final SummaryCallback callback) {
        Log.d("DAY_TRY_MODULE", "start add try");
        String url = ApiClient.baseUrl + "/tryRequests/add";
        RequestParams parameters = new RequestParams();
        parameters.put("gid", gid);
        parameters.put("cid", cid);
        ApiClient.getInstance(context).post(url, parameters, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                ResultStatus.ResultCode code;
                // This mapping extends the suggestion mapping with two codes. 403 means the class
                // id does not exist, and 409 means a booking already exists within the 180-day
                // window the code name refers to.
                switch (statusCode) {
                    case 500:
                        code = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;
                    case 400:
                        code = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        code = ResultStatus.ResultCode.DAY_DATA_CID_NOT_EXIST;
                        break;
                    case 409:
                        code = ResultStatus.ResultCode.DAY_DATA_ALREADY_BOOK_OF_180_DAY;
                        break;
                    default:
                        code = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(code));

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    // Malformed JSON or a missing result or data key throws JSONException and is
                    // reported as DAY_DATA_FAIL, so nothing is cached in that case.
                    JSONObject data = (new JSONObject(response).getJSONObject("result").getJSONObject("data"));
                    if (data != null) {
                        TryRecord tryRecord = new TryRecord(data);
                        // The cache write comes before the callback, so later getTry calls for
                        // this class and gym can read the record.
                        DayDataCenter.getInstance().saveTry(tryRecord, context);
                        callback.onSummary(tryRecord);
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
     * Only the gym id is sent, so the server decides which booking to return. The returned record
     * is cached just as in addTry.
     */
    public void fetchTry(int gid, final Context context, final SummaryCallback callback) {
        Log.d("DAY_TRY_MODULE", "start get try");
        String url = ApiClient.baseUrl + "/tryRequests/get";
        RequestParams parameters = new RequestParams();
        parameters.put("gid", gid);
        ApiClient.getInstance(context).post(url, parameters, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                ResultStatus.ResultCode code;
                switch (statusCode) {
                    case 500:
                        code = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;
                    case 400:
                        code = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    // Here 409 means no booking exists, unlike addTry where the same status means
                    // a booking already exists.
                    case 409:
                        code = ResultStatus.ResultCode.DAY_DATA_NOT_BOOK_DATA;
                        break;
                    default:
                        code = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                // No booking data is reported as an empty result rather than an error
                if (code == ResultStatus.ResultCode.DAY_DATA_NOT_BOOK_DATA) {
                    callback.onSummary((TryRecord) null);
                } else {
                    callback.onError(ResultStatus.of(code));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject data = (new JSONObject(response).getJSONObject("result").getJSONObject("data"));
                    if (data != null) {
                        TryRecord tryRecord = new TryRecord(data);
                        DayDataCenter.getInstance().saveTry(tryRecord, context);
                        callback.onSummary(tryRecord);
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
