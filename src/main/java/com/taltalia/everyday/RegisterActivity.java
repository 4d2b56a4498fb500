/*
 * Runs sign-up: it checks the name, the password and the privacy box, then calls
 * UserService.register. On success it asks for an SMS code for the returned phone and opens the
 * code-verify screen. onActivityResult then chains the next screens by request code. Code 1
 * (verify) leads to the profile screen (2), and the profile screen leads to MainActivity or to gym
 * choice (5). The username and password fields are written by validateInput and read right after
 * by the register listener, so validation must run first. A tap outside the focused text field
 * hides the keyboard.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.taltalia.coach.GymRepository;
import com.taltalia.coach.MemberCard;
import com.taltalia.coach.MemberCardModule;
import com.taltalia.coach.Gym;
import com.taltalia.coach.PlanListCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.UserCallback;
import com.taltalia.coach.GymListCallback;
import com.taltalia.coach.User;
import com.taltalia.coach.UserService;
import com.taltalia.everyday.components.RegisterInputs;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.everyday.user.fitting.R;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;

public class RegisterActivity extends AppCompatActivity {

  Button registerButton;
  TextView changeToLoginView;
  /**
   * Written by validateInput as soon as name and password pass, even if the privacy check then
   * fails; the register listener sends these values.
   */
  String username;
  String password;
  RegisterInputs credentialHelper;
  /**
   * Overlay shown while the register call runs; onError and onResume hide it, a successful call
   * leaves it shown while the verify screen opens.
   */
  View progressArea;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register);

    registerButton = findViewById(R.id.register_button);
    if (registerButton != null) {
      // progressArea is looked up only when the register button exists.
      progressArea = findViewById(R.id.rl_register_progress_area);
      registerButton.setOnClickListener(registerClickListener);
    }

    EditText usernameInputView = findViewById(R.id.register_username_input);
    EditText passwordInputView = findViewById(R.id.register_password_input);
    CheckBox togglePasswordView = findViewById(R.id.register_password_eye);
    // RegisterInputs owns the name and password fields and the eye toggle; validateInput reads and
    // checks them through it.
    credentialHelper = new RegisterInputs(usernameInputView, passwordInputView,
            togglePasswordView);

    changeToLoginView = findViewById(R.id.register_change_to_login);
    if (changeToLoginView != null) {
      changeToLoginView.setOnClickListener(loginClickListener);
    }

    initBlurViews();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Hides the overlay left visible by a successful register call, so coming back from later
    // screens shows the form again.
    progressArea.setVisibility(View.GONE);
  }

  /**
   * Blurs the area behind both input fields: each BlurView samples the content root, draws the
   * window background beneath it and uses its own RenderScriptBlur at radius 10.
   */
  private void initBlurViews() {

    BlurView usernameBlur = findViewById(R.id.register_username_blur);
    BlurView passwordBlur = findViewById(R.id.register_password_blur);

    View decorView = getWindow().getDecorView();
    ViewGroup rootView = decorView.findViewById(android.R.id.content);
    Drawable windowBackground = decorView.getBackground();

    float radius = 10f;

    usernameBlur.setupWith(rootView).windowBackground(windowBackground)
            .blurAlgorithm(new RenderScriptBlur(this, true)).blurRadius(radius);
    passwordBlur.setupWith(rootView).windowBackground(windowBackground)
            .blurAlgorithm(new RenderScriptBlur(this, true)).blurRadius(radius);
  }

  View.OnClickListener registerClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // A failed check has already shown its toast; no network call is made.
      if (!validateInput()) {
        return;
      }
      progressArea.setVisibility(View.VISIBLE);
      final Activity activity = RegisterActivity.this;
      UserService.getInstance().register(username, password, RegisterActivity.this,
              new UserCallback() {
                @Override
                public void onStatus(User user) {
                  // The phone of the registered user becomes the name for the SMS step and the
                  // verify screen.
                  openVerifyAuthcode(user.getPhone());
                }

                @Override
                public void onError(ResultStatus result) {
                  progressArea.setVisibility(View.GONE);
                  AppUtils.showError(activity, result);
                }
              });
    }
  };

  View.OnClickListener loginClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      navigateToLogin();
    }
  };

  /**
   * Checks run in order (name, password, privacy box) and the first failure wins; each validator
   * returns 0 when the value is fine, otherwise a string resource id that is shown as a toast.
   */
  private boolean validateInput() {
    int errorResourceId = credentialHelper.validateName();
    if (errorResourceId != 0) {
      AppUtils.showToast(getApplicationContext(), errorResourceId);
      return false;
    }

    errorResourceId = credentialHelper.validatePassword();
    if (errorResourceId != 0) {
      AppUtils.showToast(getApplicationContext(), errorResourceId);
      return false;
    }

    username = credentialHelper.getName();
    password = credentialHelper.getPassword();

    // The privacy box is looked up again on each validation, not cached in a field.
    CheckBox checkBox = findViewById(R.id.checkBox_allow);
    if (!checkBox.isChecked()) {
      AppUtils.showToast(getApplicationContext(), R.string.login_privacy_not_allowed);
      return false;
    }

    return true;
  }

  private void navigateToLogin() {
    Intent intent = new Intent(this, LoginActivity.class);
    startActivity(intent);
    // finish removes the register screen, so back from login does not return here.
    finish();
  }


  private void openVerifyAuthcode(final String userName) {
    // The verify screen opens immediately whether or not the code was sent; a failed send is
    // shown, and the code can be sent again from there.
    UserService.getInstance().sendSmsCode(userName, getApplicationContext(),
            new UserCallback() {
              @Override
              public void onStatus(User user) {

              }
              @Override
              public void onError(ResultStatus result) {
                AppUtils.showToast(getApplicationContext(), R.string.str_err_network_failure);
              }
            });

    Intent intent = new Intent();
    intent.setClass(this, VerifyAuthcodeActivity.class);
    intent.putExtra("username", userName);
    intent.putExtra("auth_type", 1);
    // Request code 1 is handled in onActivityResult, where RESULT_OK moves on to the profile
    // screen.
    startActivityForResult(intent, 1);
  }

  private void openGymSelection() {
    Intent intent = new Intent(this.getBaseContext(), SelectGymActivity.class);
    // Request code 5: only RESULT_OK from the gym list leads on to the main screen.
    startActivityForResult(intent, 5);
  }

  /**
   * On each ACTION_DOWN, the raw touch point is tested against the focused EditText's on-screen
   * rectangle. The event is always passed to super, so the tap still reaches its target.
   */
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

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1) {
      if (resultCode == RESULT_OK) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        startActivityForResult(intent, 2);
      }
    } else if (requestCode == 2) {
      if (resultCode == RESULT_OK) {
        // A negative selected gym id means this user has no selected gym yet; any value of
        // zero or more skips gym selection.
        final User user = UserService.getInstance().getCurrentUser(getBaseContext());
        // Example: a stored id of 3 goes straight to the main screen; -1 starts auto-selection.
        int selectedGymId = GymRepository.getInstance().getSelectedGymId(user.getUid(),
                getBaseContext());
        if (selectedGymId < 0) {
          // no gym stored for this user yet
          autoSelectGym(user.getUid());
        } else {
          navigateToMain();
        }
      }
      // Backing out of the profile screen drops the sign-up flow and opens login.
      if (resultCode == RESULT_CANCELED) {
        navigateToLogin();
      }
    } else if (requestCode == 5) {
      if (resultCode == RESULT_OK) {
        navigateToMain();
      }
    }
  }

  private void navigateToMain() {
    Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
    // finish closes the register screen once the main screen starts.
    finish();
  }

  /**
   * Fetches member cards for the chosen gym before leaving. Error and success both go to the main
   * screen, and the returned list is not used here.
   */
  private void loadMemberCards(int gymId) {
    MemberCardModule.getInstance().fetchMemberCards(gymId, this, new PlanListCallback() {
      @Override
      public void onError(ResultStatus result) {
        navigateToMain();
      }

      @Override
      public void onPlanList(ArrayList<MemberCard> planList) {
        navigateToMain();
      }
    });
  }

  /**
   * Fetches the user's gyms to decide how the gym gets picked. Failure falls back to manual
   * choice. With exactly one gym, say id 7, that id is stored as this user's selection and its
   * cards are loaded. Zero gyms, or two or more, open SelectGymActivity.
   */
  private void autoSelectGym(final int userId) {
    GymRepository.getInstance().fetchMyGyms(getBaseContext(), new GymListCallback() {
      @Override
      public void onError(ResultStatus result) {
        openGymSelection();
      }

      @Override
      public void onGymList(ArrayList<Gym> myGyms) {
        // a single gym is chosen automatically, otherwise the user picks one
        if (myGyms.size() == 1) {
          int gymId = myGyms.get(0).getId();
          GymRepository.getInstance().setSelectedGymId(userId, gymId, getBaseContext());
          loadMemberCards(gymId);
        } else {
          openGymSelection();
        }
      }
    });
  }

  public void onClickUserAgreement(View view) {
    openWebPage(view, "agreement", R.string.user_agreement);
  }

  /**
   * Greys the tapped label, which must be a TextView for the cast, then opens WebViewActivity. It
   * passes the base address plus the page name as "url", the title resource id, and
   * R.string.register as "from".
   */
  private void openWebPage(View v, String pageName, int titleId) {
    ((TextView) v).setTextColor(AppUtils.getColor(R.color.color_main_color_gray2,
            getApplicationContext()));
    Intent intent = new Intent();
    String urlString = "https://web.fitapp.example/statics/";
    intent.putExtra("url", urlString + pageName);
    intent.putExtra("title", titleId);
    intent.putExtra("from", R.string.register);
    intent.setClass(this, WebViewActivity.class);
    startActivity(intent);
  }
}
