/*
 * Entry screen for signed-out users, offering sign-in and join-up buttons, and a redirect for
 * users who are already logged in. Each route goes through navigateAndFinish, which starts the
 * target, closes this screen and applies the forward slide. The redirect runs in onResume, so
 * coming back here with a live session also forwards.
 */
package com.garnelor.breakdownservicedriverapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.UserSession;

public class LandingActivity extends BaseActivity {
    private void navigateAndFinish(Intent targetIntent) {
        startActivity(targetIntent);
        finish();
        // Called after startActivity and finish so the slide applies to that transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_home_with_gradient);
        setContentView(R.layout.activity_landing);
        ViewGroup container = (ViewGroup) findViewById(android.R.id.content);
        // The content root is passed only for layout parameters; the view is then added into
        // shareContainer at match-parent size.
        View contentView = getLayoutInflater().inflate(R.layout.layout_landing, container, false);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(params);
        LinearLayout shareLayout = (LinearLayout) findViewById(R.id.shareContainer);
        shareLayout.addView(contentView);
        Button buttonSignIn = (Button) findViewById(R.id.buttonSignIn);
        Button buttonJoinUs = (Button) findViewById(R.id.buttonJoinUs);
        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchIntent = new Intent(LandingActivity.this, LaunchActivity.class);
                navigateAndFinish(launchIntent);
            }
        });
        buttonJoinUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signUpIntent = new Intent(LandingActivity.this, SignUpActivity.class);
                // Tells the sign-up screen to send Back to this screen instead of phone
                // verification.
                signUpIntent.putExtra("IsFromLandingActivity", true);
                navigateAndFinish(signUpIntent);
            }
        });
        TextView textViewVersionName = (TextView) container.findViewById(R.id.textViewVersionName);
        // The version text comes from a literal, the same one the login request sends.
        textViewVersionName.setText(getString(R.string.app_version, "1.7.1"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserSession userSession = UserSession.getInstance(this);
        if (userSession.isLoggedIn()) {
            // A choice is needed only when the session holds more than one vehicle and none is
            // selected; with zero or one vehicle the user goes straight to the main screen.
            if (userSession.getVehicles().size() > 1 && userSession.getSelectedVehicle() == null) {
                Intent selectVehicleIntent = new Intent(this, SelectVehicleActivity.class);
                navigateAndFinish(selectVehicleIntent);
            } else {
                Intent mainIntent = new Intent(this, MainActivity.class);
                navigateAndFinish(mainIntent);
            }
        }
    }
}
