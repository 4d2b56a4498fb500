package com.taltalia.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local image files: one folder under the app's files, one file per image name or url.
 */
public final class ImageFiles {

    private ImageFiles() {
    }

    /** The local path for an image name; the folder is made when missing. */
    public static String getImagePath(Context context, String name) {
        File dir = new File(context.getFilesDir(), "images");
        // The result is ignored, since an existing folder also makes mkdirs return false.
        dir.mkdirs();
        return new File(dir, name).getPath();
    }

    /** The local path for an image url, named by the url's hash. */
    public static String getImagePathForUri(Context context, String uri) {
        // The same url always maps to the same path. Urls with equal hashCode share one file. The
        // name has no extension.
        return getImagePath(context, Integer.toHexString(uri.hashCode()));
    }

    public static void copyFile(File source, String path) throws IOException {
        // Both streams close even when copying fails. A file already at path is overwritten.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            // read gives -1 at the end, and with a non-empty buffer it never gives 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
