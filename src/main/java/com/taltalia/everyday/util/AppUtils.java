/*
 * Collects static helpers for the screens: local-time day and week boundaries, date text in fixed
 * patterns, and weekday names from a string table. It also covers pixel and screen metrics,
 * toasts, list and bitmap sizing, and the network type. Date helpers build a Calendar or
 * SimpleDateFormat in the device's default zone and locale on each call, so no state is kept
 * between calls.
 */
package com.taltalia.everyday.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.taltalia.coach.ResultStatus;
import com.taltalia.everyday.user.fitting.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Shared helpers of the screens. Times are milliseconds in local time; weeks start on Sunday
 * (str_week_day_1), as the week grids and CalorieConsumeFragment's day index expect.
 */
public final class AppUtils {

    /**
     * Indexed by DAY_OF_WEEK minus SUNDAY (1): Sunday gives index 0 and str_week_day_1, Saturday
     * (7) gives 6 and str_week_day_7.
     */
    private static final int[] WEEK_DAY_NAMES = new int[]{R.string.str_week_day_1, R.string.str_week_day_2,
            R.string.str_week_day_3, R.string.str_week_day_4, R.string.str_week_day_5, R.string.str_week_day_6,
            R.string.str_week_day_7};

    private AppUtils() {
    }

    public static Long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Truncates the time to 00:00:00.000 of its local day; Calendar.getInstance uses the default
     * time zone.
     */
    private static Calendar dayStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Long getTodayStartMillis() {
        return dayStart(System.currentTimeMillis()).getTimeInMillis();
    }

    public static Long getWeekStartMillis(long time) {
        Calendar calendar = dayStart(time);
        // SUNDAY minus DAY_OF_WEEK is 0 to -6, stepping back to that week's Sunday. Example: a
        // Wednesday (4) adds -3 days; add rolls over month and year, so Tuesday the 2nd goes back
        // to the previous month's last day.
        calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
        return calendar.getTimeInMillis();
    }

    public static Long getCurrentWeekStartMillis() {
        return getWeekStartMillis(System.currentTimeMillis());
    }

    private static String format(String pattern, long time) {
        // A new formatter per call, in the default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    public static String formatDateCn(long time) {
        return format("yyyy年M月d日", time);
    }

    public static String formatDateDot(long time) {
        return format("yyyy.MM.dd", time);
    }

    public static String formatDateTimeCn(long time) {
        return format("M月d日 HH:mm", time);
    }

    public static String formatYearMonth(long time) {
        return format("yyyy年M月", time);
    }

    public static String formatMonthDay(long time) {
        return format("M月d日", time);
    }

    public static String formatDayOfMonth(long time) {
        return format("d", time);
    }

    public static String formatHourMinute(long time) {
        return format("HH:mm", time);
    }

    /**
     * Gives the same text as formatHourMinute, e.g. 09:05.
     */
    public static String formatTime(long time) {
        return formatHourMinute(time);
    }

    /**
     * The weekday name of the given time itself: callers print it after that same date.
     */
    public static String getWeekDayName(Context context, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return context.getString(WEEK_DAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY]);
    }

    public static String formatDateWithWeekday(long time, Context context) {
        return formatDateCn(time) + " " + getWeekDayName(context, time);
    }

    public static String getNowDateWithWeekday(Context context) {
        return formatDateWithWeekday(System.currentTimeMillis(), context);
    }

    public static float dpToPx(float dp, Context context) {
        // Example: at density 3.0, 16 dp is 48 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Image-service suffix asking for a thumbnail 100 dp wide.
     */
    public static String getThumbnailUrlSuffix(Context context) {
        // The cast truncates: at density 2.625, 100 dp is 262.5 and the suffix ends in 262.
        return "?imageView2/0/w/" + (int) dpToPx(100, context);
    }

    public static int getColor(int colorResId, Context context) {
        return ContextCompat.getColor(context, colorResId);
    }

    public static void showToast(Context context, int stringResId) {
        Toast.makeText(context, stringResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A late callback may pass the activity of a detached fragment, which is null.
     */
    public static void showError(Activity activity, ResultStatus status) {
        if (activity == null) return;
        Toast.makeText(activity, status.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the list to the full height of its rows, for lists inside a ScrollView.
     */
    public static void setListViewHeightByChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // Without an adapter the height is left as it is.
        if (adapter == null) return;
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // Zero specs are MeasureSpec.UNSPECIFIED, so each row reports its natural height.
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows. Example: 3 rows of 50 px with 2 px dividers give 150 + 2
        // × 2 = 154; an empty adapter gives 0, and max keeps the divider count from going to -1.
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    /**
     * The largest power of 2 that keeps both sides at least as big as requested; a size of 0
     * asks for the whole image.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // Example: a 4000×3000 image asked as 1000×750 has halves of 2000×1500. These pass at 1
        // and at 2 but fail at 4 (375 < 750), so 4 is returned, which decodes to 1000×750.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * 0 no network, 1 wifi, 2 mobile (any other connected network).
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network; a network that exists but
        // is not connected also counts as none.
        if (info == null || !info.isConnected()) return 0;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
