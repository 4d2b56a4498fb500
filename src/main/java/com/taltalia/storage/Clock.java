package com.taltalia.storage;

/**
 * The wall clock, in milliseconds.
 */
public final class Clock {

    private Clock() {
    }

    /**
     * Moves when the device clock is changed, so it does not suit measuring durations.
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
