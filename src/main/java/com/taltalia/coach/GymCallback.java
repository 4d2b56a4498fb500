package com.taltalia.coach;

/**
 * Despite the method name, the result handed over is a Gym object, not text.
 */
public interface GymCallback {
    public void onGym(Gym item);
    public void onError(ResultStatus status);
}
