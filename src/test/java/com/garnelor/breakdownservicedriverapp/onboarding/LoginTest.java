/*
 * Drives LoginActivity, either through TestPhone.login or by hand, and checks where it goes next,
 * what UserSession stores and which error the user sees. The number of vehicles decides the route:
 * with several, the driver goes to vehicle selection with none chosen; with one, it is selected
 * and the driver goes to the main screen; with none, the driver still reaches the main screen. A
 * refused login shows a dialog with the backend's text, and an unreachable backend shows a toast.
 * The remaining tests cover an answer that arrives while the screen is stopped, and the
 * remember-me checkbox.
 */
package com.garnelor.breakdownservicedriverapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.activity.LoginActivity;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.activity.SelectVehicleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Logging in on LoginActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        Phone.fresh();
    }

    @Test
    public void driverWithSeveralVehiclesChoosesOneAndTheSessionIsSaved() {
        Phone.started(TestPhone.login("mei@driver.test", "tow2024"), SelectVehicleActivity.class);
        // loadSession is called before the checks, so they read the session as loaded back rather
        // than only what the singleton already held.
        UserSession.loadSession(Phone.app());
        UserSession session = UserSession.getInstance(Phone.app());
        assertTrue(session.isLoggedIn());
        assertEquals(32, session.getDriverId());
        assertEquals(2, session.getVehicles().size());
        // No vehicle is selected yet; the choice is left to SelectVehicleActivity.
        assertEquals(null, session.getSelectedVehicle());
    }

    @Test
    public void driverWithOneVehicleHasItSelectedAndGoesToMain() {
        Phone.started(TestPhone.login("ali@driver.test", "secret123"), MainActivity.class);
        UserSession.loadSession(Phone.app());
        assertEquals("WXY 1234", UserSession.getInstance(Phone.app()).getSelectedVehicle().getVehicleID());
    }

    @Test
    public void driverWithNoVehicleGoesToMainWithNoneSelected() {
        // isShown requires the main screen's container to be visible, even for a driver with no
        // vehicle.
        assertTrue(TestPhone.mainScreen("raj@driver.test", "novan1").get().findViewById(R.id.container).isShown());
        UserSession.loadSession(Phone.app());
        assertTrue(UserSession.getInstance(Phone.app()).isLoggedIn());
        assertEquals(null, UserSession.getInstance(Phone.app()).getSelectedVehicle());
    }

    @Test
    public void answerThatArrivesWhileTheAppIsLeftIsAppliedOnReturn() {
        // Built by hand instead of through TestPhone.login, so the activity can be paused and
        // stopped while the login request is still outstanding.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) c.get().findViewById(R.id.editTextUsername)).setText("ali@driver.test");
        ((EditText) c.get().findViewById(R.id.editTextPassword)).setText("secret123");
        c.get().findViewById(R.id.buttonLogin).performClick();
        c.pause().stop();
        // settle lets the login answer arrive while the activity is stopped; the move to
        // MainActivity must still take place once the activity restarts and resumes.
        TestBackend.settle();
        c.restart().resume();
        Phone.started(c.get(), MainActivity.class);
    }

    @Test
    public void refusedLoginShowsLoginErrorWithTheBackendsDescription() {
        LoginActivity login = TestPhone.login("ali@driver.test", "wrong");
        // The error dialog appears only once the backend's refusal comes back, so it is awaited by
        // its tag.
        TestBackend.await(() -> login.getSupportFragmentManager().findFragmentByTag("Login Error") != null);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("Login Error");
        assertEquals("Login Error", ((TextView) dialog.getDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog's message is the description the backend returned for the refused login.
        assertEquals("Invalid e-mail or password.", ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
        // The login form stays visible after the refusal.
        assertEquals(View.VISIBLE, login.findViewById(R.id.containerLogin).getVisibility());
        assertEquals(false, UserSession.getInstance(Phone.app()).isLoggedIn());
    }

    @Test
    public void networkFailureShowsLoginFailed() throws Exception {
        // The current backend address is saved so the finally block can restore it for later
        // tests.
        String backend = System.getProperty("roadservice.backend");
        System.setProperty("roadservice.backend", "http://127.0.0.1:9"); // nothing listens there
        // The cached breakdownService is set to null so that the changed address can take effect,
        // and it is set to null again in finally after the address is restored.
        setBreakdownService(null);
        try {
            LoginActivity login = TestPhone.login("ali@driver.test", "secret123");
            // Checked with no await: the failure toast must already be showing when
            // TestPhone.login returns.
            assertEquals("Login failed.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, login.findViewById(R.id.containerLogin).getVisibility());
        } finally {
            System.setProperty("roadservice.backend", backend);
            setBreakdownService(null);
        }
    }

    /**
     * Writes WebServiceUtils' private static breakdownService field by reflection; passing null
     * discards the cached instance.
     */
    private static void setBreakdownService(Object service) throws ReflectiveOperationException {
        Field f = WebServiceUtils.class.getDeclaredField("breakdownService");
        f.setAccessible(true);
        f.set(null, service);
    }

    @Test
    public void rememberMeKeepsTheFieldsAndOffForgetsThePassword() {
        // A first login, refused but with the checkbox left as it starts, saves both fields, and
        // the next screen shows them.
        TestPhone.login("ali@driver.test", "wrong");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("ali@driver.test", ((EditText) again.findViewById(R.id.editTextUsername)).getText().toString());
        assertEquals("wrong", ((EditText) again.findViewById(R.id.editTextPassword)).getText().toString());

        ((CheckBox) again.findViewById(R.id.checkBox)).setChecked(false);
        // Logging in again with remember-me unchecked is what stores the new choice.
        again.findViewById(R.id.buttonLogin).performClick();
        // Waits for the progress bar to go, so this login has finished before a third screen reads
        // the saved fields.
        TestBackend.await(() -> again.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("ali@driver.test", ((EditText) third.findViewById(R.id.editTextUsername)).getText().toString());
        // With remember-me off, the e-mail is kept, the password is cleared and the box stays
        // unchecked.
        assertEquals("", ((EditText) third.findViewById(R.id.editTextPassword)).getText().toString());
        assertEquals(false, ((CheckBox) third.findViewById(R.id.checkBox)).isChecked());
    }
}
