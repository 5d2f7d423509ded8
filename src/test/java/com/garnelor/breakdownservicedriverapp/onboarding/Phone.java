package com.garnelor.breakdownservicedriverapp.onboarding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.UserSession;

import org.robolectric.RuntimeEnvironment;

/** The onboarding tests' phone: fresh backend and no session; what a screen starts next. */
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
}
