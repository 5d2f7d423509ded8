/*
 * Shared base for the app's fragments. It keeps the hosting MainActivity in a field from attach to
 * detach and forwards navigation, drawer and dialog requests to it. It also offers helpers to pop
 * the back stack and to embed a map in a child container. Each resume re-applies the drawer state
 * returned by shouldEnableDrawer, which subclasses override.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.util.ToolbarUtils;

public class BaseFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach. Helpers that call it without a null check only work
     * while the fragment is attached.
     */
    public MainActivity activity;
    protected SupportMapFragment mapFragment;

    protected void showFragment(Fragment fragment, boolean addToBackStack) {
        activity.showFragment(fragment, addToBackStack);
    }

    /**
     * The last test dereferences activity, so this also assumes the fragment is attached.
     * Short-circuiting keeps the paused check from running when an earlier test fails.
     */
    public boolean isSafeToUse() {
        return !isRemoving()
                && (getActivity() != null)
                && !isDetached() && isAdded() && (getView() != null)
                && !activity.isPaused();
    }

    /**
     * Returns false when the fragment is detached, not safe to use, or the back stack is empty.
     * Otherwise it pops the top entry synchronously and returns what popBackStackImmediate
     * reports.
     */
    public boolean popBackStackIfPossible() {
        if ((activity == null) || !isSafeToUse()) {
            return false;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() == 0) {
            return false;
        }

        return fragmentManager.popBackStackImmediate();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a MainActivity.
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        setDrawerEnabled(shouldEnableDrawer());
    }

    protected boolean shouldEnableDrawer() {
        return true;
    }

    protected void selectNavigationItem(int position) {
        activity.selectNavigationItem(position);
    }

    protected void styleActionBar(AppCompatActivity activity, ActionBar actionBar) {
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.actionbar_color)));
        // ActionBar.setElevation takes pixels, so 20 is not scaled by screen density.
        actionBar.setElevation(20);

        View returnBtn = ToolbarUtils.findSecondImageButton((Toolbar)activity.findViewById(R.id.toolbar));
        Drawable drawable = ((ImageButton)returnBtn).getDrawable();
        int tintColor = ContextCompat.getColor(activity, R.color.theme_color_grey_dark);

        // The button may have no drawable, so the grey tint is applied only when one exists.
        // SRC_ATOP recolours only the drawable's shape.
        if (drawable != null) {
            drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    protected void setDrawerEnabled(boolean enabled) {
        activity.setNavigationDrawerEnabled(enabled);
        // Every toggle also restyles the action bar, so the styling is re-applied on each resume.
        styleActionBar(this.activity, this.activity.getSupportActionBar());
    }

    public void showMap(int containerId, OnMapReadyCallback onMapReadyCallback,
                        boolean treatMapAsStatic, double latitude, double longitude, int zoomLevel) {
        // Does nothing when the activity is gone, paused or finishing, so no transaction is
        // committed against a stopped host.
        if ((activity != null)
                && !activity.isPaused() && !activity.isFinishing()) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude))
                    .zoom(zoomLevel)
                    .build();

            GoogleMapOptions mapOptions = new GoogleMapOptions()
                    .camera(cameraPosition)
                    .liteMode(treatMapAsStatic);

            mapFragment = SupportMapFragment.newInstance(mapOptions);

            if (!activity.isPaused()) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(containerId, mapFragment);
                transaction.commit();
                // The callback is registered after the commit and fires once the map is ready.
                mapFragment.getMapAsync(onMapReadyCallback);
            }
        }
    }

    public void showMessageDialog(String title, String message,
                                  String tag) {
        // The dialog is built without a listener or the cancelable key, so it cannot be cancelled
        // and OK only closes it. It is shown through the activity's fragment manager, not this
        // fragment's child manager.
        MessageDialogFragment fragment = MessageDialogFragment.newInstance(title, message);
        fragment.show(activity.getSupportFragmentManager(), tag);
    }
}
