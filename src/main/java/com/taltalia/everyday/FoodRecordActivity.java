/*
 * Shows one week of a user's diet records: a seven-day date grid at the top and, below it, four
 * meal sections (breakfast, lunch, snack, dinner), each listing food items with calories and the
 * meal's photos. onCreate first works out the current week and today's offset and loads today's
 * four records into fields, and only then builds the views, calendar and arrow handlers, because
 * each section's first refresh reads those fields. Tapping a day or paging weeks calls loadDay,
 * which reloads all four record fields and refreshes every section. The food and photo adapters
 * read the shared record fields directly in getCount and keep the chosen list, which getView then
 * indexes. Meal type codes 1 breakfast, 2 lunch, 3 dinner and 4 snack link the DietRecordManager
 * queries to the adapter switches.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltalia.coach.DietPhoto;
import com.taltalia.coach.DietRecord;
import com.taltalia.coach.DietRecordManager;
import com.taltalia.coach.ItemCount;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;

/**
 * All the eating records on each day
 * 每日所有饮食记录
 */
public class FoodRecordActivity extends CommonActionBarActivity {

    /**
     * Current View Elements
     */

    private TextView breakfastCaloriesView;
    /**
     * Per-meal calorie totals, written by the matching refresh method each time the day's records
     * are reloaded.
     */
    private TextView lunchCaloriesView;
    private TextView snackCaloriesView;
    private TextView dinnerCaloriesView;

    /**
     * Date switch control
     */
    private RelativeLayout leftDateLayout;
    /**
     * Header that shows the year and month of startTime, updated on every week change.
     */
    private TextView dateText;
    private RelativeLayout rightDateLayout;
    /**
     * Seven-cell grid for the shown week, driven by DateAdapter.
     */
    private GridView calendarGrid;
    private ScrollView scrollView;
    /**
     * Current display time period
     */
    private long startTime;
    private long endTime;
    /**
     * A timeline in a week
     */
    private DateAdapter dateAdapter;
    /**
     * Offset 0 to 6 of the selected day within the week. DateAdapter reads it to highlight a cell,
     * and loadDay adds it to startTime in whole days.
     */
    private int selectedDay;

    /**
     * breakfast
     */
    private LinearLayout breakfastView;
    /**
     * Both lists come from the breakfast section's inflated child view, not from the activity
     * layout.
     */
    private ListView breakfastFoodList;
    private ListView breakfastPhotoList;

    /**
     * Container for adding all meals
     */
    private LinearLayout mealContainer;

    /**
     * Meal View
     */
    private LinearLayout lunchView;
    private LinearLayout dinnerView;
    private LinearLayout snackView;

    /**
     * These lists are found under the breakfast-named ids because every meal inflates the same
     * child_view_food_record layout.
     */
    private ListView dinnerFoodList;
    private ListView dinnerPhotoList;
    private ListView lunchFoodList;
    private ListView lunchPhotoList;
    private ListView snackFoodList;
    private ListView snackPhotoList;

    /**
     * breakfast
     */
    private FoodItemAdapter breakfastFoodAdapter;
    private PhotoAdapter breakfastPhotoAdapter;
    /**
     * Null when no record exists for the selected day; each reader checks for null before calling
     * getItems or getPhotos.
     */
    private DietRecord breakfastRecord;

    /**
     * lunch
     */
    private FoodItemAdapter lunchFoodAdapter;
    private PhotoAdapter lunchPhotoAdapter;
    private DietRecord lunchRecord;

    /**
     * snack
     */
    private FoodItemAdapter snackFoodAdapter;
    private PhotoAdapter snackPhotoAdapter;
    private DietRecord snackRecord;

    /**
     * dinner
     */
    private FoodItemAdapter dinnerFoodAdapter;
    private PhotoAdapter dinnerPhotoAdapter;
    private DietRecord dinnerRecord;


