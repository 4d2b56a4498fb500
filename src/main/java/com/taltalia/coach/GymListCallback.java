/*
 * Delivers a list of Gym items, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

import java.util.ArrayList;

public interface GymListCallback{
    public void onGymList(ArrayList<Gym> result);
    public void onError(ResultStatus status);
}
