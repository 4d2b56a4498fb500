/*
 * Runs an automatic scale measurement and returns RESULT_OK once a reading has been handed to
 * HealthRecordRepository, or RESULT_CANCELED otherwise. onCreate binds the connecting screen, then
 * loads the cached user, asks for Bluetooth if it is off, starts the ScaleController and starts a
 * dot animation thread. ScaleCallback methods turn scale events into messages for messageHandler,
 * so view changes and finish run on the thread that created the activity. A weight builds a
 * BodyMetrics and body fat fills it in. Several status and connection messages end in
 * completeMeasurement, which the weightReady and uploaded flags keep from failing early or saving
 * twice.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.HealthRecord;
import com.taltalia.coach.HealthRecordRepository;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.User;
import com.taltalia.coach.HealthRecordListCallback;
import com.taltalia.everyday.body.BodyMetrics;
import com.taltalia.everyday.profile.BodyFatInfo;
import com.taltalia.everyday.profile.ProfileCallback;
import com.taltalia.everyday.profile.ScaleCallback;
import com.taltalia.everyday.profile.ScaleController;
import com.taltalia.everyday.profile.ScaleDevice;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.everyday.util.WeightUnits;

import java.util.ArrayList;

public class AutoMeasureActivity extends AppCompatActivity implements ScaleCallback{

    private ScaleController scaleController;
    /**
     * Passed to startActivityForResult when asking the system to turn Bluetooth on, and matched
     * again in onActivityResult.
     */
    private final int bluetoothRequestCode = 1;
    private BodyMetrics measurement;
    private User user;
    private View cancelButton;
    /**
     * Releases the scale before finishing and drops any partial reading, so a late callback has no
     * measurement to save.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            disconnectScale();
            animationThread.stopAnimation();
            measurement = null;
            setResult(RESULT_CANCELED);
            finish();
        }
    };
    private View indicatorDot1;
    private View indicatorDot2;
    private View indicatorDot3;
    /**
     * weightReady is set only by onBodyFatReceived or a DEV_STAGE_OK status, and
     * completeMeasurement saves nothing without it. fatReady only picks the status text. uploaded
     * stops a second save, because MSG_FAT, MSG_MEASURE_FAILED and MSG_RESET all reach
     * completeMeasurement.
     */
    private Boolean weightReady;
    private Boolean fatReady;
    private Boolean uploaded;
    private final int MSG_TIMEOUT = 3;
    private final int MSG_WEIGHT = 4;
    private final int MSG_FAT = 5;
    private final int MSG_SCANNING_FAT = 6;
    private final int MSG_MEASURE_FAILED = 7;
    private final int MSG_RESET = 8;
    private View connectingPart;
    private View measurePart;
    private TextView weightText;
    private TextView weightUnitText;
    private TextView measuringInfo;
    private CircularImageView headImage;
    private TextView welcomeText;
    private DotAnimationThread animationThread;

    /**
     * Created as a field initializer with no Looper argument, so it is bound to the thread that
     * builds the activity. Scale callbacks post here so that TextViews and finish() are touched on
     * that thread.
     */
    protected final Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Log.d("BLE_MEASURE", "Got Message " + msg.what);
            switch (msg.what){
                case MSG_TIMEOUT:
                    Log.d("BLE_MEASURE", "MESSAGE_STATE_CHANGE: TIMEOUT");
                    animationThread.stopAnimation();
                    AppUtils.showToast(AutoMeasureActivity.this, R.string.connect_time_out);
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    break;
                case MSG_WEIGHT:
                    // obj is the boxed int built by onWeightReceived, already multiplied by the
                    // unit factor.
                    int weight = (Integer) msg.obj;
                    showWeight(weight);
                    break;
                case MSG_FAT:
                case MSG_MEASURE_FAILED:
                    completeMeasurement();
                    break;
                case MSG_SCANNING_FAT:
                    showScanningFat();
                    break;
                case MSG_RESET:
                    abortMeasurement();
                    break;
                default:
                    Log.e("BLE_MEASURE", "MESSAGE_STATE_CHANGE: UNKNOWN MESSAGE");
                    break;
            }
        }
    };

    private void showWeight(int weight){
        String display = WeightUnits.getInstance().formatValue(weight, this);
        weightText.setText(display);
        weightUnitText.setText(WeightUnits.getInstance().getUnitResId());
    }

    /**
     * The user must be loaded before the controller starts, because onWeightReceived and
     * onDeviceType read its height, age and sex. startDevice runs even while the Bluetooth prompt
     * is still open. If the prompt is refused, onActivityResult releases the device and stops the
     * animation, and both exist by then.
     */
    private void initMeasurement(){
        user = RunningDataCache.getInstance(this, null).getUserInfo(this);

        resetState();

        scaleController = new ScaleController(this);
        ensureBluetoothEnabled();
        scaleController.startDevice();
        animationThread = new DotAnimationThread();
        animationThread.start();
    }

    /**
     * Called at start-up and after an abort. It leaves no measurement and clears all three flags,
     * so a later completion takes the failure path.
     */
    private void resetState(){
        measurement = null;
        weightReady = false;
        fatReady = false;
        uploaded = false;
    }

    /**
     * Reads the user from the cache with the application context, separately from initMeasurement.
     * The welcome text and cancel button are optional in the layout, so each is used only when
     * findViewById finds it.
     */
    private void bindViews(){
        Context context = getApplicationContext();
        RunningDataCache cache = RunningDataCache.getInstance(context, null);
        ImageLoader imageLoader = ImageLoader.getInstance();
        User user = cache.getUserInfo(context);
        headImage = (CircularImageView)findViewById(R.id.scale_con_user_head);
        welcomeText = (TextView)findViewById(R.id.scale_con_welcome_text);
        cancelButton = findViewById(R.id.scale_con_cancel);
        if(welcomeText != null){
            String template = getString(R.string.scale_con_welcome);
            welcomeText.setText(String.format(template, user.getNickname()));
        }
        imageLoader.display(user.getImagePath(), user.getImg(), context, headImage);

        if(cancelButton != null){
            cancelButton.setOnClickListener(cancelClickListener);
        }

        indicatorDot1 = findViewById(R.id.scale_con_indicator_dot_1);
        indicatorDot2 = findViewById(R.id.scale_con_indicator_dot_2);
        indicatorDot3 = findViewById(R.id.scale_con_indicator_dot_3);
        connectingPart = findViewById(R.id.scale_connecting_view_part);
        measurePart = findViewById(R.id.scale_measure_part);
        measuringInfo = (TextView)findViewById(R.id.scale_measuring_info);
        weightText = (TextView)findViewById(R.id.scale_measure_weight_number);
        weightUnitText = (TextView)findViewById(R.id.scale_measure_weight_unit);
    }

    /**
     * Without a measurement, or before weightReady is set, it shows a failure toast and finishes
     * as cancelled 1800 ms later, so the toast can be seen first. Otherwise it saves once and
     * finishes with RESULT_OK from both repository callbacks. The caller therefore reloads even
     * when the save reports an error.
     */
    private void completeMeasurement(){
        Log.d("BLE_MEASURE", "measure done with fat ready: " + fatReady + " uploaded: " + uploaded + " weight ready: " + weightReady);
        if(measurement == null || !weightReady){
            AppUtils.showToast(this, R.string.measure_failed);
            long CLOSE_DELAY = 1800;
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }, CLOSE_DELAY);
            return ;
        }


        // A second MSG_FAT or a later disconnect message arrives here after the first save has
        // started, and returns without saving again.
        if(uploaded) return;
        uploaded = true;

        if(fatReady) measuringInfo.setText(R.string.measure_done_saving);
        else measuringInfo.setText(R.string.measure_done_saving_without_fat);

        // The record is keyed by the cached user's uid. Its contents come from measurement,
        // including fat values only if applyMeasurement ran.
        HealthRecord record = measurement.toRecord(user.getUid());
        HealthRecordRepository.getInstance().addRecord(user.getUid(), record, getBaseContext(), new HealthRecordListCallback() {
            @Override
            public void onHealthRecordList(ArrayList<HealthRecord> list) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(ResultStatus status) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Order matters: completion runs first with the current state, which may save it or schedule a
     * cancel. Only then are the flags cleared, so a later message finds no measurement and takes
     * the failure path.
     */
    private void abortMeasurement(){
        completeMeasurement();
        resetState();
    }

    /**
     * Stops the connecting dots and swaps the connecting panel for the measuring panel. It is
     * called straight from onConnectionChanged, not through the handler.
     */
    private void startMeasuringView(){
        animationThread.stopAnimation();
        connectingPart.setVisibility(View.GONE);
        measurePart.setVisibility(View.VISIBLE);
        measuringInfo.setText(R.string.measure_started);
    }

    private void showScanningFat(){
        measuringInfo.setText(R.string.scanning_body_fat);
    }

    /**
     * Only starts the system request when the adapter is disabled. The outcome comes back to
     * onActivityResult under bluetoothRequestCode.
     */
    public void ensureBluetoothEnabled(){
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        boolean enabled = bluetoothAdapter.isEnabled();
        if(!enabled){
            Log.d("BLE_MEASURE", "Opening Bluetooth");
            Intent requestIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(requestIntent, bluetoothRequestCode);
        }
    }

    @Override
    public void onWeightReceived(float weight, ScaleController.ScaleWeightUnit unit) {
        // The float weight is multiplied by the unit factor and truncated to int. For example,
        // 65.37 with a factor of 10 gives 653. The unit argument is ignored. Each reading builds a
        // fresh BodyMetrics, so fat applied to an earlier one is dropped.
        int scaledWeight = (int)(weight * WeightUnits.getInstance().getUnitFactor());
        measurement = new BodyMetrics(scaleController.getDeviceName(), scaledWeight, user.getHeight());
        messageHandler.obtainMessage(MSG_WEIGHT, scaledWeight).sendToTarget();
    }

    @Override
    public void onBodyFatReceived(BodyFatInfo bodyFatInfo) {
        // Any body-fat callback counts as a finished weight. The ratio is scaled by 1000 and
        // truncated: 0.2345 gives 234, while anything under 0.001 gives 0. A zero is treated as
        // "still scanning" and sends no MSG_FAT.
        weightReady = true;
        int fatRatio = (int)(bodyFatInfo.fatRatio * 1000);
        Log.d("BLE_MEASURE", "fat ratio is: " + fatRatio);
        if(fatRatio > 0){
            fatReady = true;
            measurement.applyMeasurement(bodyFatInfo);
            messageHandler.obtainMessage(MSG_FAT).sendToTarget();
        } else {
            messageHandler.obtainMessage(MSG_SCANNING_FAT).sendToTarget();
        }
    }

    @Override
    public boolean isBodyFatEnabled(float weight, ScaleController.ScaleWeightUnit unit) {
        return false;
    }

    @Override
    public void onDeviceStatus(ScaleDevice.DeviceError errNo) {
        Log.d("BLE_MEASURE", "errNo is: " + errNo);
        if(errNo == ScaleDevice.DeviceError.JHJK_DEV_STAGE_TIMEOUT) {
            messageHandler.obtainMessage(MSG_MEASURE_FAILED).sendToTarget();
            return ;
        } else if(errNo == ScaleDevice.DeviceError.JHJK_DEV_STAGE_UNIT_SET_NOT_TAKE_EFFECT) {
            return;
        }  else if (errNo == ScaleDevice.DeviceError.JHJK_DEV_STAGE_INCORRECT_LENGTH) {
            messageHandler.obtainMessage(MSG_MEASURE_FAILED).sendToTarget();
        } else if (errNo == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK) {
            weightReady = true;
            messageHandler.obtainMessage(MSG_MEASURE_FAILED).sendToTarget();
        } else {
            return ;
        }
    }

    @Override
    public void onConnectTimeout() {
        messageHandler.obtainMessage(MSG_TIMEOUT).sendToTarget();
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if(connected){
            startMeasuringView();
            scaleController.requestProfile();
        } else {
            messageHandler.obtainMessage(MSG_MEASURE_FAILED).sendToTarget();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ProfileCallback getProfileSource() {
        return null;
    }

    @Override
    public void onDeviceType(ScaleController.DeviceType deviceType) {
        // The unit and user info are set before attachDevice. Users aged 10 or more get weight
        // plus body fat, so age 9 attaches in weight-only mode. A device of another type is
        // reported as JHJK_DEV_NOT_SUPPORT, which onDeviceStatus ignores.
        if(deviceType == ScaleController.DeviceType.JHJK_DEV_TYPE_FAT_SCALE){
            scaleController.setWeightUnit(WeightUnits.getInstance().getUnitType());
            scaleController.setUserInfo(user.getAge(), user.isMale(), user.getHeight());

            if(user.getAge() >= 10){
                scaleController.attachDevice(ScaleController.MeasureMode.MEASURE_WEIGHT_AND_BODY_FAT);
            } else {
                scaleController.attachDevice(ScaleController.MeasureMode.MEASURE_WEIGHT_ONLY);
            }
        } else {
            onDeviceStatus(ScaleDevice.DeviceError.JHJK_DEV_NOT_SUPPORT);
        }
    }

    /**
     * Releases the controller with the connection-lost code. It is used by cancel and by a refused
     * Bluetooth request.
     */
    public void disconnectScale(){
        scaleController.releaseDevice(ScaleDevice.DeviceError.JHJK_DEV_CONNECTION_LOST);
    }

    // Cycles the three connecting indicator dots every 500 ms until stopped
    private class DotAnimationThread extends Thread{
        /**
         * Cleared by stopAnimation. The loop checks it once per 500 ms tick, so one more frame may
         * still be posted after a stop.
         */
        private boolean running = false;

        public void stopAnimation(){
            running = false;
        }


        @Override
        public void run() {
            running = true;
            // The counter starts at 1, and counter % 4 picks the frame: 1 shows dot 3, 2 adds dot
            // 2, 3 shows all three, and 0 hides all. For example, counter 6 gives mode 2, which is
            // two dots. The counter > 0 test ends the loop if the counter ever wraps negative.
            int counter = 1;
            while(running && counter > 0){
                int mode = counter % 4;
                if(mode == 1){
                    // Each frame is posted to messageHandler rather than set here, because this is
                    // a background thread and the dots are views.
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            indicatorDot3.setVisibility(View.VISIBLE);
                            indicatorDot2.setVisibility(View.INVISIBLE);
                            indicatorDot1.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if (mode == 2){
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            indicatorDot3.setVisibility(View.VISIBLE);
                            indicatorDot2.setVisibility(View.VISIBLE);
                            indicatorDot1.setVisibility(View.INVISIBLE);
                        }
                    });
                } else if (mode == 3){
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            indicatorDot3.setVisibility(View.VISIBLE);
                            indicatorDot2.setVisibility(View.VISIBLE);
                            indicatorDot1.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            indicatorDot3.setVisibility(View.INVISIBLE);
                            indicatorDot2.setVisibility(View.INVISIBLE);
                            indicatorDot1.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                try{
                    // If the sleep is interrupted, the catch skips counter++, so the same frame is
                    // posted again on the next pass.
                    Thread.sleep(500);
                    counter++;
                } catch(Exception e){
                    e.printStackTrace();
                }
            }

            running = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(bluetoothRequestCode == requestCode){
            Log.e("BLE_MEASURE", "enable bluetooth result: " + resultCode);
            if(Activity.RESULT_OK != resultCode){
                AppUtils.showToast(this, R.string.str_bluetooth_open_failure);
                disconnectScale();
                animationThread.stopAnimation();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_scale);
        // Views must be bound before initMeasurement, because the animation thread and the scale
        // callbacks write to them.
        bindViews();

        initMeasurement();

    }
}
