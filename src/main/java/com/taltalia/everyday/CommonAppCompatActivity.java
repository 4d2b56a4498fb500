/*
 * Gives AppCompatActivity subclasses the same action-bar frame as CommonActionBarActivity, but
 * without a confirm control. Subclass layouts go into the content area through the overridden
 * setContentView, and bar clicks dispatch to onBack or onComplete. onCreate must run before a
 * subclass calls setContentView or the title setters, since it looks up the views they use.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.everyday.user.fitting.R;

/**
 * A common Activity for all activity.
 */
public class CommonAppCompatActivity extends AppCompatActivity implements View.OnClickListener{


    private RelativeLayout contentLayout;
    private RelativeLayout actionBarLayout;

    private TextView backText;
    private ImageView saveIcon;
    private TextView titleText;
    private RelativeLayout saveArea;

    public void setTitleText(String text){
        titleText.setText(text);
    }

    public void onBack(View view){
        finish();
    }

    @Override
    public void onClick(View view) {
        // Only the back text and save area are registered in onCreate; the left-icon case runs
        // only for a view that sets this activity as its listener.
        switch (view.getId()) {
            case R.id.tv_common_action_bar_back:
            case R.id.common_action_left_icon:
                onBack(view);
                break;
            case R.id.rl_common_actionbar_save:
                onComplete(view);
                break;
            default:
                break;
        }
    }

    /**
     * Reports RESULT_OK and finishes, while onBack finishes with no result.
     */
    public void onComplete(View view){
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass is called directly because the override below needs contentLayout, which
        // is found only after this frame is set.
        super.setContentView(R.layout.activity_common);
        contentLayout = (RelativeLayout) findViewById(R.id.common_content);
        actionBarLayout = (RelativeLayout) findViewById(R.id.common_action_bar);

        backText = (TextView) findViewById(R.id.tv_common_action_bar_back);
        saveIcon = (ImageView) findViewById(R.id.iv_common_actionbar_save);
        titleText = (TextView) findViewById(R.id.tv_common_action_bar_title);
        saveArea = (RelativeLayout) findViewById(R.id.rl_common_actionbar_save);

        backText.setOnClickListener(this);
        saveArea.setOnClickListener(this);

        // The save area ignores taps until a subclass makes it clickable.
        saveArea.setClickable(false);
        saveIcon.setClickable(false);
    }

    @Override
    public void setContentView(int layoutResID) {
        getLayoutInflater().inflate(layoutResID, contentLayout);
    }

    @Override
    public void setTitle(int titleId){
        titleText.setText(titleId);
    }
    /**
     * Clears the text and adds the view to the head area; repeated calls stack views.
     */
    public void setTitle(View view){
        setTitleText("");
        ((RelativeLayout) findViewById(R.id.common_action_bar_head_area)).addView(view);
    }
}
