/*
 * Shows either calories consumed or calories taken in, chosen by a radio group inflated as the
 * custom action bar. A fresh start adds a consume fragment directly. Each radio change stores a
 * new fragment for the chosen mode and replaces the container with it. The save button is shown
 * only in income mode, and tapping it opens FoodRecordActivity.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.taltalia.everyday.user.fitting.R;

public class CaloriesActivity extends CommonActionBarActivity {

    RadioGroup radioGroup;
    private final String logTag = "CALORIES";
    /**
     * Slot 0 holds the consume fragment and slot 1 the income fragment. Each selection stores a
     * new instance, so state from an earlier visit is not kept.
     */
    private Fragment[] fragments = new Fragment[2];
    private CaloriesMode currentMode = CaloriesMode.CONSUME;
    RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Log.d(logTag, "radio group changed");
            switch (checkedId){
                case R.id.calories_consume_today:
                    fragments[0] = new CalorieConsumeFragment();
                    currentMode = CaloriesMode.CONSUME;
                    break;
                case R.id.calories_income_today:
                    fragments[1] = new CaloriesIncomeFragment();
                    currentMode = CaloriesMode.INCOME;
                    break;
            }
            showSelectedFragment();
        }
    };

    private void addInitialFragment(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_calories_container, new CalorieConsumeFragment());
        transaction.commit();
    }

    /**
     * Consume mode hides and disables the save button, and income mode shows and enables it,
     * keeping onComplete reachable only for income.
     */
    private void showSelectedFragment(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        switch (currentMode){
            case CONSUME:
                transaction.replace(R.id.fragment_calories_container, fragments[0]);
                setSaveState(View.GONE, false);
                break;
            case INCOME:
                transaction.replace(R.id.fragment_calories_container, fragments[1]);
                setSaveState(View.VISIBLE, true);
                break;
        }

        transaction.commit();
    }

    @Override
    public void onComplete(View titleView) {
        // Opens the food record screen without waiting for a result.
        Intent intent = new Intent(getBaseContext(), FoodRecordActivity.class);
        startActivity(intent);
    }

    enum CaloriesMode {
        CONSUME, INCOME
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calories);
        View actionBar = View.inflate(this, R.layout.calories_action_bar, null);
        setTitle(actionBar);
        // The inflated action-bar layout's root view is itself the RadioGroup, so it is cast
        // directly.
        radioGroup = (RadioGroup) actionBar;
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);
        setBackText(R.string.per_day);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            addInitialFragment();
        }
    }
}
