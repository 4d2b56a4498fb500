// Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper), written
// for this project from its caller (CaloriesIncomeFragment, through CropImage): it shows nothing,
// crops the centred largest region of the asked aspect ratio and finishes with the cropped file.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {
    static final String EXTRA_ASPECT_X = "aspect_x";
    static final String EXTRA_ASPECT_Y = "aspect_y";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri cropped = crop(getIntent());
        setResult(cropped == null ? RESULT_CANCELED : RESULT_OK, new Intent().setData(cropped));
        finish();
    }

    private Uri crop(Intent intent) {
        Bitmap source;
        try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (source == null) {
            return null;
        }
        int width = source.getWidth(), height = source.getHeight();
        int aspectX = intent.getIntExtra(EXTRA_ASPECT_X, 0), aspectY = intent.getIntExtra(EXTRA_ASPECT_Y, 0);
        if (aspectX > 0 && aspectY > 0) {
            // The widest region of the ratio that fits, centred
            if ((long) width * aspectY > (long) height * aspectX) {
                width = Math.max(1, height * aspectX / aspectY);
            } else {
                height = Math.max(1, width * aspectY / aspectX);
            }
        }
        Bitmap region = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        return CropImage.saveJpeg(this, region);
    }
}
