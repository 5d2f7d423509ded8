/*
 * Lists the vehicles held by the shared UserSession as tappable rows and records the one the
 * driver taps. The list is read from the session once for each onCreateView, so it reflects the
 * vehicles present when the view was built. A tap writes the chosen ID back to the same session
 * and saves it. Only then does it hand control to the host activity to refresh the drawer and
 * switch screens.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.model.Vehicle;

/**
 * Drawer item 6: the session's vehicles, one row each. A tap selects the vehicle, saves the
 * session, refreshes the drawer header and returns to the job screen.
 */
public class ChooseCarFragment extends BaseFragment {

    public static ChooseCarFragment newInstance() {
        return new ChooseCarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_choose_car, container, false);

        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.layoutChooseCarList);
        // An empty vehicle list leaves the container with no rows and nothing to tap.
        for (final Vehicle vehicle : UserSession.getInstance(activity).getVehicles()) {
            // The row is inflated against the list with attachToRoot false, so it gets the list's
            // layout params. It is attached once, by addView below.
            View v = inflater.inflate(R.layout.layout_list_item_choose_car, layout, false);
            ((TextView) v.findViewById(R.id.textViewTitle)).setText(vehicle.getVehicleID());
            ((TextView) v.findViewById(R.id.textViewDesc)).setText(String.format("%s, %s", vehicle.getManufacturer(), vehicle.getModel()));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each row's listener captures its own loop variable, so every row selects the
                    // vehicle it shows.
                    UserSession.getInstance(activity).setSelectedVehicleId(vehicle.getVehicleID());
                    // The selection is set and saved before the drawer is refreshed and the screen
                    // changes.
                    UserSession.saveSession(activity);
                    activity.refreshDrawer();
                    activity.showJobFragment();
                }
            });
            layout.addView(v);
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including a return through the back stack, so the drawer highlight
        // follows this screen.
        selectNavigationItem(6);
    }
}
