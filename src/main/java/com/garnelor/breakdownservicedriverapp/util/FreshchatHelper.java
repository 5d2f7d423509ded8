/*
 * Wraps the Freshchat SDK to push the driver's profile and custom properties, identify the user
 * for conversation restore, reset the user, and open the conversation screen.
 */
package com.garnelor.breakdownservicedriverapp.util;

import android.content.Context;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;

import java.util.HashMap;
import java.util.Map;

public class FreshchatHelper {

    public static void updateUser(String countryCode, String mobileNumber, String email, String name, String brandName, String restoreId, Context context) {
        FreshchatUser freshchatUser = Freshchat.getInstance(context).getUser();
        freshchatUser.setFirstName(name);
        // A null or empty email leaves the SDK user's existing email untouched.
        if (email != null && !email.isEmpty()) {
            freshchatUser.setEmail(email);
        }
        freshchatUser.setPhone(countryCode, mobileNumber);
        // If any SDK call throws MethodNotAllowedException, the remaining steps in this block are
        // skipped silently.
        try {
            Freshchat.getInstance(context).setUser(freshchatUser);
            // Save custom property
            Map<String, String> userMeta = new HashMap<>();
            userMeta.put("mobile", String.format("%s %s", countryCode, mobileNumber));
            userMeta.put("app_name", brandName);
            userMeta.put("name", name);
            Freshchat.getInstance(context).setUserProperties(userMeta);
            if (restoreId == null) {
                // A null restoreId falls back to the one the SDK already holds for the user.
                restoreId = Freshchat.getInstance(context).getUser().getRestoreId();
            }
            // The external id is the country code without '+' followed by the mobile number, for
            // example "+60" and "123456789" give "60123456789".
            Freshchat.getInstance(context).identifyUser(countryCode.replace("+", "") + mobileNumber, restoreId);
        } catch (MethodNotAllowedException ignored) {
        }
    }

    public static void resetUser(Context context) {
        Freshchat.resetUser(context);
    }

    public static void showConversations(Context context) {
        Freshchat.showConversations(context);
    }
}
