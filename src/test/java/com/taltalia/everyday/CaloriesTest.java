/*
 * Robolectric tests of the calorie pages. Each UI test logs a member in through AppHost, opens the
 * calories page from the main screen, and works on the burn side (steps and workouts) or the
 * intake side (meals, foods, photos). Each test then checks the shown texts and the JSON that
 * TestHost.server.records returns for "workouts" or "diets". setUp resets TestHost before every
 * test. The small helpers read views by id and build list rows straight from adapters, so rows can
 * be checked without layout. One test skips the UI and checks the unit arithmetic of ItemCount and
 * CalorieConsumeFragment.WorkoutItem directly.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.coach.DietRecord;
import com.taltalia.coach.DietRecordManager;
import com.taltalia.coach.DietRecordAddedCallback;
import com.taltalia.coach.ItemCount;
import com.taltalia.coach.WorkoutRecordListCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.StepRepository;
import com.taltalia.coach.WorkoutItem;
import com.taltalia.coach.WorkoutRecord;
import com.taltalia.coach.WorkoutRecordRepository;
import com.taltalia.everyday.components.AddFoodDialog;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.network.food.Food;
import com.taltalia.network.food.FoodDatabaseHelper;
import com.taltalia.network.food.Sport;
import com.taltalia.network.food.SportsFoodDao;
import com.taltalia.testing.AppHost;
import com.taltalia.testing.TestHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * login() sets host, so every helper that awaits or reads the server must run after it; only
 * caloriesFollowTheUnitOfTheFoodOrSport works without a login.
 */
@RunWith(RobolectricTestRunner.class)
public class CaloriesTest {

    /** The seed's weekly plan of member 1's coach, Sunday first. */
    private static final String[] PLAN = {"休息", "胸 + 三头：卧推 4x8，飞鸟 3x12", "背 + 二头：引体 4x6，划船 4x10",
            "有氧 30 分钟", "腿：深蹲 5x5，硬拉 3x5", "肩 + 核心：推举 4x8，平板支撑 3x60s", "拉伸与放松"};
    /**
     * Milliseconds in 24 hours, used to step back from today's start by whole days; 7 * DAY is one
     * week.
     */
    private static final long DAY = 86400000L;

    /**
     * Set anew by login() in each test and shared by all helpers that wait on screens or read the
     * top activity.
     */
    private AppHost host;

    @Before
    public void setUp() {
        // The assertions that compare whole record lists, such as the empty "[]" for workouts,
        // rely on this reset before each test.
        TestHost.reset();
    }

    private MainActivity login() {
        // Launches the app; login then signs in the seeded member and returns the main screen it
        // lands on.
        host = AppHost.launch();
        return host.login("13800000001", "member123");
    }

    private CaloriesActivity openCalories(MainActivity main) {
        main.findViewById(R.id.per_day_calories_area).performClick();
        // Waits for the new activity and then for idle, so what the page loaded is on screen
        // before any assertion.
        CaloriesActivity calories = host.await(CaloriesActivity.class);
        host.awaitIdle();
        return calories;
    }

