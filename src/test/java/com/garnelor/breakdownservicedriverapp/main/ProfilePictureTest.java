package com.garnelor.breakdownservicedriverapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import backend.BackendServer;

/** J14: the profile picture, picked from the gallery and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGOQizqBFTEMLQkAGBlQATpZBa0AAAAASUVORK5CYII=");
    private BackendServer server;

    @Before
    public void setUp() {
        Host.prepare();
        server = TestBackend.start();
        // the phone has a gallery holding one picture, and the app may use the camera and storage
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        shadowOf(Host.app().getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://com.example.gallery/1"), () -> new ByteArrayInputStream(PNG));
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the roots of the first run's folders in a static cache; each run here has its own folders
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Taps the picture on the job screen and picks the gallery's picture in the chooser (request 234). */
    private static void pickPicture(MainActivity main) {
        main.currentFragment().getView().findViewById(R.id.imageViewMechanic).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/1")));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickedPictureIsUploadedAndBecomesTheProfilePicture() {
        MainActivity main = Host.idleMainScreen().get();

        pickPicture(main);
        TestBackend.await(() -> "Photo uploaded".equals(ShadowToast.getTextOfLatestToast()));
        String picture = UserSession.getInstance(main).getInfo().getProfilePicture();
        assertEquals(server.driver("ali@driver.test").getAsJsonObject("Info").get("ProfilePicture").getAsString(), picture);
        assertNotNull(server.file(picture));
    }

    @Test
    public void aRefusedUploadShowsItsMessageAndKeepsThePicture() {
        MainActivity main = Host.idleMainScreen().get();
        String before = UserSession.getInstance(main).getInfo().getProfilePicture();
        server.state().getAsJsonObject("apiKeys").addProperty("fleet", "revoked");

        pickPicture(main);
        TestBackend.await(() -> "Photo upload failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, UserSession.getInstance(main).getInfo().getProfilePicture());
    }
}
