/*
 * Checks that GPS fixes reach the backend through LocationUpdatesService. One test drives the full
 * main screen and checks each field of a sent point, including after the screen is stopped and
 * restarted. The other two bind the service directly through TestPhone.bindableLocationService and
 * request updates every 30 seconds themselves. The backend server is started per test, and its
 * gpsPoints list is the record of what was sent.
 */
package com.garnelor.breakdownservicedriverapp.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.garnelor.breakdownservicedriverapp.LocationUpdatesService;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.main.Host;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/** GPS fixes go from Android's LocationManager through LocationUpdatesService to insertGpsData. */
@RunWith(RobolectricTestRunner.class)
public class LiveLocationTest {
    /**
     * Started in setUp; its gpsPoints are the points received so far.
     */
    private BackendServer server;
    /**
     * Set only by the test that opens the main screen; it stays null otherwise, so the teardown
     * skips it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Host.prepare();
        server = TestBackend.start();
    }

    @After
    public void closeTheScreen() {
        if (main != null) main.pause().stop().destroy(); // its receivers would outlive the test
    }

    @Test
    public void eachFixIsSentWithDriverVehicleStatusAndPhone() {
        main = TestPhone.mainScreen("ali@driver.test", "secret123");
        TestPhone.fix(3.1390, 101.6869);
        // Sending is asynchronous, so the test waits for the point instead of asserting
        // immediately.
        TestBackend.await(() -> server.gpsPoints().size() == 1);
        JsonObject p = server.gpsPoints().get(0).getAsJsonObject();
        assertEquals(31, p.get("DriverID").getAsInt());
        assertEquals("WXY 1234", p.get("VehicleID").getAsString());
        assertEquals("Battery Van", p.get("VehicleType").getAsString());
        // Coordinates are compared within 1e-9, so they must arrive without rounding.
        assertEquals(3.1390, p.get("Latitude").getAsDouble(), 1e-9);
        assertEquals(101.6869, p.get("Longitude").getAsDouble(), 1e-9);
        UserSession session = UserSession.getInstance(main.get());
        // Status and active job index must match whatever the session holds at this point, not
        // fixed values.
        assertEquals(session.getDriverStatus(), p.get("DriverStatus").getAsString());
        assertEquals(session.getActiveJobIndex(), p.get("JobRequestID").getAsInt());
        // The mobile number in GPS points carries no space after the country code, unlike the
        // spaced form stored at verification.
        assertEquals("+60123456789", p.get("Mobile").getAsString());

        // after the screen stops and starts again, the fixes still reach the backend
        main.pause().stop();
        // After stop and restart the location pipeline must still be attached, so the second fix
        // is sent too.
        main.restart().resume();
        TestPhone.fix(3.1500, 101.7000);
        TestBackend.await(() -> server.gpsPoints().size() == 2);
        assertEquals(3.1500, server.gpsPoints().get(1).getAsJsonObject().get("Latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void noFixIsSentWithoutASelectedVehicle() {
        TestPhone.login("mei@driver.test", "tow2024"); // two vehicles, none chosen yet
        LocationUpdatesService service = TestPhone.bindableLocationService();
        // The interval is in milliseconds, so 30000 means every 30 seconds.
        service.requestLocationUpdates(new LocationRequest().setInterval(30000));
        TestPhone.fix(3.0, 101.5);
        // Running the main looper lets any send the fix triggers happen before the check that none
        // did.
        ShadowLooper.idleMainLooper();
        assertEquals(0, server.gpsPoints().size());

        // Choosing a vehicle is enough for the next fix to be sent, and it is sent with that
        // vehicle's type.
        UserSession.getInstance(Host.app()).setSelectedVehicleId("VCC 9012");
        TestPhone.fix(3.1, 101.6);
        TestBackend.await(() -> server.gpsPoints().size() == 1);
        assertEquals("Tow Truck", server.gpsPoints().get(0).getAsJsonObject().get("VehicleType").getAsString());
    }

    @Test
    public void unboundWithUpdatesOnItRunsInTheForegroundUntilRebound() {
        TestPhone.login("ali@driver.test", "secret123");
        LocationUpdatesService service = TestPhone.bindableLocationService();
        service.requestLocationUpdates(new LocationRequest().setInterval(30000));
        // Unbinding while updates are requested moves the service to the foreground with a
        // notification whose text is the driver status.
        service.onUnbind(new Intent());
        assertEquals(123456789, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(UserSession.getInstance(Host.app()).getDriverStatus(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Rebinding takes the service out of the foreground again.
        service.onRebind(new Intent());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
