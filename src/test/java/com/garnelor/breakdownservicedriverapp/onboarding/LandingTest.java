/*
 * Builds LandingActivity and LaunchActivity directly and, through Phone.started, checks which
 * screen each one starts next. Sign-in goes through LaunchActivity, which sends an unverified
 * phone to verification and a verified one to login. Join Us opens sign-up with an extra saying it
 * came from the landing screen. A driver who is already logged in goes to the main screen or, for
 * an account with several vehicles and none chosen, to vehicle selection.
 */
package com.garnelor.breakdownservicedriverapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.activity.LandingActivity;
import com.garnelor.breakdownservicedriverapp.activity.LaunchActivity;
import com.garnelor.breakdownservicedriverapp.activity.LoginActivity;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.activity.SelectVehicleActivity;
import com.garnelor.breakdownservicedriverapp.activity.SignUpActivity;
import com.garnelor.breakdownservicedriverapp.activity.VerifyPhoneNumberActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The landing screen and LaunchActivity's routing. */
@RunWith(RobolectricTestRunner.class)
public class LandingTest {

    @Before
    public void setUp() {
        // Phone.fresh clears the backend and the session but, unlike Host.prepare, does not mark
        // the phone verified, and the first test relies on that.
        Phone.fresh();
    }

    private static LandingActivity landing() {
        // setup() takes the activity through create, start and resume, so its views and click
        // handlers are ready.
        return Robolectric.buildActivity(LandingActivity.class).setup().get();
    }

    @Test
    public void signInGoesThroughLaunchToPhoneVerificationThenToLoginOnceVerified() {
        LandingActivity landing = landing();
        assertEquals("Version 1.7.1", ((TextView) landing.findViewById(R.id.textViewVersionName)).getText().toString());

        landing.findViewById(R.id.buttonSignIn).performClick();
        Intent launch = Phone.started(landing, LaunchActivity.class);
        assertTrue(landing.isFinishing());
        // The Intent the landing screen started is replayed into LaunchActivity; with no verified
        // phone it routes to verification and finishes.
        LaunchActivity unverified = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        Phone.started(unverified, VerifyPhoneNumberActivity.class);
        assertTrue(unverified.isFinishing());

        // Once the flag is committed, a second LaunchActivity built from the same Intent goes to
        // login instead.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("phoneVerified", true).commit();
        Phone.started(Robolectric.buildActivity(LaunchActivity.class, launch).setup().get(), LoginActivity.class);
    }

    @Test
    public void joinUsOpensSignUpMarkedAsComingFromLanding() {
        LandingActivity landing = landing();
        landing.findViewById(R.id.buttonJoinUs).performClick();
        assertTrue(Phone.started(landing, SignUpActivity.class).getBooleanExtra("IsFromLandingActivity", false));
    }

    @Test
    public void loggedInDriverGoesOnToMainOrToTheVehicleChoice() {
        // The session that TestPhone.login leaves behind makes the landing screen start
        // MainActivity for the one-vehicle account.
        TestPhone.login("ali@driver.test", "secret123");
        Phone.started(landing(), MainActivity.class);

        // Reset between the two accounts, so the first account's session cannot decide the second
        // route.
        Phone.fresh();
        TestPhone.login("mei@driver.test", "tow2024");
        Phone.started(landing(), SelectVehicleActivity.class);
        // LaunchActivity built with no Intent routes this account to vehicle selection as well.
        Phone.started(Robolectric.buildActivity(LaunchActivity.class).setup().get(), SelectVehicleActivity.class);
    }
}
