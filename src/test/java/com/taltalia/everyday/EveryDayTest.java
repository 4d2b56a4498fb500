/*
 * Robolectric tests drive the app's daily dashboard after a member logs in: each test taps views,
 * feeds accelerometer readings and moves the shadow clock, then checks screen text and the JSON
 * records the server held by TestHost received. setUp resets shared test state, pins the clock to
 * now, adds an accelerometer, then launches and logs in before every test. Step tests pair walk()
 * with tick(): walk() swaps the step service's timer for a directly run save task, and tick()
 * moves the clock 5 s and runs it, so each pair is one check. makeWeek() writes measurements, a
 * workout and a walk, waiting on each callback before the asserts.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltalia.coach.HealthRecord;
import com.taltalia.coach.HealthRecordRepository;
import com.taltalia.coach.WorkoutRecordListCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.StepRepository;
import com.taltalia.coach.HealthRecordListCallback;
import com.taltalia.coach.WorkoutItem;
import com.taltalia.coach.WorkoutRecord;
import com.taltalia.coach.WorkoutRecordRepository;
import com.taltalia.everyday.steps.StepService;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.testing.AppHost;
import com.taltalia.testing.TestHost;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The every-day tab's jobs, from the app's start on the stand-in server. The app's classes run on
 * Robolectric's clock, set to now, so that a test can move time on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.taltalia.everyday", "com.taltalia.coach", "com.taltalia.storage"})
public class EveryDayTest {

    // One day in milliseconds, 24 × 60 × 60 × 1000, used to shift day and week starts by whole
    // days.
    private static final long DAY = 86400000L;

    private AppHost host;
    private MainActivity main;
    private Sensor accelerometer;
    // The step service's save task, built by the first walk() of a test and run by each tick(); it
    // is null until then, so tick() must not come before a walk().
    private TimerTask check;

    @Before
    public void setUp() {
        // Order matters: shared state is reset and the clock set to now before the app starts, so
        // app dates agree with the LocalDate.now() the helpers below use.
        TestHost.reset();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // The accelerometer is added before launch so the sensor manager already has it when the
        // app starts.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
        host = AppHost.launch();
        // Most helpers tap on this activity, and perDay() reads its fragments.
        main = host.login("13800000001", "member123");
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static String text(View root, int id) {
        // The view must be a TextView; any other view type fails the cast.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A user's tap, a few seconds after the last one. */
    private void tap(Activity activity, int id) {
        // Each tap moves the clock 3 s, so the 16 taps of a loop below move it 48 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.findViewById(id).performClick();
        host.step();
    }

    private <T extends Activity> T open(int id, Class<T> type) {
        // Returns only once an activity of the given type is shown, so callers can read its views
        // at once.
        tap(main, id);
        return host.await(type);
    }

    private void back(Activity activity) {
        // Waits for the dashboard again, so asserts after back() read the dashboard's views.
        tap(activity, R.id.tv_common_action_bar_back);
        host.await(MainActivity.class);
    }

    private static JSONArray records(String list) {
        try {
            return new JSONArray(TestHost.server.records(list));
        } catch (JSONException e) {
            // The checked JSONException becomes an AssertionError so records() can run inside
            // await lambdas, which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The water totals the server got, in order of size. */
    private int[] waterSent(int count) throws JSONException {
        // Waits for exactly count records and re-reads the list on each read; sorting makes the
        // result independent of the order uploads arrive in.
        host.await(() -> records("waters").length() == count);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = records("waters").getJSONObject(i).getInt("value");
        Arrays.sort(values);
        return values;
    }

    private static PerDayFragment perDay(MainActivity main) {
        // Scans the dashboard's fragments and fails the test if none is a PerDayFragment.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PerDayFragment) return (PerDayFragment) fragment;
        }
        throw new AssertionError("no dashboard");
    }

    /** Accelerometer readings: a peak above the detector's threshold per step, then its cooldown at rest. */
    private void walk(int steps) {
        // JUnit makes a new test instance per test, so the timer is replaced once per test and the
        // same task is reused after that.
        if (check == null) {
            // The service's 5 s check runs on a real-time Timer; the test runs it after moving the clock.
            StepService service = ReflectionHelpers.getField(perDay(main), "stepService");
            ((Timer) ReflectionHelpers.getField(service, "timer")).cancel();
            check = (TimerTask) ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    StepService.class.getName() + "$CounterSaveTask"), ClassParameter.from(StepService.class, service));
        }
        // Each step is 13 readings with one peak, with at least 50 readings: walk(30) sends 390
        // readings with 30 peaks, and walk(0) sends 50 at rest.
        for (int i = 0; i < Math.max(steps * 13, 50); i++) {
            // At rest the magnitude is √(3² + 9.3²) ≈ 9.77, close to gravity; a peak is √(3² +
            // 15²) ≈ 15.30.
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0f, 3f, steps > 0 && i % 13 == 0 ? 15f : 9.3f}).build());
        }
        host.step();
    }

    private void tick() {
        // One check: 5 s on the clock, then the save task run by hand, as the cancelled timer
        // would have run it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        check.run();
        host.step();
    }

    /** Walks through the given number of 5 s checks. */
    private void walkFor(int checks, int stepsPerCheck) {
        // For example, walkFor(4, 30) gives 120 steps over 20 s of checks.
        for (int i = 0; i < checks; i++) {
            walk(stepsPerCheck);
            tick();
        }
    }

    private void await(boolean[] done) {
        // The flag is set by a repository callback, so the wait ends once that write has answered.
        host.await(() -> done[0]);
    }

    /**
     * The member's week as the scale, workout and step screens leave it: a measurement last week
     * and one today, a 30-minute run today, and 120 steps in a 20 s walk.
     */
    private void makeWeek() throws JSONException {
        // The first measurement falls 3 days before this week starts, in last week; the second is
        // one minute ago, today.
        long[] times = {AppUtils.getCurrentWeekStartMillis() - 3 * DAY, AppUtils.getCurrentTimeMillis() - 60000};
        // The asserts below read these as grams and per mille of weight: 72000 shows as 72.0 kg,
        // and fat 200 on 70 kg is 14.0 kg.
        int[][] values = {{72000, 250, 400, 1650}, {70000, 200, 420, 1600}};
        for (int r = 0; r < 2; r++) {
            JSONArray items = new JSONArray();
            String[] types = {"weight", "fat", "muscle", "bmr"};
            for (int i = 0; i < 4; i++) items.put(new JSONObject().put("type", types[i]).put("value", values[r][i]));
            boolean[] done = {false};
            HealthRecordRepository.getInstance().addRecord(1, new HealthRecord(1, "C8:FD:19:00:00:01", times[r], items),
                    main, new HealthRecordListCallback() {
                        public void onHealthRecordList(ArrayList<HealthRecord> records) {
                            done[0] = true;
                        }

                        public void onError(ResultStatus status) {
                        }
                    });
            // Each record is awaited before the next is added, so the two are stored in order.
            await(done);
        }
        boolean[] done = {false};
        WorkoutRecordRepository.getInstance().addRecord(new WorkoutRecord(1, AppUtils.getTodayStartMillis(),
                new WorkoutItem(0, 10001, "30")), main, new WorkoutRecordListCallback() {
                    public void onWorkoutRecordList(ArrayList<WorkoutRecord> records) {
                        done[0] = true;
                    }

                    public void onError(ResultStatus status) {
                    }
                });
        await(done);
        // Four checks of 30 steps: 120 steps over 20 s.
        walkFor(4, 30);
    }

    private static int signsThisWeek(int... days) {
        LocalDate today = LocalDate.now();
        // previousOrSame keeps today when today is Sunday, so the week starts on Sunday.
        LocalDate sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        int count = 0;
        // For example, on a Wednesday the Sunday is 3 days back: offsets 0, −1 and −3 count and −5
        // and −8 do not, giving 3.
        for (int day : days) if (!today.plusDays(day).isBefore(sunday)) count++;
        return count;
    }

    @Test
    public void dashboardShowsTheMembersDay() throws Exception {
        assertEquals("小林", text(main, R.id.per_day_user_nickname));
        assertNotNull(((ImageView) main.findViewById(R.id.per_day_user_img)).getDrawable());
        assertEquals("私教 20 次卡", text(main, R.id.per_day_membership_level));
        // The card ends 300 days after today; the ranking test moves 400 days on to pass that
        // date.
        assertEquals(AppUtils.formatDateCn(AppUtils.getTodayStartMillis() + 300 * DAY), text(main, R.id.per_day_member_end_date));
        assertEquals("塔塔健身 国贸店", text(main, R.id.per_day_gym_name));
        assertEquals("综合训练", text(main, R.id.per_day_body_target_content));
        assertEquals("已打卡 " + signsThisWeek(0, -1, -3, -5, -8) + " 次", text(main, R.id.per_day_sign_content));
        assertEquals("0 步", text(main, R.id.per_day_step_content));
        assertEquals("0 毫升", text(main, R.id.per_day_water_content));
        assertEquals("本周减脂 0.0 公斤", text(main, R.id.per_day_achievement_content));
        assertEquals("尚未测量", text(main, R.id.per_day_body_problem_content));
        // Not measured yet: the BMR comes from height 175 and age.
        int bmr = (int) (175 * 5.0 + 931.5999999999999 - (LocalDate.now().getYear() - 1990) * 6.8 + 66.0);
        assertEquals("基础代谢 " + bmr + " 千卡", text(main, R.id.tv_calories_per_day_base_consume));
        assertEquals(bmr + " 千卡", text(main, R.id.tv_calories_per_day_can_intake));

        makeWeek();
        // Opening the water screen and going back returns to the dashboard, whose new values are
        // then checked.
        back(open(R.id.per_day_water_area, WaterActivity.class));
        // Fat mass fell from 72 kg × 250‰ = 18.0 kg last week to 70 kg × 200‰ = 14.0 kg.
        assertEquals("本周减脂 4.0 公斤", text(main, R.id.per_day_achievement_content));
        assertEquals("120 步", text(main, R.id.per_day_step_content));
        assertEquals("基础代谢 1600 千卡", text(main, R.id.tv_calories_per_day_base_consume));
        // 30 minutes' run at 600 kcal an hour, and 1 minute of walking at 255 kcal an hour.
        assertEquals("运动消耗 304 千卡", text(main, R.id.tv_calories_per_day_sport_consume));
        // What can be taken in is the measured BMR plus the sport: 1600 + 304 = 1904.
        assertEquals("1904 千卡", text(main, R.id.tv_calories_per_day_can_intake));
        assertNotEquals("尚未测量", text(main, R.id.per_day_body_problem_content));
    }

    @Test
    public void stepsAreCountedInTheBackgroundAndUploaded() throws Exception {
        // Four checks of 25 steps: 100 steps.
        walkFor(4, 25);
        assertEquals("100 步", text(main, R.id.per_day_step_content));
        assertEquals(100, StepRepository.getInstance().getCurrentStepRecord(AppUtils.getTodayStartMillis(), main).getCount());
        // This check has no readings, which ends the walk and uploads it; the server already holds
        // one step record, so the upload is at index 1.
        tick();
        host.await(() -> records("steps").length() == 2);
        JSONObject uploaded = records("steps").getJSONObject(1);
        assertEquals(1, uploaded.getInt("uid"));
        assertEquals(100, uploaded.getInt("count"));
        // The upload gives the day start in seconds, not milliseconds.
        assertEquals(AppUtils.getTodayStartMillis() / 1000, uploaded.getLong("start_time"));
        // Five checks of 5 s each, the last without steps, make 25 s.
        assertEquals(25, uploaded.getLong("seconds"));
    }

    private ListView stepRanking() {
        ListView list = open(R.id.per_day_step_area, StepTopActivity.class).findViewById(R.id.step_top_user_list);
        // Three rows: the own row on top, then the two ranked members.
        host.await(() -> list.getAdapter().getCount() == 3);
        return list;
    }

    @Test
    public void stepRankingShowsOwnRowFirst() throws Exception {
        walkFor(4, 30);
        // A walk still going is not uploaded, so the server has only its first record; opening the
        // ranking uploads today's 120 steps, checked at index 1 below.
        assertEquals(1, records("steps").length());
        ListView list = stepRanking();
        View self = list.getAdapter().getView(0, null, list);
        assertEquals("小林", text(self, R.id.step_top_self_nickname));
        assertEquals("第 2 名", text(self, R.id.step_top_self_order));
        assertEquals("120", text(self, R.id.step_top_self_count));
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("阿杰", text(first, R.id.step_top_nickname));
        assertEquals("8421", text(first, R.id.step_top_count));
        assertEquals("小林", text(list.getAdapter().getView(2, null, list), R.id.step_top_nickname));
        assertEquals(120, records("steps").getJSONObject(1).getInt("count"));
        // A year on, the member's cards have run out: the own row is not ranked.
        back(host.top());
        // 400 days passes the card end date set 300 days after today.
        ShadowSystemClock.advanceBy(Duration.ofDays(400));
        list = stepRanking();
        assertEquals("会员才能参与排名", text(list.getAdapter().getView(0, null, list), R.id.step_top_self_order));
        // Offline today's own record is not uploaded, and the ranking is still asked for.
        back(host.top());
        // Today's record is stored with 120 steps and 20000 ms before the server goes down.
        StepRepository.getInstance().saveStepRecord(AppUtils.getTodayStartMillis(), 120, 20000L, main);
        TestHost.server.stop();
        StepTopActivity offline = open(R.id.per_day_step_area, StepTopActivity.class);
        host.awaitIdle();
        // The progress view is hidden once the failed requests have answered.
        assertEquals(View.GONE, offline.findViewById(R.id.step_top_progress).getVisibility());
    }

    @Test
    public void waterIsLoggedFromTheDashboardAndItsScreen() throws Exception {
        tap(main, R.id.per_day_add_water_button_area);
        tap(main, R.id.per_day_add_water_button_area);
        assertEquals("400 毫升", text(main, R.id.per_day_water_content));
        SoundPool sounds = ReflectionHelpers.getField(perDay(main), "soundPool");
        // One drinking sound per dashboard tap.
        assertEquals(2, shadowOf(sounds).getResourcePlaybacks(R.raw.drank_water).size());

        WaterActivity water = open(R.id.per_day_water_area, WaterActivity.class);
        assertEquals("今日已喝水 400 毫升", text(water, R.id.water_total_amount_number));
        tap(water, R.id.iv_add_water);
        tap(water, R.id.iv_add_water);
        assertEquals("今日已喝水 800 毫升", text(water, R.id.water_total_amount_number));
        int[] bars = {R.id.bar_sun, R.id.bar_mon, R.id.bar_tue, R.id.bar_wed, R.id.bar_thr, R.id.bar_fri, R.id.bar_sat};
        // getValue() gives Monday 1 to Sunday 7; % 7 turns Sunday into 0 to match the array, which
        // starts on Sunday.
        View today = water.findViewById(bars[LocalDate.now().getDayOfWeek().getValue() % 7]);
        // 14 dp per 200 ml: 800 ml makes 56 dp, in pixels.
        int height = (int) (800 * AppUtils.dpToPx(14, water) / 200);
        assertEquals(height, today.getLayoutParams().height);
        // A week back has no records; forward again is this week.
        tap(water, R.id.rl_left_water);
        // The month label follows the week 7 days back.
        assertEquals(AppUtils.formatYearMonth(AppUtils.getCurrentWeekStartMillis() - 7 * DAY), text(water, R.id.tv_water_month));
        assertEquals(0, today.getLayoutParams().height);
        tap(water, R.id.rl_right_water);
        assertEquals(height, today.getLayoutParams().height);

        back(water);
        assertEquals("800 毫升", text(main, R.id.per_day_water_content));
        // Two totals came from dashboard taps and two from the water screen.
        assertArrayEquals(new int[]{200, 400, 600, 800}, waterSent(4));
    }

    @Test
    public void waterGoesUpBy200CapsAt3000AndResets() throws Exception {
        WaterActivity water = open(R.id.per_day_water_area, WaterActivity.class);
        for (int i = 1; i <= 16; i++) {
            tap(water, R.id.iv_add_water);
            // The 15th tap reaches 200 × 15 = 3000, and the 16th leaves it there.
            assertEquals("今日已喝水 " + Math.min(200 * i, 3000) + " 毫升", text(water, R.id.water_total_amount_number));
        }
        tap(water, R.id.btn_reset_water);
        assertEquals("今日已喝水 0 毫升", text(water, R.id.water_total_amount_number));
        back(water);
        assertEquals("0 毫升", text(main, R.id.per_day_water_content));
        for (int i = 0; i < 16; i++) tap(main, R.id.per_day_add_water_button_area);
        assertEquals("3000 毫升", text(main, R.id.per_day_water_content));
        // Each tap under the cap sent the day's total (200 ... 3000, twice), and the reset sent 0.
        int[] sent = waterSent(31);
        // Sorted, the 31 values are 0, then each of 200 … 3000 twice: index 0 gives 0, 1 and 2
        // give 200, 30 gives 15 × 200 = 3000.
        for (int i = 0; i < 31; i++) assertEquals((i + 1) / 2 * 200, sent[i]);
    }

    @Test
    public void trainingTargetIsSaved() throws Exception {
        MyTargetActivity target = open(R.id.per_day_body_target_area, MyTargetActivity.class);
        assertEquals("小林，请选择你的健身目标", text(target, R.id.tv_set_target_static));
        // A new member starts with the multi-function target selected, and choosing another target
        // clears it.
        assertTrue(target.findViewById(R.id.tv_target_multi_function_train).isSelected());
        tap(target, R.id.tv_target_HIIT_train);
        assertTrue(target.findViewById(R.id.tv_target_HIIT_train).isSelected());
        assertFalse(target.findViewById(R.id.tv_target_multi_function_train).isSelected());
        tap(target, R.id.btn_confirm);
        host.await(MainActivity.class);
        assertEquals("HIIT训练", text(main, R.id.per_day_body_target_content));
        // The chosen target is saved on the server's first user record as 4.
        assertEquals(4, records("users").getJSONObject(0).getInt("target"));
    }

    @Test
    public void achievementComparesWeeksAndSharesToWeChat() throws Exception {
        makeWeek();
        AchievementActivity achievement = open(R.id.per_day_achievement_area, AchievementActivity.class);
        long weekStart = AppUtils.getCurrentWeekStartMillis();
        // The range runs from the week start to 6 days later.
        assertEquals(AppUtils.formatMonthDay(weekStart) + "-" + AppUtils.formatMonthDay(weekStart + 6 * DAY),
                text(achievement, R.id.tv_achievement_date));
        // Weight 70.0 is 2.0 down from 72.0; fat 14.0 is 4.0 down from 18.0; muscle 70 × 420‰ =
        // 29.4 is 0.6 up from 72 × 400‰ = 28.8.
        String[] shown = {"70.0 公斤", "2.0 公斤", "14.0 公斤", "4.0 公斤", "29.4 公斤", "0.6 公斤"};
        int[] ids = {R.id.tv_weight, R.id.tv_weight_change, R.id.tv_fat, R.id.tv_fat_change, R.id.tv_muscle, R.id.tv_muscle_change};
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], text(achievement, ids[i]));
        View steps = achievement.findViewById(R.id.ll_achievement_step_area);
        // The 20 s walk from makeWeek() shows as 1 minute.
        assertEquals("1 分钟", text(steps, R.id.tv_step_detail));
        ListView workouts = achievement.findViewById(R.id.lv_this_week_sport_detail);
        assertEquals(1, workouts.getAdapter().getCount());
        assertEquals("跑步", text(workouts.getAdapter().getView(0, null, workouts), R.id.tv_workout_record_name));
        // Last week has its own measurement and none before it to compare with, and no steps.
        tap(achievement, R.id.rl_left_achievement);
        assertEquals("72.0 公斤", text(achievement, R.id.tv_weight));
        assertEquals("--", text(achievement, R.id.tv_weight_change));
        assertEquals(View.GONE, steps.getVisibility());
        tap(achievement, R.id.rl_right_achievement);
        assertEquals("70.0 公斤", text(achievement, R.id.tv_weight));

        // Sharing to a friend: with no WeChat app the SDK declines, and the popup closes.
        tap(achievement, R.id.rl_common_actionbar_save);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup dims the activity to half alpha, and closing it sets it back to 1.
        assertEquals(0.5f, achievement.getWindow().getAttributes().alpha, 0f);
        popup.getContentView().findViewById(R.id.rl_share_friend_area).performClick();
        host.step();
        assertFalse(popup.isShowing());
        assertEquals(1f, achievement.getWindow().getAttributes().alpha, 0f);
        // The share declines without leaving the achievement screen.
        assertEquals(achievement, host.top());
    }

    @Test
    public void signRankingShowsTheWeek() throws Exception {
        SignTopActivity signs = open(R.id.per_day_sign_area, SignTopActivity.class);
        ListView list = signs.findViewById(R.id.sign_top_user_list);
        // Two rows, one per member who has signed in.
        host.await(() -> list.getAdapter().getCount() == 2);
        int mine = signsThisWeek(0, -1, -3, -5, -8);
        int his = signsThisWeek(0, -2, -4);
        assertEquals("已打卡 " + mine + " 次", text(signs, R.id.sign_status_detail));
        int own = AppUtils.getColor(R.color.per_day_body_problem, signs);
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The own row is first when its count is at least the other's, so a tie puts it first.
            boolean me = (i == 0) == (mine >= his);
            assertEquals("NO." + (i + 1), text(row, R.id.top_user_order));
            assertEquals(me ? "小林" : "阿杰", text(row, R.id.top_user_nickname));
            assertEquals((me ? mine : his) + " 次", text(row, R.id.top_user_sign_number));
            // Only the own row's nickname uses the dashboard's highlight color.
            assertEquals(me, ((TextView) row.findViewById(R.id.top_user_nickname)).getCurrentTextColor() == own);
        }
        tap(signs, R.id.sign_quit_button);
        host.await(MainActivity.class);
    }

    @Test
    public void aWalkCountsOnceItLasts20SecondsAndEachDayHasItsRecord() throws Exception {
        // 15 s of walking is dropped.
        walkFor(3, 20);
        // This check has no readings and ends the 15 s walk before it reaches 20 s, so its 60
        // steps are dropped.
        tick();
        assertEquals("0 步", text(main, R.id.per_day_step_content));
        // The fourth check with steps makes 20 s: the walk counts and is saved.
        for (int i = 0; i < 4; i++) {
            walk(10);
            tick();
            // Only the fourth pass reaches 20 s and shows all 40 steps at once.
            assertEquals(i < 3 ? "0 步" : "40 步", text(main, R.id.per_day_step_content));
        }
        assertEquals(40, StepRepository.getInstance().getCurrentStepRecord(AppUtils.getTodayStartMillis(), main).getCount());
        // Standing still ends the walk, which is uploaded; readings at rest are no steps.
        walk(0);
        tick();
        // The raw JSON text is searched, so any record with that count matches.
        host.await(() -> TestHost.server.records("steps").contains("\"count\":40"));
        // 60 more steps over 25 s plus the ending check bring the day to 100.
        walkFor(5, 12);
        tick();
        assertEquals("100 步", text(main, R.id.per_day_step_content));
        host.await(() -> TestHost.server.records("steps").contains("\"count\":100"));

        // A walk over midnight counts to the old day, and the new day starts at 0.
        long yesterday = AppUtils.getTodayStartMillis();
        for (int i = 0; i < 3; i++) {
            walk(10);
            tick();
        }
        walk(10);
        // Moves the clock exactly to midnight; the next tick then runs 5 s into the new day.
        ShadowSystemClock.advanceBy(Duration.ofMillis(yesterday + DAY - AppUtils.getCurrentTimeMillis()));
        tick();
        assertEquals("0 步", text(main, R.id.per_day_step_content));
        // The 40 steps of the walk over midnight join the old day: 100 + 40 = 140.
        host.await(() -> TestHost.server.records("steps").contains("\"count\":140"));
        walkFor(4, 5);
        // Four checks of 5 steps and an ending check give the new day 20.
        tick();
        assertEquals("20 步", text(main, R.id.per_day_step_content));
        assertEquals(140, StepRepository.getInstance().getCurrentStepRecord(yesterday, main).getCount());
        assertEquals(20, StepRepository.getInstance().getCurrentStepRecord(yesterday + DAY, main).getCount());
        // The new day's upload has its own start, in seconds.
        host.await(() -> TestHost.server.records("steps").contains("\"start_time\":" + (yesterday + DAY) / 1000));
    }
}
