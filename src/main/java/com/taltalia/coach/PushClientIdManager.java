/*
 * Registers this device's push client id with the server for the current user, and skips the
 * request when the same uid and id were already registered. The last successful upload is kept in
 * default SharedPreferences under two keys. saveUploadedClientId writes them after success, and
 * isClientIdUploaded reads them before each upload. clearUploadedClientId removes them so the next
 * call uploads again.
 */
package com.taltalia.coach;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taltalia.coach.ResultStatus.ResultCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 *  个推基于的ClientIdManager
 */

public class PushClientIdManager {
    private static PushClientIdManager instance =  new PushClientIdManager();

    private PushClientIdManager(){}

    public static PushClientIdManager getInstance() {
        return instance;
    }

    /**
     * Stores uid and id together, so a later check can tell a different user on the same device
     * apart from a changed id.
     */
    private void saveUploadedClientId(Context context, int uid, String clientId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ClientIdUploadedForUid", uid);
        editor.putString("ClientIdUploaded", clientId);
        editor.apply();
    }

    /**
     * Both the stored uid and the stored id must match. For example, the same id under a new uid
     * returns false and triggers a fresh upload.
     */
    private Boolean isClientIdUploaded(Context context, int uid, String clientId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int uploadedForUid = sp.getInt("ClientIdUploadedForUid", 0);
        String uploadedClientId = sp.getString("ClientIdUploaded", "");

        if (uploadedForUid != uid) {
            return false;
        }

        if (!uploadedClientId.equals(clientId)) {
            return false;
        }

        return true;
    }

    /**
     * Removing both keys makes the next updateClientId send the id whatever its value.
     */
    public void clearUploadedClientId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("ClientIdUploadedForUid");
        editor.remove("ClientIdUploaded");
        editor.apply();
    }


    // 和上次登记的ClientId一样时不再上传
    public void updateClientId(String clientId, int type, final Context context, final StatusCallback callback){
        Log.d("Day_Ge_Tui_Module:", "updateClientId");

        // The uid comes from DayDataCenter, not from the caller. It is captured here so the saved
        // entry names the user the id was sent for.
        final int uid = DayDataCenter.getInstance().getCurrentUid(context);
        if (isClientIdUploaded(context, uid, clientId)) {
            Log.d("Day_Ge_Tui_Module:", "client Id not changed, ignore");
            // This early return never calls the callback, so callers get no onSuccess when nothing
            // was sent.
            return;
        }

        final String finalClientId = clientId;
        final StatusCallback finalCallback = callback;
        String url = ApiClient.baseUrl + "/remotePushes/uploadInfo";

        RequestParams params = new RequestParams();
        params.put("cid", clientId);
        params.put("type", type);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {

                // The response body is not read, and the callback runs before the id is saved; any
                // reply that reaches onSuccess counts as registered.
                finalCallback.onSuccess(null);
                saveUploadedClientId(context, uid, finalClientId);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, java.lang.Throwable e) {
                ResultCode code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                // A failed upload saves nothing, so the next call tries again.
                switch (statusCode) {
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        code = ResultCode.DAY_DATA_APP_NOT_GE_TUI;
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
