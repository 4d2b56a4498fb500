/*
 * Builds a weekly gym class timetable as a grid of views created in code. renderSchedule sorts
 * courses by time and locations by id, then writes one header cell for each weekday that has any
 * course. For each location with courses it adds a title row and one row per distinct start/end
 * slot; each row has a cell per header day, either empty or filled with the coach, stars and
 * course names. onCreateView draws whatever RunningDataCache already holds, and onStart asks the
 * cache to refresh and redraws from its callback. When either list is empty, a default background
 * image is shown instead, and each render clears the header area and the table first.
 */
package com.taltalia.everyday;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.taltalia.coach.GymCourse;
import com.taltalia.coach.GymRef;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class ScheduleFragment extends Fragment {
    /**
     * rootView and scheduleTable are set in onCreateView, and renderSchedule uses both, so
     * rendering must not run before the view is created.
     */
    ViewGroup rootView;
    TextView headDateText;
    TableLayout scheduleTable;
    private final String tag = "FRAGMENT_SCHEDULE";
    /**
     * Placeholder image shown in place of the grid when there is no schedule or location data.
     */
    private ImageView defaultBackground;

    /**
     * Adds a horizontally centered row below topViewID holding one full star, plus an outlined
     * star to its right with a 2dp gap when the course level is 3. It returns the row's generated
     * id so the next text can be placed below it.
     */
    private int addStarsRow(RelativeLayout itemCell, GymCourse entity, int topViewID) {
        RelativeLayout starsContainer = new RelativeLayout(getContext());
        starsContainer.setId(View.generateViewId());
        RelativeLayout.LayoutParams starsLayout = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        starsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        starsLayout.addRule(RelativeLayout.BELOW, topViewID);
        itemCell.addView(starsContainer, starsLayout);

        ImageView starFull = new ImageView(getContext());
        starFull.setId(View.generateViewId());
        starFull.setImageResource(R.mipmap.star_full);

        RelativeLayout.LayoutParams starFullLayout = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        starFullLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        starsContainer.addView(starFull, starFullLayout);
        if (entity.getLevel() == 3) {
            ImageView starStroke = new ImageView(getContext());
            RelativeLayout.LayoutParams starStrokeLayout = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            starStrokeLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            starStrokeLayout.addRule(RelativeLayout.RIGHT_OF, starFull.getId());
            starStrokeLayout.setMarginStart((int) AppUtils.dpToPx(2, getContext()));
            starStroke.setImageResource(R.mipmap.star_stroke);
            starsContainer.addView(starStroke, starStrokeLayout);
        }
        return starsContainer.getId();
    }

    /**
     * Linear search for the course at a given slot, location and day. Start and end are boxed Long
     * values compared with equals, so equal values match even when they are different objects. If
     * several courses share the same key the first one wins, and null means the grid cell stays
     * empty.
     */
    private GymCourse findEntry(Long startTime, Long endTime, int locationId, int dayOfWeek, ArrayList<GymCourse> entities) {
        for (GymCourse item : entities) {
            if (item.getStartTime().equals(startTime) && item.getEndTime().equals(endTime)) {
                if (item.getLid() == locationId && item.getDay() == dayOfWeek) {
                    return item;
                }
            }
        }
        return null;
    }


    /**
     * Collects the distinct start/end pairs of one location, in the order the courses appear.
     * renderSchedule sorts the courses by start, then end, beforehand, so the slots come out in
     * time order and become the row order.
     */
    private ArrayList<TimeSlot> collectTimeSlots(int locationId, ArrayList<GymCourse> entities) {
        ArrayList<TimeSlot> timeSlots = new ArrayList<>();
        for (GymCourse c : entities) {
            if (c.getLid() == locationId) {
                if (!containsTimeSlot(c, timeSlots)) {
                    timeSlots.add(new TimeSlot(c.getStartTime(), c.getEndTime()));
                }
            }
        }
        return timeSlots;
    }


    /**
     * Collects the distinct day values, sorted ascending. addDayHeaders uses each day plus one as
     * an index into its header array, so every day must be from 0 to 6. For example, days 3, 1, 3
     * give [1, 3], which become the MON and WED columns.
     */
    private ArrayList<Integer> collectDays(ArrayList<GymCourse> entities) {
        ArrayList<Integer> days = new ArrayList<>();

        for (GymCourse c : entities) {
            if (!days.contains(c.getDay())) {
                days.add(c.getDay());
            }
        }
        Collections.sort(days);
        return days;
    }

    /**
     * Adds one row per time slot of a location: a cell with the slot's times, then one cell for
     * each entry of daysOfWeek in header order, so each cell lines up under its day. Each day is
     * looked up per cell because a location may have no course at some slot and day.
     */
    private void addScheduleRow(int locationId, final ArrayList<GymCourse> entities, final ArrayList<Integer> daysOfWeek) {
        // for a location, days are present in inner loop, but some entries
        // may be missing, so findEntry() method is used.
        ArrayList<TimeSlot> timeSlots = collectTimeSlots(locationId, entities);
        for (TimeSlot slot : timeSlots) {
            // has time background, content are based on (start, end, lid, day_of_week)
            TableRow evenTableRow = new TableRow(getContext());
            // Width 0 with weight 1 splits the row evenly among the time cell and the day cells;
            // every row is 75dp tall.
            TableRow.LayoutParams evenTableRowParams = new TableRow.LayoutParams(0, (int) AppUtils.dpToPx(75, getContext()));
            evenTableRowParams.weight = 1;

            // Row Label: Time of the entry, start, end
            RelativeLayout itemTimeCell = new RelativeLayout(getContext());
            evenTableRow.addView(itemTimeCell, evenTableRowParams);
            itemTimeCell.setBackgroundResource(R.drawable.textbox_1px_bg_gray_fill_gray);
            TextView timeEntity = new TextView(getContext());
            // Start time, a dash and end time, on three lines.
            String timeText = slot.getStartTimeText() + "\n" + "-" + "\n" + slot.getEndTimeText();
            timeEntity.setText(timeText);
            styleHeaderText(timeEntity);
            itemTimeCell.addView(timeEntity);

            for (int i = 0; i < daysOfWeek.size(); i++) {
                GymCourse entity = findEntry(slot.getStartTime(), slot.getEndTime(), locationId, daysOfWeek.get(i), entities);
                RelativeLayout itemCell = new RelativeLayout(getContext());
                evenTableRow.addView(itemCell, evenTableRowParams);
                // A missing course gives a dark cell. Filled cells alternate between two
                // backgrounds by day column index, so column 0 gets the filled gray and column 1
                // the plain one.
                if (entity == null) {
                    itemCell.setBackgroundResource(R.drawable.textbox_1px_bg_gray_fill_gray_dark);
                } else {
                    if (i % 2 == 0) {
                        itemCell.setBackgroundResource(R.drawable.textbox_1px_bg_gray_fill_gray);
                    } else {
                        itemCell.setBackgroundResource(R.drawable.text_box_1px_bg_gray);
                    }
                    addCourseCell(itemCell, entity);
                }
            }
            scheduleTable.addView(evenTableRow);
        }
    }


    /**
     * Applies the shared bold 9sp centered text style and places the view, horizontally centered,
     * below topViewId inside the cell.
     */
    private void addCenteredTextBelow(RelativeLayout itemCell, TextView element, int topViewId) {
        int textColor = ContextCompat.getColor(getContext(), R.color.gym_schedule_text);
        element.setTextColor(textColor);
        element.setTextSize(9);
        element.setTypeface(null, Typeface.BOLD);
        element.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams courseLayout = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        courseLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        courseLayout.addRule(RelativeLayout.BELOW, topViewId);


        itemCell.addView(element, courseLayout);
    }


    /**
     * Stacks four lines in the cell using RelativeLayout BELOW rules: the coach name 12dp from the
     * top, the stars row, the course name, then the English name. Each view that another is placed
     * below gets a generated id, since a BELOW rule refers to views by id.
     */
    private void addCourseCell(RelativeLayout itemCell, GymCourse entity) {
        TextView coachName = new TextView(getContext());
        coachName.setId(View.generateViewId());
        styleTextWithTopMargin(coachName, 12);
        coachName.setText(entity.getCname());
        itemCell.addView(coachName);

        int starsContainerId = addStarsRow(itemCell, entity, coachName.getId());

        TextView category = new TextView(getContext());
        category.setId(View.generateViewId());
        category.setText(entity.getName());
        addCenteredTextBelow(itemCell, category, starsContainerId);


        TextView courseTitle = new TextView(getContext());
        courseTitle.setText(entity.getNameEn());
        // Last line of the stack, so it needs no id.
        addCenteredTextBelow(itemCell, courseTitle, category.getId());
    }

    /**
     * Sets layout params on the view itself, centering it in a RelativeLayout parent, so callers
     * add it with a plain addView.
     */
    private void styleHeaderText(TextView textView) {
        int textColor = ContextCompat.getColor(getContext(), R.color.gym_schedule_text);
        textView.setTextColor(textColor);
        textView.setTextSize(9);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams courseLayout = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        courseLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(courseLayout);
    }

    /**
     * Same text style as styleHeaderText, but centered horizontally only and pushed down by
     * marginTopDp converted to pixels.
     */
    private void styleTextWithTopMargin(TextView textView, int marginTopDp) {
        int textColor = ContextCompat.getColor(getContext(), R.color.gym_schedule_text);
        textView.setTextColor(textColor);
        textView.setTextSize(9);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams courseLayout = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        courseLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        courseLayout.setMargins(0, (int)AppUtils.dpToPx(marginTopDp, getContext()), 0, 0);

        textView.setLayoutParams(courseLayout);
    }

    /**
     * Adds a 17dp title row with the location name in white on the location background color. The
     * white is applied after styleHeaderText because that method sets the schedule text color.
     */
    private void addLocationRow(String locationName) {
        // dark bg row for location name
        TableRow titleRow = new TableRow(getContext());
        TableRow.LayoutParams titleParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(17, getContext()));
        titleParams.weight = 1;

        RelativeLayout itemCell = new RelativeLayout(getContext());
        titleRow.addView(itemCell, titleParams);
        itemCell.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gym_schedule_location_background));

        TextView titleEntity = new TextView(getContext());
        titleEntity.setText(locationName);
        styleHeaderText(titleEntity);
        titleEntity.setTextColor(AppUtils.getColor(R.color.white, getContext()));


        itemCell.addView(titleEntity);
        scheduleTable.addView(titleRow);

    }

    /**
     * True when a slot with the same start and end values is already in the list; this keeps
     * collectTimeSlots free of duplicates.
     */
    private boolean containsTimeSlot(GymCourse entity, ArrayList<TimeSlot> timeSlots) {
        for (TimeSlot slot : timeSlots) {
            if (entity.getStartTime().equals(slot.getStartTime()) && entity.getEndTime().equals(slot.getEndTime())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index 0 is the time column label, and day d maps to index d + 1, so day 0 shows SUN and day
     * 6 shows SAT. The header area is cleared first so that a re-render does not add a second set.
     */
    private void addDayHeaders(ArrayList<Integer> daysOfWeek) {
        String[] headers = {"Time\n时间", "SUN\n星期日", "MON\n星期一", "TUE\n星期二", "WED\n星期三", "THU\n星期四", "FRI\n星期五", "SAT\n星期六"};
        ArrayList<String> timeWithDays = new ArrayList<>();

        timeWithDays.add(headers[0]);
        for (int i : daysOfWeek) {
            timeWithDays.add(headers[i + 1]);
        }

        LinearLayout dayArea = rootView.findViewById(R.id.gym_schedule_day_area);
        dayArea.removeAllViews();

        // Uses the same weight split as the table rows, so the header cells line up with the grid
        // columns; header cells are 35dp tall.
        LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(0, (int) AppUtils.dpToPx(35, getContext()));
        dayParams.weight = 1;

        for (int i = 0; i < timeWithDays.size(); i++) {
            RelativeLayout dayCell = new RelativeLayout(getContext());
            dayArea.addView(dayCell, dayParams);
            if (i % 2 == 0) {
                dayCell.setBackgroundResource(R.drawable.textbox_1px_bg_gray_fill_gray);
            } else {
                dayCell.setBackgroundResource(R.drawable.text_box_1px_bg_gray);
            }

            TextView dayEntity = new TextView(getContext());
            dayEntity.setText(timeWithDays.get(i));
            styleHeaderText(dayEntity);
            dayCell.addView(dayEntity);
        }
    }

    /**
     * renderSchedule skips locations that have no course, so no empty title row appears.
     */
    private boolean hasEntriesForLocation(int locationId, ArrayList<GymCourse> entities) {
        for (GymCourse entity : entities) {
            if (entity.getLid() == locationId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key for one table row: a start and end pair, with text forms made by AppUtils.formatTime.
     */
    class TimeSlot {
        Long startTime;
        Long endTime;

        public TimeSlot(Long s, Long e) {
            startTime = s;
            endTime = e;
        }

        public Long getStartTime() {
            return startTime;
        }

        public Long getEndTime() {
            return endTime;
        }

        public String getStartTimeText() {
            return AppUtils.formatTime(startTime);
        }

        public String getEndTimeText() {
            return AppUtils.formatTime(endTime);
        }

    }


    /**
     * Returns without touching the views when there are no courses, leaving whatever grid was
     * shown before. Both lists are sorted in place, so the caller's lists end up reordered.
     */
    public void renderSchedule(ArrayList<GymCourse> entities, ArrayList<GymRef> locations) {
        Log.d(tag, "add rows");
        if (entities == null || entities.size() == 0) return;


        // Example: slots (100, 200), (100, 150) and (90, 300) sort to (90, 300), (100, 150), (100,
        // 200); this order becomes collectTimeSlots' row order.
        Collections.sort(entities, new Comparator<GymCourse>() {
            @Override
            public int compare(GymCourse c1, GymCourse c2) {
                // Orders by start time, then by end time for courses that start together.
                return c1.getStartTime().equals(c2.getStartTime()) ? c1.getEndTime().compareTo(c2.getEndTime()) : c1.getStartTime().compareTo(c2.getStartTime());
            }
        });

        // Ascending by id, which fixes the order of the location blocks in the table.
        Collections.sort(locations, new Comparator<GymRef>() {
            @Override
            public int compare(GymRef g1, GymRef g2) {
                return g1.getId() - g2.getId();
            }
        });
        // add number of days
        ArrayList<Integer> daysOfWeek = collectDays(entities);
        addDayHeaders(daysOfWeek);

        // Cleared before rebuilding, so a refresh replaces the previous rows instead of adding to
        // them.
        scheduleTable.removeAllViews();
        for (GymRef location : locations) {
            if (hasEntriesForLocation(location.getId(), entities)) {
                addLocationRow(location.getName());
                addScheduleRow(location.getId(), entities, daysOfWeek);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* inflates view from layout file */
        Log.d(tag, "on create view");
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_gym_schedule, container, false);

        headDateText = rootView.findViewById(R.id.gym_schedule_head_date);
        defaultBackground = rootView.findViewById(R.id.iv_default_background);
        // The header shows today's date with its weekday, set once when the view is created.
        String nowDateCn = AppUtils.getNowDateWithWeekday(getContext());
        headDateText.setText(nowDateCn);

        scheduleTable = rootView.findViewById(R.id.gym_schedule_table_layout);
        RunningDataCache cache = RunningDataCache.getInstance(getContext(), null);
        ArrayList<GymCourse> courseSchedule = cache.getSchedules(getContext());
        ArrayList<GymRef> scheduleLocation = cache.getScheduleLocations(getContext());

        // for first time loading
        if (courseSchedule.size() > 0 && scheduleLocation.size() > 0) {
            // Both lists must be non-empty for the grid to be drawn; otherwise the placeholder
            // stays visible. Any exception from rendering is logged and not rethrown.
            defaultBackground.setVisibility(View.GONE);
            try {
                renderSchedule(courseSchedule, scheduleLocation);
            } catch (Exception e) {
                Log.d(tag, "View not created before switch");
            }
        } else {
            defaultBackground.setVisibility(View.VISIBLE);
        }


        return rootView;
    }

    @Override
    public void onStart() {
        Log.d(tag, "on start");
        super.onStart();

        // for newest data update
        RunningDataCache cache = RunningDataCache.getInstance(getContext(), null);
        // Refreshes on every start. The callback applies the same non-empty check as onCreateView,
        // hides or shows the placeholder, and redraws the grid with the loaded lists.
        cache.refreshSchedules(getActivity(), new RunningDataCache.ScheduleCallback() {
            @Override
            public void onLoaded(ArrayList<GymCourse> courseSchedule, ArrayList<GymRef> scheduleLocation) {
                if (courseSchedule.size() > 0 && scheduleLocation.size() > 0) {
                    defaultBackground.setVisibility(View.GONE);
                    try {
                        renderSchedule(courseSchedule, scheduleLocation);
                    } catch (Exception e) {
                        Log.d(tag, "View not created before switch");
                    }
                } else {
                    defaultBackground.setVisibility(View.VISIBLE);
                }

            }
        });
    }

}
