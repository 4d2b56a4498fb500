/*
 * Lists the coach team in a ListView, sorted by ascending coach id. Each resume first fills the
 * list from RunningDataCache's stored coaches. It then asks the cache for a fresh list and swaps
 * that in when the callback arrives, redrawing both times. The adapter reads the shared coaches
 * field directly, so replacing the field and calling notifyDataSetChanged is how rows change.
 * onCreateView must create the adapter before onResume calls loadCoaches.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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

public class CoachTeamFragment extends Fragment {
    private ViewGroup rootView;
    private ListView listView;
    private CoachListAdapter adapter;

    private ArrayList<Coach> coaches;

    /**
     * The cached list is shown first so the screen is filled before the refresh returns; the
     * callback's activeCoaches list is not used.
     */
    private void loadCoaches() {
        android.support.v4.app.FragmentActivity activity = getActivity();
        RunningDataCache cache = RunningDataCache.getInstance(activity, null);
        coaches = RunningDataCache.getInstance(activity,null).getCoachList(activity);
        sortCoachesById(coaches);
        adapter.notifyDataSetChanged();

        cache.refreshCoachList(activity, new RunningDataCache.CoachListCallback() {
            @Override
            public void onLoaded(ArrayList<Coach> coaches, ArrayList<Coach> activeCoaches) {
                // Replaces the field itself rather than the list's contents, so the adapter sees
                // the new list on the next redraw.
                CoachTeamFragment.this.coaches = coaches;
                sortCoachesById(CoachTeamFragment.this.coaches);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Placeholder images are set before each load, so a recycled row starts from the placeholder
     * rather than the previous coach's pictures. The free-try button is made INVISIBLE, which
     * hides it but keeps its space in the row. With a null list nothing is bound.
     */
    private void bindCoachItem(int position, ArrayList<Coach> coaches, ImageView headPhoto, CircularImageView coachHeadPhoto, TextView coachName, TextView coachType, TextView coachDesc, Button coachFreeTry) {
        if (coaches != null) {
            Coach coach = coaches.get(position);
            headPhoto.setImageResource(R.mipmap.iv_not_rectangle_loading_image);
            ImageLoader.getInstance().displayDefault(coach.getImgPath(), coach.getImgUrl(), getContext(), headPhoto);
            coachHeadPhoto.setImageResource(R.mipmap.mei_splash);
            ImageLoader.getInstance().displayDefault(coach.getHeadPath(), coach.getHeadUrl(), getContext(), coachHeadPhoto);
            coachName.setText(coach.getName());
            coachType.setText(coach.getTitle());
            coachDesc.setText(coach.getInfo());
            coachFreeTry.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sorts the list in place, ascending by coach id: ids 7 and 3 compare as 4, so 3 comes first.
     * compare only forwards to compareCoaches.
     */
    private void sortCoachesById(ArrayList<Coach> coaches) {
        Collections.sort(coaches, new Comparator<Coach>() {
            public int compareCoaches(Coach first, Coach second) {
                return first.getCoachId() - second.getCoachId();
            }
            @Override
            public int compare(Coach first, Coach second) {
                return compareCoaches(first, second);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_coach_team, container, false);
        listView = rootView.findViewById(R.id.coach_team_list);
        adapter = new CoachListAdapter(inflater);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCoaches();
    }

    private class CoachListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private CoachListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // A null list, before the first load, shows as an empty list.
            if (coaches == null) {
                return 0;
            }
            return coaches.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever the list is re-sorted or replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CoachItemHolder cih;
            // Child views are looked up once per inflated row and cached in its tag; recycled rows
            // reuse them.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.coach_list_element, parent, false);
                cih = new CoachItemHolder();
                cih.photo = convertView.findViewById(R.id.coach_photo);
                cih.headPhoto = convertView.findViewById(R.id.coach_head_photo);
                cih.nameText = convertView.findViewById(R.id.coach_name_big);
                cih.typeText = convertView.findViewById(R.id.coach_type_title);
                cih.descText = convertView.findViewById(R.id.coach_desc);
                cih.tryButton = convertView.findViewById(R.id.btn_coach_free_try);
                convertView.setTag(cih);
            } else {
                cih = (CoachItemHolder) convertView.getTag();
            }
            bindCoachItem(position,coaches, cih.photo, cih.headPhoto, cih.nameText, cih.typeText, cih.descText, cih.tryButton);
            return convertView;
        }
    }

    private class CoachItemHolder {
        ImageView photo;
        CircularImageView headPhoto;
        TextView nameText;
        TextView typeText;
        TextView descText;
        Button tryButton;
    }
}
