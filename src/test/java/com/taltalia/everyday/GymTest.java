/*
 * Drives the gym tab end to end through Robolectric. Each test resets the shared server data,
 * launches the app through AppHost, logs in or registers, selects tab index 2, then works the real
 * screens by clicks, touch events and awaited conditions. The host and main fields are set by
 * openGymTab, login, openTimetable or directly in a test, and every later helper reads them, so
 * one of these must run first. Screen text is read through texts and cells, which join several
 * TextViews with "|", and server side effects through TestHost.server.records. The video test also
 * swaps the active network and collects each ShadowMediaPlayer player as the app creates it.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.testing.AppHost;
import com.taltalia.testing.TestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The gym tab (jobs 36-40) from the app's start on the stand-in server: gym 1 of the seed with its
 * three rooms, video, notices and timetable; member 1 holds active cards, so sees no trial button.
 */
@RunWith(RobolectricTestRunner.class)
public class GymTest {

    /**
     * App host for the current test; it is null until a helper or the test assigns it, and every
     * helper that clicks or waits uses it.
     */
    AppHost host;
    /**
     * Main screen reached after login or registration; tab and view lookups in the tests and
     * helpers go through it.
     */
    MainActivity main;

    @Before
    public void setUp() {
        // Restores the seeded server data so records written by one test, such as trials or
        // downloads, do not affect the next.
        TestHost.reset();
    }

