/*
 * Builds a daily dashboard page inside a pager: the user's avatar, nickname, membership, gym, body
 * target, weekly fat change, sign-in count, body status, live step count, water intake and a
 * calorie balance. onCreateView inflates the layout into the shared container field, then
 * loadUserInfo and the init methods find views, attach click handlers that open detail screens,
 * and fill each tile from RunningDataCache and the local repositories. onResume reloads every tile
 * and binds StepService, whose count callbacks are posted to stepHandler before touching the step
 * text, and onPause unbinds it. The calorie fields are shared state: refreshCalories must fill
 * intake, base, extra and sport values before updateCanIntake combines them.
 */
package com.taltalia.everyday;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.HealthRecord;
import com.taltalia.coach.DietRecord;
import com.taltalia.coach.DietRecordManager;
import com.taltalia.coach.Gym;
import com.taltalia.coach.HealthRecordRepository;
import com.taltalia.coach.ItemCount;
import com.taltalia.coach.MemberCard;
import com.taltalia.coach.MemberCardModule;
import com.taltalia.coach.StatusCallback;
import com.taltalia.coach.StepRecord;
import com.taltalia.coach.StepRepository;
import com.taltalia.coach.User;
import com.taltalia.coach.UserService;
import com.taltalia.coach.WaterRecord;
import com.taltalia.coach.WaterRepository;
import com.taltalia.coach.WorkoutItem;
import com.taltalia.coach.WorkoutRecord;
import com.taltalia.coach.ResultStatus;
import com.taltalia.network.food.Sport;
import com.taltalia.network.food.SportsFoodDao;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.steps.StepService;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.util.ArrayList;

/**
 * Each tile keeps its view references and the numbers behind them in fields, so a later refresh
 * can redraw without finding views again.
 */
public class PerDayFragment extends PagerFragment {

    private static final String TAG = "FRAG_PER_DAY";
    private CircularImageView userAvatar;
    private TextView userNickname;
    private TextView membershipLevelText;
    private TextView gymNameText;
    private User currentUser;

    private TextView memberEndDateText;
    private View bodyTargetArea;
    private TextView bodyTargetText;
    private View achievementArea;
    private TextView achievementText;
    private double fatChange;
    private View signArea;
    private TextView signText;
    private View bodyDetailArea;
    private ImageView bodyProblemImg;
    private TextView bodyProblemText;
    private View stepArea;
    private TextView stepText;
    private View waterArea;
    private TextView waterText;
    private StepService stepService;
    private int stepCount;

