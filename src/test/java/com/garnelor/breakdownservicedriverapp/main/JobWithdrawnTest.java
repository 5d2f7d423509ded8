package com.garnelor.breakdownservicedriverapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import com.garnelor.breakdownservicedriverapp.MyFcmListenerService;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/** The rules MainActivity applies when a job on screen goes away: back to the waiting view, online again. */
@RunWith(RobolectricTestRunner.class)
public class JobWithdrawnTest {
    private BackendServer server;

    @Before
    public void setUp() {
        Host.prepare();
        server = TestBackend.start();
    }

    /** Hands a push to MyFcmListenerService as the host does. */
    private static void push(String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "backend");
        bundle.putString("manjalinkId", "5001");
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(bundle));
        ShadowLooper.idleMainLooper();
    }

    private static View screen(MainActivity main, int id) {
        return main.currentFragment().getView().findViewById(id);
    }

    @Test
    public void cancelledJobReturnsTheBusyDriverOnlineToTheWaitingView() {
        MainActivity main = Host.mainScreen("ali@driver.test", "secret123").get();
        TestBackend.await(() -> "BUSY".equals(server.driverStatus("ali@driver.test"))
                && screen(main, R.id.viewJobDetails).getVisibility() == View.VISIBLE);

        server.setJobStatus(1001, "REJECT_CUSTOMER");
        push("jobId", "1001", "jobStatus", "REJECT_CUSTOMER", "message", "Customer found help");
        TestBackend.await(() -> "ONLINE".equals(server.driverStatus("ali@driver.test")));
        assertEquals(View.VISIBLE, screen(main, R.id.viewAwaitingJob).getVisibility());
        assertEquals(View.GONE, screen(main, R.id.viewJobDetails).getVisibility());
        assertEquals(-1, UserSession.getInstance(main).getActiveJobIndex());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MainActivity.JobCancelledDialog));
    }

    @Test
    public void aToBeAcceptedJobTakenElsewhereReturnsToTheWaitingView() {
        server.setDriverStatus("ali@driver.test", "ONLINE");
        MainActivity main = Host.idleMainScreen().get();
        server.setJobStatus(1002, "TO_BE_ACCEPTED");
        push("messageType", "viewToBeAcceptedJob", "jobId", "1002", "jobStatus", "TO_BE_ACCEPTED");
        TestBackend.await(() -> screen(main, R.id.viewJobDetails).getVisibility() == View.VISIBLE);

        server.setJobStatus(1002, "REJECT_SYS_ADMIN");
        push("messageType", "viewToBeAcceptedJob", "jobId", "1002", "jobStatus", "REJECT_SYS_ADMIN");
        assertEquals(View.VISIBLE, screen(main, R.id.viewAwaitingJob).getVisibility());
        assertFalse(main.isToBeAccepted());
    }
}
