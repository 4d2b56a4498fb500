/*
 * Lets the user pick a food and log an amount of it as a diet record for one meal of today. On
 * creation it reads the meal type and user id and builds a food list from the user's saved food
 * records, which the ListView shows; if that list is empty, a background search with an empty
 * keyword fills the view instead. Each edit of the search box starts a new search task whose
 * results replace the adapter's list, and clearing the box brings back the record-based list.
 * Tapping a row opens a dialog that recomputes the calorie total as the amount changes. On confirm
 * the amount goes to DietRecordManager, and on success a FoodRecord is saved.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.coach.DietRecord;
import com.taltalia.coach.DietRecordManager;
import com.taltalia.coach.FoodRecord;
import com.taltalia.coach.FoodRecordRepository;
import com.taltalia.coach.DietRecordAddedCallback;
import com.taltalia.coach.ItemCount;
import com.taltalia.coach.ResultStatus;
import com.taltalia.network.food.Food;
import com.taltalia.network.food.SportsFoodDao;
import com.taltalia.everyday.components.AddFoodDialog;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;

public class AddFoodActivity extends CommonAppCompatActivity {
    /**
     * Row and dialog icons, indexed by food category minus one, with category 99 mapped to the
     * last entry; for example category 3 gives index 2 and category 99 gives index 20.
     */
    public static int[] foodIcons = {R.drawable.image_selector_food_cereal
            , R.drawable.image_selector_food_starch
            , R.drawable.image_selector_food_dry_beans
            , R.drawable.image_selector_food_vegetables
            , R.drawable.image_selector_food_bacteria_and_algae
            , R.drawable.image_selector_food_fruit
            , R.drawable.image_selector_food_nut
            , R.drawable.image_selector_food_meat
            , R.drawable.image_selector_food_poultry
            , R.drawable.image_selector_food_milk
            , R.drawable.image_selector_food_egg
            , R.drawable.image_selector_food_aquatic_product
            , R.drawable.image_selector_food_baby
            , R.drawable.image_selector_food_snack
            , R.drawable.image_selector_food_fast_food
            , R.drawable.image_selector_food_drink
            , R.drawable.image_selector_food_alcohol_drink
            , R.drawable.image_selector_food_sweetmeat
            , R.drawable.image_selector_food_grease
            , R.drawable.image_selector_food_condiment
            , R.drawable.image_selector_food_other};

    private EditText searchInput;
    private ListView foodList;
    private AddFoodDialog detailDialog;
    private FoodAdapter adapter;

    /**
     * Meal type from the launching intent's "type" extra, 1 when absent; copied into every
     * DietRecord this screen sends.
     */
    private int mealType;

    /**
     * Set in readIntentExtras, which must run before loadDiets because the record query is keyed
     * by this id.
     */
    private int userId;

    /**
     * Latest search results; replaced wholesale by each finished search and shown while the box
     * has text.
     */
    private ArrayList<Food> searchResults;
    /**
     * One food per saved food record, built by loadDiets; shown when the search box is empty.
     * Repeated records give repeated rows.
     */
    private ArrayList<Food> foods;
    private ArrayList<FoodRecord> dietItems;


    /**
     * 初始化控件
     */
    private void initialize() {
        // 设置标题
        setupTitle();
        // 获取 searchInput 输入框，并添加监听
        initSearchBox();
        // 获取 foodList 列表控件，并填充数据
        initListView();
    }

    /**
     * 添加食物
     */
    private void addFood(final Food food, final AddFoodDialog detailDialog, final int count) {
        // The record carries a single item: the tapped food's id and the whole-number amount typed
        // in the dialog.
        ArrayList<ItemCount> items = new ArrayList<>();
        items.add(new ItemCount(food.getId(), count));
        // Dated with the start of today, while the FoodRecord saved on success uses the current
        // time.
        final DietRecord dietRecord = new DietRecord(userId,
                mealType,
                AppUtils.getTodayStartMillis(),
                items);

        DietRecordManager.getInstance().addDietRecordItems(dietRecord, getBaseContext(), new DietRecordAddedCallback() {
            @Override
            public void onDietRecordAdded(DietRecord dietRecord, int header) {
                AppUtils.showToast(getBaseContext(), R.string.success_add_diet);
                // Saving this record adds the food to the list loadDiets builds the next time the
                // screen is created.
                FoodRecord record = new FoodRecord(userId,
                        AppUtils.getCurrentTimeMillis(),
                        food.getId());
                FoodRecordRepository.getInstance().saveFoodRecord(record, getBaseContext());
                // 隐藏虚拟键盘
                hideKeyboard();
                detailDialog.dismiss();
            }

            @Override
            public void onError(ResultStatus resultStatus) {
                // The dialog is dismissed on failure too, so retrying means tapping the row again.
                AppUtils.showToast(getApplicationContext(), R.string.fail_add_diet);
                hideKeyboard();
                detailDialog.dismiss();
            }
        });
    }

    /**
     * doInBackground hands the keyword to searchFoods, which runs the DAO query off the UI thread.
     * onPostExecute hands the list to showResults on the UI thread, which stores it and pushes it
     * to the adapter.
     */
    class FoodSearchTask extends AsyncTask<String, Void, ArrayList<Food>> {
        private ArrayList<Food> results;

        // src是在execute()方法中传入的参数
        protected ArrayList<Food> searchFoods(String... src) {
            String keyword = src[0];
            results = SportsFoodDao.getInstance().searchFoods(keyword, getBaseContext());
            return results;
        }

        // 将返回值用于更新UI
        protected void showResults(ArrayList<Food> result) {
            super.onPostExecute(result);
            searchResults = result;
            updateAdapter(searchResults);
        }

        @Override
        protected ArrayList<Food> doInBackground(String... strings) {
            return searchFoods(strings);
        }

        @Override
        protected void onPostExecute(ArrayList<Food> foods) {
            showResults(foods);
        }
    }

    /**
     * The first call creates the adapter and attaches it to the ListView. Later calls only swap
     * the list the adapter points to and notify it, so the adapter holds whichever list was passed
     * last.
     */
    private void updateAdapter(ArrayList<Food> foods) {
        if (adapter == null) {
            adapter = new FoodAdapter();
            adapter.setFoods(foods);
            foodList.setAdapter(adapter);
        } else {
            adapter.setFoods(foods);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 初始化ListView列表
     */
    private void initListView() {
        // The record-based list is shown at once, before any search finishes; loadDiets has
        // already filled it by this point.
        foodList = (ListView) findViewById(R.id.lv_food_detail);
        refreshFoodList();
    }

    private class FoodAdapter extends BaseAdapter {
        private ArrayList<Food> foods;
        /**
         * Replaced on every row tap, and each new watcher is added to that tap's new dialog.
         */
        private CaloriesWatcher calorieWatcher;

        @Override
        public int getCount() {
            return foods.size();
        }

        public void setFoods(ArrayList<Food> foods) {
            this.foods = foods;
        }

        @Override
        public Object getItem(int position) {
            return foods.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are food ids.
            Food food = foods.get(position);
            return food.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Log.d("[AddFoodActivity]:", "get view: " + position);
            if (foods.size() > 0) {
                // Inflated rows are recycled, so child views are looked up once and kept in a
                // ViewHolder stored as the view's tag.
                if (convertView == null) {
                    convertView = View.inflate(getBaseContext(), R.layout.item_food_lv, null);
                    holder = new ViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.iv_food_icon);
                    holder.name = (TextView) convertView.findViewById(R.id.tv_food_name);
                    holder.calories = (TextView) convertView.findViewById(R.id.tv_food_value);
                    holder.unit = (TextView) convertView.findViewById(R.id.tv_food_unit_count);

                    // 缓存Holder实例到View中
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                final Food food = foods.get(position);
                int iconIndex;
                // Category 99 is handled separately because its icon sits at the end of the array,
                // not at index 98.
                if (food.getCategory() == 99){
                    iconIndex = foodIcons.length - 1;
                } else {
                    iconIndex = food.getCategory() - 1;
                }
                holder.icon.setImageResource(foodIcons[iconIndex]);
                holder.name.setText(food.getName());
                holder.calories.setText(Integer.toString(food.getCalories()));
                String unit;
                // A missing or empty unit means the calorie value is per 100 g, so the label reads
                // "…/100g"; otherwise it is per named unit.
                if (food.getUnit() == null || food.getUnit().isEmpty()) {
                    unit = getString(R.string.default_calories_unit) + "/" + "100g";
                } else {
                    unit = getString(R.string.default_calories_unit) + "/" + food.getUnit();
                }
                holder.unit.setText(unit);
                // The click listener is set on every bind, so a recycled row always opens the
                // dialog for the food it currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new dialog is built on each tap and stored in the activity field,
                        // which addFood and CaloriesWatcher read.
                        detailDialog = new AddFoodDialog(AddFoodActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            detailDialog.create();
                        }
                        detailDialog.show();
                        // These setters run after show(), by which point the dialog's content
                        // views have been built.
                        detailDialog.setTitle(getResources().getString(R.string.add_diet));
                        detailDialog.setIconResource(foodIcons[iconIndex]);
                        detailDialog.setNameText(food.getName());
                        detailDialog.setCaloriesText(String.format(getResources().getString(R.string.food_calories), Integer.toString(food.getCalories())));
                        // The default amount is 100 g for per-100 g foods and 1 for per-unit
                        // foods, so the calorie text set just above already matches the default
                        // amount.
                        if (food.getUnit() == null || food.getUnit().isEmpty()) {
                            detailDialog.getCountInput().setText(Integer.toString(100));
                            detailDialog.getUnitText().setText(getResources().getString(R.string.ke));
                        } else {
                            detailDialog.getCountInput().setText(Integer.toString(1));
                            detailDialog.getUnitText().setText(food.getUnit());
                        }
                        // The watcher is added after the default amount is set, so only later
                        // edits trigger a recalculation.
                        calorieWatcher = new CaloriesWatcher();
                        calorieWatcher.setCalories(food.getCalories());
                        calorieWatcher.setUnit(food.getUnit());
                        detailDialog.getCountInput().addTextChangedListener(calorieWatcher);
                        detailDialog.getCancelText().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                detailDialog.dismiss();
                            }
                        });
                        // An amount that is not a whole number, empty or with a decimal point,
                        // gets a toast and keeps the dialog open; any other text is parsed as a
                        // whole number of grams or units.
                        detailDialog.getConfirmText().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String input = detailDialog.getCountInput().getText().toString();
                                if (!input.matches("\\d+")) {
                                    AppUtils.showToast(getBaseContext(), R.string.please_input_count);
                                } else {
                                    int count = Integer.parseInt(input);
                                    addFood(food, detailDialog, count);
                                }
                            }
                        });
                    }
                });
                return convertView;
            }
            return null;
        }

        /**
         * Recomputes the dialog's calorie total from the typed amount, using the tapped food's
         * calories and unit.
         */
        private class CaloriesWatcher implements TextWatcher{
            int calories;
            String unit;

            private void setCalories(int calories) {
                this.calories = calories;
            }

            private void setUnit(String unit){
                this.unit = unit;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double doubleCalories;
                // Non-digit characters are stripped, so "1.5" counts as 15 here, although confirm
                // rejects that input. Per 100 g: 150 typed with 250 calories gives 150 * 250 / 100
                // = 375.0. Per unit: 3 typed with 80 calories gives 240.0.
                String input = s.toString().replaceAll("\\D+","");
                Log.d("[AddFoodActivity]:", "onTextChanged: text:"+s.toString());
                // An empty or digit-free amount shows a total of 0.
                if (input.equals("")){
                    doubleCalories = 0;
                    detailDialog.getCaloriesText().setText(String.format(getResources().getString(R.string.food_double_calories), doubleCalories));
                } else {
                    // Parsing as a double keeps the product from overflowing an int for long digit
                    // strings.
                    doubleCalories = Double.parseDouble(input);
                    if (unit == null || unit.isEmpty()){
                        doubleCalories = doubleCalories * calories / 100;
                    } else {
                        doubleCalories = doubleCalories * calories;
                    }
                    detailDialog.getCaloriesText().setText(String.format(getResources().getString(R.string.food_double_calories), doubleCalories));
                }
            }
        }
    }

    /**
     * Caches one row's child views so getView can skip findViewById on recycled rows.
     */
    private class ViewHolder {
        ImageView icon;
        TextView name;
        TextView calories;
        TextView unit;
    }

    /**
     * 设置标题
     */
    private void setupTitle() {
        setTitle(R.string.add_food);
    }

    /**
     * 设置输入框
     */
    private void initSearchBox() {
        searchInput = (EditText) findViewById(R.id.et_content);
        bindSearchListeners();
    }

    /**
     * 获取上一个页面传递的信息
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        // Falls back to meal type 1 when the caller passes no "type" extra.
        mealType = intent.getIntExtra("type", 1);

        userId = RunningDataCache.getInstance(getBaseContext(), null).getUserInfo(getBaseContext()).getUid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. User id and meal type come first, then the record-based food list,
        // then the views that display it, and finally the empty-keyword search, which only runs if
        // that list came back empty.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_food);
        readIntentExtras();
        loadDiets();
        initialize();
        loadInitialData();
    }

    private void loadInitialData() {
        loadAllFoods();
    }

    private void loadAllFoods() {
        fetchFoodsIfEmpty();
    }

    /**
     * Clears the hint while the box has focus and stores it in the view's tag. The hint is
     * restored on blur, and the null check covers a blur with no earlier focus.
     */
    private class FocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                String hint = searchInput.getHint().toString();
                searchInput.setTag(hint);
                searchInput.setHint("");
            } else {
                // 恢复获得焦点时保存的提示文字
                Object hint = searchInput.getTag();
                if (hint != null) {
                    searchInput.setHint(hint.toString());
                }
            }
        }
    }

    private void bindSearchListeners() {
        searchInput.addTextChangedListener(new SearchWatcher());
        searchInput.setOnFocusChangeListener(new FocusListener());
    }

    private class SearchWatcher implements TextWatcher {

        /**
         * Only the most recent task is kept. A running one is cancelled before the next starts,
         * and a cancelled AsyncTask skips onPostExecute, so its stale results never reach the
         * adapter.
         */
        private FoodSearchTask searchTask;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every change re-reads the whole box, so each keystroke starts a search for the full
            // current text.
            String info = searchInput.getText().toString();
            if (!info.isEmpty()) {
                if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
                    // 取消上一个任务
                    searchTask.cancel(true);
                }
                searchTask = new FoodSearchTask();
                searchTask.execute(info);
            } else {
                // An empty box shows the record-based list again instead of searching.
                updateAdapter(foods);
            }
        }
    }

    private void refreshFoodList() {
        updateAdapter(foods);
    }

    /**
     * 加载饮食记录及其对应的食物
     */
    private void loadDiets() {

        // Each food record is resolved to its food in stored order, and the list is rebuilt from
        // scratch on every call.
        foods = new ArrayList<>();
        dietItems = FoodRecordRepository.getInstance().getFoodRecords(userId, getBaseContext());
        for (FoodRecord dietItem : dietItems) {
            foods.add(dietItem.getFood(getBaseContext()));
        }
    }

    /**
     * 如果饮食记录中没有食物，以空关键字搜索食物
     */
    private void fetchFoodsIfEmpty() {
        // With no saved records, an empty-keyword search fills the view; its results go to
        // searchResults, not foods.
        if (foods.size() == 0) {
            FoodSearchTask task = new FoodSearchTask();
            task.execute("");
        }
    }

    /**
     * 隐藏虚拟键盘
     */
    private void hideKeyboard() {
        // peekDecorView returns null before the window has a decor view, and in that case there is
        // no keyboard to hide.
        View decorView = getWindow().peekDecorView();
        if (decorView != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
        }
    }
}
