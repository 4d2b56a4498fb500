package com.taltalia.coach;

/**
 * Delivers four strings whose order is fixed by the caller that fills them.
 */
public interface UploadTokenCallback {
    public void onUploadToken(String s1, String s2, String s3, String s4);
    public void onError(ResultStatus status);
}
