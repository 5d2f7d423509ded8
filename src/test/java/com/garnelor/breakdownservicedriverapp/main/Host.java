package com.garnelor.breakdownservicedriverapp.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.Freshchat;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The phone the main-screen and shell tests run on: a verified number, location granted and on. */
public final class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A fresh backend and phone: no session, a verified phone number, location permission and GPS on. */
    public static void prepare() {
        // answers to the previous test's requests may still arrive (and reload its session): let them land first
        TestBackend.settle();
        newProcess();
        TestBackend.reset();
        UserSession.clearSession(app());
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("phoneVerified", true).putString("phoneNumber", "+60123456789").commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Robolectric gives each test a new Application but keeps the classes' statics: drop the per-process
     * singletons that hold the previous test's application (LocalBroadcastManager with the receivers of
     * screens left open; JobIntentService's enqueuers with the old job scheduler).
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    /** Logs in as ali with no open job (jobs 1001 and 1002 done), so the main screen shows the profile view. */
    static ActivityController<MainActivity> idleMainScreen() {
        TestBackend.start().setJobStatus(1001, "COMPLETED");
        TestBackend.start().setJobStatus(1002, "COMPLETED");
        return TestPhone.mainScreen("ali@driver.test", "secret123");
    }

    /** Taps a view of the main screen (drawer included) and lets the main looper run. */
    static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** How often the Freshchat stand-in was asked to show the conversations (it records, there is no chat server). */
    static int conversationsShown() {
        return ReflectionHelpers.getField(Freshchat.getInstance(app()), "conversationRequests");
    }

    /** Answers the latest dialog_yes_no with Yes. */
    static void yes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        ShadowLooper.idleMainLooper();
    }
}
