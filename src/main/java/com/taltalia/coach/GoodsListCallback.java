/*
 * Delivers a list of StoreGoods, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface GoodsListCallback {
    public void onGoodsList(ArrayList<StoreGoods> result);
    public void onError(ResultStatus status);
}
