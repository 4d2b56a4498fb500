/*
 * Hosts three gym tabs (introduction, schedule and notices) in one container and switches between
 * them from a radio group. onCreateView puts the introduction fragment in the container without
 * changing the radio group's state. After that, each checked-state change maps the radio id to a
 * GymTab and replaces the container with a new instance of that tab's fragment. onTabSelected,
 * overriding the PagerFragment hook, checks the radio for a tab index and so goes through the same
 * listener.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.taltalia.everyday.user.fitting.R;

public class GymFragment extends PagerFragment {
    private static final String TAG = "FRAG_GYM";
    private static enum GymTab {
        INTRODUCTION, SCHEDULE, NOTICES,
    }

    private RadioGroup tabRadioGroup;
    private GymTab currentTab;
    /**
     * Holds the fragment last created for each tab, in GymTab order; a switch always builds a new
     * instance instead of reusing the stored one.
     */
    private Fragment[] fragments = new Fragment[3];
    private Handler handler;

    /**
     * Only logs; tab switching is done by tabCheckListener.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "Radio group item clicked");
        }
    };

    RadioGroup.OnCheckedChangeListener tabCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Log.d(TAG, "radio group changed");
            // Any other id leaves currentTab as it was before the container is replaced.
            switch (checkedId) {
                case R.id.fragment_tool_bar_radio_1:
                    currentTab = GymTab.INTRODUCTION;
                    break;
                case R.id.fragment_tool_bar_radio_2:
                    currentTab = GymTab.SCHEDULE;
                    break;
                case R.id.fragment_tool_bar_radio_3:
                    currentTab = GymTab.NOTICES;
                    break;
            }
            showTabFragment();
        }
    };

    /**
     * commitAllowingStateLoss lets the switch commit even after the host's state was saved, at the
     * cost that this change may not be restored.
     */
    private void showTabFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        switch (currentTab) {
            case INTRODUCTION:
                Log.d(TAG, "replace fragment to introduction fragment");
                fragments[0] = new GymIntroductionFragment();
                transaction.replace(R.id.fragment_container, fragments[0]);
                break;
            case SCHEDULE:
                Log.d(TAG, "replace fragment to schedule fragment");
                fragments[1] = new ScheduleFragment();
                transaction.replace(R.id.fragment_container, fragments[1]);
                break;
            case NOTICES:
                fragments[2] = new GymNoticeFragment();
                transaction.replace(R.id.fragment_container, fragments[2]);
                break;
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Adds the introduction fragment on every view creation, whatever tab was shown before.
     */
    private void addDefaultFragment() {
        Log.d(TAG, "add default fragment");
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new GymIntroductionFragment());
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onTabSelected(int index) {
        // Indexes 0 to 2 map to the three radios, and any other index maps to the first.
        // RadioGroup.check ignores an id that is already checked, so selecting the current tab
        // again does not rebuild its fragment.
        switch (index) {
            case 0:
                tabRadioGroup.check(R.id.fragment_tool_bar_radio_1);
                break;
            case 1:
                tabRadioGroup.check(R.id.fragment_tool_bar_radio_2);
                break;
            case 2:
                tabRadioGroup.check(R.id.fragment_tool_bar_radio_3);
                break;
            default:
                tabRadioGroup.check(R.id.fragment_tool_bar_radio_1);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "on create view");

        // The base class runs first; this.container is then replaced with the gym layout, which is
        // what this method returns.
        super.onCreateView(inflater, container, savedInstanceState);
        // The handler is only created when missing, so it survives view recreation.
        if (handler == null) {
            handler = new Handler();
        }
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_gym, container, false);
        tabRadioGroup = (RadioGroup) this.container.findViewById(R.id.fragment_tool_bar_radio);
        tabRadioGroup.setOnCheckedChangeListener(tabCheckListener);
        this.container.findViewById(R.id.fragment_tool_bar_radio_1).setOnClickListener(tabClickListener);
        // The schedule radio is hidden, so in this class SCHEDULE is reached only through
        // onTabSelected(1).
        this.container.findViewById(R.id.fragment_tool_bar_radio_2).setVisibility(View.GONE);
        this.container.findViewById(R.id.fragment_tool_bar_radio_3).setOnClickListener(tabClickListener);

        addDefaultFragment();
        return this.container;
    }

    @Override
    public void onDestroy() {
        // Lifecycle hooks here only log after the base call.
        super.onDestroy();
        Log.d(TAG, "on destroy");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "on stop");
    }
}