    /**
     * Order matters here: initDates sets startTime, selectedDay and the records before initViews
     * triggers the first refreshes, and setupCalendar needs the dateText that initViews finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_record);
        setTitleText(getString(R.string.food_record));

        initDates();
        initViews();
        setupCalendar();
        setupArrows();
    }

    /**
     * Find all views
     */
    private void initViews() {
        leftDateLayout = (RelativeLayout) findViewById(R.id.rl_left_food_record_date);

        dateText = (TextView) findViewById(R.id.tv_food_record_dates);
        rightDateLayout = (RelativeLayout) findViewById(R.id.rl_right_food_record_date);

        calendarGrid = (GridView) findViewById(R.id.gv_food_record_calendar);

        mealContainer = (LinearLayout) findViewById(R.id.food_record_detail_item_area);

        scrollView = (ScrollView) findViewById(R.id.sv_food_record_content);
        // Starts the page at its top.
        scrollView.smoothScrollTo(0, 0);
        // The call order decides the order of sections in mealContainer: breakfast, lunch, snack,
        // dinner.
        initBreakfast();
        initLunch();
        initSnack();
        initDinner();
    }

    /**
     * Replaces all four record fields with the current user's records for the day that starts at
     * the given millisecond value; any of them may come back null, and the refresh methods treat
     * null as empty.
     */
    private void loadRecords(Long day) {
        RunningDataCache cache = RunningDataCache.getInstance(getBaseContext(), null);
        // The user id scopes every record query below.
        int userId = cache.getUserInfo(getBaseContext()).getUid();

        // meal types: 1 breakfast, 2 lunch, 3 dinner, 4 snack
        breakfastRecord = DietRecordManager.getInstance().getDietRecord(userId, 1, day, getBaseContext());
        // Snack is queried with code 4 and dinner with code 3, so the fetch order here does not
        // follow the code order.
        lunchRecord = DietRecordManager.getInstance().getDietRecord(userId, 2, day, getBaseContext());
        snackRecord = DietRecordManager.getInstance().getDietRecord(userId, 4, day, getBaseContext());
        dinnerRecord = DietRecordManager.getInstance().getDietRecord(userId, 3, day, getBaseContext());
    }

    /**
     * Sets up the current week and loads today's records. It calls loadRecords directly rather
     * than loadDay because the meal views do not exist yet.
     */
    private void initDates() {
        startTime = AppUtils.getCurrentWeekStartMillis();
        // 604800000 ms is 7 × 86400000 ms, so endTime is exactly one week after startTime.
        endTime = startTime + 604800000L;
        // Integer division by one day gives today's offset in the week; for example, if today
        // starts two days after the week start, 172800000 / 86400000 gives 2.
        selectedDay = (int) ((AppUtils.getTodayStartMillis() - AppUtils.getCurrentWeekStartMillis()) / 86400000L);
        loadRecords(AppUtils.getTodayStartMillis());
    }

    /**
     * Set calendar
     */
    private void setupCalendar() {
        // The header shows the month of the week's first day, even when the week crosses into the
        // next month.
        dateText.setText(AppUtils.formatYearMonth(startTime));
        dateAdapter = new DateAdapter();
        calendarGrid.setAdapter(dateAdapter);
    }

