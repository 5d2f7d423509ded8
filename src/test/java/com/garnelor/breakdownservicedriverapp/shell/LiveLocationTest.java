package com.garnelor.breakdownservicedriverapp.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.BackendServer;

/** J10: GPS fixes go from Android's LocationManager through LocationUpdatesService to insertGpsData. */
@RunWith(RobolectricTestRunner.class)
public class LiveLocationTest {
    private BackendServer server;

    @Before
    public void setUp() {
        Phone.prepare();
        server = TestBackend.start();
    }

    private static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(Phone.locationManager()).simulateLocation(l);
    }

    @Test
    public void eachFixIsSentWithDriverVehicleStatusAndPhone() {
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, Phone.login("ali@driver.test", "secret123")).setup();
        fix(3.1390, 101.6869);
        TestBackend.await(() -> server.gpsPoints().size() == 1);
        JsonObject p = server.gpsPoints().get(0).getAsJsonObject();
        assertEquals(31, p.get("DriverID").getAsInt());
        assertEquals("WXY 1234", p.get("VehicleID").getAsString());
        assertEquals("Battery Van", p.get("VehicleType").getAsString());
        assertEquals(3.1390, p.get("Latitude").getAsDouble(), 1e-9);
        assertEquals(101.6869, p.get("Longitude").getAsDouble(), 1e-9);
        UserSession session = UserSession.getInstance(main.get());
        assertEquals(session.getDriverStatus(), p.get("DriverStatus").getAsString());
        assertEquals(session.getActiveJobIndex(), p.get("JobRequestID").getAsInt());
        assertEquals("+60123456789", p.get("Mobile").getAsString());

        // after the screen stops and starts again, the fixes still reach the backend
        main.pause().stop();
        SystemClock.sleep(Duration.ofMinutes(5).toMillis());
        main.restart().resume();
        fix(3.1500, 101.7000);
        TestBackend.await(() -> server.gpsPoints().size() == 2);
        assertEquals(3.1500, server.gpsPoints().get(1).getAsJsonObject().get("Latitude").getAsDouble(), 1e-9);
    }
}
