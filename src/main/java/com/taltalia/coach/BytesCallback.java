/*
 * Delivers a byte array on success, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

public interface BytesCallback {
    public void onBytes(byte[] result);
    public void onError(ResultStatus status);
}
