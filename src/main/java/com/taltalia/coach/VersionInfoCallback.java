/*
 * Delivers one VersionInfo item, otherwise a ResultStatus through onError.
 */
package com.taltalia.coach;

public interface VersionInfoCallback {
    public void onVersionInfo(VersionInfo item);
    public void onError(ResultStatus status);
}
