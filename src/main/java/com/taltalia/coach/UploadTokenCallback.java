package com.taltalia.coach;

/**
 * Delivers the key, token, upload address and image address prefix for one image upload.
 */
public interface UploadTokenCallback {
    public void onUploadToken(String key, String token, String uploadUrl, String imageBase);
    public void onError(ResultStatus status);
}
