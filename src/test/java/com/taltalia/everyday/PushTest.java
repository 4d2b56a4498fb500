/*
 * Robolectric tests that drive the push path from end to end. The push helper builds a message,
 * hands it to PushManager, checks the single notification it raises and taps it; assertPage then
 * checks which MainActivity tab, tool bar radio button and fragment are showing. push reads
 * host.top() to choose how the tap is delivered, so the order of finish and step calls in a test
 * decides whether the running activity gets a new intent or a fresh MainActivity is started. The
 * client id test compares the server's pushIds records whole, as one JSON string.
 */
package com.taltalia.everyday;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.testing.AppHost;
import com.taltalia.testing.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the push client id reaches the server, and a tapped push notification opens its page. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Assigned by each test from AppHost.launch(); push and login both read it, so it must be set
     * before either is called.
     */
    private AppHost host;

    @Before
    public void setUp() {
        // Runs before each test, so each one starts from TestHost's reset state rather than from
        // records or sessions left by an earlier test.
        TestHost.reset();
    }

    @Test
    public void eachMessageKindOpensItsPage() throws Exception {
        host = AppHost.launch();
        MainActivity main = login("13800000001", "member123");
        View screen = main.getWindow().getDecorView();

        push("塔塔健身", "notice", "春节营业时间已公布");
        // A notice message must land on tab 2, with the third radio of the main tool bar checked
        // and GymNoticeFragment in its container.
        assertPage(main, 2, R.id.fragment_tool_bar_radio, R.id.fragment_tool_bar_radio_3, R.id.fragment_container, GymNoticeFragment.class);
        ListView notices = main.findViewById(R.id.gym_notice_list);
        // The notice list fills asynchronously, so the test waits for all three notices before it
        // builds and reads row 0.
        host.await(() -> notices.getAdapter().getCount() == 3);
        assertEquals("春节营业时间", text(notices.getAdapter().getView(0, null, notices), R.id.gym_notice_element_title));

        push("上课记录", "user_record", "李强教练给您留言了");
        // A user_record message opens tab 1 on the coach lesson-record page; the wait lets the
        // coach's message load before the name is read.
        assertPage(main, 1, R.id.fragment_coach2_tool_bar_radio, R.id.fragment_coach2_tool_bar_radio_2, R.id.fragment_coach2_container, CoachLessonRecordFragment.class);
        host.await(() -> text(screen, R.id.tv_coach_message_content).length() > 0);
        assertEquals("李强教练的留言", text(screen, R.id.tv_my_lesson_coach_name));

        // Each of these payloads is pushed with an empty title and must bring the user back to tab
        // 1, the first coach radio and MyCoachFragment.
        for (String payload : new String[]{"user_book", "user_unreserve", "user_update", "promotion"}) {
            // The user leaves the coach tab on its lesson records before the message comes.
            main.findViewById(R.id.fragment_coach2_tool_bar_radio_2).performClick();
            ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
            // Lets the radio click and tab change settle, so the push has to undo both moves.
            host.step();
            push("", payload, "预约有变动：" + payload);
            assertPage(main, 1, R.id.fragment_coach2_tool_bar_radio, R.id.fragment_coach2_tool_bar_radio_1, R.id.fragment_coach2_container, MyCoachFragment.class);
            host.await(() -> "李强".equals(text(screen, R.id.fragment_my_coach_name)));
        }

        // With the app closed, the tap starts MainActivity on the message's tab and sub page.
        main.finish();
        // After this step MainActivity is no longer host.top(), so push sends the notification's
        // pending intent instead of handing the running activity a new intent.
        host.step();
        push("塔塔健身", "notice", "单车房升级完成");
        // Waits for the MainActivity that the pending intent starts; the page check runs on that
        // new instance.
        MainActivity opened = host.await(MainActivity.class);
        assertPage(opened, 2, R.id.fragment_tool_bar_radio, R.id.fragment_tool_bar_radio_3, R.id.fragment_container, GymNoticeFragment.class);
    }

    @Test
    public void clientIdIsUploadedOncePerUser() {
        host = AppHost.launch();
        login("13800000001", "member123");
        // The cid expected in the upload is read back from PushManager for the running
        // application.
        String cid = PushManager.getInstance().getClientid(RuntimeEnvironment.getApplication());
        String first = "[{\"uid\":1,\"cid\":\"" + cid + "\"}]";
        // After the first login, the record list holds one entry pairing uid 1 with this cid.
        host.await(() -> first.equals(TestHost.server.records("pushIds")));

        // The app starts again with the session kept: the id is not sent again.
        host.top().finish();
        host = AppHost.launch();
        // The stored session takes the relaunch straight into MainActivity, without a login.
        MainActivity main = host.await(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        host.step();
        // Logout is reached from the My tab (index 3) through the about page.
        main.findViewById(R.id.my_menu_my_about).performClick();
        host.await(AboutActivity.class).findViewById(R.id.about_logout).performClick();

        // Another user logs in on this device: the same id is sent for them.
        login("13800000002", "member456");
        // Appends a second entry inside the brackets, e.g. [{"uid":1,...}] becomes
        // [{"uid":1,...},{"uid":2,...}] with the same cid.
        String second = first.replace("]", ",{\"uid\":2,\"cid\":\"" + cid + "\"}]");
        host.await(() -> second.equals(TestHost.server.records("pushIds")));
        // One more step, and the list must still hold exactly these two entries: the relaunch and
        // the second login sent nothing beyond them.
        host.step();
        assertEquals(second, TestHost.server.records("pushIds"));
    }

    /**
     * The push server sends {title, payload, msg}; the notification it raises is checked and
     * tapped, which hands its intent to the running MainActivity.
     */
    private void push(String title, String payload, String msg) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The message body is the JSON object {title, payload, msg}, encoded as UTF-8 bytes.
        byte[] data = new JSONObject().put("title", title).put("payload", payload).put("msg", msg).toString().getBytes(UTF_8);
        PushManager.getInstance().deliver(app, data);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Exactly one notification must be showing; this holds across several pushes only because
        // each push ends with cancelAll.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // An empty title is expected to leave EXTRA_TITLE unset, so null is compared instead of
        // "".
        assertEquals(title.isEmpty() ? null : title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(msg, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification must use the "default" channel, and that channel must exist on the
        // manager.
        assertEquals("default", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("default"));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // With MainActivity on top, the intent saved in the pending intent goes to it as a new
        // intent; otherwise sending the pending intent starts the app from scratch.
        if (host.top() instanceof MainActivity) {
            host.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        } else {
            notification.contentIntent.send();
        }
        // Auto-cancelled by the tap.
        manager.cancelAll();
    }

    /**
     * The tab index must match both the ViewPager and the TabLayout; radios is the RadioGroup's id
     * and radio the button expected to be checked in it; container is the frame whose fragment
     * class is compared.
     */
    private void assertPage(MainActivity main, int tab, int radios, int radio, int container, Class<?> page) {
        assertEquals(tab, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(tab, ((TabLayout) main.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        assertEquals(radio, ((RadioGroup) main.findViewById(radios)).getCheckedRadioButtonId());
        assertEquals(page, main.getSupportFragmentManager().findFragmentById(container).getClass());
    }

    private MainActivity login(String phone, String password) {
        return host.login(phone, password);
    }

    /**
     * Reads a TextView's text from any view tree, such as a list row built off screen or the
     * window's decor view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
