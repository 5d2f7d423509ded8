/*
 * Lists each vehicle in the user session as a tappable row showing its ID and its manufacturer and
 * model. Tapping a row stores that vehicle's ID as the selected vehicle, saves the session and
 * opens the main screen, closing this one. The rows are built once in onCreate, so later changes
 * to the session's vehicle list do not show here.
 */
package com.garnelor.breakdownservicedriverapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.model.Vehicle;

public class SelectVehicleActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_home_with_gradient);
        setContentView(R.layout.activity_home);
        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.layout_select_vehicle, null);
        LinearLayout shareLayout = (LinearLayout) findViewById(R.id.shareContainer);
        shareLayout.addView(contentView);
        UserSession sess = UserSession.getInstance(this);
        final ViewGroup layout = ((ViewGroup) findViewById(R.id.layoutVehicleList));
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Clears existing children so the list holds exactly one row per session vehicle.
        layout.removeAllViewsInLayout();
        for (final Vehicle vehicle : sess.getVehicles()) {
            View v = layoutInflater.inflate(R.layout.layout_list_item_choose_car, null, false);
            TextView tv = ((TextView) v.findViewById(R.id.textViewTitle));
            TextView textViewDesc = ((TextView) v.findViewById(R.id.textViewDesc));
            tv.setText(vehicle.getVehicleID());
            // For a manufacturer X and model Y the row reads "X, Y".
            textViewDesc.setText(String.format("%s, %s", vehicle.getManufacturer(), vehicle.getModel()));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The final loop variable is captured per row, so each listener selects its
                    // own vehicle.
                    UserSession.getInstance(SelectVehicleActivity.this).setSelectedVehicleId(vehicle.getVehicleID());
                    UserSession.saveSession(SelectVehicleActivity.this);
                    Intent i = new Intent(SelectVehicleActivity.this, MainActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    // Closing this screen means Back from the main screen doesn't return to the
                    // picker.
                    finish();
                }
            });
            layout.addView(v);
        }
    }
}
