/*
 * Changes the user's password from an old and a new password field, each wrapped in a
 * PasswordInputHelper with its show-password checkbox. Tapping confirm runs checkInputs, which
 * validates both fields and copies their text into oldPassword and newPassword only when both
 * pass. Those values are then sent through UserService; success shows a toast and closes, an error
 * is shown and the screen stays open for another try. Touches outside the focused input hide the
 * keyboard.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.UserCallback;
import com.taltalia.coach.User;
import com.taltalia.coach.UserService;
import com.taltalia.everyday.components.PasswordInputHelper;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.everyday.user.fitting.R;

public class ModifyPasswordActivity extends CommonActionBarActivity {

    private PasswordInputHelper oldPasswordField;
    private PasswordInputHelper newPasswordField;
    private Button confirmButton;
    private String oldPassword;
    private String newPassword;

    /**
     * 提交更改。
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing is sent when validation fails; checkInputs has already shown the reason.
            if (checkInputs()) {
                UserService.getInstance().changePassword(oldPassword, newPassword, getApplicationContext(), new UserCallback() {
                    @Override
                    public void onStatus(User user) {
                        AppUtils.showToast(getApplicationContext(), R.string.modify_password_succeed);
                        finish();
                    }
                    @Override
                    public void onError(ResultStatus error) {
                        AppUtils.showError(ModifyPasswordActivity.this, error);
                    }
                });
            }
        }
    };

    /**
     * 检查新旧密码输入。
     */
    private boolean checkInputs() {
        // The old field is checked first, so when both are invalid only the old field's error is
        // shown.
        int errorCode = oldPasswordField.validatePasswordChange(1);
        if (errorCode == 0) {
            errorCode = newPasswordField.validatePasswordChange(2);
        }
        else {
            AppUtils.showToast(getApplicationContext(), errorCode);
            return false;
        }
        // The passwords are copied into the fields only after both checks return 0, so the request
        // always carries values that passed validation.
        if (errorCode == 0) {
            oldPassword = oldPasswordField.getPassword();
            newPassword = newPasswordField.getPassword();
            return true;
        }
        else {
            AppUtils.showToast(getApplicationContext(), errorCode);
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // On a touch-down outside the focused input's screen rectangle, focus is cleared and the
        // keyboard hidden; the event is still dispatched normally afterwards.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            View v = getCurrentFocus();
            if(v instanceof EditText){
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())){
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        setTitle(R.string.modify_password);
        setBackText(R.string.my_per_day);

        EditText oldPswd = (EditText) findViewById(R.id.modify_password_old_input);
        CheckBox eye = (CheckBox) findViewById(R.id.modify_password_old_eye);
        // Each helper is given its input together with its checkbox, so each field toggles its own
        // visibility separately.
        oldPasswordField = new PasswordInputHelper(oldPswd, eye);

        EditText newPswd = (EditText) findViewById(R.id.modify_password_new_input);
        eye = (CheckBox) findViewById(R.id.modify_password_new_eye);
        newPasswordField = new PasswordInputHelper(newPswd, eye);

        confirmButton = (Button) findViewById(R.id.modify_password_confirm);
        confirmButton.setOnClickListener(confirmListener);
    }
}
