/*
 * Checks the job screen for an assigned job: its text fields, the route's distance and time, the
 * map marker and the navigation intent. It also checks that a route is reused and what happens
 * when a job fails to load. openAssignedJob grants location, fixes the phone's position, logs in,
 * and waits until the details and a distance show. Every test using it therefore starts from a
 * routed job. The map is reached through getMapAsync, and its markers through reflection.
 */
package com.garnelor.breakdownservicedriverapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.fragment.InventoryFragment;
import com.garnelor.breakdownservicedriverapp.fragment.JobFragment;
import com.garnelor.breakdownservicedriverapp.fragment.ScheduledJobListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.List;

/** A job on the job screen, with its map and route. */
@RunWith(RobolectricTestRunner.class)
public class JobDetailsTest {

    @Before
    public void setUp() {
        // Resetting keeps statuses set by one test from reaching the next.
        TestBackend.reset();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Ali logged in at KL Sentral; his assigned battery job 1001 (Bukit Bintang) shows with its route. */
    static MainActivity openAssignedJob() {
        // Permission and position are set before the main screen is built.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestPhone.fix(3.1390, 101.6869);
        MainActivity main = TestPhone.mainScreen("ali@driver.test", "secret123").get();
        // A non-empty distance marks that the route has been worked out, not only that the details
        // loaded.
        TestBackend.await(() -> main.findViewById(R.id.viewJobDetails).getVisibility() == View.VISIBLE
                && text(main, R.id.textViewDistance).length() > 0);
        return main;
    }

    /**
     * The unchecked warning comes from casting the reflected field value to List<Marker>.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void assignedJobShowsItsDetailsMarkerAndRouteAndNavigates() throws Exception {
        MainActivity main = openAssignedJob();

        assertEquals("Job #1001", text(main, R.id.textViewJobId));
        assertEquals("Incoming Job", text(main, R.id.textViewTitle));
        assertEquals("Jalan Bukit Bintang, Kuala Lumpur", text(main, R.id.textViewAddress));
        // Each detail line starts with a bullet and two spaces.
        assertEquals("\u2022  Perodua Myvi", text(main, R.id.textViewVehicleMake));
        assertEquals("\u2022  Battery - Replace Battery", text(main, R.id.textViewServiceType));
        assertEquals("\u2022  RM 200.00", text(main, R.id.textViewPriceJobDetails));
        assertEquals("\u2022  NS40ZL - Amaron", text(main, R.id.textViewBatteryModel));
        // Mapbox directions over 2.8 km at the backend's 40 km/h
        assertEquals("2.8 KM", text(main, R.id.textViewDistance));
        // Worked: 2.8 km at 40 km/h is 0.07 h, about 4.2 minutes, shown as 4 MIN.
        assertEquals("4 MIN", text(main, R.id.textViewHour));
        // the phone number in the description can be tapped
        Spanned description = (Spanned) ((TextView) main.findViewById(R.id.textViewOtherInfo)).getText();
        // Exactly one ClickableSpan covers the number within the whole description.
        assertEquals(1, description.getSpans(0, description.length(), ClickableSpan.class).length);
        // the questionnaire opens on a tap
        main.findViewById(R.id.textViewQuestionnaire).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.questionnaireList).getVisibility());
        assertEquals(1, ((android.view.ViewGroup) main.findViewById(R.id.questionnaireList)).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonAccept).getVisibility());

        // one marker at the breakdown location on the map stand-in
        SupportMapFragment mapFragment = (SupportMapFragment) main.currentFragment().getChildFragmentManager().findFragmentById(R.id.layoutMap);
        // A one-element array lets the callback lambda hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        TestBackend.await(() -> map[0] != null);
        // markers is private, so setAccessible is needed before reading it.
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        List<Marker> list = (List<Marker>) markers.get(map[0]);
        assertEquals(1, list.size());
        // The single marker sits at the job's breakdown coordinates, within 1e-9.
        assertEquals(3.1466, list.get(0).getPosition().latitude, 1e-9);
        assertEquals(101.7108, list.get(0).getPosition().longitude, 1e-9);

        main.findViewById(R.id.imageViewMap).performClick();
        Intent navigate = Shadows.shadowOf(main).getNextStartedActivity();
        // The map tap starts an activity whose data URI carries ll=latitude,longitude and
        // navigate=yes.
        assertEquals("waze://?ll=3.1466,101.7108&navigate=yes", navigate.getDataString());
    }

    @Test
    public void theRouteOfTheSameJobIsReusedWithinThreeMinutes() {
        MainActivity main = openAssignedJob();
        // the driver moves on; the job screen comes back through the inventory and back
        TestPhone.fix(3.1073, 101.6067);
        main.findViewById(R.id.buttonInventory).performClick();
        TestBackend.await(() -> main.currentFragment() instanceof InventoryFragment);
        main.onBackPressed();
        TestBackend.await(() -> main.currentFragment() instanceof JobFragment
                && main.findViewById(R.id.viewJobDetails).getVisibility() == View.VISIBLE
                && text(main, R.id.textViewDistance).length() > 0);

        assertEquals("2.8 KM", text(main, R.id.textViewDistance));
        assertEquals("4 MIN", text(main, R.id.textViewHour));
    }

    @Test
    public void aJobThatCannotBeLoadedShowsAnErrorAndGoesBackToItsList() {
        // With both assigned jobs rejected, login lands on the waiting view with the
        // scheduled-jobs tile.
        TestBackend.start().setJobStatus(1001, "REJECT_DRIVER");
        TestBackend.start().setJobStatus(1002, "REJECT_DRIVER");
        MainActivity main = TestPhone.mainScreen("ali@driver.test", "secret123").get();
        TestBackend.await(() -> main.findViewById(R.id.viewAwaitingJob).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.layoutScheduledJobs).performClick();
        TestBackend.await(() -> main.currentFragment() instanceof ScheduledJobListFragment
                && ((RecyclerView) main.findViewById(R.id.recyclerViewScheduledJob)).getChildCount() == 2);
        // the first scheduled job (1003) is handed to another driver meanwhile
        TestBackend.start().job(1003).addProperty("ManjaLinkID", "5002");
        ((RecyclerView) main.findViewById(R.id.recyclerViewScheduledJob)).getChildAt(0).performClick();
        // The failed load shows a dialog under the loadFailed tag instead of the details.
        TestBackend.await(() -> main.getSupportFragmentManager().findFragmentByTag("loadFailed") != null);

        DialogFragment error = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("loadFailed");
        AlertDialog dialog = (AlertDialog) error.getDialog();
        assertEquals("Error getting job details.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button closes the dialog and returns to the scheduled list, and the tag is
        // gone afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> main.currentFragment() instanceof ScheduledJobListFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("loadFailed") == null);
    }
}
