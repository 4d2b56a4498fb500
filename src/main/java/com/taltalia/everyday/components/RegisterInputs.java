/*
 * Binds a registration form's name field, password field and show-password checkbox: the checkbox
 * toggles password masking, and validateName and validatePassword each return the string resource
 * id of the first failed rule, or 0 when the input passes. A name is valid only when
 * PhoneUtils.isValidPhone accepts it, so the name field takes a phone number. The three view
 * fields are package-private.
 */
package com.taltalia.everyday.components;

import android.os.Build;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.PhoneUtils;

public class RegisterInputs {
    EditText nameInput;
    EditText passwordInput;
    CheckBox showPasswordBox;


    /**
     * isChecked is read after the click has toggled the box, so checked means plain text.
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


    public RegisterInputs(EditText nameInput, EditText passwordInput, CheckBox showPasswordBox) {
        this.passwordInput = passwordInput;
        this.showPasswordBox = showPasswordBox;
        this.nameInput = nameInput;


        // setLetterSpacing needs API 21, so both fields keep the default spacing on older devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.nameInput.setLetterSpacing(0.05f);
            this.passwordInput.setLetterSpacing(0.05f);
        }

        this.showPasswordBox.setOnClickListener(toggleListener);
    }



    public String getName() {
        return nameInput.getText().toString();
    }

    public String getPassword() {
        return passwordInput.getText().toString();
    }


    /**
     * The empty check comes first, so a blank name yields reg_name_empty rather than the format
     * error; any other name passes only if PhoneUtils.isValidPhone accepts it.
     */
    public int validateName() {
        String name = getName();
        if(name.isEmpty()) return R.string.reg_name_empty;
        if(!PhoneUtils.isValidPhone(name)){ return R.string.reg_name_error_format;}
        else return 0;
    }

    /**
     * Example: "12345" gives reg_password_short and "123456" gives 0.
     */
    public int validatePassword() {
        String password = getPassword();
        if(password.isEmpty()) return R.string.password_empty;
        if(password.length() < 6) return R.string.reg_password_short;
        else return 0;
    }


}
