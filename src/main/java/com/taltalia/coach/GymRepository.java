/*
 * Fetches gym data from the server through ApiClient, keeps results in DayDataCenter and reports
 * each outcome through a callback. Every request posts form parameters and reads the body as
 * {"result":{"data":...}}. It builds Gym or GymRoom objects and resolves their images before
 * handing them back. Rooms take two requests: a version request first, then the room list only
 * when the cached version differs or no rooms are cached. HTTP failures map to ResultCode values,
 * and the current gym comes from the logged-in user's saved selection, or else from the logged-in
 * coach.
 */
package com.taltalia.coach;

import android.content.Context;
import android.util.Log;

import com.taltalia.coach.ResultStatus.ResultCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GymRepository {

    /**
     * Eagerly created single instance; the private constructor leaves getInstance as the only way
     * to reach it. The repository holds no fields of its own, so all cached state lives in
     * DayDataCenter.
     */
    private static GymRepository ourInstance = new GymRepository();

    public static GymRepository getInstance() {
        return ourInstance;
    }

    private GymRepository() {
    }

    /**
     * Builds each room and resolves its image in array order. Returns null rather than a partial
     * list if any entry cannot be read as a JSON object, so the caller can tell a malformed array
     * from an empty one. An empty array gives an empty list.
     */
    private ArrayList<GymRoom> parseRooms(JSONArray data, Context context) {
        ArrayList<GymRoom> rooms = new ArrayList<>();

        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                GymRoom room = new GymRoom(obj);
                room.loadImage(context);
                rooms.add(room);
            }
        } catch (JSONException je) {
            je.printStackTrace();
            return null;
        }
        return rooms;
    }

    /**
     * Reports the version through onGymRoomList with a null list; callers must read only the
     * version argument.
     */
    private void fetchRoomVersion(final int gymId, final Context context, final GymRoomListCallback callback) {
        Log.d("DAY_GYM_MODULE", "Get GymVersion For GymRoom:  " + gymId);
        // Posts gid and expects {"result":{"data":{"version":n}}}; a missing key or a non-integer
        // version reaches onError with DAY_DATA_FAIL.
        String url = ApiClient.baseUrl + "/gymRooms/getVersion";
        RequestParams params = new RequestParams();

        params.put("gid", gymId);

        // The handler runs once the request completes, while this method returns straight away.
        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject body = new JSONObject(responseString);
                    JSONObject result = body.getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");

                    if(data != null) {
                        int version = data.getInt("version");
                        callback.onGymRoomList(null, version);
                    } else {
                        callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Status mapping: 401 is not logged in, 400 is a bad format, 409 is a gym that
                // does not exist, 500 is a server failure, and any other code is reported as a
                // network access failure.
                ResultCode code;
                switch (statusCode) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 409:
                        code = ResultCode.DAY_DATA_GYM_NOT_EXIST;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(code));
            }
        });
    }

    /**
     * Returns the gym id DayDataCenter keeps as selected by the given user, or -1 when there is none.
     */
    public int getSelectedGymId(int uid, Context context) {
        return DayDataCenter.getInstance().loadSelectedGym(uid, context);
    }

    /**
     * A logged-in user takes precedence: when both a user and a coach are present, the user's
     * saved selection is returned and the coach's gym is ignored. Both are looked up before the
     * check, and -1 comes back when neither is logged in.
     */
    public int getCurrentGymId(Context context) {
        User user = UserService.getInstance().getCurrentUser(context);
        Coach coach = CoachManager.getInstance().getCurrentCoach(context);
        if (user != null) {
            // User
            return getSelectedGymId(user.getUid(), context);
        } else if (coach != null) {
            // Coach
            return coach.getGymId();
        } else {
            return -1;
        }
    }

    /**
     * Stores the choice per user in DayDataCenter; getCurrentGymId reads it back through
     * getSelectedGymId.
     */
    public void setSelectedGymId(int uid, int gymId, Context context) {
        DayDataCenter.getInstance().saveSelectedGym(uid, gymId, context);
    }

    /**
     * Reports through onGym or onError; a body that is not JSON or that lacks result or data gives
     * DAY_DATA_FAIL.
     */
    public void fetchGymInfo(final int gymId, final Context context, final GymCallback callback) {
        Log.d("DAY_GYM_MODULE", "Get GymInfo For Gym:  " + gymId);
        String url = ApiClient.baseUrl + "/gyms/view";
        RequestParams params = new RequestParams();

        params.put("gid", gymId);

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject body = new JSONObject(responseString);
                    JSONObject result = body.getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");

                    if(data != null) {
                        // The gym is built, its images are resolved and only then is it cached, so
                        // the saved copy already carries its local paths.
                        Gym gym = new Gym(data);
                        gym.loadImages(context);
                        // Caches the gym before the callback, so code run from onGym already sees
                        // it through loadGym.
                        DayDataCenter.getInstance().saveGym(gym, context);
                        callback.onGym(gym);
                    } else {
                        callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResultCode code;
                // Same mapping as the version request, with 409 read as a missing gym.
                switch (statusCode) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 409:
                        code = ResultCode.DAY_DATA_GYM_NOT_EXIST;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(code));
            }
        });
    }

    /**
     * Chains the version request and the room request, so the caller sees either rooms with the
     * server version or an error from either step. Example: with cached version 3 and server
     * version 4, the rooms are fetched and version 4 is saved. With cached version 4, server
     * version 4 and rooms in the cache, the cached list is returned and no second request is sent.
     */
    public void fetchGymRooms(final int gymId, final Context context, final GymRoomListCallback callback) {
        fetchRoomVersion(gymId, context, new GymRoomListCallback() {
            @Override
            public void onGymRoomList(ArrayList<GymRoom> data, final int version) {
                // The version is saved per gym, and a gym with no cached rooms fetches them
                // whatever the version.
                int savedVersion = DayDataCenter.getInstance().getSavedGymRoomVersion(gymId, context);
                if(savedVersion != version || DayDataCenter.getInstance().loadGymRooms(gymId, context).isEmpty()) {
                    Log.d("DAY_GYM_MODULE", "Get GymRooms For Gym:  " + gymId);
                    String url = ApiClient.baseUrl + "/gymRooms/get";
                    RequestParams params = new RequestParams();

                    params.put("gid", gymId);

                    // Sent only inside the version callback, so it saves the server version
                    // captured by that callback.
                    ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            try {
                                JSONObject body = new JSONObject(responseString);
                                JSONObject result = body.getJSONObject("result");
                                JSONArray data = result.getJSONArray("data");

                                if(data != null) {
                                    // parseRooms returns null on a malformed room; that fails the
                                    // request, and neither the rooms nor the version is saved.
                                    ArrayList<GymRoom> rooms = parseRooms(data, context);
                                    if(rooms == null) throw new JSONException("malformed room");
                                    // Rooms are saved before the version, so a stored version is
                                    // written only once the matching rooms are in the cache.
                                    DayDataCenter.getInstance().saveGymRooms(gymId, rooms, context);
                                    DayDataCenter.getInstance().saveGymRoomVersion(gymId, version, context);
                                    callback.onGymRoomList(rooms, version);
                                } else {
                                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                                callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            ResultCode code;
                            switch (statusCode) {
                                case 401:
                                    code = ResultCode.DAY_DATA_NOT_LOGIN;
                                    break;
                                case 400:
                                    code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                                    break;
                                case 409:
                                    code = ResultCode.DAY_DATA_GYM_NOT_EXIST;
                                    break;
                                case 500:
                                    code = ResultCode.DAY_DATA_FAIL;
                                    break;
                                default:
                                    code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                            }
                            callback.onError(ResultStatus.of(code));
                        }
                    });
                } else {
                    // use cached data
                    ArrayList<GymRoom> rooms = DayDataCenter.getInstance().loadGymRooms(gymId, context);
                    // The cached list is returned together with the fresh version, and no room
                    // request is made.
                    callback.onGymRoomList(rooms, version);
                }
            }

            @Override
            public void onError(ResultStatus err) {
                // A failed version request ends the whole fetch, so no room request is sent.
                callback.onError(err);
            }
        });
    }

    /**
     * Lists the gyms of the group from getGroupId; each gym has its images resolved before the
     * list is delivered, and nothing is cached.
     */
    public void fetchMyGyms(final Context context, final GymListCallback callback) {
        Log.d("DAY_GYM_MODULE", "get my gyms");
        String url = ApiClient.baseUrl + "/gyms/listMineByGroup";

        RequestParams params = new RequestParams();
        // use group_id
        params.put("group_id", getGroupId());

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject body = new JSONObject(responseString);
                    JSONObject result = body.getJSONObject("result");
                    JSONArray data = result.getJSONArray("data");
                    ArrayList<Gym> list = new ArrayList<Gym>();

                    if(data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            // Each element is cast to JSONObject, and the gyms keep the server's
                            // order.
                            Gym gym = new Gym((JSONObject) data.get(i));
                            gym.loadImages(context);
                            list.add(gym);
                        }
                    }
                    callback.onGymList(list);
                } catch (JSONException je) {
                    je.printStackTrace();
                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResultCode code;
                // Unlike the gym requests, 409 and 410 here mean the caller is not a member, not a
                // missing gym.
                switch (statusCode) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 409:
                    case 410:
                        code = ResultCode.DAY_DATA_NOT_MEMBER;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                // A not-member result is delivered as an empty gym list instead of an error, so
                // the caller sees no gyms; every other code reaches onError.
                if(code == ResultCode.DAY_DATA_NOT_MEMBER) {
                    callback.onGymList(new ArrayList<Gym>());
                } else {
                    callback.onError(ResultStatus.of(code));
                }
            }
        });
    }

    /**
     * Fixed group id sent as group_id by both gym list requests.
     */
    public int getGroupId() {
        return 2;
    }

    /**
     * Reads the gym from the DayDataCenter cache without a request, so it holds whatever
     * fetchGymInfo last saved for that id; the id is -1 when nobody is logged in.
     */
    public Gym getCurrentGym(final Context context) {
        int gymId = getCurrentGymId(context);
        return DayDataCenter.getInstance().loadGym(gymId, context);
    }

    public void fetchOtherGyms(final Context context, final GymListCallback callback) {
        Log.d("DAY_GYM_MODULE", "get not mine gym List");
        String url = ApiClient.baseUrl + "/gyms/listOtherByGroup";
        // Fixed paging values: the request always asks for start 1 and span 20, and no other page
        // is requested here.
        int start = 1;
        int amount = 20;

        RequestParams params = new RequestParams();
        params.put("start", start);
        params.put("span", amount);
        // use group_id
        params.put("group_id", getGroupId());

        ApiClient.getInstance(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject body = new JSONObject(responseString);
                    JSONObject result = body.getJSONObject("result");
                    JSONArray data = result.getJSONArray("data");
                    ArrayList<Gym> list = new ArrayList<Gym>();

                    if(data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            Gym gym = new Gym((JSONObject) data.get(i));
                            gym.loadImages(context);
                            list.add(gym);
                        }
                    }
                    callback.onGymList(list);
                } catch (JSONException je) {
                    je.printStackTrace();
                    callback.onError(ResultStatus.of(ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ResultCode code;
                switch (statusCode) {
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    // 409 and 410 deliver an empty list and return before the error callback,
                    // matching fetchMyGyms.
                    case 409:
                    case 410:
                        callback.onGymList(new ArrayList<Gym>());
                        return;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ResultStatus.of(code));
            }
        });
    }

    /**
     * Returns whatever room list the cache holds for the current gym id; it makes no request and
     * only reflects what fetchGymRooms last saved.
     */
    public ArrayList<GymRoom> getCachedRooms(Context context) {
        int gymId = getCurrentGymId(context);
        return DayDataCenter.getInstance().loadGymRooms(gymId, context);
    }

}
