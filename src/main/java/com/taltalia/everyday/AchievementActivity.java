/*
 * Shows a weekly fitness summary and lets the user share a screenshot of it to WeChat. The screen
 * shows step rows, body weight, fat and muscle with their change since the previous week, and a
 * list of the week's workouts. Four millisecond bounds, for the shown week and the week before it,
 * drive every load. Each load fills the record lists, and the refresh methods read those lists to
 * update the views. Paging by one week resets the bounds, reloads and redraws everything. The
 * share button captures the window as a bitmap and offers it in a dimmed bottom popup.
 */
package com.taltalia.everyday;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltalia.coach.HealthRecord;
import com.taltalia.coach.HealthRecordRepository;
import com.taltalia.coach.StepRecord;
import com.taltalia.coach.StepRepository;
import com.taltalia.coach.WorkoutItem;
import com.taltalia.coach.WorkoutRecord;
import com.taltalia.coach.WorkoutRecordRepository;
import com.taltalia.network.food.Sport;
import com.taltalia.network.food.SportsFoodDao;
import com.taltalia.everyday.components.DimmedPopupWindow;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AchievementActivity extends CommonActionBarActivity {

    /**
     * Step rows for the shown week, replaced on each load; refreshSteps and refreshEmptyState read
     * size() on it, so it must be loaded before either runs.
     */
    private ArrayList<StepRecord> stepRecords;
    /**
     * Body records of the shown week; refreshBodyData uses the last entry as that week's latest
     * reading.
     */
    private ArrayList<HealthRecord> currentBodyRecords;
    /**
     * Body records of the week before the shown week, used only as the baseline for the change
     * figures.
     */
    private ArrayList<HealthRecord> previousBodyRecords;
    /**
     * Raw per-day workout records of the shown week; loadRecords flattens them into weekRecords.
     */
    private ArrayList<WorkoutRecord> weekSummaries;
    /**
     * Flattened workout items the list adapter reads straight from this field, so replacing the
     * list in loadRecords is seen on the next notify without rebinding the adapter.
     */
    private ArrayList<WorkoutItem> weekRecords = new ArrayList<WorkoutItem>();

    /**
     * Start of the shown week in epoch milliseconds; weekEnd is always exactly seven days
     * (604,800,000 ms) later.
     */
    private long weekStart;
    private long weekEnd;
    /**
     * Bounds of the week before the shown one, kept exactly one week behind weekStart and weekEnd.
     */
    private long prevWeekStart;
    private long prevWeekEnd;

    /**
     * Last body record of the shown week and of the previous week, set only when both weeks have
     * data.
     */
    private HealthRecord latestRecord;
    private HealthRecord previousLatestRecord;

    private RelativeLayout leftArea;
    private RelativeLayout rightArea;
    private TextView dateText;
    private ScrollView contentScroll;
    private LinearLayout stepContainer;
    private ListView detailList;
    private IWXAPI wxApi;

    private ImageView weightFaceView;
    private ImageView weightArrowView;
    private TextView weightChangeText;
    private TextView weightText;
    private ImageView fatFaceView;
    private ImageView fatArrowView;
    private TextView fatChangeText;
    private TextView fatText;
    private ImageView muscleFaceView;
    private ImageView muscleArrowView;
    private TextView muscleChangeText;
    private TextView muscleText;

    private WorkoutAdapter detailAdapter;
    /**
     * Placeholder image shown when the week has neither steps nor workouts.
     */
    private ImageView defaultImage;

    private void bindDefaultView() {
        defaultImage = (ImageView) findViewById(R.id.iv_default_lv);
    }

    /**
     * Opens the share sheet at the bottom of the content scroll view and wires its buttons to the
     * captured bitmap. The dismiss listener restores full background brightness (1.0f) however the
     * popup closes, including a tap outside it.
     */
    private void showSharePopup(Bitmap bitmapScreen) {
        DimmedPopupWindow dimmedPopupWindow = new DimmedPopupWindow(this, R.layout.popup_share, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, R.style.sharePopupWindow_anim_style, AppUtils.getColor(R.color.transparent, getBaseContext()));
        dimmedPopupWindow.showAtLocation((View) findViewById(R.id.sv_achievement_content), Gravity.BOTTOM, 0, 0);
        bindShareButtons(dimmedPopupWindow, bitmapScreen);
        dimmedPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                DimmedPopupWindow.dimBackground(AchievementActivity.this, 1.0f);
            }
        });
    }

    private void bindShareButtons(DimmedPopupWindow popupWindow, Bitmap bitmapScreen) {
        bindCancelButton(popupWindow, bitmapScreen);
        bindMomentsButton(popupWindow, bitmapScreen);
        bindFriendButton(popupWindow, bitmapScreen);
    }

    /**
     * Rebuilds one inflated row per step record, with the text_minute string filled in from that
     * record's minute count. The container is cleared first, so repeated refreshes while paging
     * replace the rows instead of adding to them.
     */
    private void renderSteps(ArrayList<StepRecord> stepRecordList) {
        stepContainer.removeAllViews();
        for (int i = 0; i < stepRecordList.size(); i++) {
            RelativeLayout row = (RelativeLayout) View.inflate(getBaseContext(), R.layout.item_step_lv, null);
            TextView title = (TextView) row.findViewById(R.id.tv_step_detail);
            title.setText(String.format(this.getResources().getString(R.string.text_minute), Integer.toString(stepRecordList.get(i).getMinutes())));
            stepContainer.addView(row);
        }
    }

    /**
     * Encodes the bitmap as PNG at quality 100 into an in-memory byte array, used as the WeChat
     * thumbnail data. A failure to close the stream is only printed, and the bytes already taken
     * are still returned.
     */
    private byte[] bitmapToBytes(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] result = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a request tag from the prefix plus the current hour-minute text, e.g. "img" followed
     * by the formatted time. A null prefix yields the time text alone.
     */
    private String createTransaction(String input) {
        return input == null ? AppUtils.formatHourMinute(AppUtils.getCurrentTimeMillis()) : input + AppUtils.formatHourMinute(AppUtils.getCurrentTimeMillis());
    }

    /**
     * Binds views in the order their users need: header, body and step views exist before
     * refreshEmptyState runs at the end. Relies on loadDates having filled stepRecords and
     * weekRecords first.
     */
    private void initAll() {
        initTitle();
        initButtons();
        bindHeaderViews();
        bindWeightViews();
        bindStepViews();
        bindDetailList();
        bindScrollView();
        refreshEmptyState();
    }

    /**
     * Cancel restores the background dim to 1.0f itself before dismissing, as well as the popup's
     * dismiss listener doing so.
     */
    private void bindCancelButton(final DimmedPopupWindow popupWindow, Bitmap bitmap) {
        View view = popupWindow.getContentView();
        View cancel = view.findViewById(R.id.rl_share_cancel_area);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DimmedPopupWindow.dimBackground(AchievementActivity.this, 1.0f);
                popupWindow.dismiss();
            }
        });
    }

    private void initTitle() {
        setTitle(R.string.static_achievement);
        this.setBackText(R.string.per_day);
    }

    /**
     * Shares the full screenshot to the WeChat timeline scene. A 120x150 scaled copy supplies the
     * thumbnail bytes, and the popup closes right after the request is sent.
     */
    private void bindMomentsButton(final DimmedPopupWindow popupWindow, final Bitmap bitmapScreen) {
        View view = popupWindow.getContentView();
        View moments = view.findViewById(R.id.rl_share_moments_area);
        moments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WXImageObject imageObject = new WXImageObject(bitmapScreen);
                WXMediaMessage message = new WXMediaMessage();
                message.mediaObject = imageObject;
                Bitmap bmp = Bitmap.createScaledBitmap(bitmapScreen, 120, 150, true);
                message.thumbData = bitmapToBytes(bmp, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = createTransaction("img");
                req.message = message;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                wxApi.sendReq(req);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Turns the action bar's save slot into a visible, clickable share button; its clicks arrive
     * in onComplete.
     */
    private void initButtons() {
        setSaveIcon(R.mipmap.share_button);
        setSaveVisibility(View.VISIBLE);
        setSaveClickable(true);
    }

    /**
     * Same as the moments button but sends to WXSceneSession, the one-to-one chat scene, rather
     * than the timeline.
     */
    private void bindFriendButton(final DimmedPopupWindow popupWindow, final Bitmap bitmapScreen) {
        View view = popupWindow.getContentView();
        View friend = view.findViewById(R.id.rl_share_friend_area);
        friend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WXImageObject imageObject = new WXImageObject(bitmapScreen);
                WXMediaMessage message = new WXMediaMessage();
                message.mediaObject = imageObject;
                Bitmap bmp = Bitmap.createScaledBitmap(bitmapScreen, 120, 150, true);
                message.thumbData = bitmapToBytes(bmp, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = createTransaction("img");
                req.message = message;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                wxApi.sendReq(req);
                popupWindow.dismiss();
            }
        });
    }

    private void bindHeaderViews() {
        leftArea = (RelativeLayout) findViewById(R.id.rl_left_achievement);
        dateText = (TextView) findViewById(R.id.tv_achievement_date);
        rightArea = (RelativeLayout) findViewById(R.id.rl_right_achievement);
    }

    private void setDefaultVisibility(int visibility) {
        defaultImage.setVisibility(visibility);
    }

    private void bindWeightViews() {
        weightFaceView = (ImageView) findViewById(R.id.iv_face_weight);
        weightArrowView = (ImageView) findViewById(R.id.iv_arrow_weight);
        weightChangeText = (TextView) findViewById(R.id.tv_weight_change);
        weightText = (TextView) findViewById(R.id.tv_weight);

        fatFaceView = (ImageView) findViewById(R.id.iv_face_fat);
        fatArrowView = (ImageView) findViewById(R.id.iv_arrow_fat);
        fatChangeText = (TextView) findViewById(R.id.tv_fat_change);
        fatText = (TextView) findViewById(R.id.tv_fat);

        muscleFaceView = (ImageView) findViewById(R.id.iv_face_muscle);
        muscleArrowView = (ImageView) findViewById(R.id.iv_arrow_muscle);
        muscleChangeText = (TextView) findViewById(R.id.tv_muscle_change);
        muscleText = (TextView) findViewById(R.id.tv_muscle);
    }

    /**
     * Binds the step container and fills it at once, so stepRecords must already be loaded when
     * this runs.
     */
    private void bindStepViews() {
        stepContainer = (LinearLayout) findViewById(R.id.ll_achievement_step_area);
        refreshSteps();
    }

    /**
     * The adapter is attached once here; later data changes only need refreshDetailList.
     */
    private void bindDetailList() {
        detailList = (ListView) findViewById(R.id.lv_this_week_sport_detail);
        detailAdapter = new WorkoutAdapter();
        detailList.setAdapter(detailAdapter);
    }

    /**
     * Scrolls to the top so the screen opens at the header.
     */
    private void bindScrollView() {
        contentScroll = (ScrollView) findViewById(R.id.sv_achievement_content);
        contentScroll.smoothScrollTo(0, 0);
    }

    /**
     * Creates the WeChat API handle and registers the app id. Both share buttons call sendReq on
     * this handle, so it must be set before the share popup can be used.
     */
    private void registerWeChat() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Computes the current week's bounds first, because both loaders query by them.
     */
    private void loadDates() {
        initDates();
        loadRecords();
        loadSteps();
    }

    /**
     * Shows the range as the first day through the last day of the week, hence the one-day
     * (86,400,000 ms) subtraction from the exclusive-looking weekEnd. Then it redraws the body
     * figures and workout list from the already loaded records.
     */
    private void refreshHeader() {
        dateText.setText(AppUtils.formatMonthDay(weekStart) + "-" + AppUtils.formatMonthDay(weekEnd - (1000 * 60 * 60 * 24)));
        refreshBodyData();
        refreshDetailList();
    }

    private void bindNavigation() {
        bindPrevButton();
        bindNextButton();
    }

    /**
     * Moves one week forward, but only while the shown week starts before the current week, so the
     * current week is the latest reachable. The order matters: records load before refreshHeader
     * reads them, steps load before refreshSteps, and refreshEmptyState runs last because it
     * checks both lists.
     */
    private void bindNextButton() {
        rightArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (weekStart < AppUtils.getCurrentWeekStartMillis()) {
                    // A week is 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int, so
                    // this int product adds without overflow.
                    weekStart += (1000 * 60 * 60 * 24) * 7;
                    weekEnd = weekStart + (1000 * 60 * 60 * 24) * 7;
                    prevWeekStart = weekStart - (1000 * 60 * 60 * 24) * 7;
                    prevWeekEnd = weekEnd - (1000 * 60 * 60 * 24) * 7;
                    loadRecords();
                    refreshHeader();
                    loadSteps();
                    refreshSteps();
                    refreshEmptyState();
                }
            }
        });
    }

    /**
     * Moves one week back with the same reload order as the next button. Starting from nine weeks
     * back the test still passes and steps to ten weeks back; there it fails.
     */
    private void bindPrevButton() {
        leftArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // paging back is limited to ten weeks before the current week
                if (weekStart > AppUtils.getCurrentWeekStartMillis() - 10L * (1000 * 60 * 60 * 24) * 7) {
                    weekStart -= (1000 * 60 * 60 * 24) * 7;
                    weekEnd = weekStart + (1000 * 60 * 60 * 24) * 7;
                    prevWeekStart = weekStart - (1000 * 60 * 60 * 24) * 7;
                    prevWeekEnd = weekEnd - (1000 * 60 * 60 * 24) * 7;
                    loadRecords();
                    refreshHeader();
                    loadSteps();
                    refreshSteps();
                    refreshEmptyState();
                }
            }
        });
    }

    /**
     * Called by the base activity when the save slot, here shown as the share icon, is tapped.
     */
    @Override
    public void onComplete(View v) {
        captureScreen();
    }

    /**
     * Takes the decor view's drawing cache as the screenshot, so the bitmap covers the whole
     * window, including the action bar. The cache must be enabled and built before getDrawingCache
     * returns it.
     */
    private void captureScreen() {
        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        showSharePopup(bitmap);
    }

    /**
     * Hides the step container when the week has no step rows, otherwise redraws them.
     */
    private void refreshSteps() {
        if (stepRecords.size() > 0) {
            stepContainer.setVisibility(View.VISIBLE);
            renderSteps(stepRecords);
        } else {
            stepContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The placeholder shows only when both steps and workouts are empty; body data does not count.
     */
    private void refreshEmptyState() {
        if (stepRecords.size() <= 0 && weekRecords.size() <= 0) {
            setDefaultVisibility(View.VISIBLE);
        } else {
            setDefaultVisibility(View.GONE);
        }
    }

    /**
     * Anchors on the current week's start and derives the other three bounds by adding or
     * subtracting one 604,800,000 ms week.
     */
    private void initDates() {
        weekStart = AppUtils.getCurrentWeekStartMillis();
        weekEnd = weekStart + (1000 * 60 * 60 * 24) * 7;
        prevWeekStart = weekStart - (1000 * 60 * 60 * 24) * 7;
        prevWeekEnd = weekEnd - (1000 * 60 * 60 * 24) * 7;
    }

    /**
     * Loads body records for the shown and the previous week, then flattens each workout record's
     * parsed items into a fresh weekRecords list. A new list per load means items from a prior
     * week never linger. The user id comes from the cached user info.
     */
    private void loadRecords() {
        RunningDataCache runningDataCache = RunningDataCache.getInstance(getBaseContext(), null);
        int userId = runningDataCache.getUserInfo(getBaseContext()).getUid();
        currentBodyRecords = HealthRecordRepository.getInstance().getRecordsInRange(userId, weekStart, weekEnd, getBaseContext());
        previousBodyRecords = HealthRecordRepository.getInstance().getRecordsInRange(userId, prevWeekStart, prevWeekEnd, getBaseContext());
        weekRecords = new ArrayList<WorkoutItem>();
        weekSummaries = WorkoutRecordRepository.getInstance().getRecords(userId, weekStart, weekEnd, getBaseContext());
        for (int i = 0; i < weekSummaries.size(); i++) {
            WorkoutRecord summary = weekSummaries.get(i);
            weekRecords.addAll(summary.parseItems());
        }
    }

    private void loadSteps() {
        stepRecords = StepRepository.getInstance().getCurrentStepRecords(weekStart, weekEnd, getBaseContext());
    }

    /**
     * Fills the three body metrics. With records in both weeks it compares the latest reading of
     * each week. With only the current week it shows values without a change. With none it shows
     * "--" everywhere. Stored values are thousandths: weight 70500 becomes 70.5 kg. Fat and muscle
     * become fractions and are multiplied by weight to give kilograms; for example, fat 250 gives
     * 0.25 × 70.5 = 17.625 kg.
     */
    private void refreshBodyData() {
        if (currentBodyRecords.size() > 0 && previousBodyRecords.size() > 0) {
            latestRecord = currentBodyRecords.get(currentBodyRecords.size() - 1);
            previousLatestRecord = previousBodyRecords.get(previousBodyRecords.size() - 1);
            double currentWeight = (double) latestRecord.getAttributeValue("weight") / 1000.00;
            double currentFat = (double) latestRecord.getAttributeValue("fat") / 1000.00;
            double currentMuscle = (double) latestRecord.getAttributeValue("muscle") / 1000.00;
            double previousWeight = (double) previousLatestRecord.getAttributeValue("weight") / 1000.00;
            double previousFat = (double) previousLatestRecord.getAttributeValue("fat") / 1000.00;
            double previousMuscle = (double) previousLatestRecord.getAttributeValue("muscle") / 1000.00;
            // A change is shown only when both weeks have a nonzero weight; otherwise the change
            // reads empty and the current weight is still shown if nonzero.
            if (currentWeight != 0 && previousWeight != 0) {
                double comparedWeight = currentWeight - previousWeight;
                // For weight, a gain gets the unhappy face and red up arrow; the change text
                // always shows a positive magnitude, so a loss is negated.
                if (comparedWeight > 0) {
                    weightFaceView.setImageResource(R.mipmap.unhappy_face);
                    weightArrowView.setImageResource(R.mipmap.indicator_red_up);
                    weightArrowView.setVisibility(View.VISIBLE);
                    weightChangeText.setText(String.format(this.getResources().getString(R.string.empty_kg), comparedWeight));
                    weightText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentWeight));
                } else if (comparedWeight < 0) {
                    weightFaceView.setImageResource(R.mipmap.happy_face);
                    weightArrowView.setImageResource(R.mipmap.indicator_green_down);
                    weightArrowView.setVisibility(View.VISIBLE);
                    weightChangeText.setText(String.format(this.getResources().getString(R.string.empty_kg), -comparedWeight));
                    weightText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentWeight));
                } else if (comparedWeight == 0) {
                    weightFaceView.setImageResource(R.mipmap.happy_face);
                    weightArrowView.setVisibility(View.GONE);
                    weightChangeText.setText(R.string.achievement_empty);
                    weightText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentWeight));
                }
            } else {
                weightFaceView.setImageResource(R.mipmap.happy_face);
                weightArrowView.setVisibility(View.GONE);
                weightChangeText.setText(R.string.achievement_empty);
                if (latestRecord.getAttributeValue("weight") == 0) {
                    weightText.setText(R.string.achievement_empty);
                } else {
                    weightText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentWeight));
                }
            }

            // Fat is compared as mass (fraction × weight) rather than as the raw fraction. So a
            // steady percentage at a lower weight still counts as a loss: 0.25 × 72 = 18 kg to
            // 0.25 × 70 = 17.5 kg shows 0.5 kg down.
            if (currentFat != 0 && previousFat != 0) {
                double comparedFat = currentFat * currentWeight - previousFat * previousWeight;
                if (comparedFat > 0) {
                    fatFaceView.setImageResource(R.mipmap.unhappy_face);
                    fatArrowView.setImageResource(R.mipmap.indicator_red_up);
                    fatArrowView.setVisibility(View.VISIBLE);
                    fatChangeText.setText(String.format(this.getResources().getString(R.string.empty_kg), comparedFat));
                    fatText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentFat * currentWeight));
                } else if (comparedFat < 0) {
                    fatFaceView.setImageResource(R.mipmap.happy_face);
                    fatArrowView.setImageResource(R.mipmap.indicator_green_down);
                    fatArrowView.setVisibility(View.VISIBLE);
                    fatChangeText.setText(String.format(this.getResources().getString(R.string.empty_kg), -comparedFat));
                    fatText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentFat * currentWeight));
                } else if (comparedFat == 0) {
                    fatFaceView.setImageResource(R.mipmap.happy_face);
                    fatArrowView.setVisibility(View.GONE);
                    fatChangeText.setText(R.string.achievement_empty);
                    fatText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentFat * currentWeight));
                }
            } else {
                fatFaceView.setImageResource(R.mipmap.happy_face);
                fatArrowView.setVisibility(View.GONE);
                fatChangeText.setText(R.string.achievement_empty);
                // Fat mass needs both fat and weight, so either one being zero leaves the value
                // empty.
                if (latestRecord.getAttributeValue("fat") == 0 || latestRecord.getAttributeValue("weight") == 0) {
                    fatText.setText(R.string.achievement_empty);
                } else {
                    fatText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentFat * currentWeight));
                }
            }

            // Muscle is judged the other way round from weight and fat: a gain in muscle mass gets
            // the happy face and green up arrow, a loss the unhappy face and red down arrow.
            if (currentMuscle != 0 && previousMuscle != 0) {
                double comparedMuscle = currentMuscle * currentWeight - previousMuscle * previousWeight;
                if (comparedMuscle > 0) {
                    muscleFaceView.setImageResource(R.mipmap.happy_face);
                    muscleArrowView.setImageResource(R.mipmap.indicator_green_up);
                    muscleArrowView.setVisibility(View.VISIBLE);
                    muscleChangeText.setText(String.format(this.getResources().getString(R.string.empty_kg), comparedMuscle));
                    muscleText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentMuscle * currentWeight));
                } else if (comparedMuscle < 0) {
                    muscleFaceView.setImageResource(R.mipmap.unhappy_face);
                    muscleArrowView.setImageResource(R.mipmap.indicator_red_down);
                    muscleArrowView.setVisibility(View.VISIBLE);
                    muscleChangeText.setText(String.format(this.getResources().getString(R.string.empty_kg), -comparedMuscle));
                    muscleText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentMuscle * currentWeight));
                } else if (comparedMuscle == 0) {
                    muscleFaceView.setImageResource(R.mipmap.happy_face);
                    muscleArrowView.setVisibility(View.GONE);
                    muscleChangeText.setText(R.string.achievement_empty);
                    muscleText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentMuscle * currentWeight));
                }
            } else {
                muscleFaceView.setImageResource(R.mipmap.happy_face);
                muscleArrowView.setVisibility(View.GONE);
                muscleChangeText.setText(R.string.achievement_empty);
                if (latestRecord.getAttributeValue("muscle") == 0 || latestRecord.getAttributeValue("weight") == 0) {
                    muscleText.setText(R.string.achievement_empty);
                } else {
                    muscleText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentMuscle * currentWeight));
                }
            }
        } else {
            // The previous week alone, with no current data, still yields dashes, since nothing of
            // the shown week can be displayed.
            if (currentBodyRecords.size() <= 0) {
                weightFaceView.setImageResource(R.mipmap.happy_face);
                weightArrowView.setVisibility(View.GONE);
                weightChangeText.setText("--");
                weightText.setText("--");
                muscleFaceView.setImageResource(R.mipmap.happy_face);
                muscleArrowView.setVisibility(View.GONE);
                muscleChangeText.setText("--");
                muscleText.setText("--");
                fatFaceView.setImageResource(R.mipmap.happy_face);
                fatArrowView.setVisibility(View.GONE);
                fatChangeText.setText("--");
                fatText.setText("--");
            } else {
                // Only the current week has data: its latest reading is shown without arrows, and
                // fat and muscle are again converted to kilograms via weight.
                HealthRecord currentRecord = currentBodyRecords.get(currentBodyRecords.size() - 1);
                double currentWeight = (double) currentRecord.getAttributeValue("weight") / 1000.00;
                double currentFat = (double) currentRecord.getAttributeValue("fat") / 1000.00;
                double currentMuscle = (double) currentRecord.getAttributeValue("muscle") / 1000.00;
                weightFaceView.setImageResource(R.mipmap.happy_face);
                weightArrowView.setVisibility(View.GONE);
                weightChangeText.setText("--");
                weightText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentWeight));

                muscleFaceView.setImageResource(R.mipmap.happy_face);
                muscleArrowView.setVisibility(View.GONE);
                muscleChangeText.setText("--");
                muscleText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentMuscle * currentWeight));

                fatFaceView.setImageResource(R.mipmap.happy_face);
                fatArrowView.setVisibility(View.GONE);
                fatChangeText.setText("--");
                fatText.setText(String.format(this.getResources().getString(R.string.empty_kg), currentFat * currentWeight));
            }
        }
    }

    /**
     * Notifies the adapter of the new weekRecords, then calls AppUtils.setListViewHeightByChildren
     * on the list.
     */
    private void refreshDetailList() {
        detailAdapter.notifyDataSetChanged();
        AppUtils.setListViewHeightByChildren(detailList);
    }

    /**
     * View holder stored in each row's tag so recycled rows skip the view lookups.
     */
    private class WorkoutRecordHolder {
        TextView nameView;
        TextView detailView;

        WorkoutRecordHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_workout_record_name);
            detailView = (TextView) view.findViewById(R.id.tv_workout_record_detail);
        }
    }

    private class WorkoutAdapter extends BaseAdapter {

        /**
         * Returns the number of flattened workout items; when that list is empty the result is 0
         * whichever branch runs.
         */
        @Override
        public int getCount() {
            if (weekRecords.size() > 0 || stepRecords != null) {
                return weekRecords.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row and its holder when one is given, else inflates and tags a new
         * one. The sport for the item's tid is looked up to show its name. A
         * CalorieConsumeFragment.WorkoutItem is built from the sport and the item's count only to
         * produce the detail text via toSpecString.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            WorkoutItem workoutItem = weekRecords.get(position);
            WorkoutRecordHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(), R.layout.item_lesson_lv, null);
                holder = new WorkoutRecordHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (WorkoutRecordHolder) convertView.getTag();
            }
            Sport sport = SportsFoodDao.getInstance().getSportById(workoutItem.getTid(), getBaseContext());
            CalorieConsumeFragment.WorkoutItem record = new CalorieConsumeFragment.WorkoutItem(sport.getSportName(), sport.getDescription(), workoutItem.getCount(), Integer.toString(sport.getCalories()), workoutItem.getTid(), workoutItem.getId());
            holder.nameView.setText(sport.getSportName());
            holder.detailView.setText(record.toSpecString());
            return convertView;
        }
    }

    /**
     * The order is required: the placeholder view is bound before initAll's empty-state check.
     * Data loads before initAll, because bindStepViews reads stepRecords. WeChat is registered
     * before any share. The header refresh needs the views and adapter that initAll binds.
     * Navigation is bound last, once the header areas exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievement);
        bindDefaultView();
        loadDates();
        initAll();
        registerWeChat();
        refreshHeader();
        bindNavigation();
    }
}
