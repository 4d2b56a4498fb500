/*
 * Delivers one User through onStatus, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

public interface UserCallback {
    public void onStatus(User user);
    public void onError(ResultStatus status);
}
