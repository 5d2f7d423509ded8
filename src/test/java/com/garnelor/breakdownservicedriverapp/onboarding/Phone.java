package com.garnelor.breakdownservicedriverapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The onboarding tests' phone: fresh backend and no session; what a screen starts next; logging in on LoginActivity. */
final class Phone {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void fresh() {
        TestBackend.reset();
        UserSession.clearSession(app());
    }

    /** The activity the screen started, which must be of the given class. */
    static Intent started(Activity activity, Class<? extends Activity> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** Types e-mail and password into LoginActivity and taps Login; returns the screen once the backend has answered. */
    static LoginActivity login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        TestBackend.await(() -> login.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE
                || shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }
}
