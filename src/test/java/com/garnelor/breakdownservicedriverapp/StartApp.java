package com.garnelor.breakdownservicedriverapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelor.breakdownservicedriverapp.activity.LandingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): starts the backend stand-in and the app in Robolectric at its launcher,
 * LandingActivity, and prints the texts the landing screen shows (and a PNG of it where native graphics run).
 * Not a test (run by exec:exec@start).
 */
public class StartApp {

    public static void main(String[] args) {
        // Robolectric's native graphics (needed for a picture of the screen) exist for x86-64 only.
        String arch = System.getProperty("os.arch");
        if (System.getProperty("screenshot.dir") != null && ("amd64".equals(arch) || "x86_64".equals(arch))) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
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
            // Started here, inside Robolectric's sandbox: WebServiceUtils loads the native library, which the JVM
            // lets only one class loader load, so the app's classes must first meet it here.
            System.out.println("Backend stand-in: " + TestBackend.start().baseUrl());
            LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().visible().get();
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
            View decor = activity.getWindow().getDecorView();
            print(decor);
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                File png = new File(System.getProperty("screenshot.dir"), "landing.png");
                png.getParentFile().mkdirs();
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                System.out.println("Picture of the screen: " + png);
            }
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
