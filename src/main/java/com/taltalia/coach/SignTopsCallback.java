package com.taltalia.coach;

import java.util.ArrayList;

/**
 * Delivers the ranked users together with the user's own sign count, passed before the list.
 */
public interface SignTopsCallback {
    public void onSignTops(int mySignCount, ArrayList<RankUser> result);
    public void onError(ResultStatus status);
}
