/*
 * Tests the two drawer actions that end a session, logout and unlink, each confirmed in the yes/no
 * dialog through Host.yes. Logout starts from a busy driver whose last known GPS location is set
 * in advance. The app must then send one final GPS point marked OFFLINE that carries the vehicle,
 * the job and that position. It must also remove the status notification, stop location updates
 * and drop the chat user's restore id. Both tests end with assertLoggedOut; unlink must also
 * forget the verified phone number stored in the default preferences.
 */
package com.garnelor.breakdownservicedriverapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.LandingActivity;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.util.FormatUtils;
import com.freshchat.consumer.sdk.Freshchat;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Logout and unlink from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private BackendServer server;

    @Before
    public void setUp() {
        Host.prepare();
        server = TestBackend.start();
    }

    /**
     * Checks three signs that logout has finished: the session singleton is no longer logged in,
     * LandingActivity is the next started screen, and the main screen is finishing.
     */
    private static void assertLoggedOut(MainActivity main) {
        assertFalse(UserSession.getInstance(Host.app()).isLoggedIn());
        assertEquals(LandingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutReportsOfflineWithTheLastFixAndClearsEverything() {
        // A location with a current timestamp is set as the GPS provider's last known location
        // before the screen opens, so the point sent on logout can be matched against its latitude
        // of 3.139.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.139);
        fix.setLongitude(101.6869);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainActivity main = TestPhone.mainScreen("ali@driver.test", "secret123").get();
        // Waiting for BUSY means job 1001 is active, and the final GPS point must carry it as
        // JobRequestID.
        TestBackend.await(() -> "BUSY".equals(server.driverStatus("ali@driver.test")));
        // The chat user must have a restore id at this point, or the null check after logout would
        // prove nothing.
        assertTrue(Freshchat.getInstance(Host.app()).getUser().getRestoreId() != null);

        Host.tap(main, R.id.menuItemLogout);
        Host.yes();
        // The point sent on logout is expected to be the only one the backend records, so it is
        // read at index 0 below.
        TestBackend.await(() -> server.gpsPoints().size() == 1 && "OFFLINE".equals(server.driverStatus("ali@driver.test")));
        JsonObject point = server.gpsPoints().get(0).getAsJsonObject();
        assertEquals("OFFLINE", point.get("DriverStatus").getAsString());
        assertEquals("WXY 1234", point.get("VehicleID").getAsString());
        assertEquals(1001, point.get("JobRequestID").getAsInt());
        // Doubles are compared within a tolerance of 1e-6 instead of exactly.
        assertEquals(3.139, point.get("Latitude").getAsDouble(), 1e-6);
        assertNull(shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123456789));
        assertFalse(FormatUtils.isLocationUpdatesRequested(Host.app()));
        assertNull(Freshchat.getInstance(Host.app()).getUser().getRestoreId());
        assertLoggedOut(main);
    }

    @Test
    public void unlinkForgetsTheVerifiedPhoneAndLogsOut() {
        // Unlink is tested from an idle driver with no open job.
        MainActivity main = Host.idleMainScreen().get();

        Host.tap(main, R.id.textViewUnlink);
        Host.yes();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // Because the default here is true, this passes only if unlink stored false explicitly;
        // removing the key would read as true and fail.
        assertFalse(prefs.getBoolean("phoneVerified", true));
        assertFalse(prefs.contains("phoneNumber"));
        assertLoggedOut(main);
    }
}
