/*
 * Wraps a password field and a show-password checkbox: clicking the checkbox switches the field
 * between plain and masked text, and the validate methods check the current text. Each validate
 * method returns the string resource id of the first failed rule, or 0 when the password passes.
 */
package com.taltalia.everyday.components;

import android.os.Build;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taltalia.everyday.user.fitting.R;

/**
 * 密码输入框控件，负责了输入数据的验证
 */
public class PasswordInputHelper {
    private EditText passwordInput;
    private CheckBox showPasswordBox;


    /**
     * isChecked is read inside onClick, after the checkbox has already toggled, so checked means
     * the password is shown in plain text.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(showPasswordBox.isChecked()) passwordInput.setTransformationMethod(
                    HideReturnsTransformationMethod.getInstance());
            else passwordInput.setTransformationMethod(
                    PasswordTransformationMethod.getInstance());
        }
    };


    public PasswordInputHelper(EditText passwordInput, CheckBox showPasswordBox) {
        this.passwordInput = passwordInput;
        this.showPasswordBox = showPasswordBox;

        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.passwordInput.setLetterSpacing(0.05f);
        }

        this.showPasswordBox.setOnClickListener(toggleListener);
    }


    /**
     * 对用户变更密码时输入的密码进行校验
     *
     * @param type 1 表示旧密码，2 表示新密码
     * @return 错误对应的int string
     */
    public int validatePasswordChange(int type) {
        // Example: type 1 with "abc" gives old_reg_password_short and type 2 with "" gives
        // new_password_empty; for a type other than 1 or 2, an empty or short password skips both
        // branches and returns 0. Length counts UTF-16 chars.
        String password = getPassword();
        if(password.isEmpty()) {
            if(type == 1){
                return R.string.old_password_empty;
            }else if(type == 2){
               return R.string.new_password_empty;
            }
        }
        if(password.length() < 6) {
            if(type == 1){
                return R.string.old_reg_password_short;
            }else if(type == 2){
               return R.string.new_reg_password_short;
            }
        }

        return 0;
    }

    public String getPassword() {
        return passwordInput.getText().toString();
    }


    /**
     * Empty gives password_empty, 1 to 5 chars give reg_password_short, and 6 or more give 0; only
     * length is checked, not content.
     */
    public int validatePassword() {
        String password = getPassword();
        if(password.isEmpty()) return R.string.password_empty;
        if(password.length() < 6) return R.string.reg_password_short;
        else return 0;
    }


}
