/*
 * Two tests of the body-fat scale path. The first runs the whole app: a canned answer turns
 * Bluetooth on, a ScaleStandIn device is made discoverable, and the measurement travels through
 * AutoMeasureActivity back to the body report and up to the server. The second drives
 * ScaleController and its ScaleDevice directly: it feeds raw reply frames to handleResponse and
 * compares the callback events it records, in order. The ScaleStandIn.Rfcomm shadow is installed
 * for every test in the class.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.taltalia.coach.HealthRecord;
import com.taltalia.everyday.profile.BodyFatInfo;
import com.taltalia.everyday.profile.ProfileCallback;
import com.taltalia.everyday.profile.ScaleCallback;
import com.taltalia.everyday.profile.ScaleController;
import com.taltalia.everyday.profile.ScaleDevice;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.testing.AppHost;
import com.taltalia.testing.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import scale.ScaleStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScaleStandIn.Rfcomm.class)
public class ScaleTest {

    /**
     * Every test starts from TestHost's reset state, so server records from another test cannot
     * show up in serverRecords.
     */
    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void scaleMeasuresWeightAndBodyFat() throws Exception {
        AppHost host = AppHost.launch();
        // BodyTest's helpers log in and open the body report that the measurement returns to.
        BodyDetailActivity report = BodyTest.openReport(host, BodyTest.login(host));
        ScaleStandIn scale = new ScaleStandIn("JHJK-BF01", 72.5f);
        // The enable request gets an empty result intent; the adapter is off before the auto
        // measure screen opens and on after it.
        host.answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, new Intent());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        report.findViewById(R.id.body_detail_measure_auto_group).performClick();
        AutoMeasureActivity auto = host.await(AutoMeasureActivity.class);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Records every change to the weight text, so both the first and the last value shown can
        // be checked.
        List<String> weights = new ArrayList<>();
        TextView weight = auto.findViewById(R.id.scale_measure_weight_number);
        weight.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                weights.add(s.toString());
            }
        });
        // The scale becomes discoverable only after the watcher is attached, so the first reading
        // shown lands in weights.
        host.bluetoothDevices.add(scale.device());
        // Measuring is over when the report is back on top, and the auto measure screen must have
        // finished with RESULT_OK.
        host.await(() -> host.top() == report);
        assertEquals(Activity.RESULT_OK, shadowOf(auto).getResultCode());
        // The weight shows live as it settles, in kilograms after the scale is switched from jin.
        assertEquals("58.0", weights.get(0));
        assertEquals("72.5", weights.get(weights.size() - 1));
        assertEquals("公斤", BodyTest.text(auto, R.id.scale_measure_weight_unit));
        assertEquals("测量完成，正在保存", BodyTest.text(auto, R.id.scale_measuring_info));

        int[] v = scale.values();
        // The BMI works out as 72.5 / 1.75 / 1.75 ≈ 23.67, so the shown number must parse to
        // within 0.1 of that.
        assertRow(report, R.string.body_bmi_title, 72.5 / 1.75 / 1.75);
        assertRow(report, R.string.body_fat_title, v[0x03] / 10.0);
        assertRow(report, R.string.body_muscle_title, v[0x04] / 10.0);
        assertRow(report, R.string.body_water_title, v[0x07] / 10.0);
        assertRow(report, R.string.body_bone_weight_title, v[0x09] / 100.0);
        assertRow(report, R.string.body_visceral_fat_title, v[0x0E]);
        assertRow(report, R.string.bmr_title, v[0x05]);
        HealthRecord record = BodyTest.serverRecords(host).get(0);
        assertEquals("JHJK-BF01", record.getName());
        // The record stores the weight as 72500, which is 72.5 × 1000.
        assertEquals(72500, record.getAttributeValue("weight"));
        // Fat and protein may differ from the raw values by up to 1; the impedance must match
        // exactly.
        assertEquals(v[0x03], record.getAttributeValue("fat"), 1);
        assertEquals(v[0x08], record.getAttributeValue("protein"), 1);
        assertEquals(v[0x0F], record.getAttributeValue("impedance50k"));
    }

    /**
     * Strips everything but digits and dots, so a shown value with a unit such as "23.7" plus a
     * label still parses; the shown text is the failure message.
     */
    private static void assertRow(Activity report, int title, double expected) {
        String shown = BodyTest.row(report, title);
        assertEquals(shown, expected, Double.parseDouble(shown.replaceAll("[^0-9.]", "")), 0.1);
    }

    @Test
    public void repliesAreCheckedAndParsed() {
        // The controller asks its callback for an Activity, so a bare one is built and set up.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> events = new ArrayList<>();
        // Device status, device type and weight readings are recorded in arrival order, weights as
        // "value unit" strings; body fat is turned off and no profile source is given.
        ScaleController controller = new ScaleController(new ScaleCallback() {
            public void onDeviceStatus(ScaleDevice.DeviceError error) {
                events.add(error);
            }

            public void onDeviceType(ScaleController.DeviceType type) {
                events.add(type);
            }

            public void onConnectTimeout() {
            }

            public void onConnectionChanged(boolean connected) {
            }

            public void onWeightReceived(float value, ScaleController.ScaleWeightUnit unit) {
                events.add(value + " " + unit);
            }

            public void onBodyFatReceived(BodyFatInfo info) {
            }

            public boolean isBodyFatEnabled(float weight, ScaleController.ScaleWeightUnit unit) {
                return false;
            }

            public ProfileCallback getProfileSource() {
                return null;
            }

            public Activity getActivity() {
                return activity;
            }
        });
        // The device is read from the controller by reflection, because the frames are fed
        // straight to it; after each startDevice it is read again.
        controller.startDevice();
        ScaleDevice device = ReflectionHelpers.getField(controller, "device");
        controller.requestProfile();
        // A well-formed profile reply; it is also mutated and reused below.
        byte[] profiles = ScaleStandIn.reply(0x77, 0x01, 0x02, 0x0A, 0x0B, 0x0C, 0xFB);
        // The reply with its last byte cut off is reported as JHJK_DEV_STAGE_CMD_END_INCORRECT.
        feed(device, Arrays.copyOf(profiles, profiles.length - 1));
        // The same body built with 0x66 in place of 0x77 is reported as a code error.
        feed(device, ScaleStandIn.reply(0x66, 0x01, 0x02, 0x0A, 0x0B, 0x0C, 0xFB));
        // Flipping one bit makes the checksum fail; flipping it back restores the reply, which
        // yields the fat scale device type.
        profiles[profiles.length - 3] ^= 1;
        feed(device, profiles);
        profiles[profiles.length - 3] ^= 1;
        feed(device, profiles);
        // These two replies add no event; only the weight readings that follow show their effect.
        feed(device, ScaleStandIn.reply(0x66, 0x02));
        feed(device, ScaleStandIn.reply(0x55, 0x01, 0x02, 0x04));
        controller.setWeightUnit(ScaleController.ScaleWeightUnit.WEIGHT_UNIT_KG);
        controller.attachDevice(ScaleController.MeasureMode.MEASURE_WEIGHT_ONLY);
        // With a frozen flag listed, a weight reply carries it after the unit: 8 bytes are short.
        feed(device, ScaleStandIn.reply(0x11, 0xFE, 0x1C, 0x0D, 0x02));
        // 0x1C0D is 71.81 kg; its 0x0D travels stuffed with a 0.
        feed(device, ScaleStandIn.reply(0x11, 0xFE, 0x1C, 0x0D, 0x02, 0x01));
        // This reply ends the measurement and reports JHJK_DEV_STAGE_OK.
        feed(device, ScaleStandIn.reply(0x22, 0xFD));
        // Seven events in all: four from the profile replies, then the short weight reply, the
        // weight and the end.
        assertEquals(Arrays.asList(ScaleDevice.DeviceError.JHJK_DEV_STAGE_CMD_END_INCORRECT,
                ScaleDevice.DeviceError.JHJK_DEV_STAGE_CMD_CODE_ERR, ScaleDevice.DeviceError.JHJK_DEV_STAGE_CHECK_SUM_ERR,
                ScaleController.DeviceType.JHJK_DEV_TYPE_FAT_SCALE, ScaleDevice.DeviceError.JHJK_DEV_STAGE_INCORRECT_LENGTH,
                "71.81 WEIGHT_UNIT_KG", ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK), events);
        // A scale with a fixed unit sends no range; one that weighs in pounds or stones only offers
        // no jin, as its range reply's checksum is no unit. Both readings come through in pounds.
        controller.setWeightUnit(ScaleController.ScaleWeightUnit.WEIGHT_UNIT_JIN);
        // Each array holds the unit replies for one scale: the first sends none, the second sends
        // a pounds-and-stones range.
        for (byte[][] units : new byte[][][]{{ScaleStandIn.reply(0x66)}, {ScaleStandIn.reply(0x66, 0x02), ScaleStandIn.reply(0x55, 0x04, 0x08)}}) {
            // A fresh device per scenario, so nothing carries over from earlier frames.
            controller.startDevice();
            device = ReflectionHelpers.getField(controller, "device");
            controller.requestProfile();
            feed(device, ScaleStandIn.reply(0x77, 0x01, 0x02));
            for (byte[] reply : units) {
                feed(device, reply);
            }
            controller.attachDevice(ScaleController.MeasureMode.MEASURE_WEIGHT_ONLY);
            feed(device, ScaleStandIn.reply(0x11, 0xFE, 0x1C, 0x0D, 0x04));
            feed(device, ScaleStandIn.reply(0x22, 0xFD));
        }
        // subList(7, ...) skips the seven events checked above; each scenario adds three.
        assertEquals(Arrays.asList(ScaleController.DeviceType.JHJK_DEV_TYPE_FAT_SCALE, "71.81 WEIGHT_UNIT_LB", ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK,
                ScaleController.DeviceType.JHJK_DEV_TYPE_FAT_SCALE, "71.81 WEIGHT_UNIT_LB", ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK),
                events.subList(7, events.size()));
    }

    /**
     * handleResponse gets a copy, so nothing it does to the bytes reaches arrays the test mutates
     * and feeds again.
     */
    private static void feed(ScaleDevice device, byte[] frame) {
        device.handleResponse(frame.clone(), frame.length);
    }
}
