// Stand-in for Android-Image-Cropper's CropImage (com.theartofdev.edmodo.cropper), written for this
// project from its caller (CaloriesIncomeFragment): pick or shoot an image, then crop it in
// CropImageActivity and get the cropped file back.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage {
    /** The request codes callers use for the pick chooser and for the crop. */
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    /** A chooser of the gallery apps, and of the camera apps for a new photo. */
    public static Intent getPickImageChooserIntent(Context context) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(pick, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        return chooser;
    }

    /**
     * The picked image, or the photo the camera returned (a small one, as no output file is
     * given it) saved as a JPEG in the cache dir; null if there is neither.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        if (data == null) {
            return null;
        }
        if (data.getData() != null) {
            return data.getData();
        }
        Bitmap photo = data.getParcelableExtra("data");
        return photo == null ? null : saveJpeg(context, photo);
    }

    static Uri saveJpeg(Context context, Bitmap bitmap) {
        try {
            File file = File.createTempFile("cropped", ".jpg", context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            return null;
        }
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop's result from the intent CropImageActivity finished with, or null. */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(data.getData());
    }

    public static class ActivityBuilder {
        private final Uri source;
        private int aspectX = 1, aspectY = 1;
        private boolean fixAspectRatio;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** Also fixes the aspect ratio. */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            fixAspectRatio = true;
            return this;
        }

        /** Without a fixed aspect ratio the whole image is kept. */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        /** No crop window is shown, so there are no guidelines to draw. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class).setData(source);
            if (fixAspectRatio) {
                intent.putExtra(CropImageActivity.EXTRA_ASPECT_X, aspectX).putExtra(CropImageActivity.EXTRA_ASPECT_Y, aspectY);
            }
            return intent;
        }
    }

    public static class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The cropped image, a JPEG file in the app's cache dir. */
        public Uri getUri() {
            return uri;
        }
    }
}
