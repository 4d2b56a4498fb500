/*
 * A dialog for adding or editing a food record: onCreate inflates the layout and binds the title,
 * icon, name, count, unit, calories and delete views, and the setters and getters hand those views
 * to callers. Every setter and getter works on fields that stay null until onCreate has run, which
 * Dialog does on create() or show(). The count field accepts only digits and dots, through the
 * inner key listener installed at the end of onCreate.
 */
package com.taltalia.everyday.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalia.everyday.user.fitting.R;

public class AddFoodDialog extends Dialog {

    private TextView cancelText;
    private TextView titleText;//添加饮食、编辑饮食
    private TextView confirmText;
    private ImageView iconView;
    private TextView nameText;//食物名称
    private EditText countInput;//数量
    private TextView unitText;//单位
    private TextView caloriesText;//卡路里
    private Button deleteButton;

    /**
     * The theme is a style resource id passed straight to Dialog, which applies it to the dialog
     * window.
     */
    public AddFoodDialog(Context context, int theme) {
        super(context, theme);
    }

    public TextView getCancelText() {
        return cancelText;
    }

    public void setIconResource(int resource) {
        iconView.setImageResource(resource);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public TextView getConfirmText() {
        return confirmText;
    }

    /**
     * Takes a View visibility constant, such as View.GONE to hide the delete button or
     * View.VISIBLE to show it.
     */
    public void setDeleteButtonVisibility(int visibility) {
        deleteButton.setVisibility(visibility);
    }

    public void setNameText(String nameText) {
        this.nameText.setText(nameText);
    }

    /**
     * Callers read the typed amount from this field; its text holds only digits and dots but can
     * still be empty or contain several dots, such as "1..2", so parsing it can fail.
     */
    public EditText getCountInput() {
        return countInput;
    }

    public void setCaloriesText(String caloriesText) {
        this.caloriesText.setText(caloriesText);
    }

    public Button getDeleteButton() {
        return deleteButton;
    }

    public TextView getCaloriesText() {
        return caloriesText;
    }

    public TextView getUnitText() {
        return unitText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_add_food);

        cancelText = (TextView) findViewById(R.id.tv_cancel_add_food);
        titleText = (TextView) findViewById(R.id.tv_add_food_title);
        confirmText = (TextView) findViewById(R.id.tv_confirm_add_food);
        iconView = (ImageView) findViewById(R.id.iv_add_food_icon);
        nameText = (TextView) findViewById(R.id.tv_add_food_name);
        countInput = (EditText) findViewById(R.id.et_add_food_count);
        unitText = (TextView) findViewById(R.id.tv_add_food_unit);
        caloriesText = (TextView) findViewById(R.id.tv_add_food_calories);
        deleteButton = (Button) findViewById(R.id.btn_add_food_confirm_delete_record);

        // Swapping the key listener limits typed characters to those DecimalKeyListener accepts,
        // whatever input type the layout declares.
        countInput.setKeyListener(new DecimalKeyListener());
    }

    /**
     * NumberKeyListener drops any key whose character is not in getAcceptedChars, and getInputType
     * picks the soft keyboard; with no minus sign accepted, a negative count cannot be typed.
     */
    private class DecimalKeyListener extends NumberKeyListener {
        @Override
        protected char[] getAcceptedChars() {
            return new char[]{'.','0','1','2','3','4','5','6','7','8','9'};
        }
        @Override
        public int getInputType() {
            // The phone class brings up a dial-pad keyboard; keys on it such as '*' or '#' are
            // dropped by the accepted-character filter above.
            return InputType.TYPE_CLASS_PHONE;
        }
    }

}
