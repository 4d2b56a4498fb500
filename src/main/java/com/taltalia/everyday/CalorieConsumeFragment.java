/*
 * Builds the daily calorie-burn screen. It adds up calories from today's step-exercise minutes and
 * from every item of the stored workout records, shows this week's plan entry for today, and lists
 * the workout items with a button to add more. initData fills the data fields and must run before
 * bindViews, because each bind step ends by calling the matching update method that reads those
 * fields. onResume repeats the load and update steps, so totalCalories is reset first and then
 * summed again. The plan is read from the cache at once and again when a refresh callback arrives,
 * and that callback redraws only the plan area.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.coach.StepRecord;
import com.taltalia.coach.StepRepository;
import com.taltalia.coach.WorkoutPlan;
import com.taltalia.coach.WorkoutRecord;
import com.taltalia.network.food.Sport;
import com.taltalia.network.food.SportsFoodDao;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public class CalorieConsumeFragment extends Fragment {

    private ViewGroup rootView;

    private RunningDataCache dataManager;
    /**
     * Start of the current week in milliseconds; a plan belongs to this week only when its
     * timestamp equals this value exactly.
     */
    private long weekStartMillis;
    /**
     * Zero-based day within the week, 0 for Sunday through 6 for Saturday, used as the index into
     * a plan's items.
     */
    private int dayOfWeekIndex;

    private WorkoutPlan currentPlan;
    /**
     * Sum of step and workout calories shown in the summary; it is reset to zero before each
     * reload so onResume does not add on top of the previous total.
     */
    private int totalCalories;
    /**
     * Truncates a decimal string by keeping the text before the first dot, e.g. "37.9" gives "37"
     * with no rounding; the input must contain a dot or substring throws.
     */
    private static String stripDecimal(String input){
        return input.substring(0, input.indexOf("."));
    }
    /**
     * Today's step record, or null when there is none; its minutes drive the step calories.
     */
    private StepRecord sportSummary;
    /**
     * Step calories and minutes from today's record, shown in the step row and kept between
     * reloads.
     */
    private int calories;
    private int minutes;
    /**
     * Items flattened from all workout records. WorkoutAdapter reads this field directly, so the
     * new list that loadWorkoutItems assigns is picked up on the next notifyDataSetChanged.
     */
    private ArrayList<WorkoutItem> workoutItems;
    /**
     * Order matters: data sources come first, since loadPlans and loadWorkoutItems use dataManager
     * and weekStartMillis, and the calorie reset comes before the two loaders that add to the
     * total.
     */
    private void initData(){
        initDataSources();
        resetCalories();
        loadPlans();
        loadSportSummary();
        loadWorkoutItems();

    }

    private void addCalories(int cal){
        totalCalories += cal;
    }

    /**
     * One list row, built from a sport's unit spec and a record's count text; it is Serializable
     * so it can travel to AddWorkoutActivity as an Intent extra for editing.
     */
    public static class WorkoutItem implements Serializable{
        private int recordId;
        private String name;
        private String caloriesText;
        private int sportId;

        // Counts parsed from the "*"-separated count text, aligned with prefix, unit and suffix.
        private int firstCount = 0;

        /**
         * The second and third counts are the two factors of the multi-part calorie formula; only
         * the third is used when the spec has one part.
         */
        private int secondCount = 0;
        private int thirdCount = 0;

        /**
         * Labels split from unitSpec; any of them stays null when the spec has fewer parts.
         */
        private String unit;
        private String prefix;
        private String suffix;


        /**
         * Example for a two-part spec: avgCalories "50" and countText "3*10" give 50 * 3 * 10 /
         * 100 = 15.0, stored as "15". A one-part spec divides the rate by 60 instead: "120" with
         * count "30" gives 2.0 * 30 = 60.0, stored as "60". Counts must be integer text or
         * parseInt throws.
         */
        WorkoutItem(String name, String unitSpec, String countText, String avgCalories, int tid, int id){
            recordId = id;
            this.name = name;
            this.sportId = tid;
            // The count text fields follow the order of unitSpec: one part is unit, two parts are
            // unit and suffix, three parts are prefix, unit and suffix.
            String[] unitParts = unitSpec.split("\\*");
            if(unitParts.length == 1){
                unit = unitParts[0];
            }else if (unitParts.length == 2){
                unit = unitParts[0];
                suffix = unitParts[1];
            }else if (unitParts.length == 3){
                prefix = unitParts[0];
                unit = unitParts[1];
                suffix = unitParts[2];
            }

            String[] countTexts = countText.split("\\*");
            double calorieNumber;
            // A count text with a different number of parts than the spec leaves every count at
            // zero and the calories text at "0".
            if(countTexts.length != unitParts.length){
                firstCount = 0;
                secondCount = 0;
                thirdCount = 0;
                calorieNumber = 0;
            } else {
                // In the three-part form the first count is parsed and kept for display, but it
                // does not enter the calories, so the formula is the same as in the two-part form.
                if(suffix != null && unit != null && prefix != null){
                    firstCount = Integer.parseInt(countTexts[0]);
                    secondCount = Integer.parseInt(countTexts[1]);
                    thirdCount = Integer.parseInt(countTexts[2]);
                    //重量*组*个数
                    calorieNumber = Double.parseDouble(avgCalories) * secondCount * thirdCount / 100;
                }else if(suffix != null && unit != null){
                    secondCount = Integer.parseInt(countTexts[0]);
                    thirdCount = Integer.parseInt(countTexts[1]);
                    calorieNumber = Double.parseDouble(avgCalories) * secondCount * thirdCount / 100;
                }else{
                    thirdCount = Integer.parseInt(countTexts[0]);
                    calorieNumber = (Double.parseDouble(avgCalories)/60) * thirdCount;
                }
            }
            this.caloriesText = stripDecimal(Double.toString(calorieNumber));
        }

        /**
         * Rebuilds the display text from the counts, not from the original text. A zero first
         * count drops to the two-part form, and a zero second or third count drops to third count
         * plus unit. E.g. counts 3 and 10 with unit U and suffix S give "3U*10S".
         */
        String toSpecString(){
            String spec = "";
            if(firstCount > 0 && secondCount > 0 && thirdCount > 0){
                spec = firstCount + prefix + "*" + secondCount + unit + "*" + thirdCount +suffix;
            } else if(secondCount > 0 && thirdCount > 0){
                spec = secondCount + unit + "*" + thirdCount +suffix;
            } else {
                spec = thirdCount + unit;
            }
            return spec;
        }

        String getName(){
            return name;
        }

        String getCaloriesText() {
            return caloriesText;
        }

        int getSportId(){
            return sportId;
        }

        public int getRecordId(){
            return recordId;
        }

        int getFirstCount(){
            return firstCount;
        }

        int getSecondCount(){
            return secondCount;
        }

        int getThirdCount(){
            return thirdCount;
        }
    }

    private TextView caloriesSummaryText;

    private TextView workoutTitleText;
    private ImageView workoutIcon;
    private TextView workoutStateText;

    private RelativeLayout consumeStepArea;
    private TextView consumeStepNameText;
    private TextView consumeStepCountText;
    private TextView consumeStepCaloriesText;

    private ListView workoutListView;
    private Button addWorkoutButton;

    private WorkoutAdapter workoutAdapter;

    /**
     * Runs after initData; each bind step looks up its views in rootView and then draws them from
     * the loaded fields.
     */
    private void bindViews() {
        bindCaloriesViews();
        bindWorkoutPlanViews();
        bindConsumeStepViews();
        bindWorkoutList();
        bindAddButton();
    }

    /**
     * Must follow bindViews, which sets addWorkoutButton.
     */
    private void bindListeners(){
        setAddWorkoutListener();
    }

    private void initDataSources(){
        dataManager = RunningDataCache.getInstance(getContext(), null);
        weekStartMillis = AppUtils.getCurrentWeekStartMillis();
        Calendar calendar = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives 0 to
        // 6.
        dayOfWeekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private void loadPlans(){
        findCurrentPlan();
        requestPlans();
    }

    /**
     * Step calories use a fixed 255 per 60 minutes with integer division, e.g. 30 minutes gives 30
     * * 255 / 60 = 127. With no record, nothing is added and calories and minutes keep their
     * previous values.
     */
    private void loadSportSummary(){
        sportSummary = StepRepository.getInstance().getCurrentStepRecord(AppUtils.getTodayStartMillis(), getContext());
        if(sportSummary != null){
            minutes = sportSummary.getMinutes();
            calories = minutes * 255 / 60;
            addCalories(calories);
        }
    }

    /**
     * Builds a new list on each call. Each item's name, unit spec and calorie rate come from the
     * sport looked up by the item's tid. Each item's calories go into totalCalories by parsing its
     * truncated calories text back to an int.
     */
    private void loadWorkoutItems(){
        workoutItems = new ArrayList<>();
        ArrayList<WorkoutRecord> workoutRecords = dataManager.getWorkoutRecords(getContext());
        if(workoutRecords != null && workoutRecords.size() > 0){
            WorkoutItem workoutItem;
            for(WorkoutRecord workoutRecord: workoutRecords){
                if(workoutRecord != null){
                    for(com.taltalia.coach.WorkoutItem item: workoutRecord.parseItems()){
                        Sport sport = SportsFoodDao.getInstance().getSportById(item.getTid(), getContext());
                        workoutItem = new WorkoutItem(sport.getSportName(), sport.getDescription(), item.getCount(), Integer.toString(sport.getCalories()), item.getTid(), item.getId());
                        workoutItems.add(workoutItem);
                        addCalories(Integer.parseInt(workoutItem.getCaloriesText()));
                    }
                }
            }
        }
    }

    private void bindCaloriesViews(){
        caloriesSummaryText = (TextView) rootView.findViewById(R.id.calories_workout_summary_number);
        updateCaloriesText();
    }

    private void bindWorkoutPlanViews() {
        workoutTitleText = (TextView) rootView.findViewById(R.id.tv_workout_plan_content_title);
        workoutIcon = (ImageView) rootView.findViewById(R.id.iv_workout_plan_content_icon);
        workoutStateText = (TextView) rootView.findViewById(R.id.tv_workout_plan_content_state);
        updateWorkoutPlanView();
    }

    private void bindConsumeStepViews(){
        consumeStepArea = (RelativeLayout) rootView.findViewById(R.id.rl_consume_step_area);
        consumeStepNameText = (TextView) rootView.findViewById(R.id.tv_consume_step_name);
        consumeStepCountText = (TextView) rootView.findViewById(R.id.tv_consume_step_count);
        consumeStepCaloriesText = (TextView) rootView.findViewById(R.id.tv_consume_step_calories);
        updateConsumeStepView();
    }

    private void bindWorkoutList() {
        workoutListView = (ListView) rootView.findViewById(R.id.finish_workout_lv);
        updateWorkoutList();
    }

    private void bindAddButton(){
        addWorkoutButton = (Button) rootView.findViewById(R.id.calories_consume_add_workout);
    }

    /**
     * Opens AddWorkoutActivity with no extras, unlike the row clicks, which pass the item and the
     * value 2.
     */
    private void setAddWorkoutListener() {
        addWorkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AddWorkoutActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Reads the cached plans at once so the plan area has something to show before requestPlans
     * answers; it never clears currentPlan, so an earlier match stays when none is found.
     */
    private void findCurrentPlan(){
        ArrayList<WorkoutPlan> plans = dataManager.getWorkoutPlans(getContext());
        for(WorkoutPlan plan: plans){
            // If several plans match the week start, the last one in the list wins.
            if(Objects.equals(plan.getTimestamp(), weekStartMillis)){
                currentPlan = plan;
            }
        }
    }

    private void requestPlans(){
        // The callback fills in currentPlan when it arrives and redraws only the plan area, unless
        // the fragment has been detached by then.
        dataManager.refreshWorkoutPlans(getContext(), new RunningDataCache.WorkoutPlanCallback(){
            @Override
            public void onLoaded(ArrayList<WorkoutPlan> workoutPlans) {
                for(WorkoutPlan plan: workoutPlans){
                    if(Objects.equals(plan.getTimestamp(), weekStartMillis)){
                        currentPlan = plan;
                    }
                }
                if(getContext() != null){
                    updateWorkoutPlanView();
                }
            }
        });
    }

    private void resetCalories(){
        totalCalories = 0;
    }

    /**
     * Fills the food_kc format string with the total passed as text, e.g. "142".
     */
    private void updateCaloriesText(){
        caloriesSummaryText.setText(
                String.format(getString(R.string.food_kc), Integer.toString(totalCalories))
        );
    }

    /**
     * Shows the icon and state first, then hides both when there is no plan or today's entry is
     * empty; in that case the title keeps whatever text it had. An entry equal to the
     * text_scheme_break string gets the course icon and rest text, and any other entry gets the
     * planning icon and text.
     */
    private void updateWorkoutPlanView(){
        workoutIcon.setVisibility(View.VISIBLE);
        workoutStateText.setVisibility(View.VISIBLE);
        if(currentPlan == null || currentPlan.getItems().get(dayOfWeekIndex).equals("")){
            workoutIcon.setVisibility(View.GONE);
            workoutStateText.setVisibility(View.GONE);
        } else {
            workoutTitleText.setText(currentPlan.getItems().get(dayOfWeekIndex));
            if(currentPlan.getItems().get(dayOfWeekIndex).equals(getString(R.string.text_scheme_break))){
                workoutIcon.setImageResource(R.mipmap.type_course);
                workoutStateText.setText(R.string.text_scheme_rest);
            } else {
                workoutIcon.setImageResource(R.mipmap.type_planning);
                workoutStateText.setText(R.string.text_scheme_planning);
            }
        }
    }

    /**
     * Leaves the step area untouched when there is no step record.
     */
    private void updateConsumeStepView(){
        if(sportSummary != null){
            consumeStepArea.setVisibility(View.VISIBLE);
            consumeStepNameText.setText(getString(R.string.step_name));
            consumeStepCountText.setText(
                    String.format(getString(R.string.minutes), Integer.toString(minutes))
            );
            consumeStepCaloriesText.setText(
                    String.format(getString(R.string.food_calories), Integer.toString(calories))
            );
        }
    }

    /**
     * Refreshes the total first, since reloading the items changes it. The adapter is created once
     * and afterwards only notified, because it reads workoutItems from the fragment. The height
     * helper runs after that so it works on the current rows.
     */
    private void updateWorkoutList(){
        updateCaloriesText();
        if(workoutAdapter == null) {
            workoutAdapter = new WorkoutAdapter();
            workoutListView.setAdapter(workoutAdapter);
        } else {
            workoutAdapter.notifyDataSetChanged();
        }
        AppUtils.setListViewHeightByChildren(workoutListView);
    }

    private class WorkoutAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if(workoutItems.size() == 0){// one row for the empty-list hint
                return 1;
            }
            return workoutItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are drawn from workoutItems directly, so no item object is handed out here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the row's ViewHolder when convertView is recycled. With an empty list, position 0
         * is the hint row and item stays null.
         */
        @Override
        public View getView( final int position, View convertView, ViewGroup parent) {
            WorkoutAdapter.ViewHolder viewHolder;
            WorkoutItem item = null;
            if(convertView == null){
                convertView = View.inflate(getContext(), R.layout.item_consume_lv, null);
                viewHolder = new WorkoutAdapter.ViewHolder();

                viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_consume_workout_name);
                viewHolder.countText = (TextView) convertView.findViewById(R.id.tv_consume_workout_count);
                viewHolder.caloriesText = (TextView) convertView.findViewById(R.id.tv_consume_workout_calories);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (WorkoutAdapter.ViewHolder) convertView.getTag();
            }
            if(workoutItems.size() > 0){
                item = workoutItems.get(position);
                viewHolder.nameText.setText(item.getName());
                viewHolder.countText.setText(item.toSpecString());
                viewHolder.caloriesText.setText(String.format(getString(R.string.food_kc), item.getCaloriesText()));
            } else {
                viewHolder.nameText.setText(R.string.no_workout_item);
                // A reused row still holds the count and calories of the item it showed.
                viewHolder.countText.setText("");
                viewHolder.caloriesText.setText("");
            }
            final WorkoutItem finalItem = item;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The size check keeps the hint row, whose item is null, from opening the
                    // editor; AddWorkoutActivity receives the item and the value 2 under these
                    // keys.
                    if(workoutItems.size() > 0){
                        Intent intent = new Intent(getContext(), AddWorkoutActivity.class);
                        intent.putExtra("modify_workout_item", finalItem);
                        intent.putExtra("start_add_workout_activity", 2);
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder{
            TextView nameText;
            TextView countText;
            TextView caloriesText;
        }
    }

    /**
     * Loads data, binds views and wires the button in that order, then returns the inflated
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =
                (ViewGroup) inflater.inflate(R.layout.fragment_calory_consume, container, false);
        initData();
        bindViews();
        bindListeners();
        return rootView;
    }

    /**
     * Also runs right after onCreateView when the fragment is first shown, so data loads twice
     * then; the calorie reset keeps the total from being counted twice. Each return to the
     * foreground, such as after AddWorkoutActivity closes, reloads from the cache.
     */
    @Override
    public void onResume(){
        super.onResume();
        resetCalories();
        loadPlans();
        loadSportSummary();
        loadWorkoutItems();

        updateWorkoutPlanView();
        updateConsumeStepView();
        updateWorkoutList();
    }

}
