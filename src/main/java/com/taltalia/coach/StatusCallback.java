/*
 * Receives either a success message or a ResultStatus describing the failure.
 */
package com.taltalia.coach;

public interface StatusCallback {
    void onError(ResultStatus resultStatus);

    void onSuccess(String message);
}