    /**
     * Forwards each new count as a message with what 1 and the count in arg1, so the TextView is
     * only changed from the handler's thread and not from the thread the service calls the
     * listener on.
     */
    private StepService.StepCountListener stepListener = new StepService.StepCountListener() {
        @Override
        public void onCountChanged(int newCount) {
            stepHandler.sendMessage(stepHandler.obtainMessage(1, newCount, 0));
        }
    };
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment. The
     * count is stored even when the fragment has no context, but the text is only redrawn while it
     * is attached, since getString needs one.
     */
    private Handler stepHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                stepCount = msg.arg1;
                if (getContext() != null) {
                    stepText.setText(String.format(getString(R.string.per_day_step_content), stepCount));
                }
            }
        }
    };
    /**
     * On connect the fragment registers its listener on the service; on disconnect it clears the
     * listener and drops the reference, so no count reaches a service it no longer holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            stepService = ((StepService.LocalBinder) service).getService();
            stepService.setListener(stepListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stepService.setListener(null);
            stepService = null;
        }
    };
    private View.OnClickListener stepAreaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), StepTopActivity.class);
            startActivity(intent);
        }
    };

    private int intakeCalories;
    private int baseCalories;
    private int sportCalories;
    private TextView canIntakeText;
    private TextView intakeText;
    private TextView baseConsumeText;
    private TextView sportConsumeText;
    View.OnClickListener myTargetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), MyTargetActivity.class);
            startActivity(intent);
        }
    };
    View.OnClickListener achievementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), AchievementActivity.class);
            startActivity(intent);
        }
    };
    View.OnClickListener caloriesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), CaloriesActivity.class);
            startActivity(intent);
        }
    };
    private View.OnClickListener signClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), SignTopActivity.class);
            startActivity(intent);
        }
    };
    private View.OnClickListener bodyDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), BodyDetailActivity.class);
            startActivity(intent);
        }
    };
    private View.OnClickListener waterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), WaterActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Plays the sound on every tap, but adds 200 ml only while the running total is below 3000, so
     * the total can end above 3000: from 2900 one tap gives 3100, and further taps add nothing.
     * The new running total, not the 200 ml step, is passed to addWater, and the callback ignores
     * both outcomes. The display is redrawn on every tap, even when nothing was added.
     */
    private View.OnClickListener addWaterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playWaterSound();
            if (waterIntake < 3000) {
                waterIntake += 200;
                WaterRepository.getInstance().addWater(
                        RunningDataCache.getInstance(getContext(), null).getUserInfo(getContext()).getUid(),
                        waterIntake,
                        getContext(),
                        new StatusCallback() {
                            @Override
                            public void onError(ResultStatus status) {
                            }

                            @Override
                            public void onSuccess(String msg) {
                            }
                        }
                );
            }
            showWaterIntake(waterIntake);
        }
    };
    private View caloriesArea;
    private View addWaterButtonArea;
    private WaterRecord waterRecord;
    private int waterIntake;
    private SoundPool soundPool;
    private int drankWaterSoundId;

    private int extraCalories;
    private int canIntakeCalories;

    /**
     * Takes the bmr attribute of the last local health record; with no records baseCalories keeps
     * its previous value, and it is estimated only when that value is 0.
     */
    private void updateBaseConsume(int uid, Context cxt) {
        ArrayList<HealthRecord> records = HealthRecordRepository.getInstance().getLocalRecords(uid, cxt);
        if (records.size() > 0) {
            baseCalories = records.get(records.size() - 1).getAttributeValue("bmr");
        }
        if (baseCalories == 0) {
            // estimate from height and age when no measured value is stored
            int height = UserService.getInstance().getCurrentUser(cxt).getHeight();
            int age = UserService.getInstance().getCurrentUser(cxt).getAge();
            if (UserService.getInstance().getCurrentUser(cxt).getGender() == 1) {
                // Worked example for gender 1 with height 170 and age 30: 850 + 931.6 - 204 + 66 =
                // 1643.6, truncated to 1643.
                baseCalories = (int) (height * 5.0 + 931.5999999999999 - age * 6.8 + 66.0);
            } else {
                // Worked example for any other gender with height 160 and age 30: 288 + 460.8 -
                // 141 + 655 = 1262.8, truncated to 1262.
                baseCalories = (int) (height * 1.8 + 460.79999999999995 - age * 4.7 + 655.0);
            }
        }
        baseConsumeText.setText(String.format(getResources().getString(R.string.base_consume_calories), Integer.toString(baseCalories)));
    }

    /**
     * Resets sportCalories before summing, so repeated refreshes do not pile up. Each workout item
     * is looked up as a Sport by its tid, and the value from getCaloriesText of a
     * CalorieConsumeFragment.WorkoutItem built from that sport and the item count is added. The
     * shown figure also adds extraCalories, so loadExtraCalories has to run first; with no workout
     * list the text shows extraCalories alone.
     */
    private void updateSportConsume(Context cxt) {
        RunningDataCache cache = RunningDataCache.getInstance(cxt, null);
        sportCalories = 0;
        ArrayList<WorkoutRecord> workoutRecords = cache.getWorkoutRecords(cxt);
        if (workoutRecords != null) {
            for (WorkoutRecord workoutRecord : workoutRecords) {
                if (workoutRecord != null) {
                    for (WorkoutItem item : workoutRecord.parseItems()) {
                        Sport sport = SportsFoodDao.getInstance().getSportById(item.getTid(), getContext());
                        CalorieConsumeFragment.WorkoutItem workoutItem = new CalorieConsumeFragment.WorkoutItem(sport.getSportName(), sport.getDescription(), item.getCount(),
                                Integer.toString(sport.getCalories()), item.getTid(), item.getId());
                        sportCalories += Integer.parseInt(workoutItem.getCaloriesText());
                    }
                }
            }
            sportConsumeText.setText(String.format(getResources().getString(R.string.sport_consume_calories), Integer.toString(sportCalories + extraCalories)));
        } else {
            sportConsumeText.setText(String.format(getResources().getString(R.string.sport_consume_calories), Integer.toString(sportCalories + extraCalories)));
        }
    }

    private void showGymName(Gym gym) {
        String name = gym.getName();
        // An empty local name falls back to the English name.
        if (name.isEmpty()) {
            name = gym.getNameEn();
        }
        gymNameText.setText(name);
    }

    private void refreshMembership(ArrayList<MemberCard> records) {
        // Picks the card active at the current time; with none, both the level and end-date texts
        // switch to the not-member and timed-out strings.
        MemberCard activeRecord = MemberCardModule.findActiveCard(records, AppUtils.getCurrentTimeMillis());
        showMembershipLevel(activeRecord);

        if (activeRecord == null) {
            memberEndDateText.setText(R.string.member_timeout);
        } else {
            memberEndDateText.setText(AppUtils.formatDateCn(activeRecord.getEndTime()));
        }
    }

    private void updateIntakeCalories(int uid, Context cxt) {
        // Reset to 0 so each call recounts today's meals rather than adding to the last total.
        intakeCalories = 0;
        ArrayList<ItemCount> breakfastItems = new ArrayList<>();
        ArrayList<ItemCount> lunchItems = new ArrayList<>();
        ArrayList<ItemCount> dinnerItems = new ArrayList<>();
        ArrayList<ItemCount> snackItems = new ArrayList<>();
        // Meal types 1 to 4 are breakfast, lunch, dinner and snack, all keyed to the start of
        // today. A missing record leaves an empty list, so that meal adds 0.
        DietRecord breakfast = DietRecordManager.getInstance().getDietRecord(uid, 1, AppUtils.getTodayStartMillis(), cxt);
        if (breakfast != null) {
            breakfastItems = breakfast.getItems();
        }
        DietRecord lunch = DietRecordManager.getInstance().getDietRecord(uid, 2, AppUtils.getTodayStartMillis(), cxt);
        if (lunch != null) {
            lunchItems = lunch.getItems();
        }
        DietRecord snack = DietRecordManager.getInstance().getDietRecord(uid, 4, AppUtils.getTodayStartMillis(), cxt);
        if (snack != null) {
            snackItems = snack.getItems();
        }
        DietRecord dinner = DietRecordManager.getInstance().getDietRecord(uid, 3, AppUtils.getTodayStartMillis(), cxt);
        if (dinner != null) {
            dinnerItems = dinner.getItems();
        }
        // The four meal lists are summed in the same way, each item adding getPriceForCount for
        // its count.
        if (breakfastItems.size() > 0) {
            for (ItemCount itemCount : breakfastItems) {
                intakeCalories += itemCount.getPriceForCount(cxt);
            }
        }
        if (lunchItems.size() > 0) {
            for (ItemCount itemCount : lunchItems) {
                intakeCalories += itemCount.getPriceForCount(cxt);
            }
        }
        if (snackItems.size() > 0) {
            for (ItemCount itemCount : snackItems) {
                intakeCalories += itemCount.getPriceForCount(cxt);
            }
        }
        if (dinnerItems.size() > 0) {
            for (ItemCount itemCount : dinnerItems) {
                intakeCalories += itemCount.getPriceForCount(cxt);
            }
        }
        intakeText.setText(String.format(getResources().getString(R.string.intake_calories), Integer.toString(intakeCalories)));
    }

    /**
     * Each init method reads views from container, so this only works after onCreateView has
     * inflated the layout.
     */
    private void initViews() {
        initBodyTargetArea();
        initAchievementArea();
        initSignArea();
        initBodyProblemArea();
        initStepArea();
        initWaterArea();
        initCaloriesArea();
    }

    private void setStatusBarColor(int bg) {
        // 系统版本是否大于5.0
        if (Build.VERSION.SDK_INT >= 21 && getActivity() != null) {
            getActivity().getWindow().setStatusBarColor(AppUtils.getColor(bg, getContext()));
        }
    }

    /**
     * Starting the service before binding keeps it running as a started service once onPause
     * unbinds, while BIND_AUTO_CREATE creates it if it is not yet running.
     */
    private void bindStepService() {
        Log.i(TAG, "[SERVICE] Bind");
        getActivity().startService(new Intent(getContext(), StepService.class));
        getActivity().bindService(new Intent(getContext(), StepService.class), serviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
    }

    private void showBodyTarget(int target) {
        // The target code is turned into a string resource by MyTargetActivity, so this tile shows
        // the same name as that screen.
        int nameRes = MyTargetActivity.trainNameRes(target);
        bodyTargetText.setText(nameRes);
    }

    private void unbindStepService() {
        Log.i(TAG, "[SERVICE] Unbind");
        getActivity().unbindService(serviceConnection);
    }

    /**
     * Also stores the value in waterIntake, so the next add-water tap starts from the amount on
     * screen.
     */
    private void showWaterIntake(int intake) {
        waterIntake = intake;
        waterText.setText(String.format(getString(R.string.water_ml), intake));
    }

    /**
     * Only finds views and the click handler; the step text is filled later by stepHandler once
     * the bound service reports a count.
     */
    private void initStepArea() {
        stepArea = container.findViewById(R.id.per_day_step_area);
        stepArea.setOnClickListener(stepAreaClickListener);
        stepText = (TextView) container.findViewById(R.id.per_day_step_content);
    }

    /**
     * The area is null-checked before the listener is set, but the text view is not. loadFatChange
     * must run before the text is formatted, since the text reads fatChange.
     */
    private void initAchievementArea() {
        achievementArea = container.findViewById(R.id.per_day_achievement_area);
        if (achievementArea != null) {
            achievementArea.setOnClickListener(achievementClickListener);
        }
        achievementText = (TextView) container.findViewById(R.id.per_day_achievement_content);
        loadFatChange();
        achievementText.setText(String.format(getString(R.string.body_achievement_decrease_fat_content), fatChange));
    }

    /**
     * Shows the cached user's target at once when one exists, then asks the cache for fresh user
     * info and overwrites the text when the callback gives a non-null user.
     */
    private void initBodyTargetArea() {
        bodyTargetArea = container.findViewById(R.id.per_day_body_target_area);
        bodyTargetText = (TextView) container.findViewById(R.id.per_day_body_target_content);
        RunningDataCache cache = RunningDataCache.getInstance(getContext(), null);
        User cachedUser = cache.getUserInfo(getContext());
        if (cachedUser != null) {
            showBodyTarget(cachedUser.getTarget());
        }
        cache.refreshUserInfo(getActivity(), new RunningDataCache.UserInfoCallback() {
            @Override
            public void onUserInfo(User user) {
                if (user != null) {
                    showBodyTarget(user.getTarget());
                }
            }
        });
        bodyTargetArea.setOnClickListener(myTargetClickListener);
    }

    /**
     * The four calorie text views must be found before refreshCalories, which writes into all of
     * them.
     */
    private void initCaloriesArea() {
        caloriesArea = container.findViewById(R.id.per_day_calories_area);
        canIntakeText = (TextView) container.findViewById(R.id.tv_calories_per_day_can_intake);
        intakeText = (TextView) container.findViewById(R.id.tv_calories_per_day_intake);
        baseConsumeText = (TextView) container.findViewById(R.id.tv_calories_per_day_base_consume);
        sportConsumeText = (TextView) container.findViewById(R.id.tv_calories_per_day_sport_consume);
        refreshCalories();
        caloriesArea.setOnClickListener(caloriesClickListener);
    }

    /**
     * Order matters: updateSportConsume shows sport plus extra calories, so loadExtraCalories runs
     * first, and updateCanIntake combines all four fields, so it runs last.
     */
    private void refreshCalories() {
        int uid = RunningDataCache.getInstance(getContext(), null).getUserInfo(getContext()).getUid();
        Context cxt = getContext();
        updateIntakeCalories(uid, cxt);
        updateBaseConsume(uid, cxt);
        loadExtraCalories();
        updateSportConsume(cxt);
        updateCanIntake();
    }

    private void updateCanIntake() {
        // Worked example: base 1643, sport 300, extra 85 and intake 1200 give 1643 + 300 + 85 -
        // 1200 = 828. Intake above the other three makes the value negative.
        canIntakeCalories = baseCalories + sportCalories + extraCalories - intakeCalories;
        canIntakeText.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(canIntakeCalories)));
    }

    private void initSignArea() {
        signArea = container.findViewById(R.id.per_day_sign_area);
        signText = (TextView) container.findViewById(R.id.per_day_sign_content);
        refreshSignCount();
        signArea.setOnClickListener(signClickListener);
    }

    /**
     * Shows the cached count at once, then redraws with the count delivered by refreshCount's
     * callback.
     */
    private void refreshSignCount() {
        RunningDataCache cache = RunningDataCache.getInstance(getContext(), null);
        int signCount = cache.getSignCount(getContext());
        signText.setText(String.format(getString(R.string.body_sign_content), signCount));
        cache.refreshSignCount(getContext(), new RunningDataCache.CountCallback() {
            @Override
            public void onCount(int count) {
                signText.setText(String.format(getString(R.string.body_sign_content), count));
            }
        });
    }

    /**
     * Only finds views here; the image and text are filled by showBodyDetail from onResume, once
     * currentUser is set.
     */
    private void initBodyProblemArea() {
        bodyProblemImg = (ImageView) container.findViewById(R.id.per_day_body_problem_img);
        bodyProblemText = (TextView) container.findViewById(R.id.per_day_body_problem_content);
        bodyDetailArea = container.findViewById(R.id.per_day_body_detail_area);
        bodyDetailArea.setOnClickListener(bodyDetailClickListener);
    }

    /**
     * Uses the last health record from the cache and reuses BodyDetailActivity's helpers, so this
     * tile and that screen describe the body status the same way.
     */
    private void showBodyDetail() {
        Context cxt = getContext();
        HealthRecord healthRecord = RunningDataCache.getInstance(cxt, null).getLastRecord(cxt);
        BodyDetailActivity.setStatusImage(currentUser, healthRecord, bodyProblemImg);
        BodyDetailActivity.setStatusText(currentUser, healthRecord, bodyProblemText, cxt);
    }

    /**
     * The sound pool is built first so the add-water button can play its sound, and
     * loadWaterRecord must set waterRecord before its value is shown.
     */
    private void initWaterArea() {
        initSoundPool();
        waterText = (TextView) container.findViewById(R.id.per_day_water_content);
        loadWaterRecord();
        showWaterIntake(waterRecord.getValue());
        waterArea = container.findViewById(R.id.per_day_water_area);
        waterArea.setOnClickListener(waterClickListener);
        addWaterButtonArea = container.findViewById(R.id.per_day_add_water_button_area);
        addWaterButtonArea.setOnClickListener(addWaterClickListener);
    }

    /**
     * One stream at most, so a new tap's sound can take the place of one still playing. On older
     * APIs the pool plays on the music stream, which matches the volume read in playWaterSound.
     * load starts loading the raw sound and returns the id used later by play.
     */
    private void initSoundPool() {
        // build a new SoundPool
        if (Build.VERSION.SDK_INT >= 21) {
            soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        }
        drankWaterSoundId = soundPool.load(getContext(), R.raw.drank_water, 1);
    }

    /**
     * Plays at the music stream's current share of its maximum, e.g. volume 5 of 15 gives 0.333 on
     * both channels, with priority 1, no loop and normal rate.
     */
    private void playWaterSound() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // current volume
        float volumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // max volume
        float audioMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // volume ratio
        float volumeRatio = volumeCurrent / audioMaxVolume;
        // play sound
        soundPool.play(drankWaterSoundId, volumeRatio, volumeRatio, 1, 0, 1f);
    }

    /**
     * Sets currentUser from the cache and fills the header tile. Membership is drawn from cached
     * cards, then redrawn when refreshMemberCards returns; any exception from that later redraw is
     * logged and dropped. The gym is fetched only when no gym is cached, otherwise the cached name
     * is shown directly.
     */
    private void loadUserInfo() {
        RunningDataCache cache = RunningDataCache.getInstance(getContext(), null);
        currentUser = cache.getUserInfo(getContext());

        ImageLoader loader = ImageLoader.getInstance();
        userAvatar = (CircularImageView) container.findViewById(R.id.per_day_user_img);
        loader.display(currentUser.getImagePath(), currentUser.getImg(), getContext(), userAvatar);

        userNickname = (TextView) container.findViewById(R.id.per_day_user_nickname);
        userNickname.setText(currentUser.getNickname());

        membershipLevelText = (TextView) container.findViewById(R.id.per_day_membership_level);
        memberEndDateText = (TextView) container.findViewById(R.id.per_day_member_end_date);
        refreshMembership(cache.getMemberCards(getContext()));
        cache.refreshMemberCards(getActivity(), new RunningDataCache.MemberCardCallback() {
            @Override
            public void onLoaded(ArrayList<MemberCard> cards) {
                try {
                    refreshMembership(cards);
                } catch (Exception e) {
                    Log.d(TAG, "switch before created done!");
                }
            }
        });

        gymNameText = (TextView) container.findViewById(R.id.per_day_gym_name);
        Gym cachedGym = cache.getGymInfo(getContext());
        if (cachedGym == null) {
            cache.refreshGymInfo(getActivity(), new RunningDataCache.GymInfoCallback() {
                @Override
                public void onLoaded(Gym gym) {
                    try {
                        showGymName(gym);
                    } catch (Exception e) {
                        Log.d(TAG, "switch before created done!");
                    }
                }
            });
        } else {
            showGymName(cachedGym);
        }
    }

    private void loadWaterRecord() {
        // Today's water records are looked up by day start alone; the uid is only used to build
        // the empty record.
        ArrayList<WaterRecord> records = WaterRepository.getInstance().getWaters(AppUtils.getTodayStartMillis(), getContext());
        int uid = RunningDataCache.getInstance(getContext(), null).getUserInfo(getContext()).getUid();
        // Today's latest record holds the total; with none, a zero record is made in memory only.
        if (records.size() == 0) {
            waterRecord = new WaterRecord(uid, 0, AppUtils.getCurrentTimeMillis());
        } else {
            waterRecord = records.get(records.size() - 1);
        }
    }

    /**
     * Compares the last health record of this week with the last of the week before, each week
     * spanning 604800000 ms, that is 7 × 24 × 3600 × 1000. Weight and fat are stored times 1000,
     * and fat mass is weight times the fat fraction. Worked example: this week 70000 and 200 give
     * 70.0 × 0.2 = 14.0, last week 72000 and 220 give 72.0 × 0.22 = 15.84, so the change is -1.84
     * and fatChange is 1.84, a loss shown as a positive number.
     */
    private void loadFatChange() {
        int uid = RunningDataCache.getInstance(getContext(), null).getUserInfo(getContext()).getUid();
        long startTime = AppUtils.getCurrentWeekStartMillis();
        long endTime = startTime + 604800000;
        ArrayList<HealthRecord> thisWeekRecords = HealthRecordRepository.getInstance().getRecordsInRange(uid, startTime,
                endTime, getContext());
        startTime = startTime - 604800000;
        endTime = endTime - 604800000;
        ArrayList<HealthRecord> lastWeekRecords = HealthRecordRepository.getInstance().getRecordsInRange(uid, startTime,
                endTime, getContext());
        if (thisWeekRecords.size() > 0 && lastWeekRecords.size() > 0) {
            HealthRecord thisWeekRecord = thisWeekRecords.get(thisWeekRecords.size() - 1);
            HealthRecord lastWeekRecord = lastWeekRecords.get(lastWeekRecords.size() - 1);
            double thisWeight = (double) thisWeekRecord.getAttributeValue("weight") / 1000;
            double thisFat = (double) thisWeekRecord.getAttributeValue("fat") / 1000;
            double lastWeight = (double) lastWeekRecord.getAttributeValue("weight") / 1000;
            double lastFat = (double) lastWeekRecord.getAttributeValue("fat") / 1000;
            // A missing week or a zero fat value in either week leaves the change at 0, rather
            // than comparing against a fat mass of 0.
            if (thisFat == 0 || lastFat == 0) {
                fatChange = 0;
            } else {
                double thisFatResult = (thisWeight * thisFat);
                double lastFatResult = (lastWeight * lastFat);
                double fatChange1 = thisFatResult - lastFatResult;
                if (fatChange1 != 0) {
                    fatChange = -fatChange1;
                } else {
                    fatChange = 0;
                }
            }
        } else {
            fatChange = 0;
        }
    }

    /**
     * Counts 255 calories per hour of today's recorded step minutes, with integer division: 20
     * minutes give 20 × 255 / 60 = 85. Without a step record extraCalories keeps its previous
     * value.
     */
    private void loadExtraCalories() {
        StepRecord stepRecord = StepRepository.getInstance().getCurrentStepRecord(AppUtils.getTodayStartMillis(), getContext());
        if (stepRecord != null) {
            extraCalories = stepRecord.getMinutes() * 255 / 60;
        }
    }

    /**
     * While this page is selected the status bar is black; deselect sets it back to the
     * transparent background color.
     */
    @Override
    public void select() {
        super.select();
        setStatusBarColor(R.color.black);
        Log.d(TAG, "become selected");
    }

    public void showMembershipLevel(MemberCard card) {
        if (card != null) {
            membershipLevelText.setText(card.getName());
        } else {
            membershipLevelText.setText(R.string.text_not_member);
        }
    }

    @Override
    public void deselect() {
        super.deselect();
        setStatusBarColor(R.color.background_for_transparent);
        Log.d(TAG, "become unselected");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated layout is kept in the container field, which loadUserInfo and every init
        // method read, so it must be set before either is called.
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_per_day, container, false);

        if (stepHandler == null) {
            stepHandler  = new Handler();
        }

        loadUserInfo();
        initViews();
        return this.container;
    }

    @Override
    public void onDestroyView() {
        // Releasing here frees the pool built in initSoundPool for this view.
        super.onDestroyView();
        // Each view of the fragment builds its own SoundPool in initSoundPool.
        soundPool.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unbinding on every pause pairs with the bind in onResume, so each resume binds exactly once.
     */
    @Override
    public void onPause() {
        super.onPause();
        unbindStepService();
    }

    /**
     * Reloads every tile from the cache and repositories, so values changed while the fragment was
     * paused appear. The status bar color set by select is applied again when this page is the
     * selected one.
     */
    @Override
    public void onResume() {
        super.onResume();

        currentUser = RunningDataCache.getInstance(getContext(), null).getUserInfo(getContext());
        showBodyTarget(currentUser.getTarget());
        refreshSignCount();
        bindStepService();
        loadWaterRecord();
        showWaterIntake(waterRecord.getValue());
        loadFatChange();
        achievementText.setText(String.format(getString(R.string.body_achievement_decrease_fat_content), fatChange));
        showBodyDetail();
        refreshCalories();

        if (selected) {
            select();
        }
    }
}
