package com.garnelor.breakdownservicedriverapp.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/** The main screen keeps LocationUpdatesService bound while started (A-main 6-4), so a status change reaches it. */
@RunWith(RobolectricTestRunner.class)
public class LocationBindingTest {
    private BackendServer server;

    @Before
    public void setUp() {
        Host.prepare();
        server = TestBackend.start();
    }

    @Test
    public void afterStopAndStartTheServiceIsBoundAgainAndFixesCarryTheNewStatus() {
        ActivityController<MainActivity> controller = Host.idleMainScreen();
        MainActivity main = controller.get();
        assertEquals(1, shadowOf(Host.app()).getBoundServiceConnections().size());

        controller.pause().stop();
        assertEquals(0, shadowOf(Host.app()).getBoundServiceConnections().size());
        controller.start().resume();
        assertEquals(1, shadowOf(Host.app()).getBoundServiceConnections().size());

        Host.tap(main, R.id.online_btn);
        TestBackend.await(() -> "ONLINE".equals(server.driverStatus("ali@driver.test")));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.15);
        fix.setLongitude(101.7);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestBackend.await(() -> server.gpsPoints().size() == 1);
        JsonObject point = server.gpsPoints().get(0).getAsJsonObject();
        assertEquals("ONLINE", point.get("DriverStatus").getAsString());
        assertEquals("WXY 1234", point.get("VehicleID").getAsString());
    }
}