    @Test
    public void introductionShowsTheGymAndEnlargesRoomPhotos() {
        openGymTab();
        GridView rooms = main.findViewById(R.id.gym_introduction_room_photo_table);
        // The tapped cell shows its served photo, not the loading placeholder, which is a bitmap too.
        Bitmap placeholder = BitmapFactory.decodeResource(main.getResources(), R.mipmap.iv_not_loading_image);
        // A wait, not an assertion, because photos load asynchronously; sameAs compares size and
        // pixels, so a separately decoded copy of the placeholder still counts as the placeholder.
        host.await(() -> rooms.getChildCount() == 3 && bitmap(rooms.getChildAt(1)) != null
                && !bitmap(rooms.getChildAt(1)).sameAs(placeholder) && bitmap(main.findViewById(R.id.gym_head_image)) != null);
        // The six introduction fields are joined in id order with "|", so one comparison checks
        // each field and its order.
        assertEquals("塔塔健身 国贸店|Taltalia Fitness CBD|1800 平米，器械区、单车房、瑜伽房、私教区，淋浴和储物柜齐全。|营业时间：06:30 - 22:00|联系电话：010-65550101|地址：北京市朝阳区建国路 88 号 B1",
                texts(main, R.id.gym_introduction_title_ch, R.id.gym_introduction_title_en, R.id.gym_introduction_content,
                        R.id.gym_introduction_open_info, R.id.gym_introduction_contact, R.id.gym_introduction_address));
        assertEquals(View.VISIBLE, main.findViewById(R.id.gym_video_play_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.gym_try_button).getVisibility());

        View magnified = main.findViewById(R.id.parent);
        ImageView photo = main.findViewById(R.id.img);
        // Clicks the same cell that was awaited above, at position 1, passing row id 2 to the item
        // click listener.
        rooms.performItemClick(rooms.getChildAt(1), 1, 2);
        // The enlarged photo is set asynchronously, so the test waits for a bitmap before it
        // checks the overlay.
        host.await(() -> bitmap(photo) != null);
        assertEquals(View.VISIBLE, magnified.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bg).getVisibility());
        // Matching one corner pixel shows the enlarged image comes from the tapped cell's photo,
        // not from another room.
        assertEquals(bitmap(rooms.getChildAt(1)).getPixel(0, 0), bitmap(photo).getPixel(0, 0));
        // Three fingers, the first lifts, the other two hold still: the photo does not turn.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // First finger, id 0, goes down at (100, 100).
        touch(photo, MotionEvent.ACTION_DOWN, 0, 100, 100);
        // Pointer index 1 is encoded into the action's index bits; the event lists both fingers,
        // ids 0 and 1.
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 100, 100, 200, 100);
        // A third finger at (150, 300) joins as index 2, so three pointers are down.
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 100, 100, 200, 100, 150, 300);
        // Index bits 0 mark finger id 0 as the one lifting, while all three are still listed, as
        // Android reports a lifting pointer.
        touch(photo, MotionEvent.ACTION_POINTER_UP, 0, 100, 100, 200, 100, 150, 300);
        // The move lists only ids 1 and 2, starting at firstId 1, at their earlier places, so the
        // line between the remaining fingers keeps its angle.
        touch(photo, MotionEvent.ACTION_MOVE, 1, 200, 100, 150, 300);
        // Reads the photo view's field named rotation by reflection; 0 within 0.01 means the lift
        // produced no turn.
        assertEquals(0f, (float) ReflectionHelpers.getField(photo, "rotation"), 0.01f);
        // A tap on the enlarged photo closes it; host.step lets the posted work run before the
        // check.
        photo.performClick();
        host.step();
        assertEquals(View.GONE, magnified.getVisibility());
    }

    @Test
    public void gymVideoIsDownloadedOverWifiThenPlayed() throws Exception {
        openGymTab();
        // Where the video is expected to be stored, under the app's external movies folder; its
        // existence marks a finished download.
        File movie = new File(main.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "gym.mp4");
        // The device's decoder knows the stored file: one minute of 640x360 video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Collects each MediaPlayer the app creates, in creation order, so helpers can take the
        // latest.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // A negative type leaves no active network; the app answers with a toast and stays on the
        // main screen.
        network(-1);
        openVideo();
        host.await(MainActivity.class);
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());

        // On mobile data the player asks first; confirming queues a download whose id the app
        // keeps in preferences.
        network(ConnectivityManager.TYPE_MOBILE);
        VideoPlayerActivity video = openVideo();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("当前为移动网络，继续播放将消耗流量", texts(ask, R.id.tv_confirm_dialog_lesson_time));
        ask.findViewById(R.id.tv_confirm).performClick();
        long id = downloadId();
        // downloadId returns 0 when no id is stored, so a value above 0 shows a download was
        // queued.
        assertTrue(id > 0);
        // Leaving through the operate area and close before the download completes must leave no
        // file and remove the queued download.
        video.findViewById(R.id.video_operate_area).performClick();
        video.findViewById(R.id.video_close).performClick();
        host.await(MainActivity.class);
        assertFalse(movie.exists());
        // moveToFirst is false when the query for that id yields no row, meaning the download was
        // removed.
        assertFalse(((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(id)).moveToFirst());

        // On wifi no prompt is shown; the test waits for the file, then compares it byte for byte
        // with what the server serves.
        network(ConnectivityManager.TYPE_WIFI);
        openVideo();
        host.await(movie::exists);
        // Fetches the same path from the server directly to use as the expected content.
        try (InputStream served = new URL(TestHost.server.baseUrl() + "/files/gym.mp4").openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(movie.toPath()));
        }
        // A wide video turns the screen, and the player that comes up in landscape plays it.
        video = decoded(players);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, video.getResources().getConfiguration().orientation);
        // decoded is called a second time because the landscape activity created a new player, now
        // last in the list, which must be prepared and sized too.
        video = decoded(players);
        // A fresh open starts at position 0 with the stored file as the source.
        assertPlaying(video, players, 0);
        // Five seconds of looper time, then a recreation: the new player must resume at 5000 ms,
        // where the old one stood.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        host.recreate();
        assertPlaying(decoded(players), players, 5000);

        // host.top() is used because the video variable still refers to the activity from before
        // the recreation.
        host.top().findViewById(R.id.video_close).performClick();
        host.await(MainActivity.class);
        // The stored copy plays at once, without a download.
        id = downloadId();
        openVideo();
        video = decoded(players);
        assertPlaying(video, players, 0);
        assertEquals(id, downloadId());
        // Played to the end and started again, the replay's progress is counted again.
        ProgressBar progress = video.findViewById(R.id.video_buffer_progress);
        // Sixty seconds runs the 60000 ms media to its end.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // The pause/start button restarts the finished video.
        video.findViewById(R.id.video_pause_start).performClick();
        // Six more seconds is a tenth of the 60000 ms length, matching the awaited progress of 10,
        // so counting restarted from the replay's start rather than carrying over the finished
        // run.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        host.await(() -> progress.getProgress() == 10);

        // A download that completes while another screen covers the player is kept when it closes.
        video.findViewById(R.id.video_close).performClick();
        host.await(MainActivity.class);
        // Removes the stored copy so the next open must download again; delete returning true also
        // shows the file existed.
        assertTrue(movie.delete());
        network(ConnectivityManager.TYPE_MOBILE);
        video = openVideo();
        // Confirms the mobile-data prompt, which queues a new download.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // Another activity covers the player while the download runs; after it finishes, the
        // player is closed from its own screen.
        video.startActivity(new Intent(video, AboutActivity.class));
        host.await(AboutActivity.class).finish();
        host.await(VideoPlayerActivity.class).findViewById(R.id.video_close).performClick();
        host.await(MainActivity.class);
        // The latest saved id still has a row in DownloadManager, so closing after returning did
        // not remove it.
        assertTrue(((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(downloadId())).moveToFirst());
    }

    @Test
    public void freeTrialNeedsAnAvatarAndIdCard() throws Exception {
        // A newly registered member holds no cards, so the trial button shows for them.
        host = AppHost.launch();
        main = register(host, "13800000009");
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        host.step();
        TextView tryButton = main.findViewById(R.id.gym_try_button);
        // The button's visibility depends on data loaded after the tab opens, so it is awaited.
        host.await(() -> tryButton.getVisibility() == View.VISIBLE);
        assertEquals("预约免费体验", tryButton.getText().toString());
        tryButton.performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("预约体验前请先上传头像并填写身份证号", texts(prompt, R.id.tv_confirm_dialog_lesson_time));
        // Confirming the prompt leads to the profile screen, awaited next.
        prompt.findViewById(R.id.tv_confirm).performClick();

        UserProfileActivity profile = host.await(UserProfileActivity.class);
        File picture = new File(profile.getCacheDir(), "me.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registered before the avatar tap so the content request it sends is answered with this
        // PNG's file Uri.
        host.answer(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(picture)));
        profile.findViewById(R.id.profile_avatar).performClick();
        // Waits until the stored users records mention a .jpg, the sign here that the avatar
        // upload finished.
        host.await(() -> TestHost.server.records("users").contains(".jpg"));
        ((EditText) profile.findViewById(R.id.profile_id_card)).setText("11010519491231002X");
        // Saving the profile with the ID number returns to the main screen.
        profile.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        host.await(MainActivity.class);

        tryButton.performClick();
        ConfirmReserveActivity confirm = host.await(ConfirmReserveActivity.class);
        assertEquals("确认预约免费体验课吗？", texts(confirm, R.id.confirm_notification));
        confirm.findViewById(R.id.btn_confirm).performClick();
        // Booking completes asynchronously; afterwards the confirm button is hidden.
        host.await(() -> texts(confirm, R.id.confirm_notification).equals("预约成功，请按时到店体验"));
        assertEquals(View.GONE, confirm.findViewById(R.id.btn_confirm).getVisibility());
        // Exactly one trial record, for gym 1 with cid 0; the regex pins the array to one object
        // while allowing any id, uid and further fields.
        assertTrue(TestHost.server.records("tries").matches("\\[\\{\"id\":\\d+,\"uid\":\\d+,\"gid\":1,\"cid\":0,.*\\}\\]"));
        confirm.findViewById(R.id.btn_cancel).performClick();
        // Back on the main screen the button switches to the booked label and is disabled.
        host.await(() -> "已预约体验".equals(tryButton.getText().toString()));
        assertFalse(tryButton.isEnabled());

        // At the other gym no trial shows yet, but the server allows one per 180 days.
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        // Through the My tab the member's gym is switched to the second entry of the list, then
        // back returns to the main screen.
        host.step();
        main.findViewById(R.id.my_menu_my_gym).performClick();
        SelectGymActivity select = host.await(SelectGymActivity.class);
        ListView gyms = select.findViewById(R.id.lv_select_gym);
        host.await(() -> gyms.getAdapter() != null && gyms.getAdapter().getCount() == 2);
        gyms.getAdapter().getView(1, null, gyms).findViewById(R.id.rl_select_gym_item).performClick();
        select.findViewById(R.id.tv_common_action_bar_back).performClick();
        host.await(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        host.step();
        TextView otherTry = main.findViewById(R.id.gym_try_button);
        // Waits for the second gym's title and an enabled trial button after the switch.
        host.await(() -> "塔塔健身 西单店".equals(texts(main, R.id.gym_introduction_title_ch)) && otherTry.isEnabled());
        // The second gym has a single room photo, showing its data replaced the first gym's three.
        host.await(() -> ((GridView) main.findViewById(R.id.gym_introduction_room_photo_table)).getCount() == 1);
        otherTry.performClick();
        ConfirmReserveActivity again = host.await(ConfirmReserveActivity.class);
        again.findViewById(R.id.btn_confirm).performClick();
        // The server refuses a second booking inside its 180-day window, and the app shows that
        // message.
        host.await(() -> texts(again, R.id.confirm_notification).equals("您已预约过体验课"));
    }

    @Test
    public void noticesShowNewestFirstAndOpenTheirDetail() {
        openGymTab();
        // Radio 3 switches the gym tab to its notices sub page.
        main.findViewById(R.id.fragment_tool_bar_radio_3).performClick();
        host.step();
        ListView notices = main.findViewById(R.id.gym_notice_list);
        host.await(() -> notices.getAdapter().getCount() == 3);
        // Expected rows newest first, dated 1, 5 and 12 days before today and formatted as the app
        // formats them.
        String[] rows = {"春节营业时间|" + AppUtils.formatDateCn(day(-1)) + "|除夕至初二 10:00-18:00 营业。",
                "单车房升级|" + AppUtils.formatDateCn(day(-5)) + "|单车房新增 10 台单车。",
                "会员日|" + AppUtils.formatDateCn(day(-12)) + "|每月 8 日会员日，私教课九折。"};
        for (int i = 0; i < 3; i++) {
            View row = notices.getAdapter().getView(i, null, notices);
            assertEquals(rows[i], texts(row, R.id.gym_notice_element_title, R.id.gym_notice_element_date, R.id.gym_notice_element_content));
            // Only the middle notice is shown without a picture.
            assertEquals(i == 1 ? View.GONE : View.VISIBLE, row.findViewById(R.id.gym_notice_element_picture).getVisibility());
        }
        notices.getAdapter().getView(1, null, notices).performClick();
        // Clicking the second notice started no activity, so the peek returns null.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult());
        notices.getAdapter().getView(0, null, notices).performClick();
        // The first notice opens its link as an ACTION_VIEW intent.
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://web.fitapp.example/notices/spring", browse.getDataString());
    }

    @Test
    public void timetableOpensFromTheSubPageExtras() {
        // Reaches the timetable through launch extras rather than by clicks.
        TableLayout table = openTimetable();
        assertEquals(AppUtils.getNowDateWithWeekday(main), texts(main, R.id.gym_schedule_head_date));
        // The header lists only weekdays that have a course, so Friday and Sunday are absent; the
        // first column is the time label.
        assertEquals("[Time\n时间, MON\n星期一, TUE\n星期二, WED\n星期三, THU\n星期四, SAT\n星期六]",
                cells(main.findViewById(R.id.gym_schedule_day_area)).toString());
        // Row 2 is the second time slot of the first location; a course cell joins its three texts
        // with "|", and days without a course are empty strings.
        assertEquals("[19:00\n-\n20:00, 王芳|流瑜伽|Flow Yoga, , 王芳|阴瑜伽|Yin Yoga, , ]", cells(table.getChildAt(2)).toString());
    }

    // ---------------------------------------------------------------- the rules the jobs rest on

    @Test
    public void timetablePlacesCoursesByLocationTimeAndDay() {
        TableLayout table = openTimetable();
        // Rows: a title per location that has courses (私教区 has none), then its time slots in
        // time order; a cell per day that has any course; level 3 shows a second, stroked star.
        String[][] rows = {{"瑜伽房"},
                {"10:00\n-\n11:00", "", "", "", "", "张伟|普拉提|Pilates**"},
                {"19:00\n-\n20:00", "王芳|流瑜伽|Flow Yoga*", "", "王芳|阴瑜伽|Yin Yoga*", "", ""},
                {"单车房"},
                {"09:30\n-\n12:00", "", "", "", "李强|耐力骑行|Endurance Ride*", ""},
                {"10:00\n-\n11:00", "", "李强|燃脂单车|Spinning**", "", "", ""},
                {"19:00\n-\n20:00", "", "", "", "李强|燃脂单车|Spinning**", ""}};
        // One table child per location title and per time slot, seven in all.
        assertEquals(rows.length, table.getChildCount());
        ViewGroup days = main.findViewById(R.id.gym_schedule_day_area);
        for (int r = 0; r < rows.length; r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            assertEquals(rows[r].length, row.getChildCount());
            for (int c = 0; c < rows[r].length; c++) {
                View cell = row.getChildAt(c);
                // Each cell's texts plus one "*" per ImageView inside it, so a level 3 course
                // reads "**" and time or empty cells add none.
                assertEquals(rows[r][c], cells(row).get(c) + "*".repeat(stars(cell)));
                // The columns line up under the day headers; a title spans them all.
                View head = days.getChildAt(rows[r].length == 1 ? days.getChildCount() - 1 : c);
                // Titles start at 0 and end at the last header's right edge, spanning every
                // column; other cells match their own header's left and right.
                assertEquals(rows[r].length == 1 ? 0 : head.getLeft(), cell.getLeft());
                assertEquals(head.getRight(), cell.getRight());
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private void openGymTab() {
        login();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // Lets the tab switch run so the gym fragment's views exist before lookups.
        host.step();
    }

    private void login() {
        host = AppHost.launch();
        main = host.login("13800000001", "member123");
    }

    /** A new member without cards, avatar or ID card, registered at gym 1. */
    private static MainActivity register(AppHost host, String phone) {
        // Walks the sign-up flow: register form, SMS code read back from the server, profile
        // nickname, then the first gym in the list.
        host.await(LoginActivity.class).findViewById(R.id.login_change_to_register).performClick();
        RegisterActivity register = host.await(RegisterActivity.class);
        ((EditText) register.findViewById(R.id.register_username_input)).setText(phone);
        ((EditText) register.findViewById(R.id.register_password_input)).setText("secret1");
        ((CheckBox) register.findViewById(R.id.checkBox_allow)).setChecked(true);
        register.findViewById(R.id.register_button).performClick();
        VerifyAuthcodeActivity verify = host.await(VerifyAuthcodeActivity.class);
        // The code is sent asynchronously, so the test waits until the server holds one for this
        // phone.
        host.await(() -> TestHost.server.lastSmsCode(phone) != null);
        ((EditText) verify.findViewById(R.id.auth_code_input)).setText(TestHost.server.lastSmsCode(phone));
        verify.findViewById(R.id.auth_code_confirm).performClick();
        UserProfileActivity profile = host.await(UserProfileActivity.class);
        ((EditText) profile.findViewById(R.id.profile_nickname)).setText("小周");
        profile.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        SelectGymActivity select = host.await(SelectGymActivity.class);
        ListView gyms = select.findViewById(R.id.lv_select_gym);
        host.await(() -> gyms.getAdapter() != null && gyms.getAdapter().getCount() == 2);
        // Index 0 is the gym the member registers at; the list shows the two seeded gyms.
        gyms.getAdapter().getView(0, null, gyms).findViewById(R.id.rl_select_gym_item).performClick();
        select.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        return host.await(MainActivity.class);
    }

    /** Logs in, then the timetable is asked for as a notification would: gym tab, sub page 1. */
    private TableLayout openTimetable() {
        login();
        // Delivers the extras to MainActivity as a new intent: level-one page 2 and level-two page
        // 1 select the timetable.
        host.newIntent(new Intent(main, MainActivity.class).putExtra("show_one_level_pager", 2).putExtra("show_two_level_pager", 1));
        TableLayout table = main.findViewById(R.id.gym_schedule_table_layout);
        // Waits for rows and for layout to give them a width, since the column checks compare left
        // and right edges.
        host.await(() -> table.getChildCount() > 0 && table.getChildAt(0).getWidth() > 0);
        return table;
    }

    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type sets no active network; otherwise a connected network of that type.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static long downloadId() {
        // Reads the id the app keeps in its preferences; 0 when none is stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("download_gym_video", Context.MODE_PRIVATE).getLong("downloadId", 0);
    }

    private VideoPlayerActivity openVideo() {
        host.top().findViewById(R.id.gym_video_play_button).performClick();
        host.step();
        // Returns null when the click opened no player, as with no network.
        return host.top() instanceof VideoPlayerActivity ? (VideoPlayerActivity) host.top() : null;
    }

    /** The decoder has prepared the latest player and reports the video's size, as a device does. */
    private VideoPlayerActivity decoded(List<MediaPlayer> players) {
        // The latest created player belongs to the current activity.
        MediaPlayer player = players.get(players.size() - 1);
        host.await(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.PREPARED);
        // Reads the size listener the app set on the player and calls it with 640x360, as a
        // decoder would after preparing.
        MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        listener.onVideoSizeChanged(player, 640, 360);
        host.step();
        return (VideoPlayerActivity) host.top();
    }

    /**
     * Checks that the latest player started on the stored file at the given position, with the
     * connecting overlay hidden and the pause/start button unselected.
     */
    private static void assertPlaying(VideoPlayerActivity video, List<MediaPlayer> players, int position) {
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(new File(video.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "gym.mp4").getPath()),
                shadowOf(player).getDataSource());
        assertEquals(position, player.getCurrentPosition());
        assertEquals(View.GONE, video.findViewById(R.id.video_connecting_area).getVisibility());
        assertFalse(video.findViewById(R.id.video_pause_start).isSelected());
    }

    private static long day(int offset) {
        // Start of today plus offset whole days of 86400000 ms; offset -5 gives five days before
        // today's start.
        return AppUtils.getTodayStartMillis() + offset * 86400000L;
    }

    /** A touch event with a finger at each x, y pair, their ids counting from firstId. */
    private static void touch(View view, int action, int firstId, float... xy) {
        // Two floats per finger; an odd trailing value is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = firstId + i;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = xy[2 * i];
            places[i].y = xy[2 * i + 1];
        }
        // Times are 0, pressure and size 1, other fields 0; the passed action carries any pointer
        // index bits.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static Bitmap bitmap(View view) {
        // null for a drawable that is not a BitmapDrawable, including an empty view.
        return ((ImageView) view).getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() : null;
    }

    /** The texts of each child of a row, those within one child joined by "|". */
    private static List<String> cells(View row) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            List<String> parts = new ArrayList<>();
            // Gathers every text inside child i, at any depth, as one cell.
            collect(((ViewGroup) row).getChildAt(i), parts);
            cells.add(String.join("|", parts));
        }
        return cells;
    }

    private static void collect(View view, List<String> parts) {
        // Depth first: a TextView adds its text, a group recurses in child order, any other view
        // adds nothing.
        if (view instanceof TextView) {
            parts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), parts);
            }
        }
    }

    private static int stars(View view) {
        // Counts ImageViews in the subtree, the view itself included.
        int count = view instanceof ImageView ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += stars(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    private static String texts(Object root, int... ids) {
        List<String> parts = new ArrayList<>();
        for (int id : ids) {
            // Looks the id up under an activity, a dialog or a view; any other root fails the
            // cast.
            View view = root instanceof Activity ? ((Activity) root).findViewById(id)
                    : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
            // Each id must name a TextView under the root, or the cast or the null view throws.
            parts.add(((TextView) view).getText().toString());
        }
        return String.join("|", parts);
    }
}
