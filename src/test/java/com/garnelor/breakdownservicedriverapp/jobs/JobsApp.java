package com.garnelor.breakdownservicedriverapp.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.activity.LoginActivity;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.fragment.JobFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Gets to MainActivity's job screen as the app does: LoginActivity with e-mail and password, then the activity it starts. */
final class JobsApp {

    private JobsApp() {}

    static ActivityController<MainActivity> login(String email, String password) {
        Intent next = TestPhone.login(email, password);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        TestPhone.bindableLocationService();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    static JobFragment jobFragment(MainActivity activity) {
        return (JobFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
