/*
 * Gets a gym's weekly sign count and its ranking of top signers from the server, and reads the
 * cached weekly count for the current gym. Both fetches post the gym id through ApiClient and
 * report back asynchronously. The count is stored through DayDataCenter before the callback
 * receives it as a string. The ranking is parsed into RankUser objects and passed on without
 * caching. HTTP failures become ResultStatus codes in onError.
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

public class SignRepository {

    /**
     * Created once at class load. Every getInstance call returns this object.
     */
    private static SignRepository instance = new SignRepository();

    private SignRepository() {
    }

    public static SignRepository getInstance() {
        return instance;
    }

    /**
     * Like the schedule parsers, a parse error stops the loop and returns null, not the users read
     * so far.
     */
    private ArrayList<RankUser> parseTopUsers(JSONArray data) {
        ArrayList<RankUser> list = new ArrayList<RankUser>();

        try {
            for (int index = 0; index < data.length(); index++) {

                JSONObject obj = data.getJSONObject(index);

                RankUser user = new RankUser(obj);

                list.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return list;
    }

    /**
     * Uses the gym GymRepository reports as current. What the Integer holds when nothing is cached
     * depends on DayDataCenter.loadSignWeekCount.
     */
    public Integer getCachedSignCount(Context context) {
        int gid = GymRepository.getInstance().getCurrentGymId(context);
        return DayDataCenter.getInstance().loadSignWeekCount(gid, context);
    }

    /**
     * The callback receives the count as the server's text, for example "7", after it has been
     * stored as the int 7 under gid.
     */
    public void fetchWeeklySignCount(int gid, Context context, StatusCallback callback) {
        Log.d("DAY_SIGN_MODULE", "Get Weekly sign count for gid " + gid);

        String url = ApiClient.baseUrl + "/signs/getWeekCount";

        RequestParams params = new RequestParams();
        params.put("gid", gid);

        ApiClient client = ApiClient.getInstance(context);

        client.post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jObject = new JSONObject(responseString);
                    // A missing result object or data key throws JSONException, which the catch
                    // reports as DAY_DATA_FAIL.
                    String count = jObject.getJSONObject("result").getString("data");

                    if (count != null) {
                        // The count is cached under the requested gym, even when the current gym
                        // changed meanwhile. A value that is not an integer, such as "12.5",
                        // fails the request.
                        DayDataCenter.getInstance().saveSignWeekCount(gid, Integer.parseInt(count), context);
                        callback.onSuccess(count);
                    } else {
                        callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Any error body is logged before the status is mapped.
                if (responseString != null) {
                    Log.d("DAY_SIGN_MODULE", "Get Signs Error: " + responseString);
                }

                // This switch has no 409 case, unlike the schedule fetches, so a 409 here is
                // reported as a network access failure.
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
     * Nothing is cached here. The callback gets the int at "my" and the ranked users in the order
     * the server sent them.
     */
    public void fetchSignTops(int gid, Context context, SignTopsCallback callback) {
        Log.d("DAY_SIGN_MODULE", "Get signs top list for gid " + gid);

        String url = ApiClient.baseUrl + "/signs/tops";

        RequestParams params = new RequestParams();
        params.put("gid", gid);

        ApiClient client = ApiClient.getInstance(context);

        client.post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jObject = new JSONObject(responseString);
                    // The data is an object holding "users", the ranked list, and "my", an int
                    // passed as the first argument of onSignTops.
                    JSONObject data = jObject.getJSONObject("result").getJSONObject("data");

                    if (data != null) {
                        // A missing users array throws and is reported as DAY_DATA_FAIL. The list
                        // is parsed before "my" is read, so a bad user entry fails the request
                        // before "my" is looked at.
                        JSONArray arr = data.getJSONArray("users");
                        ArrayList<RankUser> list = parseTopUsers(arr);
                        if (list == null) throw new JSONException("malformed rank user");
                        int my = data.getInt("my");
                        callback.onSignTops(my, list);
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
                // Uses the same mapping as fetchWeeklySignCount: 401 and 400 get their own codes,
                // 500 keeps DAY_DATA_FAIL, and every other status, 409 included, is a network
                // access failure.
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

}
