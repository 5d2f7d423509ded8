package com.garnelor.breakdownservicedriverapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.garnelor.breakdownservicedriverapp.MyFcmListenerService;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J13: the support chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void setUp() {
        Host.prepare();
    }

    @Test
    public void anUnreadMessageOpensTheConversationsAtStart() {
        Host.idleMainScreen();
        // login identified the driver to Freshchat; nothing unread yet, so nothing opened
        assertNotNull(Freshchat.getInstance(Host.app()).getUser().getRestoreId());
        assertEquals(0, Host.conversationsShown());

        Bundle push = new Bundle();
        push.putString("from", "freshchat");
        push.putString("source", "freshchat_user");
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(push));
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Host.conversationsShown());
    }
}
