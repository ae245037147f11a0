/*
 * Drives the app from LaunchActivity through each screen it opens and prints the visible text of
 * the last one, for a person to read; nothing is asserted. After the splash finishes, each intent
 * the current screen started is built into the next activity. The loop ends at the first screen
 * that starts nothing, and that screen's view tree is then printed recursively.
 */
package com.solvador.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app under Robolectric, its host here, on the server
 * stand-in (TestApp), lets the splash run, follows the screens it opens and prints the screen it
 * lands on. Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // TestApp.onCreate starts this server and points every BaseHttpClient URL at this base
        // before the test body runs.
        System.out.println("server stand-in: " + TestApp.server.baseUrl());
        Activity screen = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Activity splash = screen;
        // The splash moves on by finishing itself, so its finishing flag shows that its next
        // screen has been started; Wait.until throws after 500 steps otherwise.
        Wait.until(splash::isFinishing);
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each started screen is followed
        // once.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            System.out.println("opened " + next.getComponent().getShortClassName());
            screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
            if (screen instanceof WelcomeActivity) {
                // Without this click the welcome screen waits for the user and starts nothing, so
                // the walk would stop on it.
                screen.findViewById(R.id.welcome_start).performClick();
            }
            Wait.idle(500);
        }
        System.out.println("screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // A class name that does not load becomes an unchecked failure of the test.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped, so only text a user could see is printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
