/*
 * Drives the job-completion flow end to end under Robolectric against an in-process BackendServer.
 * setUp resets the backend and puts job 1001 in ACCEPTED with its driver BUSY. Each test then logs
 * in and taps Complete through openCompleteScreen. It works the CompleteJobFragment's spinners,
 * fields and dialogs, and checks both the screen and what the server recorded. Backend answers are
 * awaited with TestBackend.await and settle, while work that taps post to the main looper is
 * flushed with idle. Dialog fragments are found by tag, except the promo yes/no dialog, which is
 * found as the latest dialog shown.
 */
package com.garnelor.breakdownservicedriverapp.complete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.fragment.CompleteJobFragment;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Completing a job, from the job screen's Complete button on an accepted job, against the backend stand-in.
 * Job 1001 of driver ali: battery replacement, Amaron NS40ZL, old battery NS40ZL, promo SAVE10 (fixed 10),
 * default store 100 (the van: Amaron NS40ZL x2, Varta NS40ZL x1).
 */
@RunWith(RobolectricTestRunner.class)
public class CompleteJobTest {

    /**
     * Read by the tests for job fields, stock and sent SMS, and locked by some tests to hold the
     * backend's answers back.
     */
    private BackendServer server;
    /**
     * Set only by openCompleteScreen, so every helper that reads views needs that call first.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // The statuses below are set after the reset so the reset cannot undo them; ACCEPTED is
        // the state whose job screen offers Complete.
        TestBackend.reset();
        server.setJobStatus(1001, "ACCEPTED");
        server.setDriverStatus("ali@driver.test", "BUSY");
    }

    /** Taps Confirm, then pays in cash in the payment dialog. */
    private void payInCash() {
        // Confirm opens the payment dialog; dialog() idles before looking it up so the fragment
        // transaction has committed, and each click idles after its tap.
        activity.findViewById(R.id.buttonConfirm).performClick();
        Dialog payment = dialog("PaymentTypeAlertDialogFragment").getDialog();
        click(payment, R.id.radio_cash);
        click(payment, R.id.btnOK);
    }

    private CompleteJobFragment openCompleteScreen() {
        // Defaults to a battery job, the kind job 1001 is unless a test changes it first.
        return openCompleteScreen(true);
    }

    /**
     * Logs in on LoginActivity, opens the MainActivity it starts (bound to the location service) and taps Complete;
     * for a battery job, waits for its service, battery and store lists.
     */
    private CompleteJobFragment openCompleteScreen(boolean batteryJob) {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the stored session makes the login run through LoginActivity instead of reusing
        // an earlier test's session.
        UserSession.clearSession(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = TestPhone.mainScreen("ali@driver.test", "secret123").get();
        // The job screen fills in only after the backend answers, so the Complete button is polled
        // until it is shown.
        TestBackend.await(() -> {
            View complete = activity.findViewById(R.id.buttonComplete);
            return complete != null && complete.isShown();
        });
        activity.findViewById(R.id.buttonComplete).performClick();
        // With batteryJob false only the fragment must be current; with true all three lists must
        // also hold entries, or pick and getSelectedItem would find nothing.
        TestBackend.await(() -> current() instanceof CompleteJobFragment && (!batteryJob
                || spinner(R.id.spinnerServiceType).getCount() > 0
                && spinner(R.id.spinnerBatteryModel).getCount() > 0
                && spinner(R.id.spinnerBatteryStore).getCount() > 0));
        // Lets answers still in flight, such as pricing, land before the test reads the screen.
        TestBackend.settle();
        return (CompleteJobFragment) current();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper five times in a row so work posted by earlier tasks also runs; the
     * count is fixed, not run until empty.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
        }
    }

