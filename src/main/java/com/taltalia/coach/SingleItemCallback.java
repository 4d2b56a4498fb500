package com.taltalia.coach;

/**
 * Delivers a single VersionInfo on success, otherwise a ResultStatus through onError.
 */
public interface SingleItemCallback {
    public void onItem(VersionInfo item);
    public void onError(ResultStatus status);
}
