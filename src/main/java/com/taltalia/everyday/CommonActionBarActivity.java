/*
 * Base activity that draws a shared action bar with back, title, confirm and save controls, and
 * places each subclass layout in the content area below it. setContentView is overridden to
 * inflate into that area, so subclasses call it after super.onCreate has set the common frame.
 * Clicks on the bar go through onClick to onBack, onConfirm and onComplete, which subclasses can
 * override. The save area starts unclickable until setSaveState or setSaveClickable enables it.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.everyday.user.fitting.R;

public class CommonActionBarActivity extends android.support.v4.app.FragmentActivity implements View.OnClickListener {
    private RelativeLayout contentLayout;
    private RelativeLayout actionBarLayout;

    private TextView backText;
    private ImageView saveIcon;
    private TextView titleText;
    private RelativeLayout saveArea;
    private TextView confirmText;

    protected void setBackText(int id){
        backText.setText(id);
    }

    /**
     * Sets both in one call: the visibility applies only to the icon, while the clickability
     * applies to the surrounding area that carries the listener.
     */
    public void setSaveState(int visibility, boolean clickable){
        saveArea.setClickable(clickable);
        saveIcon.setVisibility(visibility);
    }

    public void setTitleText(String text){
        titleText.setText(text);
    }

    public void setSaveClickable(boolean clickable){
        saveArea.setClickable(clickable);
    }

    public void setSaveVisibility(int visibility){
        saveIcon.setVisibility(visibility);
    }

    public void setSaveIcon(int saveIconId){
        saveIcon.setImageResource(saveIconId);
    }

    public void setConfirmText(int confirmTextId){
        confirmText.setText(confirmTextId);
    }

    /**
     * Finishes without setting a result, so the caller sees RESULT_CANCELED.
     */
    public void onBack(View view){
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_common_action_bar_back:
            // onCreate does not register the left icon, so this case runs only for views that set
            // this activity as their click listener.
            case R.id.common_action_left_icon:
                onBack(view);
                break;
            case R.id.tv_common_actionbar_confirm:
                onConfirm(view);
                break;
            case R.id.rl_common_actionbar_save:
                onComplete(view);
                break;
            default:
                break;
        }
    }

    /**
     * Of the bar handlers, only this one reports RESULT_OK before finishing.
     */
    public void onComplete(View view){
        setResult(RESULT_OK);
        finish();
    }

    public void onConfirm(View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass is called directly because the override below inflates into
        // contentLayout, which is still null here.
        super.setContentView(R.layout.activity_common);
        contentLayout = (RelativeLayout) findViewById(R.id.common_content);
        actionBarLayout = (RelativeLayout) findViewById(R.id.common_action_bar);

        backText = (TextView) findViewById(R.id.tv_common_action_bar_back);
        saveIcon = (ImageView) findViewById(R.id.iv_common_actionbar_save);
        titleText = (TextView) findViewById(R.id.tv_common_action_bar_title);
        saveArea = (RelativeLayout) findViewById(R.id.rl_common_actionbar_save);
        confirmText = (TextView) findViewById(R.id.tv_common_actionbar_confirm);

        backText.setOnClickListener(this);
        saveArea.setOnClickListener(this);
        confirmText.setOnClickListener(this);

        // Save ignores taps until a subclass enables it.
        saveArea.setClickable(false);
        saveIcon.setClickable(false);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Adds the layout as a child of contentLayout instead of replacing the window content; a
        // call before onCreate has run finds contentLayout null.
        getLayoutInflater().inflate(layoutResID, contentLayout);
    }

    @Override
    public void setTitle(int titleId){
        titleText.setText(titleId);
    }
    /**
     * Clears the text title and appends the given view to the head area; each call adds another
     * view without removing earlier ones.
     */
    public void setTitle(View view){
        setTitleText("");
        ((RelativeLayout) findViewById(R.id.common_action_bar_head_area)).addView(view);
    }
}
