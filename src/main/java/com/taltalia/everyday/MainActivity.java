/*
 * Hosts a tab strip over a ViewPager of PagerFragment pages, where the launching intent picks a
 * first-level page and a second-level sub page inside it. onCreate registers the push client, then
 * runs readIntent, setupPager and setupTabs in that order, because each step uses fields the one
 * before it set. The two selectedXxxPager fields are the shared state: they are written from
 * intent extras and read by the pager, the tabs and a posted sub-page selection. A later intent to
 * the running activity goes through onNewIntent, which switches page, tab and sub page at once.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.taltalia.coach.PushClientIdManager;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.StatusCallback;
import com.taltalia.everyday.getui.IntentService;
import com.taltalia.everyday.getui.PushService;
import com.taltalia.everyday.user.fitting.R;

public class MainActivity extends AppCompatActivity {
    private TabLayout tabLayout;

    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;

    /**
     * Set from the extras "show_one_level_pager" and "show_two_level_pager", defaulting to 0 when
     * absent; read by setupPager, setupTabListener and the sub-page selection in onCreate and
     * onNewIntent.
     */
    public int selectedOneLevelPager;
    public int selectedTwoLevelPager;

    /**
     * Tells the page being left to deselect and the newly shown page to select, so each
     * PagerFragment learns when it gains or loses the screen.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        int pageIndex = 0;

        @Override
        public void onPageScrollStateChanged(int state) {

        }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
        @Override
        public void onPageSelected(int position) {
            // pageIndex starts at 0, which matches the first page only if the pager opens on page
            // 0; when setupPager starts on another page, the first switch calls deselect on page 0
            // rather than on the page that was showing.
            PagerFragment oldPage = (PagerFragment) pagerAdapter.getItem(pageIndex);
            oldPage.deselect();
            PagerFragment newPage = (PagerFragment) pagerAdapter.getItem(position);
            newPage.select();
            // Storing the position is what lets the next switch deselect the page that is being
            // left.
            pageIndex = position;
        }
    };

    /**
     * 注册个推推送服务
     */
    private void registerPush() {
        // The push library is set up with this app's service and intent-service classes before the
        // client id is read, since getClientid is called on the same PushManager instance.
        PushManager.getInstance().initialize(this.getApplicationContext(), PushService.class);
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), IntentService.class);
        String cid = PushManager.getInstance().getClientid(this);

        // A null or empty client id sends nothing; when one is sent, both callbacks are empty, so
        // the outcome of the update is ignored.
        if (cid != null && !cid.isEmpty()) {
            PushClientIdManager.getInstance().updateClientId(cid, 1002, this, new StatusCallback() {
                @Override
                public void onError(ResultStatus status) {

                }
                @Override
                public void onSuccess(String message) {

                }
            });
        }
    }

    /**
     * Highlight the selected TabLayout element.
     */
    private void selectTab(int index){
        // Rebuilds the custom view of every tab, passing selected=true only for index; with four
        // tabs and index 2, tabs 0, 1 and 3 get their unselected views. An index outside the tab
        // range leaves no tab highlighted.
        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            Boolean selected = i == index;
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.getTabView(i, selected));
            }
        }
    }

    private void setupTabListener(final ViewPager viewPager) {
        TabLayout.OnTabSelectedListener tabLayoutListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switches the pager without the smooth-scroll animation, then redraws all tab
                // views so that only this tab appears selected.
                viewPager.setCurrentItem(tab.getPosition(), false);
                selectTab(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The adapter is told which position lost its tab, so it can reset that page.
                pagerAdapter.unselectPage(tab.getPosition());
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // do nothing
            }
        };
        tabLayout.addOnTabSelectedListener(tabLayoutListener);
        int index = 0;
        // Values 0 to 3 keep their own index and anything else falls back to 0; for example 7
        // highlights tab 0.
        switch (selectedOneLevelPager) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            case 2:
                index = 2;
                break;
            case 3:
                index = 3;
                break;
            default:
                index = 0;
                break;
        }
        selectTab(index);
    }

    /**
     * Read the intent of this activity and
     * decide which pager shall be showed.
     */
    private void readIntent() {
        Intent intent = getIntent();
        selectedOneLevelPager = intent.getIntExtra("show_one_level_pager", 0);
        selectedTwoLevelPager = intent.getIntExtra("show_two_level_pager", 0);
    }

    /**
     * Create TabPagerAdapter, set to current Pager and set its change listener.
     * Show the corresponding page according to the intent.
     */
    private void setupPager() {
        pager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);
        int index = 0;
        // Same mapping as in setupTabListener: 0 to 3 open that page and any other value opens
        // page 0, so a bad extra cannot move the pager past its pages.
        switch (selectedOneLevelPager) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            case 2:
                index = 2;
                break;
            case 3:
                index = 3;
                break;
            default:
                index = 0;
                break;
        }
        pager.setCurrentItem(index);
    }

    /**
     * Get the instance of TabLayout and set up a listener
     * to the TabLayout allowing switching on the ViewPager.
     */
    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        if (tabLayout != null) {
            // Depends on setupPager having already created the pager; the tabs take their entries
            // from the pager's adapter.
            tabLayout.setupWithViewPager(pager);
        }
        setupTabListener(pager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupPager and setupTabs look up their views, and
        // readIntent must run before both because they read the selected page fields.
        setContentView(R.layout.activity_main);
        registerPush();
        readIntent();
        setupPager();
        setupTabs();
        // The pages' views exist only after the pager's first layout, so the sub page is picked
        // then; a recreated activity gets its pages and their sub pages back from the saved state.
        if (savedInstanceState == null) {
            pager.post(new Runnable() {
                @Override
                public void run() {
                    ((PagerFragment) pagerAdapter.getItem(selectedOneLevelPager)).onTabSelected(selectedTwoLevelPager);
                }
            });
        }
        // While this activity is in front, the hardware volume keys change the media stream
        // instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Switch to the pages requested by a new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The extras are read from the intent passed in, not from getIntent(), which still returns
        // the launching intent.
        selectedOneLevelPager = intent.getIntExtra("show_one_level_pager", 0);
        selectedTwoLevelPager = intent.getIntExtra("show_two_level_pager", 0);

        Log.d("MAIN", "Intent Received: "+ selectedOneLevelPager +"-"+ selectedTwoLevelPager);

        // Out-of-range values fall back to page 0, for example 5 opens the first page.
        switch (selectedOneLevelPager) {
            case 0:
                pager.setCurrentItem(0);
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
            case 2:
                pager.setCurrentItem(2);
                break;
            case 3:
                pager.setCurrentItem(3);
                break;
            default:
                pager.setCurrentItem(0);
        }

        selectTab(selectedOneLevelPager);
        PagerFragment fragment = (PagerFragment) pagerAdapter.getItem(selectedOneLevelPager);
        // The activity is already laid out at this point, so the sub page is chosen at once rather
        // than posted as in onCreate.
        fragment.onTabSelected(selectedTwoLevelPager);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }
}
