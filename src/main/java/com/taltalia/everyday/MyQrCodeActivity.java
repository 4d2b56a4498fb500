/*
 * Shows the current user's phone number as a QR code, read from RunningDataCache, over a
 * background that closes the screen when tapped.
 */
package com.taltalia.everyday;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.taltalia.coach.User;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;

public class MyQrCodeActivity extends AppCompatActivity {

    private ImageView background;
    private ImageView qrCodeView;

    private void initViews() {
        background = (ImageView) findViewById(R.id.img_qr_background);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        qrCodeView = (ImageView) findViewById(R.id.iv_my_qr_code);
        RunningDataCache cache = RunningDataCache.getInstance(this,null);
        User user = cache.getUserInfo(this);
        String phone = user.getPhone();
        // The QR image is generated synchronously on the main thread from the phone string and
        // then placed in the image view.
        Bitmap bitmap = net.glxn.qrgen.android.QRCode.from(phone).bitmap();
        qrCodeView.setImageBitmap(bitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qr_code);
        initViews();
    }
}
