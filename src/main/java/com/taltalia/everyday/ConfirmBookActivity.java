/*
 * Shows a confirmation screen for booking a coach in the time slot passed in the launching intent,
 * and lets the user choose which member card pays for it. onCreate reads the extras, finds the
 * views and writes the formatted slot into the notice, wires the clicks, then asks
 * MemberCardModule for the cards usable with this coach and gym. The fetched cards fill the list
 * through the inner adapter, and a row tap stores its position in selectedIndex, which the adapter
 * reads to draw the selection mark. Confirm checks that a card exists at that index and that the
 * slot has not started, then calls reserveCoachWithCard. Every outcome hides the confirm button,
 * turns cancel into a close button and shows a message.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.coach.BookingListCallback;
import com.taltalia.coach.Booking;
import com.taltalia.coach.CoachBookingApi;
import com.taltalia.coach.GymRepository;
import com.taltalia.coach.MemberCard;
import com.taltalia.coach.MemberCardModule;
import com.taltalia.coach.PlanListCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;

/**
 * 预约确认
 */

public class ConfirmBookActivity extends AppCompatActivity {

    // initialize views,start
    private Button confirmButton;
    private Button cancelButton;
    private View progressView;
    private TextView notificationView;
    private TextView noMemberCardNotify;
    private ListView memberCardList;
    private MemberCardAdapter memberCardAdapter;
    // initialize views,end

    private ArrayList<MemberCard> memberCards;// 会员卡数据
    /**
     * Starts at 0, so the first card is preselected. The adapter compares it with each row
     * position, and confirmBooking checks it against the list size before using it.
     */
    private int selectedIndex;// 选中的会员卡index

    private int coachId;// 教练ID
    /**
     * Compared directly with AppUtils.getCurrentTimeMillis() in confirmBooking, and formatted into
     * the notice by showBookedTime.
     */
    private long startTime; // 预约开始时间
    private long endTime;// 预约结束时间


    /**
     * A missing extra leaves the times at 0 and coachId at -1. A start time of 0 is never after
     * the current time, so confirmBooking stops at its past-time check.
     */
    private void loadIntentExtras() {
        Intent intent = getIntent();
        startTime = intent.getLongExtra("order_my_coach_start_time", 0);
        endTime = intent.getLongExtra("order_my_coach_end_time", 0);
        coachId = intent.getIntExtra("book_coach_id", -1);
    }

    // 设置提示信息
    private void setNotificationText(int text) {
        if (notificationView != null) {
            notificationView.setText(text);
        }
    }

    /**
     * Overload used by showBookedTime for the styled two-line notice; like the int version, it
     * skips a null view.
     */
    private void setNotificationText(SpannableString text) {
        if (notificationView != null) {
            notificationView.setText(text);
        }
    }

    /**
     * showBookedTime runs right after notificationView is found, because it writes into that view.
     * The list is empty at first, since memberCards stays null until loadMemberCards gets a reply.
     */
    private void initViews() {
        confirmButton = findViewById(R.id.btn_confirm);
        cancelButton = findViewById(R.id.btn_cancel);
        notificationView = findViewById(R.id.confirm_notification);
        showBookedTime();
        noMemberCardNotify = findViewById(R.id.no_valid_member_card_notify);
        noMemberCardNotify.setVisibility(View.GONE);
        memberCardList = findViewById(R.id.valid_member_card_list);
        memberCardAdapter = new MemberCardAdapter();
        memberCardList.setAdapter(memberCardAdapter);
        progressView = findViewById(R.id.confirm_progress_par);
    }


