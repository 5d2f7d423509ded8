/*
 * Runs as queued background work to register this device for push messages. It asks Firebase for
 * the current instance token. On success with a non-empty token, it hands the token to Freshchat,
 * sends it to the server with the driver ID, a device ID and the Freshchat restore ID, and
 * subscribes to the "global" topic. The server call's outcome sets the session's availability
 * flag: true on success, false on failure. Nothing is sent while no driver is logged in.
 */
package com.garnelor.breakdownservicedriverapp;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.garnelor.breakdownservicedriverapp.model.BaseResponse;
import com.garnelor.breakdownservicedriverapp.model.GcmRegistrationRequest;
import com.garnelor.breakdownservicedriverapp.webservice.DriverAccountWebService;

import androidx.core.app.JobIntentService;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationIntentService extends JobIntentService {

    private final static String[] topics = {"global"};
    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Fallback ID: Build.SERIAL, then "::", then seven digits, each the length modulo 10 of one
     * build string; a PRODUCT of length 13 contributes 3.
     */
    private static String getDeviceSignature() {
        return (Build.SERIAL + "::" + (Build.PRODUCT.length() % 10) + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10));
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the topics array.
     *
     */
    private void subscribeToTopics() {
        for (String t : topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(t);
        }
    }

    /**
     * All work is enqueued under job ID 1, so every call shares one JobIntentService queue.
     */
    public static void enqueue(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, RegistrationIntentService.class, 1, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // The token arrives later in the success listener, possibly after onHandleWork has
            // returned. The catch only covers exceptions thrown while starting the request, and
            // those mark the driver unavailable.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String token = instanceIdResult.getToken();
                    Log.i("RegIntentService", "FCM Registration Token received");
                    if (token.isEmpty()) return;
                    Freshchat.getInstance(RegistrationIntentService.this).setPushRegistrationToken(token);
                    sendRegistrationToServer(token);
                    subscribeToTopics();
                }
            });
        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
            UserSession.getInstance(this).setAvailable(false);
        }
    }

    /**
     * Sends the registration token to the server for the logged-in driver.
     *
     * @param regToken The new token.
     */
    private void sendRegistrationToServer(String regToken) {
        // With no driver logged in, nothing is registered and the availability flag stays as it
        // was.
        if (!UserSession.getInstance(this).isLoggedIn())
            return;

        int manjalinkId = Integer.parseInt(
                UserSession.getInstance(this).getInfo().getUserID()
        );

        DriverAccountWebService svc = WebServiceUtils.getBreakdownService(this);
        GcmRegistrationRequest req = new GcmRegistrationRequest();
        req.manjalinkId = manjalinkId;
        req.regToken = regToken;
        req.deviceId = getDeviceId(this);
        req.freshchatRestoreID = Freshchat.getInstance(this).getUser().getRestoreId();

        svc.registerGcm(req, new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse baseResponse, Response response) {
                UserSession.getInstance(RegistrationIntentService.this).setAvailable(true);
                Log.d("RegIntentService", "Successfully registered GCM token to server");
            }

            @Override
            public void failure(RetrofitError error) {
                UserSession.getInstance(RegistrationIntentService.this).setAvailable(false);
                Log.e("RegIntentService", "Error registering GCM token to server");
            }
        });
    }

    /**
     * Prefers ANDROID_ID and uses the build-derived signature only when that is null or empty.
     */
    private static String getDeviceId(Context context) {
        String deviceId = getAndroidId(context);
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = getDeviceSignature();
        }
        return deviceId;
    }
}
