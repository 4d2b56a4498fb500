/*
 * Lets a signed-in user set a new password with one input and an eye toggle. The confirm button
 * checks the input through PasswordInputHelper, then calls UserService.resetPassword. Success
 * returns RESULT_OK to the caller, shows a toast and closes the screen; failure shows the error
 * and keeps the screen open for another try. A tap outside the focused text field hides the
 * keyboard.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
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

public class ResetPasswordActivity extends CommonActionBarActivity {

  private PasswordInputHelper passwordHelper;
  private Button confirmButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reset_password);
    setTitle(R.string.reset_password);
    initViews();
    // Must follow initViews, which finds the confirm button this attaches to.
    setConfirmListener();
  }


  private void initViews() {
    EditText passwordInput = (EditText) findViewById(R.id.reset_password_new_input);
    CheckBox eye = (CheckBox) findViewById(R.id.reset_password_new_eye);

    confirmButton = (Button) findViewById(R.id.reset_password_confirm);

    passwordHelper = new PasswordInputHelper(passwordInput, eye);
  }


  private void setConfirmListener() {
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // An invalid password only gets a toast; no request is sent.
        if (validatePassword()) {
          String newPwd = passwordHelper.getPassword();
          UserService.getInstance().resetPassword(newPwd, getBaseContext(), new UserCallback() {
            @Override
            public void onStatus(User user) {
              Log.d("TAG", "修改密码成功");
              // The result is set before finish so the caller receives RESULT_OK.
              setResult(Activity.RESULT_OK);
              Context context = getBaseContext();
              if (context != null) {
                AppUtils.showToast(context, R.string.reset_password_succeed);
              }
              finish();
            }

            @Override
            public void onError(ResultStatus result) {
              Log.d("TAG", "修改密码失败");
              // The screen stays open so the user can edit the password and confirm again.
              AppUtils.showError(ResetPasswordActivity.this, result);
            }
          });
        }
      }
    });
  }

  private boolean validatePassword() {
    // 0 means the password passes; any other value is a string resource id for the toast.
    int errorResourceId = passwordHelper.validatePassword();
    if (errorResourceId != 0) {
      AppUtils.showToast(getApplicationContext(), errorResourceId);
      return false;
    }
    return true;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // This snippet hides the soft keyboard when user clicks outside edittexts
      View v = getCurrentFocus();
      if ( v instanceof EditText) {
        Rect outRect = new Rect();
        v.getGlobalVisibleRect(outRect);
        if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
          v.clearFocus();
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
      }
    }
    return super.dispatchTouchEvent( event );
  }

}
