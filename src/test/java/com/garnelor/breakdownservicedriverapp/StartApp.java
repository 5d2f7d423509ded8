package com.garnelor.breakdownservicedriverapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelor.breakdownservicedriverapp.activity.LandingActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): starts the backend stand-in, then the app in Robolectric at its launcher,
 * LandingActivity, and prints the texts the landing screen shows. Not a test (run by exec:exec@start).
 */
public class StartApp {

    public static void main(String[] args) {
        System.out.println("Backend stand-in: " + TestBackend.start().baseUrl());
        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric: the launcher activity, set up and visible, with every visible text printed. */
    @RunWith(RobolectricTestRunner.class)
    public static class StartScreen {
        @Test
        public void showLanding() {
            LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().visible().get();
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
            print(activity.getWindow().getDecorView());
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
