/*
 * Tests phone number verification on VerifyPhoneNumberActivity against the test backend. A number
 * is typed and Verify is pressed. Numbers the backend lets through go straight to LoginActivity.
 * Other numbers get a six-digit SMS code, which the tests recover from log lines under the tag
 * PhoneAuthStandIn and type into the six PIN boxes. The main looper is idled by whole seconds to
 * drive the two-minute code countdown to expiry. The activity controller is paused, stopped and
 * resumed to check that results arriving while the screen is away are shown on return.
 */
package com.garnelor.breakdownservicedriverapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.activity.LoginActivity;
import com.garnelor.breakdownservicedriverapp.activity.VerifyPhoneNumberActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Phone verification, with the backend's bypass list and the phone-auth stand-in's SMS codes. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPhoneTest {
    /**
     * PIN box ids in code order: DIGITS[0] takes the code's first digit and DIGITS[5] its last.
     */
    private static final int[] DIGITS = {R.id.editTextNumber1, R.id.editTextNumber2, R.id.editTextNumber3,
            R.id.editTextNumber4, R.id.editTextNumber5, R.id.editTextNumber6};
    /**
     * Kept so tests can pause, stop, restart and resume the same activity instance.
     */
    private ActivityController<VerifyPhoneNumberActivity> controller;
    private VerifyPhoneNumberActivity screen;

    @Before
    public void setUp() {
        Phone.fresh();
        // Clearing the log means SMS lines from earlier tests can't be mistaken for this test's
        // codes.
        ShadowLog.clear();
        controller = Robolectric.buildActivity(VerifyPhoneNumberActivity.class).setup();
        screen = controller.get();
    }

    private void submitNumber(String number) {
        ((EditText) screen.findViewById(R.id.editTextPhoneNumber)).setText(number);
        screen.findViewById(R.id.buttonVerify).performClick();
    }

    /** Submits a number that is not on the bypass list and waits for the PIN screen; returns the SMS code. */
    private String codeFor(String number) {
        // Counting the existing SMS lines first makes the wait below require a new line, not one
        // left from an earlier send.
        int sent = ShadowLog.getLogsForTag("PhoneAuthStandIn").size();
        submitNumber(number);
        // Waits until both hold, so the returned code and the visible PIN screen belong to this
        // submission.
        TestBackend.await(() -> ShadowLog.getLogsForTag("PhoneAuthStandIn").size() > sent && pinShown());
        return lastSmsCode();
    }

    private boolean pinShown() {
        // Before any code is sent the PIN views don't exist and findViewById returns null, so a
        // missing button counts as not shown. Visibility is read from the button's parent, the PIN
        // layout.
        View check = screen.findViewById(R.id.btnCheckPin);
        return check != null && ((View) check.getParent()).getVisibility() == View.VISIBLE;
    }

    /**
     * Scans every line under the tag and keeps the last match, so it returns the most recent code,
     * or null if no code was ever sent.
     */
    private static String lastSmsCode() {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuthStandIn")) {
            // Captures exactly six digits between a colon-space and the fixed message text; other
            // lines under the tag don't match.
            Matcher m = Pattern.compile(": (\\d{6}) is your verification code").matcher(item.msg);
            if (m.find()) code = m.group(1);
        }
        return code;
    }

    /** Types the code's digits, the first digit last. */
    private void typePin(String code) {
        // i runs from 1 to 6 and d = i % 6 gives 1, 2, 3, 4, 5 and then 0. For code 123456, boxes
        // two to six get 2 to 6 and box one gets 1 last.
        for (int i = 1; i <= 6; i++) {
            int d = i % 6;
            ((EditText) screen.findViewById(DIGITS[d])).setText(code.substring(d, d + 1));
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void invalidNumberIsRefusedWithItsMessage() {
        // With too few digits, a toast is shown, the PIN views are never created and no activity
        // starts.
        submitNumber("12 34");
        assertEquals("Please input mobile number", ShadowToast.getTextOfLatestToast());
        assertNull(screen.findViewById(R.id.btnCheckPin));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void numberOnTheBypassListGoesStraightToLogin() {
        // This number is on the backend's bypass list, so no code is sent.
        submitNumber("012 345 6789");
        TestBackend.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Phone.started(screen, LoginActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
        assertTrue(prefs.getBoolean("phoneVerified", false));
        // The number is stored with +60 and a space in place of the leading 0.
        assertEquals("+60 123456789", prefs.getString("phoneNumber", null));
        // No SMS line was logged for the bypassed number.
        assertNull(lastSmsCode());
    }

    @Test
    public void otherNumberGetsACodeAndTheRightCodeVerifies() {
        String code = codeFor("19 876 5432");
        // The description shows (+60) followed by the digits without the leading 0 or spaces.
        assertEquals("Enter the 6-digit code sent to (+60)198765432", text(R.id.textViewVerifyNumberDesc));
        // The countdown starts at 2:00, and two seconds into it either 1:57 or 1:58 is accepted,
        // so the test doesn't depend on exactly when ticks land.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(text(R.id.textViewCountdown), text(R.id.textViewCountdown).matches("1:5[78]"));

        // Because the first box is filled last, this checks that the button enables on the sixth
        // digit whichever box receives it.
        typePin(code);
        assertTrue("the check button is enabled whichever digit comes last", screen.findViewById(R.id.btnCheckPin).isEnabled());
        screen.findViewById(R.id.btnCheckPin).performClick();
        TestBackend.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("Phone number verified.", ShadowToast.getTextOfLatestToast());
        Phone.started(screen, LoginActivity.class);
        // The verified number is saved in the same spaced +60 form that the bypass path stores.
        assertEquals("+60 198765432", PreferenceManager.getDefaultSharedPreferences(Phone.app()).getString("phoneNumber", null));
    }

    @Test
    public void numberCheckedWhileTheAppIsLeftGetsItsCodeOnReturn() {
        submitNumber("19 876 5432");
        // The verify request is still in flight while the activity is stopped.
        controller.pause().stop();
        // Lets the backend reply arrive while the screen is stopped.
        TestBackend.settle();
        controller.restart().resume();
        // On resume, the pending result must still bring up the PIN screen.
        TestBackend.await(this::pinShown);
    }

    @Test
    public void codeResentWhileTheAppIsLeftShowsItsCountdownOnReturn() {
        codeFor("19 876 5432");
        ViewSwitcher footer = (ViewSwitcher) screen.findViewById(R.id.viewSwitcher);
        // Idling 121 seconds runs the two-minute countdown out, so resend becomes available.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        screen.findViewById(R.id.btnResendCode).performClick();
        controller.pause().stop();
        // Runs whatever the resend posted while the screen is stopped.
        ShadowLooper.idleMainLooper();
        controller.restart().resume();
        // Child 0 is the running countdown and child 1 the expired state (as the next test shows),
        // so the resend started while away must be reflected on return.
        assertEquals(0, footer.getDisplayedChild());
    }

    @Test
    public void wrongCodeShowsTheInvalidCodeDialogAndRedFields() {
        String code = codeFor("19 876 5432");
        // Any code other than the real one; 111111 is used only when the real code happens to be
        // 000000.
        typePin(code.equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.btnCheckPin).performClick();
        // The error dialog is a DialogFragment shown asynchronously, so it is awaited and then
        // looked up by its tag.
        TestBackend.await(() -> screen.getSupportFragmentManager().findFragmentByTag("VerifyPhoneErrorDialog") != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("VerifyPhoneErrorDialog");
        assertEquals("Invalid verification code", ((TextView) dialog.getDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The first PIN box gets the red-bordered background.
        assertEquals(R.drawable.frame_white_border_red,
                shadowOf(screen.findViewById(R.id.editTextNumber1).getBackground()).getCreatedFromResId());
        // The boxes stay editable and the screen stays open, so the user can try again.
        assertTrue(screen.findViewById(R.id.editTextNumber6).isFocusable());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void expiredCodeCanBeResentOrCancelledAndTheNumberEdited() {
        codeFor("19 876 5432");
        ViewSwitcher footer = (ViewSwitcher) screen.findViewById(R.id.viewSwitcher);
        // Past the two-minute window the footer switches to the expired state and the description
        // text changes.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        assertEquals(1, footer.getDisplayedChild());
        assertEquals(screen.getString(R.string.label_verification_code_expired_desc), text(R.id.textViewVerifyNumberDesc));

        screen.findViewById(R.id.btnResendCode).performClick();
        TestBackend.await(() -> footer.getDisplayedChild() == 0);
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthStandIn");
        // One SMS came from codeFor and one from the resend.
        assertEquals(2, sms.size());
        // The SMS is addressed to the number with no spaces after +60.
        assertTrue(sms.get(1).msg.startsWith("SMS to +60198765432"));

        screen.findViewById(R.id.textViewEditNumber).performClick();
        // The footer sits inside the PIN layout. Editing the number hides that layout but keeps
        // its space (INVISIBLE, not GONE).
        View pinLayout = (View) footer.getParent();
        assertEquals(View.INVISIBLE, pinLayout.getVisibility());
        assertTrue(screen.findViewById(R.id.editTextPhoneNumber).isFocusable());

        // the same number again while its code is live: the PIN screen comes back, no new SMS, no spinner left
        submitNumber("19 876 5432");
        TestBackend.await(this::pinShown);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBarLoading).getVisibility());
        assertEquals(2, ShadowLog.getLogsForTag("PhoneAuthStandIn").size());
        screen.findViewById(R.id.textViewEditNumber).performClick();

        // A different number needs a fresh code, so codeFor waits for a third SMS line.
        codeFor("11 2233 4455");
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        // Cancelling after expiry hides the PIN layout and returns to number entry with Verify
        // usable again.
        screen.findViewById(R.id.btnCancelResend).performClick();
        assertEquals(View.INVISIBLE, pinLayout.getVisibility());
        assertTrue(screen.findViewById(R.id.buttonVerify).isEnabled());
    }
}
