/*
 * A focusable popup that inflates a layout, sets its size, animation and solid-colour background,
 * and halves the host activity window's alpha as soon as it is constructed. A touch listener on
 * the content view dismisses the popup when a touch is released above the content's top edge.
 * dimBackground is static and can be called on any activity with any alpha.
 */
package com.taltalia.everyday.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class DimmedPopupWindow extends PopupWindow {

    private LayoutInflater inflater;
    private View contentView;


    public DimmedPopupWindow(Activity activity, int contentViewId, int width, int height,
                             int animationStyleId, int bgColor) {

        // The inflater comes from the activity, so inflated views pick up the activity's theme.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setUpPopup(activity, contentViewId, width, height, animationStyleId, bgColor);
    }


    /**
     * Sets the whole activity window's alpha, where 1 is opaque and 0 invisible, and adds
     * FLAG_DIM_BEHIND; setAttributes must follow so the changed params reach the window.
     */
    public static void dimBackground(Activity activity, float value) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = value;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(params);
    }

    private void setUpPopup(Activity activity, int contentViewId, int width, int height,
                            int animationStyleId, int bgColor) {

        // With a null root the layout's own root layout params are not applied, so the size comes
        // only from setWidth and setHeight below.
        contentView = inflater.inflate(contentViewId, null);
        setContentView(contentView);

        setWidth(width);
        setHeight(height);
        // Focusable lets the popup take key input such as Back instead of the activity beneath.
        setFocusable(true);
        setAnimationStyle(animationStyleId);
        setBackgroundDrawable(new ColorDrawable(bgColor));
        dimBackground(activity, 0.5f);

        contentView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // getY is relative to the content view itself, while getTop is its offset within
                // its parent; with top 200, a release at y 150 dismisses. Returning true consumes
                // every event that reaches this listener, dismissing or not.
                final int top = contentView.getTop();
                final int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(y < top) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    public View getPopupView() {
        return contentView;
    }
}
