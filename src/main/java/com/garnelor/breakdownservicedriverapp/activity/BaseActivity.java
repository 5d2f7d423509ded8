/*
 * Shared base for the app's screens: it tracks whether the screen is paused, keeps work that
 * arrives during a pause for onResume, and shows or hides an offline bar from connectivity
 * broadcasts. Server callbacks wrapped by whenResumed go through runOnResume while paused, and
 * onResume runs that queue in the order it was filled and then clears it. The connectivity
 * receiver reads and writes two static fields of NetworkUtils, so the offline-bar throttle is
 * shared by every screen using it. Subclasses register the receiver themselves, as the login and
 * sign-up screens do. Fragments are swapped into the container view, with a state-loss commit
 * while paused.
 */
package com.garnelor.breakdownservicedriverapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.fragment.MessageDialogFragment;
import com.garnelor.breakdownservicedriverapp.util.NetworkUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BaseActivity extends AppCompatActivity {
    /**
     * Null until the offline bar stub is first inflated; after that the inflated view is shown or
     * hidden in place.
     */
    private View errorBar;
    /**
     * Set in onPause and cleared in onResume; it starts false, so replies before the first pause
     * run at once.
     */
    private boolean paused = false;
    /**
     * Work queued while paused; onResume drains and empties it.
     */
    private final ArrayList<Runnable> resumeWork = new ArrayList<>();

    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
                return;
            // Broadcasts that arrive while paused are dropped, not queued, so a subclass must
            // re-check the bar on resume.
            if (paused) return;
            if (!NetworkUtils.isConnectedOrConnecting(getApplicationContext())) {
                if (context == null)
                    return;
                boolean setOfflineBar = false;
                // -1 means no offline event has been recorded yet; otherwise the bar is considered
                // only if more than 1000 ms have passed since the last recorded one. For example,
                // two offline broadcasts 400 ms apart give at most one show.
                if (NetworkUtils.lastNetworkCheckTime == -1) {
                    setOfflineBar = true;
                    NetworkUtils.lastNetworkCheckTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - NetworkUtils.lastNetworkCheckTime > 1000) {
                    setOfflineBar = true;
                    NetworkUtils.lastNetworkCheckTime = System.currentTimeMillis();
                }
                // networkCheckEnabled is cleared once the bar is shown and set again only when a
                // connection returns, so repeated offline broadcasts don't re-show it until the
                // network has come back.
                if (setOfflineBar && NetworkUtils.networkCheckEnabled) {
                    setOfflineBarHidden(false);
                    NetworkUtils.networkCheckEnabled = false;
                }
            } else {
                setOfflineBarHidden(true);
                NetworkUtils.networkCheckEnabled = true;
            }
        }
    };

    public Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Keeps work that arrives while the screen is paused, such as a server reply, and runs it in
     * order on resume.
     */
    public void runOnResume(Runnable work) {
        resumeWork.add(work);
    }

    /**
     * Wraps a server call's callback so that a reply or failure that arrives while the screen is
     * paused reaches it on resume.
     */
    public <T> Callback<T> whenResumed(final Callback<T> callback) {
        // The pause check is made when the reply arrives, not when the call starts.
        return new Callback<T>() {
            @Override
            public void success(final T result, final Response response) {
                if (isPaused()) {
                    runOnResume(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(result, response);
                        }
                    });
                    return;
                }
                callback.success(result, response);
            }

            @Override
            public void failure(final RetrofitError error) {
                if (isPaused()) {
                    runOnResume(new Runnable() {
                        @Override
                        public void run() {
                            callback.failure(error);
                        }
                    });
                    return;
                }
                callback.failure(error);
            }
        };
    }

    public void setOfflineBarHidden(boolean hidden) {
        // The first show inflates the ViewStub and keeps the view, so later calls only toggle
        // visibility; a hide before that first show does nothing. Any exception here is swallowed,
        // leaving the bar as it was.
        try {
            if (errorBar != null)
                errorBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
            else if (!hidden)
                errorBar = ((ViewStub) findViewById(R.id.error_bar)).inflate();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Queued work runs only after paused is cleared, so it sees an active screen.
        for (Runnable work : resumeWork)
            work.run();
        resumeWork.clear();
    }

    void showErrorDialog(String title, String body, String tag) {
        try {
            // While paused or finishing the dialog is skipped, so that error is dropped rather
            // than queued.
            if (!isPaused() && !isFinishing())
                MessageDialogFragment.newInstance(title, body)
                        .show(getSupportFragmentManager(), tag);
        } catch (Exception ex) {
            //ignore
        }
    }

    public void showFragment(Fragment fragment, boolean addToBackStack, boolean shouldPreventRtlSwipe) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Despite the flag's name, true adds the slide animations for enter, exit and back
        // navigation.
        if (shouldPreventRtlSwipe) {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.pop_in_right, R.anim.pop_out_left);
        }
        ft.replace(R.id.container, fragment);
        if (addToBackStack) {
            // The back stack entry is named after the fragment's class.
            ft.addToBackStack(fragment.getClass().getName());
        }
        // While paused, commit would throw once state is saved; commitAllowingStateLoss avoids
        // that, at the cost of losing the change if the activity is recreated.
        if (!isPaused())
            ft.commit();
        else
            ft.commitAllowingStateLoss();
    }

    /**
     * Always applies the slide animations.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        showFragment(fragment, addToBackStack, true);
    }
}
