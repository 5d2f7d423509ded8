/*
 * Exercises the sign-up enquiry end to end. setUp opens the landing screen, taps Join us and
 * builds SignUpActivity from the intent that tap started. fillForm types the four contact fields
 * and presses Next, after which the activity either shows the services step or stays on the form
 * with a field error. The first test submits a full enquiry and checks what reached the backend,
 * the confirmation dialog and the return to landing. The second test checks that invalid input
 * never leaves the form and sends nothing.
 */
package com.garnelor.breakdownservicedriverapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.activity.LandingActivity;
import com.garnelor.breakdownservicedriverapp.activity.SignUpActivity;
import com.garnelor.breakdownservicedriverapp.fragment.SignUpFormFragment;
import com.garnelor.breakdownservicedriverapp.fragment.SignUpStepFragment;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sign-up enquiry from the landing screen's Join us. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * The sign-up screen under test, rebuilt for every test by setUp.
     */
    private SignUpActivity screen;

    @Before
    public void setUp() {
        Phone.fresh();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.buttonJoinUs).performClick();
        // Phone.started gives the intent the landing screen launched, so the sign-up screen is
        // built exactly as the Join us tap would open it.
        screen = Robolectric.buildActivity(SignUpActivity.class, Phone.started(landing, SignUpActivity.class)).setup().get();
    }

    private EditText field(int id) {
        return (EditText) screen.findViewById(id);
    }

    /**
     * Sets every form field, so a second call on the same screen overwrites all four, and then
     * presses Next.
     */
    private void fillForm(String name, String mobile, String email, String company) {
        field(R.id.editTextFullName).setText(name);
        field(R.id.editTextMobile).setText(mobile);
        field(R.id.editTextEmail).setText(email);
        field(R.id.editTextCompanyName).setText(company);
        screen.findViewById(R.id.buttonNext).performClick();
        // Fragment transactions are queued; running them now lets the caller inspect
        // currentFragment right away instead of seeing the previous step.
        screen.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void enquiryIsSubmittedThenRequestSubmittedLeavesToLanding() {
        fillForm("Tan Ah Kow", "012 345 6789", "tan@tow.test", "Tan Towing");
        // Valid input moves on to the services step.
        assertTrue(screen.currentFragment() instanceof SignUpStepFragment);
        ((CheckBox) screen.findViewById(R.id.checkBoxTowing)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.checkBoxBattery)).setChecked(true);
        screen.findViewById(R.id.buttonSubmit).performClick();

        // Submission is asynchronous and the alert dialog appears only after the backend has
        // answered, so the enquiry is read after this wait.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        JsonObject enquiry = TestBackend.start().enquiries().get(0).getAsJsonObject();
        assertEquals("Tan Ah Kow", enquiry.get("FullName").getAsString());
        // The mobile number is normalised: spaces are dropped and the leading 0 is replaced by +60
        // and a space, so a local number reaches the backend in international form.
        assertEquals("+60 123456789", enquiry.get("Mobile").getAsString());
        assertEquals("tan@tow.test", enquiry.get("Email").getAsString());
        assertEquals("Tan Towing", enquiry.get("CompanyName").getAsString());
        // Ticked services are sent as one string joined by a comma and a space, with Towing before
        // Battery.
        assertEquals("Towing, Battery", enquiry.get("Services").getAsString());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Request Submitted", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming the dialog closes the screen asynchronously and returns to the landing
        // screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> screen.isFinishing());
        Phone.started(screen, LandingActivity.class);
    }

    @Test
    public void formWithABadEmailOrAnEmptyFieldIsRefusedBeforeSending() {
        // An email with nothing after the @ is refused and the form stays put.
        fillForm("Tan Ah Kow", "012 345 6789", "tan@", "Tan Towing");
        assertTrue(screen.currentFragment() instanceof SignUpFormFragment);
        assertNotNull(field(R.id.editTextEmail).getError());

        // A company name made only of a space counts as empty, so whitespace alone is not
        // accepted.
        fillForm("Tan Ah Kow", "012 345 6789", "tan@tow.test", " ");
        assertTrue(screen.currentFragment() instanceof SignUpFormFragment);
        assertNotNull(field(R.id.editTextCompanyName).getError());
        // Neither refused attempt reached the backend.
        assertEquals(0, TestBackend.start().enquiries().size());
    }
}
