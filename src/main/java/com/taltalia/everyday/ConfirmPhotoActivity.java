/*
 * Asks the user to confirm deleting one diet record photo, whose URI, timestamp and tid come in
 * the launching intent from DietPhotoDetail. When confirm_target is 1, the notice asks the
 * question and confirm calls DietRecordManager.deleteDietRecordPhoto. Either reply shows a
 * message, then after 1.5 seconds sets result 101 on success or 102 on failure and finishes.
 * Cancel returns RESULT_CANCELED at once.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltalia.coach.DietRecord;
import com.taltalia.coach.DietRecordManager;
import com.taltalia.coach.HistoryCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.everyday.user.fitting.R;

import java.util.ArrayList;

public class ConfirmPhotoActivity extends AppCompatActivity {
    // initialize views,start
    private Button confirmButton;
    private Button cancelButton;
    private View progressView;
    private TextView notificationView;
    // initialize views,end

    // handler
    private Handler handler;

    /**
     * Only the value 1 shows the prompt and sends the delete request.
     */
    private int confirmTarget; // confirm type
    private String imageUri; // image uri
    private long imageTimestamp;
    private int imageTid;
    /**
     * DietPhotoDetail defines keys with the same string values, so the extras it puts are read
     * here unchanged.
     */
    public static String EXTRA_IMAGE_URI = "image_uri";
    public static String EXTRA_IMAGE_TIMESTAMP = "image_timestamp";
    public static String EXTRA_IMAGE_TID = "image_tid";


    /**
     * Reads confirmTarget, so the extras must be loaded first; onCreate does this.
     */
    private void initViews() {
        progressView = findViewById(R.id.confirm_progress_par);
        notificationView = (TextView) findViewById(R.id.confirm_notification);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        if (confirmTarget == 1) {
            setNotificationText(R.string.is_confirm_delete_photo);
        }
        if (confirmButton != null) {
            confirmButton.setOnClickListener(deleteListener);
        }
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(cancelListener);
        }
    }

    // cancel
    private void onCancel() {
        // The caller treats this like any result other than 101 or 102, so it stays on the photo.
        setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    private void deletePhoto() {
        progressView.setVisibility(View.VISIBLE);
        if (confirmTarget == 1) {
            Context context = getApplicationContext();

            DietRecordManager.getInstance().deleteDietRecordPhoto(imageTimestamp, imageTid, imageUri, context, new HistoryCallback() {
                @Override
                public void onError(ResultStatus status) {
                    Log.d("TAG", "delete photo detail fail");
                    progressView.setVisibility(View.GONE);
                    setNotificationText(R.string.reserve_fail_delete_photo);
                    // The message shows for 1.5 seconds before the result is set and the activity
                    // closes.
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // DietPhotoDetail shows a failure toast for 102 and stays
                                    // open, while for 101 it closes too.
                                    setResult(102);
                                    finish();
                                }
                            }, 1500

                    );
                }

                @Override
                public void onHistory(ArrayList<DietRecord> data) {
                    Log.d("TAG", "delete photo detail success");
                    // Disabling confirm stops a second tap from starting another delete during the
                    // 1.5 second wait.
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                        confirmButton.setEnabled(false);
                    }
                    setNotificationText(R.string.reserve_success_delete_photo);
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    setResult(101);
                                    finish();
                                }
                            }, 1500

                    );
                }
            });
        }
    }


    // listeners
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCancel();
        }
    };


    // listeners
    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deletePhoto();
        }
    };


    // notification
    void setNotificationText(int text) {
        if (notificationView != null) {
            notificationView.setText(text);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler is created before any click can start a delete, because both callbacks post
        // through it. The extras are read before initViews, which checks confirmTarget.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_reserve);
        Intent intent = getIntent();
        confirmTarget = intent.getIntExtra("confirm_target", 0);
        imageUri = intent.getStringExtra(EXTRA_IMAGE_URI);
        imageTimestamp = intent.getLongExtra(EXTRA_IMAGE_TIMESTAMP, 0);
        imageTid = intent.getIntExtra(EXTRA_IMAGE_TID, 0);
        handler = new Handler();
        initViews();
    }
}
