/*
 * Drives a 30-second resend countdown for an SMS verification code: the constructor starts
 * counting at once, a Handler runnable lowers the count each second and shows it, and at zero
 * swaps the countdown view for the send button. Clicking the send button runs the optional resend
 * action, hides the button and restarts the count from 30. The Handler binds to the constructing
 * thread's Looper, so construction needs a Looper thread such as the main thread.
 */
package com.taltalia.everyday.components;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CountdownHelper {
    /**
     * Shared by the click listener, which resets it, and the tick runnable, which lowers it.
     */
    int secondsLeft = 30;
    private final EditText input;
    private final TextView countdownText;
    private final Button sendButton;
    private Runnable resendAction = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(resendAction != null) resendAction.run();

            sendButton.setVisibility(View.GONE);
            countdownText.setVisibility(View.VISIBLE);

            secondsLeft = 30;
            countdownText.setText(String.valueOf(secondsLeft));

            // The first tick comes one second later, so the reset value 30 stays visible for a
            // full second.
            handler.postDelayed(tick, 1000);
        }
    };

    private Handler handler = new Handler();

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Trace: 30 shown; each tick shows one less, and the thirtieth tick shows 0, swaps the
            // views and stops rescheduling, so a round lasts about 30 seconds.
            --secondsLeft;

            countdownText.setText(String.valueOf(secondsLeft));

            if(secondsLeft == 0) {
                countdownText.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }

            else handler.postDelayed(tick, 1000);
        }
    };


    /**
     * 控制短信验证码点击逻辑的帮助器类，可以灵活放置于控件，回调等任何形式的对象。
     *
     * @param input 输入框输入对象
     * @param countdownText 显示倒计时的View
     * @param sendButton 显示发送按钮的view。
     * @param resendAction 触发发送按钮发生的具体回调行为，可以为null
     */
    public CountdownHelper(EditText input, TextView countdownText, Button sendButton, Runnable resendAction) {
        this.resendAction = resendAction;

        this.input = input;
        this.countdownText = countdownText;
        this.sendButton = sendButton;
        this.sendButton.setOnClickListener(clickListener);

        // No visibility or starting text is set here, so what shows before the first tick comes
        // from the layout.
        handler.postDelayed(tick, 1000);
    }



    /**
     *
     * @return  用户当前输入的手机验证码
     */
    public String getText() {
        return input.getText().toString();
    }
}
