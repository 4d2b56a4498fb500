/*
 * Supplies the four bottom pages and their tab views. Page fragments are created on demand through
 * PagerFragment.createPage with a one-based index and kept in pages, so later calls return the
 * same instance and a page can be deselected by position. Tab views are inflated once per position
 * and cached, and each getTabView call reapplies the label, colour and icon for the selected or
 * normal state. The label and icon arrays are parallel, indexed by position 0 to 3.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalia.everyday.user.fitting.R;

public class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    final String TAG = "EVERYDAY_FP_ADAPTER";
    /**
     * Must match the length of the label, icon, view and pages arrays.
     */
    final int pageCount = 4;

    private Context context;
    private int[] tabLabels =
            new int[]{
                    R.string.per_day,
                    R.string.coach,
                    R.string.gym,
                    R.string.my_per_day
            };
    private int[] tabIcons =
            new int[]{
                    R.mipmap.per_day,
                    R.mipmap.coach,
                    R.mipmap.gym,
                    R.mipmap.my_per_day
            };
    private int[] tabSelectedIcons =
            new int[]{
                    R.mipmap.per_day_clicked,
                    R.mipmap.coach_clicked,
                    R.mipmap.gym_clicked,
                    R.mipmap.my_per_day_clicked
            };
    /**
     * Cached tab views by position, filled lazily in getTabView.
     */
    private View[] tabViews = new View[]{
            null, null, null, null
    };

    private PagerFragment[] pages = new PagerFragment[pageCount];

    private void initTabView(int position, View tabView) {

    }

    public TabPagerAdapter(android.support.v4.app.FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions are zero-based while createPage expects 1 to 4, so position 0 becomes page 1;
        // the cache returns the same instance whenever the pager asks again.
        if (pages[position] == null) {
            pages[position] = PagerFragment.createPage(position + 1);
        }
        return pages[position];
    }

    /**
     * Reuses the cached view for the position, so a second call with the other state updates that
     * same view in place; e.g. selected true picks tabSelectedIcons and the tab_selected colour.
     */
    public View getTabView(int position, Boolean selected) {
        tabLabels = new int[]{
                R.string.per_day,
                R.string.coach,
                R.string.gym,
                R.string.my_per_day
        };
        tabIcons = new int[]{
                R.mipmap.per_day,
                R.mipmap.coach,
                R.mipmap.gym,
                R.mipmap.my_per_day
        };
        tabSelectedIcons = new int[]{
                R.mipmap.per_day_clicked,
                R.mipmap.coach_clicked,
                R.mipmap.gym_clicked,
                R.mipmap.my_per_day_clicked
        };
        View tabView = tabViews[position];
        if (tabView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            tabView = inflater.inflate(R.layout.tab_element, null);
            initTabView(position, tabView);
        }
        TextView tabLabelView = (TextView) tabView.findViewById(R.id.tab_label);
        ImageView tabIconView = (ImageView) tabView.findViewById(R.id.tab_icon);

        tabLabelView.setText(tabLabels[position]);
        tabLabelView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, selected ? R.color.tab_selected : R.color.tab_normal));
        tabIconView.setImageResource(selected ? tabSelectedIcons[position] : tabIcons[position]);

        tabViews[position] = tabView;
        return tabView;
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from the same label resources as the tab views.
        return context.getString(tabLabels[position]);
    }

    /**
     * Plays the click sound on ACTION_DOWN and returns false so the touch is not consumed and
     * normal click handling still runs.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            Log.d(TAG, "action is " + action);
            if (action == MotionEvent.ACTION_DOWN) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
            }
            return false;
        }
    };

    /**
     * Does nothing for a page that getItem has not created yet.
     */
    public void unselectPage(int index) {
        if (pages[index] != null) {
            pages[index].deselect();
        }
    }
}
