/*
 * Talks to the server's diet-record endpoints and keeps the local DayDataCenter cache in step with
 * them. Each public call posts form parameters through ApiClient. On an HTTP failure it maps the
 * status through toError. On success it updates the cache, then reads the affected record back
 * from it before calling the callback, so callers see the cached state. Times are kept in
 * milliseconds locally and sent in seconds. Photo upload is a chain: token request, file upload,
 * local copy, cache save, then the callback.
 */
package com.taltalia.coach;

import android.content.Context;
import android.util.Log;

import com.taltalia.coach.ResultStatus.ResultCode;
import com.taltalia.storage.ImageFiles;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  饮食记录的相关存储
 */

public class DietRecordManager {

    private static final String TAG = "DAY_DIET_RECORD_MODULE";
    /**
     * Created once when the class loads; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static DietRecordManager instance = new DietRecordManager();

    private DietRecordManager() {}

    /**
     * Maps the status of a failed request to a ResultStatus. Codes that are not listed, such as
     * 404, fall to the default and read as a network access failure. 500 becomes DAY_DATA_FAIL,
     * which is also what callers get when they pass 500 for failures that are not HTTP errors.
     */
    private ResultStatus toError(int error) {

        ResultCode code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
        switch (error) {
            case 400:
                code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                break;
            case 401:
                code = ResultCode.DAY_DATA_NOT_LOGIN;
                break;
            case 403:
                code = ResultCode.DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH;
                break;
            case 409:
                code =  ResultCode.DAY_DATA_ID_NOT_EXIST;
                break;
            case 500:
                code =  ResultCode.DAY_DATA_FAIL;
                break;
            default:
                code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
        }

        return ResultStatus.of(code);
    }

    public static DietRecordManager getInstance() {
        return instance;
    }

