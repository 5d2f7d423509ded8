/*
 * Drives the main screen's online toggle against a freshly reset backend and, after each step,
 * checks that three things agree: the toggle's background drawable, the driver status the backend
 * records, and the status notification. setUp runs Host.prepare() before taking the server, so no
 * session, backend state or broadcast singleton carries over from an earlier test. Each check
 * waits through TestBackend.await, because the toggle's request is answered asynchronously and the
 * art changes only once that answer lands.
 */
package com.garnelor.breakdownservicedriverapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** The toolbar's status toggle against the backend. */
@RunWith(RobolectricTestRunner.class)
public class DriverStatusTest {
    /**
     * Taken from TestBackend.start() right after Host.prepare() has reset the backend, so reads
     * such as driverStatus reflect this test's requests.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        Host.prepare();
        server = TestBackend.start();
    }

    /**
     * Reads which drawable resource the toggle's background was created from, through the
     * Robolectric shadow; offline_toggle, online_toggle and busy_toggle tell the three states
     * apart on screen.
     */
    private static int toggleArt(MainActivity main) {
        return shadowOf(main.findViewById(R.id.online_btn).getBackground()).getCreatedFromResId();
    }

    /**
     * Returns the notification posted under id 123456789, or null when none is showing, which is
     * the state these tests expect while the driver is offline.
     */
    private static Notification statusNotification() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123456789);
    }

    @Test
    public void toggleSendsOnlineThenOfflineWithItsArtAndNotification() {
        MainActivity main = Host.idleMainScreen().get();
        // With both seeded jobs completed the driver starts OFFLINE; waiting for that art first
        // makes sure the screen's initial status load has landed before the first click.
        TestBackend.await(() -> toggleArt(main) == R.drawable.offline_toggle);

        main.findViewById(R.id.online_btn).performClick();
        TestBackend.await(() -> toggleArt(main) == R.drawable.online_toggle);
        // The tap must reach the server, not only change the art, so the backend's record is
        // checked once the art has settled.
        assertEquals("ONLINE", server.driverStatus("ali@driver.test"));
        assertEquals("ONLINE", shadowOf(statusNotification()).getContentText());

        main.findViewById(R.id.online_btn).performClick();
        TestBackend.await(() -> toggleArt(main) == R.drawable.offline_toggle);
        assertEquals("OFFLINE", server.driverStatus("ali@driver.test"));
        // Going offline removes the notification altogether rather than changing its text.
        assertNull(statusNotification());
    }

    @Test
    public void refusedChangeRevertsWithItsMessage() {
        // Seeding ONLINE on the server before the screen opens makes the app start with the online
        // art.
        server.setDriverStatus("ali@driver.test", "ONLINE");
        MainActivity main = Host.idleMainScreen().get();
        TestBackend.await(() -> toggleArt(main) == R.drawable.online_toggle);
        // Revoking the fleet API key after the screen has loaded makes the backend refuse the next
        // status change.
        server.state().getAsJsonObject("apiKeys").addProperty("fleet", "revoked");

        main.findViewById(R.id.online_btn).performClick();
        // The refusal shows up as a dialog fragment tagged driverstatuserror; after it, session,
        // art, notification and server must all still say ONLINE, so nothing moved to OFFLINE.
        TestBackend.await(() -> main.getSupportFragmentManager().findFragmentByTag("driverstatuserror") != null);
        assertEquals("ONLINE", UserSession.getInstance(main).getDriverStatus());
        assertEquals(R.drawable.online_toggle, toggleArt(main));
        assertEquals("ONLINE", shadowOf(statusNotification()).getContentText());
        assertEquals("ONLINE", server.driverStatus("ali@driver.test"));
    }

    @Test
    public void assignedJobMakesTheDriverBusyAndTheToggleInert() {
        // Without idleMainScreen completing the seeded jobs, the driver has an open job and the
        // backend ends up with BUSY.
        MainActivity main = TestPhone.mainScreen("ali@driver.test", "secret123").get();
        TestBackend.await(() -> "BUSY".equals(server.driverStatus("ali@driver.test")));
        assertEquals(R.drawable.busy_toggle, toggleArt(main));
        assertEquals("BUSY", shadowOf(statusNotification()).getContentText());

        // No await here: the status is read straight after the click and must still be BUSY,
        // because the toggle ignores taps while a job is assigned.
        main.findViewById(R.id.online_btn).performClick();
        assertEquals("BUSY", UserSession.getInstance(main).getDriverStatus());
    }
}
