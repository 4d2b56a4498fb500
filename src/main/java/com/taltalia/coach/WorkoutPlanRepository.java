/*
 * Eagerly created singleton for weekly workout plans. getWeeklyPlans reads plans for a user and
 * the current gym from the local DayDataCenter store. fetchWeeklyPlans posts that uid and gym id
 * to the server, parses the returned plans, stores them locally and passes them to the callback.
 * The current gym id is read from GymRepository on each call rather than held here.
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

public class WorkoutPlanRepository {

    private static WorkoutPlanRepository instance = new WorkoutPlanRepository();

    public static WorkoutPlanRepository getInstance() {
        return instance;
    }

    private WorkoutPlanRepository() {
        // Exists only to defeat instantiation.
    }

    /**
     * Returns null, not a partial list, when an element is not a JSON object; field errors inside
     * a plan are caught by WorkoutPlan itself and do not reach here.
     */
    private ArrayList<WorkoutPlan> parsePlans(JSONArray planArray) {
        ArrayList<WorkoutPlan> weeklyPlans = new ArrayList<>();
        try {
            for (int i = 0; i < planArray.length(); i++) {
                JSONObject jsonObject = planArray.getJSONObject(i);
                WorkoutPlan workoutPlan = new WorkoutPlan(jsonObject);
                weeklyPlans.add(workoutPlan);
            }
            return weeklyPlans;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<WorkoutPlan> getWeeklyPlans(int uid, Context context) {
        // Reads only the local store; nothing is fetched here.
        int gid = GymRepository.getInstance().getCurrentGymId(context);
        return DayDataCenter.getInstance().loadWorkoutPlans(uid, gid, context);
    }

    /**
     * Both uid and gid are sent as form parameters, and each reply ends in one call to either
     * onWorkoutPlanList or onError.
     */
    public void fetchWeeklyPlans(final int uid, final Context context, final WorkoutPlanListCallback callback) {
        Log.d("DAY_WorkoutPlan_MODULE", "Get Weekly WorkoutPlans");
        String url = ApiClient.baseUrl + "/workoutPlans/get";
        final RequestParams params = new RequestParams();
        // gid is taken from GymRepository, so getWeeklyPlans and this request use the same gym
        // only if it has not changed in between.
        params.put("gid", GymRepository.getInstance().getCurrentGymId(context));
        params.put("uid", uid);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                ResultStatus.ResultCode resultCode;
                // Status 0 is the no-response case; codes not listed here, such as 404, map to the
                // network-access code.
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

                    case 403:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NO_MEMBER_CARD;
                        break;

                    case 409:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_ID_NOT_EXIST;
                        break;

                    case 500:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_FAIL;
                        break;

                    default:
                        resultCode = ResultStatus.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                // 409 and 403 are reported as success with an empty list, so callers see no plans
                // rather than an error; other codes go to onError.
                if (resultCode == ResultStatus.ResultCode.DAY_DATA_ID_NOT_EXIST) {
                    callback.onWorkoutPlanList(new ArrayList<WorkoutPlan>());
                } else if (resultCode == ResultStatus.ResultCode.DAY_DATA_NO_MEMBER_CARD) {
                    callback.onWorkoutPlanList(new ArrayList<WorkoutPlan>());
                } else {
                    callback.onError(ResultStatus.of(resultCode));
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                JSONObject jsonObject;
                try {
                    // Expects {"result": {"data": [...]}}; a missing key or a malformed body
                    // throws JSONException and ends in DAY_DATA_FAIL.
                    jsonObject = new JSONObject(res).getJSONObject("result");

                    JSONArray resultArray;
                    resultArray  = jsonObject.getJSONArray("data");

                    if (resultArray != null) {
                        ArrayList<WorkoutPlan> workoutPlans;
                        // parsePlans returns null on a malformed plan; that fails the request and
                        // nothing is saved.
                        workoutPlans = parsePlans(resultArray);
                        if (workoutPlans == null) throw new JSONException("malformed plan");
                        // Saved before the callback, and only when every element parsed.
                        DayDataCenter.getInstance().saveWorkoutPlans(workoutPlans, context);
                        callback.onWorkoutPlanList(workoutPlans);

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
