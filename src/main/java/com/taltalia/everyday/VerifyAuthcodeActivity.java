/*
 * Verifies an SMS code for the username passed in the starting intent and returns RESULT_OK when
 * done. onConfirm sends a four-character code. On success it refreshes the user cache; for auth
 * type 2 it then runs a login check and a full cache refresh before finishing, while other types
 * finish at once. A CountdownHelper ties together the code field, the timer text and the resend
 * button, and runs resendTask to request a new code. The progress area is shown during
 * verification and hidden on errors.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.UserCallback;
import com.taltalia.coach.User;
import com.taltalia.coach.UserService;
import com.taltalia.everyday.components.CountdownHelper;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.everyday.user.fitting.R;

public class VerifyAuthcodeActivity extends Activity {
	
	/**
	 * Read from the "auth_type" extra and defaults to 2 when the extra is absent. Only 2 triggers
	 * the extra login check.
	 */
	int authType;
	String username;
	CountdownHelper authCodeView;
	TextView usernameView;
	
	/**
	 * On success the activity finishes only after refreshAll calls its Runnable. If the
	 * application context is null, nothing happens and the progress area stays visible.
	 */
	private void checkLogin() {
		UserService.getInstance().checkLogin(getApplicationContext(), 
			new UserCallback() {
				@Override
				public void onError(ResultStatus status) {
					progressArea.setVisibility(View.GONE);
					AppUtils.showError(VerifyAuthcodeActivity.this, status);
				}
				@Override
				public void onStatus(User user) {
					Context context = getApplicationContext();
					if (context != null) {
						RunningDataCache cache = 
							RunningDataCache.getInstance(context, null);
						cache.refreshAll(context, new Runnable() {
							@Override
							public void run() {
								finishWithResult();								
							}
						});
					}
				}				
			}
		);
	}

	private void finishWithResult() {
		setResult(RESULT_OK);
		finish();
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v instanceof EditText) {
				Rect outRect = new Rect();
				v.getGlobalVisibleRect(outRect);
				if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					v.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
 
	public void onConfirm(View view) {
		String authCode = authCodeView.getText();
		// Only a code of exactly four characters is sent; any other length shows a toast and makes
		// no request.
		if (4 == authCode.length()) {
			progressArea.setVisibility(View.VISIBLE);					
	    	UserService.getInstance().verifySmsCode(username, authCode, getApplicationContext(), 
	    		new UserCallback() {
					@Override
					public void onError(ResultStatus status) {
						progressArea.setVisibility(View.GONE);
						// An incorrect code gets its own verify-failed message; every other
						// failure goes through the generic error display.
						if (status.getCode() == ResultStatus.ResultCode.DAY_DATA_SMS_CODE_INCORRECT) {
							AppUtils.showToast(VerifyAuthcodeActivity.this, R.string.str_verify_failed);
						} else {
							AppUtils.showError(VerifyAuthcodeActivity.this, status);
						}
					}

					@Override
					public void onStatus(User user) {
						// The user cache is refreshed before branching, so both paths continue
						// with the updated user data.
						RunningDataCache.getInstance(VerifyAuthcodeActivity.this, null).refreshUserCache(
								VerifyAuthcodeActivity.this);
						if (authType == 2) {
							checkLogin();
						} else {
							finishWithResult();
						}
					}
	    	});			
		} else {
			Toast.makeText(getBaseContext(), "请输入正确的验证码", Toast.LENGTH_SHORT).show();
		}
	}
	
	private RelativeLayout progressArea;

	/**
	 * Run by the CountdownHelper to request a new code for the same username. Success needs no
	 * action; failure shows a network-error toast.
	 */
	private Runnable resendTask = new Runnable() {
		public void run() {
			UserService.getInstance().sendSmsCode(username, VerifyAuthcodeActivity.this.getApplicationContext(), 
				new UserCallback() {
					@Override
					public void onStatus(User user) {
					}

					@Override
					public void onError(ResultStatus status) {
						AppUtils.showToast(getApplicationContext(), R.string.str_err_network_failure);		
					}
				}
	        );
	    }
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authcode);
		
		usernameView = findViewById(R.id.auth_code_username_input);
		
		Intent intent = getIntent();
		username = intent.getStringExtra("username");
		usernameView.setText(username);
		authType = intent.getIntExtra("auth_type", 2);
		
		EditText editText = findViewById(R.id.auth_code_input);
		
		TextView timerView = findViewById(R.id.resend_timer);
		Button buttonView = findViewById(R.id.resend_button);
		
		
		progressArea = findViewById(R.id.rl_verify_progress_area);

		// onConfirm reads the code through this helper rather than from the EditText directly.
		authCodeView = new CountdownHelper(editText, timerView, buttonView, resendTask);
				
	}
	
}
