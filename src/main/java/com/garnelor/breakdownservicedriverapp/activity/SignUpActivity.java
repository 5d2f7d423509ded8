/*
 * Host screen for the multi-step sign-up flow. It sets up a toolbar with an up button, shows the
 * sign-up form fragment, and routes Back according to the fragment currently in the container.
 * From the form, Back goes to the landing screen when the IsFromLandingActivity extra was set and
 * to phone verification otherwise; step fragments pop the back stack instead. The connectivity
 * receiver is registered in onCreate and unregistered in onDestroy, and the offline bar is
 * re-checked on resume.
 */
package com.garnelor.breakdownservicedriverapp.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.fragment.SignUpFormFragment;
import com.garnelor.breakdownservicedriverapp.fragment.SignUpStepFragment;
import com.garnelor.breakdownservicedriverapp.util.NetworkUtils;
import com.garnelor.breakdownservicedriverapp.util.ToolbarUtils;

public class SignUpActivity extends BaseActivity {

    private View progressBar;
    /**
     * Read once in onCreate; stays false when the extra is absent, which sends Back from the form
     * to phone verification.
     */
    private boolean fromLandingActivity = false;

    /**
     * Goes to login when phoneVerified is set, else to LaunchActivity, which routes a signed-out
     * user to phone verification.
     */
    public void goToNextScreen() {
        Intent launchIntent;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("phoneVerified", false))
            launchIntent = new Intent(this, LoginActivity.class);
        else
            launchIntent = new Intent(this, LaunchActivity.class);
        startActivity(launchIntent);
        finish();
        overridePendingTransition(R.anim.pop_in_right, R.anim.pop_out_left);
    }

    public void setProgressVisible(boolean value) {
        // INVISIBLE keeps the bar's space, so showing it doesn't shift the layout.
        progressBar.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_color)));
        getSupportActionBar().setElevation(20);
        // The helper's result is cast to ImageButton and tinted grey; a null drawable is left
        // untinted.
        ImageButton navigationButton = (ImageButton) ToolbarUtils.findSecondImageButton(toolbar);
        Drawable drawable = navigationButton.getDrawable();
        int color = ContextCompat.getColor(this, R.color.theme_color_grey_dark);
        if (drawable != null)
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        ImageButton onlineBtn = (ImageButton) findViewById(R.id.online_btn);
        onlineBtn.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.progressBar);
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);

        Bundle myBundle = this.getIntent().getExtras();
        if (myBundle != null){
            fromLandingActivity = myBundle.getBoolean("IsFromLandingActivity",false);
        }

        // The form goes on the back stack with no slide animations; Back while it shows is handled
        // in onBackPressed, which leaves the activity instead of popping it.
        showFragment(SignUpFormFragment.newInstance(), true, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up button reuses the Back routing below.
            onBackPressed();
        }
        // Returns true for every item, so all menu selections count as handled.
        return true;
    }

    public void showRequestSubmittedDialog() {
        RequestSubmittedDialog dialog = RequestSubmittedDialog.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Added without a tag through a state-loss commit, so it can be shown even after the
        // activity's state has been saved.
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    public static class RequestSubmittedDialog extends DialogFragment {
        public static RequestSubmittedDialog newInstance() {
            return new RequestSubmittedDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Request Submitted");
            // The Builder's flag is overridden by the DialogFragment's own, so it is set here.
            setCancelable(false);
            builder.setMessage("Thanks for registering your interest. Your application is being assessed. Once approved you will receive an email with your login credentials. Thank you!");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // OK hands control to the activity's Back handling, which picks the
                    // destination from the current fragment.
                    getActivity().onBackPressed();
                }
            });
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Any dismissal also runs the activity's Back handling.
            getActivity().onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOfflineBarHidden(NetworkUtils.isConnected(this));
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = currentFragment();
        if (currentFragment instanceof SignUpFormFragment) {
            Intent intent = null;
            if(fromLandingActivity){
                intent=new Intent(this, LandingActivity.class);
            }else{
                intent=new Intent(this, VerifyPhoneNumberActivity.class);
            }
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.pop_in_right, R.anim.pop_out_left);
        } else if (currentFragment instanceof SignUpStepFragment) {
            // Step fragments pop one entry at once, showing whichever fragment was under it.
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            // Any other fragment, or none, falls back to the default Back behaviour.
            super.onBackPressed();
        }
    }
}
