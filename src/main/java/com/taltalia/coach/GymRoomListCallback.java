package com.taltalia.coach;

import java.util.ArrayList;

/**
 * Delivers gym rooms together with a separate index value supplied alongside the list.
 */
public interface GymRoomListCallback {
    public void onGymRoomList(ArrayList<GymRoom> result, int newIndex);
    public void onError(ResultStatus status);
}
