/*
 * A sticky, bindable service that counts accelerometer steps into a per-day StepRecord. Steps
 * arrive through onStep and are posted to the handler, where they start an active period and grow
 * periodSteps. Every 5 s, CounterSaveTask runs on that same handler. If no steps arrived since the
 * last check, it ends the period with deactivate, which adds a qualifying period to the record and
 * uploads it. If steps did arrive, it extends the period and saves the running total locally once
 * the period reaches STILL_LIMIT. Each check then tests whether a day has passed since the record
 * started.
 */
package com.taltalia.everyday.steps;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.taltalia.coach.StepRecordListCallback;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.StepRecord;
import com.taltalia.coach.StepRepository;
import com.taltalia.coach.User;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class StepService extends Service implements StepListener {

    private static final String TAG = "JHJK.StepService";
    // seconds
    private static final int CHECK_INTERVAL = 5;
    /**
     * Seconds a period must last before it counts. stillSeconds grows by 5 on each check that sees
     * new steps, giving 5, 10, 15, 20, so the fourth consecutive moving check reaches it.
     */
    private static final int STILL_LIMIT = 20;
    /**
     * 86,400,000 ms; a new day is detected by time elapsed since the record's start, not by
     * calendar date.
     */
    private static final int NEW_DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Steps in the current active period that have not yet been added to stepRecord.
     */
    private int periodSteps;
    /**
     * Despite its name, counts the seconds the current period has kept moving, and is reset to 0
     * by deactivate.
     */
    private int stillSeconds;
    private boolean active;
    /**
     * periodSteps as seen at the previous check; equality at the next check means no new steps.
     */
    private int lastPeriodSteps;
    /**
     * Set only when a period starts, and used to measure that period's duration.
     */
    private Long activeStartTime;

    private PowerManager.WakeLock wakeLock;
    private Timer timer;
    private Handler handler;

    private BaseStepListener sensorListener;
    private SensorManager sensorManager;
    /**
     * A weak reference, so the service does not keep the listener alive.
     */
    private WeakReference<StepCountListener> listener;

    /**
     * Null when no record exists for today and no user is cached.
     */
    private StepRecord stepRecord;

    public StepService() {
    }

    public interface StepCountListener {
        void onCountChanged(int count);
    }

    public class LocalBinder extends Binder {
        public StepService getService() {
            return StepService.this;
        }
    }

    class CounterSaveTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {

                    // With no steps since the last check the period ends; when already inactive
                    // both values are 0, and deactivate only resets them.
                    if (periodSteps == lastPeriodSteps) {
                        // deactivate, upload count, set wait state flag
                        deactivate();
                    } else {
                        // keep waiting, ++ wait state flag
                        stillSeconds += CHECK_INTERVAL;
                        lastPeriodSteps = periodSteps;
                        // With no record, no user is cached and there is nothing to save to.
                        if (stillSeconds >= STILL_LIMIT && stepRecord != null) {
                            Log.d(TAG, "Do counter save");
                            // 存入本地数据
                            int count = stepRecord.getCount() + periodSteps;

                            Long endTime = AppUtils.getCurrentTimeMillis();
                            long timeInterval = endTime - activeStartTime;
                            // Time elapsed since activation is added to the record's stored time.
                            Long seconds = stepRecord.getSeconds() + timeInterval;

                            StepRepository.getInstance().saveStepRecord(stepRecord.getStartTime(), count, seconds, getBaseContext());
                            // Pushes the same total to the listener, because stillSeconds is now
                            // at least STILL_LIMIT.
                            notifyListener();
                        }
                    }
                    // check if it is a new day. if yes, deactivate, upload new record step count, and
                    // create new record
                    checkNewDay();
                }
            });
        }
    }

    private final IBinder binder = new LocalBinder();
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
                unregisterSensor();
                registerSensor();
            }
        }
    };

    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so sensor events and the
        // timer continue; it is released in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();
    }

    /* Record step count initialization */
    private void initRecord() {
        loadRecord();
        // On creation active is false, so this call only zeroes the counters.
        deactivate();
    }

    private void createRecord() {
        Long todayMillis = AppUtils.getTodayStartMillis();
        // If no user is cached, stepRecord keeps whatever value it had before.
        User userInfo = RunningDataCache.getInstance(this.getBaseContext(), null).getUserInfo(this.getBaseContext());

        if (userInfo != null) {
            // The new record starts at the beginning of today with zero steps and zero time.
            stepRecord = new StepRecord(userInfo.getUid(), todayMillis, 0, 0l);
        }
    }

    private void registerSensor() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // StepDetector's cooldown counts events, so the sampling rate sets how long the cooldown
        // lasts in real time.
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    private void loadRecord() {
        Long todayMillis = AppUtils.getTodayStartMillis();
        Context applicaionContext = getApplicationContext();
        if (applicaionContext != null) {
            stepRecord = StepRepository.getInstance().getCurrentStepRecord(todayMillis, applicaionContext);
        }
        // A new record is created only when the repository has none for today.
        if (stepRecord == null) {
            createRecord();
        }
    }

    private void notifyListener() {
        if (listener == null) {
            return;
        }
        StepCountListener l = listener.get();
        if (l != null && stepRecord != null) {
            // The unsaved period is included only after it reaches STILL_LIMIT, matching what is
            // saved. For example, a record of 1000 and a period of 30 with stillSeconds at 10
            // reports 1000.
            int count = stillSeconds >= STILL_LIMIT ?
                    stepRecord.getCount() + periodSteps :
                    stepRecord.getCount();
            l.onCountChanged(count);
        }
    }

    private void unregisterSensor() {
        sensorManager.unregisterListener(sensorListener);
    }

    private void activate() {
        // The guard keeps the start time at the period's first step.
        if (!active) {
            Log.d(TAG, "[Service] change to active");
            active = true;
            activeStartTime = AppUtils.getCurrentTimeMillis();
        }
    }

    private void deactivate() {
        if (active) {
            Log.d(TAG, "[Service] change to inactive");
            active = false;

            // A period shorter than STILL_LIMIT is dropped entirely, so short bursts of movement
            // are not counted; nor is any period while there is no record.
            if (stillSeconds >= STILL_LIMIT && stepRecord != null) {
                // Unlike the periodic save, this adds the period into stepRecord itself. The
                // upload callbacks ignore both errors and results.
                stepRecord.addCount(periodSteps);

                Long endTime = AppUtils.getCurrentTimeMillis();
                long timeInterval = endTime - activeStartTime;
                stepRecord.addSeconds(timeInterval);
                StepRepository.getInstance().uploadStepRecord(stepRecord, this.getBaseContext(), new StepRecordListCallback() {
                    @Override
                    public void onError(ResultStatus status) {
                    }

                    @Override
                    public void onStepRecordList(ArrayList<StepRecord> entries) {
                        // 不用显示数据
                    }
                });
            }
        }

        // The reset runs even when inactive, so a period that ends before STILL_LIMIT loses its
        // steps.
        stillSeconds = 0;
        lastPeriodSteps = periodSteps = 0;
    }

    // check if it is a new day, in this case, create session
    private void checkNewDay() {
        Long todayEndMillis = AppUtils.getCurrentTimeMillis();
        if (stepRecord != null && todayEndMillis - stepRecord.getStartTime() >= NEW_DAY_MILLIS) {
            // Flushes the running period into the old record before switching to a new one.
            deactivate();
            createRecord();
            notifyListener();
        }
    }

    /* Step count callback method. Count ++ */
    @Override
    public void onStep() {
        // Posting to the handler keeps step counting on the same thread as CounterSaveTask, so the
        // shared counters are changed on a single thread.
        handler.post(new Runnable() {
            public void run() {
                activate();
                periodSteps += 1;
                if (stepRecord != null) {
                    Log.d(TAG, "Step count is " + stepRecord.getCount() + "period count is " + periodSteps);
                }
            }
        });
    }

    public void setListener(StepCountListener l) {
        listener = new WeakReference<>(l);
        // Sends the current count at once, without waiting for the next change.
        notifyListener();
    }

    /* Service*/
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "[SERVICE] onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "[SERVICE] onCreate");
        super.onCreate();

        // The record is loaded before the sensor is registered and the timer is started.
        initRecord();
        acquireWakeLock();

        // Initiate accelerometer
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new AccelerometerStepListener(sensorManager);
        sensorListener.setStepListener(this);

        registerSensor();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);

        // Initiate handler
        handler = new Handler();

        // Start new timer thread that checks and saves the step count every 5 sec
        timer = new Timer();
        // The first check runs after 5 s and then every 5 s, matching CHECK_INTERVAL.
        timer.schedule(new CounterSaveTask(), 5000, 5000);
    }

    // Stop timer
    @Override
    public void onDestroy() {
        Log.i(TAG, "[SERVICE] onDestroy");
        // Flushes any qualifying period before sensing stops.
        deactivate();
        unregisterSensor();
        unregisterReceiver(screenOffReceiver);
        wakeLock.release();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system kills the service, START_STICKY has it recreated, and onCreate then
        // reloads today's record.
        return START_STICKY;
    }
}
