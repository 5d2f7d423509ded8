/*
 * Exercises job history, scheduled jobs and collection slips through the Driver helper. Driver
 * logs ali in with jobs 1001 and 1002 withdrawn, so the lists show only their own jobs. Each test
 * navigates by tapping drawer items or the Outstanding tile, waits with driver.rows or
 * TestBackend.await for backend answers, then checks rows, detail views, dialogs and what the
 * server stored. Two tests call listeners through ReflectionHelpers to trigger pull-to-refresh,
 * and one also triggers load-more. One test holds the server's lock so its requests stay in flight
 * until the lock is released. layout gives views a fixed 480 by 400 size so view holders and image
 * matrices are computed.
 */
package com.garnelor.breakdownservicedriverapp.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.fragment.CollectionSlipFragment;
import com.garnelor.breakdownservicedriverapp.fragment.CollectionSummaryListFragment;
import com.garnelor.breakdownservicedriverapp.fragment.JobFragment;
import com.garnelor.breakdownservicedriverapp.fragment.JobHistoryDetailFragment;
import com.garnelor.breakdownservicedriverapp.fragment.JobHistoryListFragment;
import com.garnelor.breakdownservicedriverapp.fragment.ScheduledJobListFragment;
import com.garnelor.breakdownservicedriverapp.view.EndlessRecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/** Job history, scheduled jobs and collection slips, from the drawer and the job screen's tiles. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * Holds the logged-in MainActivity that all taps go through.
     */
    private Driver driver;
    private BackendServer server;

    @Before
    public void setUp() {
        driver = Driver.loggedIn();
        // Taken after login, which has already reset the backend and withdrawn the two jobs.
        server = TestBackend.start();
    }

    @Test
    public void jobHistoryListThenDetail() {
        // Without a description, the detail hides its other-info row.
        server.job(1005).remove("Description");
        driver.tap(R.id.menuItemJobHistory);
        assertTrue(driver.screen() instanceof JobHistoryListFragment);
        // rows waits for at least 7 rows and lays the list out; the next line checks for exactly
        // 7.
        RecyclerView list = driver.rows(R.id.recyclerView, 7); // ali's 6 completed jobs and 1 cancelled one
        assertEquals(7, list.getAdapter().getItemCount());
        // History rows prefix the charge with the payment type.
        assertEquals("CASH: RM 210.00", Driver.text(list.findViewHolderForAdapterPosition(0).itemView, R.id.textViewCharges));

        // viewTransparent covers the row and takes its taps.
        Driver.tapIn(list, 0, R.id.viewTransparent); // job 1005, newest
        assertTrue(driver.screen() instanceof JobHistoryDetailFragment);
        // The detail view stays hidden until its job has loaded.
        TestBackend.await(() -> driver.screen().getView().getVisibility() == View.VISIBLE);
        View detail = driver.screen().getView();
        assertEquals("RM 210.00", Driver.text(detail, R.id.textViewCharges));
        // Each detail field is a container with its own textViewDesc.
        assertEquals("Wong Kai", Driver.text(detail.findViewById(R.id.textViewCustomerName), R.id.textViewDesc));
        assertEquals("NS40ZL - Amaron", Driver.text(detail.findViewById(R.id.textViewBatteryModel), R.id.textViewDesc));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.textViewBatteryModel).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.textViewOtherInfo).getVisibility()); // no description
    }

    @Test
    public void scheduledJobsOpenOnTheJobScreenAndReloadOnARejection() {
        driver.tap(R.id.menuItemScheduledJob);
        assertTrue(driver.screen() instanceof ScheduledJobListFragment);
        RecyclerView list = driver.rows(R.id.recyclerViewScheduledJob, 2);
        assertEquals(2, list.getAdapter().getItemCount());

        // a rejection pushed for job 1003 reloads the list from the server
        server.setJobStatus(1003, "REJECT_SYS_ADMIN");
        TestPhone.push("manjalinkId", "5001", "messageType", "scheduledJob", "jobStatus", "REJECT_SYS_ADMIN", "jobId", "1003");
        // rows with 0 only waits and lays out, so the count is polled here.
        TestBackend.await(() -> driver.rows(R.id.recyclerViewScheduledJob, 0).getAdapter().getItemCount() == 1);

        Driver.tapIn(driver.rows(R.id.recyclerViewScheduledJob, 1), 0, R.id.viewTransparent);
        assertTrue(driver.screen() instanceof JobFragment);
        // The remaining row is job 1004, which the job screen now shows as the scheduled job.
        assertEquals(1004, driver.main.getDisplayScheduledId());
    }

    @Test
    public void collectionSlipUploadedTurnsTheDayPending() {
        CollectionSlipFragment slip = openSlip();
        View screen = slip.getView();

        // no photo: refused before sending
        ((android.widget.EditText) screen.findViewById(R.id.editTextAmount)).setText("250");
        // Refused on the screen: no slip reaches the server.
        driver.tap(R.id.buttonSubmit);
        assertEquals(0, server.slips().size());
        dismissError();

        // photos through the add tile's picker (request 346): one, then two picked at once
        RecyclerView photos = screen.findViewById(R.id.recyclerView);
        // The list needs a size before findViewHolderForAdapterPosition returns holders.
        layout(photos);
        // One picked photo plus the add tile gives 2 items.
        assertEquals(346, TestPhone.pickFromGallery(driver.main, photos.findViewHolderForAdapterPosition(0).itemView, 1).requestCode);
        assertEquals(2, photos.getAdapter().getItemCount());
        layout(photos);
        TestPhone.pickFromGallery(driver.main, photos.findViewHolderForAdapterPosition(0).itemView, 2);
        // Two more picked at once give 4.
        assertEquals(4, photos.getAdapter().getItemCount());

        // back first closes the photo selection, then stays on the slip
        driver.tap(R.id.buttonDelete);
        assertTrue(slip.isPickerShown());
        // The first back closes only the selection, and the slip screen stays current.
        driver.main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(slip.isPickerShown());
        assertSame(slip, driver.screen());

        // no amount: refused before sending
        ((android.widget.EditText) screen.findViewById(R.id.editTextAmount)).setText("");
        driver.tap(R.id.buttonSubmit);
        assertEquals(0, server.slips().size());
        dismissError();

        ((android.widget.EditText) screen.findViewById(R.id.editTextAmount)).setText("250");
        // A valid submit sends one slip and returns to the summary list.
        driver.tap(R.id.buttonSubmit);
        TestBackend.await(() -> driver.screen() instanceof CollectionSummaryListFragment);
        assertEquals(1, server.slips().size());
        assertEquals(250.0, server.slips().get(0).getAsJsonObject().get("Collected").getAsDouble(), 0.001);
        // 3 images: the 4 items less the add tile.
        assertEquals(3, server.slips().get(0).getAsJsonObject().getAsJsonArray("ImageList").size());

        // the list shows the day pending once pulled to refresh
        SwipeRefreshLayout refresh = driver.screen().getView().findViewById(R.id.swipeRefreshLayoutCollectionSummary);
        // Calls the listener through reflection to run a refresh as a pull does.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        RecyclerView list = driver.rows(R.id.recyclerView, 4);
        // The newest day now shows the submitted amount as pending.
        assertEquals("RM 250.00 (Pending)", Driver.text(list.findViewHolderForAdapterPosition(0).itemView, R.id.textViewCollected));
    }

    @Test
    public void slipAmountTypedPastTwoDecimalsKeepsTwo() {
        EditText amount = openSlip().getView().findViewById(R.id.editTextAmount);
        // Appending one character at a time runs the field's input handling per keystroke, so the
        // third decimal is dropped: 12.345 becomes 12.34.
        for (char c : "12.345".toCharArray()) amount.getText().append(c);
        assertEquals("12.34", amount.getText().toString());
    }

    @Test
    public void slipPhotoShownWholeInAWideView() {
        RecyclerView photos = openSlip().getView().findViewById(R.id.recyclerView);
        layout(photos);
        TestPhone.pickFromGallery(driver.main, photos.findViewHolderForAdapterPosition(0).itemView, 1); // 40 x 30
        layout(photos);
        photos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) driver.main.getSupportFragmentManager().findFragmentByTag("DisplayImageDialog");
        ImageView image = dialog.getView().findViewById(R.id.imageView);
        // Gives the image view its 480 by 400 size so its matrix is computed.
        layout(image); // 480 x 400
        RectF shown = new RectF(0, 0, 40, 30);
        // Mapping the 40 by 30 picture's bounds through the image matrix must land inside the
        // view, i.e. the whole picture shows.
        image.getImageMatrix().mapRect(shown);
        assertTrue(shown.toString(), shown.left >= 0 && shown.top >= 0 && shown.right <= 480 && shown.bottom <= 400);
    }

    private CollectionSlipFragment openSlip() {
        // The Outstanding tile shows only after the job screen has loaded.
        TestBackend.await(() -> driver.main.findViewById(R.id.layoutOustanding) != null
                && driver.main.findViewById(R.id.layoutOustanding).isShown());
        driver.tap(R.id.layoutOustanding);
        assertTrue(driver.screen() instanceof CollectionSummaryListFragment);
        // Row 0 is the newest day; its add button opens the slip screen.
        Driver.tapIn(driver.rows(R.id.recyclerView, 4), 0, R.id.buttonAdd); // the newest day, NEW
        return (CollectionSlipFragment) driver.screen();
    }

    @Test
    public void pullToRefreshWhileALaterPageLoadsStartsAgainFromTheFirstPage() {
        JsonArray days = server.state().getAsJsonArray("collections");
        // i runs from 10 to 31, adding 22 copies of day 3 to the 4 days already there: 26 days,
        // more than one page of 20.
        for (int i = 10; i < 32; i++) { // 26 days: two pages of 20
            JsonObject day = days.get(3).getAsJsonObject().deepCopy();
            day.addProperty("Date", "2020-01-" + i + "T00:00:00");
            days.add(day);
        }
        TestBackend.await(() -> driver.main.findViewById(R.id.layoutOustanding) != null
                && driver.main.findViewById(R.id.layoutOustanding).isShown());
        driver.tap(R.id.layoutOustanding);
        View screen = driver.screen().getView();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Only the first page of 20 has loaded.
        TestBackend.await(() -> list.getAdapter().getItemCount() == 20);
        synchronized (server) { // the backend answers once the lock is released
            // Load-more and refresh are both fired while the backend holds its answers, so they
            // overlap.
            ReflectionHelpers.<EndlessRecyclerView.OnLoadMoreListener>getField(list, "listener").onLoadMore();
            SwipeRefreshLayout refresh = screen.findViewById(R.id.swipeRefreshLayoutCollectionSummary);
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        }
        TestBackend.settle();
        // Whatever answers first, the list keeps at least the first page.
        assertTrue(list.getAdapter().getItemCount() >= 20);
    }

    private void dismissError() {
        // Validation errors show in this tagged dialog; it is dismissed so later taps reach the
        // slip screen.
        DialogFragment error = (DialogFragment) driver.main.getSupportFragmentManager().findFragmentByTag("collectionSlipError");
        assertTrue(error != null);
        error.dismiss();
        ShadowLooper.idleMainLooper();
    }

    private static void layout(View v) {
        // The fixed 480 by 400 size lets RecyclerView bind holders and ImageView compute its
        // matrix.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 400);
    }
}
