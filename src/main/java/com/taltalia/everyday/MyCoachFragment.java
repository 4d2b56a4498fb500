/*
 * Shows a coach's booking calendar for a two-week window that starts at the current week's start.
 * It has a seven-cell date grid, a grid of thirty half-hour slots from 8:00, and the user's
 * remaining lessons and money. On resume, the fragment either reloads the known coach's bookings
 * or asks the server for the user's nearest coach, falling back to cached coaches. A window-wide
 * fetch fills coachBookings and myBookings, and a per-day fetch fills dayBookings, which drives
 * the slot grid. Free slots open the booking screen and the user's own slots open a cancel dialog.
 * All of this shares weekStart, weekEnd, selectedDayIndex and the week flags.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.BookingListCallback;
import com.taltalia.coach.Booking;
import com.taltalia.coach.Coach;
import com.taltalia.coach.CoachBookingApi;
import com.taltalia.coach.GroupLessonManager;
import com.taltalia.coach.GymRepository;
import com.taltalia.coach.GroupLesson;
import com.taltalia.coach.MemberCard;
import com.taltalia.coach.NearestCoachCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.StatusCallback;
import com.taltalia.coach.UserService;
import com.taltalia.everyday.components.ConfirmLessonTimeDialog;
import com.taltalia.everyday.components.WrappingGridView;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The views must be bound before the dates are initialised, because initDates writes the range
 * header through datesText.
 */
public class MyCoachFragment extends Fragment {

    private ViewGroup rootView;
    private CircularImageView coachHead;
    private TextView coachName, coachFlag, coachTitle;
    private RelativeLayout selectOtherCoachArea, leftDateButton, rightDateButton;
    private TextView datesText, viewingDateText, remainLessonText, remainMoneyText;
    private GridView calendarGrid;
    private WrappingGridView timesGrid;
    private Button groupLessonBookButton;
    private DateAdapter dateAdapter;
    private TimeSlotAdapter timeAdapter;
    private RelativeLayout progressLayout;
    private RunningDataCache cache;
    private Coach coach;
    private Coach cachedCoach;
    /**
     * Every booking of the coach in the whole window, sorted by start; it is the source for
     * myBookings.
     */
    private ArrayList<Booking> coachBookings = new ArrayList<>();
    /**
     * The current user's subset of coachBookings; the date grid uses it to mark days, and
     * findNextBookingTime uses it to pick the opening day.
     */
    private ArrayList<Booking> myBookings = new ArrayList<>();
    /**
     * The coach's bookings for the single day being viewed, sorted by start; TimeSlotAdapter tests
     * every slot against this list.
     */
    private ArrayList<Booking> dayBookings = new ArrayList<>();
    private long selectedStartTime, selectedEndTime, weekStart, weekEnd;
    private String startDateText, endDateText;
    /**
     * showingCurrentWeek and showingNextWeek gate the two arrow buttons, while twoWeeksAhead
     * shifts the date grid's cells by seven days.
     */
    private boolean showingNextWeek, showingCurrentWeek, twoWeeksAhead;
    private int gymId;
    /**
     * There are fifteen hourly labels from 8:00 to 22:00, and each one is drawn across two
     * adjacent slot cells, which gives the thirty positions of TimeSlotAdapter.
     */
    private String[] timeLabels = new String[] {
            "8:00",  "9:00",  "10:00", "11:00",
            "12:00", "13:00", "14:00", "15:00",
            "16:00", "17:00", "18:00", "19:00",
            "20:00", "21:00", "22:00",
    };

    /**
     * Day offset from weekStart, 0 to 13 across both weeks, or -1 when nothing is chosen yet;
     * loadWeekBookings replaces -1 with today's offset.
     */
    private int selectedDayIndex = -1;

    /**
     * Helpers come first, so the cache and gym id exist before any loading starts.
     */
    private void initialize() {
        initHelpers();
        initDates();
    }

    /**
     * Adapter for the thirty half-hour cells of the viewed day. A cell's position p covers
     * dayStart plus p times thirty minutes.
     */
    private class TimeSlotAdapter extends BaseAdapter {
        private long dayStart;
        /**
         * Moves the grid origin to 8:00 of the given day. For example, dayId 2 gives weekStart
         * plus 48 hours plus 8 hours; it must be set before the grid is redrawn.
         */
        private void setDayStart(int dayId) {
            dayStart = weekStart + dayId * 24 * 3600 * 1000L + 8 * 3600 * 1000L;
        }

