/*
 * Hosts three tab fragments switched by a radio group. Each check creates a new fragment for that
 * tab and replaces the container's content with it. The layout is inflated into the inherited
 * container field, which onCreateView returns. The first tab's fragment is added by default
 * without any radio check. onTabSelected maps an outer tab index to a radio button and checks it,
 * which drives the same listener.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.taltalia.everyday.user.fitting.R;

public class CoachFragment extends PagerFragment{


    private RadioGroup tabRadioGroup;
    /**
     * One slot per tab in CoachTab order; a slot is filled only when its radio button is checked,
     * just before it is shown.
     */
    private Fragment[] tabFragments = new Fragment[3];

    private enum CoachTab{
        MY_COACH,
        MY_COURSE,
        MY_WORKOUT_PLAN;
    }
    private CoachTab currentTab = CoachTab.MY_COACH;

    private void initView(LayoutInflater inflater, ViewGroup container) {
        inflateView(inflater, container);
    }

    private void inflateView(LayoutInflater inflater, ViewGroup container) {
        Log.d("FRAGMENT_COACH", "init as coach member");
        // Replaces the inherited container field with the inflated layout; onCreateView returns
        // this view, not the parent passed in.
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_coach_with_coach, container, false);
        tabRadioGroup = (RadioGroup) this.container.findViewById(R.id.fragment_coach2_tool_bar_radio);
        tabRadioGroup.setOnCheckedChangeListener(tabCheckedListener);

        this.container.findViewById(R.id.fragment_coach2_tool_bar_radio_1).setOnClickListener(tabClickListener);
        this.container.findViewById(R.id.fragment_coach2_tool_bar_radio_2).setOnClickListener(tabClickListener);
        this.container.findViewById(R.id.fragment_coach2_tool_bar_radio_3).setOnClickListener(tabClickListener);

        addDefaultFragment();
    }

    /**
     * commitAllowingStateLoss does not throw if the state was already saved, but the transaction
     * can be lost if the activity is restored.
     */
    private void addDefaultFragment(){
        Log.d("FRAGMENT_COACH", "add default fragment: my_coach");
        android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_coach2_container, new MyCoachFragment());
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Reads the slot for currentTab, which the checked-change listener has just set; the enum
     * order matches array indexes 0 to 2.
     */
    private void showCurrentFragment(){
        android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment fragment;
        switch(currentTab){
            case MY_COACH:
                fragment = tabFragments[0];
                fragmentTransaction.replace(R.id.fragment_coach2_container, fragment);
                break;
            case MY_COURSE:
                fragment = tabFragments[1];
                fragmentTransaction.replace(R.id.fragment_coach2_container, fragment);
                break;
            case MY_WORKOUT_PLAN:
                Log.d("FRAGMENT_COACH", "showing workout plan");
                fragment = tabFragments[2];
                fragmentTransaction.replace(R.id.fragment_coach2_container, fragment);
                break;
            default:
                break;
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Each check makes a new fragment instance, so switching back to a tab starts it afresh
     * instead of showing the earlier one.
     */
    RadioGroup.OnCheckedChangeListener tabCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            switch (id){
                case R.id.fragment_coach2_tool_bar_radio_1:
                    tabFragments[0] = new MyCoachFragment();
                    currentTab = CoachTab.MY_COACH;
                    break;
                case R.id.fragment_coach2_tool_bar_radio_2:
                    tabFragments[1] = new CoachLessonRecordFragment();
                    currentTab = CoachTab.MY_COURSE;
                    break;
                case R.id.fragment_coach2_tool_bar_radio_3:
                    tabFragments[2] = new CoachTeamFragment();
                    currentTab = CoachTab.MY_WORKOUT_PLAN;
                    break;
            }
            showCurrentFragment();
        }
    };

    /**
     * Only logs; the checked-change listener does the switching.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("FRAGMENT_COACH","Radio group item clicked");
        }
    };

    @Override
    public void onTabSelected(int tabIndex) {// picks the radio button to check for the given tab
        // Any index other than 1 or 2, including 0, selects the first button. RadioGroup does not
        // call the listener when the button is already checked, so reselecting the current tab
        // keeps its fragment.
        int targetBtnId = R.id.fragment_coach2_tool_bar_radio_1;
        switch (tabIndex) {
            case 1:
                targetBtnId = R.id.fragment_coach2_tool_bar_radio_2;
                break;
            case 2:
                targetBtnId = R.id.fragment_coach2_tool_bar_radio_3;
                break;
            default:
                break;
        }
        tabRadioGroup.check(targetBtnId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Its return value is ignored; the view comes from initView.
        super.onCreateView(inflater, container, savedInstanceState);
        initView(inflater, container);
        return this.container;
    }

}
