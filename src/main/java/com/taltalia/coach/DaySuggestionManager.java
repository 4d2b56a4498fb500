/*
 * Sends a user's suggestion to the server and reports the outcome asynchronously. addSuggestion
 * builds form parameters from the Suggestion and posts them through the shared ApiClient. The
 * anonymous response handler then either hands the same Suggestion back through onSuggestionAdded
 * or turns the failure into a ResultStatus for onError. The single instance holds no fields, so
 * separate calls share no state.
 */
package com.taltalia.coach;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that posts a user suggestion; results come back only through the
 * callback, never as a return value.
 */
public class DaySuggestionManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and never returns
     * null.
     */
    private static DaySuggestionManager instance = new DaySuggestionManager();

    private DaySuggestionManager() {

    }

    public static DaySuggestionManager getInstance() {
        return instance;
    }

    /**
     * Returns at once without a result; the outcome arrives later through the callback. On success
     * the callback gets the caller's own suggestion object, not one rebuilt from the server reply.
     */
    public void addSuggestion(final Suggestion suggestion, Context context, final SuggestionCallback callback) {
        Log.d("DAY_SUGGESTION_MODULE", "add suggestion of user");
        String url = ApiClient.baseUrl + "/suggestions/add";
        RequestParams paramter = new RequestParams();
        paramter.put("content", suggestion.getContent());
        paramter.put("gid", suggestion.getGymId());
        paramter.put("send_uid", suggestion.getSenderId());
        ApiClient.getInstance(context).post(url, paramter, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    // Success needs the body to hold an object at result.data. A missing key or
                    // malformed JSON throws JSONException and is reported as DAY_DATA_FAIL, so a
                    // success status with an unexpected body still ends in onError.
                    JSONObject result = (new JSONObject(response).getJSONObject("result").getJSONObject("data"));
                    if (result != null) {
                        callback.onSuggestionAdded(suggestion);
                    } else {
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                ResultStatus.ResultCode code;
                // For example, 400 becomes a format error and 401 becomes not logged in. Any
                // status not listed, such as 404, is reported as a network access failure.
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
                    default:
                        code = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(code));

            }
        });
    }
}
