/*
 * Talks to the store endpoints. One call downloads every product and hands the list to a callback,
 * and the other reports a product click and ignores the reply. Both post through ApiClient and
 * return at once, with the reply handled later in a TextHttpResponseHandler. One instance is
 * created at class load and serves all callers.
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

public class StoreRepository {

    /**
     * Created once when the class loads. getInstance always returns this same object.
     */
    private static StoreRepository instance = new StoreRepository();

    private StoreRepository() {
    }

    public static StoreRepository getInstance() {
        return instance;
    }

    /**
     * Posts with no parameters, so the same product list is requested whatever the gym. Products
     * are passed on in server order and are not cached.
     */
    public void fetchAllGoods(Context context,final GoodsListCallback callback) {
        Log.d("DayStoreModule:", "getAllGoods");
        String url = ApiClient.baseUrl + "/products/get";

        RequestParams params = new RequestParams();

        ApiClient client = ApiClient.getInstance(context);

        client.post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jObject = new JSONObject(responseString);
                    // A missing result or data key, or a data value that is not an array, throws
                    // JSONException and ends in DAY_DATA_FAIL.
                    JSONArray data = jObject.getJSONObject("result").getJSONArray("data");

                    if (data != null) {
                        ArrayList<StoreGoods> list = new ArrayList<StoreGoods>();

                        for (int index = 0; index < data.length(); index++) {
                            // Each element must be a JSON object for this cast to succeed.
                            StoreGoods goods = new StoreGoods((JSONObject) data.get(index));
                            list.add(goods);
                        }

                        callback.onGoodsList(list);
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
                // 401 and 400 get their own codes, 500 keeps DAY_DATA_FAIL, and any other status
                // counts as a network access failure.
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
     * Sends the gym id as gid and the product id sid as pid. It takes no callback, and both
     * handler methods are empty, so success and failure are both silent to the caller.
     */
    public void clickGoods(int gid, int sid, Context context) {
        Log.d("DayStoreModule:", "clickGoods");
        String url = ApiClient.baseUrl + "/products/click";

        RequestParams params = new RequestParams();
        params.put("gid", gid);
        params.put("pid", sid);

        ApiClient client = ApiClient.getInstance(context);

        client.post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

}
