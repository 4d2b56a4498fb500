/*
 * A confirmation dialog that shows a lesson time above confirm and cancel labels; onCreate
 * inflates the layout and binds the three text views, callers set the time text through one of the
 * overloads and handle clicks on the returned confirm and cancel views. Every accessor needs
 * onCreate to have run first.
 */
package com.taltalia.everyday.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.widget.TextView;

import com.taltalia.everyday.user.fitting.R;

public class ConfirmLessonTimeDialog extends Dialog {

    private TextView cancelText;
    private TextView confirmText;
    private TextView lessonTimeText;

    public ConfirmLessonTimeDialog(Context context, int theme) {
        super(context, theme);
    }

    public TextView getLessonTimeText() {
        return lessonTimeText;
    }

    /**
     * This overload treats its argument as a string resource id, not a number to display; an id
     * with no matching resource makes TextView throw.
     */
    public void setLessonTimeText(int lessonString) {
        this.lessonTimeText.setText(lessonString);
    }

    /**
     * A SpannableString keeps its styling spans, so parts of the time text can be coloured or
     * sized differently.
     */
    public void setLessonTimeText(SpannableString lessonTimeSpan) {
        this.lessonTimeText.setText(lessonTimeSpan);
    }

    public void setLessonTimeText(String lessonTimeString) {
        this.lessonTimeText.setText(lessonTimeString);
    }

    public TextView getConfirmText() {
        return confirmText;
    }

    public TextView getCancelText() {
        return cancelText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_lesson_time);
        lessonTimeText = (TextView) findViewById(R.id.tv_confirm_dialog_lesson_time);
        confirmText = (TextView) findViewById(R.id.tv_confirm);
        cancelText = (TextView) findViewById(R.id.tv_cancel);
    }
}
