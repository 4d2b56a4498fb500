/*
 * Lets the user type weight, fat ratio and muscle ratio by hand and saves them as one health
 * record for the uid passed in the intent. readInputs parses and range-checks the three fields
 * into integer fields; confirmListener builds a BodyMetrics from them and the user height,
 * converts it to a HealthRecord and hands it to HealthRecordRepository. The screen closes after
 * the repository answers. Tapping a field's group focuses its input and opens the keyboard, and
 * tapping outside the focused input hides the keyboard again.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.taltalia.coach.HealthRecord;
import com.taltalia.coach.HealthRecordRepository;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.HealthRecordListCallback;
import com.taltalia.everyday.body.BodyMetrics;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.everyday.user.fitting.R;

import java.util.ArrayList;

public class ManualMeasureActivity extends CommonActionBarActivity {

    private final String TAG = "MANUAL_MEASURE";
    /**
     * Both come from the launch intent; a height of 0 closes the screen in onCreate, so the
     * confirm path always has a nonzero height.
     */
    private int measureUid;
    private EditText weightInput;
    private EditText muscleRatioInput;
    private EditText fatRatioInput;
    /**
     * Written by readInputs: weight in tenths times 100, fat and muscle ratios in tenths; read by
     * confirmListener right after a successful read.
     */
    private int weight;
    private int muscleRatio;
    private int fatRatio;
    private int userHeight;


    private Button confirmButton;

    /**
     * 逐个聚焦。
     */
    View.OnClickListener focusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view){
            // Starts as the weight input, so a click from any view not listed below focuses
            // weight.
            EditText toFocus = weightInput;
            switch (view.getId()) {
                case R.id.measure_manually_weight_group:
                    toFocus = weightInput;
                    break;
                case R.id.measure_manually_fat_ratio_group:
                    toFocus = fatRatioInput;
                    break;
                case R.id.measure_manually_muscle_ratio_group:
                    toFocus = muscleRatioInput;
                    break;
                default:
                    break;
            }
            // The keyboard is requested only if the input actually accepted focus.
            if (toFocus.requestFocus()) {
                Log.d(TAG, "focus gotten");
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(toFocus, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };

    /**
     * 收集数据并保存，然后关闭页面。
     */
    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabling the button blocks a second tap from saving the record twice; it is enabled
            // again only when validation fails.
            v.setEnabled(false);
            int errorCode = readInputs();
            if (errorCode == 0) {
                Log.d(TAG, String.format("Weight: %d, Fat: %d, Muscle: %d", weight, fatRatio, muscleRatio));
                BodyMetrics metrics = new BodyMetrics("00:00:00:00:00:00", weight, userHeight, fatRatio, muscleRatio);
                HealthRecord record = metrics.toRecord(measureUid);
                // Whether the save succeeds or fails, the screen reports RESULT_OK and closes.
                HealthRecordRepository.getInstance().addRecord(measureUid, record, getBaseContext(), new HealthRecordListCallback() {
                    @Override
                    public void onHealthRecordList(ArrayList<HealthRecord> visitList) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    @Override
                    public void onError(ResultStatus error) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
            else {
                // errorCode is the string resource id returned by readInputs, shown as the toast
                // text.
                AppUtils.showToast(getBaseContext(), errorCode);
                v.setEnabled(true);
            }
        }
    };

    /**
     * 关联视图。
     */
    private void bindViews() {
        weightInput = (EditText) findViewById(R.id.measure_manually_weight_edit);
        fatRatioInput = (EditText) findViewById(R.id.measure_manually_fat_ratio_edit);
        muscleRatioInput = (EditText) findViewById(R.id.measure_manually_muscle_ratio_edit);
        // Clicks on the three group rows are routed to focusListener, which picks the input by the
        // row's id.
        View view = findViewById(R.id.measure_manually_weight_group);
        if (view != null) {
            view.setOnClickListener(focusListener);
        }
        view = findViewById(R.id.measure_manually_fat_ratio_group);
        if (view != null) {
            view.setOnClickListener(focusListener);
        }
        view = findViewById(R.id.measure_manually_muscle_ratio_group);
        if (view != null) {
            view.setOnClickListener(focusListener);
        }
    }

    /**
     * 读取输入数值。
     */
    private int readInputs(){
        // 读取体重。
        // A lone decimal point, the only text of these decimal fields that is not a number,
        // counts as empty.
        if (weightInput.getText().toString().replace(".", "").isEmpty()) {
            weight = 0;
        }
        else {
            // Weight is cut to one decimal and then scaled by 100, e.g. 65.37 becomes 653, then
            // 65300. Accepted range: above 30000 up to 500000, that is above 30.0 and at most
            // 500.0 in the typed unit.
            weight = (int)(Double.valueOf(weightInput.getText().toString()) * 10) * 100;
        }
        // An empty field leaves weight at 0, which fails this check, so weight is required; 30.0
        // gives 30000 and is refused, while 30.1 gives 30100 and passes.
        if (weight <= 30000 || weight > 500000) {
            return R.string.weight_invalid;
        }
        // 读取脂肪比例。
        if (fatRatioInput.getText().toString().replace(".", "").isEmpty()) {
            fatRatio = 0;
        }
        else {
            // Tenths of a percent: 23.45 becomes 234. An empty field gives 0, which passes the
            // range check.
            fatRatio = (int)(Double.valueOf(fatRatioInput.getText().toString()) * 10);
        }
        // Accepted range is 0 to 999, that is below 100.0 as typed.
        if (fatRatio < 0 || fatRatio >= 1000) {
            return R.string.fat_ratio_invalid;
        }
        // 读取肌肉比例。
        if (muscleRatioInput.getText().toString().replace(".", "").isEmpty()) {
            muscleRatio = 0;
        }
        else {
            // Same scaling and range as the fat ratio; 41.0 becomes 410.
            muscleRatio = (int)(Double.valueOf(muscleRatioInput.getText().toString()) * 10);
        }
        if (muscleRatio < 0 || muscleRatio >= 1000) {
            return R.string.muscle_ratio_invalid;
        }
        // 0 means all three fields passed; any other return is a string resource id naming the
        // first field that failed, in the order weight, fat, muscle.
        return 0;
    }

    /**
    * 让EditText失掉焦点。
    * */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // On a touch-down outside the focused input's on-screen rectangle, focus is dropped and
        // the keyboard hidden; raw coordinates are used because the rectangle is in screen
        // coordinates.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            View v = getCurrentFocus();
            if(v instanceof EditText){
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())){
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
            }
        }
        // The event is always passed on, so the touched view still receives its tap.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_measure);
        setTitle(R.string.measure_manually);
        setBackText(R.string.body_detail);
        Intent intent = getIntent();
        measureUid = intent.getIntExtra("measure_uid", 0);
        userHeight = intent.getIntExtra("measure_user_height", 0);
        // Without a height the metrics cannot be built, so the screen shows a toast and closes
        // before any view is bound.
        if (userHeight == 0) {
            AppUtils.showToast(getBaseContext(), R.string.get_user_height_failed);
            finish();
            return;
        }
        bindViews();
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(confirmListener);
        }
    }
}
