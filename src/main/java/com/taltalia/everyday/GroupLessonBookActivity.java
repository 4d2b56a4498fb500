/*
 * Lets the user browse group lessons one day at a time within the current week or the next week,
 * and book or cancel them. The fields weekStart, weekEnd and selectedDayStart are shared by the
 * methods here. refreshWeek works out the shown week from selectedDayStart and keeps it in range.
 * DayAdapter draws the seven days from weekStart and highlights the selected one. loadLessons
 * fetches that day's lessons into lessons for LessonAdapter. Day taps and week buttons change
 * selectedDayStart, then call refreshWeek before loadLessons. The first fetch happens in onResume,
 * which runs after onCreate and again on every return to the screen.
 */
package com.taltalia.everyday;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.GroupLessonManager;
import com.taltalia.coach.GymRepository;
import com.taltalia.coach.GroupLesson;
import com.taltalia.coach.GroupLessonListCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.StatusCallback;
import com.taltalia.everyday.components.ConfirmLessonTimeDialog;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 团课预约Activity
 */
public class GroupLessonBookActivity extends CommonActionBarActivity {

    //计算一周的开始和结束
    private long weekStart, weekEnd;

    /**
     * Start of the day whose lessons are listed, in epoch milliseconds. It stays 0 when the intent
     * carried no viewing_day_start; then no day cell is highlighted and loadLessons fetches
     * nothing.
     */
    private Long selectedDayStart;
    //viewingDateText 用来显示现正在查看的时间
    private TextView viewingDateText;
    //datesTxt 表示日历中的时间范围
    private TextView datesText;

    private GridView calendarGrid;
    //日历上面左右两边的切换按钮
    private RelativeLayout prevWeekButton, nextWeekButton;

    //团课列表的展示
    private ListView lessonList;

    /**
     * Lessons of the selected day, replaced as a whole by each successful loadLessons. It is null
     * until the first load, and LessonAdapter then reports zero rows.
     */
    private List<GroupLesson> lessons;

    private DayAdapter dayAdapter;
    private LessonAdapter lessonAdapter;

