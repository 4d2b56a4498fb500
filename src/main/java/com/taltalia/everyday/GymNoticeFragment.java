/*
 * Lists gym notices from RunningDataCache, sorted by id with the highest first. The cached list is
 * drawn when the view is created and again when the refresh callback returns. A background image
 * shows only while the list is empty. Tapping a notice that has a detail link opens the link
 * through an ACTION_VIEW intent.
 */
package com.taltalia.everyday;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.coach.GymNotice;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GymNoticeFragment extends Fragment {

    private ViewGroup rootView;

    private ImageView backgroundImage;
    private ListView noticeList;

    private NoticeAdapter adapter;

    private ArrayList<GymNotice> notices;

    private void setupViews() {
        setupBackground();
        setupList();
    }

    private void setBackgroundVisibility(int visibility) {
        backgroundImage.setVisibility(visibility);
    }

    /**
     * Keeps the given list, which may be null, and sorts it in place in descending id order. For
     * example, ids 3, 7, 5 become 7, 5, 3. The list is then redrawn.
     */
    private void updateNotices(ArrayList<GymNotice> notices) {
        this.notices = notices;
        if (this.notices != null) {
            Collections.sort(this.notices, new Comparator<GymNotice>() {
                public int compareById(GymNotice s1, GymNotice s2) {
                    return s2.getId() - s1.getId();  // highest id first
                }

                @Override
                public int compare(GymNotice o1, GymNotice o2) {
                    return compareById(o1, o2);

                }
            });

        }
        refreshAdapter();
    }

    private void setupList() {
        noticeList = rootView.findViewById(R.id.gym_notice_list);
        refreshList();
    }

    private void setupBackground() {
        backgroundImage = rootView.findViewById(R.id.gym_notice_background);
        setBackgroundVisibility(View.GONE);
    }

    private void refreshList() {
        refreshAdapter();
    }


    private void refreshAdapter() {
        // The adapter is made once per list view and later updates only notify it; the background
        // image is shown exactly when the list has no items.
        if (adapter == null || noticeList.getAdapter() != adapter) {
            adapter = new NoticeAdapter();
            noticeList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        setBackgroundVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loadNotices() {
        RunningDataCache cache = RunningDataCache.getInstance(getContext(), null);
        updateNotices(cache.getNotices(getContext()));
        cache.refreshNotices(getActivity(), new RunningDataCache.NoticeListCallback() {
            @Override
            public void onLoaded(ArrayList<GymNotice> gymNotices) {
                updateNotices(gymNotices);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_gym_notices, container, false);
        setupViews();
        loadNotices();
        return rootView;
    }

    /**
     * Reads the outer notices field each call, so updateNotices only replaces the field and
     * refreshes; a null list counts as 0 items.
     */
    private class NoticeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (notices != null) {
                return notices.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int i) {
            return notices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return notices.get(i).getId();
        }

        /**
         * Reuses the recycled row when there is one. Because rows are reused, every visibility is
         * set explicitly in both branches so a row does not keep the previous notice's hidden
         * content or image.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (view == null) {
                view = inflater.inflate(R.layout.gym_notice_list_element, viewGroup, false);
            }
            final GymNotice notice = (GymNotice) getItem(i);

            TextView title = view.findViewById(R.id.gym_notice_element_title);

            TextView date = view.findViewById(R.id.gym_notice_element_date);
            TextView content = view.findViewById(R.id.gym_notice_element_content);
            ImageView imageView = view.findViewById(R.id.gym_notice_element_picture);

            title.setText(notice.getTitle());
            // The notice timestamp is shown with AppUtils.formatDateCn.
            date.setText(AppUtils.formatDateCn(notice.getTimestamp()));
            if (notice.getInfo().isEmpty()) {
                content.setVisibility(View.GONE);
            } else {
                content.setVisibility(View.VISIBLE);
                content.setText(notice.getInfo());
            }
            // Errors while setting up the picture are logged and printed; the row is still
            // returned without the image.
            try {
                if (notice.getImg().isEmpty()) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displaySized(notice.getImgPath(),
                            notice.getImg(), getContext(), imageView, 400, 400);
                }
            } catch (Exception e) {
                Log.d("FRAG_GYM_NOTICE", "switch before view created done!");
                e.printStackTrace();
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty detail link makes the tap do nothing. If no app can handle the
                    // link's URI, the ActivityNotFoundException is printed and the tap is ignored.
                    if (!notice.getDetail().isEmpty()) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(notice.getDetail()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            return view;
        }
    }
}