    /**
     * Triangle Switch (Button) for Switching Week
     */
    private void setupArrows() {
        // The left arrow moves back one week and selects that week's last day.
        leftDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // allow paging back up to ten weeks before the current week
                if (startTime > AppUtils.getCurrentWeekStartMillis() - 6048000000L) {
                    startTime -= 604800000L;
                    endTime = startTime + 604800000L;
                    // Moving backward lands on the last day (offset 6) of the earlier week.
                    selectedDay = 6;
                    // The grid is redrawn before loadDay so the highlight follows the new
                    // selectedDay.
                    dateAdapter.notifyDataSetChanged();
                    loadDay(selectedDay);
                    dateText.setText(AppUtils.formatYearMonth(startTime));
                }
            }
        });
        // The right arrow moves forward one week but never beyond the current week.
        rightDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // endTime is less than the current week start plus one week only while startTime
                // is before the current week; for example, at one week back endTime equals the
                // current week start, so one more step is allowed.
                if (endTime < AppUtils.getCurrentWeekStartMillis() + 604800000L) {
                    startTime += 604800000L;
                    endTime = startTime + 604800000L;
                    // A forward move selects the first day, except in the current week, where
                    // today is selected instead, using the same offset formula as initDates.
                    selectedDay = 0;
                    if (startTime == AppUtils.getCurrentWeekStartMillis()) {
                        selectedDay = (int) ((AppUtils.getTodayStartMillis() - AppUtils.getCurrentWeekStartMillis()) / 86400000L);
                    }
                    dateAdapter.notifyDataSetChanged();
                    loadDay(selectedDay);
                    dateText.setText(AppUtils.formatYearMonth(startTime));
                }
            }
        });
    }

    /**
     * Both separators are hidden first and then shown only when the record has items (line2) or
     * photos (line3), so a day with no data shows no stray divider. The two lists take the given
     * visibility unconditionally.
     */
    private void setBreakfastVisibility(int visibility) {
        breakfastView.findViewById(R.id.line2).setVisibility(View.GONE);
        if (breakfastRecord != null && breakfastRecord.getItems().size() > 0) {
            breakfastView.findViewById(R.id.line2).setVisibility(visibility);
        }
        breakfastView.findViewById(R.id.line3).setVisibility(View.GONE);
        if (breakfastRecord != null && breakfastRecord.getPhotos().size() > 0) {
            breakfastView.findViewById(R.id.line3).setVisibility(visibility);
        }

        breakfastFoodList.setVisibility(visibility);
        breakfastPhotoList.setVisibility(visibility);
    }

    /**
     * Current meal items and pictures
     */
    private void initBreakfast() {
        // Inflated without a parent and then attached to mealContainer below, so the section's
        // place comes from the order of addView calls.
        breakfastView = (LinearLayout) ViewGroup.inflate(getBaseContext(), R.layout.child_view_food_record, null);
        breakfastFoodList = (ListView) breakfastView.findViewById(R.id.lv_breakfast_food);
        breakfastPhotoList = (ListView) breakfastView.findViewById(R.id.lv_breakfast_food_photo);
        breakfastCaloriesView = (TextView) breakfastView.findViewById(R.id.tv_breakfast_calories);
        breakfastFoodAdapter = new FoodItemAdapter();

        // Each meal has its own adapter instance, and its mealType is set later in refresh.
        breakfastFoodList.setAdapter(breakfastFoodAdapter);

        breakfastPhotoAdapter = new PhotoAdapter();
        breakfastPhotoList.setAdapter(breakfastPhotoAdapter);

        mealContainer.addView(breakfastView);


        // Fills the section from the record that initDates loaded.
        refreshBreakfast();
    }

    /**
     * Sums getPriceForCount over the breakfast items and shows the total, or 0 when the record is
     * null or empty; for example, items worth 120 and 80 display "200" through the food_calories
     * format.
     */
    private void refreshBreakfast() {
        int calories = 0;
        if (breakfastRecord != null && breakfastRecord.getItems().size() > 0) {
            for (ItemCount item : breakfastRecord.getItems()) {
                calories += item.getPriceForCount(getBaseContext());
            }
        }
        breakfastCaloriesView.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(calories)));
        // The meal type is set before notifyDataSetChanged so that the ListView's next getCount
        // call selects the breakfast record and caches its list for getView.
        breakfastFoodAdapter.setMealType(1);
        breakfastFoodAdapter.notifyDataSetChanged();
        breakfastPhotoAdapter.setMealType(1);
        breakfastPhotoAdapter.notifyDataSetChanged();

        // List heights are recomputed after the notify calls so that they use the new item counts.
        AppUtils.setListViewHeightByChildren(breakfastFoodList);
        AppUtils.setListViewHeightByChildren(breakfastPhotoList);
        setBreakfastVisibility(View.VISIBLE);
    }

    /**
     * Same separator and list visibility rules as the breakfast section, applied to the lunch
     * record.
     */
    private void setLunchVisibility(int visibility) {
        lunchView.findViewById(R.id.line2).setVisibility(View.GONE);
        if (lunchRecord != null && lunchRecord.getItems().size() > 0) {
            lunchView.findViewById(R.id.line2).setVisibility(visibility);
        }
        lunchView.findViewById(R.id.line3).setVisibility(View.GONE);
        if (lunchRecord != null && lunchRecord.getPhotos().size() > 0) {
            lunchView.findViewById(R.id.line3).setVisibility(visibility);
        }

        lunchFoodList.setVisibility(visibility);
        lunchPhotoList.setVisibility(visibility);
    }

    private void initLunch() {
        // Reuses the breakfast layout, and the lines below relabel it with the lunch icon, title
        // and color; the view ids keep their breakfast names.
        lunchView = (LinearLayout) ViewGroup.inflate(getBaseContext(), R.layout.child_view_food_record, null);
        ((ImageView) lunchView.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_lunch);
        ((TextView) lunchView.findViewById(R.id.tv_breakfast_name)).setText(R.string.lunch_intake);
        ((TextView) lunchView.findViewById(R.id.tv_breakfast_name)).setTextColor(AppUtils.getColor(R.color.main_color_yellow, getBaseContext()));
        lunchFoodList = (ListView) lunchView.findViewById(R.id.lv_breakfast_food);
        lunchPhotoList = (ListView) lunchView.findViewById(R.id.lv_breakfast_food_photo);
        lunchCaloriesView = (TextView) lunchView.findViewById(R.id.tv_breakfast_calories);
        lunchFoodAdapter = new FoodItemAdapter();
        lunchFoodList.setAdapter(lunchFoodAdapter);

        lunchPhotoAdapter = new PhotoAdapter();
        lunchPhotoList.setAdapter(lunchPhotoAdapter);

        mealContainer.addView(lunchView);


        refreshLunch();
    }

    /**
     * Same calorie total and adapter refresh as breakfast, with meal type 2.
     */
    private void refreshLunch() {
        int calories = 0;
        if (lunchRecord != null && lunchRecord.getItems().size() > 0) {
            for (ItemCount item : lunchRecord.getItems()) {
                calories += item.getPriceForCount(getBaseContext());
            }
        }
        lunchCaloriesView.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(calories)));
        lunchFoodAdapter.setMealType(2);
        lunchFoodAdapter.notifyDataSetChanged();
        lunchPhotoAdapter.setMealType(2);
        lunchPhotoAdapter.notifyDataSetChanged();

        // Recomputed after notifying the adapters so the heights match the reloaded lunch data.
        AppUtils.setListViewHeightByChildren(lunchFoodList);
        AppUtils.setListViewHeightByChildren(lunchPhotoList);
        setLunchVisibility(View.VISIBLE);
    }

    /**
     * Separators appear only when the dinner record has items or photos.
     */
    private void setDinnerVisibility(int visibility) {
        dinnerView.findViewById(R.id.line2).setVisibility(View.GONE);
        if (dinnerRecord != null && dinnerRecord.getItems().size() > 0) {
            dinnerView.findViewById(R.id.line2).setVisibility(visibility);
        }
        dinnerView.findViewById(R.id.line3).setVisibility(View.GONE);
        if (dinnerRecord != null && dinnerRecord.getPhotos().size() > 0) {
            dinnerView.findViewById(R.id.line3).setVisibility(visibility);
        }

        dinnerFoodList.setVisibility(visibility);
        dinnerPhotoList.setVisibility(visibility);
    }

    /**
     * Separators appear only when the snack record has items or photos.
     */
    private void setSnackVisibility(int visibility) {
        snackView.findViewById(R.id.line2).setVisibility(View.GONE);
        if (snackRecord != null && snackRecord.getItems().size() > 0) {
            snackView.findViewById(R.id.line2).setVisibility(visibility);
        }
        snackView.findViewById(R.id.line3).setVisibility(View.GONE);
        if (snackRecord != null && snackRecord.getPhotos().size() > 0) {
            snackView.findViewById(R.id.line3).setVisibility(visibility);
        }

        snackFoodList.setVisibility(visibility);
        snackPhotoList.setVisibility(visibility);
    }

    private void initSnack() {
        // Reuses the breakfast layout, with snack icon, title and color set below.
        snackView = (LinearLayout) ViewGroup.inflate(getBaseContext(), R.layout.child_view_food_record, null);
        ((ImageView) snackView.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_snack);
        ((TextView) snackView.findViewById(R.id.tv_breakfast_name)).setText(R.string.add_food_intake);
        ((TextView) snackView.findViewById(R.id.tv_breakfast_name)).setTextColor(AppUtils.getColor(R.color.per_day_water_count, getBaseContext()));
        snackFoodList = (ListView) snackView.findViewById(R.id.lv_breakfast_food);
        snackPhotoList = (ListView) snackView.findViewById(R.id.lv_breakfast_food_photo);
        snackCaloriesView = (TextView) snackView.findViewById(R.id.tv_breakfast_calories);
        snackFoodAdapter = new FoodItemAdapter();
        snackFoodList.setAdapter(snackFoodAdapter);

        snackPhotoAdapter = new PhotoAdapter();
        snackPhotoList.setAdapter(snackPhotoAdapter);


        mealContainer.addView(snackView);

        refreshSnack();
    }

    /**
     * Loads and shows the records for day offset 0 to 6 of the shown week; for example, offset 3
     * queries startTime + 3 × 86400000, the fourth day. Every section is refreshed because
     * loadRecords replaces all four record fields.
     */
    private void loadDay(int day) {
        loadRecords(startTime + day * 86400000L);
        refreshBreakfast();
        refreshLunch();
        refreshSnack();
        refreshDinner();
    }

    /**
     * Calorie total and adapter refresh for the snack section, which uses meal type 4.
     */
    private void refreshSnack() {
        int calories = 0;
        if (snackRecord != null && snackRecord.getItems().size() > 0) {
            for (ItemCount item : snackRecord.getItems()) {
                calories += item.getPriceForCount(getBaseContext());
            }
        }
        snackCaloriesView.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(calories)));
        snackFoodAdapter.setMealType(4);
        snackFoodAdapter.notifyDataSetChanged();
        snackPhotoAdapter.setMealType(4);
        snackPhotoAdapter.notifyDataSetChanged();

        // Heights are reset after the notify calls so they reflect the new snack items and photos.
        AppUtils.setListViewHeightByChildren(snackFoodList);
        AppUtils.setListViewHeightByChildren(snackPhotoList);
        setSnackVisibility(View.VISIBLE);
    }

    private void initDinner() {
        // Reuses the breakfast layout, with the dinner icon, title and color set below.
        dinnerView = (LinearLayout) ViewGroup.inflate(getBaseContext(), R.layout.child_view_food_record, null);
        ((ImageView) dinnerView.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_dinner);
        ((TextView) dinnerView.findViewById(R.id.tv_breakfast_name)).setText(R.string.dinner_intake);
        ((TextView) dinnerView.findViewById(R.id.tv_breakfast_name)).setTextColor(AppUtils.getColor(R.color.per_day_step_count, getBaseContext()));
        dinnerFoodList = (ListView) dinnerView.findViewById(R.id.lv_breakfast_food);
        dinnerPhotoList = (ListView) dinnerView.findViewById(R.id.lv_breakfast_food_photo);
        dinnerCaloriesView = (TextView) dinnerView.findViewById(R.id.tv_breakfast_calories);
        dinnerFoodAdapter = new FoodItemAdapter();
        dinnerFoodList.setAdapter(dinnerFoodAdapter);

        dinnerPhotoAdapter = new PhotoAdapter();
        dinnerPhotoList.setAdapter(dinnerPhotoAdapter);

        mealContainer.addView(dinnerView);

        refreshDinner();
    }

    /**
     * Calorie total and adapter refresh for the dinner section, which uses meal type 3.
     */
    private void refreshDinner() {
        int calories = 0;
        if (dinnerRecord != null && dinnerRecord.getItems().size() > 0) {
            for (ItemCount item : dinnerRecord.getItems()) {
                calories += item.getPriceForCount(getBaseContext());
            }
        }
        dinnerCaloriesView.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(calories)));
        dinnerFoodAdapter.setMealType(3);
        dinnerFoodAdapter.notifyDataSetChanged();
        dinnerPhotoAdapter.setMealType(3);
        dinnerPhotoAdapter.notifyDataSetChanged();

        AppUtils.setListViewHeightByChildren(dinnerFoodList);
        AppUtils.setListViewHeightByChildren(dinnerPhotoList);
        setDinnerVisibility(View.VISIBLE);
    }

    /**
     * When users eat in a week, it is used to display the date gridview.
     */
    private class DateAdapter extends BaseAdapter {
        /**
         * The grid always has seven cells, one per day of the shown week; getItem and getItemId
         * return placeholders that nothing here reads.
         */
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
            // A new cell is inflated on each call, ignoring the recycled view, so the default
            // black text is set fresh before the selected cell turns white.
            View myView = View.inflate(FoodRecordActivity.this.getBaseContext(), R.layout.item_my_coach_date_gv, null);
            TextView date = (TextView) myView.findViewById(R.id.tv_my_coach_date);
            date.setTextColor(AppUtils.getColor(R.color.black, FoodRecordActivity.this.getBaseContext()));
            ImageView circle = (ImageView) myView.findViewById(R.id.my_coach_record_wed_one_circle);
            // Cell position is the day offset, so the label is the day of month of startTime plus
            // that many days.
            date.setText(AppUtils.formatDayOfMonth(startTime + position * 86400000L));
            if (selectedDay == position) {
                circle.setImageResource(R.drawable.free_try_button_background_selector);
                date.setTextColor(AppUtils.getColor(R.color.white, FoodRecordActivity.this.getBaseContext()));
            }
            // Tapping a cell stores its offset, redraws the grid to move the highlight, and
            // reloads all four meals for that day.
            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedDay = position;
                    dateAdapter.notifyDataSetChanged();
                    loadDay(position);
                }
            });
            return myView;
        }
    }

    /**
     * Caches a food row's three text views in the row's tag so recycled rows skip findViewById.
     */
    class ItemHolder {
        TextView nameView;
        TextView amountView;
        TextView caloriesView;
    }

    /**
     * Caches a photo row's image view in the row's tag.
     */
    class PhotoHolder {
        ImageView photo;
    }

    /**
     * The class is designed to access listview elements of breakfast, lunch, snack or dinner.
     */
    private class FoodItemAdapter extends BaseAdapter {
        /**
         * Chooses which record field getCount reads; any code other than 1 to 4, including the
         * unset 0, gives an empty list.
         */
        int mealType;
        /**
         * Written in getCount and read by getView, so getView relies on getCount having run for
         * the current data, as the ListView does after notifyDataSetChanged.
         */
        ArrayList<ItemCount> foods;

        void setMealType(int mealType) {
            this.mealType = mealType;
        }

        @Override
        public int getCount() {

            // Starts from an empty list, so a null record leaves foods empty rather than holding
            // the previous day's items.
            foods = new ArrayList<ItemCount>();
            switch (mealType) {
                case 1:
                    if (breakfastRecord == null) {
                        return 0;
                    }

                    foods = breakfastRecord.getItems();
                    if (foods.size() == 0) {
                        return 0;
                    }
                    break;
                case 2:
                    if (lunchRecord == null) {
                        return 0;
                    }

                    foods = lunchRecord.getItems();
                    if (foods.size() == 0) {
                        return 0;
                    }
                    break;
                case 4:
                    if (snackRecord == null) {
                        return 0;
                    }

                    foods = snackRecord.getItems();
                    if (foods.size() == 0) {
                        return 0;
                    }
                    break;
                case 3:
                    if (dinnerRecord == null) {
                        return 0;
                    }

                    foods = dinnerRecord.getItems();
                    if (foods.size() == 0) {
                        return 0;
                    }
                    break;
                default:
                    return 0;
            }
            return foods.size();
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
            // The position indexes the list cached by the last getCount.
            final ItemCount item = foods.get(position);

            // The amount is the count followed by the item's description, or "g" when there is no
            // description; for example, count 150 with no description shows "150g".
            String calories, name, amount = "";
            amount = Integer.toString(item.getCount());

            name = item.getName(getBaseContext());
            // Per-item calories use the same getPriceForCount value that the section totals add
            // up.
            calories = String.format(getResources().getString(R.string.food_calories), Integer.toString(item.getPriceForCount(getBaseContext())));
            if (item.getDescription(getBaseContext()) != null && !item.getDescription(getBaseContext()).isEmpty()) {
                amount += item.getDescription(getBaseContext());
            } else {
                amount += "g";
            }

            View view;
            ItemHolder holder = null;
            // New rows are inflated with the right arrow hidden; recycled rows keep that state and
            // reuse their holder from the tag.
            if (convertView == null) {
                holder = new ItemHolder();
                view = View.inflate(getBaseContext(), R.layout.item_breakfast_lv, null);
                holder.nameView = (TextView) view.findViewById(R.id.tv_breakfast_item_name);
                holder.amountView = (TextView) view.findViewById(R.id.tv_breakfast_item_value);
                holder.caloriesView = (TextView) view.findViewById(R.id.tv_breakfast_item_unit_count);
                view.findViewById(R.id.iv_arrow_right).setVisibility(View.GONE);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemHolder) view.getTag();
            }
            // Text is set on every bind so a recycled row never shows a previous item.
            holder.nameView.setText(name);
            holder.amountView.setText(amount);
            holder.caloriesView.setText(calories);
            return view;
        }
    }

    /**
     * The adapter used to set images
     */
    private class PhotoAdapter extends BaseAdapter {
        /**
         * Selects which record's photos to show, using the same codes as FoodItemAdapter.
         */
        int mealType;
        /**
         * Cached by getCount for getView, like foods in FoodItemAdapter.
         */
        ArrayList<DietPhoto> photos;
        /**
         * Timestamp of the chosen record, passed with each photo to the detail screen.
         */
        Long day;

        void setMealType(int mealType) {
            this.mealType = mealType;
        }

        @Override
        public int getCount() {
            // Reset to empty so a null record yields no rows.
            photos = new ArrayList<DietPhoto>();
            switch (mealType) {
                case 1:
                    if (breakfastRecord == null) {
                        return 0;
                    }

                    photos = breakfastRecord.getPhotos();
                    // day is taken from the record before the empty check, so it is set even when
                    // there are no photos.
                    day = breakfastRecord.getTimestamp();
                    if (photos.size() == 0) {
                        return 0;
                    }
                    break;
                case 2:
                    if (lunchRecord == null) {
                        return 0;
                    }

                    photos = lunchRecord.getPhotos();
                    day = lunchRecord.getTimestamp();
                    if (photos.size() == 0) {
                        return 0;
                    }
                    break;
                case 4:
                    if (snackRecord == null) {
                        return 0;
                    }

                    photos = snackRecord.getPhotos();
                    day = snackRecord.getTimestamp();
                    if (photos.size() == 0) {
                        return 0;
                    }
                    break;
                case 3:
                    if (dinnerRecord == null) {
                        return 0;
                    }

                    photos = dinnerRecord.getPhotos();
                    day = dinnerRecord.getTimestamp();
                    if (photos.size() == 0) {
                        return 0;
                    }
                    break;
                default:
                    return 0;
            }
            return photos.size();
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
            // Indexes the photo list cached by the last getCount.
            final DietPhoto photo = photos.get(position);
            View view;
            PhotoHolder holder = null;
            // Inflates and tags a new row only when there is nothing to recycle.
            if (convertView == null) {
                holder = new PhotoHolder();
                view = View.inflate(getBaseContext(), R.layout.item_breakfast_photo_lv, null);
                holder.photo = (ImageView) view.findViewById(R.id.iv_breakfast_item_photo);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (PhotoHolder) view.getTag();
            }

            // Hands the photo's path and name to ImageLoader together with this row's image view.
            ImageLoader.getInstance().displayDefault(photo.getImagePath(), photo.getImageName(), getBaseContext(), holder.photo);
            // The listener is replaced on every bind so a recycled row opens the photo it now
            // shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens DietPhotoDetail with the photo's path and name, the record timestamp,
                    // the meal code as the TID extra, and an image_type of 1.
                    Intent intent = new Intent(getBaseContext(), DietPhotoDetail.class);
                    intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_PATH, photo.getImagePath());
                    intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_URI, photo.getImageName());
                    intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_TIMESTAMP, day);
                    intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_TID, mealType);
                    intent.putExtra("image_type", 1);
                    startActivity(intent);
                }
            });
            return view;
        }
    }
}
