/*
 * Opens an idle main screen, taps the mechanic picture and answers the gallery chooser through
 * TestPhone.pickFromGallery, then follows the upload to the backend. A successful upload must make
 * the session's profile picture equal to the one the backend now records, and that name must
 * resolve to a stored file. A refused upload, forced by revoking the fleet API key, must show the
 * failure toast and leave the session's picture unchanged.
 */
package com.garnelor.breakdownservicedriverapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The profile picture, picked from the gallery and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {
    private BackendServer server;

    @Before
    public void setUp() {
        Host.prepare();
        server = TestBackend.start();
    }

    /** Taps the picture on the job screen and picks a picture in the gallery (request 234). */
    private static void pickPicture(MainActivity main) {
        // pickFromGallery returns the chooser the tap started, so its action and request code can
        // be checked.
        ShadowActivity.IntentForResult chooser = TestPhone.pickFromGallery(main, main.currentFragment().getView().findViewById(R.id.imageViewMechanic), 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(234, chooser.requestCode);
    }

    @Test
    public void pickedPictureIsUploadedAndBecomesTheProfilePicture() {
        MainActivity main = Host.idleMainScreen().get();

        pickPicture(main);
        // The toast signals that the upload's answer has been handled, so the session is read only
        // after the toast appears.
        TestBackend.await(() -> "Photo uploaded".equals(ShadowToast.getTextOfLatestToast()));
        String picture = UserSession.getInstance(main).getInfo().getProfilePicture();
        // The session and the backend's driver record must name the same picture, and the next
        // line checks that the backend holds a file under that name.
        assertEquals(server.driver("ali@driver.test").getAsJsonObject("Info").get("ProfilePicture").getAsString(), picture);
        assertNotNull(server.file(picture));
    }

    @Test
    public void aRefusedUploadShowsItsMessageAndKeepsThePicture() {
        MainActivity main = Host.idleMainScreen().get();
        // Read before the key is revoked, so the test can show that the failed upload leaves this
        // value in place.
        String before = UserSession.getInstance(main).getInfo().getProfilePicture();
        server.state().getAsJsonObject("apiKeys").addProperty("fleet", "revoked");

        pickPicture(main);
        TestBackend.await(() -> "Photo upload failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, UserSession.getInstance(main).getInfo().getProfilePicture());
    }
}
