/*
 * Tests how the push token gets registered. The work RegistrationIntentService enqueues with the
 * JobScheduler is checked to be pending and then run by hand, after which the backend's
 * registrations and the messaging topic set are inspected. A logged-in driver's registration
 * carries the current token, manjalinkId, a device id and the Freshchat restore id, which is also
 * saved on the driver's backend record. With nobody logged in, only the global topic is
 * subscribed. A new token from MyFcmListenerService enqueues the same work again.
 */
package com.garnelor.breakdownservicedriverapp.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.freshchat.consumer.sdk.Freshchat;
import com.garnelor.breakdownservicedriverapp.MyFcmListenerService;
import com.garnelor.breakdownservicedriverapp.RegistrationIntentService;
import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.main.Host;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import backend.BackendServer;

/** The push token registered with the backend (registerGcm) and the "global" topic. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    /**
     * Started in setUp; registrations lists each registration the backend received.
     */
    private BackendServer server;
    /**
     * Set only when a test opens the main screen; the teardown skips it while it is null.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        server = TestBackend.start();
        // The topic set lives on the FirebaseMessaging singleton, so it is emptied to keep
        // subscriptions from earlier tests out.
        topics().clear();
    }

    @After
    public void closeTheScreen() {
        if (main != null) main.pause().stop().destroy(); // its receivers would outlive the test
    }

    @SuppressWarnings("unchecked")
    private static Set<String> topics() throws Exception {
        Field f = FirebaseMessaging.class.getDeclaredField("topics");
        f.setAccessible(true);
        return (Set<String>) f.get(FirebaseMessaging.getInstance());
    }

    /** The host's part: the job scheduler holds RegistrationIntentService's work; run it as the job would. */
    private static void runRegistrationJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) Host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // OR-ing over all pending jobs asserts that at least one targets
        // RegistrationIntentService, whatever else is queued.
        boolean pending = false;
        for (JobInfo job : scheduler.getAllPendingJobs())
            pending |= job.getService().getClassName().equals(RegistrationIntentService.class.getName());
        assertTrue("RegistrationIntentService enqueued", pending);
        RegistrationIntentService service = Robolectric.setupService(RegistrationIntentService.class);
        // onHandleWork is invoked reflectively with an empty intent on the test thread, as the job
        // would run it, and then the looper is idled to run what it posted.
        Method work = RegistrationIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mainScreenRegistersTheTokenWithTheRestoreIdAndSubscribesToGlobal() throws Exception {
        main = TestPhone.mainScreen("ali@driver.test", "secret123");
        runRegistrationJob();
        TestBackend.await(() -> server.registrations().size() > 0);
        // The wait only guarantees at least one registration, so the most recent one is checked.
        JsonObject reg = server.registrations().get(server.registrations().size() - 1).getAsJsonObject();
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), reg.get("regToken").getAsString());
        assertEquals(5001, reg.get("manjalinkId").getAsInt());
        // The device id only has to be non-empty.
        assertFalse(reg.get("deviceId").getAsString().isEmpty());
        String restoreId = Freshchat.getInstance(main.get()).getUser().getRestoreId();
        assertEquals(restoreId, reg.get("freshchatRestoreID").getAsString());
        assertEquals(restoreId, server.driver("ali@driver.test").getAsJsonObject("Info").get("FreshchatRestoreID").getAsString());
        assertTrue(topics().contains("global"));
    }

    @Test
    public void loggedOutSubscribesWithoutRegistering() throws Exception {
        // Enqueued explicitly, since no main screen runs here to do it.
        RegistrationIntentService.enqueue(Host.app(), new Intent());
        runRegistrationJob();
        assertTrue(topics().contains("global"));
        // There is no session, so nothing is sent to the backend.
        assertEquals(0, server.registrations().size());
    }

    @Test
    public void aNewTokenRunsTheRegistrationAgain() throws Exception {
        TestPhone.login("ali@driver.test", "secret123");
        // Hands the listener a new token directly; that must enqueue the registration job checked
        // below.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken("refreshed");
        System.gc(); // the messaging service is done and may be collected before the job runs
        runRegistrationJob();
        // Exactly one registration arrives, the one caused by the new token.
        TestBackend.await(() -> server.registrations().size() == 1);
    }
}
