/*
 * Shows the user's daily water intake: today's total with a row of cups and a sliding marker, plus
 * one bar per weekday for a week the user can page back through, up to ten weeks. onCreate binds
 * views, sets the current week range, loads today's record and the week's records, draws the bars,
 * then fills today's views and wires the click handlers. That order matters because each step
 * reads state set by the one before. The add and reset buttons change the shared todayRecord and
 * currentAmount and send the new total to WaterRepository. Only while the current week is shown do
 * they also write it into the last entry of records and redraw.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.StatusCallback;
import com.taltalia.coach.WaterRecord;
import com.taltalia.coach.WaterRepository;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class WaterActivity extends CommonActionBarActivity {

    /**
     * Today's running total, kept equal to todayRecord's value. The add button raises it by 200
     * and sends the whole total, not the step, to the repository.
     */
    private int currentAmount;


    private RelativeLayout totalAmountArea;
    private TextView totalAmountText;
    private RelativeLayout leftArea;
    private TextView monthText;
    private RelativeLayout rightArea;
    private ImageView addButtonImage;
    private ImageView indicatorImage;
    private ImageView cupImage1, cupImage2, cupImage3, cupImage4;
    private TextView amountText1, amountText2, amountText3, amountText4;

    /**
     * One bar per weekday, Sunday first, matching the 0 to 6 index from dayOfWeek.
     */
    private View sunBar, monBar, tueBar, wedBar, thuBar, friBar, satBar;
    private GridView dateGrid;
    private WeekAdapter weekAdapter;

    private Button resetButton;

    /**
     * Start of the current week, not of today; nextWeekMillis is one week
     * later.
     */
    private long currentWeekStartMillis, nextWeekMillis;
    /**
     * Week currently shown in the chart; it equals currentWeekStartMillis/nextWeekMillis when on
     * the current week.
     */
    private long rangeStartMillis, rangeEndMillis;
    /**
     * Records of the week in view, sorted by time and rebuilt by loadRecords on every page change.
     */
    private ArrayList<WaterRecord> records;
    /**
     * Today's record, shared by the total text, cups, marker and both buttons; after paging to an
     * older week it still describes today.
     */
    private WaterRecord todayRecord;

    private void initViews() {
        setTitle(R.string.water_detail);
        setBackText(R.string.per_day);

        totalAmountArea = findViewById(R.id.water_total_amount_area);
        totalAmountText = findViewById(R.id.water_total_amount_number);
        leftArea = findViewById(R.id.rl_left_water);
        monthText = findViewById(R.id.tv_water_month);
        rightArea = findViewById(R.id.rl_right_water);
        addButtonImage = findViewById(R.id.iv_add_water);
        indicatorImage = findViewById(R.id.water_amount_indicator_position);
        cupImage1 = findViewById(R.id.iv_image_water_1);
        cupImage2 = findViewById(R.id.iv_image_water_2);
        cupImage3 = findViewById(R.id.iv_image_water_3);
        cupImage4 = findViewById(R.id.iv_image_water_4);
        amountText1 = findViewById(R.id.tv_water_1);
        amountText2 = findViewById(R.id.tv_water_2);
        amountText3 = findViewById(R.id.tv_water_3);
        amountText4 = findViewById(R.id.tv_water_4);
        dateGrid = findViewById(R.id.gv_water_date);
        resetButton = findViewById(R.id.btn_reset_water);

        sunBar = findViewById(R.id.bar_sun);
        monBar = findViewById(R.id.bar_mon);
        tueBar = findViewById(R.id.bar_tue);
        wedBar = findViewById(R.id.bar_wed);
        thuBar = findViewById(R.id.bar_thr);
        friBar = findViewById(R.id.bar_fri);
        satBar = findViewById(R.id.bar_sat);

    }

    /**
     * Sizes and colors one weekday bar from records.get(index). Height is 14 dp per 200 of value,
     * so 600 gives 42 dp, and zero gives no height at all.
     */
    private void drawBar(int index, View bar) {
        ViewGroup.LayoutParams lp = bar.getLayoutParams();
        int value = records.get(index).getValue();
        lp.height = value == 0 ? 0 : (int) (value * AppUtils.dpToPx(14, this.getBaseContext()) / 200);
        int color;
        // Color bands, traced: 1 to 400 is nearly-no; 401 to 800, and zero or below, is
        // not-enough; 801 to 1200 is about-enough; above 1200 is enough. For example, 1000 passes
        // this test, fails the 800 test, is not above 1200, and so gets about-enough.
        if (value <= 0 || value > 400) {
            if (value <= 800) {
                color = AppUtils.getColor(R.color.water_not_enough_color, getBaseContext());
            } else if (value > 1200) {
                color = AppUtils.getColor(R.color.water_enough_color, getBaseContext());
            } else {
                color = AppUtils.getColor(R.color.water_about_enough_color, getBaseContext());
            }
        } else {
            color = AppUtils.getColor(R.color.water_nearly_no_color, getBaseContext());
        }
        bar.setBackgroundColor(color);
        bar.setLayoutParams(lp);
    }

    /**
     * Orders records by timestamp, comparing whole seconds, so differences under a second count as
     * equal. A null list is left alone.
     */
    private void sortRecords(ArrayList<WaterRecord> records) {
        if (records != null) {
            Collections.sort(records, new Comparator<WaterRecord>() {
                public int compare(WaterRecord o1, WaterRecord o2) {
                    return (int) (o1.getTimestamp() / 1000 - o2.getTimestamp() / 1000);
                }
            });
        }
    }

    private void initDates() {
        currentWeekStartMillis = AppUtils.getCurrentWeekStartMillis();
        // One week in milliseconds is 604,800,000, small enough for int arithmetic before it is
        // added to the long.
        nextWeekMillis = currentWeekStartMillis + 7 * 24 * 3600 * 1000;

        rangeStartMillis = currentWeekStartMillis;
        rangeEndMillis = nextWeekMillis;

        // Both loads must run before drawBars, which reads records.
        loadTodayRecord();
        loadRecords();

        drawBars();
    }

    /**
     * Fills today's total text, the month label, the cups and the marker from todayRecord, then
     * creates the weekday-date adapter. The paging handlers call notifyDataSetChanged on that
     * adapter, so it must exist before any click.
     */
    private void updateTodayViews() {
        totalAmountText.setText(String.format(
                getResources().getString(R.string.today_water_amount), Integer.toString(todayRecord.getValue())));
        // The month label starts on the current week, as rangeStartMillis does.
        monthText.setText(AppUtils.formatYearMonth(currentWeekStartMillis));


        currentAmount = todayRecord.getValue();

        updateCupImages(currentAmount);

        updateIndicator();

        weekAdapter = new WeekAdapter();
        dateGrid.setAdapter(weekAdapter);
    }

    private void bindListeners() {
        // Tapping the total area flips its selected state and shows or hides the detail area found
        // inside it.
        if (totalAmountArea != null) {
            totalAmountArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSelected = v.isSelected();
                    isSelected = !isSelected;
                    v.setSelected(isSelected);
                    View view = v.findViewById(R.id.water_amount_detail_area);
                    if (view != null) {
                        view.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }

        leftArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("[WaterActivity:]", "onClick: ");
                // step back one week, at most ten weeks before the current one
                if (rangeStartMillis > currentWeekStartMillis - 10L * 7 * 24 * 3600 * 1000) {
                    // Start and end move together, so the range always spans seven days. After ten
                    // steps back, rangeStartMillis equals the lower limit, the test above fails,
                    // and further clicks do nothing.
                    rangeStartMillis -= 7 * 24 * 3600 * 1000;
                    rangeEndMillis -= 7 * 24 * 3600 * 1000;

                    // The month label is formatted from the start of the week in view.
                    monthText.setText(AppUtils.formatYearMonth(rangeStartMillis));

                    // Reload, redraw and refresh the date cells so the bars and dates match the
                    // new range.
                    loadRecords();
                    drawBars();

                    weekAdapter.notifyDataSetChanged();
                }
            }
        });

        rightArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paging forward stops at the current week; rangeStartMillis never passes
                // currentWeekStartMillis.
                if (rangeStartMillis < currentWeekStartMillis) {
                    rangeStartMillis += 7 * 24 * 3600 * 1000;
                    rangeEndMillis += 7 * 24 * 3600 * 1000;

                    monthText.setText(AppUtils.formatYearMonth(rangeStartMillis));

                    loadRecords();
                    drawBars();

                    weekAdapter.notifyDataSetChanged();
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores a total of zero for the user. The callbacks only log, and the screen is
                // updated below at once without waiting for them.
                WaterRepository.getInstance().addWater(RunningDataCache.getInstance(getBaseContext(), null)
                        .getUserInfo(getBaseContext()).getUid(), 0, getBaseContext(), new StatusCallback() {
                    @Override
                    public void onSuccess(String s) {
                        Log.d("[WaterActivity:]", "SuccessHandler: reset water success");
                    }

                    @Override
                    public void onError(ResultStatus rs) {
                        Log.d("[WaterActivity:]", "FailureHandler: rest water fail");
                    }
                });
                currentAmount = 0;
                todayRecord.setValue(currentAmount);
                totalAmountText.setText(String.format(
                        getResources().getString(R.string.today_water_amount), Integer.toString(todayRecord.getValue())));
                updateIndicator();
                // Only the current week's list ends with today's entry, so on older weeks the bars
                // are left untouched.
                if (rangeStartMillis == currentWeekStartMillis) {
                    records.get(records.size() - 1).setValue(0);
                    drawBars();
                }
                updateCupImages(todayRecord.getValue());
            }
        });

        addButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Totals stop growing at 3000: from 2800 a click gives 3000, and later clicks send
                // nothing but still repaint the views with the unchanged total.
                if (currentAmount < 3000) {
                    currentAmount += 200;
                    WaterRepository.getInstance().addWater(RunningDataCache.getInstance(getBaseContext(), null)
                            .getUserInfo(getBaseContext()).getUid(), currentAmount, getBaseContext(), new StatusCallback() {
                        @Override
                        public void onSuccess(String s) {
                            Log.d("[WaterActivity:]", "SuccessHandler: add water success");
                        }

                        @Override
                        public void onError(ResultStatus rs) {
                            Log.d("[WaterActivity:]", "FailureHandler: add water fail");
                        }
                    });
                }

                // The cups repaint on every click, including when the 3000 limit blocks the
                // change.
                updateCupImages(currentAmount);

                todayRecord.setValue(currentAmount);
                totalAmountText.setText(String.format(
                        getResources().getString(R.string.today_water_amount), Integer.toString(todayRecord.getValue())));
                updateIndicator();
                if (rangeStartMillis == currentWeekStartMillis) {
                    // The last entry is today's, as loadRecords sets up for the current week.
                    records.get(records.size() - 1).setValue(currentAmount);
                    drawBars();
                }
            }
        });

    }

    /**
     * Takes today's latest stored record, which holds the day's total, or an unsaved zero record
     * when none exists.
     */
    private void loadTodayRecord() {
        ArrayList<WaterRecord> todayList = WaterRepository.getInstance().getWaters(
                AppUtils.getTodayStartMillis(), getBaseContext());
        int userId = RunningDataCache.getInstance(getBaseContext(), null).getUserInfo(getBaseContext()).getUid();

        todayRecord = (todayList.size() == 0) ? new WaterRecord(userId, 0, AppUtils.getTodayStartMillis()) : todayList.get(todayList.size() - 1);
    }

    /**
     * Each filled 400 is one full cup and a leftover 200 a half cup. Each cup's label turns to the
     * main color once that cup holds any water. For example, 1000 gives two full cups, one half
     * cup and three colored labels.
     */
    private void updateCupImages(int amount) {
        // amounts of zero or below show empty cups
        switch (Math.max(amount, 0)) {
            case 0:
                cupImage1.setImageResource(R.mipmap.water_empty_cup);
                cupImage2.setImageResource(R.mipmap.water_empty_cup);
                cupImage3.setImageResource(R.mipmap.water_empty_cup);
                cupImage4.setImageResource(R.mipmap.water_empty_cup);
                amountText1.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                amountText2.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                amountText3.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                amountText4.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                break;
            case 200:
                cupImage1.setImageResource(R.mipmap.water_half_cup);
                cupImage2.setImageResource(R.mipmap.water_empty_cup);
                cupImage3.setImageResource(R.mipmap.water_empty_cup);
                cupImage4.setImageResource(R.mipmap.water_empty_cup);
                amountText1.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText2.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                amountText3.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                amountText4.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                break;
            case 400:
                cupImage1.setImageResource(R.mipmap.water_full_cup);
                cupImage2.setImageResource(R.mipmap.water_empty_cup);
                cupImage3.setImageResource(R.mipmap.water_empty_cup);
                cupImage4.setImageResource(R.mipmap.water_empty_cup);
                amountText1.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText2.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                amountText3.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                amountText4.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                break;
            case 600:
                cupImage1.setImageResource(R.mipmap.water_full_cup);
                cupImage2.setImageResource(R.mipmap.water_half_cup);
                cupImage3.setImageResource(R.mipmap.water_empty_cup);
                cupImage4.setImageResource(R.mipmap.water_empty_cup);
                amountText1.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText2.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText3.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                amountText4.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                break;
            case 800:
                cupImage1.setImageResource(R.mipmap.water_full_cup);
                cupImage2.setImageResource(R.mipmap.water_full_cup);
                cupImage3.setImageResource(R.mipmap.water_empty_cup);
                cupImage4.setImageResource(R.mipmap.water_empty_cup);
                amountText1.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText2.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText3.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                amountText4.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                break;
            case 1000:
                cupImage1.setImageResource(R.mipmap.water_full_cup);
                cupImage2.setImageResource(R.mipmap.water_full_cup);
                cupImage3.setImageResource(R.mipmap.water_half_cup);
                cupImage4.setImageResource(R.mipmap.water_empty_cup);
                amountText1.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText2.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText3.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText4.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                break;
            case 1200:
                cupImage1.setImageResource(R.mipmap.water_full_cup);
                cupImage2.setImageResource(R.mipmap.water_full_cup);
                cupImage3.setImageResource(R.mipmap.water_full_cup);
                cupImage4.setImageResource(R.mipmap.water_empty_cup);
                amountText1.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText2.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText3.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText4.setTextColor(AppUtils.getColor(R.color.water_empty_cup_color, getBaseContext()));
                break;
            case 1400:
                cupImage1.setImageResource(R.mipmap.water_full_cup);
                cupImage2.setImageResource(R.mipmap.water_full_cup);
                cupImage3.setImageResource(R.mipmap.water_full_cup);
                cupImage4.setImageResource(R.mipmap.water_half_cup);
                amountText1.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText2.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText3.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText4.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                break;
            // Reached by every amount above 1400 and by any amount that is not one of the listed
            // multiples of 200.
            default:
                cupImage1.setImageResource(R.mipmap.water_full_cup);
                cupImage2.setImageResource(R.mipmap.water_full_cup);
                cupImage3.setImageResource(R.mipmap.water_full_cup);
                cupImage4.setImageResource(R.mipmap.water_full_cup);
                amountText1.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText2.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText3.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                amountText4.setTextColor(AppUtils.getColor(R.color.main_color, getBaseContext()));
                break;
        }
    }

    /**
     * For the current week, the sorted list always ends with today's latest entry (a zero one
     * stamped at today's start when today has none), so the click handlers can update
     * records.get(size - 1).
     */
    private void loadRecords() {
        records = new ArrayList<>();
        int userId = RunningDataCache.getInstance(getBaseContext(), null).getUserInfo(getBaseContext()).getUid();
        // The current week is read from its start with no end bound; older weeks use the bounded
        // query between start and end.
        if (rangeStartMillis == currentWeekStartMillis) {
            records = WaterRepository.getInstance().getWaters(currentWeekStartMillis, getBaseContext());
            // An empty week still gets today's zero entry, so the click handlers always have a
            // last element to update.
            if (records.size() == 0) {
                records.add(new WaterRecord(userId, 0, AppUtils.getTodayStartMillis()));
            } else {
                // make sure today has an entry at the end of the list
                if (!Objects.equals(records.get(records.size() - 1).getTimestamp(), AppUtils.getTodayStartMillis())) {
                    records.add(new WaterRecord(userId, 0, AppUtils.getTodayStartMillis()));
                }
            }
        } else {
            records = WaterRepository.getInstance().getWatersBetween(rangeStartMillis, rangeEndMillis, getBaseContext());
        }
        // Sorted after any append, so every reader of records sees them in time order.
        sortRecords(records);
    }

    /**
     * Clears all seven bars first, so weekdays without a record show empty, then draws each record
     * on the bar for its weekday. When several records share a weekday, the one later in the
     * sorted list is drawn last and wins.
     */
    private void drawBars() {
        if (records.size() > 0) {
            resetBars();
            for (int i = 0; i < records.size(); i++) {
                View bar;
                int day = dayOfWeek(records.get(i).getTimestamp());
                switch (day) {
                    case 0:
                        bar = sunBar;
                        break;
                    case 1:
                        bar = monBar;
                        break;
                    case 2:
                        bar = tueBar;
                        break;
                    case 3:
                        bar = wedBar;
                        break;
                    case 4:
                        bar = thuBar;
                        break;
                    case 5:
                        bar = friBar;
                        break;
                    case 6:
                        bar = satBar;
                        break;
                    default:
                        continue;
                }
                drawBar(i, bar);
            }
        } else {
            resetBars();
        }
    }

    /**
     * Zero height with a white background stands for no data.
     */
    private void resetBars() {
        View[] bars = new View[]{sunBar, monBar, tueBar, wedBar, thuBar, friBar, satBar};
        for (int i = 0; i < bars.length; i++) {
            ViewGroup.LayoutParams lp = bars[i].getLayoutParams();
            lp.height = 0;
            bars[i].setBackgroundColor(AppUtils.getColor(R.color.white, getBaseContext()));
            bars[i].setLayoutParams(lp);
        }
    }

    /**
     * Slides the marker across the width left after 18 dp of padding on each side, starting 7 dp
     * in. The offset is the amount times that width over 1600, with the amount capped at 1600. For
     * example, with a 1000 px width, 800 puts the marker 500 px past the start.
     */
    private void updateIndicator() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(indicatorImage.getLayoutParams());
        float screenWidth = AppUtils.getScreenWidth(this);
        int areaWidth = (int) (screenWidth - AppUtils.dpToPx(18 + 18, this));
        int start = (int) AppUtils.dpToPx(3 + 4, this);
        int amount = todayRecord.getValue();
        if (amount >= 1600) {
            amount = 1600;
        }
        lp.setMarginStart(start + amount * areaWidth / 1600);
        // The image steps through three levels of today's total: below 400, below 1200 and below
        // 1600. At 1600 or more, the image set earlier is kept.
        if (todayRecord.getValue() < 400) {
            indicatorImage.setImageResource(R.mipmap.body_detail_position_indicator_very_high);
        } else if (todayRecord.getValue() < 1200) {
            indicatorImage.setImageResource(R.mipmap.body_detail_position_indicator_high);
        } else if (todayRecord.getValue() < 1600) {
            indicatorImage.setImageResource(R.mipmap.body_detail_position_indicator_normal);
        }
        indicatorImage.setLayoutParams(lp);
    }

    // index of the bar for a timestamp: shifted back one day, Saturday maps to 0
    public int dayOfWeek(Long timeStamp) {
        Calendar cal = Calendar.getInstance();
        // Calendar numbers Sunday 1 to Saturday 7. After the one-day shift, a Sunday timestamp
        // reads 7 and maps to 0 (sunBar), and a Monday reads 1 (monBar), so each record lands on
        // its own weekday's bar.
        long millis = timeStamp - 24 * 60 * 60 * 1000;
        cal.setTimeInMillis(millis);
        int ret = cal.get(Calendar.DAY_OF_WEEK);
        return ret == 7 ? 0 : ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water);

        // initViews must come first, since initDates draws bars into the views it finds.
        initViews();
        initDates();
        updateTodayViews();
        bindListeners();
    }

    /**
     * Seven date cells, one per weekday from rangeStartMillis. They read the range each time they
     * are drawn, so notifyDataSetChanged after paging relabels them.
     */
    private class WeekAdapter extends BaseAdapter {

        private int[] weekDayNames = new int[]{R.string.str_week_day_1, R.string.str_week_day_2,
                R.string.str_week_day_3, R.string.str_week_day_4, R.string.str_week_day_5, R.string.str_week_day_6,
                R.string.str_week_day_7};

        @Override
        public int getCount() {
            return 7;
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
            // A new cell is inflated on every call; convertView is not reused.
            convertView = View.inflate(getBaseContext(), R.layout.item_water_date_gv, null);
            TextView textView = convertView.findViewById(R.id.item_water_date_tv);
            textView.setText(String.format(getResources().getString(R.string.item_water_date),
                    getResources().getString(weekDayNames[position]),
                    AppUtils.formatDayOfMonth(rangeStartMillis + position * (24 * 3600 * 1000))));
            return convertView;
        }
    }
}
