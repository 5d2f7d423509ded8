package com.garnelor.breakdownservicedriverapp.shell;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelor.breakdownservicedriverapp.LocationUpdatesService;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/** The phone the shell tests run on: fresh backend and session, a verified number, location granted and on. */
final class Phone {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Returns the LocationUpdatesService the host hands to MainActivity's bind. */
    static LocationUpdatesService prepare() {
        newProcess();
        TestBackend.reset();
        UserSession.clearSession(app());
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("phoneVerified", true).putString("phoneNumber", "+60123456789").commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return TestPhone.bindableLocationService();
    }

    /**
     * Robolectric gives each test a new Application but keeps the classes' statics: drop the per-process
     * singletons that hold the previous test's application (LocalBroadcastManager with the receivers of
     * screens left open; JobIntentService's enqueuers with the old job scheduler).
     */
    private static void newProcess() {
        try {
            Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            lbm.set(null, null);
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
