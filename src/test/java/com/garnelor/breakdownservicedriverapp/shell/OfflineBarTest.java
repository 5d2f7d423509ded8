/*
 * Checks the offline bar by changing the shadow ConnectivityManager's active network. It is set to
 * null before the login screen is created, so the screen starts offline. A connected Wi-Fi network
 * is then announced with a connectivity broadcast. The bar is found by searching the decor view
 * for a TextView carrying the offline string, so the search works however the bar's views are
 * nested.
 */
package com.garnelor.breakdownservicedriverapp.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.activity.LoginActivity;
import com.garnelor.breakdownservicedriverapp.main.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** BaseActivity's offline bar (the error_bar ViewStub): shown while there is no network, hidden when it returns. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBarTest {

    /**
     * Depth-first search over the view tree; returns the first TextView whose text equals the
     * given text, or null if none does.
     */
    private static View offlineBar(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = offlineBar(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void barFollowsTheNetwork() {
        Host.prepare();
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network exists before the screen is created, so it opens offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        View root = login.get().getWindow().getDecorView();
        String text = login.get().getString(R.string.shell_offline_bar);
        // If the search finds nothing this fails with a NullPointerException rather than an
        // assertion message.
        assertEquals(View.VISIBLE, offlineBar(root, text).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast tells the screen the network changed; idling the main looper delivers it
        // before the check.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // The root is the same one as before, and the bar is hidden (GONE) rather than removed
        // from the tree.
        assertEquals(View.GONE, offlineBar(root, text).getVisibility());
    }
}
