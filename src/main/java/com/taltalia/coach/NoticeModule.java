/*
 * Fetches a gym's notices from the server and keeps them in a cache held by DayDataCenter.
 * fetchNotices posts the gym id, builds GymNotice objects through parseNotices, saves them for
 * that gym and then passes them to the callback. getNotices reads the cache for the current gym
 * without any request.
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

public class NoticeModule {
    private static NoticeModule instance = new NoticeModule();
    private NoticeModule() {

    }
    public static NoticeModule getInstance() {
        return instance;
    }

    public ArrayList<GymNotice> getNotices(Context context) {
        int gymId = GymRepository.getInstance().getCurrentGymId(context);
        return DayDataCenter.getInstance().loadGymNotices(gymId, context);
    }

    /**
     * Parsing is all or nothing: a JSONException while reading any entry, such as one that is not
     * an object, makes the method return null instead of a partial list. loadImage runs on each
     * notice before it is added, in list order.
     */
    public ArrayList<GymNotice> parseNotices(JSONArray data,Context context) {
        ArrayList<GymNotice> notices = new ArrayList<GymNotice>();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject noticeJson = data.getJSONObject(i);
                GymNotice notice = new GymNotice(noticeJson);
                notice.loadImage(context);
                notices.add(notice);
            }
            return notices;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The cache is written under the gymId that was requested, which need not be the current gym
     * that getNotices reads.
     */
    public void fetchNotices(final int gymId, int startTimestamp, final Context context, final GymNoticeListCallback itemListCallback) {
        final String TAG = "DAY_NOTICE_MODULE";
        Log.d(TAG, "Get notices for gid " + gymId);
        String serverPath = "/notices/get";
        String url = ApiClient.baseUrl + serverPath;
        RequestParams params = new RequestParams();
        params.put("gid", gymId);
        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                try {
                    JSONObject resp = new JSONObject(responseBody);
                    // result.data must be an array; a missing key throws and is reported as
                    // DAY_DATA_FAIL.
                    JSONArray data = resp.getJSONObject("result").getJSONArray("data");
                    if (data != null) {
                        // notices is null when a notice is malformed; that fails the request and
                        // keeps the cached notices.
                        ArrayList<GymNotice> notices =  parseNotices(data,context);
                        if (notices == null) throw new JSONException("malformed notice");
                        // Saving before the callback means getNotices already returns the new list
                        // when the callback runs.
                        DayDataCenter.getInstance().saveGymNotices(gymId, notices, context);
                        itemListCallback.onGymNoticeList(notices);
                    } else
                        itemListCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                } catch (JSONException e) {
                    e.printStackTrace();
                    itemListCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                ResultCode resultCode;
                // Unlike the member card requests, there is no 409 or 414 case here, so those
                // statuses count as network access failures along with every other unlisted
                // status.
                switch (statusCode) {
                    case 400:
                        resultCode = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        resultCode = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 500:
                        resultCode = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        resultCode = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                itemListCallback.onError(ResultStatus.of(resultCode));
            }
        });
    }
}
