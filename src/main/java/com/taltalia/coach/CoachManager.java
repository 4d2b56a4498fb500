/*
 * Fetches a gym's coach data from the server and keeps it in the local store held by
 * DayDataCenter, with matching getters that read that store without any request. Each request is
 * an asynchronous post carrying the gym id as gid. Each outcome reaches the caller through a
 * CoachListCallback, either as a coach list with a version or as a ResultStatus mapped from the
 * HTTP status. The full list is fetched in two steps: a version check, then the list itself only
 * when that version differs from the stored one. The star list arrives as coach ids and is
 * resolved against coaches already stored locally.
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

public class CoachManager {
    private int lastGymId = 0;
    private int lastVersion = 0;

    /**
     * Single shared instance, created eagerly; the private constructor leaves getInstance as the
     * only way to reach it.
     */
    private static CoachManager instance = new CoachManager();
    private CoachManager(){}
    public static CoachManager getInstance(){ return instance;}

    /**
     * Builds a Coach from each array element in order and resolves its image paths. A non-object
     * element makes getJSONObject throw; field errors inside an element do not, since Coach
     * catches them. An empty array yields an empty list.
     */
    private ArrayList<Coach> parseCoaches(JSONArray jsonCoaches, Context context){
        ArrayList<Coach> coaches = new ArrayList<>();
        try{
            for(int i = 0; i < jsonCoaches.length(); ++i){
                JSONObject c = jsonCoaches.getJSONObject(i);
                Coach coach = new Coach(c);
                coach.loadImagePaths(context);
                coaches.add(coach);
            }
        } catch (JSONException e){
            e.printStackTrace();
            return null;
        }
        return coaches;
    }

    /**
     * Looks up each listed id in the local store instead of reading coach data from the response.
     * Elements without cid are skipped and ids with no stored coach are dropped, so ids 3 and 7
     * with only 3 stored give a one-coach list. A non-object element makes the whole call return
     * null.
     */
    private ArrayList<Coach> loadCoachesByIds(JSONArray jsonCoachIds, Context context){
        ArrayList<Coach> coaches = new ArrayList<>();
        try{
            for(int i = 0; i < jsonCoachIds.length(); ++i){
                JSONObject c = jsonCoachIds.getJSONObject(i);
                if(!c.has("cid")) continue;
                Coach aCoach = DayDataCenter.getInstance().loadCoach(c.getInt("cid"), context);
                if(aCoach != null) coaches.add(aCoach);
            }
        } catch (JSONException e){
            e.printStackTrace();
            return null;
        }
        return coaches;
    }

    /**
     * Asks the server for the gym's current coach-list version and reports it through onCoachList
     * with a null list, so the callback carries only the version number.
     */
    private void fetchCoachVersion(int gymId, final Context context, final CoachListCallback callback){
        Log.d("DAY_COACH_MODULE", "Get coach version For Gym:  " + gymId);
        String getCoachVersionUrl = ApiClient.baseUrl + "/coaches/getVersion";
        RequestParams requestParams = new RequestParams();
        requestParams.put("gid", gymId);
        // The handler runs when the response arrives; the method itself returns right after
        // posting.
        ApiClient.getInstance(context).post(getCoachVersionUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    JSONObject jsonObj = new JSONObject(res);
                    JSONObject result = jsonObj.getJSONObject("result");

                    JSONObject data = result.getJSONObject("data");
                    if(data != null){
                        callback.onCoachList(null, data.getInt("version"));
                    } else{
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                ResultStatus.ResultCode errorCode;
                // Maps the HTTP status to a result code: 409 means the gym does not exist, and any
                // status not listed becomes a network access failure.
                switch (statusCode){
                    case 400:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT; break;
                    case 401:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN; break;
                    case 409:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_GYM_NOT_EXIST; break;
                    case 500:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FAIL;break;
                    default:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(errorCode));
            }
        });
    }

    /**
     * Returns whatever DayDataCenter holds as the user's coach, passing no gym or user id and
     * making no request.
     */
    public Coach getCurrentCoach(Context context){
        return DayDataCenter.getInstance().getMyCoach(context);
    }

    public void fetchCoaches(final int gymId, final Context context, final CoachListCallback callback){
        Log.d("DAY_COACH_MODULE", "Get Coaches For Gym:  " + gymId);
        // Runs the version check first, and its errors are passed on unchanged by onError below.
        // For example, a server version of 5 against a stored 5 returns the stored list with no
        // second request, while a stored 4 fetches the list and saves it with version 5.
        fetchCoachVersion(gymId, context, new CoachListCallback() {
            @Override
            public void onCoachList(ArrayList<Coach> coaches, final int version) {
                // the stored list is still valid while the server version matches the stored one
                if(version == DayDataCenter.getInstance().loadCoachVersion(gymId, context)){
                    // The stored list of the requested gym, which need not be the current one.
                    ArrayList<Coach> cachedCoaches = DayDataCenter.getInstance().loadCoaches(gymId, context);
                    callback.onCoachList(cachedCoaches, version);
                } else{
                    // The version differs, so the full list is requested. The version from the
                    // first reply is the one saved, and this reply is not read for a version.
                    String getCoachesUrl = ApiClient.baseUrl + "/coaches/get";
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("gid", gymId);
                    ApiClient.getInstance(context).post(getCoachesUrl, requestParams, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String res) {
                            try {
                                JSONObject jsonObj = new JSONObject(res);
                                JSONObject result = jsonObj.getJSONObject("result");

                                JSONArray data = result.getJSONArray("data");
                                if(data != null){
                                    // parseCoaches returns null on any malformed entry; that fails
                                    // the request, and neither the list nor the version is saved.
                                    ArrayList<Coach> coaches = parseCoaches(data, context);
                                    if(coaches == null) throw new JSONException("malformed coach");
                                    // The list is saved before its version, so the stored version
                                    // is updated only after the matching list has been stored.
                                    DayDataCenter.getInstance().saveCoaches(gymId, coaches, context);  // cache the coaches
                                    DayDataCenter.getInstance().saveCoachVersion(gymId, version, context);
                                    callback.onCoachList(coaches, version);
                                } else{
                                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                                callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                            ResultStatus.ResultCode errorCode;
                            // Same status mapping as the version request, except that 409 has no
                            // case here and falls to the network access failure code.
                            switch (statusCode){
                                case 400:
                                    errorCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT; break;
                                case 401:
                                    errorCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN; break;
                                case 500:
                                    errorCode = ResultStatus.ResultCode.DAY_DATA_FAIL;break;
                                default:
                                    errorCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                            }
                            callback.onError(ResultStatus.of(errorCode));
                        }
                    });
                }
            }

            @Override
            public void onError(ResultStatus result) {
                callback.onError(result);
            }
        });
    }

    /**
     * Reads the stored coach of the current user for the gym that GymRepository marks as current;
     * no request is made.
     */
    public Coach getCachedCurrentCoach(Context context){
        int gymId = GymRepository.getInstance().getCurrentGymId(context);
        int uid = DayDataCenter.getInstance().getCurrentUid(context);
        return DayDataCenter.getInstance().loadMyCoach(gymId, uid, context);
    }

    /**
     * Asks the server for the current user's coach at the given gym. On success the coach is
     * stored both as a coach record and as this user's coach. It is then handed back as a
     * one-element list with version 0, since this reply carries no version.
     */
    public void fetchMyCoach(int gymId, final Context context, final CoachListCallback callback){
        Log.d("DAY_COACH_MODULE", "get my coach");
        final int theGymId = gymId;
        String getMyCoachUrl = ApiClient.baseUrl + "/coaches/my";
        RequestParams requestParams = new RequestParams();
        requestParams.put("gid", gymId);
        ApiClient.getInstance(context).post(getMyCoachUrl, requestParams, new TextHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    JSONObject jsonObj = new JSONObject(res);
                    JSONObject result = jsonObj.getJSONObject("result");

                    JSONObject data = result.getJSONObject("data");
                    if(data != null){
                        // Image paths are resolved before saving, so both stored copies include
                        // the local paths.
                        Coach coach = new Coach(data);
                        coach.loadImagePaths(context);
                        DayDataCenter.getInstance().saveCoach(coach, context);
                        int uid = DayDataCenter.getInstance().getCurrentUid(context);
                        DayDataCenter.getInstance().saveMyCoach(uid, coach, context);
                        ArrayList<Coach> coaches = new ArrayList<>();
                        coaches.add(coach);
                        callback.onCoachList(coaches, 0);
                    } else{
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                Log.d("DAY_COACH_MODULE", "error code is " + Integer.toString(statusCode));
                ResultStatus.ResultCode errorCode;
                switch (statusCode){
                    case 400:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT; break;
                    case 401:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN; break;
                    // 409 means the user has no coach at this gym. The stored one for this user
                    // and gym is removed so cached lookups stop returning it.
                    case 409:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_MY_COACH_NOT_EXIST;
                        // remove the local coach info
                        int uid = DayDataCenter.getInstance().getCurrentUid(context);
                        DayDataCenter.getInstance().removeMyCoach(uid, theGymId, context);
                        break;
                    case 500:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FAIL;break;
                    default:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(errorCode));
            }
        });
    }

    /**
     * Stored coach list for the current gym, read without checking the server version.
     */
    public ArrayList<Coach> getCachedCoaches(Context context){
        int gymId = GymRepository.getInstance().getCurrentGymId(context);
        return DayDataCenter.getInstance().loadCoaches(gymId, context);
    }

    /**
     * Requests the gym's star list, which gives a version and names coaches only by id under cids.
     * Each id is resolved through loadCoachesByIds, so a star coach not yet stored locally is left
     * out. The resolved list is saved for the gym and passed on with the server's version, which
     * is not compared with any stored one.
     */
    public void fetchStarCoaches(int gymId, final Context context, final CoachListCallback callback){
        final int theGymId = gymId;
        String getStarCoachesUrl = ApiClient.baseUrl + "/coaches/listStar";
        RequestParams requestParams = new RequestParams();
        requestParams.put("gid", gymId);
        ApiClient.getInstance(context).post(getStarCoachesUrl, requestParams, new TextHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    JSONObject jsonObj = new JSONObject(res);
                    JSONObject result = jsonObj.getJSONObject("result");

                    JSONObject data = result.getJSONObject("data");
                    if(data != null) {
                        int version = data.getInt("version");
                        ArrayList<Coach> coaches = loadCoachesByIds(data.getJSONArray("cids"), context);
                        DayDataCenter.getInstance().saveStarCoaches(theGymId, coaches, context);
                        callback.onCoachList(coaches, version);
                    } else{
                        callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    callback.onError(ResultStatus.of(ResultStatus.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                ResultStatus.ResultCode errorCode;
                switch (statusCode){
                    case 400:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FORMAT_INCORRECT; break;
                    case 401:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NOT_LOGIN; break;
                    case 500:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_FAIL;break;
                    default:
                        errorCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(errorCode));
            }
        });
    }

    /**
     * Stored star list for the gym that GymRepository reports as current.
     */
    public ArrayList<Coach> getCachedStarCoaches(Context context){
        int gymId = GymRepository.getInstance().getCurrentGymId(context);
        return DayDataCenter.getInstance().loadStarCoaches(gymId, context);
    }

}
