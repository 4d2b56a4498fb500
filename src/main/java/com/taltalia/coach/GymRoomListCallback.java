package com.taltalia.coach;

import java.util.ArrayList;

/**
 * Delivers gym rooms together with the room version of the gym, supplied alongside the list.
 */
public interface GymRoomListCallback {
    /**
     * version is one value for the whole list, not one per room.
     */
    public void onGymRoomList(ArrayList<GymRoom> result, int version);
    public void onError(ResultStatus status);
}