    /** Picks an entry of a spinner by its text, as a tap in its dropdown does. */
    private void pick(int spinnerId, String entry) {
        Spinner spinner = spinner(spinnerId);
        @SuppressWarnings("unchecked")
        int position = ((ArrayAdapter<Object>) spinner.getAdapter()).getPosition(entry);
        assertTrue(entry + " listed", position >= 0);
        // The selection listener runs through the looper, so idle follows.
        spinner.setSelection(position);
        idle();
    }

    /** Waits until the charge shown equals the expected text (pricing answers arrive through Retrofit). */
    private void awaitCharge(String expected) {
        // Polls until the text matches exactly, e.g. "RM 220.00", since a stale price may show
        // first.
        TestBackend.await(() -> expected.equals(text(R.id.textViewCharges)));
    }

    /**
     * Idles first so pending transactions commit; returns null when no fragment has the tag, which
     * tests use to assert a dialog stayed closed.
     */
    private DialogFragment dialog(String tag) {
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Reads the standard AlertDialog message view, which the tagged dialogs use.
     */
    private static String message(DialogFragment fragment) {
        return ((TextView) fragment.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Returns null for an absent key, so assertNull shows a field was removed; getAsString turns a
     * boolean into "true".
     */
    private String jobField(String key) {
        JsonObject job = server.job(1001);
        return job.has(key) ? job.get(key).getAsString() : null;
    }

    @Test
    public void batteryJobIsPricedAndCompletedWithCash() {
        openCompleteScreen();
        assertEquals("BATTERY REPLACEMENT", spinner(R.id.spinnerServiceType).getSelectedItem());
        assertEquals("NS40ZL - Amaron", spinner(R.id.spinnerBatteryModel).getSelectedItem());
        assertEquals("NS40ZL", spinner(R.id.spinnerOldBatterySize).getSelectedItem().toString());
        assertEquals("Van WXY 1234", spinner(R.id.spinnerBatteryStore).getSelectedItem().toString());

        // another battery: 30 service + 200 battery from the backend, minus the 10 promo
        pick(R.id.spinnerBatteryModel, "NS40ZL - Varta");
        // 30 service + 200 for the Varta battery - 10 promo = 220.
        awaitCharge("RM 220.00");

        payInCash();

        // Completion is checked on both sides: the job is COMPLETED and the driver is back ONLINE.
        TestBackend.await(() -> "COMPLETED".equals(server.jobStatus(1001))
                && "ONLINE".equals(server.driverStatus("ali@driver.test")));
        assertEquals(220.0, server.job(1001).get("Charge").getAsDouble(), 0.001);
        // JobPrice is the price before the promo (30 + 200 = 230), while Charge is after it (220).
        assertEquals(230.0, server.job(1001).get("JobPrice").getAsDouble(), 0.001);
        assertEquals("Varta", jobField("BatteryBrand"));
        assertEquals("NS40ZL", jobField("OldBatteryModel"));
        assertEquals("CASH", jobField("PaymentType"));
        assertEquals(100, server.job(1001).get("BatteryStoreID").getAsInt());
        // Stock is counted in store 100, the store saved on the job.
        assertEquals(0, server.stock(100, 3));
        // the job screen comes back in a fresh MainActivity
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void totalIsPriceLessPromoRewardDiscountPlusSurchargeFlooredAtZero() {
        // Set before the screen opens so the reward deduction is loaded with the job.
        server.job(1001).addProperty("RewardDeduct", 5.0);
        openCompleteScreen();
        // the job's own battery is priced again by the backend: 30 + 180
        awaitCharge("RM 195.00");

        ((EditText) activity.findViewById(R.id.editTextDiscount)).setText("20");
        ((EditText) activity.findViewById(R.id.editTextSurcharge)).setText("5.50");
        // 30 + 180 - 10 promo - 5 reward = 195; then 195 - 20 discount + 5.50 surcharge = 180.50.
        assertEquals("RM 180.50", text(R.id.textViewCharges));

        // text that is not a number counts as 0
        ((EditText) activity.findViewById(R.id.editTextDiscount)).setText("abc");
        // The discount reads as 0, so 195 + 5.50 = 200.50.
        assertEquals("RM 200.50", text(R.id.textViewCharges));

        // a discount above the price floors the total at 0, so Confirm is not refused as negative
        ((EditText) activity.findViewById(R.id.editTextDiscount)).setText("500");
        // 195 - 500 + 5.50 is negative, so it shows 0.00.
        assertEquals("RM 0.00", text(R.id.textViewCharges));
        activity.findViewById(R.id.buttonConfirm).performClick();
        assertNotNull(dialog("PaymentTypeAlertDialogFragment"));
    }

    @Test
    public void jobWithoutServiceChoiceShowsItsPriceLessTheDeductionsOnce() {
        // A non-battery service has no battery lists to load, hence openCompleteScreen(false).
        server.job(1001).addProperty("BreakdownType", "Others");
        server.job(1001).addProperty("BreakdownService", "TYRE CHANGE");
        openCompleteScreen(false);
        // Applying the promo twice would show 190.
        assertEquals("RM 200.00", text(R.id.textViewCharges)); // 210 less the 10 promo
    }

    @Test
    public void confirmChecksBatteryOldBatteryAndAlternatorAndA417ShowsTheStockMessage() {
        openCompleteScreen();
        View confirm = activity.findViewById(R.id.buttonConfirm);

        // The old-battery list has an empty entry; choosing it is refused at Confirm before the
        // payment dialog.
        pick(R.id.spinnerOldBatterySize, "");
        confirm.performClick();
        assertEquals("Please choose old battery size.", ShadowToast.getTextOfLatestToast());
        assertNull(dialog("PaymentTypeAlertDialogFragment"));

        // Position 0 of the battery model list counts as no model chosen.
        spinner(R.id.spinnerBatteryModel).setSelection(0);
        idle();
        confirm.performClick();
        assertEquals("Please choose a battery model.", ShadowToast.getTextOfLatestToast());
        assertNull(dialog("PaymentTypeAlertDialogFragment"));

        // a battery the van store does not hold
        pick(R.id.spinnerBatteryModel, "NS60L - Amaron");
        // The old battery size is restored so the next refusals come only from the alternator
        // voltage or the stock.
        pick(R.id.spinnerOldBatterySize, "NS40ZL");
        // 250 with the 30 service and 10 promo means the backend prices this battery at 230.
        awaitCharge("RM 250.00");
        ((EditText) activity.findViewById(R.id.editTextAlternatorVoltage)).setText(".");
        // "." does not parse as a number, so Confirm shows a toast and no dialog.
        confirm.performClick();
        assertEquals("Please enter a valid alternator voltage.", ShadowToast.getTextOfLatestToast());
        assertNull(dialog("PaymentTypeAlertDialogFragment"));
        ((EditText) activity.findViewById(R.id.editTextAlternatorVoltage)).setText("12.8");
        confirm.performClick();
        // With a valid voltage, the advice dialog comes before the payment dialog, and only its OK
        // leads on to payment.
        DialogFragment advice = dialog("ConfirmMessage");
        assertEquals(activity.getString(R.string.label_advice_check_alternator),
                ((TextView) advice.getDialog().findViewById(R.id.message)).getText().toString());
        assertNull(dialog("PaymentTypeAlertDialogFragment"));
        click(advice.getDialog(), R.id.btnOK);

        Dialog payment = dialog("PaymentTypeAlertDialogFragment").getDialog();
        click(payment, R.id.radio_cash);
        click(payment, R.id.btnOK);
        // The server refuses the sale for lack of stock: the message shows, the job stays ACCEPTED
        // and Confirm stays visible for another try.
        TestBackend.await(() -> dialog("CompleteJobDialog") != null);
        assertEquals("Inventory doesn't have enough stock.", message(dialog("CompleteJobDialog")));
        assertEquals("ACCEPTED", server.jobStatus(1001));
        assertEquals(View.VISIBLE, confirm.getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onlineTransferNeedsASubTypeAndNoPaymentCompletesWithoutCharge() {
        openCompleteScreen();
        activity.findViewById(R.id.buttonConfirm).performClick();
        DialogFragment paymentFragment = dialog("PaymentTypeAlertDialogFragment");
        Dialog payment = paymentFragment.getDialog();

        click(payment, R.id.radio_online_transfer);
        // The four sub types load from the backend after online transfer is checked.
        TestBackend.await(() -> ((Spinner) payment.findViewById(R.id.spinnerSubPaymentType)).getCount() == 4);
        // OK with no sub type only shows a toast; the payment dialog stays added.
        click(payment, R.id.btnOK);
        assertEquals("Please choose sub-payment type.", ShadowToast.getTextOfLatestToast());
        assertTrue(paymentFragment.isAdded());

        // the hoolah sub type offers its SMS, sent to the customer after a confirmation
        Spinner subTypes = payment.findViewById(R.id.spinnerSubPaymentType);
        subTypes.setSelection(((ArrayAdapter<String>) subTypes.getAdapter()).getPosition("hoolah"));
        idle();
        // For hoolah the QR button is hidden and the SMS button is used instead.
        assertEquals(View.GONE, payment.findViewById(R.id.btnShowQR).getVisibility());
        click(payment, R.id.btnSendSMSHoolah);
        // The SMS is sent only after OK in the SMSHoolah confirmation.
        click(dialog("SMSHoolah").getDialog(), R.id.btnOK);
        TestBackend.await(() -> server.smsSent().size() == 1);
        assertEquals("HOOLAH", server.smsSent().get(0).getAsJsonObject().get("Type").getAsString());
        assertEquals("+60122223333", server.smsSent().get(0).getAsJsonObject().get("PhoneNumber").getAsString());

        // No payment completes the job with IsNoPayment true, Charge 0 and an empty PaymentType.
        click(payment, R.id.radio_no_payment);
        click(payment, R.id.btnOK);
        TestBackend.await(() -> "COMPLETED".equals(server.jobStatus(1001)));
        assertEquals("true", jobField("IsNoPayment"));
        assertEquals(0.0, server.job(1001).get("Charge").getAsDouble(), 0.001);
        assertEquals("", jobField("PaymentType"));
    }

    @Test
    public void subTypeRequestsInFlightHideTheProgressOnCancelAndListEachSubTypeOnce() {
        openCompleteScreen();
        View confirm = activity.findViewById(R.id.buttonConfirm);
        confirm.performClick();
        Dialog payment = dialog("PaymentTypeAlertDialogFragment").getDialog();
        synchronized (server) { // the backend answers once the lock is released
            // Online transfer starts the sub-type request; cancelling while it is held must still
            // hide the progress bar once it answers.
            click(payment, R.id.radio_online_transfer);
            click(payment, R.id.btnCancel);
        }
        TestBackend.settle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // online transfer checked off and on again before the sub types arrive
        confirm.performClick();
        Dialog again = dialog("PaymentTypeAlertDialogFragment").getDialog();
        synchronized (server) {
            // Checking online transfer off and on again sends two sub-type requests, and both
            // answer after the lock is released.
            click(again, R.id.radio_online_transfer);
            click(again, R.id.radio_cash);
            click(again, R.id.radio_online_transfer);
        }
        TestBackend.settle();
        // 4, not 8: the second answer does not add the sub types again.
        assertEquals(4, ((Spinner) again.findViewById(R.id.spinnerSubPaymentType)).getCount());
    }

    @Test
    public void batteryJobWithoutAStoredServiceIsCompleted() {
        // With no stored service the screen falls back to its first service, which the saved
        // BreakdownService below shows.
        server.job(1001).remove("BreakdownService");
        openCompleteScreen();
        // the promo refused for another service, No puts the first service back
        pick(R.id.spinnerServiceType, "JUMPSTART");
        // The yes/no dialog appears only after the backend refuses the promo, so it is polled for.
        TestBackend.await(() -> lastDialogButton(R.id.btnNo) != null);
        lastDialogButton(R.id.btnNo).performClick();
        TestBackend.settle();
        payInCash();
        TestBackend.await(() -> "COMPLETED".equals(server.jobStatus(1001)));
        // The job is saved with the service that No put back.
        assertEquals("BATTERY REPLACEMENT", jobField("BreakdownService"));
    }

    @Test
    public void refusedPromoOffersRemovalAndRemovedPromoIsClearedOnCompletion() {
        openCompleteScreen();
        pick(R.id.spinnerServiceType, "JUMPSTART");
        // Polls until the window exists and the yes/no dialog shows.
        TestBackend.await(() -> activity.getWindow() != null && lastDialogButton(R.id.btnNo) != null);

        // No: the service goes back to the job's own one
        lastDialogButton(R.id.btnNo).performClick();
        TestBackend.settle();
        assertEquals("BATTERY REPLACEMENT", spinner(R.id.spinnerServiceType).getSelectedItem());

        // Yes: the promo is removed and the jumpstart price (50) is charged in full
        pick(R.id.spinnerServiceType, "JUMPSTART");
        TestBackend.await(() -> lastDialogButton(R.id.btnYes) != null);
        lastDialogButton(R.id.btnYes).performClick();
        // The promo is gone, so the jumpstart's 50 is charged in full.
        awaitCharge("RM 50.00");
        assertEquals(View.GONE, activity.findViewById(R.id.textViewPromoCode).getVisibility());

        payInCash();
        TestBackend.await(() -> "COMPLETED".equals(server.jobStatus(1001)));
        assertEquals("JUMPSTART", jobField("BreakdownService"));
        // The jumpstart saves with no promo code and no battery model.
        assertNull(jobField("PromoCode"));
        assertNull(jobField("BatteryModel"));
        assertEquals(50.0, server.job(1001).get("Charge").getAsDouble(), 0.001);
    }

    @Test
    public void photosAreAddedOpenedAndDeleted() {
        openCompleteScreen();
        // Position 0 is the add tile; photos follow it.
        RecyclerView photos = activity.findViewById(R.id.recyclerView);

        // the add tile opens the chooser (request 345); the picked picture is uploaded to the job and shown
        TestPhone.pickFromGallery(activity, photos.findViewHolderForAdapterPosition(0).itemView, 1);
        // 2 items: the add tile and the uploaded photo.
        TestBackend.await(() -> photos.getAdapter().getItemCount() == 2);
        // The first ImageList entry is the upload's URL, and the server keeps the file under it.
        String url = server.job(1001).getAsJsonArray("ImageList").get(0).getAsString();
        assertNotNull(server.file(url));
        // Edit appears once there is at least one photo.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewEdit).getVisibility());
        idle();

        // a tap opens it full screen
        photos.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping a photo outside edit mode opens it full screen.
        DialogFragment full = dialog("DisplayImageDialog");
        assertNotNull(full);
        full.dismiss();

        // Edit, select it, Delete: removed in the backend and from the list
        activity.findViewById(R.id.textViewEdit).performClick();
        idle();
        // In edit mode a tap selects the photo instead of opening it.
        photos.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(R.id.imageViewDeleteImage).performClick();
        // Back to only the add tile once the backend has removed the photo.
        TestBackend.await(() -> photos.getAdapter().getItemCount() == 1);
        assertEquals(activity.getString(R.string.label_removed_photo), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.job(1001).getAsJsonArray("ImageList").size());
        // With no photos left, Edit is hidden again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewEdit).getVisibility());
    }

    /** The yes/no dialog is a plain AlertDialog with a custom view: the latest one shown. */
    private View lastDialogButton(int id) {
        idle();
        // getLatestDialog may return a dismissed dialog, so only one still showing counts; null
        // lets await keep polling.
        Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.findViewById(id) : null;
    }
}
