package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltalia.testing.AppHost;
import com.taltalia.testing.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does, on the stand-in server, and prints the screen it reaches: its
 * activity and the texts it shows. Run: {@code mvn -q test -Dtest=LaunchApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        // Clears state left by earlier tests, so the screen reached depends only on this start.
        TestHost.reset();
        AppHost host = AppHost.launch();
        // The splash passes on its own, so waiting until it leaves the top gives the first real
        // screen, whichever that is.
        host.await(() -> !(host.top() instanceof Splash));
        Activity screen = host.top();
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        // Asserted after printing, so the screen is still printed when it is not the login screen.
        assertEquals(LoginActivity.class, screen.getClass());
    }

    /** The shown texts, or the hints of empty fields, in layout order. */
    private static void print(View view) {
        // Returning here skips the whole subtree, because children of a hidden view are never
        // shown.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint, and a field with neither text nor hint prints
            // nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
