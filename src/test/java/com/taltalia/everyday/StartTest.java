package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.taltalia.everyday.user.fitting.R;
import com.taltalia.testing.AppHost;
import com.taltalia.testing.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void loginLeadsToTheMainScreen() {
        AppHost host = AppHost.launch();
        LoginActivity login = host.await(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username_input)).setText("13800000001");
        ((EditText) login.findViewById(R.id.login_password_input)).setText("member123");
        login.findViewById(R.id.login_button).performClick();
        MainActivity main = host.await(MainActivity.class);
        assertEquals(MainActivity.class, host.top().getClass());
    }
}
