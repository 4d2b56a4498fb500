/*
 * Shows the coaches held by the running-data cache and lets the user mark one, then returns the
 * marked Coach to the caller as the "result_select_coach" extra with RESULT_OK. The first mark
 * comes from the "already_select_coach_id" extra, or else from the cache's own coach. Each load
 * sorts the list by id and moves the cache's coach to the front. A cache refresh callback triggers
 * a reload. The adapter, the row click handlers and the confirm handler all read the shared fields
 * coaches, selectedCoachId and currentCoach, so changing one of them and calling refreshAdapter is
 * enough to redraw the rows.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.Coach;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectOtherCoachActivity extends CommonActionBarActivity {

    /**
     * Replaced as a whole on each load; the adapter and the confirm handler both read it, so it
     * must not be null once initState has run.
     */
    private ArrayList<Coach> coaches;
    private ListView coachListView;
    private Button confirmButton;
    private RunningDataCache cache;
    /**
     * Holds -1 when nothing is marked. A row tap overwrites it, and the confirm handler looks it
     * up in the list.
     */
    private int selectedCoachId;
    private CoachAdapter adapter;
    private ImageView emptyView;
    /**
     * Set by sortCoaches on each load. Rows whose id matches it show the flag view.
     */
    private Coach currentCoach;

    /**
     * Sorts the list in place by ascending id, then moves the coach that matches the cache's coach
     * to index 0. For example, ids [7, 3, 5] with cache coach 5 become [3, 5, 7] and then [5, 3,
     * 7].
     */
    private ArrayList<Coach> sortCoaches(ArrayList<Coach> coaches) {
        Collections.sort(coaches, new Comparator<Coach>() {
            public int compareById(Coach o1, Coach o2) {
                return o1.getCoachId() - o2.getCoachId();
            }

            public int compare(Coach o1, Coach o2) {
                return compareById(o1, o2);
            }
        });
        // Read again on every load, so both the flag and the front position follow the cache's
        // current value.
        currentCoach = cache.getMyCoach(this.getBaseContext());
        // After remove(i) and add(0, co), the items before i shift up by one and the item after i
        // stays at i + 1, so the loop skips nothing.
        for (int i = 0; i < coaches.size(); i++) {
            if (currentCoach != null && coaches.get(i).getCoachId() == currentCoach.getCoachId()) {
                Coach co = coaches.get(i);
                coaches.remove(i);
                coaches.add(0, co);
            }
        }
        return coaches;
    }

    private void initViews() {
        setTitle(R.string.text_other_coach);
        coachListView = (ListView) findViewById(R.id.lv_select_other_coach_area);
        confirmButton = (Button) findViewById(R.id.btn_confirm_select_other_coach);
        emptyView = (ImageView) findViewById(R.id.iv_not_data);
    }

    private void initAll() {
        initState();
        loadCoaches();
        registerCoachListener();
    }

    /**
     * Must run before loadCoaches, because loadCoaches uses the cache field set here.
     */
    private void initState() {
        cache = RunningDataCache.getInstance(this.getBaseContext(), null);
        coaches = new ArrayList<>();
        // If the extra is missing, the cache's coach is used. If that is null too, the value stays
        // -1 and no row shows the selected mark.
        selectedCoachId = getIntent().getIntExtra("already_select_coach_id", -1);
        if (selectedCoachId == -1) {
            Coach coach = cache.getMyCoach(this.getBaseContext());
            if (coach != null) {
                selectedCoachId = coach.getCoachId();
            }
        }
    }

    /**
     * Replaces the list from the cache, sorts it, then redraws. When the base context is null, it
     * returns early and keeps the old list.
     */
    private void loadCoaches() {
        Context context = this.getBaseContext();
        if (context == null) {
            return;
        }
        coaches = cache.getCoachList(context);
        coaches = sortCoaches(coaches);
        refreshAdapter();
    }

    private void registerCoachListener() {
        // The callback ignores the lists it receives and reloads from the cache. It does nothing
        // once the activity is finishing.
        cache.refreshCoachList(this, new RunningDataCache.CoachListCallback() {
            @Override
            public void onLoaded(ArrayList<Coach> coaches, ArrayList<Coach> myCoaches) {
                if (isFinishing()) {
                    return;
                }
                loadCoaches();
            }
        });
    }

    private void bindListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Defaults to the cache's coach and is replaced by the list entry whose id equals
                // selectedCoachId. When no entry matches, for example when the id is -1, the
                // result carries the cache's coach, which may be null.
                Coach returnCoach = cache.getMyCoach(SelectOtherCoachActivity.this.getBaseContext());
                for (Coach coach : coaches) {
                    if (selectedCoachId == coach.getCoachId()) {
                        returnCoach = coach;
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("result_select_coach", returnCoach);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void setConfirmVisibility(int visibility) {
        confirmButton.setVisibility(visibility);
    }

    private void setEmptyVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_other_coach);
        initViews();
        initAll();
        bindListeners();
    }

    /**
     * The adapter is created and attached on the first load only; later loads just notify it.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new CoachAdapter();
            coachListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private class CoachAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Besides counting rows, this toggles the confirm button and the empty image each time
            // the list asks for its size. An empty list therefore hides the confirm button and
            // shows the empty image.
            if (coaches.size() > 0) {
                setConfirmVisibility(View.VISIBLE);
                setEmptyVisibility(View.GONE);
                return coaches.size();
            } else {
                setConfirmVisibility(View.GONE);
                setEmptyVisibility(View.VISIBLE);
                return 0;
            }
        }

        /**
         * Rows are located by position in coaches only; item lookup and ids are not used.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Coach coach = coaches.get(position);
            CoachViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(), R.layout.item_select_other_coach_lv, null);
                holder = new CoachViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CoachViewHolder) convertView.getTag();
            }
            // 加载头像
            holder.avatarView.setTag(coach.getHeadUrl());
            // The tag has just been set to the head URL, so this check only fails when that URL is
            // null. In that case no avatar is requested.
            if (holder.avatarView.getTag() != null && holder.avatarView.getTag().equals(coach.getHeadUrl())) {
                ImageLoader.getInstance().displayDefault(coach.getHeadPath(),
                        coach.getHeadUrl(), getBaseContext(), holder.avatarView);
            }
            // 加载其他数据
            holder.nameView.setText(coach.getName());
            if (selectedCoachId == coach.getCoachId()) {
                holder.selectView.setBackgroundResource(R.mipmap.selected_mark); // 已选中
            } else {
                holder.selectView.setBackgroundResource(R.drawable.gray_circle_1px); // 没选中
            }
            if (currentCoach != null && currentCoach.getCoachId() == coach.getCoachId()) {
                holder.flagView.setVisibility(View.VISIBLE);
            } else {
                holder.flagView.setVisibility(View.GONE);
            }
            // 绑定事件
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectedCoachId = coach.getCoachId();
                    refreshAdapter();
                }
            });

            return convertView;
        }
    }

    /**
     * Keeps the four child views of one row so that recycled rows skip the findViewById lookups.
     */
    private class CoachViewHolder {
        CircularImageView avatarView;
        TextView nameView;
        TextView flagView;
        ImageView selectView;

        CoachViewHolder(View view) {
            this.avatarView = (CircularImageView) view.findViewById(R.id.civ_select_other_coach_head);
            this.nameView = (TextView) view.findViewById(R.id.tv_select_other_coach_name);
            this.flagView= (TextView) view.findViewById(R.id.select_my_coach_flag);
            this.selectView = (ImageView) view.findViewById(R.id.iv_other_coach_is_select);
        }
    }
}
