package com.garnelor.breakdownservicedriverapp.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservicedriverapp.MyFcmListenerService;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.fragment.CollectionSummaryListFragment;
import com.garnelor.breakdownservicedriverapp.fragment.DateFormatter;
import com.garnelor.breakdownservicedriverapp.fragment.JobFragment;
import com.garnelor.breakdownservicedriverapp.fragment.JobHistoryDetailFragment;
import com.garnelor.breakdownservicedriverapp.fragment.JobHistoryListFragment;
import com.garnelor.breakdownservicedriverapp.fragment.ScheduledJobListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import backend.BackendServer;
import com.google.firebase.messaging.RemoteMessage;

import static org.robolectric.Shadows.shadowOf;

/** J21 job history, J22 scheduled jobs and J23 collection slips, from the drawer and the job screen's tiles. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    private Driver driver;
    private BackendServer server;

    @Before
    public void setUp() {
        driver = Driver.loggedIn();
        server = TestBackend.start();
    }

    @Test
    public void jobHistoryListThenDetail() {
        driver.tap(R.id.menuItemJobHistory);
        assertTrue(driver.screen() instanceof JobHistoryListFragment);
        RecyclerView list = driver.rows(R.id.recyclerView, 7); // ali's 6 completed jobs and 1 cancelled one
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("CASH: RM 210.00", Driver.text(list.findViewHolderForAdapterPosition(0).itemView, R.id.textViewCharges));

        Driver.tapIn(list, 0, R.id.viewTransparent); // job 1005, newest
        assertTrue(driver.screen() instanceof JobHistoryDetailFragment);
        TestBackend.await(() -> driver.screen().getView().getVisibility() == View.VISIBLE);
        View detail = driver.screen().getView();
        assertEquals("RM 210.00", Driver.text(detail, R.id.textViewCharges));
        assertEquals("Wong Kai", Driver.text(detail.findViewById(R.id.textViewCustomerName), R.id.textViewDesc));
        assertEquals("NS40ZL - Amaron", Driver.text(detail.findViewById(R.id.textViewBatteryModel), R.id.textViewDesc));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.textViewBatteryModel).getVisibility());
    }

    @Test
    public void scheduledJobsOpenOnTheJobScreenAndReloadOnARejection() {
        driver.tap(R.id.menuItemScheduledJob);
        assertTrue(driver.screen() instanceof ScheduledJobListFragment);
        RecyclerView list = driver.rows(R.id.recyclerViewScheduledJob, 2);
        assertEquals(2, list.getAdapter().getItemCount());

        // a rejection pushed for job 1003 reloads the list from the server
        server.setJobStatus(1003, "REJECT_SYS_ADMIN");
        Bundle push = new Bundle();
        push.putString("from", "fleet");
        push.putString("manjalinkId", "5001");
        push.putString("messageType", "scheduledJob");
        push.putString("jobStatus", "REJECT_SYS_ADMIN");
        push.putString("jobId", "1003");
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        TestBackend.await(() -> driver.rows(R.id.recyclerViewScheduledJob, 0).getAdapter().getItemCount() == 1);

        Driver.tapIn(driver.rows(R.id.recyclerViewScheduledJob, 1), 0, R.id.viewTransparent);
        assertTrue(driver.screen() instanceof JobFragment);
        assertEquals(1004, driver.main.getDisplayScheduledId());
    }

    @Test
    public void collectionSlipUploadedTurnsTheDayPending() throws IOException {
        TestBackend.await(() -> driver.screen() instanceof JobFragment);
        driver.tap(R.id.layoutOustanding);
        assertTrue(driver.screen() instanceof CollectionSummaryListFragment);
        RecyclerView list = driver.rows(R.id.recyclerView, 4);
        Driver.tapIn(list, 0, R.id.buttonAdd); // the newest day, NEW
        DateFormatter slip = (DateFormatter) driver.screen();
        View screen = slip.getView();

        // no photo: refused before sending
        ((android.widget.EditText) screen.findViewById(R.id.editTextAmount)).setText("250");
        driver.tap(R.id.buttonSubmit);
        assertEquals(0, server.slips().size());
        dismissError();

        // a photo through the picker (request 346), as the phone's gallery app hands it back
        shadowOf(driver.main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(driver.main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        RecyclerView photos = screen.findViewById(R.id.recyclerView);
        layout(photos);
        Driver.tapIn(photos, 0, 0);
        ShadowActivity.IntentForResult picker = shadowOf(driver.main).getNextStartedActivityForResult();
        assertEquals(346, picker.requestCode);
        File photo = new File(driver.main.getCacheDir(), "slip.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(driver.main).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowLooper.idleMainLooper();
        assertEquals(2, photos.getAdapter().getItemCount());

        // back first closes the photo selection, then stays on the slip
        driver.tap(R.id.buttonDelete);
        assertTrue(slip.isPickerShown());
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
        driver.tap(R.id.buttonSubmit);
        TestBackend.await(() -> driver.screen() instanceof CollectionSummaryListFragment);
        assertEquals(1, server.slips().size());
        assertEquals(250.0, server.slips().get(0).getAsJsonObject().get("Collected").getAsDouble(), 0.001);
        list = driver.rows(R.id.recyclerView, 4);
        assertEquals("RM 250.00 (Pending)", Driver.text(list.findViewHolderForAdapterPosition(0).itemView, R.id.textViewCollected));
    }

    private void dismissError() {
        DialogFragment error = (DialogFragment) driver.main.getSupportFragmentManager().findFragmentByTag("collectionSlipError");
        assertTrue(error != null);
        error.dismiss();
        ShadowLooper.idleMainLooper();
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 400);
    }
}
