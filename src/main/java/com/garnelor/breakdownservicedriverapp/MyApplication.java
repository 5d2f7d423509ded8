/*
 * Sets up the Freshchat chat SDK once when the application process starts. It registers an image
 * loader that holds the application context through a WeakReference, then picks one of two app ID
 * and key pairs depending on FormatUtils.alwaysEnabled(). It enables camera capture, gallery
 * selection and response expectation, and initialises the SDK with that config.
 */
package com.garnelor.breakdownservicedriverapp;

import android.app.Application;
import android.content.Context;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.garnelor.breakdownservicedriverapp.util.FormatUtils;
import com.garnelor.breakdownservicedriverapp.util.FreshchatImageLoaderImpl;

import java.lang.ref.WeakReference;

public class MyApplication  extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        Freshchat.setImageLoader(new FreshchatImageLoaderImpl(new WeakReference<Context>(getApplicationContext())));
        FreshchatConfig config;

        // Both branches set the same domain; only the credentials differ.
        if (FormatUtils.alwaysEnabled()) {
            config = new FreshchatConfig("<FRESHCHAT_APP_ID>", "<FRESHCHAT_APP_KEY>");
            config.setDomain("msdk.freshchat.com");
        } else  {
            config = new FreshchatConfig("<FRESHCHAT_ALT_APP_ID>", "<FRESHCHAT_ALT_APP_KEY>");
            config.setDomain("msdk.freshchat.com");
        }

        config.setCameraCaptureEnabled(true);
        config.setGallerySelectionEnabled(true);
        config.setResponseExpectationEnabled(true);
        Freshchat.getInstance(getApplicationContext()).init(config);
    }
}
