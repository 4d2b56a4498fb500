package com.taltalia.coach;

/**
 * Delivers a Gym on success, otherwise a ResultStatus through onError.
 */
public interface GymCallback {
    public void onGym(Gym gym);
    public void onError(ResultStatus status);
}
