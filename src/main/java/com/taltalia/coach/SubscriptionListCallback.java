package com.taltalia.coach;

import java.util.ArrayList;

/**
 * Delivers a list of StoreGoods items on success, otherwise a ResultStatus through onError.
 */
public interface SubscriptionListCallback {
    public void onSubscriptionList(ArrayList<StoreGoods> result);
    public void onError(ResultStatus status);
}
