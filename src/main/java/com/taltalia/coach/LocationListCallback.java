/*
 * Delivers a list of GymRef items, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface LocationListCallback {
    public void onLocationList(ArrayList<GymRef> result);
    public void onError(ResultStatus status);
}