    /**
     * Converts server records into DietRecord objects and also caches them through DayDataCenter.
     * The server sends seconds, so each timestamp is multiplied by 1000 to give milliseconds, e.g.
     * 1500000000 becomes 1500000000000. Returns null, caching nothing, if any record is malformed.
     */
    private ArrayList<DietRecord> parseDietRecords(JSONArray json, Context context) {

        ArrayList<DietRecord> records = new ArrayList<DietRecord>();
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject record = json.getJSONObject(i);

                int uid = record.getInt("uid");
                int tid = record.getInt("tid");
                Long timestamp = record.getLong("timestamp") * 1000L;

                // A missing "items" or "photos" key throws here and aborts the whole parse. A
                // single bad photo only drops that photo, because parsePhotos catches its own
                // errors.
                ArrayList<ItemCount> items = ItemCount.fromJsonArray(record.getJSONArray("items"));
                ArrayList<DietPhoto> photos = DietPhoto.parsePhotos(record.getJSONArray("photos"), context);
                records.add(new DietRecord(uid, tid, timestamp, items, photos));
            }
            DayDataCenter.getInstance().saveDietRecords(records, context);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return records;
    }

    /**
     * Reads from the local cache only and makes no network request, so it reflects whatever the
     * last successful call saved.
     */
    public DietRecord getDietRecord(int uid, int tid, Long timestamp, Context context) {
        return DayDataCenter.getInstance().loadDietRecord(uid, tid, timestamp, context);
    }

    // 上传饮食照片并保存到本地
    public void addDietRecordPhoto(final int uid, final int tid, final Long timestamp, final File file, final Context context, final HistoryCallback callback) {
        Log.d(TAG, "add Diet record photo of user");

        // Step one asks ImageUploader for an upload token and target. A failure at this step
        // reaches the callback unchanged.
        ImageUploader.getInstance().applyDietImageUpload(timestamp, tid, context, new UploadTokenCallback() {
            @Override
            public void onUploadToken(String imageName, String token, String uploadUrl, String downloadUrlPrefix) {
                // Step two uploads the file itself under the name and token the server issued.
                ImageUploader.getInstance().uploadImage(uploadUrl, file, imageName, token, context, new StatusCallback() {
                    @Override
                    public void onError(ResultStatus error) {
                        Log.d(TAG, "upload image failed");
                        // Every upload error is reported as toError(500), that is DAY_DATA_FAIL,
                        // whatever the cause.
                        callback.onError(toError(500));
                    }

                    @Override
                    public void onSuccess(String reason) {
                        // Joins prefix and name with no separator, so the stored URI is exactly
                        // the prefix text followed by the image name.
                        String finalImageUri = downloadUrlPrefix + imageName;

                        // 将图片保存到本地
                        String imagePath = ImageFiles.getImagePath(context, imageName);
                        // If the copy fails, only onError is reported and the photo is not cached.
                        try {
                            // Copies the picked file to the path ImageFiles derives from the image
                            // name, so the cached DietPhoto points at that copy rather than at the
                            // caller's original file.
                            ImageFiles.copyFile(file, imagePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FILE_IO_ERROR));
                            return;
                        }

                        DietPhoto dietPhoto = new DietPhoto(finalImageUri, imagePath);
                        // The photo is saved before the record is read back, so the reload on the
                        // next line can see it.
                        DayDataCenter.getInstance().saveDietPhoto(dietPhoto, uid, timestamp, tid, context);

                        DietRecord records = getDietRecord(uid, tid, timestamp, context);
                        ArrayList<DietRecord> list = new ArrayList<>();
                        list.add(records);
                        // The callback receives a one-element list that holds the reloaded record.
                        callback.onHistory(list);
                    }
                });
            }

            @Override
            public void onError(ResultStatus error) {
                callback.onError(error);
            }
        });

    }

    // 获取多天的饮食数据
    public void listDietRecords(int uid, Long timestamp, int span, Context context, HistoryCallback callback) {
        Log.d(TAG, "list diet records of user");

        final HistoryCallback finalCallback = callback;
        final Context finalContext = context;

        String url = ApiClient.baseUrl + "/dietRecords/get";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        // Milliseconds are truncated to seconds, so 1500000000999 becomes 1500000000; span is
        // passed as given.
        params.put("start_time", timestamp / 1000);
        params.put("span", span);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, java.lang.Throwable e) {
                finalCallback.onError(toError(statusCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Both "result" and "data" must be JSON objects. If either is missing,
                    // org.json throws and the catch reports DAY_DATA_FAIL.
                    JSONObject data = json.getJSONObject("result").getJSONObject("data");
                    if(data!=null) {
                        JSONArray records = data.getJSONArray("records");
                        ArrayList<DietRecord> list = parseDietRecords(records, finalContext);
                        // A null from parseDietRecords means a malformed record, so it is turned
                        // into a JSONException and takes the same DAY_DATA_FAIL path below.
                        if (list == null) throw new JSONException("malformed diet record");
                        DayDataCenter.getInstance().saveDietRecords(list, finalContext);
                        finalCallback.onHistory(list);
                    } else {
                        finalCallback.onError(toError(500));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    // 添加饮食数据, return the record and its id
    public void addDietRecordItems(DietRecord record, Context context, DietRecordAddedCallback callback) {
        Log.d(TAG, "add Diet record Items of user");

        final DietRecordAddedCallback finalCallback = callback;
        final Context finalContext = context;
        final DietRecord finalRecord = record;
        String url = ApiClient.baseUrl + "/dietRecords/add";

        RequestParams params = new RequestParams();
        ArrayList<ItemCount> items = record.getItems();
        params.put("uid", record.getUid());
        params.put("tid", record.getTid());
        // The timestamp goes out in seconds while the record keeps milliseconds, so the later
        // cache lookup uses the original millisecond value.
        params.put("timestamp", record.getTimestamp() / 1000);
        // Items are sent as one JSON text field rather than as separate form parameters.
        params.put("items", ItemCount.toJsonArray(items).toString());

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, java.lang.Throwable e) {
                finalCallback.onError(toError(statusCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.getJSONObject("result").getJSONObject("data");
                    if(data!=null) {
                        // The record is cached only after the server accepts it, so a failed add
                        // leaves the cache unchanged.
                        DayDataCenter.getInstance().saveDietRecord(finalRecord, finalContext);

                        // The server's id for the new record is passed to the callback separately;
                        // this code does not put it into the DietRecord.
                        int headerId = data.getInt("id");
                        // Reads the record back from the cache by uid, tid and timestamp, so the
                        // callback gets the cached version rather than the object that was passed
                        // in.
                        DietRecord record = getDietRecord(finalRecord.getUid(), finalRecord.getTid(), finalRecord.getTimestamp(),  finalContext);
                        finalCallback.onDietRecordAdded(record, headerId);
                    } else {
                        finalCallback.onError(toError(500));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Deletes one item, identified by fid, from the record keyed by timestamp and tid. uid is not
     * sent to the server; it is only used to reload the record from the cache afterwards.
     */
    public void deleteDietRecordItem(final Long timestamp, final int uid, final int tid, final int fid, Context context, HistoryCallback callback) {
        Log.d(TAG, "delete diet record item of user");
        final HistoryCallback finalCallback = callback;
        final Context finalContext = context;
        String url = ApiClient.baseUrl + "/dietRecords/itemdelete";

        RequestParams params = new RequestParams();
        params.put("timestamp", timestamp / 1000);
        params.put("tid", tid);
        params.put("fid", fid);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, java.lang.Throwable e) {
                finalCallback.onError(toError(statusCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.getJSONObject("result").getJSONObject("data");
                    if(data!=null) {
                        // The local delete happens only after the server confirms, so the cache
                        // does not drop an item the server still holds.
                        DayDataCenter.getInstance().deleteDietItem(timestamp, tid, fid, finalContext);
                        DietRecord records = getDietRecord(uid, tid, timestamp, finalContext);
                        ArrayList<DietRecord> list = new ArrayList<>();
                        list.add(records);
                        // As with the photo upload, the result is a one-element list holding the
                        // reloaded record.
                        finalCallback.onHistory(list);
                    } else {
                        finalCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Removes photo img from the record keyed by timestamp and tid, first on the server and then
     * in the cache.
     */
    public void deleteDietRecordPhoto(final Long timestamp, final int tid, final String img,  Context context, HistoryCallback callback) {
        Log.d(TAG, "delete diet record photo of user");
        final HistoryCallback finalCallback = callback;
        final Context finalContext = context;
        String url = ApiClient.baseUrl + "/dietRecords/photodelete";

        RequestParams params = new RequestParams();
        params.put("timestamp", timestamp / 1000);
        params.put("tid", tid);
        params.put("img", img);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, java.lang.Throwable e) {
                finalCallback.onError(toError(statusCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject data = json.getJSONObject("result").getJSONObject("data");
                    if(data!=null) {
                        DayDataCenter.getInstance().deleteDietPhoto(timestamp, tid, img,  finalContext);
                        // Unlike the other calls, success passes null instead of a list, so the
                        // HistoryCallback here must handle a null list.
                        finalCallback.onHistory(null);
                    } else {
                        finalCallback.onError(toError(500));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finalCallback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }
}