        @Override
        public int getCount() {
            return 30;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A fresh view is inflated each time, so every cell gets new listeners and a new
            // double-click timer.
            view = View.inflate(getActivity(), R.layout.item_my_coach_times_gv, null);
            final RelativeLayout timeCell = view.findViewById(R.id.rl_my_coach_order_time_list);
            TextView leftTime = view.findViewById(R.id.tv_left_my_coach_time);
            TextView rightTime = view.findViewById(R.id.tv_right_my_coach_time);
            View rightLine = view.findViewById(R.id.right_line);

            // Only odd positions colour the right divider, so each pair of half-hour cells reads
            // as one hour block.
            if (position % 2 != 0) {
                rightLine.setBackgroundColor(AppUtils.getColor(R.color.gym_schedule_grid_border, getActivity()));
            }

            WindowManager wm = getActivity().getWindowManager();
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            // The labels are shifted by half of one sixth of the screen width; on a 1080 px wide
            // screen that is 90 px left and 90 px right.
            int spacing = size.x / 6 / 2;
            leftTime.setX(-spacing);
            rightTime.setX(spacing);

            // An even position 2i shows label i on its right edge, and the odd position 2i+1 shows
            // the same label on its left. For example, positions 4 and 5 both show "10:00".
            for (int i = 0; i < timeLabels.length; i++) {
                if (i * 2 == position) {
                    rightTime.setText(timeLabels[i]);
                }
                if (i * 2 + 1 == position) {
                    leftTime.setText(timeLabels[i]);
                }
            }

            // The first booking that overlaps the cell decides its colour; occupiedByOthers is
            // also set for the user's own bookings, so no occupied cell gets the free-slot
            // listener.
            boolean occupiedByMine = false, occupiedByOthers = false;
            int bookingId = 0;
            Booking ownBooking = null;
            for (int i = 0; i < dayBookings.size(); i += 1) {
                ownBooking = dayBookings.get(i);
                // A half-hour slot is taken when a booking covers it or starts or ends inside it
                if ((position >= (ownBooking.getStartTime() - dayStart) / (1000.0 * 30 * 60) &&
                        position < (ownBooking.getEndTime() - dayStart) / (1000.0 * 30 * 60)) ||
                        ((ownBooking.getStartTime() - dayStart) / (1000.0 * 30 * 60) - position > 0 &&
                                (ownBooking.getStartTime() - dayStart) / (1000.0 * 30 * 60) - position < 1) ||
                        ((ownBooking.getEndTime() - dayStart) / (1000.0 * 30 * 60) - position > 0 &&
                                (ownBooking.getEndTime() - dayStart) / (1000.0 * 30 * 60) - position < 1)) {
                    occupiedByOthers = true;
                    timeCell.setBackgroundColor(AppUtils.getColor(R.color.text_box_content_gray, getActivity()));
                    // Own group bookings use the transparent main colour and own single bookings
                    // use the solid main colour.
                    if (ownBooking.getUserId() == (UserService.getInstance().getCurrentUser(getContext()).getUid())) {
                        timeCell.setBackgroundColor(AppUtils.getColor(ownBooking.getBookForGroup() > 0 ? R.color.main_color_transparent : R.color.main_color, getActivity()));
                        occupiedByMine = true;
                        bookingId = ownBooking.getBookingId();
                    }
                    break;
                }
            }

            final Booking finalOwnBooking = ownBooking;
            final int finalBookingId = bookingId;

            // finalOwnBooking is the matched booking here, because the loop broke on it.
            if (occupiedByMine) {
                view.setOnClickListener(new View.OnClickListener() {
                    private Long lastClickTime = 0l;
                    @Override
                    public void onClick(View v) {
                        // Clicks within one second of the previous one on this cell are ignored.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                            Log.d("FragmentCoachMyCoach:", "Double Clicked");
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        selectedStartTime = finalOwnBooking.getStartTime();
                        selectedEndTime = finalOwnBooking.getEndTime();
                        // The notice, in bold, names the booked time span, and a second, smaller
                        // line gives the date and weekday.
                        String notice = String.format(getString(R.string.text_cancel_booked), AppUtils.formatHourMinute(selectedStartTime) + "-" + AppUtils.formatHourMinute(selectedEndTime));
                        String time = "\n" + AppUtils.formatDateCn(selectedStartTime) + " " + AppUtils.getWeekDayName(getContext(), selectedStartTime);
                        String wholeInfo = notice + time;
                        SpannableString ss = new SpannableString(wholeInfo);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, notice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(0.8f), notice.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        final ConfirmLessonTimeDialog dialog = new ConfirmLessonTimeDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                        // On Lollipop and later the dialog is created before show(); its text,
                        // background and text size are set only after show().
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            dialog.create();
                        }
                        dialog.show();
                        dialog.setLessonTimeText(ss);
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.radius_13dp_dialog_bg_white);
                        dialog.getLessonTimeText().setTextSize(17);
                        dialog.getConfirmText().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                progressLayout.setVisibility(View.VISIBLE);
                                dialog.dismiss();
                                // Group bookings are cancelled through the group lesson and its
                                // group id, and other bookings by booking id alone.
                                if (finalOwnBooking.getBookForGroup() > 0) {
                                    // Cancel group lesson booking
                                    GroupLesson groupLessonDetail = finalOwnBooking.getGroupLesson();
                                    GroupLessonManager.getInstance().cancelGroupLesson(groupLessonDetail.getId(), groupLessonDetail.getGid(), finalOwnBooking.getBookingId(), getContext(), new StatusCallback() {
                                        @Override
                                        public void onSuccess(String message) {
                                            // After a cancel succeeds, the window is refetched so
                                            // the cell frees up and the day mark updates, and the
                                            // card counts are refetched as well.
                                            loadWeekBookings();
                                            updateRemainCounts();
                                        }

                                        @Override
                                        public void onError(ResultStatus resultStatus) {
                                            // On failure, the confirm button is hidden and the
                                            // cancel button is relabelled, so the same dialog is
                                            // shown again as a one-button message with the reason.
                                            dialog.getConfirmText().setVisibility(View.GONE);
                                            dialog.getCancelText().setText(R.string.text_dialog_confirm);
                                            progressLayout.setVisibility(View.GONE);
                                            switch (resultStatus.getCode()) {
                                                case DAY_DATA_MODIFY_LESSON_FORBIDDEN:
                                                    dialog.setLessonTimeText(R.string.reserve_cancel_fail_two_hour);
                                                    break;
                                                case DAY_DATA_ALREADY_ADD_LESSON:
                                                    dialog.setLessonTimeText(R.string.reserve_cancel_fail_with_lesson_record);
                                                    break;
                                                default:
                                                    dialog.setLessonTimeText(R.string.reserve_cancel_fail_notify);
                                            }
                                            dialog.show();
                                        }
                                    });
                                } else {
                                    // Cancel regular booking
                                    CoachBookingApi.getInstance().unreserveCoach(finalBookingId, getContext(), new StatusCallback() {
                                        @Override
                                        public void onSuccess(String message) {
                                            loadWeekBookings();
                                            updateRemainCounts();
                                        }

                                        @Override
                                        public void onError(ResultStatus resultStatus) {
                                            dialog.getConfirmText().setVisibility(View.GONE);
                                            dialog.getCancelText().setText(R.string.text_dialog_confirm);
                                            progressLayout.setVisibility(View.GONE);
                                            // This path maps one more code than the group path: a
                                            // booking that no longer exists gets its own message.
                                            switch (resultStatus.getCode()) {
                                                case DAY_DATA_MODIFY_LESSON_FORBIDDEN:
                                                    dialog.setLessonTimeText(R.string.reserve_cancel_fail_two_hour);
                                                    break;
                                                case DAY_DATA_ID_NOT_EXIST:
                                                    dialog.setLessonTimeText(R.string.text_book_not_exist);
                                                    break;
                                                case DAY_DATA_ALREADY_ADD_LESSON:
                                                    dialog.setLessonTimeText(R.string.reserve_cancel_fail_with_lesson_record);
                                                    break;
                                                default:
                                                    dialog.setLessonTimeText(R.string.reserve_cancel_fail_notify);
                                            }
                                            dialog.show();
                                        }
                                    });
                                }
                            }
                        });
                        dialog.getCancelText().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
            }

