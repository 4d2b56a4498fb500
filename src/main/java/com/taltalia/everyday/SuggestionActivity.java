/*
 * Lets the user type a suggestion and submit it with the cached user and gym ids. A text watcher
 * keeps overLimit in step with the text length and trims input once it reaches 500 characters. The
 * submit button rejects empty text and over-limit text before sending. A progress layout is shown
 * while the request runs. Success finishes the activity; failure hides the progress and shows the
 * error. Tapping outside a focused field clears its focus and hides the keyboard.
 */
package com.taltalia.everyday;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.taltalia.coach.Suggestion;
import com.taltalia.coach.DaySuggestionManager;
import com.taltalia.coach.SuggestionCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.everyday.user.fitting.R;

public class SuggestionActivity extends CommonActionBarActivity {

    private EditText inputText;
    private Button submitButton;
    private RelativeLayout progressLayout;

    /**
     * Recomputed by the watcher after every edit and true when the length is 500 or more. The
     * submit handler reads it to refuse sending.
     */
    private boolean overLimit;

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

    private class LengthLimitWatcher implements TextWatcher {
        /**
         * Once the text reaches 500 characters, this removes from one character before the cursor
         * up to the selection end. For example, typing the 500th character at the end puts the
         * cursor at 500, so range 499 to 500 is deleted and 499 characters remain.
         */
        public void afterTextChanged(Editable s) {
            int editStart = inputText.getSelectionStart();
            int editEnd = inputText.getSelectionEnd();
            overLimit = s.length() >= 500;
            if (overLimit) {
                Toast.makeText(getBaseContext(), "输入的内容不得超过500字", Toast.LENGTH_SHORT).show();
                s.delete(editStart - 1, editEnd);
                inputText.setTextKeepState(s);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private void bindViews() {
        inputText = findViewById(R.id.et_suggestion);
        submitButton = findViewById(R.id.suggestion_confirm);
        progressLayout = findViewById(R.id.suggestion_progress);
        inputText.addTextChangedListener(new LengthLimitWatcher());
    }

    private void setupSubmitButton() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the exact empty string is rejected here; text made only of spaces is still
                // sent.
                if (!inputText.getText().toString().equals("")) {
                    if (!overLimit) {
                        progressLayout.setVisibility(View.VISIBLE);
                        int uid = RunningDataCache.getInstance(getBaseContext(), null).getUserInfo(getBaseContext()).getUid();
                        int gid = RunningDataCache.getInstance(getBaseContext(), null).getGymInfo(getBaseContext()).getId();
                        // The user id is passed as both the first and the third constructor
                        // argument.
                        Suggestion suggestion = new Suggestion(uid, gid, uid, inputText.getText()
                                .toString(), AppUtils.getCurrentTimeMillis());
                        DaySuggestionManager.getInstance().addSuggestion(suggestion, getBaseContext(),
                                new SuggestionCallback() {
                                    @Override
                                    public void onSuggestionAdded(Suggestion detail) {
                                        Toast.makeText(getBaseContext(), "您的建议提交成功", Toast.LENGTH_SHORT).show();
                                        progressLayout.setVisibility(View.GONE);
                                        // The activity closes only on success, so after a failure
                                        // the typed text stays for another try.
                                        finish();
                                    }

                                    @Override
                                    public void onError(ResultStatus status) {
                                        progressLayout.setVisibility(View.GONE);
                                        AppUtils.showError(SuggestionActivity.this, status);
                                    }
                                });
                    } else {
                        Toast.makeText(getBaseContext(), "输入的内容不得超过500字", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "请输入建议的内容", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        setTitle(R.string.suggestion);
        setBackText(R.string.my_per_day);
        bindViews();
        setupSubmitButton();
    }
}
