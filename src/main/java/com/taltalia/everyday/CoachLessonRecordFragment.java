/*
 * Shows a two-week calendar of the user's lessons and, for the lesson picked in it, that lesson's
 * date, position, time slot, photos and coach note. On each resume, loadLessons reads the cached
 * lessons and computeWeek cuts out the contiguous run of them that falls in the shown range. The
 * calendar adapter then draws 14 day cells starting at weekStartMillis. Drawing the cell of
 * currentIndex also fills the detail header and drives the image adapter and showCoach, so every
 * calendar refresh updates the whole screen. The arrow buttons move the range through
 * moveToPreviousWeek or moveToNextWeek before refreshing. Opening a photo sets returnFromImage, so
 * the next resume skips the server refresh.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.Coach;
import com.taltalia.coach.CoachManager;
import com.taltalia.coach.Lesson;
import com.taltalia.coach.LessonImage;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;

public class CoachLessonRecordFragment extends Fragment {
    private ViewGroup rootView;

    private LessonDateAdapter calendarAdapter;
    private RelativeLayout prevWeekButton;
    private TextView dateRangeText;
    private RelativeLayout nextWeekButton;
    private GridView calendarGrid;
    /**
     * Month-day labels of weekStartMillis and weekEndMillis, which refreshCalendar joins with a
     * dash in the range header.
     */
    private String startDateText;
    private String endDateText;

    private TextView currentDateText;
    private TextView lessonCountText;
    private TextView lessonTimeText;
    private GridView imagesGrid;
    private TextView imagesNoticeText;
    private LinearLayout coachMessageLayout;
    private CircularImageView coachHeadImage;
    private TextView coachNameText;
    private TextView coachMessageText;

    private RunningDataCache cache;
    /**
     * Every cached lesson; all the index fields below point into this list. The range logic treats
     * it as ordered by start time: it walks indexes up or down and stops at the first lesson
     * outside the range.
     */
    private ArrayList<Lesson> allLessons;
    /**
     * Contiguous slice of allLessons shown in the calendar, beginning at allLessons index
     * weekStartIndex. It stays null until lessons first load, which keeps the image panel empty.
     */
    private ArrayList<Lesson> weekLessons;
    private LessonImageAdapter imagesAdapter;
    /**
     * Start of the first of the 14 calendar cells. weekEndMillis is the start of the last cell, 13
     * days later in every place that sets them.
     */
    private long weekStartMillis;
    private long weekEndMillis;

    private ImageView backgroundImage;

    /**
     * -1 means no choice yet, and computeWeek turns that into the last lesson; otherwise it is the
     * allLessons index the range is built around.
     */
    private int selectedIndex = -1;
    /**
     * allLessons index of the first entry of weekLessons, so weekStartIndex + i maps calendar
     * entry i back to allLessons.
     */
    private int weekStartIndex;
    /**
     * allLessons index of the lesson whose details and photos are shown; the calendar highlights
     * the cell that holds it.
     */
    private int currentIndex;
    /**
     * Set to the shown lesson's index when a photo is opened and -1 otherwise; onResume reads it
     * once and resets it.
     */
    private int returnFromImage = -1;

    /**
     * The background stays visible until a lesson is shown; LessonImageAdapter.getCount hides it.
     */
    private void initBackground() {
        backgroundImage = rootView.findViewById(R.id.iv_lesson_detail_background);
        setBackgroundVisibility(View.VISIBLE);
    }

    private void setBackgroundVisibility(int visible) {
        backgroundImage.setVisibility(visible);
    }

    private void initViews() {
        initCalendarViews();
        initLessonViews();
    }

    private void setCoachMessageVisibility(int visible) {
        coachMessageLayout.setVisibility(visible);
    }

    private void bindListeners() {
        bindPreviousWeekClick();
        bindNextWeekClick();
    }

    private void setImagesNoticeVisibility(int visible) {
        imagesNoticeText.setVisibility(visible);
    }

    /**
     * Until lessons load, the range starts at AppUtils.getCurrentWeekStartMillis() and spans 14
     * days, and allLessons is empty, so no cell is marked.
     */
    private void initData() {
        cache = RunningDataCache.getInstance(getContext(),null);
        weekStartMillis = AppUtils.getCurrentWeekStartMillis();
        // Grid covers 14 days. Each day is 86400000 ms, so the last day starts 1123200000 ms
        // after the start.
        weekEndMillis = weekStartMillis + 13 * 86400000L;
        startDateText = AppUtils.formatMonthDay(weekStartMillis);
        endDateText = AppUtils.formatMonthDay(weekEndMillis);
        allLessons = new ArrayList<Lesson>();
    }

    /**
     * Points the image grid at the lesson index and redraws it; the grid's getCount call also
     * switches background, coach block and notice visibility. It then reloads the coach block for
     * that lesson.
     */
    private void refreshImages(int index) {
        imagesAdapter.setPosition(index);
        imagesAdapter.notifyDataSetChanged();
        showCoach(index);
    }

    /**
     * Re-reads the cached lessons and resets the selection, so each load shows the range around
     * the last lesson, even when returning from the image viewer. The early return covers a
     * detached fragment (getActivity() is null) or an activity that is closing.
     */
    private void loadLessons() {
        android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity==null || activity.isFinishing())
            return;
        allLessons = cache.getLessons(activity);
        // selectedIndex must be -1 before updateSelection so that computeWeek picks the last
        // lesson.
        selectedIndex = -1;
        updateSelection();
        refreshCalendar();
    }

    /**
     * Fills the coach block for allLessons[index]: the lesson's supplement text, or a fixed none
     * message when that text is null or empty. The coach is found by comparing each cached coach's
     * id with the lesson's getCourseId value. The loop does not stop early, so the last match
     * wins; with no match the head image and name keep what they showed before.
     */
    private void showCoach(int index){
        String coursePlan = allLessons.get(index).getSupplement();
        int coachId = allLessons.get(index).getCourseId();
        if (coursePlan != null && !coursePlan.isEmpty()) {
            coachMessageText.setText(coursePlan);
        } else {
            coachMessageText.setText(R.string.text_coach_message_none);
        }

        ArrayList<Coach> coaches = CoachManager.getInstance().getCachedCoaches(getContext());
        Coach currentCoach = null;
        for (Coach coach : coaches) {
            if (coach.getCoachId() == coachId) {
                currentCoach = coach;
            }
        }
        if (currentCoach!=null) {
            ImageLoader.getInstance().displayDefault(currentCoach.getHeadPath(), currentCoach.getHeadUrl(), getContext(), coachHeadImage);
            coachNameText.setText(String.format(getString(R.string.text_coach_message_title), currentCoach.getName()));
        }
    }

    /**
     * The list passed to the callback is not used; loadLessons reads the lessons from the cache
     * again and redraws.
     */
    private void requestLessons() {
        cache.refreshLessons(getActivity(), new RunningDataCache.LessonCallback() {
            @Override
            public void onLoaded(ArrayList<Lesson> lessons) {
                loadLessons();
            }
        });
    }

    private void initCalendarViews() {
        prevWeekButton = rootView.findViewById(R.id.rl_left_lesson_date);
        dateRangeText = rootView.findViewById(R.id.tv_lesson_dates);
        nextWeekButton = rootView.findViewById(R.id.rl_right_lesson_date);
        calendarGrid = rootView.findViewById(R.id.gv_lessons_calendar);
        refreshCalendar();
    }

    /**
     * Creates the day adapter on the first call and only notifies it after that. The grid then
     * calls getView for each cell, which also refreshes the detail panel.
     */
    private void refreshCalendar() {
        dateRangeText.setText(startDateText + "-" +endDateText);
        if (calendarAdapter == null) {
            calendarAdapter = new LessonDateAdapter();
            calendarGrid.setAdapter(calendarAdapter);
        } else {
            calendarAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The coach block stays hidden until getCount finds a chosen lesson.
     */
    private void initLessonViews() {
        currentDateText = rootView.findViewById(R.id.tv_current_lesson_date);
        lessonCountText = rootView.findViewById(R.id.tv_current_lesson_count);
        lessonTimeText = rootView.findViewById(R.id.tv_current_lesson_time);
        imagesGrid = rootView.findViewById(R.id.gv_lesson_images_area);
        imagesNoticeText = rootView.findViewById(R.id.tv_lesson_images_notice);
        coachMessageLayout = rootView.findViewById(R.id.ll_coach_message);
        coachHeadImage = rootView.findViewById(R.id.civ_my_lesson_coach_head);
        coachNameText = rootView.findViewById(R.id.tv_my_lesson_coach_name);
        coachMessageText = rootView.findViewById(R.id.tv_coach_message_content);
        setCoachMessageVisibility(View.GONE);
        updateLessonInfo();
    }

    /**
     * Default header before any lesson cell is drawn: today's date and weekday, a count of 0, and
     * the slot 8 to 9 hours (28800000 to 32400000 ms) after today's start.
     */
    private void updateLessonInfo() {
        currentDateText.setText(AppUtils.formatMonthDay(AppUtils.getCurrentTimeMillis())
                + "  " + AppUtils.getWeekDayName(getContext(), AppUtils.getCurrentTimeMillis()));
        lessonCountText.setText(String.format(getResources().getString(R.string.current_lesson_count),
                Integer.toString(0)));
        lessonTimeText.setText(AppUtils.formatHourMinute(AppUtils.getTodayStartMillis()+8*3600000L)
                + "-" + AppUtils.formatHourMinute(AppUtils.getTodayStartMillis()+9*3600000L));
    }

    /**
     * refreshCalendar runs only when the move succeeded; while weekStartIndex is 0 the click does
     * nothing.
     */
    private void bindPreviousWeekClick() {
        prevWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moveToPreviousWeek()) {
                    refreshCalendar();
                }
            }
        });
    }

    /**
     * At the last lesson the move returns false and the calendar stays as it is.
     */
    private void bindNextWeekClick() {
        nextWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moveToNextWeek()) {
                    refreshCalendar();
                }
            }
        });
    }

    /**
     * Draws the 14 day cells of the range; items and ids are not used, so only getCount and
     * getView matter.
     */
    private class LessonDateAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 14;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call instead of reusing convertView, so the
            // highlight, mark and click listener from an earlier draw never carry over.
            View view = View.inflate(getContext(), R.layout.item_lesson_date_gv, null);
            ImageView bgImg = view.findViewById(R.id.lesson_record_wed_one_circle);
            TextView lessonDate = view.findViewById(R.id.tv_lesson_date);
            ImageView changeImg = view.findViewById(R.id.lesson_record_wed_one_mark);
            // Cell p shows the day weekStartMillis + p days.
            lessonDate.setText(AppUtils.formatDayOfMonth(weekStartMillis + position * 86400000L));
            // With no lessons or no slice yet, the cell keeps only its day number and gets no
            // click listener.
            if (weekLessons != null && allLessons != null && weekLessons.size()>0 && allLessons.size()>0) {
                for (int i=0; i<weekLessons.size(); i++) {
                    Lesson tempLesson = weekLessons.get(i);
                    // Day cell by integer division: a lesson 2.5 days (216000000 ms) after
                    // weekStartMillis gives 2, the third cell.
                    long index = (tempLesson.getStartTime() - weekStartMillis)/86400000L;
                    if (index == position) {
                        lessonDate.setTextColor(AppUtils.getColor(R.color.black, getContext()));
                        bgImg.setBackgroundResource(R.drawable.blue_circle_1px);
                        if (tempLesson.isConfirmed()) {
                            changeImg.setVisibility(View.VISIBLE);
                        }
                        // The cell holding the lesson at currentIndex gets the selected look and
                        // pushes that lesson into the detail panel. The image adapter is created
                        // on the first such draw and only refreshed after that.
                        if (tempLesson.getId() == allLessons.get(currentIndex).getId()) {
                            lessonDate.setTextColor(AppUtils.getColor(R.color.white, getContext()));
                            bgImg.setBackgroundResource(R.drawable.free_try_button_background_selector);
                            if (imagesAdapter == null) {
                                imagesAdapter = new LessonImageAdapter();
                                imagesAdapter.setPosition(currentIndex);
                                imagesGrid.setAdapter(imagesAdapter);
                                showCoach(currentIndex);
                            } else {
                                refreshImages(currentIndex);
                            }
                            currentDateText.setText((AppUtils.formatDateCn(tempLesson.getStartTime())
                                    + "  " + AppUtils.getWeekDayName(getContext(), tempLesson.getStartTime())));
                            // The count is 1-based across all lessons: currentIndex 4 shows 5.
                            lessonCountText.setText(String.format(getResources().getString(R.string.current_lesson_count),
                                    Integer.toString(currentIndex+1)));
                            lessonTimeText.setText(AppUtils.formatHourMinute(tempLesson.getStartTime())
                                    + "-" + AppUtils.formatHourMinute(tempLesson.getEndTime()));
                        }

                        // finalIndex is the lesson's place in weekLessons, and adding
                        // weekStartIndex gives its allLessons index. When two lessons share a day,
                        // the later one in the list sets the listener last, so a click selects
                        // that one.
                        final int finalIndex = i;
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentIndex = weekStartIndex + finalIndex;
                                // Redrawing the calendar moves the highlight; refreshImages then
                                // loads the chosen lesson's photos and coach.
                                calendarAdapter.notifyDataSetChanged();
                                refreshImages(weekStartIndex + finalIndex);
                            }
                        });
                    }
                }
            }
            return view;
        }
    }


    /**
     * Shows the photos of allLessons[position]. Here position is an allLessons index set through
     * setPosition, not a grid position.
     */
    private class LessonImageAdapter extends BaseAdapter {
        private int position;
        void setPosition(int position) {
            this.position = position;
        }

        @Override
        public int getCount() {
            // getCount also drives panel visibility. With no slice or no chosen lesson, only the
            // background shows and the grid is empty. Otherwise the background hides, the coach
            // block shows, and the notice shows only when the lesson has photos.
            if (weekLessons == null || position < 0) {
                setBackgroundVisibility(View.VISIBLE);
                setCoachMessageVisibility(View.GONE);
                setImagesNoticeVisibility(View.GONE);
                return 0;
            }
            setBackgroundVisibility(View.GONE);
            setCoachMessageVisibility(View.VISIBLE);
            if (allLessons.get(position).getPhotos().size() > 0) {
                setImagesNoticeVisibility(View.VISIBLE);
            } else {
                setImagesNoticeVisibility(View.GONE);
            }
            return allLessons.get(position).getPhotos().size();
        }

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
            // this.position picks the lesson, and the position parameter picks the photo within
            // it.
            final LessonImage currentLessonImage = allLessons.get(this.position).getPhotos().get(position);
            LessonImageHolder holder;
            // Recycled cells keep their holder in the tag, so findViewById runs once per cell
            // view.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_lesson_image_gv, null);
                holder = new LessonImageHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LessonImageHolder)convertView.getTag();
            }
            ImageLoader.getInstance().displayDefault(currentLessonImage.getImagePath(), currentLessonImage.getImageUrl(), getContext(), holder.imageView);
            // The listener is set again on each bind, so a recycled cell opens the photo it now
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getContext(), LessonImageActivity.class);
                    myIntent.putExtra("lesson_image_data", currentLessonImage);
                    startActivity(myIntent);
                    // Recording the lesson index makes the next onResume skip requestLessons once.
                    returnFromImage = LessonImageAdapter.this.position;
                }
            });
            return convertView;
        }
    }

    private class LessonImageHolder {
        ImageView imageView;

        LessonImageHolder(View view) {
            imageView = view.findViewById(R.id.iv_image);
        }
    }

    /**
     * currentIndex follows selectedIndex after computeWeek has settled it. With no lessons
     * computeWeek returns early, so currentIndex becomes whatever selectedIndex holds, -1 after
     * loadLessons.
     */
    private void updateSelection() {
        computeWeek();
        currentIndex = selectedIndex;
    }

    // Shows the week of the selected lesson together with the week before it
    private void computeWeek() {
        // With no lessons, weekLessons, selectedIndex and the range are all left as they were.
        if (allLessons == null || allLessons.size() == 0) {
            return;
        }
        weekLessons = new ArrayList<Lesson>();
        if (selectedIndex == -1) {
            selectedIndex = allLessons.size()-1;
        }

        // 604800000 ms is 7 days, so the range starts one week before the selected lesson's week.
        // Its last cell starts 6 days (518400000 ms) after that week's start.
        weekStartMillis = AppUtils.getWeekStartMillis(allLessons.get(selectedIndex).getStartTime())-604800000L;
        weekEndMillis = AppUtils.getWeekStartMillis(allLessons.get(selectedIndex).getStartTime())+6*86400000L;
        startDateText = AppUtils.formatMonthDay(weekStartMillis);
        endDateText = AppUtils.formatMonthDay(weekEndMillis);

        // If even the last lesson starts before the last cell's start, the selection moves to that
        // last lesson; the range itself stays the same.
        if (allLessons.get(allLessons.size()-1).getStartTime() < weekEndMillis) {
            selectedIndex = allLessons.size()-1;
        }

        // Walks back from selectedIndex, prepending, while lessons start strictly after
        // weekStartMillis, so a lesson exactly at weekStartMillis is left out. Example: lessons on
        // range days 0.5, 3 and 9, with the selection on the day-9 one, are all gathered. The loop
        // ends one index below the first kept lesson (or at -1), hence the increment.
        weekStartIndex = selectedIndex;
        while (weekStartIndex >= 0 && allLessons.get(weekStartIndex).getStartTime() > weekStartMillis) {
            weekLessons.add(0, allLessons.get(weekStartIndex));
            weekStartIndex--;
        }
        weekStartIndex++;
    }

    /**
     * Rebuilds the range around the lesson just before the current slice: that lesson's week plus
     * the week before it. A weekStartIndex of 0 means the first lesson is already shown, so
     * nothing moves.
     */
    private boolean moveToPreviousWeek() {
        if (weekStartIndex > 0) {
            selectedIndex = weekStartIndex-1;
            computeWeek();
            currentIndex = selectedIndex;
            return true;
        }
        return false;
    }

    /**
     * The new range starts at the week of the next lesson after selectedIndex; its last day starts
     * 13 days (1123200000 ms) later. The loop collects lessons before that day ends and leaves
     * selectedIndex on the last one collected.
     */
    private boolean moveToNextWeek() {
        // With no lessons, selectedIndex is -1 and size-1 is also -1, so this returns false.
        if (selectedIndex >= allLessons.size()-1) {
            return false;
        }
        weekStartIndex = selectedIndex+1;
        weekLessons = new ArrayList<Lesson>();

        weekStartMillis = AppUtils.getWeekStartMillis(allLessons.get(weekStartIndex).getStartTime());
        weekEndMillis = AppUtils.getWeekStartMillis(allLessons.get(weekStartIndex).getStartTime()) + 13 * 86400000L;
        startDateText = AppUtils.formatMonthDay(weekStartMillis);
        endDateText = AppUtils.formatMonthDay(weekEndMillis);
        // The header is set here and again in refreshCalendar, which the click handler calls
        // afterwards.
        dateRangeText.setText(startDateText + "-" +endDateText);
        // The bound weekEndMillis + 86400000 is the end of the last cell. The first lesson always
        // passes because it starts in the range's first week, so at least one lesson is collected.
        for(selectedIndex = weekStartIndex; selectedIndex < allLessons.size() && allLessons.get(selectedIndex).getStartTime() < weekEndMillis + 86400000L; selectedIndex++) {
            weekLessons.add(allLessons.get(selectedIndex));
        }
        selectedIndex--;

        currentIndex = selectedIndex;
        return true;
    }

    /**
     * initData must run before initViews, because refreshCalendar and updateLessonInfo read the
     * range texts and the day adapter reads weekStartMillis.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_coach_lesson_record, container, false);
        initBackground();
        initData();
        initViews();
        bindListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cached lessons are shown on every resume, including after the image viewer, before any
        // refresh.
        loadLessons();
        // No refresh from the server when coming back from the image viewer
        if (returnFromImage == -1) {
            requestLessons();
        } else {
            returnFromImage = -1;
        }
    }
}
