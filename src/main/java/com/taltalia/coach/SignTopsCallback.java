package com.taltalia.coach;

import java.util.ArrayList;

/**
 * Delivers ranked users together with an index value passed before the list.
 */
public interface SignTopsCallback {
    public void onSignTops(int index, ArrayList<RankUser> result);
    public void onError(ResultStatus status);
}
