/*
 * Robolectric tests of the way into the app: the food database update at launch, session resume,
 * login with its lockout, gym selection, registration with SMS verification, password reset and
 * profile editing. Each test launches the app through AppHost, drives screens by clicking views
 * and setting text, and waits on conditions with host.await, because server calls complete
 * asynchronously. Results are checked on screen, in toasts, in the app's singletons and against
 * the user as the server holds it. The shared helpers at the end cover form entry, the
 * verification screen and the gym list, and each is used by more than one test.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltalia.coach.CoachManager;
import com.taltalia.coach.GymRepository;
import com.taltalia.coach.MemberCardModule;
import com.taltalia.coach.User;
import com.taltalia.coach.UserService;
import com.taltalia.everyday.user.fitting.R;
import com.taltalia.network.food.FoodDatabaseHelper;
import com.taltalia.network.food.SportsFoodDao;
import com.taltalia.testing.AppHost;
import com.taltalia.testing.TestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Each test starts from TestHost's reset state, so users, SMS codes and login attempts do
        // not carry over.
        TestHost.reset();
    }

    @Test
    public void launchUpdatesTheFoodDatabase() {
        // The update finishes while the user has another screen in front of the splash.
        AppHost host;
        Activity other;
        // The launch and the opening of AboutActivity both happen while the test holds the server
        // object's lock; awaitIdle runs only after the lock is released.
        synchronized (TestHost.server) {
            host = AppHost.launch();
            host.top().startActivity(new Intent(host.top(), AboutActivity.class));
            other = host.await(AboutActivity.class);
        }
        host.awaitIdle();
        // Closing the about screen uncovers the splash, which then goes on to LoginActivity.
        other.finish();
        host.await(LoginActivity.class);
        // After the update the helper reports version 7, and the new food can be found by name.
        assertEquals(7, FoodDatabaseHelper.getDatabaseVersion());
        assertFalse(SportsFoodDao.getInstance().searchFoods("藜麦", RuntimeEnvironment.getApplication()).isEmpty());
        // The app starts again in a new process, where the food helper's statics start over.
        FoodDatabaseHelper.setDbVersion(6);
        ReflectionHelpers.setStaticField(FoodDatabaseHelper.class, "instance", null);
        AppHost.launch().await(LoginActivity.class);
        assertEquals(7, FoodDatabaseHelper.getDatabaseVersion());
        assertFalse(SportsFoodDao.getInstance().searchFoods("藜麦", RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void sessionResumesAtLaunch() {
        MainActivity main = AppHost.launch().login("13800000001", "member123");
        // Finishing MainActivity keeps the stored session, so the next launch goes straight back
        // to the main tabs.
        main.finish();
        AppHost host = AppHost.launch();
        assertTabs(host.await(MainActivity.class));
        host.top().finish();
        // Offline, the stored user still gets in.
        TestHost.server.stop();
        host = AppHost.launch();
        assertTabs(host.await(MainActivity.class));
    }

    @Test
    public void loginBindsTheOnlyGym() {
        assertTabs(AppHost.launch().login("13800000001", "member123"));
        Context app = RuntimeEnvironment.getApplication();
        // With only one gym, login selects gym 1 without showing the choice and caches its 4 cards
        // and the current coach.
        assertEquals(1, GymRepository.getInstance().getCurrentGymId(app));
        assertEquals(4, MemberCardModule.getInstance().fetchCards(app).size());
        assertEquals("李强", CoachManager.getInstance().getCachedCurrentCoach(app).getName());
    }

    @Test
    public void loginWithTwoGymsOpensTheChoice() {
        AppHost host = AppHost.launch();
        // With two gyms, login stops at SelectGymActivity instead of MainActivity.
        submit(host.await(LoginActivity.class), "13800000005", "member321");
        // Member 5 also holds a card of the hidden third gym: only the own gym shown has the badge.
        ListView list = gymList(host, host.await(SelectGymActivity.class));
        assertEquals("塔塔健身 国贸店", text(row(list, 0), R.id.tv_gym_name));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_gym_is_member).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tv_gym_is_member).getVisibility());
    }

    @Test
    public void gymIsSwitchedFromTheMyTab() {
        AppHost host = AppHost.launch();
        MainActivity main = host.login("13800000001", "member123");
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        host.step();
        main.findViewById(R.id.my_menu_my_gym).performClick();
        SelectGymActivity select = host.await(SelectGymActivity.class);
        ListView list = gymList(host, select);
        View mine = row(list, 0), other = row(list, 1);
        assertEquals("塔塔健身 国贸店", text(mine, R.id.tv_gym_name));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_gym_is_member).getVisibility());
        assertEquals("塔塔健身 西单店", text(other, R.id.tv_gym_name));
        assertEquals(View.GONE, other.findViewById(R.id.tv_gym_is_member).getVisibility());
        // Picks the second gym and leaves with the back button; the My tab must then show the new
        // name and the current gym id must be 2.
        other.findViewById(R.id.rl_select_gym_item).performClick();
        select.findViewById(R.id.tv_common_action_bar_back).performClick();
        host.await(() -> "塔塔健身 西单店".equals(text(main, R.id.my_gym_name)));
        assertEquals(2, GymRepository.getInstance().getCurrentGymId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loginRejectsWrongPasswordsAndCoaches() {
        AppHost host = AppHost.launch();
        LoginActivity login = host.await(LoginActivity.class);
        String wrong = "Username or Password Incorrect", locked = "输入密码错误次数超过五次，10分钟后重试";
        // Attempts 1 to 4 get the wrong-password toast; the fifth gets the lockout message
        // instead.
        for (int i = 1; i <= 5; i++) {
            rejected(host, login, "13800000002", "wrong1", i < 5 ? wrong : locked);
        }
        // While locked, even the correct password is refused with the lockout toast.
        rejected(host, login, "13800000002", "member456", locked);
        // A coach account is refused with the same toast as a wrong password, and the login screen
        // stays on top.
        rejected(host, login, "13800000003", "coach789", wrong);
        assertEquals(login, host.top());
    }

    @Test
    public void registerLeadsThroughVerificationProfileAndGym() {
        AppHost host = AppHost.launch();
        RegisterActivity register = openRegister(host, "13800000009", "secret1");
        // The agreement link opens a web page; going back returns to the same register screen with
        // its fields still filled.
        register.findViewById(R.id.register_user_agreement).performClick();
        WebViewActivity web = host.await(WebViewActivity.class);
        assertEquals("https://web.fitapp.example/statics/agreement",
                shadowOf((WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl());
        assertEquals("用户协议", text(web, R.id.tv_common_action_bar_title));
        web.findViewById(R.id.tv_common_action_bar_back).performClick();
        host.await(RegisterActivity.class);
        // Registering before the box is checked only raises a toast.
        register.findViewById(R.id.register_button).performClick();
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) register.findViewById(R.id.checkBox_allow)).setChecked(true);
        register.findViewById(R.id.register_button).performClick();
        // Confirming the SMS code leads to the profile screen, then to gym selection, and only
        // then to the main tabs.
        verify(host, "13800000009");
        UserProfileActivity profile = host.await(UserProfileActivity.class);
        setText(profile, R.id.profile_nickname, "小周");
        profile.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        SelectGymActivity select = host.await(SelectGymActivity.class);
        row(gymList(host, select), 0).findViewById(R.id.rl_select_gym_item).performClick();
        select.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        assertTabs(host.await(MainActivity.class));
        // The server's copy must hold the nickname, be marked verified and the chosen gym must be
        // current.
        User user = serverUser(host);
        assertEquals("小周", user.getNickname());
        assertTrue(user.getVerified());
        assertEquals(1, GymRepository.getInstance().getCurrentGymId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void launchAsksTheUnverifiedUserForTheSmsCode() {
        AppHost host = AppHost.launch();
        RegisterActivity register = openRegister(host, "13800000008", "secret1");
        ((CheckBox) register.findViewById(R.id.checkBox_allow)).setChecked(true);
        register.findViewById(R.id.register_button).performClick();
        // Registration stops at verification; the relaunch below must return to that screen, with
        // the phone number filled in.
        host.await(VerifyAuthcodeActivity.class);
        host = AppHost.launch();
        VerifyAuthcodeActivity verify = host.await(VerifyAuthcodeActivity.class);
        assertEquals("13800000008", text(verify, R.id.auth_code_username_input));
        String first = TestHost.server.lastSmsCode("13800000008");
        // Types a code sure to differ from the one sent: "1111" if the sent code is "0000",
        // otherwise "0000".
        setText(verify, R.id.auth_code_input, first.equals("0000") ? "1111" : "0000");
        verify.findViewById(R.id.auth_code_confirm).performClick();
        host.await(() -> "验证失败".equals(ShadowToast.getTextOfLatestToast()));
        // A failed check starts a 30 second resend timer and hides the resend button.
        assertEquals("30", text(verify, R.id.resend_timer));
        assertEquals(View.GONE, verify.findViewById(R.id.resend_button).getVisibility());
        // Advances the main looper one second at a time, so every tick of the timer runs before
        // the button is checked.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(View.VISIBLE, verify.findViewById(R.id.resend_button).getVisibility());
        verify.findViewById(R.id.resend_button).performClick();
        assertEquals("30", text(verify, R.id.resend_timer));
        // The resend restarts the timer at 30 and must produce a new code on the server; verify
        // then types that one.
        host.await(() -> !first.equals(TestHost.server.lastSmsCode("13800000008")));
        verify(host, "13800000008");
        UserProfileActivity profile = host.await(UserProfileActivity.class);
        assertTrue(serverUser(host).getVerified());
        setText(profile, R.id.profile_nickname, "小吴");
        profile.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        SelectGymActivity select = host.await(SelectGymActivity.class);
        // Backing out of gym selection returns to LoginActivity rather than to the main tabs.
        select.findViewById(R.id.tv_common_action_bar_back).performClick();
        host.await(LoginActivity.class);
    }

    @Test
    public void forgottenPasswordIsReset() {
        AppHost host = AppHost.launch();
        LoginActivity login = host.await(LoginActivity.class);
        // The phone must be typed before the forgotten-password link, since the verify helper
        // reads the code the server sent to that number.
        setText(login, R.id.login_username_input, "13800000002");
        login.findViewById(R.id.login_forget_password).performClick();
        verify(host, "13800000002");
        ResetPasswordActivity reset = host.await(ResetPasswordActivity.class);
        setText(reset, R.id.reset_password_new_input, "newpass1");
        reset.findViewById(R.id.reset_password_confirm).performClick();
        assertTabs(host.await(MainActivity.class));
        // A fresh login with the new password must succeed and return the existing user's
        // nickname.
        assertEquals("阿杰", host.user(callback ->
                UserService.getInstance().login("13800000002", "newpass1", RuntimeEnvironment.getApplication(), callback)).getNickname());
    }

    @Test
    public void profileIsCompletedWithAvatar() throws Exception {
        AppHost host = AppHost.launch();
        MainActivity main = host.login("13800000001", "member123");
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        host.step();
        main.findViewById(R.id.my_menu_my_info).performClick();
        UserProfileActivity profile = host.await(UserProfileActivity.class);
        assertEquals("小林", text(profile, R.id.profile_nickname));
        // A nickname of a single space is refused with a toast, and the profile screen stays on
        // top.
        setText(profile, R.id.profile_nickname, " ");
        profile.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());
        assertEquals(profile, host.top());

        // Writes an 80×60 PNG to the cache, so the canned picker result points at a real file.
        File picture = new File(profile.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.answer(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(picture)));
        profile.findViewById(R.id.profile_avatar).performClick();
        // The upload is done once the current user's image no longer ends with the default
        // avatar1.png.
        host.await(() -> !UserService.getInstance().getCurrentUser(profile).getImg().endsWith("avatar1.png"));

        setText(profile, R.id.profile_nickname, "林林");
        setText(profile, R.id.profile_height, "176");
        ((RadioGroup) profile.findViewById(R.id.profile_gender)).check(R.id.profile_gender_female);
        profile.findViewById(R.id.tv_common_actionbar_confirm).performClick();
        host.await(MainActivity.class);
        // Saving finishes the profile screen with RESULT_OK and returns to MainActivity; the
        // server's copy then holds every change.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        User user = serverUser(host);
        assertEquals("林林", user.getNickname());
        assertEquals(176, user.getHeight());
        assertFalse(user.isMale());
        assertFalse(user.getImg().endsWith("avatar1.png"));
    }

    // ------------------------------------------------------------ helpers

    private static void rejected(AppHost host, LoginActivity login, String phone, String password, String toast) {
        // Clearing toasts first means an identical toast from the previous attempt cannot satisfy
        // the wait.
        ShadowToast.reset();
        submit(login, phone, password);
        host.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void submit(LoginActivity login, String phone, String password) {
        setText(login, R.id.login_username_input, phone);
        setText(login, R.id.login_password_input, password);
        login.findViewById(R.id.login_button).performClick();
    }

    private static RegisterActivity openRegister(AppHost host, String phone, String password) {
        // Starts from the login screen's link to registration and fills in the phone and password
        // without submitting.
        host.await(LoginActivity.class).findViewById(R.id.login_change_to_register).performClick();
        RegisterActivity register = host.await(RegisterActivity.class);
        setText(register, R.id.register_username_input, phone);
        setText(register, R.id.register_password_input, password);
        return register;
    }

    /** Types the code the server sent into the verify screen and confirms it. */
    private static void verify(AppHost host, String phone) {
        VerifyAuthcodeActivity verify = host.await(VerifyAuthcodeActivity.class);
        // The code is sent asynchronously, so the wait is for it to exist before it is read and
        // typed.
        host.await(() -> TestHost.server.lastSmsCode(phone) != null);
        setText(verify, R.id.auth_code_input, TestHost.server.lastSmsCode(phone));
        verify.findViewById(R.id.auth_code_confirm).performClick();
        // Returns only once verification has moved the app past this screen.
        host.await(() -> host.top() != verify);
    }

    /** The gym list once loaded: the incomplete third gym is hidden. */
    private static ListView gymList(AppHost host, SelectGymActivity select) {
        // The list is read only after the loading animation is hidden, and it must then hold
        // exactly two rows.
        host.await(() -> select.findViewById(R.id.iv_animation_loading).getVisibility() == View.GONE);
        ListView list = select.findViewById(R.id.lv_select_gym);
        assertEquals(2, list.getAdapter().getCount());
        return list;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter with no view to reuse, so rows can be inspected
        // without being laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static void assertTabs(MainActivity main) {
        // Four tabs mark a fully set up MainActivity.
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tabLayout)).getTabCount());
    }

    private static void setText(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The user as the server holds it, read through the app's own session. */
    private static User serverUser(AppHost host) {
        // Goes through the app's own service call and returns the user the callback delivers.
        return host.user(callback -> UserService.getInstance().viewProfile(RuntimeEnvironment.getApplication(), callback));
    }
}
