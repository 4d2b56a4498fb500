package com.taltalia.everyday.session;

import com.taltalia.everyday.util.AppUtils;

/**
 * A wrapped value with expire timeout.
 * Expire timeout will be reset if new value is set by {@link #setValue(Object)}.
 */
public class ExpiringValue<T> {

    private T value;

    private Long timestamp = 0L;
    private Long timeout;

    /**
     * The timestamp stays 0 until setValue runs, so a value given only through a constructor
     * already counts as expired.
     */
    ExpiringValue(T value) {
        this.value = value;
        this.timeout = 300000L; // Milliseconds
    }

    ExpiringValue(T value, Long timeoutMilliseconds) {
        this.value = value;
        this.timeout = timeoutMilliseconds;
    }

    /**
     * Change timeout (in milliseconds).
     */
    void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    void setValue(T value) {
        this.value = value;
        this.timestamp = AppUtils.getCurrentTimeMillis();
    }

    boolean isExpired() {
        Long now = AppUtils.getCurrentTimeMillis();
        // The comparison is strict: a value exactly timeout milliseconds old is still live.
        if (now - this.timestamp > this.timeout) {
            return true;
        }
        return false;
    }

    T getValue() {
        return value;
    }
}
