package com.garnelor.breakdownservicedriverapp.inventory;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservicedriverapp.TestBackend;
import com.garnelor.breakdownservicedriverapp.TestPhone;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The inventory tests' driver: logged in as LoginActivity does it, on MainActivity, tapping and waiting. */
final class Driver {
    final MainActivity main;

    private Driver(MainActivity main) {
        this.main = main;
    }

    /**
     * Logs ali (battery stores allowed, one vehicle) in on LoginActivity, then starts the MainActivity it opens. His
     * assigned job 1001 and the job 1002 offered to him are withdrawn first, so that he is free for the lists' own
     * jobs and the job screen shows its tiles.
     */
    static Driver loggedIn() {
        TestBackend.reset();
        TestBackend.start().setJobStatus(1001, "REJECT_DRIVER");
        TestBackend.start().setJobStatus(1002, "REJECT_DRIVER");
        UserSession.clearSession(RuntimeEnvironment.getApplication());
        return new Driver(TestPhone.mainScreen("ali@driver.test", "secret123").get());
    }

    Fragment screen() {
        ShadowLooper.idleMainLooper();
        return main.currentFragment();
    }

    /** Taps a view of the drawer or of the current screen. */
    Driver tap(int id) {
        View v = main.findViewById(id);
        if (v == null) v = screen().getView().findViewById(id);
        v.performClick();
        ShadowLooper.idleMainLooper();
        return this;
    }

    /** Waits until the current screen's list shows at least n rows, and returns the list. */
    RecyclerView rows(int listId, int n) {
        TestBackend.await(() -> {
            RecyclerView list = screen().getView().findViewById(listId);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= n;
        });
        TestBackend.settle();
        RecyclerView list = screen().getView().findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Taps the view `id` inside row `position` of the list. */
    static void tapIn(RecyclerView list, int position, int id) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? row : row.findViewById(id)).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
