/*
 * Routing screen with no layout that picks the next screen from session state and closes itself in
 * onCreate. Signed-out users go to login if the phoneVerified preference is set, else to phone
 * verification. Signed-in users have their chat profile refreshed, then go to vehicle selection or
 * the main screen.
 */
package com.garnelor.breakdownservicedriverapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.util.FreshchatHelper;

public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserSession sess = UserSession.getInstance(this);
        if (!sess.isLoggedIn()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPreferences.getBoolean("phoneVerified", false)) {
                startActivity(new Intent(this, LoginActivity.class));
            } else {
                startActivity(new Intent(this, VerifyPhoneNumberActivity.class));
            }
        } else {
            FreshchatHelper.updateUser(sess.getInfo().getCountryCode(), sess.getInfo().getMobileWithoutCountryCode()
                    , sess.getInfo().getEmail(), sess.getInfo().getFullName(), getString(R.string.app_name), sess.getFreshchatRestoreId(), this);
            // Same rule as the landing screen: more than one vehicle with none selected needs the
            // picker.
            if (sess.getVehicles().size() > 1 && sess.getSelectedVehicle() == null) {
                startActivity(new Intent(this, SelectVehicleActivity.class));
            } else {
                Intent mainIntent = new Intent(this, MainActivity.class);
                // Extras that launched this screen are passed on to the main screen only; the
                // other routes drop them.
                Bundle extras = getIntent().getExtras();
                if (extras!=null) {
                    mainIntent.putExtras(extras);
                }
                startActivity(mainIntent);
            }
        }
        // Runs on every path, so this screen closes once it has routed.
        finish();
    }
}