    private CaloriesActivity income(CaloriesActivity calories) {
        // The intake page is a fragment built after the click, so the wait is on its meal-section
        // container rather than on idle.
        calories.findViewById(R.id.calories_income_today).performClick();
        host.await(() -> calories.findViewById(R.id.calories_income_detail_item_area) != null);
        return calories;
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * performItemClick with a null view still passes the adapter's id, so the list's item listener
     * sees the same position and id as a real tap.
     */
    private static void pick(Activity a, int id, int position) {
        ListView list = a.findViewById(id);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    private static String text(Activity a, int id) {
        // Searching from the decor view lets one helper read views of the whole window.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if it is
        // not in the tree.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(Activity a, int listId, int position) {
        return row(a.getWindow().getDecorView(), listId, position);
    }

    private static View row(View parent, int listId, int position) {
        ListView list = parent.findViewById(listId);
        // A fresh row from the adapter (convertView null) can be read and clicked even when the
        // ListView has not laid out its children yet.
        return list.getAdapter().getView(position, null, list);
    }

    private static int count(View parent, int listId) {
        // Counts the adapter's items, not the laid-out children, so off-screen rows count too.
        return ((ListView) parent.findViewById(listId)).getAdapter().getCount();
    }

    /** A meal section in build order: 0 breakfast, 1 lunch, 2 snack, 3 dinner. */
    private static View meal(Activity a, int index) {
        // The history screen and the intake page hold their meal sections in different containers.
        ViewGroup sections = a.findViewById(a instanceof FoodRecordActivity ? R.id.food_record_detail_item_area
                : R.id.calories_income_detail_item_area);
        // Returns null if the container has fewer than index + 1 sections.
        return sections.getChildAt(index);
    }

    @Test
    public void showsTodaysBurnPlanAndWorkouts() {
        MainActivity main = login();
        // The application context is what the repositories get, since no screen of the calories
        // page exists yet.
        Context ctx = main.getApplicationContext();
        // 30 minutes of walking today, and a 20-minute run (600 kcal an hour) logged earlier
        StepRepository.getInstance().saveStepRecord(AppUtils.getTodayStartMillis(), 3000, 30 * 60000L, ctx);
        // A one-element array so the anonymous callback can set a flag that the lambda below
        // reads.
        final boolean[] added = {false};
        // Sport 10001 is running and the count "20" is minutes; the record is dated today's start.
        WorkoutRecordRepository.getInstance().addRecord(new WorkoutRecord(1, AppUtils.getTodayStartMillis(),
                new WorkoutItem(0, 10001, "20")), ctx, new WorkoutRecordListCallback() {
            @Override
            public void onWorkoutRecordList(ArrayList<WorkoutRecord> records) {
                added[0] = true;
            }

            @Override
            public void onError(ResultStatus status) {
            }
        });
        // The record must be stored before the page opens, or the page's first load would not list
        // it.
        host.await(() -> added[0]);
        CaloriesActivity calories = openCalories(main);
        // The plan comes from a separate request, so the wait is on its state line turning
        // visible.
        host.await(() -> calories.findViewById(R.id.tv_workout_plan_content_state).getVisibility() == View.VISIBLE);
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so minus one indexes PLAN; a Wednesday
        // gives 4 - 1 = 3, the cardio day.
        String today = PLAN[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        assertEquals(today, text(calories, R.id.tv_workout_plan_content_title));
        assertEquals(today.equals("休息") ? "今日休息" : "今日有训练计划", text(calories, R.id.tv_workout_plan_content_state));
        assertEquals("30 分钟", text(calories, R.id.tv_consume_step_count));
        // 30 x 255 = 7650, and 7650 / 60 = 127.5, shown as 127, so the fraction is dropped rather
        // than rounded.
        assertEquals("127 千卡", text(calories, R.id.tv_consume_step_calories)); // 30 x 255 / 60
        View run = row(calories, R.id.finish_workout_lv, 0);
        assertEquals("跑步", text(run, R.id.tv_consume_workout_name));
        assertEquals("20分钟", text(run, R.id.tv_consume_workout_count));
        // 20 minutes at 600 kcal an hour is 600 x 20 / 60 = 200.
        assertEquals("200 千卡", text(run, R.id.tv_consume_workout_calories));
        // The summary adds both burns: 127 + 200 = 327.
        assertEquals("327 千卡", text(calories, R.id.calories_workout_summary_number));

        // turning the phone keeps one burn page
        host.recreate();
        // After recreation the top activity is a new instance, so views are read from it and not
        // from calories.
        CaloriesActivity turned = (CaloriesActivity) host.top();
        // Exactly one child in the container means the restored page did not stack a second burn
        // fragment.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.fragment_calories_container)).getChildCount());
        // the plan arrives after the user has gone back to the burn page and on to the intake page
        turned.findViewById(R.id.calories_income_today).performClick();
        turned.findViewById(R.id.calories_consume_today).performClick();
        // Runs the queued fragment changes of the first two clicks before the last click.
        turned.getSupportFragmentManager().executePendingTransactions();
        turned.findViewById(R.id.calories_income_today).performClick();
        turned.getSupportFragmentManager().executePendingTransactions();
        // Lets the plan request finish; the check below shows its late arrival leaves the intake
        // fragment in place.
        host.awaitIdle();
        assertEquals(CaloriesIncomeFragment.class, turned.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_calories_container).getClass());
    }

    @Test
    public void logsEditsAndDeletesAWorkout() {
        CaloriesActivity calories = openCalories(login());
        calories.findViewById(R.id.calories_consume_add_workout).performClick();
        AddWorkoutActivity add = host.await(AddWorkoutActivity.class);
        add.findViewById(R.id.rl_workout_type).performClick();
        // Position 1 of the type list is the machine strength type, whose sports take a weight.
        pick(add, R.id.lv_workout_type, 1); // 器械力量
        add.findViewById(R.id.rl_workout_name).performClick();
        pick(add, R.id.lv_workout_name, 2); // 深蹲, 60 kcal per 100 reps
        assertEquals("深蹲", text(add, R.id.tv_workout_name));
        // Reps per set 9 and sets 5, with the weight still empty.
        type(add, R.id.et_ci_zu, "9");
        type(add, R.id.et_zu, "5");
        add.findViewById(R.id.add_workout_button).performClick();
        // With no weight the save is refused with a toast and the screen stays open.
        assertEquals("请输入重量", ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_gui_ge, "40");
        add.findViewById(R.id.add_workout_button).performClick();
        host.await(CaloriesActivity.class);
        View squat = row(calories, R.id.finish_workout_lv, 0);
        assertEquals("深蹲", text(squat, R.id.tv_consume_workout_name));
        // A weight sport's spec reads weight, reps per set and sets: 40 kg, 9 reps, 5 sets.
        assertEquals("40公斤*9次/组*5组", text(squat, R.id.tv_consume_workout_count));
        assertEquals("27 千卡", text(squat, R.id.tv_consume_workout_calories)); // 60 x 9 x 5 / 100, not 26.99...
        assertEquals("27 千卡", text(calories, R.id.calories_workout_summary_number));
        // The server keeps the count as one string of weight*reps*sets for sport 20003.
        assertTrue(TestHost.server.records("workouts").contains("\"tid\":20003,\"count\":\"40*9*5\""));

        // Tapping a logged row opens the add screen again, filled with that record's values.
        squat.performClick();
        AddWorkoutActivity edit = host.await(AddWorkoutActivity.class);
        assertEquals("40", text(edit, R.id.et_gui_ge));
        assertEquals("5", text(edit, R.id.et_zu));
        type(edit, R.id.et_zu, "3");
        edit.findViewById(R.id.add_workout_button).performClick();
        host.await(CaloriesActivity.class);
        // With 3 sets: 60 x 9 x 3 = 1620, / 100 = 16.2, shown as 16.
        assertEquals("16 千卡", text(row(calories, R.id.finish_workout_lv, 0), R.id.tv_consume_workout_calories));
        // The same record is changed in place: its count string now ends in 3.
        assertTrue(TestHost.server.records("workouts").contains("\"tid\":20003,\"count\":\"40*9*3\""));

        row(calories, R.id.finish_workout_lv, 0).performClick();
        // Deleting is done from the edit screen of the tapped row.
        host.await(AddWorkoutActivity.class).findViewById(R.id.delete_workout_button).performClick();
        host.await(CaloriesActivity.class);
        // The placeholder is read from the laid-out list child rather than built from the adapter.
        View hint = ((ListView) calories.findViewById(R.id.finish_workout_lv)).getChildAt(0);
        assertEquals("暂无运动记录", text(hint, R.id.tv_consume_workout_name));
        assertEquals("", text(hint, R.id.tv_consume_workout_count));
        assertEquals("", text(hint, R.id.tv_consume_workout_calories));
        assertEquals("0 千卡", text(calories, R.id.calories_workout_summary_number));
        // After the delete the server holds no workouts at all.
        assertEquals("[]", TestHost.server.records("workouts"));

        // a type alone picks its first sport
        calories.findViewById(R.id.calories_consume_add_workout).performClick();
        add = host.await(AddWorkoutActivity.class);
        add.findViewById(R.id.rl_workout_type).performClick();
        pick(add, R.id.lv_workout_type, 2); // 徒手训练
        // Picking only a type fills the name with that type's first sport.
        assertEquals("标准俯卧撑", text(add, R.id.tv_workout_name));
        type(add, R.id.et_ci_zu, "20");
        type(add, R.id.et_zu, "3");
        add.findViewById(R.id.add_workout_button).performClick();
        host.await(CaloriesActivity.class);
        // A bodyweight sport has no weight part: only reps per set and sets.
        assertEquals("20次/组*3组", text(row(calories, R.id.finish_workout_lv, 0), R.id.tv_consume_workout_count));
        // Its count string has two parts, "20*3", for sport 30001.
        assertTrue(TestHost.server.records("workouts").contains("\"tid\":30001,\"count\":\"20*3\""));
    }

    /** From the meal's "+": searches the food database and adds count of the found food at position. */
    private void addFood(CaloriesActivity calories, int mealIndex, String search, int position, String count, String preview) {
        // The "+" icon of the chosen meal section opens the food search.
        meal(calories, mealIndex).findViewById(R.id.iv_food_item_add_icon).performClick();
        AddFoodActivity add = host.await(AddFoodActivity.class);
        type(add, R.id.et_content, search);
        ListView list = add.findViewById(R.id.lv_food_detail);
        // Waits until the list has a row at position and its first row matches the search, so rows
        // left from an earlier list are not tapped.
        host.await(() -> list.getAdapter().getCount() > position
                && ((Food) list.getAdapter().getItem(0)).getName().contains(search));
        list.getAdapter().getView(position, null, list).performClick();
        // The food row's click shows an AddFoodDialog, taken as the latest dialog.
        AddFoodDialog dialog = (AddFoodDialog) ShadowDialog.getLatestDialog();
        dialog.getCountInput().setText(count);
        // The preview updates as soon as the count is set and keeps one decimal.
        assertEquals(preview, dialog.getCaloriesText().getText().toString());
        dialog.getConfirmText().performClick();
        // The dialog closes only once the add is done, so waiting for that orders the next steps.
        host.await(() -> !dialog.isShowing());
        // The search screen stays open after the add; its back button returns to the calories
        // page.
        add.findViewById(R.id.tv_common_action_bar_back).performClick();
        host.await(CaloriesActivity.class);
    }

    @Test
    public void addsAFoodToAMeal() {
        CaloriesActivity calories = income(openCalories(login()));
        // Section 1 is lunch; 150 g x 133 / 100 = 199.5 in the dialog's preview.
        addFood(calories, 1, "鸡胸", 0, "150", "199.5 千卡"); // 133 kcal per 100 g
        View lunch = meal(calories, 1);
        View chicken = row(lunch, R.id.lv_breakfast_food, 0);
        assertEquals("鸡胸肉", text(chicken, R.id.tv_breakfast_item_name));
        assertEquals("150g", text(chicken, R.id.tv_breakfast_item_value));
        // The list drops the preview's .5, as does the meal total and the intake line.
        assertEquals("199 千卡", text(chicken, R.id.tv_breakfast_item_unit_count));
        assertEquals("199 千卡", text(lunch, R.id.tv_breakfast_calories));
        assertEquals("已摄入 199 千卡", text(calories, R.id.tv_calories_income_intake));
        // The record has meal tid 2, today's start in seconds and the food id with its gram count.
        assertTrue(TestHost.server.records("diets").contains("\"tid\":2,\"timestamp\":" + AppUtils.getTodayStartMillis() / 1000
                + ",\"items\":[{\"fid\":20,\"count\":150}]"));
        // the food is now among the recent ones
        meal(calories, 0).findViewById(R.id.iv_food_item_add_icon).performClick();
        // Opening the search from another meal lists recent foods before any search, with the
        // newest first.
        ListView recent = host.await(AddFoodActivity.class).findViewById(R.id.lv_food_detail);
        assertEquals("鸡胸肉", text(recent.getAdapter().getView(0, null, recent), R.id.tv_food_name));
        // an amount that is not a whole number is asked for again
        recent.getAdapter().getView(0, null, recent).performClick();
        AddFoodDialog dialog = (AddFoodDialog) ShadowDialog.getLatestDialog();
        dialog.getCountInput().setText("1.5");
        // A count of 1.5 is refused with a toast and the dialog stays open for another try.
        dialog.getConfirmText().performClick();
        assertEquals("请输入数量", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void changesAndRemovesALoggedFood() {
        CaloriesActivity calories = income(openCalories(login()));
        // Section 0 is breakfast; 2 x 70 = 140.0 kcal, counted in pieces.
        addFood(calories, 0, "煮鸡蛋", 0, "2", "140.0 千卡"); // 70 kcal a piece
        View breakfast = meal(calories, 0);
        row(breakfast, R.id.lv_breakfast_food, 0).performClick();
        AddFoodDialog dialog = (AddFoodDialog) ShadowDialog.getLatestDialog();
        // The dialog of a logged row opens with its count and the food's unit.
        assertEquals("2", dialog.getCountInput().getText().toString());
        assertEquals("个", dialog.getUnitText().getText().toString());
        dialog.getCountInput().setText("2.5");
        dialog.getConfirmText().performClick();
        // Piece counts must be whole too: 2.5 is refused like 1.5.
        assertEquals("请输入数量", ShadowToast.getTextOfLatestToast());
        dialog.getCountInput().setText("3");
        // 3 pieces x 70 = 210.0 in the preview.
        assertEquals("210.0 千卡", dialog.getCaloriesText().getText().toString());
        dialog.getConfirmText().performClick();
        host.await(() -> !dialog.isShowing());
        assertEquals("3个", text(row(breakfast, R.id.lv_breakfast_food, 0), R.id.tv_breakfast_item_value));
        assertEquals("210 千卡", text(breakfast, R.id.tv_breakfast_calories));
        assertEquals("已摄入 210 千卡", text(calories, R.id.tv_calories_income_intake));
        // The base is read back from the page by dropping every non-digit, so the test does not
        // depend on its value.
        int base = Integer.parseInt(text(calories, R.id.tv_calories_income_base_consume).replaceAll("\\D", ""));
        // What may still be eaten is base minus intake: a base of 1800 would show 1590.
        assertEquals((base - 210) + " 千卡", text(calories, R.id.tv_calories_income_can_intake));
        // The server item keeps the food id and the new count of 3.
        assertTrue(TestHost.server.records("diets").contains("{\"fid\":102,\"count\":3}"));

        row(breakfast, R.id.lv_breakfast_food, 0).performClick();
        AddFoodDialog again = (AddFoodDialog) ShadowDialog.getLatestDialog();
        again.getDeleteButton().performClick();
        host.await(() -> !again.isShowing());
        // After the delete the meal's list, total and the intake line all fall to 0, and the
        // allowance returns to the full base.
        assertEquals(0, count(breakfast, R.id.lv_breakfast_food));
        assertEquals("0 千卡", text(breakfast, R.id.tv_breakfast_calories));
        assertEquals("已摄入 0 千卡", text(calories, R.id.tv_calories_income_intake));
        assertEquals(base + " 千卡", text(calories, R.id.tv_calories_income_can_intake));
        // The meal record stays on the server with an empty items array.
        assertTrue(TestHost.server.records("diets").contains("\"items\":[]"));
    }

    /** From the meal's camera icon: the gallery hands over a 64 x 48 PNG, which is cropped and uploaded. */
    private void takePhoto(CaloriesActivity calories, int mealIndex) throws Exception {
        File file = new File(calories.getCacheDir(), "meal.png");
        // A blank 64 x 48 picture in the app's cache dir, wider than high so the crop to a square
        // can be checked.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        // The next ACTION_GET_CONTENT request is answered with this file's Uri, standing for the
        // gallery pick.
        host.answer(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(file)));
        meal(calories, mealIndex).findViewById(R.id.iv_take_photo_icon).performClick();
        // A single photo row means the crop and upload finished for that meal.
        host.await(() -> count(meal(calories, mealIndex), R.id.lv_breakfast_food_photo) == 1);
    }

    @Test
    public void photographsAMeal() throws Exception {
        CaloriesActivity calories = income(openCalories(login()));
        // Section 3 is dinner, whose record has meal tid 3.
        takePhoto(calories, 3);
        assertEquals("照片上传成功", ShadowToast.getTextOfLatestToast());
        ImageView shown = row(meal(calories, 3), R.id.lv_breakfast_food_photo, 0).findViewById(R.id.iv_breakfast_item_photo);
        // The photo row loads its image apart from the list, so the wait is on the drawable.
        host.await(() -> shown.getDrawable() != null);
        // Pulls the img URL from the photo of the tid 3 record; if none matches, the whole text is
        // kept and reading it as a URL fails.
        String img = TestHost.server.records("diets").replaceAll(".*\"tid\":3,.*\\{\"img\":\"([^\"]*)\"}.*", "$1");
        BufferedImage uploaded = ImageIO.read(new URL(img));
        // The source was 64 x 48, so equal sides show the upload was cropped square.
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
    }

    @Test
    public void deletesAMealPhoto() throws Exception {
        CaloriesActivity calories = income(openCalories(login()));
        takePhoto(calories, 0);
        row(meal(calories, 0), R.id.lv_breakfast_food_photo, 0).performClick();
        // The delete button of the photo detail opens a separate confirm screen.
        host.await(DietPhotoDetail.class).findViewById(R.id.btn_photo_detail_delete).performClick();
        ConfirmPhotoActivity confirm = host.await(ConfirmPhotoActivity.class);
        assertEquals("确定删除这张照片吗？", text(confirm, R.id.confirm_notification));
        confirm.findViewById(R.id.btn_confirm).performClick();
        // The confirm screen first changes its message and only then closes.
        host.await(() -> text(confirm, R.id.confirm_notification).equals("照片已删除"));
        assertFalse(confirm.isFinishing()); // the message shows before the screen closes
        // Advancing the main looper by 1.5 s runs the delayed close of the confirm screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        host.await(CaloriesActivity.class);
        assertEquals(0, count(meal(calories, 0), R.id.lv_breakfast_food_photo));
        // The meal record stays, with an empty photos array.
        assertTrue(TestHost.server.records("diets").contains("\"photos\":[]"));
    }

    /** Logs count of food fid to meal tid of the day starting at day, through the app's diet record manager. */
    private void logFood(int tid, long day, int fid, int count) {
        // A one-element array so the callback can set the flag the wait reads.
        final boolean[] done = {false};
        ArrayList<ItemCount> items = new ArrayList<>();
        items.add(new ItemCount(fid, count));
        // Meal tids are 1 breakfast, 2 lunch, 3 dinner, 4 snack, while sections are ordered
        // breakfast, lunch, snack, dinner.
        DietRecordManager.getInstance().addDietRecordItems(new DietRecord(1, tid, day, items), host.top(), new DietRecordAddedCallback() {
            @Override
            public void onDietRecordAdded(DietRecord item, int total) {
                done[0] = true;
            }

            @Override
            public void onError(ResultStatus status) {
            }
        });
        // Blocks until the manager reports the add; onError sets nothing.
        host.await(() -> done[0]);
    }

    private static View cell(Activity a, int position) {
        GridView grid = a.findViewById(R.id.gv_food_record_calendar);
        // Builds the calendar cell fresh from the grid's adapter, so it can be read and clicked
        // without layout.
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void browsesTheDietHistoryByDay() throws Exception {
        // The main screen is later taken back from host.top(), since logFood needs a live activity
        // as its context.
        login();
        long today = AppUtils.getTodayStartMillis();
        // 200 g x 116 / 100 = 232 for today's breakfast.
        logFood(1, today, 1, 200); // 米饭 116 kcal per 100 g
        // 150 g x 125 / 100 = 187.5, shown later as 187, on dinner seven days back.
        logFood(3, today - 7 * DAY, 19, 150); // 牛肉 125 kcal per 100 g, a week ago
        CaloriesActivity calories = income(openCalories((MainActivity) host.top()));
        takePhoto(calories, 1);
        // The action bar's save area opens the diet history.
        calories.findViewById(R.id.rl_common_actionbar_save).performClick();
        FoodRecordActivity history = host.await(FoodRecordActivity.class);
        // History opens on today: the breakfast rice and an empty dinner.
        assertEquals("232 千卡", text(meal(history, 0), R.id.tv_breakfast_calories));
        assertEquals("0 千卡", text(meal(history, 3), R.id.tv_breakfast_calories));
        row(meal(history, 1), R.id.lv_breakfast_food_photo, 0).performClick();
        DietPhotoDetail photo = host.await(DietPhotoDetail.class);
        // Photos seen from history cannot be deleted, and the detail carries the photo's day
        // start.
        assertEquals(View.GONE, photo.findViewById(R.id.btn_photo_detail_delete).getVisibility());
        assertEquals(today, photo.getIntent().getLongExtra(DietPhotoDetail.EXTRA_IMAGE_TIMESTAMP, 0));
        // Tapping the picture closes the detail.
        photo.findViewById(R.id.iv_diet_photo).performClick();
        host.await(FoodRecordActivity.class);

        // Today's column in the week grid, e.g. 3 when today is three days after the week's start.
        int weekday = (int) ((today - AppUtils.getCurrentWeekStartMillis()) / DAY);
        history.findViewById(R.id.rl_left_food_record_date).performClick();
        // One week back the same column is the day of the beef record.
        cell(history, weekday).performClick();
        assertEquals("0 千卡", text(meal(history, 0), R.id.tv_breakfast_calories));
        assertEquals("187 千卡", text(meal(history, 3), R.id.tv_breakfast_calories));
        View beef = row(meal(history, 3), R.id.lv_breakfast_food, 0);
        assertEquals("牛肉", text(beef, R.id.tv_breakfast_item_name));
        assertEquals("150g", text(beef, R.id.tv_breakfast_item_value));

        // Ten more taps after the first would be eleven weeks back, yet the grid shows ten weeks
        // back, so it stops going left there.
        for (int i = 0; i < 10; i++) {
            history.findViewById(R.id.rl_left_food_record_date).performClick();
        }
        long earliest = AppUtils.getCurrentWeekStartMillis() - 70 * DAY;
        assertEquals(AppUtils.formatDayOfMonth(earliest), text(cell(history, 0), R.id.tv_my_coach_date));
        // The header shows the year and month of the first cell of that earliest week.
        assertEquals(AppUtils.formatYearMonth(earliest), text(history, R.id.tv_food_record_dates));
    }

    private static String burn(Context ctx, int sportId, String count) {
        // Looks the sport up in the prepared food database by id.
        Sport s = SportsFoodDao.getInstance().getSportById(sportId, ctx);
        CalorieConsumeFragment.WorkoutItem item = new CalorieConsumeFragment.WorkoutItem(s.getSportName(),
                s.getDescription(), count, Integer.toString(s.getCalories()), sportId, 0);
        // Joins the item's spec text and calories text with a space, the form the assertions
        // compare.
        return item.toSpecString() + " " + item.getCaloriesText();
    }

    @Test
    public void caloriesFollowTheUnitOfTheFoodOrSport() {
        Context ctx = RuntimeEnvironment.getApplication();
        // No login here: the database path is set and the database prepared by hand so the lookups
        // work without any screen.
        FoodDatabaseHelper.setDatabasePath(ctx);
        FoodDatabaseHelper.prepareDatabase(ctx);
        // 250 g x 116 / 100 = 290.
        assertEquals(290, new ItemCount(1, 250).getPriceForCount(ctx)); // 米饭 116 per 100 g
        // 150 x 133 / 100 = 199.5 truncates to 199.
        assertEquals(199, new ItemCount(20, 150).getPriceForCount(ctx)); // 鸡胸肉 133 per 100 g, 199.5 cut
        assertEquals(210, new ItemCount(102, 3).getPriceForCount(ctx)); // 煮鸡蛋 70 a piece
        assertEquals("45分钟 450", burn(ctx, 10001, "45")); // 跑步 600 an hour
        // 20 reps x 3 sets x 40 / 100 = 24.
        assertEquals("20次/组*3组 24", burn(ctx, 30001, "20*3")); // 标准俯卧撑 40 per 100 reps
        // 8 x 4 = 32 reps, 32 x 50 / 100 = 16; the 60 kg has no part in it.
        assertEquals("60公斤*8次/组*4组 16", burn(ctx, 20002, "60*8*4")); // 卧推 50 per 100 reps, weight aside
        assertEquals("0分钟 0", burn(ctx, 10001, "20*3")); // counts that do not fit the unit
    }

    @Test
    public void groupsFoodsByMeal() {
        login();
        long today = AppUtils.getTodayStartMillis();
        logFood(1, today, 3, 50); // 燕麦片 183
        logFood(2, today, 1, 200); // 米饭 232
        logFood(3, today, 19, 100); // 牛肉 125
        logFood(4, today, 103, 1); // 苹果 100 a piece
        // Logged a day before today's start, so the page of today must not list it.
        logFood(2, today - DAY, 28, 100); // yesterday's 汉堡 is not today's
        CaloriesActivity calories = income(openCalories((MainActivity) host.top()));
        // Expected rows in section order; snack (tid 4) comes before dinner (tid 3).
        String[][] meals = {{"早餐", "燕麦片", "183"}, {"午餐", "米饭", "232"}, {"加餐", "苹果", "100"}, {"晚餐", "牛肉", "125"}};
        for (int i = 0; i < 4; i++) {
            View meal = meal(calories, i);
            assertEquals(meals[i][0], text(meal, R.id.tv_breakfast_name));
            // Each section lists only its own single food, so foods are grouped by tid.
            assertEquals(1, count(meal, R.id.lv_breakfast_food));
            assertEquals(meals[i][1], text(row(meal, R.id.lv_breakfast_food, 0), R.id.tv_breakfast_item_name));
            assertEquals(meals[i][2] + " 千卡", text(meal, R.id.tv_breakfast_calories));
        }
        // 183 + 232 + 100 + 125 = 640, with yesterday's burger left out.
        assertEquals("已摄入 640 千卡", text(calories, R.id.tv_calories_income_intake));
        int base = Integer.parseInt(text(calories, R.id.tv_calories_income_base_consume).replaceAll("\\D", ""));
        // Allowance is base minus 640, read the same way as the base in
        // changesAndRemovesALoggedFood.
        assertEquals((base - 640) + " 千卡", text(calories, R.id.tv_calories_income_can_intake));
    }
}
