package com.garnelor.breakdownservicedriverapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.garnelor.breakdownservicedriverapp.activity.LoginActivity;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.activity.SelectVehicleActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

/**
 * What the screen tests share, done as the driver and the phone do it: logging in, the main screen with the host's
 * location-service bind, a push, a gallery pick and a GPS fix.
 */
public final class TestPhone {

    private TestPhone() {}

    /** Types e-mail and password into LoginActivity and taps Login; returns the screen once the backend has answered. */
    public static LoginActivity login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        TestBackend.await(() -> login.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
                || shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /**
     * Logs in (choosing the first vehicle when asked) and opens the MainActivity that starts, bound to the location
     * service; waits until the job screen has set the driver's status.
     */
    public static ActivityController<MainActivity> mainScreen(String email, String password) {
        Intent next = shadowOf(login(email, password)).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(SelectVehicleActivity.class.getName())) {
            SelectVehicleActivity select = Robolectric.buildActivity(SelectVehicleActivity.class, next).setup().get();
            ((ViewGroup) select.findViewById(R.id.layoutVehicleList)).getChildAt(0).performClick();
            next = shadowOf(select).getNextStartedActivity();
        }
        bindableLocationService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        TestBackend.await(() -> !main.get().isJobHistoryReloadNeeded());
        return main;
    }

    /** The host creates LocationUpdatesService when MainActivity binds it and hands over its binder; returns the service. */
    public static LocationUpdatesService bindableLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        LocationUpdatesService service = Robolectric.setupService(LocationUpdatesService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), service.onBind(new Intent()));
        return service;
    }

    /** Hands a push with these keys and values to MyFcmListenerService as the host does. */
    public static void push(String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "backend");
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(bundle));
        ShadowLooper.idleMainLooper(); // LocalBroadcastManager delivers on the main looper
    }

    /**
     * Taps the view that opens the image chooser (its camera choice goes through the app's FileProvider) and picks
     * pictures in the phone's gallery app, which hands them back as its content Uris: one as the result's data,
     * several as its ClipData. Returns the chooser the app started, with its request code.
     */
    public static ShadowActivity.IntentForResult pickFromGallery(Activity activity, View opener, int pictures) {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the roots of the first run's folders in a static cache; each run here has its own folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();

        opener.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent result = new Intent();
        for (int i = 0; i < pictures; i++) {
            Uri uri = Uri.parse("content://com.example.gallery/" + i);
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
            if (pictures == 1) result.setData(uri);
            else if (i == 0) result.setClipData(ClipData.newRawUri("", uri));
            else result.getClipData().addItem(new ClipData.Item(uri));
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        return chooser;
    }

    /** A GPS fix from the phone's LocationManager, then five minutes on the clock, past the app's fastest interval. */
    public static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        SystemClock.sleep(Duration.ofMinutes(5).toMillis());
    }
}
