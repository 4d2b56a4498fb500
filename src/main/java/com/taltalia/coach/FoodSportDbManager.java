/*
 * Asks the server whether a food and sport database newer than the given version exists. A
 * successful reply is wrapped in a VersionInfo and handed to the callback. HTTP failures are
 * mapped to ResultCodes inside the handler, where 409 means the local copy is already current.
 */
package com.taltalia.coach;

import android.content.Context;
import android.util.Log;

import com.taltalia.coach.ResultStatus.ResultCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  食物，体育数据库的更新检查
 */

public class FoodSportDbManager {
    /**
     * Created once when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final FoodSportDbManager instance = new FoodSportDbManager();

    private FoodSportDbManager() {}

    public static FoodSportDbManager getInstance() {
        return instance;
    }

    /**
     * Sends the locally held database version. The server answers 409 when this version is already
     * the latest, so that case reaches onError rather than onVersionInfo.
     */
    public void checkVersion(int version, final Context context, final VersionInfoCallback callback) {
        Log.d("DayFoodSportDbModule:", "checkFoodSportDbVersion");

        final VersionInfoCallback finalCallback = callback;
        String url = ApiClient.baseUrl + "/foodsportDbs/getNewDb";

        RequestParams params = new RequestParams();
        params.put("version", version);
        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing "result" or "data" object makes org.json throw, which ends in
                    // DAY_DATA_FAIL through the catch.
                    JSONObject data = json.getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        // VersionInfo reads only version and url and tolerates either being
                        // absent, so a success can still carry version 0 and a null url.
                        VersionInfo info = new VersionInfo(data);
                        finalCallback.onVersionInfo(info);
                    } else {
                        finalCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, java.lang.Throwable e) {
                ResultCode code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                // This mapping belongs to this manager alone. Unlike DietRecordManager.toError it
                // has no 403 case, so 403 reads as a network failure, while 409 means the version
                // is already the latest.
                switch (statusCode) {
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 409:
                        code = ResultCode.DAY_DATA_VERSION_ALREADY_LATEST;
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