    /**
     * Reads the activity's memberCards and selectedIndex directly, so every change to either needs
     * notifyDataSetChanged. getItem and getItemId return fixed placeholders; the click listener
     * works only with the position.
     */
    private class MemberCardAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (memberCards == null) return 0;
            return memberCards.size();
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
            // Reuses recycled rows. Inflating with the parent and false gives the row layout
            // params without attaching it.
            if (convertView == null) {
                Context context = getApplicationContext();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_available_member_card, parent, false);
            }
            ImageView imgChoose = convertView.findViewById(R.id.iv_member_card_select);
            TextView textName = convertView.findViewById(R.id.tv_member_card_name);
            TextView textLesson = convertView.findViewById(R.id.tv_lesson_cost);
            TextView textRemain = convertView.findViewById(R.id.tv_remain);
            // Each row sets its mark in both branches, so a recycled row never keeps the mark of
            // the row it showed before.
            if (selectedIndex == position) {
                imgChoose.setBackgroundResource(R.mipmap.selected_mark);
            } else {
                imgChoose.setBackgroundResource(R.drawable.gray_circle_1px);
            }
            MemberCard mem = memberCards.get(position);
            textName.setText(mem.getName());
            int type = mem.getType();
            // 这些类型的卡余额按整数显示,不显示课时价格
            if (type == 0 || type == 5 || type == 1 || type == 3) {
                textLesson.setVisibility(View.GONE);
                // The format specifier is appended to the localized label, so the label itself
                // holds no placeholder.
                String unit = getString(R.string.text_card_remain) + "%d";
                textRemain.setText(String.format(unit, mem.getRemain()));
            } else {
                textLesson.setVisibility(View.VISIBLE);
                textLesson.setText(String.format(getString(R.string.text_coach_price), mem.getCost() / 100.00));
                String unit = getString(R.string.text_card_remain) + "%.02f";
                textRemain.setText(String.format(unit, mem.getRemain() / 100.00));
            }
            return convertView;
        }
    }


    /**
     * Called after every final outcome, turning cancel into the only remaining button with its new
     * text and background.
     */
    private void setCancelButtonText(int text) {
        if (cancelButton != null) {
            cancelButton.setText(text);
            cancelButton.setBackgroundResource(R.drawable.radius_8dp_bottom_btn_selector);
        }
    }


    /**
     * Builds a two-line notice: a bold first line with the start-end range filled into the
     * template, then the date and weekday at 80% size. The spans meet at main.length(), and sub
     * begins with the newline, so the newline falls in the smaller span.
     */
    private void showBookedTime() {
        String main = String.format(getString(R.string.text_confirm_booked), AppUtils.formatHourMinute(startTime) + "-" + AppUtils.formatHourMinute(endTime));
        String sub = "\n" + AppUtils.formatDateCn(startTime) + " " + AppUtils.getWeekDayName(getBaseContext(), startTime);
        String all = main + sub;
        SpannableString ss = new SpannableString(all);
        StyleSpan ssp = new StyleSpan(Typeface.BOLD);
        ss.setSpan(ssp, 0, main.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置尺寸
        RelativeSizeSpan rsp = new RelativeSizeSpan(0.80f);
        ss.setSpan(rsp, main.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setNotificationText(ss);
    }

    private void setConfirmButtonVisibility(int visibility) {
        if (confirmButton != null) {
            confirmButton.setVisibility(visibility);
        }
    }


    // listeners ,start
    private void bindListeners() {
        confirmButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmBooking();
                    }
                }
        );
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCancelClick();
                    }
                }
        );

        // Selecting a row only records the index and redraws the marks; nothing is sent until
        // confirm is pressed.
        memberCardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                selectedIndex = position;
                memberCardAdapter.notifyDataSetChanged();
            }
        });


    }

    private void setProgressVisibility(int visibility) {
        if (progressView != null) {
            progressView.setVisibility(visibility);
        }
    }

    /**
     * The progress view stays visible until one of the callbacks hides it. endTime, not startTime,
     * is passed with the coach and gym ids.
     */
    private void loadMemberCards() {
        progressView.setVisibility(View.VISIBLE);
        int gymId = GymRepository.getInstance().getCurrentGymId(this);
        MemberCardModule.getInstance().fetchCoachPrices(coachId, gymId, endTime, this, new PlanListCallback() {
            @Override
            public void onError(ResultStatus status) {
                // Only this result code shows a notice; for any other error the progress hides and
                // the list stays empty with the notice still hidden.
                progressView.setVisibility(View.GONE);
                if (status.getCode() == ResultStatus.ResultCode.DAY_DATA_EXPIRED_USABLE_CARD_EXIST) {
                    noMemberCardNotify.setText(R.string.expired_not_over_card_exist);
                    noMemberCardNotify.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlanList(ArrayList<MemberCard> planList) {
                // The reply can arrive after the activity has begun finishing; returning here
                // leaves its views untouched.
                if (isFinishing()) {
                    return;
                }
                memberCards = planList;
                // The sort runs before the adapter is notified, so rows are drawn after sorting
                // and selectedIndex refers to positions in that drawn order.
                RunningDataCache.getInstance(getBaseContext(), null).sortMemberCards(memberCards);
                memberCardAdapter.notifyDataSetChanged();
                if (memberCards.size() == 0) {
                    noMemberCardNotify.setText(R.string.no_valid_member_card_notify);
                    noMemberCardNotify.setVisibility(View.VISIBLE);
                } else {
                    noMemberCardNotify.setVisibility(View.GONE);
                }
                progressView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * The list is disabled first so the chosen card cannot change while the request runs; no path
     * here enables it again.
     */
    private void confirmBooking() {
        memberCardList.setEnabled(false);
        // Also covers an empty list: size 0 is not greater than index 0, so the no-card message
        // shows and nothing is sent.
        if (memberCards == null || memberCards.size() <= selectedIndex) {
            setConfirmButtonVisibility(View.GONE);
            setCancelButtonText(R.string.text_book_time_confirm);
            setNotificationText(R.string.no_member_card_no_book);
            return;
        }
        setProgressVisibility(View.VISIBLE);
        // A slot whose start has already passed is refused locally before any request, with the
        // same final button state as the other outcomes.
        if (startTime <= AppUtils.getCurrentTimeMillis()) {
            setProgressVisibility(View.GONE);
            setNotificationText(R.string.text_book_time_of_before);
            setConfirmButtonVisibility(View.GONE);
            setCancelButtonText(R.string.text_book_time_confirm);
            return;
        }
        int gymId = GymRepository.getInstance().getCurrentGymId(this);
        // The id of the card at selectedIndex identifies the card to pay with; the start and end
        // times are passed boxed as Long.
        CoachBookingApi.getInstance().reserveCoachWithCard(gymId, coachId, memberCards.get(selectedIndex).getId(), -1, Long.valueOf(startTime), Long.valueOf(endTime), null, this, new BookingListCallback() {
            @Override
            public void onError(ResultStatus status) {
                setConfirmButtonVisibility(View.GONE);
                setProgressVisibility(View.GONE);
                setCancelButtonText(R.string.text_book_time_confirm);
                // Known result codes get their own messages; any other code falls to the generic
                // failure text.
                switch (status.getCode()) {
                    case DAY_DATA_NO_LESSON:
                        setNotificationText(R.string.text_student_no_lesson);
                        break;
                    case DAY_DATA_TWO_HOUR_NOT_BOOK:
                        setNotificationText(R.string.text_two_hour_not_book);
                        break;
                    case DAY_DATA_BOOK_TIME_TOO_MANY:
                        setNotificationText(R.string.reserve_fail_not_reserve_many);
                        break;
                    case DAY_DATA_TOO_LATER_FORBIDDEN:
                        setNotificationText(R.string.text_72_hour_book);
                        break;
                    case DAY_DATA_BOOK_TIME_ALREADY_HOLDING:
                        setNotificationText(R.string.text_book_time_already_holding);
                        break;
                    case DAY_DATA_CID_NOT_EXIST:
                        setNotificationText(R.string.text_try_cid_not_exist);
                        break;
                    default:
                        setNotificationText(R.string.reserve_fail_notify);
                        break;
                }
            }

            @Override
            public void onSuccess(ArrayList<Booking> bookings) {
                setProgressVisibility(View.GONE);
                setConfirmButtonVisibility(View.GONE);
                setCancelButtonText(R.string.text_book_time_confirm);
                setNotificationText(R.string.order_my_coach_success_notify);
            }
        });
    }

    private void onCancelClick() {
        finish();
    }
    // listeners ,end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_book);
        loadIntentExtras();
        initViews();
        bindListeners();
        loadMemberCards();
    }
}
