/*
 * Sign-in screen. It restores the last email, saved password and remember-me state from default
 * shared preferences, enables the button only when both fields are non-empty, and posts a login
 * request through the breakdown web service. A return code of 200 stores the response in the user
 * session, saves it, refreshes the chat profile and moves on to vehicle selection or the main
 * screen. Other codes and network failures bring the form back and report the error. The reply is
 * wrapped by whenResumed, and the connectivity receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.garnelor.breakdownservicedriverapp.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.model.LoginRequest;
import com.garnelor.breakdownservicedriverapp.model.LoginResponse;
import com.garnelor.breakdownservicedriverapp.util.FormatUtils;
import com.garnelor.breakdownservicedriverapp.util.FreshchatHelper;
import com.garnelor.breakdownservicedriverapp.util.KeyboardUtils;
import com.garnelor.breakdownservicedriverapp.util.NetworkUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends BaseActivity {
    /**
     * Form panel that showProgress hides while a request is in flight.
     */
    private View containerLogin;
    private EditText usernameField;
    private EditText passwordField;
    private View loginButton;
    private View progressBar;
    private CheckBox rememberMeCheckBox;
    /**
     * Saves the typed email, and the password only when remember-me is checked (an empty string
     * otherwise), before the request is sent, so the next visit restores them even if login fails.
     */
    public void attemptLogin() {
        final String email = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lastEmailAddress", email);
        if (rememberMeCheckBox.isChecked())
            editor.putString("lastPassword", password);
        else
            editor.putString("lastPassword", "");
        editor.apply();
        showProgress(true);
        // whenResumed holds the reply until onResume if it arrives while this screen is paused.
        WebServiceUtils.getBreakdownService(this).login(new LoginRequest(email, password, "1.7.1", 38), whenResumed(new Callback<LoginResponse>() {
            @Override
            public void success(LoginResponse loginResponse, Response response) {
                int retCode = loginResponse.getReturnCode();
                // Only 200 counts as success; any other code keeps the user here with the server's
                // description in a dialog.
                if (retCode == 200) {
                    UserSession sess = UserSession.getInstance(LoginActivity.this);
                    sess.applyLogin(loginResponse);
                    UserSession.saveSession(LoginActivity.this);
                    FreshchatHelper.updateUser(sess.getInfo().getCountryCode(), sess.getInfo().getMobileWithoutCountryCode()
                            , sess.getInfo().getEmail(), sess.getInfo().getFullName(), getString(R.string.app_name), sess.getFreshchatRestoreId(), LoginActivity.this);
                    Intent i;
                    // More than one vehicle goes to the picker with nothing selected. With exactly
                    // one it is preselected; with none the main screen opens with no selection.
                    if (loginResponse.getVehicleList().size() > 1) {
                        i = new Intent(LoginActivity.this, SelectVehicleActivity.class);
                        startActivity(i);
                    } else {
                        if (!loginResponse.getVehicleList().isEmpty())
                            UserSession.getInstance(LoginActivity.this).setSelectedVehicleId(loginResponse.getVehicleList().get(0).getVehicleID());
                        // Saved again because the selected vehicle may have changed after the
                        // first save.
                        UserSession.saveSession(LoginActivity.this);
                        i = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(i);
                    }
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    // Closing this screen means Back from the next one doesn't return here.
                    finish();
                } else {
                    // Brings the form back before the error dialog so the user can retry.
                    showProgress(false);
                    showErrorDialog("Login Error", loginResponse.getReturnDesc(), "Login Error");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Any failure reported by Retrofit, network or HTTP, only shows a short toast
                // after the form is restored.
                showProgress(false);
                Toast.makeText(LoginActivity.this, "Login failed.", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the landing screen with the reverse slide, whatever screen started
        // this one.
        Intent i = new Intent(this, LandingActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.pop_in_right, R.anim.pop_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_home_with_gradient);
        setContentView(R.layout.activity_login);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent, so it gets shareContainer's default layout parameters when
        // added.
        View contentView = inflater.inflate(R.layout.layout_login_input, null);
        LinearLayout shareLayout = (LinearLayout) findViewById(R.id.shareContainer);
        shareLayout.addView(contentView);
        containerLogin = findViewById(R.id.containerLogin);
        usernameField = (EditText) findViewById(R.id.editTextUsername);
        passwordField = (EditText) findViewById(R.id.editTextPassword);
        loginButton = findViewById(R.id.buttonLogin);
        progressBar = findViewById(R.id.progressBar);
        rememberMeCheckBox = ((CheckBox) findViewById(R.id.checkBox));
        // The checkbox state is saved on every change, whether or not a login follows.
        rememberMeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("lastlogincheckboxstate", isChecked);
                editor.apply();
            }
        });
        // Set up TextWatchers so that logging in can only be performed after entering
        // a username and password.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any character counts here, spaces included, unlike the stricter check on the
                // Done action.
                loginButton.setEnabled(usernameField.length() > 0 && passwordField.length() > 0);
            }
        };
        usernameField.addTextChangedListener(textWatcher);
        usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Puts the cursor at the end of the password; returning false lets the default
                // Next handling move focus.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordField.setSelection(passwordField.getText().length());
                }
                return false;
            }
        });
        passwordField.addTextChangedListener(textWatcher);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done with an empty or whitespace-only field focuses that field instead of
                    // logging in; for example a password of three spaces focuses the password
                    // field. Returning true consumes the action.
                    if (usernameField.length() == 0 || (usernameField.getText().toString().trim().length() == 0))
                        usernameField.requestFocus();
                    else if (passwordField.length() == 0 || (passwordField.getText().toString().trim().length() == 0))
                        passwordField.requestFocus();
                    else {
                        KeyboardUtils.hideKeyboard(textView);
                        attemptLogin();
                    }
                    return true;
                }
                return false;
            }
        });
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String lastEmailAddress = sharedPreferences.getString("lastEmailAddress", "");
        usernameField.setText(lastEmailAddress);
        // Puts the cursor after the restored email.
        usernameField.setSelection(usernameField.getText().length());
        final String lastPassword = sharedPreferences.getString("lastPassword", "");
        passwordField.setText(lastPassword);
        // Remember-me defaults to checked when no state has been stored yet.
        boolean lastlogincheckboxstate = sharedPreferences.getBoolean("lastlogincheckboxstate", true);
        rememberMeCheckBox.setChecked(lastlogincheckboxstate);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(v);
                attemptLogin();
            }
        });
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
        FormatUtils.setupHideKeyboardOnTouch(getWindow().getDecorView(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that isn't registered
        // throws IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks connectivity here because broadcasts that arrived while paused were ignored.
        setOfflineBarHidden(NetworkUtils.isConnected(getApplicationContext()));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // Visibility is set both before each fade and again when it ends; the form becomes
        // INVISIBLE, keeping its space, while the progress bar becomes GONE.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        containerLogin.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        containerLogin.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                containerLogin.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            }
        });
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

    }
}
