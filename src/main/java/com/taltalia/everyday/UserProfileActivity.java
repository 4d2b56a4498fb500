/*
 * Loads the current user from RunningDataCache in onCreate and fills the form with showUser. The
 * birthday is kept as milliseconds in a field, because the text view only displays it. On save, a
 * new User copies uid, phone, verified state and both image fields from the held user and takes
 * every other field from the form; it then goes to the cache's updateUserInfo. An avatar change
 * runs through two activity results, pick and then square crop, and its upload replaces the held
 * user.
 */
package com.taltalia.everyday;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.UserCallback;
import com.taltalia.coach.User;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.everyday.util.PermissionChecker;
import com.theartofdev.edmodo.cropper.CropImage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Completes or edits the current user's profile. The avatar is uploaded as soon as it is cropped;
 * the other fields are sent on save, which finishes with RESULT_OK. Onboarding needs a nickname, so
 * leaving without saving finishes with RESULT_CANCELED.
 */
public class UserProfileActivity extends CommonActionBarActivity {

    /**
     * This is replaced after an avatar upload, so a later save sends the new image fields rather
     * than those loaded in onCreate.
     */
    private User user;
    /**
     * Milliseconds, with 0 meaning not set. It changes only through showBirthday, and it is read
     * by save and used as the picker's start date.
     */
    private long birthday;

    private ImageView avatarImage;
    private EditText nicknameInput;
    private RadioGroup genderGroup;
    private TextView birthdayText;
    private EditText heightInput;
    private Spinner occupationSpinner;
    private Spinner targetSpinner;
    private EditText targetAdditionInput;
    private EditText idCardInput;

    /**
     * Must run after setContentView, because each id is looked up in the activity layout.
     */
    private void findViews() {
        avatarImage = (ImageView) findViewById(R.id.profile_avatar);
        nicknameInput = (EditText) findViewById(R.id.profile_nickname);
        genderGroup = (RadioGroup) findViewById(R.id.profile_gender);
        birthdayText = (TextView) findViewById(R.id.profile_birthday);
        heightInput = (EditText) findViewById(R.id.profile_height);
        occupationSpinner = (Spinner) findViewById(R.id.profile_occupation);
        targetSpinner = (Spinner) findViewById(R.id.profile_target);
        targetAdditionInput = (EditText) findViewById(R.id.profile_target_addition);
        idCardInput = (EditText) findViewById(R.id.profile_id_card);
    }

    private void showUser() {
        ImageLoader.getInstance().display(user.getImagePath(), user.getImg(), this, avatarImage);
        nicknameInput.setText(user.getNickname());
        // Any user who is not male selects the female button, so the group always has one button
        // checked.
        genderGroup.check(user.isMale() ? R.id.profile_gender_male : R.id.profile_gender_female);
        showBirthday(user.getBirthday());
        // A height of 0 means not set, shown as the empty field.
        if (user.getHeight() > 0) {
            heightInput.setText(String.valueOf(user.getHeight()));
        }
        // Occupation and target are stored as spinner positions, and save reads them back the same
        // way. Reordering the spinner entries therefore changes what the stored values mean.
        occupationSpinner.setSelection(user.getOccupation());
        targetSpinner.setSelection(user.getTarget());
        targetAdditionInput.setText(user.getTargetAddition());
        idCardInput.setText(user.getIdCard());
    }

    /**
     * A birthday of 0 means not set and leaves the hint showing.
     */
    private void showBirthday(long time) {
        birthday = time;
        if (time != 0) {
            birthdayText.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)));
        }
    }

    private void pickBirthday() {
        Calendar calendar = Calendar.getInstance();
        // While birthday is still 0, the picker opens at the epoch rather than today.
        calendar.setTimeInMillis(birthday);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar picked = Calendar.getInstance();
                // clear() drops the current time of day, so the stored birthday is midnight in the
                // default time zone. Picking the same day twice gives the same value.
                picked.clear();
                picked.set(year, month, day);
                showBirthday(picked.getTimeInMillis());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The ID card may stay empty, as only the free trial needs it; a filled one must be valid.
     */
    private void save() {
        // Nickname and ID card are trimmed before they are checked. An empty nickname stops the
        // save before anything is sent.
        String nickname = nicknameInput.getText().toString().trim();
        String idCard = idCardInput.getText().toString().trim();
        if (nickname.isEmpty()) {
            AppUtils.showToast(this, R.string.profile_nickname_empty);
            return;
        }
        if (!idCard.isEmpty() && !new PermissionChecker().check(idCard)) {
            AppUtils.showToast(this, R.string.profile_id_card_invalid);
            return;
        }
        // An empty height becomes 0, the same not-set value that showUser leaves blank.
        String height = heightInput.getText().toString();
        // Gender is sent as 1 for the male button and 0 otherwise.
        User edited = new User(user.getUid(), user.getPhone(), user.getVerified(), birthday,
                genderGroup.getCheckedRadioButtonId() == R.id.profile_gender_male ? 1 : 0,
                height.isEmpty() ? 0 : Integer.parseInt(height), nickname,
                occupationSpinner.getSelectedItemPosition(), targetSpinner.getSelectedItemPosition(),
                targetAdditionInput.getText().toString().trim(), user.getImg(), user.getImagePath(), idCard);
        // The activity finishes only once the cache hands back the saved user. On error it shows
        // the status and stays open with the form intact.
        RunningDataCache.getInstance(this, null).updateUserInfo(edited, this, new RunningDataCache.UserInfoCallback() {
            @Override
            public void onUserInfo(User saved) {
                setResult(RESULT_OK);
                finish();
            }
        }, new UserCallback() {
            @Override
            public void onStatus(User user) {
            }

            @Override
            public void onError(ResultStatus status) {
                AppUtils.showError(UserProfileActivity.this, status);
            }
        });
    }

    @Override
    public void onConfirm(View view) {
        save();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop ends the flow with nothing changed.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            // Step one of two: the picked image's URI goes to the cropper, whose result returns
            // under the crop request code.
            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                // The avatar is shown round, so it is cropped to a square.
                startActivityForResult(CropImage.activity(CropImage.getPickImageResultUri(this, data))
                        .setAspectRatio(1, 1)
                        .getIntent(this), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // The cropped file is uploaded at once; the avatar shows it once the upload is
                // stored as the user's image.
                ImageLoader.getInstance().uploadAvatar(CropImage.getActivityResult(data).getUri().getPath(), this,
                        new RunningDataCache.UserInfoCallback() {
                            @Override
                            public void onUserInfo(User updated) {
                                user = updated;
                                ImageLoader.getInstance().display(user.getImagePath(), user.getImg(),
                                        UserProfileActivity.this, avatarImage);
                            }
                        });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        setTitle(R.string.user_profile);
        setConfirmText(R.string.profile_save);

        // The user must be loaded before showUser, which reads every field from it.
        user = RunningDataCache.getInstance(this, null).getUserInfo(this);
        findViews();
        showUser();

        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(CropImage.getPickImageChooserIntent(UserProfileActivity.this),
                        CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
            }
        });
        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBirthday();
            }
        });
    }
}
