/*
 * Shows the cached user's latest health record: avatar and nickname, a score and conclusion, the
 * measure time, and a table of body items built by BodyMetrics. The manual and automatic buttons
 * start the measuring activities for a result. A RESULT_OK from either reloads the last record
 * through RunningDataCache and rebinds everything. The action bar's save button, given a delete
 * icon, deletes the latest record and then reloads. Table rows are kept as weak references so that
 * one click handler can collapse every row and keep at most one row expanded.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.HealthRecord;
import com.taltalia.coach.HealthRecordRepository;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.User;
import com.taltalia.coach.HealthRecordListCallback;
import com.taltalia.everyday.body.BodyItem;
import com.taltalia.everyday.body.BodyMetrics;
import com.taltalia.everyday.session.ImageLoader;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class BodyDetailActivity extends CommonActionBarActivity {

    private View manualGroup;
    private View autoGroup;
    /**
     * Passes the uid and height as extras for ManualMeasureActivity. AutoMeasureActivity reads the
     * user from the cache itself, so it gets no extras.
     */
    private View.OnClickListener manualClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), ManualMeasureActivity.class);
            intent.putExtra("measure_uid", user.getUid());
            intent.putExtra("measure_user_height", user.getHeight());
            startActivityForResult(intent, MEASURE_MANUALLY);
        }
    };
    private View.OnClickListener autoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), AutoMeasureActivity.class);
            startActivityForResult(intent, MEASURE_AUTO);
        }
    };

    private User user;
    TableLayout measureTable;
    private CircularImageView headImage;
    private TextView nicknameText;
    private TextView scoreText;
    private TextView dateText;
    private TextView conclusionText;
    /**
     * Rebuilt by buildTable on every bind. Weak references let rows removed from the table be
     * collected, and clearSelection skips any that are gone.
     */
    ArrayList<WeakReference<View>> rowViews;
    private HealthRecord latestRecord;

    /**
     * Clicking a selected row collapses it. Any other click first collapses every row, so only one
     * detail area is open at a time. The scroll check is posted so that it runs after layout has
     * measured the expanded row.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View row) {
            if(row.isSelected()) {
                row.setSelected(false);
                hideDetailArea(row);
            } else {
                clearSelection();
                showDetailArea(row);
                row.setSelected(true);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Scroll so that the expanded row stays in view
                        int actualBottom = (int)(row.getBottom() + scrollView.getTop() + AppUtils.dpToPx(75, BodyDetailActivity.this));
                        int availableHeight = scrollView.getBottom() - scrollView.getTop();
                        if(actualBottom > AppUtils.getScreenHeight(BodyDetailActivity.this)){
                            scrollView.scrollTo(0, row.getBottom() - availableHeight);
                        }
                    }
                });
            }
        }
    };
    private ScrollView scrollView;

    private void setupViews(){
        Context context = getApplicationContext();
        RunningDataCache cache = RunningDataCache.getInstance(context, null);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Kept in a field because the click listeners, the evaluation of the record and the delete
        // callback all need the uid and profile.
        user = cache.getUserInfo(context);

        headImage = (CircularImageView) findViewById(R.id.body_detail_user_head);
        imageLoader.display(user.getImagePath(), user.getImg(), context, headImage);
        nicknameText = (TextView)findViewById(R.id.body_detail_user_nickname);
        nicknameText.setText(user.getNickname());

        manualGroup = findViewById(R.id.body_detail_measure_manually_group);
        if(manualGroup != null) manualGroup.setOnClickListener(manualClickListener);
        autoGroup = findViewById(R.id.body_detail_measure_auto_group);
        if(autoGroup != null) autoGroup.setOnClickListener(autoClickListener);

        // First display uses the cached last record. reloadRecord calls loadLastRecord instead.
        latestRecord = cache.getLastRecord(context);
        bindRecord(latestRecord);
    }

    private void hideDetailArea(View row) {
        View detailArea = row.findViewById(R.id.body_detail_element_detail_area);
        detailArea.setVisibility(View.GONE);
    }

    /**
     * Only a score strictly above 80 shows the good indicator. A score of exactly 80, or no record
     * at all, shows the problem image.
     */
    public static void setStatusImage(User user, HealthRecord record, ImageView imageView){
        if(record == null){
            imageView.setImageResource(R.mipmap.per_day_body_problem);
        } else {
            BodyMetrics.Conclusion conclusion = BodyMetrics.fromRecord(record).evaluate(user);
            if(conclusion.getScore() > 80){
                imageView.setImageResource(R.mipmap.body_state_good_indicator);
            } else {
                imageView.setImageResource(R.mipmap.per_day_body_problem);
            }
        }
    }
    /**
     * Uses the same above-80 threshold for the colour. It shows the conclusion's description, or a
     * not-measured message when there is no record.
     */
    public static void setStatusText(User user, HealthRecord record, TextView textView, Context context){
        if(record == null){
            textView.setTextColor(AppUtils.getColor(R.color.per_day_body_problem, context));
            textView.setText(R.string.body_problem_not_measure_yet);
        } else {
            BodyMetrics.Conclusion conclusion = BodyMetrics.fromRecord(record).evaluate(user);
            if(conclusion.getScore() > 80){
                textView.setTextColor(AppUtils.getColor(R.color.per_day_body_healthy, context));
            } else {
                textView.setTextColor(AppUtils.getColor(R.color.per_day_body_problem, context));
            }
            textView.setText(conclusion.getDescription());
        }
    }

    /**
     * Looks its views up again on every call. It branches on the latestRecord field, which both
     * callers pass in. With no record, the score shows "100" with a not-measured conclusion, and
     * the date falls back to the current time.
     */
    private void bindRecord(HealthRecord record){
        scrollView = (ScrollView)findViewById(R.id.body_detail_scroll);
        scoreText = (TextView)findViewById(R.id.body_detail_score_number);
        conclusionText = (TextView)findViewById(R.id.body_detail_conclusion);
        dateText = (TextView)findViewById(R.id.body_detail_measure_date_time);

        dateText.setText(formatDate(record));
        if(latestRecord == null){
            scoreText.setText("100");
            conclusionText.setText(R.string.body_conclusion_not_measure);
        } else {
            BodyMetrics.Conclusion conclusion = BodyMetrics.fromRecord(record).evaluate(user);
            scoreText.setText(Integer.toString(conclusion.getScore()));
            conclusionText.setText(conclusion.getConclusion());
        }
        buildTable(record);

    }

    /**
     * With a null record the calendar keeps the current time. The pattern puts spaces around each
     * separator.
     */
    private String formatDate(HealthRecord record){
        Calendar date = Calendar.getInstance();
        if(record != null) date.setTimeInMillis(record.getTime());
        SimpleDateFormat format = new SimpleDateFormat("yyyy - MM - dd HH : mm");
        return format.format(date.getTime());
    }

    /**
     * Also runs from the async delete callback and after a measuring activity returns, so it skips
     * the work once the activity is finishing.
     */
    private void reloadRecord(){
        Context context = getBaseContext();
        if(context != null && !isFinishing()){
            latestRecord = RunningDataCache.getInstance(context, null).loadLastRecord(context);
            bindRecord(latestRecord);
        }
    }

    private void showDetailArea(View row) {
        View detailArea = row.findViewById(R.id.body_detail_element_detail_area);
        detailArea.setVisibility(View.VISIBLE);
    }

    private void clearSelection(){
        for(WeakReference<View> rowRef : rowViews){
            View row = rowRef.get();
            if(row != null){
                hideDetailArea(row);
                row.setSelected(false);
            }
        }
    }

    /**
     * The table and the row list are cleared before the null check. A deleted record or a missing
     * record therefore leaves an empty table rather than stale rows.
     */
    private void buildTable(HealthRecord record) {
        measureTable = (TableLayout)findViewById(R.id.body_detail_table);
        measureTable.removeAllViews();
        rowViews = new ArrayList<>();
        if(record == null) return;

        ArrayList<BodyItem> entries =
                BodyMetrics.fromRecord(record).buildItems(user);

        LayoutInflater inflater = LayoutInflater.from(this);
        Context context = getBaseContext();
        for(BodyItem entry : entries){
            BodyDetailElement element = new BodyDetailElement(inflater, entry, context);
            addRow(element.getRow());
        }
        measureTable.requestLayout();
    }

    /**
     * Every row gets the shared click listener and is tracked weakly for clearSelection.
     */
    public void addRow(TableRow row){
        measureTable.addView(row);
        row.setOnClickListener(rowClickListener);
        rowViews.add(new WeakReference<View>(row));
    }

    private static final int MEASURE_AUTO = 2;
    private static final int MEASURE_MANUALLY = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed measurements leave the screen unchanged. AutoMeasureActivity returns
        // OK even when its save reports an error, so that case still reloads.
        if(resultCode != RESULT_OK) return;
        if(requestCode == MEASURE_MANUALLY || requestCode == MEASURE_AUTO){
            reloadRecord();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_detail);
        setTitle(R.string.body_detail);
        setBackText(R.string.per_day);
        // The delete icon sits in the save slot, so a tap arrives in onComplete as a delete.
        setSaveIcon(android.R.drawable.ic_menu_delete);
        setSaveState(View.VISIBLE, true);
        setupViews();
    }

    @Override
    public void onComplete(View titleView) {
        if(latestRecord == null) return;
        HealthRecordRepository.getInstance().deleteRecord(user.getUid(), latestRecord.getTime(), getBaseContext(), new HealthRecordListCallback() {
            @Override
            public void onHealthRecordList(ArrayList<HealthRecord> list) {
                reloadRecord();
            }

            @Override
            public void onError(ResultStatus status) {
                AppUtils.showError(BodyDetailActivity.this, status);
            }
        });
    }

}
