/*
 * Checks the navigation drawer. Each item opens its screen above the job screen, and back returns
 * to the very same JobFragment. The counts reach both the drawer and the tiles, the open screen
 * survives recreation, and the vehicle row switches the selected vehicle. Host.idleMainScreen
 * gives the activity controller. openAndBack is the shared step that taps an item, checks a back
 * stack of two, and returns.
 */
package com.garnelor.breakdownservicedriverapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.fragment.ChooseCarFragment;
import com.garnelor.breakdownservicedriverapp.fragment.InventoryFragment;
import com.garnelor.breakdownservicedriverapp.fragment.JobFragment;
import com.garnelor.breakdownservicedriverapp.fragment.JobHistoryListFragment;
import com.garnelor.breakdownservicedriverapp.fragment.ScheduledJobListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The drawer's items, counts and vehicle choice. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() {
        Host.prepare();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens a drawer item, checks the screen it shows, and goes back to the job screen. */
    private static void openAndBack(MainActivity main, int item, Class<? extends Fragment> screen, Fragment home) {
        // Opening pushes one entry above the job screen, making two. After back, assertSame
        // requires the same fragment instance, not a newly built job screen.
        Host.tap(main, item);
        assertTrue(screen.isInstance(main.currentFragment()));
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertSame(home, main.currentFragment());
    }

    @Test
    public void eachItemOpensItsScreenOnceAndCountsReachTheirViews() {
        ActivityController<MainActivity> controller = Host.idleMainScreen();
        MainActivity main = controller.get();
        // the scheduled jobs (1003, 1004) go to the drawer and the scheduled tile, the van's stock (2 + 1) to the stock tile
        TestBackend.await(() -> text(main.getWindow().getDecorView(), R.id.menuItemScheduledJob).equals("Scheduled Job (2)"));
        View home = main.currentFragment().getView();
        TestBackend.await(() -> text(home, R.id.textViewInventory).equals("3"));
        assertEquals("2", text(home, R.id.textViewScheduledJobs));

        Fragment job = main.currentFragment();
        // The job screen alone makes a back stack of one before any item is opened.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        openAndBack(main, R.id.menuItemJobHistory, JobHistoryListFragment.class, job);
        openAndBack(main, R.id.menuItemScheduledJob, ScheduledJobListFragment.class, job);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menuItemInventory).getVisibility());
        openAndBack(main, R.id.menuItemInventory, InventoryFragment.class, job);

        // chat opens the conversations over the app; coming back resumes the same job screen
        Host.tap(main, R.id.menuItemChatWithUs);
        assertEquals(1, Host.conversationsShown());
        // Pausing and resuming stands for returning from the conversations. The same job fragment
        // and a back stack still of one show the screen was kept.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertSame(job, main.currentFragment());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theOpenScreenSurvivesRecreation() {
        ActivityController<MainActivity> controller = Host.idleMainScreen();
        Host.tap(controller.get(), R.id.menuItemJobHistory);

        // recreate destroys and rebuilds the activity, and both the job history screen and the two
        // back stack entries must be restored.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().currentFragment() instanceof JobHistoryListFragment);
        assertEquals(2, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theVehicleRowChoosesAnotherVehicleAndTheBatteryStoreStaysHidden() {
        // The second driver's job 2001 is completed before login.
        TestBackend.start().setJobStatus(2001, "COMPLETED");
        MainActivity main = TestPhone.mainScreen("mei@driver.test", "tow2024").get();
        // This driver's battery-store item is GONE.
        assertEquals(View.GONE, main.findViewById(R.id.menuItemInventory).getVisibility());
        ViewGroup vehicleRow = main.findViewById(R.id.layoutVehicleNaviList);
        assertEquals("VBA 5678", text(vehicleRow, R.id.textViewTitle));

        // The row's first child opens the vehicle choice.
        vehicleRow.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.currentFragment() instanceof ChooseCarFragment);
        ViewGroup list = main.currentFragment().getView().findViewById(R.id.layoutChooseCarList);
        assertEquals(2, list.getChildCount());
        // Child 1 is the second of the two vehicles, labelled "make, model".
        assertEquals("Isuzu, NPR", text(list.getChildAt(1), R.id.textViewDesc));

        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing stores the vehicle in UserSession, updates the drawer row, and returns to the
        // job screen.
        assertEquals("VCC 9012", UserSession.getInstance(Host.app()).getSelectedVehicle().getVehicleID());
        assertEquals("VCC 9012", text(vehicleRow, R.id.textViewTitle));
        assertTrue(main.currentFragment() instanceof JobFragment);
    }
}
