/*
 * Keeps receiving fused location updates and sends the last location of each batch to
 * WebServiceUtils.uploadGpsData, together with the logged-in driver's vehicle and status. Clients
 * bind through LocalBinder. They call requestLocationUpdates to start the service and subscribe,
 * and removeLocationUpdates to unsubscribe and stop it. When the last client unbinds, updates are
 * still requested and no configuration change is in progress, the service promotes itself to the
 * foreground with an ongoing notification; a bind or rebind demotes it again. The
 * changingConfiguration flag, set in onConfigurationChanged and cleared on bind, decides which of
 * these applies.
 */
package com.garnelor.breakdownservicedriverapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.garnelor.breakdownservicedriverapp.activity.LaunchActivity;
import com.garnelor.breakdownservicedriverapp.model.Vehicle;
import com.garnelor.breakdownservicedriverapp.util.FormatUtils;

public class LocationUpdatesService extends Service {
    private static final String TAG = LocationUpdatesService.class.getSimpleName();
    private final IBinder binder = new LocalBinder();
    private LocationCallback locationCallback;
    /**
     * True between a configuration change and the next bind or rebind. onUnbind reads it so that a
     * client that unbinds only to rebind after a rotation does not push the service into the
     * foreground.
     */
    private boolean changingConfiguration = false;
    private FusedLocationProviderClient fusedLocationClient;
    private Handler handler;

    /**
     * Builds the ongoing foreground notification, whose text is the current driver status from
     * UserSession; tapping it opens LaunchActivity once and clears activities above it.
     */
    private Notification buildNotification() {
        // The current time truncated to int is the PendingIntent request code, so successive
        // notifications get different codes and do not reuse an earlier one-shot PendingIntent.
        int id = (int) System.currentTimeMillis();
        Intent resultIntent = new Intent(this, LaunchActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, resultIntent,
                PendingIntent.FLAG_ONE_SHOT);
        String status = UserSession.getInstance(this).getDriverStatus();

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this);
        builder
                .setContentTitle("CARPUT Pro")
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_notification)
                .setTicker("CARPUT Pro")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setContentText(status);

        // On Android O and later the notification is posted to the channel that onCreate registers
        // under the same ID; earlier versions have no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel_200");
        }
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A client bound to this service, so it should cease to be a foreground service.
        stopForeground(true);
        // A fresh bind discards any pending configuration-change state, so the next unbind is
        // judged anew.
        changingConfiguration = false;
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changingConfiguration = true;
    }

    @Override
    public void onCreate() {
        // Client and callback are created once per service instance. requestLocationUpdates and
        // removeLocationUpdates must pass this same callback object so that removal matches the
        // registration.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the most recent fix of each result is reported; earlier locations in the
                // same batch are dropped.
                LocationUpdatesService.this.reportLocation(locationResult.getLastLocation());
            }
        };

        // An Android handler thread internally operates on a looper.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // The handler runs on the background thread started above; onDestroy quits that thread's
        // looper.
        handler = new Handler(handlerThread.getLooper());

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel mChannel =
                    new NotificationChannel("channel_200", name, NotificationManager.IMPORTANCE_LOW);

            // Adds the channel to the NotificationManager.
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Queued messages are dropped before the looper quits, so nothing is left to run on the
        // background thread once the service is gone.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
    }

    @Override
    public void onRebind(Intent intent) {
        // A client re-bound to this service, so it should cease to be a foreground service.
        stopForeground(true);
        changingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started");
        // A null intent, or one without the extra, counts as not started from the notification.
        boolean startedFromNotification = intent != null && intent.hasExtra("com.garnelor.breakdownservicedriverapp.started_from_notification") ? intent.getBooleanExtra("com.garnelor.breakdownservicedriverapp.started_from_notification",
                false) : false;

        // We got here because the user decided to remove location updates from the notification.
        if (startedFromNotification) {
            removeLocationUpdates();
            // stopSelf runs here even when removeLocationUpdates failed with a SecurityException
            // and kept the requested flag set.
            stopSelf();
        }
        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // If this method is called due to a configuration change, we do nothing. Otherwise, we make this service a foreground service.
        if (!changingConfiguration && FormatUtils.isLocationUpdatesRequested(this)) {
            Log.i(TAG, "Starting foreground service");
            // The foreground ID 123456789 is the same ID that
            // MyFcmListenerService.cancelNotifications cancels.
            startForeground(123456789, buildNotification());
        }
        // Ensures onRebind() is called when a client re-binds.
        return true;
    }

    /**
     * Sets the requested flag before subscribing and starts the service with startService, so it
     * keeps running after clients unbind. If location permission is missing, the flag is reset to
     * false so that onUnbind will not go foreground. Results arrive on the looper of the calling
     * thread.
     */
    public void requestLocationUpdates(LocationRequest locationRequest) {
        Log.i(TAG, "Requesting location updates");
        FormatUtils.setLocationUpdatesRequested(this, true);
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        try {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            FormatUtils.setLocationUpdatesRequested(this, false);
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    /**
     * Unsubscribes the shared callback, clears the requested flag and stops the service. On
     * SecurityException the flag is set back to true, so a later unbind still promotes the service
     * to the foreground.
     */
    public void removeLocationUpdates() {
        Log.i(TAG, "Removing location updates");
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            FormatUtils.setLocationUpdatesRequested(this, false);
            stopSelf();
        } catch (SecurityException unlikely) {
            FormatUtils.setLocationUpdatesRequested(this, true);
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    /**
     * Uploads a fix only when a driver is logged in and a vehicle is selected; otherwise the fix
     * is dropped while updates keep arriving.
     */
    private void reportLocation(Location location) {
        UserSession userSession = UserSession.getInstance(this);
        if (!userSession.isLoggedIn()) { // we are not logged in, stop immediately
            return;
        }
        Vehicle vehicle = userSession.getSelectedVehicle();
        if (vehicle == null) { // no vehicle selected, so we stop reporting GPS location
            return;
        }

        // The fix's own timestamp, in milliseconds since the epoch, is sent as the GPS time rather
        // than the time of upload.
        long gpsTime = location.getTime();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        Log.d(TAG, location.getProvider() + ", " + location.getAccuracy() + ", " + location.getTime() + ", " + location.getLatitude() + ", " + location.getLongitude());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing phoneNumber preference is sent as an empty string.
        String driverPhoneNumber = prefs.getString("phoneNumber",
                "");
        WebServiceUtils.uploadGpsData(userSession.getDriverId(), vehicle.getVehicleID(),
                vehicle.getType(), latitude, longitude, gpsTime,
                userSession.getDriverStatus(), userSession.getActiveJobIndex(),
                driverPhoneNumber, LocationUpdatesService.this);
    }

    /**
     * Returned from onBind so that clients in the same process can call requestLocationUpdates and
     * removeLocationUpdates directly on the service instance.
     */
    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }
}
