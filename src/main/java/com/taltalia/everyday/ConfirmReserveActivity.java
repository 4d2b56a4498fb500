/*
 * Confirms a trial-session request with a coach. onCreate reads the target, coach id and an
 * optional TryRecord from the intent, and stores the current gym id from GymRepository in userId.
 * It then finds the views, showing a prompt when the target is 2, and binds the buttons. Confirm
 * calls DayTryManager.addTry with userId and coachId for targets 1 or 2. Success sets RESULT_OK,
 * and errors choose a message by result code. Either way the confirm button hides and cancel
 * becomes the button that closes the screen.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltalia.coach.DayTryManager;
import com.taltalia.coach.GymRepository;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.SummaryCallback;
import com.taltalia.coach.TryRecord;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

/**
 * 预约确认
 */
public class ConfirmReserveActivity extends AppCompatActivity {
    // 引导数据
    private int confirmTarget; // 确认目标
    private int userId;
    private int coachId;
    private int lessonId;
    private TryRecord tryRecord;

    // handler
    private Handler handler;

    // initialize views,start
    private Button confirmButton;
    private Button cancelButton;
    private View progressView;
    private TextView notificationView;
    // initialize views,end


    private void loadIntentExtras() {
        handler = new Handler();
        Intent intent = getIntent();
        // Defaults to -1, which is neither 1 nor 2: no prompt is shown and submitTrial sends
        // nothing.
        confirmTarget = intent.getIntExtra("confirm_target", -1);
        coachId = intent.getIntExtra("confirm_coach_id", 0);
        lessonId = intent.getIntExtra("confirm_lesson_id", 0);
        // Null when the extra is absent; the 180-day error branch checks this before using it.
        tryRecord = (TryRecord) intent.getSerializableExtra("confirm_try");
        // The gym id is stored under the name userId and passed as the first argument of addTry.
        userId = GymRepository.getInstance().getCurrentGymId(this);
    }

    // 设置提示信息
    private void setNotificationText(int text) {
        if (notificationView != null) {
            notificationView.setText(text);
        }
    }

    /**
     * The notification view must come first, because showCoachBookedNotice writes to it at once.
     * The buttons must exist before setupListeners runs.
     */
    private void setupViews() {
        initNotificationView();
        initButtons();
        initProgressView();
    }

    private void setCancelButtonText(int text) {
        if (cancelButton != null) {
            cancelButton.setText(text);
            cancelButton.setBackgroundResource(R.drawable.radius_8dp_bottom_btn_selector);
        }
    }

    /**
     * Must follow setupViews, since binding dereferences both buttons without a null check.
     */
    private void setupListeners() {
        bindConfirmListener();
        bindCancelListener();
    }


    private void setConfirmButtonVisibility(int visibility) {
        if (confirmButton != null) {
            confirmButton.setVisibility(visibility);
        }
    }

    private void initNotificationView() {
        notificationView = (TextView) findViewById(R.id.confirm_notification);
        showCoachBookedNotice();
    }

    private void setProgressVisibility(int visibility) {
        if (progressView != null) {
            progressView.setVisibility(visibility);
        }
    }

    private void initButtons() {
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
    }

    private void initProgressView() {
        progressView = findViewById(R.id.confirm_progress_par);
    }

    private void bindConfirmListener() {
        confirmButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        submitTrial();
                    }
                }
        );
    }

    private void bindCancelListener() {
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCancelClick();
                    }
                }
        );
    }


    private void showCoachBookedNotice() {
        if (confirmTarget == 2) {
            setNotificationText(R.string.is_confirm_coach_booked);
        }
    }


    /**
     * Progress is shown before the target check, so each reply hides it again.
     */
    private void submitTrial() {
        setProgressVisibility(View.VISIBLE);
        if (confirmTarget == 1 || confirmTarget == 2) {
            DayTryManager.getInstance().addTry(userId, coachId, this, new SummaryCallback() {
                @Override
                public void onSummary(TryRecord data) {
                    setProgressVisibility(View.GONE);
                    setNotificationText(R.string.text_try_success);
                    setCancelButtonText(R.string.text_try_confirm);
                    setConfirmButtonVisibility(View.GONE);
                    // The activity stays open after success; the caller gets RESULT_OK only when
                    // the user presses the relabelled cancel button.
                    setResult(RESULT_OK);
                }

                @Override
                public void onError(ResultStatus status) {
                    setProgressVisibility(View.GONE);
                    setCancelButtonText(R.string.text_try_confirm);
                    setConfirmButtonVisibility(View.GONE);
                    if (status.getCode() == ResultStatus.ResultCode.DAY_DATA_CID_NOT_EXIST) {
                        setNotificationText(R.string.text_try_cid_not_exist);
                    } else if (status.getCode() == ResultStatus.ResultCode.DAY_DATA_ALREADY_BOOK_OF_180_DAY) {
                        // Shows the already-experienced message when a TryRecord was passed and
                        // its isTried() is true, and the already-booked message otherwise.
                        if (tryRecord != null && (tryRecord.getCid() != 0 ? tryRecord.isTried() : tryRecord.isTried())) {
                            setNotificationText(R.string.text_try_already_experience);
                        } else {
                            setNotificationText(R.string.text_already_try_book);
                        }
                    } else {
                        // Unknown codes show the generic failure notice and also pass the status
                        // to AppUtils.showError.
                        setNotificationText(R.string.text_try_fail);
                        AppUtils.showError(ConfirmReserveActivity.this, status);
                    }
                }
            });
        }
    }

    private void onCancelClick() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are loaded before setupViews because showCoachBookedNotice reads confirmTarget,
        // and listeners are bound only after the buttons are found.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_reserve);
        loadIntentExtras();
        setupViews();
        setupListeners();
    }
}
