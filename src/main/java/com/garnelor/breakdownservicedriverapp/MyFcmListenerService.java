/*
 * Receives Firebase Cloud Messaging data messages for the driver app. Freshchat pushes go to the
 * Freshchat SDK; the rest are routed by their messageType field to one of four handlers. Every
 * handler ignores the message unless a driver is logged in. All but the to-be-accepted handler
 * also drop messages whose manjalinkId differs from the session user ID; that handler requires
 * driver status ONLINE instead. Messages that pass are mostly rebroadcast inside the app as a
 * local "JobUpdate" Intent, and some statuses also raise a notification with a custom sound that
 * opens LaunchActivity. A new token triggers re-registration through RegistrationIntentService.
 */
package com.garnelor.breakdownservicedriverapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garnelor.breakdownservicedriverapp.activity.LaunchActivity;
import com.garnelor.breakdownservicedriverapp.model.LoginResponse;
import com.garnelor.breakdownservicedriverapp.webservice.DriverAccountWebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyFcmListenerService extends FirebaseMessagingService {
    /**
     * Handles plain job status messages. After the login and user checks, a null jobStatus ends
     * processing with no broadcast. A rejection by an admin or by the customer sets the driver
     * back to ONLINE before the broadcast is sent.
     */
    private void handleJobMessage(Bundle data) {
        // manjalinkId is present here because onMessageReceived only dispatches messages that
        // carry it.
        int manjalinkId = Integer.parseInt(data.getString("manjalinkId"));
        int jobId = Integer.parseInt(data.getString("jobId"));
        String jobStatus = data.getString("jobStatus");
        String message = data.getString("message");
        UserSession userSession = UserSession.getInstance(this);
        if (!userSession.isLoggedIn()) {
            Log.d("MyGcmListenerService",
                    "Not currently logged in, ignoring");
            return;
        }
        // IDs are compared as integers, so a session ID of "042" matches a manjalinkId of "42".
        int currentUserId = Integer.parseInt(userSession.getInfo().getUserID());
        if (currentUserId != manjalinkId) {
            Log.d("MyGcmListenerService",
                    "GCM message not for current user, ignoring");
            return;
        }

        Log.d("MyGcmListenerService",
                "GCM message: Manjalink ID: " + manjalinkId + ", Job ID: " + jobId + ", job status: " + jobStatus);

        if (jobStatus == null) {
            return;
        }

        if (jobStatus.equals("REJECT_SYS_ADMIN") || jobStatus.equals("REJECT_CUSTOMER")) {
            userSession.setDriverStatus("ONLINE");
        }

        Intent intent = new Intent("JobUpdate");
        intent.putExtra("manjalinkId", manjalinkId);
        intent.putExtra("jobId", jobId);
        intent.putExtra("jobStatus", jobStatus);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Only ASSIGNED and the two rejection statuses raise a notification; every other status is
        // only broadcast.
        if (jobStatus.equals("ASSIGNED")) {
            showNotification("CARPUT Job Update", "You have a new job");
        } else if (jobStatus.equals("REJECT_SYS_ADMIN") || jobStatus.equals("REJECT_CUSTOMER")) {
            String notificationMessage;
            // Example: message "Vehicle unavailable" gives "Your current job has been
            // cancelled\nReason: Vehicle unavailable"; a null or empty message leaves out the
            // reason line.
            if (message != null && message.length() > 0) {
                notificationMessage = "Your current job has been cancelled\nReason: " + message;
            } else {
                notificationMessage = "Your current job has been cancelled";
            }

            showNotification("CARPUT Job Update", notificationMessage);
        }
    }

    /**
     * Handles scheduledJob messages with the same login and user checks, then broadcasts the job
     * fields, the scheduling flags and the raw timestamp string. Each flag goes through
     * Boolean.parseBoolean, so only a case-insensitive "true" yields true, and a missing key
     * defaults to false.
     */
    private void handleScheduledJobMessage(Bundle data) {
        int manjalinkId = Integer.parseInt(data.getString("manjalinkId"));
        int jobId = Integer.parseInt(data.getString("jobId"));
        String jobStatus = data.getString("jobStatus");
        String message = data.getString("message");
        String scheduledTimestampString = data.getString("scheduled_timestamp");
        String messageType = data.getString("messageType");
        boolean scheduledActivated = Boolean.parseBoolean(data.getString("scheduledActivated", "false"));
        // The payload key onScheduledActivatedChanged is forwarded under the extra name
        // scheduledActivatedOnChanged.
        boolean scheduledActivatedOnChanged = Boolean.parseBoolean(data.getString("onScheduledActivatedChanged", "false"));
        boolean doEarlier = Boolean.parseBoolean(data.getString("doEarlier", "false"));
        UserSession userSession = UserSession.getInstance(this);
        if (!userSession.isLoggedIn()) {
            Log.d("MyGcmListenerService", "Not currently logged in, ignoring");
            return;
        }
        int currentUserId = Integer.parseInt(userSession.getInfo().getUserID());
        if (currentUserId != manjalinkId) {
            Log.d("MyGcmListenerService", "GCM message not for current user, ignoring");
            return;
        }

        if (jobStatus == null) return;
        Log.d("MyGcmListenerService", "GCM message: Manjalink ID: " + manjalinkId + ", Job ID: " + jobId + ", job status: " + jobStatus);

        Intent intent = new Intent("JobUpdate");
        intent.putExtra("manjalinkId", manjalinkId);
        intent.putExtra("jobId", jobId);
        intent.putExtra("jobStatus", jobStatus);
        intent.putExtra("message", message);
        intent.putExtra("scheduled_timestamp", scheduledTimestampString);
        intent.putExtra("scheduledActivated", scheduledActivated);
        intent.putExtra("scheduledActivatedOnChanged", scheduledActivatedOnChanged);
        intent.putExtra("doEarlier", doEarlier);
        intent.putExtra("messageType", messageType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (jobStatus.equals("REJECT_SYS_ADMIN") || jobStatus.equals("REJECT_CUSTOMER")) {
            showNotification("CARPUT Job Update", "Scheduled job has been cancelled");
        } else if (jobStatus.equals("SCHEDULED") && !scheduledActivatedOnChanged) {
            // Server timestamps are parsed in the device's default time zone. A time of 14:05:00
            // is shown as "2:05 PM" followed by the date in dd/MM/yyyy, with a leading "<= " when
            // doEarlier is true.
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            SimpleDateFormat scheduledFormat = new SimpleDateFormat("h:mm aa (dd/MM/yyyy)", Locale.ENGLISH);
            SimpleDateFormat doEarlierFormat = new SimpleDateFormat("'<=' h:mm aa (dd/MM/yyyy)", Locale.ENGLISH);
            Date scheduledTimestamp = new Date();

            // If the timestamp is missing or cannot be parsed, the notification text ends at
            // "scheduled at " with no time.
            String timestampString = "";
            if (scheduledTimestampString != null) {
                try {
                    scheduledTimestamp = serverFormat.parse(scheduledTimestampString);
                    if (doEarlier) {
                        timestampString = doEarlierFormat.format(scheduledTimestamp);
                    } else {
                        timestampString = scheduledFormat.format(scheduledTimestamp);
                    }
                } catch (ParseException e) {
                    timestampString = "";
                }
            }
            showNotification("CARPUT Job Update", "Your job has been scheduled at " + timestampString);
        }
    }

    /**
     * Handles viewToBeAcceptedJob messages. Unlike the other handlers, it does not compare
     * manjalinkId with the session user; it requires driver status ONLINE and fills the
     * broadcast's manjalinkId from the session user ID. Only TO_BE_ACCEPTED raises a notification,
     * and its tap opens LaunchActivity with that job ID.
     */
    private void handleToBeAcceptedJobMessage(Bundle data) {
        int jobId = Integer.parseInt(data.getString("jobId"));
        String jobStatus = data.getString("jobStatus");
        String message = data.getString("message");
        String scheduledTimestampString = data.getString("scheduled_timestamp");
        String messageType = data.getString("messageType");
        boolean scheduledActivated = Boolean.parseBoolean(data.getString("scheduledActivated", "false"));
        boolean scheduledActivatedOnChanged = Boolean.parseBoolean(data.getString("onScheduledActivatedChanged", "false"));
        boolean doEarlier = Boolean.parseBoolean(data.getString("doEarlier", "false"));

        UserSession userSession = UserSession.getInstance(this);
        if (!userSession.isLoggedIn()) {
            Log.d("MyGcmListenerService",
                    "Not currently logged in, ignoring");
            return;
        }

        if (!userSession.getDriverStatus().equals("ONLINE")) {
            Log.d("MyGcmListenerService",
                    "Not currently online, ignoring");
            return;
        }

        if (jobStatus == null) {
            return;
        }

        Log.d("MyGcmListenerService",
                "GCM message " + "Job ID: " + jobId + ", job status: " + jobStatus);


        Intent intent = new Intent("JobUpdate");
        intent.putExtra("manjalinkId", Integer.parseInt(userSession.getInfo().getUserID()));
        intent.putExtra("jobId", jobId);
        intent.putExtra("jobStatus", jobStatus);
        intent.putExtra("message", message);
        intent.putExtra("scheduled_timestamp", scheduledTimestampString);
        intent.putExtra("scheduledActivated", scheduledActivated);
        intent.putExtra("scheduledActivatedOnChanged", scheduledActivatedOnChanged);
        intent.putExtra("doEarlier", doEarlier);
        intent.putExtra("messageType", messageType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


        if (jobStatus.equals("TO_BE_ACCEPTED")) {
            showJobNotification("CARPUT Job Update", "Job ID: " + jobId + " is waiting to be accepted", jobId, true);
        }
    }

    /**
     * Copies the FCM data map into a Bundle so that handlers read fields by key. Freshchat
     * messages are handed to the SDK and go no further. Messages without manjalinkId are only
     * logged, and a null or unrecognised messageType falls through to handleJobMessage.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        if (Freshchat.isFreshchatNotification(remoteMessage)) {
            Freshchat.handleFcmMessage(getApplicationContext(), remoteMessage);
            return;
        }

        String message = bundle.getString("message");
        Log.d("MyGcmListenerService", "From: " + from);
        Log.d("MyGcmListenerService", "Message: " + message);
        if (bundle.getString("manjalinkId") == null) {
            Log.d("MyGcmListenerService", "GCM doesn't contain user id");
        } else {
            String messageType = bundle.getString("messageType");
            // These seven types must match the cases in handleUserUpdateMessage's switch. A type
            // listed here without a case is ignored after the checks; a case with no entry here is
            // treated as a job message instead.
            if (messageType != null && (messageType.equals("updateProfile") || messageType.equals("disableDriver") || messageType.equals("updateVehicle") || messageType.equals("viewCustomerInfo") || messageType.equals("updateScheduledCount") || messageType.equals("updateJobPhoto") || messageType.equals("rejectCollection"))) {
                handleUserUpdateMessage(bundle);
            } else if (messageType != null && messageType.equals("scheduledJob")) {
                handleScheduledJobMessage(bundle);
            } else if (messageType != null && messageType.equals("viewToBeAcceptedJob")) {
                handleToBeAcceptedJobMessage(bundle);
            } else {
                handleJobMessage(bundle);
            }
        }
    }

    /**
     * Handles account-level updates after the login and user checks. updateProfile refetches the
     * profile from the server. The other types broadcast a JobUpdate carrying messageType, plus
     * jobId for updateJobPhoto. rejectCollection also shows a notification.
     */
    private void handleUserUpdateMessage(Bundle data) {
        int manjalinkId = Integer.parseInt(data.getString("manjalinkId"));
        String messageType = data.getString("messageType");
        UserSession userSession = UserSession.getInstance(this);

        if (!userSession.isLoggedIn()) {
            Log.d("MyGcmListenerService",
                    "Not currently logged in, ignoring");
            return;
        }

        int currentUserId = Integer.parseInt(userSession.getInfo().getUserID());
        if (currentUserId != manjalinkId) {
            Log.d("MyGcmListenerService",String.valueOf(currentUserId) +" " +  String.valueOf(manjalinkId));
            Log.d("MyGcmListenerService",
                    "GCM message not for current user, ignoring");
            return;
        }

        Log.d("MyGcmListenerService",
                "GCM message: Manjalink ID: " + manjalinkId + " messageType:" + messageType);

        if (messageType != null) {
            switch (messageType) {
                case "updateProfile":
                    fetchUserProfile();
                    break;
                // These three types also clear both notification IDs this app uses after
                // broadcasting.
                case "updateVehicle": case "disableDriver": case "viewCustomerInfo":
                    Intent intent = new Intent("JobUpdate");
                    intent.putExtra("messageType", messageType);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    cancelNotifications();
                    break;
                case "updateScheduledCount" : case "rejectCollection":
                    intent = new Intent("JobUpdate");
                    intent.putExtra("messageType", messageType);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    if(messageType.equals("rejectCollection")){
                        showNotification("CARPUT Update","One of your collection has been rejected");
                    }
                    break;
                case "updateJobPhoto":
                    int jobId = Integer.parseInt(data.getString("jobId"));
                    intent = new Intent("JobUpdate");
                    intent.putExtra("jobId", jobId);
                    intent.putExtra("messageType", messageType);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    /**
     * Cancels the ID used by LocationUpdatesService's foreground notification and the ID 1001 used
     * by showJobNotification; both lookups return the same system NotificationManager.
     */
    private void cancelNotifications(){
       NotificationManager notifyMgrOnlineStatus = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgrOnlineStatus.cancel(123456789);

        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.cancel(1001);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Starts RegistrationIntentService with an empty Intent; that service fetches the current
        // token itself rather than receiving s.
        RegistrationIntentService.enqueue(this, new Intent());
    }

    /**
     * Requests the profile for the session user ID. Only return code 200 updates and saves the
     * session; other codes and network failures just log and leave the stored profile unchanged.
     */
    private void fetchUserProfile() {
        final UserSession userSession = UserSession.getInstance(getApplicationContext());
        DriverAccountWebService svc = WebServiceUtils.getBreakdownService(this);
        svc.getDriverProfile(userSession.getInfo()
                .getUserID(), new Callback<LoginResponse>() {
            @Override
            public void success(LoginResponse loginResponse, Response response) {
                if (loginResponse.getReturnCode() == 200) {
                    UserSession.getInstance(getApplicationContext()).updateProfile(loginResponse);
                    UserSession.saveSession(getApplicationContext());
                    Log.d("MyGcmListenerService", "update profile success");
                } else {
                    Log.d("MyGcmListenerService", "update profile failed");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("MyGcmListenerService", "update profile failed");
            }
        });
    }

    private void showNotification(String title, String message) {
        // jobId -1 is never read, because displayJobRequest is false and no job extras are added.
        showJobNotification(title, message, -1, false);
    }

    /**
     * Posts every notification under ID 1001 on channel "1001", so a new notification replaces the
     * previous one rather than stacking. Using the current time as request code keeps each
     * one-shot PendingIntent distinct.
     */
    private void showJobNotification(String title, String message, int jobId, boolean displayJobRequest) {
        // unique request code for the pending intent
        int id = (int) System.currentTimeMillis();

        Intent resultIntent = new Intent(this, LaunchActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (displayJobRequest) {
            resultIntent.putExtra("displayToBeAcceptedJob", displayJobRequest);
            resultIntent.putExtra("jobId", jobId);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, resultIntent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri customSoundUri = Uri.parse("android.resource://" + getPackageName()
                + "/" + R.raw.job_alert);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call. Re-creating an existing channel does not
            // change its sound or importance, so the settings below only take effect the first
            // time.
            CharSequence name = "CARPUT Pro";
            NotificationChannel mChannel =
                    new NotificationChannel("1001", name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setSound(customSoundUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            mChannel.setDescription("CARPUT Pro");
            mChannel.enableLights(true);
            // Pattern in milliseconds: start at once, vibrate 200, pause 90, vibrate 200. The
            // builder below repeats it for devices without channels.
            mChannel.setVibrationPattern(new long[]{0, 200, 90, 200});
            // Adds the channel to the NotificationManager.
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "1001");
        mBuilder
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(customSoundUri)
                .setVibrate(new long[]{0, 200, 90, 200})
                .setContentIntent(contentIntent);

        notificationManager.notify(1001, mBuilder.build());
    }
}
