// Stand-in for the Freshchat SDK's Freshchat (in-app chat): keeps, per process, the config, the
// user with its properties, external id and restore id (a missing restore id is generated and
// announced with the "com.freshchat.consumer.sdk.UserRestoreIdGenerated" local broadcast), the push
// token and the unread count, which Freshchat's own pushes raise and showing the conversations
// clears. There is no chat server here: showConversations only records (and logs) the request.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Freshchat {

    public static final String FRESHCHAT_USER_RESTORE_ID_GENERATED = "com.freshchat.consumer.sdk.UserRestoreIdGenerated";

    private static final String TAG = "FreshchatStandIn";
    private static Freshchat instance;
    private static FreshchatImageLoader imageLoader;

    private final Context context;
    private FreshchatConfig config;
    private FreshchatUser user = new FreshchatUser();
    private final Map<String, String> userProperties = new HashMap<>();
    private String pushToken;
    private int unreadCount;
    private int conversationRequests;

    private Freshchat(Context context) {
        this.context = context;
    }

    /** One instance per application (per process); a null context throws, as in the real SDK. */
    public static synchronized Freshchat getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new Freshchat(app);
        }
        return instance;
    }

    public static void setImageLoader(FreshchatImageLoader loader) {
        imageLoader = loader;
    }

    public synchronized void init(FreshchatConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("FreshchatConfig cannot be null");
        }
        this.config = config;
    }

    private void requireInit() throws MethodNotAllowedException {
        if (config == null) {
            throw new MethodNotAllowedException("Freshchat.init() must be called first");
        }
    }

    /** A copy of the kept user; changes to it count once passed to setUser. */
    public synchronized FreshchatUser getUser() {
        return user.copy();
    }

    /** Takes the user's name, email and phone; the ids change only through identifyUser. */
    public synchronized Freshchat setUser(FreshchatUser freshchatUser) throws MethodNotAllowedException {
        requireInit();
        user.firstName = freshchatUser.firstName;
        user.email = freshchatUser.email;
        user.phoneCountryCode = freshchatUser.phoneCountryCode;
        user.phone = freshchatUser.phone;
        return this;
    }

    public synchronized void setUserProperties(Map<String, String> properties) throws MethodNotAllowedException {
        requireInit();
        userProperties.putAll(properties);
    }

    /**
     * Keeps the external id and the restore id. Without a restore id the user keeps the one it
     * already has for the same external id; otherwise one is generated and announced.
     */
    public void identifyUser(String externalId, String restoreId) throws MethodNotAllowedException {
        boolean generated = false;
        synchronized (this) {
            requireInit();
            if (restoreId == null || restoreId.isEmpty()) {
                if (user.restoreId == null || externalId == null || !externalId.equals(user.externalId)) {
                    user.restoreId = UUID.randomUUID().toString();
                    generated = true;
                }
            } else {
                user.restoreId = restoreId;
            }
            user.externalId = externalId;
        }
        if (generated) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FRESHCHAT_USER_RESTORE_ID_GENERATED));
        }
    }

    /** Answers the kept unread count on the main thread. */
    public void getUnreadCountAsync(final UnreadCountCallback callback) {
        final int count;
        synchronized (this) {
            count = unreadCount;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(FreshchatCallbackStatus.STATUS_SUCCESS, count);
            }
        });
    }

    public synchronized void setPushRegistrationToken(String token) {
        pushToken = token;
    }

    /** Freshchat's pushes carry "source": "freshchat_user" in their data. */
    public static boolean isFreshchatNotification(RemoteMessage remoteMessage) {
        return remoteMessage != null && "freshchat_user".equals(remoteMessage.getData().get("source"));
    }

    /** A Freshchat push is one more unread message. */
    public static void handleFcmMessage(Context context, RemoteMessage remoteMessage) {
        if (!isFreshchatNotification(remoteMessage)) {
            return;
        }
        Freshchat freshchat = getInstance(context);
        synchronized (freshchat) {
            freshchat.unreadCount++;
            Log.i(TAG, "handleFcmMessage: unread count " + freshchat.unreadCount);
        }
    }

    /** Recorded and logged: there is no chat server here. Showing them reads the unread messages. */
    public static void showConversations(Context context) {
        Freshchat freshchat = getInstance(context);
        synchronized (freshchat) {
            freshchat.conversationRequests++;
            freshchat.unreadCount = 0;
            Log.i(TAG, "showConversations: request " + freshchat.conversationRequests);
        }
    }

    /** Forgets the user, its properties, ids and messages; config and push token stay. */
    public static void resetUser(Context context) {
        Freshchat freshchat = getInstance(context);
        synchronized (freshchat) {
            freshchat.user = new FreshchatUser();
            freshchat.userProperties.clear();
            freshchat.unreadCount = 0;
        }
    }
}
