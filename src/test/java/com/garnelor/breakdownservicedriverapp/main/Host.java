package com.garnelor.breakdownservicedriverapp.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.freshchat.consumer.sdk.Freshchat;
import com.garnelor.breakdownservicedriverapp.LocationUpdatesService;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.LoginActivity;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.activity.SelectVehicleActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The phone the main-screen tests run on: a verified number, location granted, LocationUpdatesService bindable. */
final class Host {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh backend and phone: no session, a verified phone number, location permission, the service ready to bind. */
    static void prepare() {
        // answers to the previous test's requests may still arrive (and reload its session): let them land first
        TestBackend.settle();
        TestBackend.reset();
        UserSession.clearSession(app());
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("phoneVerified", true).putString("phoneNumber", "+60123456789").commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestPhone.bindableLocationService();
    }

    /** Logs in on LoginActivity (choosing the first vehicle when it asks) and returns the Intent that opens MainActivity. */
    static Intent login(String email, String password) {
        Intent next = TestPhone.login(email, password);
        if (next.getComponent().getClassName().equals(SelectVehicleActivity.class.getName())) {
            SelectVehicleActivity select = Robolectric.buildActivity(SelectVehicleActivity.class, next).setup().get();
            ((ViewGroup) select.findViewById(R.id.layoutVehicleList)).getChildAt(0).performClick();
            next = shadowOf(select).getNextStartedActivity();
        }
        return next;
    }

    /** Logs in and opens the main screen the app opens, waiting until the job screen has set the driver's status. */
    static ActivityController<MainActivity> mainScreen(String email, String password) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, login(email, password)).setup();
        TestBackend.await(() -> !main.get().isPaused2());
        return main;
    }

    /** Logs in as ali with no open job (jobs 1001 and 1002 done), so the main screen shows the profile view. */
    static ActivityController<MainActivity> idleMainScreen() {
        TestBackend.start().setJobStatus(1001, "COMPLETED");
        TestBackend.start().setJobStatus(1002, "COMPLETED");
        return mainScreen("ali@driver.test", "secret123");
    }

    /** Taps a view of the main screen (drawer included) and lets the main looper run. */
    static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** How often the Freshchat stand-in was asked to show the conversations (it records, there is no chat server). */
    static int conversationsShown() {
        try {
            java.lang.reflect.Field f = Freshchat.class.getDeclaredField("conversationRequests");
            f.setAccessible(true);
            return f.getInt(Freshchat.getInstance(app()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the latest dialog_yes_no with Yes. */
    static void yes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        ShadowLooper.idleMainLooper();
    }
}
