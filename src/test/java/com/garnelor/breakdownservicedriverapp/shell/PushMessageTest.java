/*
 * Feeds push payloads to the app through TestPhone.push, given as alternating key and value
 * strings, for a driver logged in during setUp. It checks three effects: the job notification
 * posted under id 1001, intents sent on the local JobUpdate broadcast, and the saved UserSession.
 * A receiver registered in setUp collects every JobUpdate intent in order, so index 0 belongs to
 * the first push that broadcasts. Pushes are acted on only when their manjalinkId matches the
 * logged-in driver's.
 */
package com.garnelor.breakdownservicedriverapp.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.main.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** Pushes handed to MyFcmListenerService as the host does: notification, JobUpdate broadcast, session. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private BackendServer server;
    /**
     * Filled by the receiver registered in setUp, oldest first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Host.prepare();
        server = TestBackend.start();
        TestPhone.login("ali@driver.test", "secret123"); // ManjaLinkID 5001
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("JobUpdate"));
    }

    /**
     * The notification posted under id 1001, or null when none is showing.
     */
    private static Notification jobNotification() {
        return shadowOf(Host.notifications()).getNotification(1001);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void assignedJobNotifiesAndBroadcasts() {
        // The arguments are key/value pairs that make up the push data.
        TestPhone.push("manjalinkId", "5001", "jobId", "1003", "jobStatus", "ASSIGNED");
        assertEquals("You have a new job", text(jobNotification()));
        assertEquals("CARPUT Job Update", jobNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Posted on channel "1001", the same number as the notification id.
        assertEquals("1001", jobNotification().getChannelId());
        assertEquals(1, broadcasts.size());
        assertEquals(1003, broadcasts.get(0).getIntExtra("jobId", -1));
        assertEquals("ASSIGNED", broadcasts.get(0).getStringExtra("jobStatus"));
    }

    @Test
    public void cancelledJobSetsTheSessionOnlineWithTheReason() {
        // Starts as BUSY so that the switch to ONLINE can only come from the cancellation.
        UserSession.getInstance(Host.app()).setDriverStatus("BUSY");
        TestPhone.push("manjalinkId", "5001", "jobId", "1001", "jobStatus", "REJECT_CUSTOMER", "message", "Customer left");
        assertEquals("ONLINE", UserSession.getInstance(Host.app()).getDriverStatus());
        // The push's message is appended after a newline and "Reason: ".
        assertEquals("Your current job has been cancelled\nReason: Customer left", text(jobNotification()));
        assertEquals("REJECT_CUSTOMER", broadcasts.get(0).getStringExtra("jobStatus"));
    }

    @Test
    public void profileUpdateFetchesTheProfileIntoTheSavedSession() {
        // The name is changed on the backend first, so only a fresh fetch can bring it into the
        // session.
        server.driver("ali@driver.test").getAsJsonObject("Info").addProperty("FullName", "Ali bin Hassan");
        TestPhone.push("manjalinkId", "5001", "messageType", "updateProfile");
        // The fetch is asynchronous. This wait covers the in-memory session, and the next one
        // requires the JSON saved under userSession in the default preferences to carry the new
        // name.
        TestBackend.await(() -> "Ali bin Hassan".equals(UserSession.getInstance(Host.app()).getInfo().getFullName()));
        TestBackend.await(() -> PreferenceManager.getDefaultSharedPreferences(Host.app())
                .getString("userSession", "").contains("Ali bin Hassan"));
    }

    @Test
    public void pushesWithoutOurManjalinkIdAreDropped() {
        // The first push has no manjalinkId and the second has another driver's; neither posts a
        // notification or broadcasts.
        TestPhone.push("jobId", "1003", "jobStatus", "TO_BE_ACCEPTED", "messageType", "viewToBeAcceptedJob");
        TestPhone.push("manjalinkId", "5002", "jobId", "1003", "jobStatus", "ASSIGNED");
        assertNull(jobNotification());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void toBeAcceptedJobIsOfferedOnlyToAnOnlineDriver() {
        UserSession.getInstance(Host.app()).setDriverStatus("OFFLINE");
        // The push is ignored while the driver is OFFLINE, so no notification appears.
        TestPhone.push("manjalinkId", "5001", "jobId", "1003", "jobStatus", "TO_BE_ACCEPTED", "messageType", "viewToBeAcceptedJob");
        assertNull(jobNotification());

        UserSession.getInstance(Host.app()).setDriverStatus("ONLINE");
        TestPhone.push("manjalinkId", "5001", "jobId", "1003", "jobStatus", "TO_BE_ACCEPTED", "messageType", "viewToBeAcceptedJob");
        assertEquals("Job ID: 1003 is waiting to be accepted", text(jobNotification()));
        // Tapping the notification opens an intent flagged to show the job waiting for acceptance,
        // with its job id.
        Intent tap = shadowOf(jobNotification().contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("displayToBeAcceptedJob", false));
        assertEquals(1003, tap.getIntExtra("jobId", -1));
        // The broadcast carries the manjalinkId parsed to an int.
        assertEquals(5001, broadcasts.get(0).getIntExtra("manjalinkId", -1));
    }

    @Test
    public void scheduledJobNotificationShowsTheTime() {
        TestPhone.push("manjalinkId", "5001", "jobId", "1005", "jobStatus", "SCHEDULED", "messageType", "scheduledJob",
                "scheduled_timestamp", "2026-12-17T14:05:00", "doEarlier", "true");
        // The timestamp is shown as 12-hour time followed by day/month/year in brackets, after "<=
        // ".
        assertEquals("Your job has been scheduled at <= 2:05 PM (17/12/2026)", text(jobNotification()));
        // doEarlier arrives as the string "true" and is broadcast as a boolean.
        assertTrue(broadcasts.get(0).getBooleanExtra("doEarlier", false));
    }

    @Test
    public void disableDriverBroadcastsAndClearsTheNotifications() {
        TestPhone.push("manjalinkId", "5001", "jobId", "1003", "jobStatus", "ASSIGNED");
        TestPhone.push("manjalinkId", "5001", "messageType", "disableDriver");
        // disableDriver removes the earlier ASSIGNED notification.
        assertNull(jobNotification());
        // Index 1 is the second push's broadcast; the ASSIGNED push produced index 0.
        assertEquals("disableDriver", broadcasts.get(1).getStringExtra("messageType"));
    }

    @Test
    public void rejectedCollectionNotifiesAndBroadcasts() {
        TestPhone.push("manjalinkId", "5001", "messageType", "rejectCollection");
        assertEquals("One of your collection has been rejected", text(jobNotification()));
        assertEquals("rejectCollection", broadcasts.get(0).getStringExtra("messageType"));
    }
}