    //请求服务器加载数据的时候显示一个progressbar
    private RelativeLayout progressArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_lesson_book);
        setTitle(R.string.group_lesson_book);

        //要查看的那一天的开始时间
        selectedDayStart = getIntent().getLongExtra("viewing_day_start", 0);

        viewingDateText = findViewById(R.id.group_lesson_viewing_date_txt);
        datesText = findViewById(R.id.tv_group_lesson_dates);
        prevWeekButton = findViewById(R.id.rl_left_group_lesson_date);
        nextWeekButton = findViewById(R.id.rl_right_group_lesson_date);

        calendarGrid = findViewById(R.id.gv_group_lesson_calendar);
        // The adapter must exist before refreshWeek runs, because refreshWeek ends by calling
        // notifyDataSetChanged on it.
        if (dayAdapter == null) {
            dayAdapter = new DayAdapter();
            calendarGrid.setAdapter(dayAdapter);
        }
        //显示日历上的时间
        refreshWeek();
        //绑定日历上左右两边的切换按钮
        bindDateButtons();

        lessonList = findViewById(R.id.lv_group_lessons);
        if (lessonAdapter == null) {
            lessonAdapter = new LessonAdapter();
            lessonList.setAdapter(lessonAdapter);
        }

        progressArea = findViewById(R.id.rl_group_lesson_progress);
        // Hidden until a request is in flight; the request paths show it and their result
        // callbacks hide it again.
        progressArea.setVisibility(View.GONE);
    }

    /**
     * 1）计算出日历应该显示的那一周；
     * 2）必要时修正selectedDayStart；
     * 3）给日历的所有控件赋值；
     * 4）通知日历的控件改变日期；
     * 注意：
     * 无论谁调用这个方法，这个方法本身已经确保了selectedDayStart 符合规则了（比如不能选下一周之后的）
     */
    private void refreshWeek() {

        // Worked example: if the current week starts at W, it runs from W to W + 518400000 (6 ×
        // 86400000, the start of its seventh day). A selected day after that moves the view to W +
        // 604800000 through W + 1123200000. A selected day even later resets to today in the
        // current week. A selected day earlier than W is left as it is.
        long currentWeekStartMillis = AppUtils.getCurrentWeekStartMillis();
        weekStart = currentWeekStartMillis;
        weekEnd = weekStart + 518400000L;//一周开始之后6天
        //选中日期在本周之后，则显示下一周
        if (selectedDayStart > weekEnd) {
            weekStart = weekStart + 604800000L;//7天
            weekEnd = weekEnd + 604800000L;//7天
        }

        //选中日期仍在下一周之后
        if (selectedDayStart > weekEnd) {
            //让选中日期指向今天
            selectedDayStart = AppUtils.getTodayStartMillis();
            //回到本周
            weekStart = currentWeekStartMillis;
            weekEnd = weekStart + 518400000L;
        }

        //显示正在查看的日期
        viewingDateText.setText(AppUtils.formatDateWithWeekday(
                selectedDayStart, this));

        //显示这一周的日期范围
        String dateRange = AppUtils.formatMonthDay(weekStart) + " - "
                + AppUtils.formatMonthDay(weekEnd);
        datesText.setText(dateRange);

        // Redraws all seven day cells, so the day numbers and the highlight follow the new
        // weekStart and selectedDayStart.
        dayAdapter.notifyDataSetChanged();
    }

    /**
     * 绑定日历上左右两边的切换按钮
     */
    private void bindDateButtons() {
        // Only the current and the next week can be shown, so going back works only from the next
        // week. It lands on today, not on the same weekday, and refreshWeek then shows the current
        // week.
        prevWeekButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果正在显示的就是当前星期,则提示
                if (AppUtils.getCurrentWeekStartMillis().equals(weekStart)) {
                    AppUtils.showToast(GroupLessonBookActivity.this, R.string.text_no_book_this_week);
                } else {
                    //选中日期指向今天
                    selectedDayStart = AppUtils.getTodayStartMillis();
                    refreshWeek();
                    loadLessons();
                }
            }
        });

        // Moving forward is allowed only from the current week, and the target is the first day of
        // the next week.
        nextWeekButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //计算出下一周的开始
                Long nextWeekStart = AppUtils.getCurrentWeekStartMillis() + 604800000L;
                if (nextWeekStart.equals(weekStart)) {
                    AppUtils.showToast(GroupLessonBookActivity.this, R.string.text_only_book_two_week);
                } else {
                    //把selectedDayStart指向下一周的开始，refreshWeek会随之显示下一周
                    selectedDayStart = nextWeekStart;
                    refreshWeek();
                    loadLessons();
                }
            }
        });

    }

    /**
     * Draws the shown week's seven day cells. Each cell's day is weekStart plus its position in
     * days, so cell 0 is weekStart and cell 6 is weekEnd. The largest offset, 6 × 86400000, still
     * fits in an int.
     */
    private class DayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // 一周七天
            return 7;
        }

        @Override
        public Object getItem(int position) {
            // Cells are not looked up through the adapter; getView computes each day from
            // weekStart.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A fresh cell is inflated on every call and convertView is ignored. Because of this,
            // every cell starts in the default style, and only the matching cell is restyled
            // below.
            View view = View.inflate(GroupLessonBookActivity.this,
                    R.layout.item_my_coach_date_gv, null);

            TextView dayOfMonthText = view
                    .findViewById(R.id.tv_my_coach_date);
            ImageView noteImage = view
                    .findViewById(R.id.my_coach_record_wed_one_circle);

            //给日历设置数字
            dayOfMonthText.setText(AppUtils.formatDayOfMonth(weekStart + (position * 1000 * 60 * 60 * 24)));

            //设置点击事件
            view.setOnClickListener(new OnClickListener() {
                // The tapped day always lies inside the shown week, so refreshWeek keeps the week
                // and only moves the header date and the highlight.
                @Override
                public void onClick(View v) {
                    //用来更新需要显示的新的一天
                    selectedDayStart = weekStart + (position * 1000 * 60 * 60 * 24);
                    //更新日历控件，因为这里selectedDayStart可能会变
                    refreshWeek();
                    //刷新团课列表
                    loadLessons();
                }
            });

            // Whole days from weekStart to the selected day, by integer division. A selection two
            // days after weekStart gives 2 and highlights cell 2; a selection outside the week, or
            // 0, matches no cell.
            int distanceDays = (int) ((selectedDayStart - weekStart) / (1000 * 60 * 60 * 24));
            if (distanceDays == position) {
                noteImage.setBackgroundResource(R.drawable.free_try_button_background_selector);
                dayOfMonthText.setTextColor(AppUtils.getColor(R.color.white, GroupLessonBookActivity.this));
            }

            return view;
        }
    }

    /**
     * Lists the selected day's lessons from the lessons field and reuses row views through
     * convertView. getView sets every view in the row again, so a reused row keeps nothing of its
     * previous lesson.
     */
    private class LessonAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            if (lessons == null) {
                return 0;
            }

            return lessons.size();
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
            if (convertView == null) {
                //如果convertView为空,则用inflate的方式来拿到一个convertView
                convertView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.group_lessons_list_element, parent, false);
            }

            //找到对应View
            CircularImageView coachHead = convertView.findViewById(R.id.civ_group_lesson_coach_head);
            TextView coachName = convertView.findViewById(R.id.tv_group_lesson_coach_name);
            TextView lessonName = convertView.findViewById(R.id.tv_group_lesson_name);
            TextView startTime = convertView.findViewById(R.id.tv_group_lesson_time);
            TextView bookCount = convertView.findViewById(R.id.tv_group_lesson_book_count);
            TextView minBook = convertView.findViewById(R.id.tv_group_lesson_min_book);
            Button reserveButton = convertView.findViewById(R.id.btn_group_lesson_reserve);
            //根据position拿到相应的数据,显示在View上
            GroupLesson lesson = lessons.get(position);
            ImageLoader.getInstance().displayDefault(lesson.getCheadPath(), lesson.getChead() + AppUtils.getThumbnailUrlSuffix(GroupLessonBookActivity.this),
                    GroupLessonBookActivity.this, coachHead);

            coachName.setText(lesson.getCoachName());
            lessonName.setText(lesson.getLessonTypeOnlineName());
            String startTimeString = AppUtils.formatDateTimeCn(lesson.getStartTime());
            String endTimeString = AppUtils.formatHourMinute(lesson.getEndTime());
            startTime.setText(startTimeString + " ~ " + endTimeString);

            // Booked count over capacity: a stuCount of 5 and a maxBook of 20 give 5/20, which is
            // placed into a localized format string.
            String bookCountString = lesson.getStuCount() + "/" + lesson.getMaxBook();
            bookCount.setText(String.format(getResources().
                    getString(R.string.group_lesson_book_count), bookCountString));

            String minBookString = "" + lesson.getMinBook();
            minBook.setText(String.format(getResources().
                    getString(R.string.group_lesson_min_book), minBookString));

            // Rebound on every getView, because a reused row's button still carries the previous
            // lesson's look and click listener.
            bindReserveButton(reserveButton, lesson);

            return convertView;
        }

        /**
         * Sets the button's look and text from getIsBooked and attaches a click that opens a
         * confirmation dialog. Confirming calls cancelGroupLesson when the lesson is booked and
         * reserveGroupLesson otherwise. The same dialog object is reused to report a failure, and
         * a success reloads the day's lessons so the row shows the updated state.
         */
        private void bindReserveButton(Button button, final GroupLesson lesson) {
            //如果这节团课我已经约过了（我已经是这节团课的学员了），就显示：取消预约，否则显示预约
            if (lesson.getIsBooked() > 0){
                button.setBackgroundResource(R.drawable.radius_4dp_btn_selector_yellow);
                button.setText(R.string.cancel_lesson);
            }else{
                button.setBackgroundResource(R.drawable.radius_4dp_btn_selector_main_color);
                button.setText(R.string.group_lesson_book);
            }

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ConfirmLessonTimeDialog dialog = new ConfirmLessonTimeDialog(
                            GroupLessonBookActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar
                    );
                    // create() is called explicitly only on Lollipop and later; on older versions
                    // show() creates the dialog itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dialog.create();
                    }
                    dialog.show();
                    // The text and styling are applied after show(). The wording follows the
                    // booking state at the moment of the tap.
                    dialog.setLessonTimeText(lesson.getIsBooked() > 0 ? "确认取消" : "确认预约");
                    dialog.getWindow().setBackgroundDrawableResource(
                            R.drawable.radius_13dp_dialog_bg_white
                    );
                    dialog.getLessonTimeText().setTextSize(17);

                    dialog.getConfirmText().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The progress area is shown while the request runs. The dialog is
                            // dismissed now and shown again only if the request fails.
                            progressArea.setVisibility(View.VISIBLE);
                            dialog.dismiss();

                            // The booking state is read again at confirm time, from the same
                            // lesson object the row was bound with.
                            if(lesson.getIsBooked()>0){//已经预定了的，执行取消预定
                                GroupLessonManager.getInstance().cancelGroupLesson(
                                        lesson.getId(),
                                        lesson.getGid(),
                                        lesson.getCtid(),
                                        GroupLessonBookActivity.this,
                                        new StatusCallback() {
                                            @Override
                                            public void onError(ResultStatus error) {
                                                // On failure the dialog becomes a notice: its
                                                // confirm button is hidden, and the relabelled
                                                // cancel button only dismisses it.
                                                dialog.getConfirmText().setVisibility(View.GONE);
                                                dialog.getCancelText()
                                                        .setText(R.string.text_dialog_confirm);
                                                progressArea.setVisibility(View.GONE);

                                                // Each known error code gets its own message, and
                                                // any other code falls back to the generic
                                                // cancellation failure text.
                                                switch (error.getCode()) {
                                                    case DAY_DATA_MODIFY_LESSON_FORBIDDEN:
                                                        dialog.setLessonTimeText(R.string.reserve_cancel_fail_two_hour);
                                                        break;
                                                    case DAY_DATA_ALREADY_ADD_LESSON:
                                                        dialog.setLessonTimeText(R.string.reserve_cancel_fail_with_lesson_record);
                                                        break;
                                                    default:
                                                        dialog.setLessonTimeText(R.string.reserve_cancel_fail_notify);
                                                        break;
                                                }
                                                dialog.show();
                                            }

                                            @Override
                                            public void onSuccess(String message) {
                                                // The progress area stays visible until the reload's
                                                // callback hides it, and the list is then redrawn
                                                // from the fresh data.
                                                loadLessons();
                                            }
                                        }
                                );
                            }else{//没有预定的，执行预定
                                GroupLessonManager.getInstance().reserveGroupLesson(
                                        lesson.getId(),
                                        lesson.getGid(),
                                        GroupLessonBookActivity.this,
                                        new StatusCallback() {
                                            @Override
                                            public void onError(ResultStatus error) {
                                                dialog.getConfirmText().setVisibility(
                                                        View.GONE);
                                                dialog.getCancelText()
                                                        .setText(R.string.text_dialog_confirm);
                                                progressArea.setVisibility(View.GONE);

                                                // Follows the same pattern as cancellation, with
                                                // messages specific to reservation and a generic
                                                // reservation failure as the default.
                                                switch (error.getCode()) {
                                                    case DAY_DATA_BOOK_TIME_TOO_MANY:
                                                        dialog.setLessonTimeText(R.string.reserve_fail_not_reserve_many);
                                                        break;
                                                    case DAY_DATA_NO_MEMBER_CARD:
                                                        dialog.setLessonTimeText(R.string.no_card_to_pay);
                                                        break;
                                                    case DAY_DATA_BOOK_TIME_ALREADY_HOLDING:
                                                        dialog.setLessonTimeText(R.string.group_lesson_full);
                                                        break;
                                                    case DAY_DATA_TWO_HOUR_NOT_BOOK:
                                                        dialog.setLessonTimeText(R.string.err_book_group_lesson_in_two_hour);
                                                        break;
                                                    case DAY_DATA_ALREADY_ADD_LESSON:
                                                        dialog.setLessonTimeText(R.string.err_book_group_lesson_with_record);
                                                        break;
                                                    default:
                                                        dialog.setLessonTimeText(R.string.reserve_fail_notify);
                                                        break;
                                                }
                                                dialog.show();
                                            }

                                            @Override
                                            public void onSuccess(String message) {
                                                loadLessons();
                                            }

                                        }
                                );
                            }
                        }
                    });
                    // Closes the dialog both before confirming and after a failure notice, when
                    // this button carries the confirm label.
                    dialog.getCancelText().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * 刷新团课列表
     */
    private void loadLessons() {
        // Skipped while selectedDayStart is 0 or negative, for example when the screen was opened
        // without viewing_day_start.
        if (selectedDayStart > 0) {
            progressArea.setVisibility(View.VISIBLE);
            // Requests one day of lessons for the user's current gym. A day starting at T covers T
            // to T + 86400000.
            GroupLessonManager.getInstance().getGroupLessons(
                    selectedDayStart,
                    selectedDayStart + (1000 * 60 * 60 * 24),
                    GymRepository.getInstance().getCurrentGymId(this),
                    this,
                    new GroupLessonListCallback() {
                        @Override
                        public void onError(ResultStatus failure) {
                            progressArea.setVisibility(View.GONE);
                            AppUtils.showError(GroupLessonBookActivity.this, failure);
                        }

                        @Override
                        public void onGroupLessonList(ArrayList<GroupLesson> lessonList) {
                            progressArea.setVisibility(View.GONE);
                            // The list is replaced rather than merged, so rows from the previously
                            // viewed day disappear.
                            lessons = lessonList;
                            lessonAdapter.notifyDataSetChanged();
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        //返回界面时刷新团课
        super.onResume();
        // Also performs the first load, since onCreate never calls loadLessons. Returning from
        // another screen refreshes the booking states.
        loadLessons();
    }
}
