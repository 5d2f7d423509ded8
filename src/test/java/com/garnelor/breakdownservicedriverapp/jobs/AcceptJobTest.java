/*
 * Checks accepting a job from the job screen, from the tap on the app through to the job and
 * driver statuses the backend records. setUp resets the backend before each test. openJob1001 logs
 * in and waits until the details and the accept button show, and noStockDialog waits for the stock
 * warning by its fragment tag. Each test changes the server's jobs or stock before login or before
 * the tap. It then compares the screen with the server's status strings.
 */
package com.garnelor.breakdownservicedriverapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.fragment.InventoryFragment;
import com.garnelor.breakdownservicedriverapp.fragment.ScheduledJobListFragment;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Accepting a job from the job screen. */
@RunWith(RobolectricTestRunner.class)
public class AcceptJobTest {

    private static final String ALI = "ali@driver.test";

    @Before
    public void setUp() {
        // Resetting keeps the stock and statuses one test changes from reaching the next.
        TestBackend.reset();
    }

    private static MainActivity openJob1001() {
        MainActivity main = TestPhone.mainScreen(ALI, "secret123").get();
        // Both views are awaited together, since either may become visible later than the other.
        TestBackend.await(() -> main.findViewById(R.id.viewJobDetails).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.buttonAccept).getVisibility() == View.VISIBLE);
        return main;
    }

    private static Dialog noStockDialog(MainActivity main) {
        // The fragment is looked up again after the wait, and getDialog gives the dialog it shows.
        TestBackend.await(() -> main.getSupportFragmentManager().findFragmentByTag("VerifyBatteryStock") != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("VerifyBatteryStock")).getDialog();
    }

    @Test
    public void acceptMarksTheJobAcceptedAndTheDriverBusyAndShowsTheCustomer() {
        MainActivity main = openJob1001();
        main.findViewById(R.id.buttonAccept).performClick();
        // The complete button appearing is the on-screen sign that the accept went through.
        TestBackend.await(() -> main.findViewById(R.id.buttonComplete).getVisibility() == View.VISIBLE);

        assertEquals("ACCEPTED", TestBackend.start().jobStatus(1001));
        assertEquals("BUSY", TestBackend.start().driverStatus(ALI));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonAccept).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.containerCustomerDetails).getVisibility());
        assertEquals("+60122223333", ((TextView) main.findViewById(R.id.textViewCustomerPhoneNo)).getText().toString());
        // call opens the dialer with the customer's number
        main.findViewById(R.id.btnPhoneCall).performClick();
        // The dial button starts an ACTION_DIAL activity with a tel: URI, which opens the dialer
        // with the number without placing a call.
        Intent call = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+60122223333", call.getDataString());
    }

    @Test
    public void aBatteryJobWithoutStockAsksFirstAndOkOpensTheInventory() {
        // Store 100 gets none of item 1, the battery this job needs.
        TestBackend.start().setStock(100, 1, 0);
        MainActivity main = openJob1001();
        main.findViewById(R.id.buttonAccept).performClick();
        Dialog dialog = noStockDialog(main);

        assertEquals("This battery is not in your stock. OK opens your inventory.",
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // OK switches to the inventory and leaves the job ASSIGNED, not accepted.
        dialog.findViewById(R.id.btnOK).performClick();
        TestBackend.await(() -> main.currentFragment() instanceof InventoryFragment);
        assertEquals("ASSIGNED", TestBackend.start().jobStatus(1001));
    }

    @Test
    public void cancelOnTheNoStockDialogAcceptsWhenTheDriverMayAcceptWithoutStock() {
        TestBackend.start().setStock(100, 1, 0);
        MainActivity main = openJob1001();
        main.findViewById(R.id.buttonAccept).performClick();
        // The no button closes the warning and still accepts, so the job reaches ACCEPTED with
        // complete visible.
        noStockDialog(main).findViewById(R.id.btnNo).performClick();
        TestBackend.await(() -> "ACCEPTED".equals(TestBackend.start().jobStatus(1001))
                && main.findViewById(R.id.buttonComplete).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRefusedAcceptShowsTheServersMessageAndAcceptComesBack() {
        MainActivity main = openJob1001();
        // the job is withdrawn while on screen
        TestBackend.start().setJobStatus(1001, "REJECT_SYS_ADMIN");
        // The status changed after the screen loaded, so the screen still offers accept while the
        // server refuses it.
        main.findViewById(R.id.buttonAccept).performClick();
        TestBackend.await(() -> main.getSupportFragmentManager().findFragmentByTag("AcceptJobDialog") != null);

        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AcceptJobDialog")).getDialog();
        // The message joins the app's fixed text with the server's reason, which names the job's
        // current status.
        assertEquals("Error accepting job, please try again later. Job 1001 is already REJECT_SYS_ADMIN.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accept is visible again so the driver can retry.
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonAccept).getVisibility());
        assertEquals("REJECT_SYS_ADMIN", TestBackend.start().jobStatus(1001));
    }

    @Test
    public void aScheduledJobCanBeAcceptedOnlineAndThenMakesTheDriverBusy() {
        BackendServer server = TestBackend.start();
        // Rejecting both assigned jobs leaves the driver on the waiting view with its
        // scheduled-jobs tile.
        server.setJobStatus(1001, "REJECT_DRIVER");
        server.setJobStatus(1002, "REJECT_DRIVER");
        // Store 100 holds one of item 4 before job 1003 is accepted.
        server.setStock(100, 4, 1);
        MainActivity main = TestPhone.mainScreen(ALI, "secret123").get();
        TestBackend.await(() -> main.findViewById(R.id.viewAwaitingJob).getVisibility() == View.VISIBLE);
        // The driver goes online first, and the test waits for the server to record ONLINE before
        // opening the scheduled list.
        main.findViewById(R.id.online_btn).performClick();
        TestBackend.await(() -> "ONLINE".equals(server.driverStatus(ALI)));
        main.findViewById(R.id.layoutScheduledJobs).performClick();
        TestBackend.await(() -> main.currentFragment() instanceof ScheduledJobListFragment
                && ((RecyclerView) main.findViewById(R.id.recyclerViewScheduledJob)).getChildCount() == 2);
        ((RecyclerView) main.findViewById(R.id.recyclerViewScheduledJob)).getChildAt(0).performClick();
        TestBackend.await(() -> main.findViewById(R.id.viewJobDetails) != null
                && main.findViewById(R.id.viewJobDetails).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.buttonAccept).getVisibility() == View.VISIBLE);

        assertEquals("Scheduled Job", ((TextView) main.findViewById(R.id.textViewTitle)).getText().toString());
        // job 1003 is activated and the driver is online
        assertTrue(main.findViewById(R.id.buttonAccept).isEnabled());
        main.findViewById(R.id.buttonAccept).performClick();
        // Waiting on BUSY means the server finished the accept before the job status and the
        // complete button are checked.
        TestBackend.await(() -> "BUSY".equals(server.driverStatus(ALI)));
        assertEquals("ACCEPTED", server.jobStatus(1003));
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonComplete).getVisibility());
    }
}
