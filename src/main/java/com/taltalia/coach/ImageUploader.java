/*
 * Asks the server for upload credentials, then sends or fetches image bytes over HTTP, reporting
 * every outcome through callbacks. applyImageUpload and applyDietImageUpload post to the same
 * apply endpoint and differ only in the form fields they send. Both pass key, token, upload base
 * and image base to UploadTokenCallback, or map the failure to a ResultStatus. uploadImage posts a
 * file with a key and token to a given url, and downloadImage fetches a url as raw bytes. The
 * class keeps no state apart from its shared instance, so no call depends on an earlier one.
 */
package com.taltalia.coach;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader {
    /**
     * The single shared instance, created by getInstance on its first call and returned to every
     * later caller.
     */
    private static ImageUploader instance;

    public static ImageUploader getInstance() {
        if (instance == null) {
            instance = new ImageUploader();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ImageUploader(){

    }

    /**
     * Requests the key, token, upload base and image base that the following image upload needs.
     *
     * @param imageType the image type sent to the server
     * @param tid the id of the target the image belongs to
     */
    public void applyImageUpload(int imageType, int tid, Context context, UploadTokenCallback callback) {
        // Returns at once; key, token, upload base and image base arrive later through
        // callback.onUploadToken, or a ResultStatus through callback.onError.
        Log.d("IMAGE_MODULE", "Do Image Upload Apply:  "+imageType+", id: " +tid);
        String url = ApiClient.baseUrl + "/imgs/applyUpload";
        RequestParams params = new RequestParams();
        params.put("type", imageType);
        params.put("target_id", tid);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // The payload is read from result.data; a response without either object
                    // throws JSONException and ends in onError with DAY_DATA_FAIL.
                    JSONObject data = json.getJSONObject("result").getJSONObject("data");

                    if (data != null) {
                        // Every field is required: if any of the four is absent, getString throws
                        // and onUploadToken is never called, so the callback gets exactly one of
                        // onUploadToken or onError.
                        String key = data.getString("key");
                        String token = data.getString("token");
                        String baseUrl = data.getString("uploadBase");
                        String imageBase = data.getString("imageBase");
                        callback.onUploadToken(key, token, baseUrl, imageBase);
                    } else {
                        final ResultStatus parseError = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL);
                        callback.onError(parseError);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    final ResultStatus parseError = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL);
                    callback.onError(parseError);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                ResultStatus error;
                // The HTTP status picks the error: 400 gives DAY_DATA_FORMAT_INCORRECT, 401
                // DAY_DATA_NOT_LOGIN and 500 DAY_DATA_FAIL, while every other status, for example
                // 403 or 404, gives DAY_DATA_NETWORK_ACCESS_FAIL.
                switch (statusCode) {
                    case 400:
                        error = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT);
                        break;
                    case 401:
                        error = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN);
                        break;
                    case 500:
                        error = ResultStatus.of( ResultStatus.ResultCode.DAY_DATA_FAIL);
                        break;
                    default:
                        error = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL);
                }
                callback.onError(error);
            }
        });
    }

    /**
     * Same request and response handling as applyImageUpload, but the type is fixed at 4 and the
     * target is sent as tid together with a timestamp. timestamp must not be null, because it is
     * unboxed for the division below.
     */
    public void applyDietImageUpload(Long timestamp, int tid, Context context, UploadTokenCallback callback) {
        Log.d("IMAGE_MODULE", "Do Image Upload Apply for Diet Record: " +
                "timestamp,  " + timestamp + "; tid, " + tid);
        String url = ApiClient.baseUrl + "/imgs/applyUpload";
        RequestParams params = new RequestParams();
        params.put("type", 4);
        // The timestamp arrives in milliseconds and is sent in whole seconds, so 1700000000123
        // becomes 1700000000.
        params.put("timestamp", timestamp / 1000);
        params.put("tid", tid);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Parsed the same way as in applyImageUpload: all four fields are required,
                    // and a missing one ends in onError with DAY_DATA_FAIL.
                    JSONObject data = json.getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        String key = data.getString("key");
                        String token = data.getString("token");
                        String baseUrl = data.getString("uploadBase");
                        String imageBase = data.getString("imageBase");
                        callback.onUploadToken(key, token, baseUrl, imageBase);
                    } else {
                        final ResultStatus parseError = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL);
                        callback.onError(parseError);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    final ResultStatus parseError = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL);
                    callback.onError(parseError);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                ResultStatus error;
                // Same status-to-error mapping as applyImageUpload.
                switch (statusCode) {
                    case 400:
                        error = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT);
                        break;
                    case 401:
                        error = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN);
                        break;
                    case 500:
                        error = ResultStatus.of( ResultStatus.ResultCode.DAY_DATA_FAIL);
                        break;
                    default:
                        error = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL);
                }
                callback.onError(error);
            }
        });
    }

    /**
     * Posts key, token and the file contents as a multipart form to url, and uses key as the file
     * name of the file part. Any success reports an empty string through onSuccess, whatever the
     * response body. Any failure reports DAY_DATA_FAIL.
     */
    public void uploadImage(String url, File file, final String key, String token, Context context, StatusCallback callback) {
        Log.d("IMAGE_MODULE", "Do Image Upload, key:"+key);
        RequestParams params = new RequestParams();
        params.put("key", key);
        params.put("token", token);

        FileInputStream fis = null;
        // If the file can't be opened, the stack trace is printed and the method returns before
        // any request, so neither callback method is called.
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        params.put("file", fis, key);
        ApiClient.getPlainInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                callback.onSuccess("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                final ResultStatus parseError = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL);
                callback.onError(parseError);
            }
        });
    }

    /**
     * @param urlString image url
     */
    public void downloadImage(String urlString, String path, Context context, BytesCallback callback) {
        // Fetches urlString with a GET and passes the whole response body to onBytes. A failure is
        // logged with its status and url and reported as DAY_DATA_FAIL.
        Log.d("IMAGE_MODULE", "downloading Image: " + urlString);

        // An empty url returns here without a request and without calling the callback, although
        // the log line above still runs; a null url throws at this check.
        if (urlString.isEmpty()) return;
        ApiClient.getPlainInstance(context).get(urlString, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                callback.onBytes(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.d("IMAGE_MODULE", "download file error: " + statusCode+","+urlString);
                final ResultStatus parseError = ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL);
                callback.onError(parseError);
            }
        });
    }
}
