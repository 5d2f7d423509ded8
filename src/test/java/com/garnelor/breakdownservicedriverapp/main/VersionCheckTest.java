/*
 * Sets the minimum and latest versions on the backend before the main screen opens, then checks
 * which dialog, found by tag, the check on resume shows. A minimum above the app's version gives
 * the non-cancelable forceUpgrade dialog; its positive button opens the app's store page, and the
 * dialog comes back after every pause and resume. A minimum below the app's version with a newer
 * latest gives optionalUpgrade; once declined, it does not come back on the next resume.
 */
package com.garnelor.breakdownservicedriverapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The version check on every resume against /version_driver.json (the app is versionCode 38). */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Before
    public void setUp() {
        Host.prepare();
    }

    private static DialogFragment dialog(MainActivity main, String tag) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void belowTheMinimumShowsTheForcedDialogOnEveryResume() {
        // Minimum 39 and latest 40 are both above the app's version code, so the upgrade is
        // forced.
        TestBackend.start().setVersion("39", "40");
        ActivityController<MainActivity> controller = Host.idleMainScreen();
        MainActivity main = controller.get();
        TestBackend.await(() -> dialog(main, "forceUpgrade") != null);
        DialogFragment forced = dialog(main, "forceUpgrade");
        assertFalse(forced.isCancelable());
        // The latest version from the same answer, 40, is kept on the activity.
        assertEquals(40, main.getLatestAppVersion());

        ((AlertDialog) forced.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button must start a view of the app's own package in the store.
        assertEquals("market://details?id=com.garnelor.breakdownservicedriverapp",
                shadowOf(main).getNextStartedActivity().getDataString());
        // back from the store, still too old: asked again
        controller.pause().resume();
        // Awaited again rather than asserted at once, because the check on resume goes back to the
        // backend before the dialog can reappear.
        TestBackend.await(() -> dialog(main, "forceUpgrade") != null);
    }

    @Test
    public void aNewerLatestIsOfferedOnceAndStored() {
        TestBackend.start().setVersion("30", "40");
        ActivityController<MainActivity> controller = TestPhone.mainScreen("ali@driver.test", "secret123");
        MainActivity main = controller.get();
        TestBackend.await(() -> dialog(main, "optionalUpgrade") != null);
        assertNull(dialog(main, "forceUpgrade"));
        assertEquals(40, main.getLatestAppVersion());
        ((AlertDialog) dialog(main, "optionalUpgrade").getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestBackend.await(() -> dialog(main, "optionalUpgrade") == null);

        controller.pause().resume();
        // A dialog that never appears cannot be awaited, so the test waits a fixed 1.5 seconds for
        // any answer to land and then checks that none came.
        long until = System.currentTimeMillis() + 1500;
        TestBackend.await(() -> System.currentTimeMillis() > until);
        assertNull(dialog(main, "optionalUpgrade"));
    }
}
