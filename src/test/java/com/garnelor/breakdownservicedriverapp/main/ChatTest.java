/*
 * Checks that the support conversations open at start only after a chat push, and not on a plain
 * start. The first start reaches the idle main screen with the driver identified to Freshchat and
 * nothing shown. A push with source freshchat_user is then followed by a new MainActivity, which
 * opens the conversations once.
 */
package com.garnelor.breakdownservicedriverapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.freshchat.consumer.sdk.Freshchat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The support chat. */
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

        TestPhone.push("source", "freshchat_user");
        // A new activity is built after the push, and idling the main looper lets the opening run
        // before the count is read.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Host.conversationsShown());
    }
}
