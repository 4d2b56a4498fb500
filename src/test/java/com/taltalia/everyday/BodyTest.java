/*
 * Tests the body measurement report in the running app and the body item classes that grade each
 * metric. The UI tests launch the app through AppHost, log in, add or type a measurement and open
 * BodyDetailActivity. They read its score, conclusion and table rows, then check the server's copy
 * over HTTP. The unit tests build BmiItem, BodyFatIndex and the other items directly from a value,
 * an age and a sex flag (true for a man). They check each item's stage, texts and icon at the band
 * edges. The static helpers are also used by ScaleTest.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.taltalia.coach.HealthRecord;
import com.taltalia.coach.HealthRecordRepository;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.HealthRecordListCallback;
import com.taltalia.everyday.body.BmiItem;
import com.taltalia.everyday.body.BmrAgeItem;
import com.taltalia.everyday.body.BmrItem;
import com.taltalia.everyday.body.BodyFatIndex;
import com.taltalia.everyday.body.BodyItem;
import com.taltalia.everyday.body.BodyMetrics;
import com.taltalia.everyday.body.BoneWeightItem;
import com.taltalia.everyday.body.MuscleIndex;
import com.taltalia.everyday.body.RangeStage;
import com.taltalia.everyday.body.VisceralFatIndex;
import com.taltalia.everyday.body.WaterIndex;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.testing.AppHost;
import com.taltalia.testing.TestHost;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BodyTest {

    /**
     * Launched inside each UI test; the static helpers take it as a parameter instead.
     */
    private AppHost host;

    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void reportShowsTheLatestMeasurementAndDeletesIt() {
        host = AppHost.launch();
        MainActivity main = login(host);
        // 90 kg, 30% fat, 30% muscle: BMI 29.3 high (-5), fat very high (-41), muscle low (-10).
        AtomicReference<Object> saved = new AtomicReference<>();
        // BodyMetrics gets a name, the weight in grams (90000 is 90 kg), the height and fat and
        // muscle in tenths of a percent (300 is 30%); toRecord(1) makes member 1's record.
        HealthRecordRepository.getInstance().addRecord(1, new BodyMetrics("00:00:00:00:00:00", 90000, 175, 300, 300).toRecord(1),
                main, callback(saved));
        // The report is opened only after the server has answered the save.
        host.await(() -> saved.get() != null);
        BodyDetailActivity report = openReport(host, main);
        // The score is 100 - 5 - 41 - 10 = 44, from the three deductions listed above.
        assertEquals("44", text(report, R.id.body_detail_score_number));
        assertEquals("体脂偏高", text(report, R.id.body_detail_conclusion));
        assertEquals("29.3", row(report, R.string.body_bmi_title));
        // Fat weight is 90 kg * 30% = 27.0 kg.
        assertEquals("27.0 公斤", row(report, R.string.body_fat_weight_title));
        TableLayout table = report.findViewById(R.id.body_detail_table);
        // Row 1 is the BMI row, and clicking it opens its detail area with the BMI description.
        table.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, table.getChildAt(1).findViewById(R.id.body_detail_element_detail_area).getVisibility());
        assertEquals("BMI偏高，体型偏胖", text(table.getChildAt(1), R.id.body_detail_element_description));
        // Opening row 3 closes row 1, as the next two checks show.
        table.getChildAt(3).performClick();
        assertEquals(View.GONE, table.getChildAt(1).findViewById(R.id.body_detail_element_detail_area).getVisibility());
        assertEquals(View.VISIBLE, table.getChildAt(3).findViewById(R.id.body_detail_element_detail_area).getVisibility());

        View delete = report.findViewById(R.id.rl_common_actionbar_save);
        // On the report, the action bar's save slot shows an icon and is clickable, and clicking
        // it deletes the shown measurement.
        assertEquals(View.VISIBLE, report.findViewById(R.id.iv_common_actionbar_save).getVisibility());
        assertTrue(delete.isClickable());
        delete.performClick();
        // The table empties once the delete is done.
        host.await(() -> table.getChildCount() == 0);
        // With no measurement left, the report falls back to a score of 100 and the no-data
        // conclusion.
        assertEquals("100", text(report, R.id.body_detail_score_number));
        assertEquals("还没有测量数据", text(report, R.id.body_detail_conclusion));
        // The delete reached the server, not only the screen.
        assertTrue(serverRecords(host).isEmpty());
        report.findViewById(R.id.tv_common_action_bar_back).performClick();
        host.await(MainActivity.class);
        // Back on the main screen, the body summary shows the not-measured text.
        assertEquals("尚未测量", text(main, R.id.per_day_body_problem_content));
    }

    @Test
    public void measurementIsEnteredByHand() throws Exception {
        host = AppHost.launch();
        BodyDetailActivity report = openReport(host, login(host));
        assertEquals("还没有测量数据", text(report, R.id.body_detail_conclusion));
        // Cancelling the scale's search stops its connecting animation.
        host.answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, new Intent());
        report.findViewById(R.id.body_detail_measure_auto_group).performClick();
        AutoMeasureActivity auto = host.await(AutoMeasureActivity.class);
        // The animation thread is taken by reflection before cancelling so it can be joined
        // afterwards.
        Thread dots = ReflectionHelpers.getField(auto, "animationThread");
        auto.findViewById(R.id.scale_con_cancel).performClick();
        host.await(() -> host.top() == report);
        dots.join(2000);
        // Waits at most 2 s; the thread must have ended, and not only the screen closed.
        assertFalse(dots.isAlive());
        report.findViewById(R.id.body_detail_measure_manually_group).performClick();
        ManualMeasureActivity manual = host.await(ManualMeasureActivity.class);
        setText(manual, R.id.measure_manually_weight_edit, "30");
        manual.findViewById(R.id.btn_confirm).performClick();
        // A weight of 30 is refused with the weight toast.
        assertEquals("请输入正确的体重", ShadowToast.getTextOfLatestToast());
        setText(manual, R.id.measure_manually_weight_edit, ".");
        manual.findViewById(R.id.btn_confirm).performClick();
        // A lone "." is refused with the same toast.
        assertEquals("请输入正确的体重", ShadowToast.getTextOfLatestToast());
        setText(manual, R.id.measure_manually_weight_edit, "72.5");
        setText(manual, R.id.measure_manually_fat_ratio_edit, "18.5");
        setText(manual, R.id.measure_manually_muscle_ratio_edit, "40.2");
        manual.findViewById(R.id.btn_confirm).performClick();
        host.await(() -> host.top() == report);
        // The manual screen finishes with RESULT_OK after a valid entry.
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
        assertEquals("100", text(report, R.id.body_detail_score_number));
        // 72.5 kg with 18.5% fat and 40.2% muscle grades to a full score and the muscular
        // conclusion.
        assertEquals("肌肉发达", text(report, R.id.body_detail_conclusion));
        assertEquals("72.5 公斤", row(report, R.string.body_weight_title));
        assertEquals("23.6", row(report, R.string.body_bmi_title));
        assertEquals("18.5%", row(report, R.string.body_fat_title));
        // Fat weight is 72.5 * 18.5% = 13.41, shown as 13.4.
        assertEquals("13.4 公斤", row(report, R.string.body_fat_weight_title));
        assertEquals("40.2%", row(report, R.string.body_muscle_title));
        // Muscle weight is 72.5 * 40.2% = 29.145, shown as 29.1.
        assertEquals("29.1 公斤", row(report, R.string.body_muscle_weight_title));
        // No water was typed in, so the report has no water row at all.
        assertNull(row(report, R.string.body_water_title));
        HealthRecord record = serverRecords(host).get(0);
        assertEquals("00:00:00:00:00:00", record.getName());
        // The server stores integers: weight in grams, and BMI, fat and muscle in tenths (236,
        // 185, 402).
        assertEquals(72500, record.getAttributeValue("weight"));
        assertEquals(236, record.getAttributeValue("bmi"));
        assertEquals(185, record.getAttributeValue("fat"));
        assertEquals(402, record.getAttributeValue("muscle"));
    }

    @Test
    public void stagesChangeAtTheBandBounds() {
        // BMI in tenths for a man of 30: 18.4 is low, 18.5 to 23.9 normal, 24.0 to 29.9 high and
        // 30.0 very high.
        assertStages(new int[]{184, 185, 239, 240, 299, 300}, v -> new BmiItem(v, 30, true),
                RangeStage.RANGE_STAGE_LOW, RangeStage.RANGE_STAGE_NORMAL, RangeStage.RANGE_STAGE_NORMAL,
                RangeStage.RANGE_STAGE_HIGH, RangeStage.RANGE_STAGE_HIGH, RangeStage.RANGE_STAGE_VERY_HIGH);
        // For a man of 30, visceral fat 3 is low, 4 normal, 6 high and 15 very high.
        assertStages(new int[]{3, 4, 6, 15}, v -> new VisceralFatIndex(v, 30, true),
                RangeStage.RANGE_STAGE_LOW, RangeStage.RANGE_STAGE_NORMAL, RangeStage.RANGE_STAGE_HIGH, RangeStage.RANGE_STAGE_VERY_HIGH);
        // Water above the normal range is only HIGH, and its conclusion stays normal.
        assertStages(new int[]{499, 500, 650, 999}, v -> new WaterIndex(v, 30, true),
                RangeStage.RANGE_STAGE_LOW, RangeStage.RANGE_STAGE_NORMAL, RangeStage.RANGE_STAGE_HIGH, RangeStage.RANGE_STAGE_HIGH);
        assertEquals(R.string.body_item_conclusion_water_normal, new WaterIndex(999, 30, true).getConclusionResId());
        // Bone weight 2499 is low and 2500 normal for a man of 30, and 3200 is high.
        assertStages(new int[]{2499, 2500, 3200}, v -> new BoneWeightItem(v, 30, true),
                RangeStage.RANGE_STAGE_LOW, RangeStage.RANGE_STAGE_NORMAL, RangeStage.RANGE_STAGE_HIGH);
        // BMR is normal within 85%..115% of the estimate, 15.3 * 60 + 679 = 1597 kcal for a man of 25 and 60 kg.
        assertStages(new int[]{1357, 1358, 1836, 1837}, v -> new BmrItem(v, 60000, 25, true),
                RangeStage.RANGE_STAGE_LOW, RangeStage.RANGE_STAGE_NORMAL, RangeStage.RANGE_STAGE_NORMAL, RangeStage.RANGE_STAGE_HIGH);
        // Metabolic age: a year per 10% off the estimate, fewer years when higher (cut), more when lower (rounded).
        assertEquals("24", new BmrAgeItem(1800, 60000, 25, true).getValueText(null));
        // 1350 is 15.5% under 1597, about 1.5 steps, rounded to 2 more years: 27. 1800 is 12.7%
        // over, cut to 1 year fewer: 24.
        assertEquals("27", new BmrAgeItem(1350, 60000, 25, true).getValueText(null));
        // 5000 is about 213% over the estimate, which would give 25 - 21 = 4 years; the item shows
        // 15 instead.
        assertEquals("15", new BmrAgeItem(5000, 60000, 25, true).getValueText(null));
    }

    @Test
    public void standardsDependOnSexAndAge() {
        // 25% fat is normal for a woman of 30 and high for a man of 30; 26% is very high for him,
        // high at 45 and 60.
        assertEquals(RangeStage.RANGE_STAGE_NORMAL, new BodyFatIndex(250, 30, false).getStage());
        assertEquals(RangeStage.RANGE_STAGE_HIGH, new BodyFatIndex(250, 30, true).getStage());
        assertEquals(RangeStage.RANGE_STAGE_VERY_HIGH, new BodyFatIndex(260, 30, true).getStage());
        assertEquals(RangeStage.RANGE_STAGE_HIGH, new BodyFatIndex(260, 45, true).getStage());
        assertEquals(RangeStage.RANGE_STAGE_HIGH, new BodyFatIndex(260, 60, true).getStage());
        // Under 18 there is no fat standard.
        assertEquals(RangeStage.RANGE_STAGE_NORMAL, new BodyFatIndex(400, 15, true).getStage());
        // The child value is graded normal, but its text is the no-standard one rather than a
        // normal verdict.
        assertEquals(R.string.body_item_conclusion_no_standard, new BodyFatIndex(400, 15, true).getConclusionResId());
        // A child's rows without a standard show the plain face.
        for (BodyItem child : new BodyItem[]{new BodyFatIndex(400, 11, true), new MuscleIndex(300, 11, true),
                new WaterIndex(500, 11, true), new VisceralFatIndex(5, 11, true)}) {
            assertEquals(R.mipmap.happy_face, child.getIconResId());
        }
        // 33.2% muscle: low for a man of 30, normal from 40, high for a woman; texts differ by sex.
        assertEquals(RangeStage.RANGE_STAGE_LOW, new MuscleIndex(332, 30, true).getStage());
        assertEquals(R.string.body_item_conclusion_muscle_normal_male, new MuscleIndex(332, 45, true).getConclusionResId());
        assertEquals(R.string.body_item_conclusion_muscle_high_female, new MuscleIndex(332, 30, false).getConclusionResId());
        // 48% water is normal for a woman, low for a man; 5 visceral fat is high for a woman only.
        assertEquals(RangeStage.RANGE_STAGE_NORMAL, new WaterIndex(480, 30, false).getStage());
        assertEquals(RangeStage.RANGE_STAGE_LOW, new WaterIndex(480, 30, true).getStage());
        assertEquals(RangeStage.RANGE_STAGE_HIGH, new VisceralFatIndex(5, 30, false).getStage());
        assertEquals(RangeStage.RANGE_STAGE_NORMAL, new VisceralFatIndex(5, 30, true).getStage());
        // Children have BMI bands per year and sex, with no low bound shown.
        assertEquals(RangeStage.RANGE_STAGE_NORMAL, new BmiItem(215, 12, false).getStage());
        assertEquals(RangeStage.RANGE_STAGE_HIGH, new BmiItem(215, 12, true).getStage());
        // The first detail text stands where the low bound would be and shows "-".
        assertEquals("-", new BmiItem(215, 12, true).getDetailTexts(null).get(0));
        // At 17 a BMI of 25.0 is already high for a boy.
        assertEquals(RangeStage.RANGE_STAGE_HIGH, new BmiItem(250, 17, true).getStage());
        // Bone standards exist for adults only.
        assertEquals(R.string.body_item_conclusion_bone_weight_low, new BoneWeightItem(2000, 30, true).getConclusionResId());
        assertEquals(R.string.body_item_conclusion_bone_weight_normal, new BoneWeightItem(2000, 30, false).getConclusionResId());
        assertEquals(R.string.body_item_conclusion_no_standard, new BoneWeightItem(2000, 16, false).getConclusionResId());
    }

    /**
     * Builds an item from one raw value with the other arguments fixed, so assertStages can walk a
     * list of values.
     */
    private interface ItemOf {
        BodyItem of(int value);
    }

    private static void assertStages(int[] values, ItemOf item, RangeStage... stages) {
        for (int i = 0; i < values.length; i++) {
            // Values and stages are paired by index, so stages needs at least as many entries as
            // values; the message names the value that failed.
            assertEquals("value " + values[i], stages[i], item.of(values[i]).getStage());
        }
    }

    // ------------------------------------------------------------ helpers shared with ScaleTest

    static MainActivity login(AppHost host) {
        // Logs the UI in as member 1 and returns the main screen that follows.
        return host.login("13800000001", "member123");
    }

    static BodyDetailActivity openReport(AppHost host, MainActivity main) {
        // Clicking the body area on the main screen opens the report.
        main.findViewById(R.id.per_day_body_detail_area).performClick();
        return host.await(BodyDetailActivity.class);
    }

    /** The value shown in the report's row with this title, or null without such a row. */
    static String row(Activity report, int title) {
        TableLayout table = report.findViewById(R.id.body_detail_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            // The row title is compared with the resolved string text; the first matching row
            // gives the value.
            if (report.getString(title).equals(text(table.getChildAt(i), R.id.body_detail_item_title))) {
                return text(table.getChildAt(i), R.id.body_detail_item_value);
            }
        }
        return null;
    }

    /** The member's records as the server holds them, fetched over HTTP with the app's session. */
    static ArrayList<HealthRecord> serverRecords(AppHost host) {
        AtomicReference<Object> got = new AtomicReference<>();
        // Asks the repository for member 1's records and waits on the host until the callback has
        // stored an answer.
        HealthRecordRepository.getInstance().fetchRecords(1, 0L, 0, RuntimeEnvironment.getApplication(), callback(got));
        host.await(() -> got.get() != null);
        // An error stores a ResultStatus, so this cast throws instead of returning a list.
        @SuppressWarnings("unchecked")
        ArrayList<HealthRecord> records = (ArrayList<HealthRecord>) got.get();
        return records;
    }

    private static HealthRecordListCallback callback(AtomicReference<Object> result) {
        return new HealthRecordListCallback() {
            @Override
            public void onHealthRecordList(ArrayList<HealthRecord> list) {
                // A null list becomes an empty one, which both ends the wait and lets callers
                // check isEmpty after a delete.
                result.set(list == null ? new ArrayList<>() : list);
            }

            @Override
            public void onError(ResultStatus status) {
                // The whole status is kept here, not just its code.
                result.set(status);
            }
        };
    }

    static void setText(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same as the activity version, but it searches inside one view such as a table row.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