            // A free cell books one hour from its own start. For example, position 3 gives 9:30 to
            // 10:30.
            if (!occupiedByOthers) {
                view.setOnClickListener(new View.OnClickListener() {
                    private Long lastClickTime = 0l;
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                            Log.d("FragmentCoachMyCoach:", "Double Clicked");
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        // The int product is at most 31 × 1,800,000, so it fits before being added
                        // to the long dayStart.
                        selectedStartTime = dayStart + position * 30 * 60 * 1000;
                        selectedEndTime = dayStart + (position + 2) * 30 * 60 * 1000;
                        Intent intent = new Intent(getContext(), ConfirmBookActivity.class);
                        intent.putExtra("order_my_coach_start_time", selectedStartTime);
                        intent.putExtra("order_my_coach_end_time", selectedEndTime);
                        intent.putExtra("book_coach_id", coach.getCoachId());
                        startActivity(intent);
                    }
                });
            }
            return view;
        }
    }

    /**
     * Fetches the coach's bookings for one whole day of the window, then points the slot grid at
     * that day and redraws it along with the date grid.
     */
    private void loadDay(final int dayIndex) {
        progressLayout.setVisibility(View.VISIBLE);
        // The old day's list is dropped right away, although the slot grid is only redrawn once
        // the fetch succeeds.
        dayBookings = new ArrayList<>();

        // dayIndex counts from weekStart, so 7 to 13 address the second week.
        final long start = weekStart + dayIndex * 24 * 60 * 60 * 1000L;
        final long end = start + 24 * 60 * 60 * 1000L;
        Context ctx = getContext();
        // A detached fragment stops here with the progress bar still showing.
        if (ctx == null) return;
        CoachBookingApi.getInstance().getCoachTime(coach.getCoachId(), start, end, ctx, new BookingListCallback() {
            @Override
            public void onError(ResultStatus resultStatus) {
                progressLayout.setVisibility(View.GONE);
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    AppUtils.showError(getActivity(), resultStatus);
                }
            }

            @Override
            public void onSuccess(ArrayList<Booking> bookings) {
                dayBookings = bookings;
                sortBookings(dayBookings);
                progressLayout.setVisibility(View.GONE);
                // The date grid is redrawn too, so its highlight follows the newly loaded day.
                dateAdapter.notifyDataSetChanged();
                // setDayStart must run before the redraw, so the cells are measured against the
                // new day.
                timeAdapter.setDayStart(dayIndex);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    viewingDateText.setText(AppUtils.formatDateCn(weekStart + dayIndex * 24 * 60 * 60 * 1000L) + "  " + AppUtils.getWeekDayName(getContext(), weekStart + dayIndex * 24 * 60 * 60 * 1000L));
                    timeAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * A count of zero or less hides its line instead of showing zero.
     */
    private void showRemainCounts(int lessons, int money) {
        if (lessons > 0) {
            remainLessonText.setText(String.format(getString(R.string.text_remain_lesson_count), Integer.toString(lessons)));
            remainLessonText.setVisibility(View.VISIBLE);
        } else {
            remainLessonText.setVisibility(View.GONE);
        }

        if (money > 0) {
            // money is in hundredths of the display unit. For example, 12345 is shown as 123.45
            // through the format string.
            remainMoneyText.setText(String.format(getString(R.string.text_remain_money_count), money / 100.0));
            remainMoneyText.setVisibility(View.VISIBLE);
        } else {
            remainMoneyText.setVisibility(View.GONE);
        }
    }

    /**
     * Sorts in place, ascending by start time compared in whole seconds, so bookings within the
     * same second count as equal.
     */
    private void sortBookings(ArrayList<Booking> bookings) {
        if (bookings.size() > 0) {
            Collections.sort(bookings, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return (int) (((Booking) o1).getStartTime()/1000 - ((Booking) o2).getStartTime()/1000);
                }
            });
        }
    }

    /**
     * Adapter for the seven visible days. Position 0 is the first day of whichever week is shown.
     */
    private class DateAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            view = View.inflate(getActivity(), R.layout.item_my_coach_date_gv, null);
            TextView date = view.findViewById(R.id.tv_my_coach_date);
            ImageView dateHasBooking = view.findViewById(R.id.my_coach_record_wed_one_circle);

            date.setText(AppUtils.formatDayOfMonth(weekStart + position * 24 * 60 * 60 * 1000));

            /*
             * While the second week is shown, the positions stand for
             * days 7 to 13 counted from the start of the current week.
             */
            final int numWeeksAhead = twoWeeksAhead ? 1 : 0;
            // In the second week, position 2 becomes day index 9, so the label shows weekStart
            // plus nine days.
            final int dayIndex = position + numWeeksAhead * 7;
            date.setText(AppUtils.formatDayOfMonth(weekStart + dayIndex * 24 * 60 * 60 * 1000));

            for (int i = 0; i < myBookings.size(); i++) {
                // The whole-day offset of each own booking is compared with this cell's day, and a
                // match marks the cell with a circle.
                if ((myBookings.get(i).getStartTime() - weekStart) / (24 * 3600 * 1000) == dayIndex) {
                    dateHasBooking.setBackgroundResource(R.drawable.blue_circle_1px);
                }
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int numWeeksAhead = twoWeeksAhead ? 1 : 0;
                    // This gives the same value as dayIndex; it is stored so later redraws and the
                    // group lesson button know the chosen day.
                    selectedDayIndex = numWeeksAhead * 7 + position;
                    loadDay(dayIndex);
                }
            });

            // A modulo is used because selectedDayIndex spans both weeks. Index 9 highlights
            // position 2, and -1 leaves every cell unhighlighted, since Java keeps the sign.
            if (selectedDayIndex % 7 == position) {
                dateHasBooking.setBackgroundResource(R.drawable.free_try_button_background_selector);
                date.setTextColor(AppUtils.getColor(R.color.white, getContext()));
            }

            return view;
        }
    }

    /**
     * Picks a coach when the nearest-coach lookup fails: first the cached personal coach, then the
     * first cached coach. If neither exists, it refreshes the list and continues asynchronously.
     */
    private void loadCoach() {
        coach = cache.getMyCoach(getActivity());
        if (coach == null) {
            ArrayList<Coach> allCoaches = cache.getCoachList(getContext());
            if (allCoaches != null && allCoaches.size() > 0) {
                coach = allCoaches.get(0);
            } else {
                cache.refreshCoachList(getActivity(), new RunningDataCache.CoachListCallback() {
                    @Override
                    public void onLoaded(ArrayList<Coach> coaches, ArrayList<Coach> allCoaches) {
                        if (coaches != null && coaches.size() > 0) {
                            coach = coaches.get(0);
                            refreshAll();
                        }
                    }
                });
                // The early return leaves refreshAll to the refresh callback, which never calls it
                // when the refreshed list is empty.
                return;
            }
        }
        refreshAll();
    }

    /**
     * Sums the remaining amounts of cards usable at the current time whose type is 0, 1, 3 or 5;
     * other types are skipped.
     */
    private int countRemainLessons(ArrayList<MemberCard> cards) {
        Long current = AppUtils.getCurrentTimeMillis();
        int count = 0;
        for (MemberCard card : cards) {
            if (card.isUsable(current)){
                switch (card.getType()) {
                    case 0:
                    case 5:
                    case 1:
                    case 3:
                        count += card.getRemain();
                        break;
                }
            }
        }

        return count;
    }

    /**
     * Sums the remaining amounts of usable cards of type 2 or 4, the value that showRemainCounts
     * divides by 100 for display.
     */
    private int countRemainMoney(ArrayList<MemberCard> cards) {
        Long current = AppUtils.getCurrentTimeMillis();
        int count = 0;
        for (MemberCard card : cards) {
            if (card.isUsable(current)){
                switch (card.getType()) {
                    case 2:
                    case 4:
                        count += card.getRemain();
                        break;
                }
            }
        }

        return count;
    }

    /**
     * Redraws the coach header, then reloads the window's bookings and the card counts for the
     * coach just chosen.
     */
    private void refreshAll() {
        refreshCoachInfo();
        loadWeekBookings();
        updateRemainCounts();
    }

    private void bindViews() {
        findCoachViews();
        findDateViews();
        findTimeViews();
        findRemainViews();
    }

    private void setupListeners() {
        setSelectCoachListener();
        setLeftDateListener();
        setRightDateListener();
        // The group lesson screen receives the start of the selected day. For example, index 9
        // passes weekStart plus nine days.
        groupLessonBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GroupLessonBookActivity.class);
                intent.putExtra("viewing_day_start", weekStart + selectedDayIndex * 86400000L);
                startActivity(intent);
            }
        });
    }

    private void initHelpers() {
        cache = RunningDataCache.getInstance(getActivity(), null);
        // gymId scopes the nearest-coach lookup in loadBookings.
        gymId = GymRepository.getInstance().getCurrentGymId(getActivity());
    }

    private void initDates() {
        weekStart = AppUtils.getCurrentWeekStartMillis();
        // weekEnd is 13 days after weekStart, the start of the last day of the two-week window,
        // not the end of it, so the range queries run one day past it.
        weekEnd = AppUtils.getCurrentWeekStartMillis() + 7 * (long) 24 * 60 * 60 * 1000 + 6 * 24 * 60 * 60 * 1000;
        // The header starts on the first week, weekStart to weekStart plus six days.
        startDateText = AppUtils.formatMonthDay(weekStart);
        endDateText = AppUtils.formatMonthDay(weekStart + 86400000 * 6);
        updateDateRange();
        showingCurrentWeek = true;
    }

    /**
     * Returns the start of the user's earliest booking that begins after today's start, or today's
     * start when there is none or it falls past the window.
     */
    private Long findNextBookingTime() {
        Long now = AppUtils.getTodayStartMillis();
        if (myBookings == null || myBookings.size() == 0) {
            return now;
        }

        Long nextBookingTime = Long.MAX_VALUE;
        for (Booking booking : myBookings) {
            if (booking.getStartTime() < nextBookingTime && booking.getStartTime() > now) {
                nextBookingTime = booking.getStartTime();
            }
        }

        // A booking after the window's last day falls outside it, and so does the sentinel
        // Long.MAX_VALUE when no booking starts after today. In both cases today is used.
        if (nextBookingTime >= weekEnd + 86400000L) {
            return now;
        }
        return nextBookingTime;
    }

    private void loadBookings() {
        progressLayout.setVisibility(View.VISIBLE);

        // The end passed is one day past weekEnd, so bookings on the window's last day are
        // included.
        CoachBookingApi.getInstance().getNearestCoach(gymId, weekStart, weekEnd + 86400000L, getActivity(), new NearestCoachCallback() {
            @Override
            public void onError(ResultStatus resultStatus) {
                progressLayout.setVisibility(View.GONE);
                // The two codes for having no booking or no personal coach are expected cases and
                // show no error before the fallback.
                if (resultStatus.getCode() != ResultStatus.ResultCode.DAY_DATA_NOT_BOOK && resultStatus.getCode() != ResultStatus.ResultCode.DAY_DATA_MY_COACH_NOT_EXIST) {
                    AppUtils.showError(getActivity(), resultStatus);
                }
                loadCoach();
            }

            @Override
            public void onNearestCoach(ArrayList<Booking> bookings, Coach myCoach) {
                // The server chooses the coach here, and its bookings for the window arrive with
                // it.
                coach = myCoach;
                coachBookings = bookings;
                refreshCoachInfo();
                updateDateRange();
                sortBookings(coachBookings);
                // myBookings must be rebuilt before findNextBookingTime, which reads it.
                filterMyCoachBookings();
                Long nextBookingTime = findNextBookingTime();
                // Opens on the day of the next own booking. For example, a start at weekStart plus
                // 9.3 days gives index 9, and since that is at least seven days, the second week
                // is shown.
                selectedDayIndex = (int) ((nextBookingTime - weekStart) / 86400000);
                twoWeeksAhead = nextBookingTime >= weekStart + 7 * 86400000;
                if (twoWeeksAhead) {
                    showingNextWeek = true;
                    showingCurrentWeek = false;
                    startDateText = AppUtils.formatMonthDay(weekStart + 86400000 * 7);
                    endDateText = AppUtils.formatMonthDay(weekEnd);
                    updateDateRange();
                }
                // Redrawing the date grid after twoWeeksAhead is set makes its cells shift to days
                // 7 to 13.
                refreshDateAdapter();
                loadDay(selectedDayIndex);
                progressLayout.setVisibility(View.GONE);
                updateRemainCounts();
            }
        });
    }

    /**
     * Skips all work when the fragment has no live activity; otherwise it fills the
     * remaining-lesson and remaining-money lines.
     */
    private void updateRemainCounts() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        RunningDataCache runningDataCache = RunningDataCache.getInstance(activity, null);
        ArrayList<MemberCard> memberCards = runningDataCache.getMemberCards(activity);
        int lessons = 0, money = 0;
        // Without cached cards, both counts stay zero and both lines hide until the refresh
        // returns.
        if (memberCards != null) {
            lessons = countRemainLessons(memberCards);
            money = countRemainMoney(memberCards);
        }
        showRemainCounts(lessons, money);
        // The cached cards show first; the fetched ones then carry a booking's or a cancel's change.
        runningDataCache.refreshMemberCards(activity, new RunningDataCache.MemberCardCallback() {
            @Override
            public void onLoaded(ArrayList<MemberCard> cards) {
                if (getActivity() != null) showRemainCounts(countRemainLessons(cards), countRemainMoney(cards));
            }
        });
    }

    private void findCoachViews() {
        coachHead = rootView.findViewById(R.id.fragment_my_coach_head);
        coachName = rootView.findViewById(R.id.fragment_my_coach_name);
        coachFlag = rootView.findViewById(R.id.fragment_my_coach_flag);
        coachTitle = rootView.findViewById(R.id.fragment_my_coach_title);
        selectOtherCoachArea = rootView.findViewById(R.id.rl_select_other_coach_click_area);
    }

    private void findDateViews() {
        leftDateButton = rootView.findViewById(R.id.rl_left_my_coach_date);
        datesText = rootView.findViewById(R.id.tv_my_coach_dates);
        rightDateButton = rootView.findViewById(R.id.rl_right_my_coach_date);
        calendarGrid = rootView.findViewById(R.id.gv_my_coach_calendar);
        // The adapters are created and attached here, so views must be bound before any redraw is
        // requested.
        refreshDateAdapter();
    }

    private void findTimeViews() {
        viewingDateText = rootView.findViewById(R.id.my_coach_viewing_date_txt);
        timesGrid = rootView.findViewById(R.id.gv_my_coach_times);
        groupLessonBookButton = rootView.findViewById(R.id.btn_group_lesson_book);
        refreshTimeAdapter();
    }

    private void findRemainViews() {
        remainLessonText = rootView.findViewById(R.id.my_coach_course_remain_text);
        remainMoneyText = rootView.findViewById(R.id.my_coach_course_remain_money_text);
    }

    private void setSelectCoachListener() {
        selectOtherCoachArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(getActivity(), SelectOtherCoachActivity.class);
                intent.putExtra("already_select_coach_id", coach.getCoachId());
                // Request code 103 is the one onActivityResult reads the chosen coach back from.
                startActivityForResult(intent, 103);
            }
        });
    }

    private void setLeftDateListener() {
        leftDateButton.setOnClickListener(new PreviousWeekClickListener());
    }

    /**
     * Goes back from the second week to the first, or shows a toast when the first is already
     * shown.
     */
    private class PreviousWeekClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (showingNextWeek) {
                startDateText = AppUtils.formatMonthDay(weekStart);
                // weekEnd minus seven days equals weekStart plus six days, the first week's last
                // day.
                endDateText = AppUtils.formatMonthDay(weekEnd - 86400000 * 7);
                updateDateRange();
                // Going back selects today and loads today's slots, not the day that was last
                // viewed.
                selectedDayIndex = (int) ((AppUtils.getTodayStartMillis() - weekStart) / 86400000);
                showingNextWeek = false;
                showingCurrentWeek = true;
                twoWeeksAhead = false;
                int startIndex;
                startIndex = (int) ((AppUtils.getTodayStartMillis() - weekStart) / 86400000);
                loadDay(startIndex);
                refreshDateAdapter();
            } else {
                AppUtils.showToast(getActivity().getApplicationContext(), R.string.text_no_book_this_week);
            }
        }
    }

    private void setRightDateListener() {
        rightDateButton.setOnClickListener(new NextWeekClickListener());
    }

    /**
     * Moves forward to the second week and opens its first day, index 7; from the second week it
     * only shows a toast.
     */
    private class NextWeekClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (showingCurrentWeek) {
                startDateText = AppUtils.formatMonthDay(weekStart + 86400000 * 7);
                endDateText = AppUtils.formatMonthDay(weekEnd);
                updateDateRange();
                selectedDayIndex = 7;
                showingNextWeek = true;
                showingCurrentWeek = false;
                twoWeeksAhead = true;
                loadDay(7); // first day of the second week
                refreshDateAdapter();
            } else {
                // The toast depends on twoWeeksAhead: one message when the second week is shown,
                // another when it is not.
                AppUtils.showToast(getActivity().getApplicationContext(), twoWeeksAhead ? R.string.text_only_book_two_week : R.string.text_72_hour_book);
            }
        }
    }

    /**
     * Redraws the header for coach, showing the flag only when it matches the cached personal
     * coach.
     */
    private void refreshCoachInfo() {
        // The flag is hidden first, so switching to a different coach clears it.
        coachFlag.setVisibility(View.GONE);
        if (coach != null) {
            cachedCoach = cache.getMyCoach(getActivity());
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                // Load head image
                coachHead.setImageResource(R.mipmap.mei_splash);
                ImageLoader.getInstance().displayDefault(coach.getHeadPath(), coach.getHeadUrl(), activity, coachHead);

                // Load name
                coachName.setText(coach.getName());

                // Load if the coach is the personal coach
                if (cachedCoach != null && cachedCoach.getCoachId() == coach.getCoachId()) {
                    coachFlag.setVisibility(View.VISIBLE);
                }

                // Load title
                coachTitle.setText(coach.getTitle());
            }
        }
    }

    private void updateDateRange() {
        datesText.setText(startDateText + "-" + endDateText);
    }

    /**
     * Attaches a new adapter on the first call and only redraws on later calls.
     */
    private void refreshDateAdapter() {
        if (dateAdapter == null) {
            dateAdapter = new DateAdapter();
            calendarGrid.setAdapter(dateAdapter);
        } else {
            dateAdapter.notifyDataSetChanged();
        }
    }

    private void refreshTimeAdapter() {
        if (timeAdapter == null) {
            timeAdapter = new TimeSlotAdapter();
            timesGrid.setAdapter(timeAdapter);
        } else {
            timeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refetches the coach's bookings for the whole window, rebuilds the user's subset, then loads
     * the selected day's slots.
     */
    private void loadWeekBookings() {
        if (coach == null || getContext() == null) return;
        progressLayout.setVisibility(View.VISIBLE);

        CoachBookingApi.getInstance().getCoachTime(coach.getCoachId(), weekStart, weekEnd + 86400000L, getContext(), new BookingListCallback() {
            @Override
            public void onError(ResultStatus resultStatus) {
                progressLayout.setVisibility(View.GONE);
                AppUtils.showError(getActivity(), resultStatus);
            }

            @Override
            public void onSuccess(ArrayList<Booking> bookings) {
                coachBookings = bookings;
                sortBookings(coachBookings);
                filterMyCoachBookings();
                // When no day is chosen yet, today's offset from weekStart is used, for example 3
                // on the fourth day of the week.
                if (selectedDayIndex == -1) {
                    selectedDayIndex = (int) ((AppUtils.getTodayStartMillis() - weekStart) / 86400000);
                }
                refreshDateAdapter();
                loadDay(selectedDayIndex);
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Keeps only the bookings whose user id equals the current user's uid, and rebuilds the list
     * each time, so stale entries do not survive.
     */
    private void filterMyCoachBookings() {
        myBookings = new ArrayList<>();
        for (int i = 0; i < coachBookings.size(); i += 1) {
            if (coachBookings.get(i).getUserId() == UserService.getInstance().getCurrentUser(getActivity()).getUid()) {
                myBookings.add(coachBookings.get(i));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 103:
                // Only the header is redrawn here; onResume reloads bookings for any coach with a
                // nonzero id.
                coach = (Coach) data.getSerializableExtra("result_select_coach");
                refreshCoachInfo();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The progress layout is found before anything else, because the loading methods that
        // follow show and hide it.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_coach_my_coach, container, false);
        progressLayout = rootView.findViewById(R.id.my_coach_top_progress);
        bindViews();
        initialize();
        setupListeners();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A coach with id 0 is treated like no coach, so the nearest-coach lookup runs, as it does
        // on the first resume.
        if (coach != null && coach.getCoachId() != 0) {
            loadWeekBookings();
            updateRemainCounts();
        } else {
            loadBookings();
        }
    }
}
