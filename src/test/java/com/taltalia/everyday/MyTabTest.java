/*
 * Drives the My tab through Robolectric. Each test resets the server data, logs in a seeded member
 * through openMyTab, selects tab index 3 and opens one menu item. Header texts, card rows and
 * server records are read back and joined with "|" so one assertion compares several fields.
 * Expected dates come from day and dates, offsets from today's start, so the strings follow the
 * current date. host and main are set only by openMyTab, which every test calls first.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taltalia.coach.User;
import com.taltalia.coach.UserService;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.everyday.util.AppUtils;
import com.taltalia.testing.AppHost;
import com.taltalia.testing.TestHost;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The "My" tab (jobs 10, 11, 41-44) from the app's start on the stand-in server. Member 1 holds
 * cards of types 1, 2, 5 and 3 at gym 1; member 2 a month pass, a count card past its end and a
 * used-up stored-value card.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest {

    /**
     * App host of the current test, assigned by openMyTab.
     */
    AppHost host;
    /**
     * Main screen after login; the My tab and its menu items are reached through it.
     */
    MainActivity main;

    @Before
    public void setUp() {
        // Restores the seeded server data so records written by one test do not reach the next.
        TestHost.reset();
    }

    @Test
    public void summaryAndCardsShowEachCard() {
        openMyTab("13800000001", "member123");
        ImageView avatar = main.findViewById(R.id.my_user_img);
        // The avatar loads asynchronously; a BitmapDrawable marks a loaded image.
        host.await(() -> avatar.getDrawable() instanceof BitmapDrawable);
        // The header shows the active card's name, its end date 300 days ahead, and the gym name.
        assertEquals("小林|私教 20 次卡|" + AppUtils.formatDateCn(day(300)) + "|塔塔健身 国贸店",
                texts(main, R.id.my_user_nickname, R.id.my_membership_level, R.id.my_member_end_date, R.id.my_gym_name));
        // Four cards, in the order the screen lists them.
        List<String> cards = cards(4);
        assertEquals("私教 20 次卡|剩余次数|18|" + dates(-60, 300), cards.get(0));
        // A stored-value card shows a balance with two decimals and a currency suffix instead of a
        // count.
        assertEquals("私教储值卡|剩余金额|6000.00元|" + dates(-60, 300), cards.get(1));
        assertEquals("年卡|剩余次数|266|" + dates(-100, 265), cards.get(2));
        assertEquals("团课 10 次卡|剩余次数|10|" + dates(-10, 80), cards.get(3));
    }

    /** Count or balance by type, the expired tag for a card past its end or used up, the active card. */
    @Test
    public void cardRulesPickTheUsableCard() {
        openMyTab("13800000002", "member456");
        // The header settles on the month pass, the only card that is neither past its end nor
        // used up.
        host.await(() -> "月卡".equals(texts(main, R.id.my_membership_level)));
        assertEquals(AppUtils.formatDateCn(day(10)), texts(main, R.id.my_member_end_date));
        List<String> cards = cards(3);
        // Ended 35 days ago, so tagged expired though 6 uses remain.
        assertEquals("私教 10 次卡|剩余次数|6|" + dates(-400, -35) + "|已失效", cards.get(0));
        assertEquals("月卡|剩余次数|11|" + dates(-20, 10), cards.get(1));
        // A balance of 0.00 is tagged expired although its end is 200 days ahead.
        assertEquals("团课储值卡|剩余金额|0.00元|" + dates(-30, 200) + "|已失效", cards.get(2));
    }

    @Test
    public void qrCodeHoldsThePhoneNumber() throws Exception {
        openMyTab("13800000001", "member123");
        main.findViewById(R.id.my_menu_my_qr_code).performClick();
        MyQrCodeActivity qr = host.await(MyQrCodeActivity.class);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_my_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies all pixels so ZXing's QR reader can decode them; the decoded text must equal the
        // logged-in phone.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("13800000001", new QRCodeReader().decode(binary).getText());
        // Tapping the background closes the QR screen.
        qr.findViewById(R.id.img_qr_background).performClick();
        host.await(MainActivity.class);
    }

    @Test
    public void shopTapIsRecordedAndOpensTheLink() throws Exception {
        openMyTab("13800000001", "member123");
        main.findViewById(R.id.my_menu_sports_shop).performClick();
        StoreActivity store = host.await(StoreActivity.class);
        ListView goods = store.findViewById(R.id.lv_goods);
        // Waits for three rows and for the first row's icon to load.
        host.await(() -> goods.getChildCount() == 3 && ((ImageView) goods.getChildAt(0).findViewById(R.id.iv_goods_icon)).getDrawable() instanceof BitmapDrawable);
        assertEquals("乳清蛋白粉 2 磅|¥299", texts(goods.getChildAt(0), R.id.tv_goods_name, R.id.tv_goods_price));
        assertEquals("运动水壶|¥49", texts(goods.getChildAt(2), R.id.tv_goods_name, R.id.tv_goods_price));
        assertEquals(View.GONE, store.findViewById(R.id.iv_not_data).getVisibility());
        goods.getChildAt(1).performClick();
        // Tapping the second product opens its link at once; peek leaves the intent in the queue.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/products/2", browser.getDataString());
        // The click count reaches the server asynchronously; only product 2 is counted.
        host.await(() -> clicks(2) == 1);
        assertEquals(0, clicks(1));
        // The store stays on top, as Robolectric records the browser intent without starting it.
        assertEquals(store, host.top());
    }

    @Test
    public void suggestionIsStored() throws Exception {
        openMyTab("13800000001", "member123");
        main.findViewById(R.id.my_menu_suggestions).performClick();
        SuggestionActivity suggestion = host.await(SuggestionActivity.class);
        // Empty text is rejected with a toast before anything is sent.
        suggestion.findViewById(R.id.suggestion_confirm).performClick();
        assertEquals("请输入建议的内容", ShadowToast.getTextOfLatestToast());
        setText(suggestion, R.id.et_suggestion, "单车房希望早上七点开门");
        suggestion.findViewById(R.id.suggestion_confirm).performClick();
        host.await(MainActivity.class);
        assertEquals("您的建议提交成功", ShadowToast.getTextOfLatestToast());
        JSONObject stored = new JSONArray(TestHost.server.records("suggestions")).getJSONObject(0);
        // Stored with uid 1 and gid 1 of the logged-in member.
        assertEquals("单车房希望早上七点开门|1|1", stored.getString("content") + "|" + stored.getInt("uid") + "|" + stored.getInt("gid"));
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() {
        openMyTab("13800000001", "member123");
        main.findViewById(R.id.my_menu_modify_password).performClick();
        ModifyPasswordActivity modify = host.await(ModifyPasswordActivity.class);
        setText(modify, R.id.modify_password_old_input, "wrong12");
        setText(modify, R.id.modify_password_new_input, "fresh456");
        modify.findViewById(R.id.modify_password_confirm).performClick();
        // A wrong old password yields the server's message as a toast, and the screen stays.
        host.await(() -> "Old Password Incorrect".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(modify, host.top());
        setText(modify, R.id.modify_password_old_input, "member123");
        modify.findViewById(R.id.modify_password_confirm).performClick();
        host.await(MainActivity.class);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // Logs in again through UserService with the new password; the returned user shows the
        // change reached the server.
        assertEquals("小林", login("13800000001", "fresh456").getNickname());
    }

    @Test
    public void logoutReturnsToLoginAlsoAtTheNextStart() {
        openMyTab("13800000001", "member123");
        SensorManager sensors = (SensorManager) main.getSystemService(android.content.Context.SENSOR_SERVICE);
        // Sensor listeners are registered while the main screen is shown; after logout none may
        // remain.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        main.findViewById(R.id.my_menu_my_about).performClick();
        AboutActivity about = host.await(AboutActivity.class);
        assertEquals("关于|每日健身|版本 1.0", texts(about, R.id.tv_common_action_bar_title, R.id.about_app_name, R.id.about_version));
        about.findViewById(R.id.about_logout).performClick();
        host.await(LoginActivity.class);
        // Logout also finishes the main screen.
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // A fresh launch lands on login as well, so the logged-out state holds across a new start.
        AppHost.launch().await(LoginActivity.class);
    }

    // ------------------------------------------------------------ helpers

    private void openMyTab(String phone, String password) {
        host = AppHost.launch();
        main = host.login(phone, password);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        host.step();
    }

    /** Opens the member cards and reads each row: name, remain label and value, dates, tag. */
    private List<String> cards(int count) {
        main.findViewById(R.id.my_menu_my_member_cards).performClick();
        MyMemberCardsActivity screen = host.await(MyMemberCardsActivity.class);
        ListView list = screen.findViewById(R.id.member_cards_list);
        // Rows load asynchronously, so the adapter and its exact count are awaited.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The expired tag is appended only when the invalid marker is visible.
            String tag = row.findViewById(R.id.member_card_invalid_tag).getVisibility() == View.VISIBLE ? "|已失效" : "";
            rows.add(texts(row, R.id.member_card_name, R.id.member_card_remain_label, R.id.member_card_remain, R.id.member_card_expire) + tag);
        }
        return rows;
    }

    private int clicks(int product) {
        try {
            // Finds the product by id in the server records; -1 when it is absent.
            JSONArray products = new JSONArray(TestHost.server.records("products"));
            for (int i = 0; i < products.length(); i++) {
                if (products.getJSONObject(i).getInt("id") == product) {
                    return products.getJSONObject(i).getInt("clicks");
                }
            }
        } catch (Exception e) {
            // JSON errors become unchecked so the method can run inside an await lambda.
            throw new IllegalStateException(e);
        }
        return -1;
    }

    private User login(String phone, String password) {
        // Passes the service login a callback that host.user handles, yielding the logged-in user.
        return host.user(callback -> UserService.getInstance().login(phone, password, RuntimeEnvironment.getApplication(), callback));
    }

    /** Start of the day that many days from today, in milliseconds, as the seed places it. */
    private static long day(int offset) {
        // Start of the day offset days from today in the system zone, in ms; -60 is sixty days
        // before today's midnight.
        return LocalDate.now(ZoneId.systemDefault()).plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000;
    }

    private static String dates(int start, int end) {
        // A card's span, dot-formatted; dates(-60, 300) runs from sixty days ago to 300 days
        // ahead.
        return AppUtils.formatDateDot(day(start)) + " - " + AppUtils.formatDateDot(day(end));
    }

    private static void setText(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String texts(Object root, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
            // Appends "|" before every part but the first.
            out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
        }
        return out.toString();
    }
}
