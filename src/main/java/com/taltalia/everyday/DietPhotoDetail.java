/*
 * Shows one diet photo, sized to the screen width, loaded through ImageLoader from the path and
 * URI in the launching intent. Tapping the photo closes the screen. The delete button, hidden when
 * image_type is 1, opens ConfirmPhotoActivity with request code 100 and forwards the URI,
 * timestamp and tid. onActivityResult closes this screen on 101 and shows a failure toast on 102.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

public class DietPhotoDetail extends CommonActionBarActivity {
    private ImageView photoView;
    private Button deleteButton;
    /**
     * The URI, timestamp and tid keys match the values of ConfirmPhotoActivity's keys, so the
     * extras pass through unchanged.
     */
    public static String EXTRA_IMAGE_PATH = "image_path";
    public static String EXTRA_IMAGE_URI = "image_uri";
    public static String EXTRA_IMAGE_TIMESTAMP = "image_timestamp";
    public static String EXTRA_IMAGE_TID = "image_tid";


    private String imagePath;
    private String imageUri;
    private long imageTimestamp;
    private int imageTid;
    private int imageType;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                switch (resultCode) {
                    case 101:
                        finish();
                        break;
                    case 102:
                        AppUtils.showToast(getBaseContext(), R.string.toast_delete_photo_fail);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diet_photo_detail);
        setTitleText(getResources().getString(R.string.photo_record));
        int screenWidth = AppUtils.getScreenWidth(getBaseContext());
        Intent rxIntent = getIntent();
        imagePath = rxIntent.getStringExtra(EXTRA_IMAGE_PATH);
        imageUri = rxIntent.getStringExtra(EXTRA_IMAGE_URI);
        imageTimestamp = rxIntent.getLongExtra(EXTRA_IMAGE_TIMESTAMP, 0);
        imageTid = rxIntent.getIntExtra(EXTRA_IMAGE_TID, 0);
        imageType = rxIntent.getIntExtra("image_type", 0);

        photoView = (ImageView) findViewById(R.id.iv_diet_photo);
        deleteButton = (Button) findViewById(R.id.btn_photo_detail_delete);
        // The height is set to the screen width, so the photo area is as tall as the screen is
        // wide.
        ViewGroup.LayoutParams lp = photoView.getLayoutParams();
        lp.height = screenWidth;
        photoView.setLayoutParams(lp);
        photoView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
        // Both the local path and the URI are given to the loader.
        ImageLoader.getInstance().displayDefault(imagePath,imageUri, getBaseContext(), photoView);
        // Type 1 only hides the button; the listener below is still attached.
        if (imageType == 1) {
            deleteButton.setVisibility(View.GONE);
        }
        deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Target 1 is the only value ConfirmPhotoActivity acts on. The image path
                        // is not forwarded, only the URI, timestamp and tid.
                        Intent intent = new Intent(getBaseContext(), ConfirmPhotoActivity.class);
                        intent.putExtra("confirm_target",1);
                        intent.putExtra(EXTRA_IMAGE_URI, imageUri);
                        intent.putExtra(EXTRA_IMAGE_TIMESTAMP, imageTimestamp);
                        intent.putExtra(EXTRA_IMAGE_TID, imageTid);
                        startActivityForResult(intent, 100);
                    }
                }
        );
    }


}
