package com.garnelor.breakdownservicedriverapp.jobs;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.garnelor.breakdownservicedriverapp.LocationUpdatesService;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.activity.LoginActivity;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.fragment.JobFragment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Gets to MainActivity's job screen as the app does: LoginActivity with e-mail and password, then the activity it starts. */
final class JobsApp {

    private JobsApp() {}

    static ActivityController<MainActivity> login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        TestBackend.await(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // the host binds MainActivity to the location service: it hands over the service's binder
        Intent bind = new Intent(login, LocationUpdatesService.class);
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class, bind).create().get();
        Shadows.shadowOf(login.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(login, LocationUpdatesService.class), service.onBind(bind));
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    static JobFragment jobFragment(MainActivity activity) {
        return (JobFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
