/*
 * Checks the job screen's waiting view when the driver has no open job. It covers the tiles for
 * completed jobs, rating, outstanding cash, scheduled jobs and stock, and which of them stay
 * hidden. Both tests first reject jobs 1001 and 1002 on the server, so the waiting view is shown
 * after login. They then wait until the tiles they read have text.
 */
package com.garnelor.breakdownservicedriverapp.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.fragment.JobHistoryListFragment;
import com.garnelor.breakdownservicedriverapp.fragment.ScheduledJobListFragment;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The job home (JobFragment's waiting view) when the driver has no open job. */
@RunWith(RobolectricTestRunner.class)
public class JobHomeTest {

    @Before
    public void setUp() {
        // Resetting keeps the rejected jobs and changed flags from reaching the next test.
        TestBackend.reset();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void tilesShowTheMonthStockCashAndScheduledJobsAndOpenTheirLists() {
        // Ali's open jobs are gone, so the job screen shows his home
        TestBackend.start().setJobStatus(1001, "REJECT_DRIVER");
        TestBackend.start().setJobStatus(1002, "REJECT_DRIVER");
        MainActivity main = TestPhone.mainScreen("ali@driver.test", "secret123").get();
        // All four tiles are awaited, so no assertion reads a tile before its value arrives.
        TestBackend.await(() -> text(main, R.id.textViewOutStandingAmount).length() > 0
                && text(main, R.id.textViewInventory).length() > 0 && text(main, R.id.textViewScheduledJobs).length() > 0
                && text(main, R.id.textViewJobsCompleted).length() > 0);

        assertEquals(View.VISIBLE, main.findViewById(R.id.viewAwaitingJob).getVisibility());
        assertEquals("Ali Hassan", text(main, R.id.textViewMechanicName));
        // six jobs completed in the last hours, six of them rated (5,4,5,5,3,4)
        assertEquals("6", text(main, R.id.textViewJobsCompleted));
        assertEquals("Jobs completed this month", text(main, R.id.textViewJobCompletedDesc));
        // Worked: (5 + 4 + 5 + 5 + 3 + 4) / 6 = 26 / 6 ≈ 4.33, shown with one decimal as 4.3.
        assertEquals("4.3", text(main, R.id.textViewRating));
        // NEW 250.00 + REJECTED 75.50 are outstanding
        assertEquals("RM 325.50", text(main, R.id.textViewOutStandingAmount));
        assertEquals("2", text(main, R.id.textViewScheduledJobs));
        assertEquals("Scheduled jobs", text(main, R.id.textViewScheduledJobDesc));
        // the default store (the van) holds 2 + 1 batteries
        assertEquals("3", text(main, R.id.textViewInventory));

        main.findViewById(R.id.layoutScheduledJobs).performClick();
        TestBackend.await(() -> main.currentFragment() instanceof ScheduledJobListFragment);
        // Back returns to the waiting view, and the wait on layoutJobsCompleted makes sure it is
        // there before that tile is tapped.
        main.onBackPressed();
        TestBackend.await(() -> main.findViewById(R.id.layoutJobsCompleted) != null);
        main.findViewById(R.id.layoutJobsCompleted).performClick();
        TestBackend.await(() -> main.currentFragment() instanceof JobHistoryListFragment);
    }

    @Test
    public void cashAndStockTilesAndRatingStayHiddenWhenNotAllowed() {
        // Ali without battery stores, his company without collections, five rated jobs
        BackendServer server = TestBackend.start();
        server.setJobStatus(1001, "REJECT_DRIVER");
        server.setJobStatus(1002, "REJECT_DRIVER");
        // Three switches: no battery stores for the driver, no collections for the company, and
        // one fewer rated job.
        server.driver("ali@driver.test").addProperty("ViewBatteryStores", false);
        server.driver("ali@driver.test").getAsJsonObject("Company").addProperty("AccessCollection", false);
        server.job(1009).remove("Rating");
        MainActivity main = TestPhone.mainScreen("ali@driver.test", "secret123").get();
        // Only the completed-jobs tile is awaited, since the others are expected to stay hidden.
        TestBackend.await(() -> text(main, R.id.textViewJobsCompleted).length() > 0);

        // GONE rather than INVISIBLE, so the hidden tiles take no space.
        assertEquals(View.GONE, main.findViewById(R.id.layoutInventorySummary).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutOustanding).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ratingBar).getVisibility());
    }
}
