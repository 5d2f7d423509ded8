/*
 * Opens the main screen on a job and then withdraws that job in two ways: it changes the job's
 * status on the backend and pushes the matching message through TestPhone.push. After each
 * withdrawal it checks that the screen falls back to the awaiting-job view. The first case is an
 * accepted job that the customer cancels; it must also put the busy driver back ONLINE, clear the
 * active job index and show JobCancelledDialog. The second case is a job still to be accepted that
 * an administrator rejects.
 */
package com.garnelor.breakdownservicedriverapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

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

/** The rules MainActivity applies when a job on screen goes away: back to the waiting view, online again. */
@RunWith(RobolectricTestRunner.class)
public class JobWithdrawnTest {
    private BackendServer server;

    @Before
    public void setUp() {
        Host.prepare();
        server = TestBackend.start();
    }

    /**
     * Looks views up inside the fragment MainActivity currently shows, because the job details
     * view and the awaiting-job view both live there and the tests compare which one is visible.
     */
    private static View screen(MainActivity main, int id) {
        return main.currentFragment().getView().findViewById(id);
    }

    @Test
    public void cancelledJobReturnsTheBusyDriverOnlineToTheWaitingView() {
        MainActivity main = TestPhone.mainScreen("ali@driver.test", "secret123").get();
        // Both conditions are required, so that the job has fully loaded on the phone and on the
        // server before it is withdrawn: BUSY on the server and the job details view shown.
        TestBackend.await(() -> "BUSY".equals(server.driverStatus("ali@driver.test"))
                && screen(main, R.id.viewJobDetails).getVisibility() == View.VISIBLE);

        // The backend is updated before the push, so the server and the message give the app the
        // same status.
        server.setJobStatus(1001, "REJECT_CUSTOMER");
        TestPhone.push("manjalinkId", "5001", "jobId", "1001", "jobStatus", "REJECT_CUSTOMER", "message", "Customer found help");
        TestBackend.await(() -> "ONLINE".equals(server.driverStatus("ali@driver.test")));
        assertEquals(View.VISIBLE, screen(main, R.id.viewAwaitingJob).getVisibility());
        assertEquals(View.GONE, screen(main, R.id.viewJobDetails).getVisibility());
        // -1 is the active job index the session reports when no job is active.
        assertEquals(-1, UserSession.getInstance(main).getActiveJobIndex());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MainActivity.JobCancelledDialog));
    }

    @Test
    public void aToBeAcceptedJobTakenElsewhereReturnsToTheWaitingView() {
        server.setDriverStatus("ali@driver.test", "ONLINE");
        MainActivity main = Host.idleMainScreen().get();
        server.setJobStatus(1002, "TO_BE_ACCEPTED");
        TestPhone.push("manjalinkId", "5001", "messageType", "viewToBeAcceptedJob", "jobId", "1002", "jobStatus", "TO_BE_ACCEPTED");
        TestBackend.await(() -> screen(main, R.id.viewJobDetails).getVisibility() == View.VISIBLE);

        server.setJobStatus(1002, "REJECT_SYS_ADMIN");
        // No await follows this push: the rejected offer must already be handled when the view is
        // checked on the next line.
        TestPhone.push("manjalinkId", "5001", "messageType", "viewToBeAcceptedJob", "jobId", "1002", "jobStatus", "REJECT_SYS_ADMIN");
        assertEquals(View.VISIBLE, screen(main, R.id.viewAwaitingJob).getVisibility());
        // isToBeAccepted turning false shows that the pending offer itself was dropped, not only
        // its view hidden.
        assertFalse(main.isToBeAccepted());
    }
}
