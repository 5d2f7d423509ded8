/*
 * Runs phone-number verification before login: the number typed in the input is first posted to
 * the breakdown web service, and a return code of 200 skips straight to login while any other
 * result or a network failure starts a Firebase SMS verification. When Firebase reports the code
 * as sent, setState shows the lazily inflated six-digit PIN layout and starts a 120 second
 * countdown; the joined digits are signed in through FirebaseAuth, and success stores the verified
 * number in default SharedPreferences and opens LoginActivity. Screen changes go through setState
 * with integer states 0 to 6, and the field `state` is the one the back handling and
 * startVerification read. A verification still counting down when the activity is destroyed is
 * saved as JSON, read back in onCreate and applied in onResume using the wall-clock time since the
 * countdown started.
 */
package com.garnelor.breakdownservicedriverapp.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.Gson;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.model.BaseResponse;
import com.garnelor.breakdownservicedriverapp.model.VerifyModel;
import com.garnelor.breakdownservicedriverapp.util.FormatUtils;
import com.garnelor.breakdownservicedriverapp.util.GroupingTextWatcher;
import com.garnelor.breakdownservicedriverapp.util.KeyboardUtils;
import com.garnelor.breakdownservicedriverapp.util.NetworkUtils;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Most views of the PIN layout (descriptionText, the pinDigit fields, checkPinButton,
 * resendSwitcher, countdownText, cancelResendButton, resendButton, editNumberButton) stay null
 * until showVerifyLayout(true) first inflates the stub, so any code touching them must run after
 * the layout has been shown once.
 */
public class VerifyPhoneNumberActivity extends BaseActivity  {
    private TextView countryCodeText, signUpText , descriptionText, countdownText;
    private Button checkPinButton, resendButton, cancelResendButton;
    private EditText phoneNumberInput, pinDigit1, pinDigit2, pinDigit3, pinDigit4, pinDigit5, pinDigit6;
    private ViewSwitcher resendSwitcher;
    private View verifyButton, verifyLayout, editNumberButton, containerView, progressView;

    /**
     * countdownStartMillis is the wall-clock time at which a full 120000 ms countdown began, and
     * it is what gets saved for restoring after a restart; remainingMillis is refreshed on every
     * timer tick, set to 0 when the code expires or is verified, and reset to 120000 before a new
     * code is sent.
     */
    private long countdownStartMillis, remainingMillis;
    private CountDownTimer countDownTimer;

    /**
     * Cached text of each PIN digit, written by that digit's watcher; the Delete-key listeners and
     * updatePinButtonState read these rather than the fields themselves.
     */
    private String pinText1 = "", pinText2 = "", pinText3 = "", pinText4 = "", pinText5 = "", pinText6 = "";
    /**
     * The country code and number that the most recent SMS code was requested for;
     * startVerification compares against them to decide whether a still-running countdown can be
     * reused.
     */
    private String lastPhoneNumber = "" , lastCountryCode = "" ;
    private String phoneNumber = "" , countryCode = "";

    /**
     * Screen state read by onBackPressed, the back-key listener and startVerification: 0 hidden
     * PIN layout, 1 waiting for the PIN, 2 code expired, 3 editing the number, 4 verified. States
     * 5 and 6 are only passed to setState and are never stored here.
     */
    private int state = 0;

    private String logTag = "Verify Phonenumber";

    private FirebaseAuth firebaseAuth;

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * Verification id handed over by onCodeSent; submitPin pairs it with the typed digits to build
     * the credential, and it is saved and restored with the pending verification.
     */
    private String requestId;

    /**
     * verified makes onDestroy discard rather than save the pending verification;
     * verificationInProgress goes true in sendVerificationCode and false when Firebase completes
     * or fails, and if it was saved as true a restored verification sends a fresh code.
     */
    private boolean restoringVerification = false, verified = false, verificationInProgress = false;

    /**
     * Snapshot read from preferences in onCreate and consumed once by restoreSavedVerification in
     * onResume, which sets it back to null.
     */
    private VerifyModel pendingVerification = null;

    /**
     * Removes both keys written by onDestroy so that no later launch restores an old verification.
     */
    private void clearVerificationPrefs() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.remove("IS_VERIFYING_NUMBER");
        prefEditor.remove("VERIFICATION_DATA");
        prefEditor.apply();
    }

    /**
     * Runs from onCreate before any view state is known; it only copies the saved values into
     * fields, and the countdown time is worked out later in onResume.
     */
    private void restoreVerificationState() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        restoringVerification = sharedPref.getBoolean("IS_VERIFYING_NUMBER", false);
        if (restoringVerification) {
            String json = sharedPref.getString("VERIFICATION_DATA", "");
            Gson gson = new Gson();
            // The JSON was produced by Gson from a VerifyModel in onDestroy, so the same class is
            // used to read it back.
            pendingVerification = gson.fromJson(json, VerifyModel.class);
            phoneNumber = pendingVerification.PhoneNumber;
            countryCode = pendingVerification.CountryCode;
            verificationInProgress = pendingVerification.IsVerificationInProgress;
            requestId = pendingVerification.RequestID;
        }
    }

    /**
     * finish() follows startActivity so this screen is not left in the back stack; the transition
     * override is applied after both calls.
     */
    private void openLanding() {
        Intent in = new Intent(this, LandingActivity.class);
        startActivity(in);
        finish();
        overridePendingTransition(R.anim.pop_in_right, R.anim.pop_out_left);
    }

    private void openSignUp() {
        Intent in = new Intent(this, SignUpActivity.class);
        startActivity(in);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Both flags are set together because setFocusable alone does not control whether a touch can
     * focus the field.
     */
    private void setPhoneFocusable(boolean isFocusable) {
        phoneNumberInput.setFocusableInTouchMode(isFocusable);
        phoneNumberInput.setFocusable(isFocusable);
    }

    /**
     * Used with false while a PIN is being checked so the digits cannot be changed, and with true
     * again when the check fails.
     */
    private void setPinFocusable(boolean isFocusable) {
        pinDigit1.setFocusableInTouchMode(isFocusable);
        pinDigit1.setFocusable(isFocusable);

        pinDigit2.setFocusableInTouchMode(isFocusable);
        pinDigit2.setFocusable(isFocusable);

        pinDigit3.setFocusableInTouchMode(isFocusable);
        pinDigit3.setFocusable(isFocusable);

        pinDigit4.setFocusableInTouchMode(isFocusable);
        pinDigit4.setFocusable(isFocusable);

        pinDigit5.setFocusableInTouchMode(isFocusable);
        pinDigit5.setFocusable(isFocusable);

        pinDigit6.setFocusableInTouchMode(isFocusable);
        pinDigit6.setFocusable(isFocusable);
    }

    /**
     * The border drawable signals progress: black for entry, yellow while checking, green once
     * verified and red on failure.
     */
    private void setPinBackground(int resId) {
        pinDigit1.setBackgroundResource(resId);
        pinDigit2.setBackgroundResource(resId);
        pinDigit3.setBackgroundResource(resId);
        pinDigit4.setBackgroundResource(resId);
        pinDigit5.setBackgroundResource(resId);
        pinDigit6.setBackgroundResource(resId);
    }

    /**
     * Hiding uses INVISIBLE, so the layout keeps its space. Asking to hide before the stub has
     * been inflated does nothing, and the first show inflates it, looks up its views and wires
     * their listeners exactly once.
     */
    private void showVerifyLayout(boolean show) {
        if (verifyLayout != null) {
            verifyLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        } else if (show) {
            ViewStub stub = (ViewStub) findViewById(R.id.layoutVerifyNumber);
            verifyLayout = stub.inflate();
            descriptionText = (TextView) verifyLayout.findViewById(R.id.textViewVerifyNumberDesc);
            pinDigit1 = (EditText) verifyLayout.findViewById(R.id.editTextNumber1);
            pinDigit2 = (EditText) verifyLayout.findViewById(R.id.editTextNumber2);
            pinDigit3 = (EditText) verifyLayout.findViewById(R.id.editTextNumber3);
            pinDigit4 = (EditText) verifyLayout.findViewById(R.id.editTextNumber4);
            pinDigit5 = (EditText) verifyLayout.findViewById(R.id.editTextNumber5);
            pinDigit6 = (EditText) verifyLayout.findViewById(R.id.editTextNumber6);

            checkPinButton = (Button) verifyLayout.findViewById(R.id.btnCheckPin);
            // Disables the button and locks the digits before the asynchronous sign-in, so the
            // same PIN cannot be submitted twice while the request is pending.
            checkPinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPinButton.setEnabled(false);
                    setPinFocusable(false);
                    setPinBackground(R.drawable.frame_white_border_yellow);
                    submitPin();
                }
            });

            resendSwitcher = (ViewSwitcher) verifyLayout.findViewById(R.id.viewSwitcher);
            countdownText = (TextView) verifyLayout.findViewById(R.id.textViewCountdown);

            cancelResendButton = (Button) verifyLayout.findViewById(R.id.btnCancelResend);
            cancelResendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes back to state 0, which hides the PIN layout and re-enables the
                        // phone verify button so a new code can be requested.
                        resetVerification();
                    }
                });

            resendButton = (Button) verifyLayout.findViewById(R.id.btnResendCode);
            resendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing the resend token makes Firebase send a new SMS for the same
                        // number instead of starting over; the countdown itself restarts only when
                        // onCodeSent calls setState(1).
                        clearPinFields();
                        resendCode("+" + countryCode + phoneNumber, resendToken);
                    }
                });

            editNumberButton = verifyLayout.findViewById(R.id.textViewEditNumber);
            editNumberButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field is assigned before setState because setState never stores 3
                        // itself, and startVerification later relies on state being non-zero to
                        // reuse the running countdown for the same number.
                        state = 3;
                        setState(VerifyPhoneNumberActivity.this.state);
                    }
                });
            setupPinWatchers();
        }
    }

    private void resetVerification () {
        state = 0;
        setState(VerifyPhoneNumberActivity.this.state);
    }

    /**
     * Goes through state 6, which re-enables the phone input when the PIN layout is not visible
     * and re-enables the PIN entry when it is.
     */
    private void showPhoneEntry() {
        setState(6);
    }

    /**
     * Same lazy-inflation scheme as showVerifyLayout; an inflated ViewStub becomes visible, so the
     * first show needs no extra visibility call.
     */
    private void showProgress(boolean show) {
        if (progressView != null) {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        } else if (show) {
            ViewStub stub = (ViewStub) findViewById(R.id.progressBarLoading);
            progressView = stub.inflate();
        }
    }

    /**
     * State 5 re-enables the PIN entry with a red border, or returns to the phone input if the PIN
     * layout is not showing.
     */
    private void showVerificationError() {
        setState(5);
    }

    /**
     * The parameter hides the field. Only case 1 writes this.state, so a caller that needs the
     * state to stick must assign the field first. A transition asked for while the activity is
     * paused is made on resume.
     */
    private void setState(int state) {
        if (isPaused()) {
            runOnResume(new Runnable() {
                @Override
                public void run() {
                    setState(state);
                }
            });
            return;
        }
        // Only case 1 stores the state in the field; the other cases change the views alone.
        switch (state) {
            case 0: // hide verification
                showVerifyLayout(false);
                clearPinFields();
                verifyButton.setEnabled(true);
                break;
            case 1: // verifying
                showVerifyLayout(true);
                showProgress(false);
                // The description gets the code length 6 and the number shown as, for example, "
                // (+60)123456789".
                descriptionText.setText(String.format(getResources().getString(R.string.label_verify_number_desc), 6, " (+" + countryCode + ")" + phoneNumber));
                resendSwitcher.setDisplayedChild(0);
                this.state = 1;
                setPinBackground(R.drawable.frame_white_border_black);

                // Any earlier timer is cancelled first, so two timers never write remainingMillis
                // and countdownText at the same time.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                // A value of 0 or less means no countdown is left to continue, so a full 120
                // seconds is started and old digits are cleared; a positive value, such as one
                // left by onResume, is kept and the timer runs only for what remains.
                if (remainingMillis <= 0) {
                    remainingMillis = 120000;
                    clearPinFields();
                }

                // Ticks once per second; onTick keeps remainingMillis current so onDestroy can
                // tell whether a countdown is still running.
                countDownTimer = new CountDownTimer(remainingMillis, 1000) {

                    public void onTick(long millisUntilFinished) {
                        remainingMillis = millisUntilFinished;
                        // Shows minutes and seconds: for 95000 ms, toMinutes gives 1 minus 0
                        // whole-hour minutes, and toSeconds gives 95 minus 60, so the text reads
                        // "1:35".
                        String text = String.format(Locale.ENGLISH,
                                "%01d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(remainingMillis) -
                                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMillis)),
                                TimeUnit.MILLISECONDS.toSeconds(remainingMillis) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
                        countdownText.setText(text);
                    }

                    // Expiry stores state 2 before switching, so the back handling then offers a
                    // new code instead of asking to abandon the verification.
                    public void onFinish() {
                        remainingMillis = 0;
                        VerifyPhoneNumberActivity.this.state = 2;
                        setState(VerifyPhoneNumberActivity.this.state);

                    }
                };
                countDownTimer.start();
                // remainingMillis is exactly 120000 only when a fresh countdown was started, so a
                // resumed countdown keeps the start time it was restored with.
                if (remainingMillis == 120000) {
                    countdownStartMillis = (new Date()).getTime();
                }

                break;
            // The resend switcher's second child holds the resend and cancel buttons.
            case 2: // code expired
                descriptionText.setText(R.string.label_verification_code_expired_desc);
                resendSwitcher.setDisplayedChild(1);
                break;
            case 3: // edit number
                // Hides the PIN layout first so that state 6 sees it invisible and re-enables the
                // phone input.
                showVerifyLayout(false);
                showPhoneEntry();
                break;
            case 4: // verified
                // remainingMillis is cleared only when a timer existed.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    remainingMillis = 0;
                }

                // The green border is applied only when the PIN layout is on screen, since a
                // verification settled by the web service never inflated it.
                if (verifyLayout != null && verifyLayout.getVisibility() == View.VISIBLE) {
                    setPinBackground(R.drawable.frame_white_border_green);
                }
                break;
            // State 5 falls through into the state 6 handling; both stop the progress spinner and
            // re-enable whichever input is on screen.
            case 5: // verification failed
            case 6: // phone number input
                showProgress(false);

                // While the PIN layout is visible, the digits are unlocked and focus goes to the
                // sixth digit with the cursor at its end, ready to correct the code.
                if (verifyLayout != null && verifyLayout.getVisibility() == View.VISIBLE) {
                    setPinFocusable(true);
                    checkPinButton.setEnabled(true);
                    pinDigit6.requestFocus();
                    pinDigit6.setSelection(pinDigit6.getText().length());

                    if (state == 5) {
                        setPinBackground(R.drawable.frame_white_border_red);
                    } else {
                        setPinBackground(R.drawable.frame_white_border_black);
                    }
                } else {
                    setPhoneFocusable(true);
                    verifyButton.setEnabled(true);
                }
        }
    }

    /**
     * Validates the input, then asks the web service to verify the number before any SMS is sent.
     */
    private void submitPhoneNumber() {
        // Invalid input shows a toast, refocuses the field and opens the keyboard instead of
        // sending anything.
        if (!FormatUtils.isValidMalaysianPhone(phoneNumberInput)) {
            Toast.makeText(VerifyPhoneNumberActivity.this, "Please input mobile number", Toast.LENGTH_LONG).show();
            phoneNumberInput.requestFocus();
            KeyboardUtils.showKeyboard(phoneNumberInput);
            return;
        }

        if (phoneNumberInput.getText().toString().isEmpty()) {
            return;
        }
        showProgress(true);
        // Drops the leading plus from the shown country code, so "+60" becomes "60"; the other
        // code paths add the "+" back when building the number.
        countryCode = countryCodeText.getText().toString().replaceFirst("\\+", "");
        phoneNumber = FormatUtils.getPhoneText(phoneNumberInput);
        VerifyModel model = new VerifyModel();
        model.CountryCode = countryCode;
        model.PhoneNumber = phoneNumber;
        // The callback is wrapped with whenResumed from the base activity before Retrofit delivers
        // it.
        WebServiceUtils.getBreakdownService(VerifyPhoneNumberActivity.this).verifyBypassPhoneNumber(model, whenResumed(new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse result, Response response) {
                // Only return code 200 skips SMS verification; any other code and a network
                // failure both fall back to the Firebase flow.
                if (result.getReturnCode()==200){
                    navigateToLogin();
                }else{
                    startVerification();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                startVerification();
            }
        }));
    }

    /**
     * Shared end point of both routes to success, the web-service result and the Firebase sign-in.
     */
    private void navigateToLogin() {
        // Setting verified stops onDestroy from saving a pending verification once this activity
        // finishes.
        verified = true;
        state = 4;
        setState(VerifyPhoneNumberActivity.this.state);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(VerifyPhoneNumberActivity.this);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean("phoneVerified", true);
        // Stored as "+countryCode number", for example "+60 123456789" when countryCode is "60".
        prefEditor.putString("phoneNumber",
                String.format(Locale.ENGLISH, "+%s %s", countryCode, phoneNumber));
        prefEditor.apply();

        Intent in = new Intent(VerifyPhoneNumberActivity.this, LoginActivity.class);
        startActivity(in);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        VerifyPhoneNumberActivity.this.finish();
    }

    /**
     * Decides whether a new SMS is needed for the number now in countryCode and phoneNumber.
     */
    private void startVerification(){
        if (lastPhoneNumber != null &&
                lastPhoneNumber.equals(phoneNumber) &&
                lastCountryCode.equals(countryCode)){
            // The same number with time left and a non-zero state reuses the running countdown:
            // for example, after Edit number (state 3) with 80 seconds left, resubmitting the same
            // number reopens the PIN layout without sending another code. After a cancel (state
            // 0), or once the code has expired, a new code is sent.
            if (remainingMillis > 0 && state != 0) {
                verifyLayout.setVisibility(View.VISIBLE);
                clearPinFields();
                showProgress(false);
                state = 1;
            } else {
                // The countdown is reset to a full 120000 ms and the number is recorded before the
                // request is sent, so a repeat submission of the same number can be recognised.
                remainingMillis = 120000;
                lastPhoneNumber= phoneNumber;
                lastCountryCode = countryCode;
                sendVerificationCode("+" + countryCode + phoneNumber);
            }
        } else {
            remainingMillis = 120000;
            lastPhoneNumber= phoneNumber;
            lastCountryCode = countryCode;
            sendVerificationCode("+" + countryCode + phoneNumber);
        }
    }

    /**
     * Besides emptying all six digits, this resets the border to black and disables the check
     * button until all digits are filled again.
     */
    private void clearPinFields() {
        pinDigit1.setText("");
        pinDigit2.setText("");
        pinDigit3.setText("");
        pinDigit4.setText("");
        pinDigit5.setText("");
        pinDigit6.setText("");

        setPinBackground(R.drawable.frame_white_border_black);
        checkPinButton.setEnabled(false);
        checkPinButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch that goes down outside the focused text field removes its focus; for the phone
        // field, its focus listener then hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // getGlobalVisibleRect and getRawX/getRawY both use screen coordinates, so the
                // bounds test compares like with like.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Once verified, the normal back handling runs; the state checks below are still evaluated
        // afterwards.
        if (verified) {
            super.onBackPressed();
        }
        // While waiting for the PIN, back asks for confirmation; Yes leaves for the landing screen
        // and No only closes the dialog.
        if (state == 1) { // verifying
            final View viewGroup = getLayoutInflater().inflate(R.layout.dialog_yes_no, null);
            TextView txtMessage = ((TextView) viewGroup.findViewById(R.id.message));
            Button btnYes = ((Button) viewGroup.findViewById(R.id.btnYes));
            Button btnNo = ((Button) viewGroup.findViewById(R.id.btnNo));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(viewGroup);
            // Not cancelable, so the dialog can only be closed through its two buttons.
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();

            txtMessage.setText(getString(R.string.label_pin_verifying));

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLanding();
                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else if (state == 2) { // code expired
            if (verifyLayout.getVisibility() == View.VISIBLE) {
                resetVerification ();
            }
            showPhoneEntry();
        } else {
            openLanding();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_home_with_gradient);
        setContentView(R.layout.activity_verify_phone_number);

        // Initialize Firebase Auth
        firebaseAuth = FirebaseAuth.getInstance();

        // Firebase results are ignored while the activity is paused, except onCodeSent. That one
        // still stores the verification id and token, and setState makes the UI change on resume.
        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d(logTag, "onVerificationCompleted:" + credential);
                if (isPaused()) {
                    return;
                }
                // Firebase has produced a credential without a typed PIN, so it is signed in
                // directly and the request is no longer in progress.
                verificationInProgress = false;
                signInWithCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(logTag, "onVerificationFailed", e);
                if (isPaused()) {
                    return;
                }
                verificationInProgress = false;
                showProgress(false);
                // The failure type chooses the message: an invalid phone number, too many
                // requests, or a general server error.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    showErrorDialog(null,
                            getString(R.string.toast_invalid_phone_number),
                            "VerifyPhoneErrorDialog");
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    showErrorDialog(null,
                            getString(R.string.sign_up_quota_exceed),
                            "VerifyPhoneErrorDialog");
                } else {
                    showErrorDialog(null,
                            getString(R.string.title_server_error),
                            "VerifyPhoneErrorDialog");
                }
                showVerificationError();
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d(logTag, "onCodeSent:" + verificationId);

                // Kept for submitPin and for the resend button; any later onCodeSent replaces both
                // values.
                requestId = verificationId;
                resendToken = token;

                showProgress(false);
                // State 1 shows the PIN layout and starts or continues the countdown.
                setState(1);
            }
        };

        LayoutInflater inflater = getLayoutInflater();
        // The input layout is inflated separately and added to the shareContainer, and it carries
        // its own back-key listener.
        View rootView = inflater.inflate(R.layout.layout_verify_phone_number_input, null);
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed in every state here: state 1 goes to the confirmation dialog,
                // state 2 returns to phone entry, and any other state does nothing.
                if( keyCode == KeyEvent.KEYCODE_BACK) {
                    if (state == 1) {
                        onBackPressed();
                    } else if (state == 2) {
                        showPhoneEntry();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        ((LinearLayout) findViewById(R.id.shareContainer)).addView(rootView);

        containerView = findViewById(R.id.containerVerify);
        phoneNumberInput = ((EditText) findViewById(R.id.editTextPhoneNumber));
        countryCodeText = ((TextView) findViewById(R.id.countryCodeTv));
        // The country prefix is fixed in code, and submitPhoneNumber reads it back from this view.
        countryCodeText.setText("+60");
        verifyButton = findViewById(R.id.buttonVerify);

        // GroupingTextWatcher calls onFormatted after it reformats the input, and the verify
        // button is enabled only while the field is non-empty.
        phoneNumberInput.addTextChangedListener(new GroupingTextWatcher(phoneNumberInput, new GroupingTextWatcher.OnFormattedListener() {
            @Override
            public void onFormatted() {
                if (phoneNumberInput.getText().length() > 0) {
                    verifyButton.setEnabled(true);
                } else {
                    verifyButton.setEnabled(false);
                }
            }
        }));

        phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on an empty field is consumed without doing anything.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (phoneNumberInput.length() == 0) {
                        return true;
                    }
                    KeyboardUtils.hideKeyboard(v);
                    submitPhoneNumber();
                    return true;
                }
                return false;
            }
        });

        // Leaving the phone field by any means closes the soft keyboard.
        phoneNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    KeyboardUtils.hideKeyboard(v);
                }
            }
        });

        // Hides the keyboard before submitting so the progress spinner is not covered.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(v);
                submitPhoneNumber();
            }
        });

        // Starts disabled until the text watcher sees input.
        verifyButton.setEnabled(false);

        // The receiver is registered here and unregistered in onDestroy, so the two calls stay
        // paired over the activity's lifetime.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);

        signUpText = (TextView) findViewById(R.id.textViewSignUp);
        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignUp();
            }
        });

        // Must run after the views exist, since the values it reads are applied in onResume.
        restoreVerificationState();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The verification is saved only when it is unverified, the PIN layout is on screen, the
        // countdown child (not the resend buttons) is displayed and time remains; in every other
        // case the saved keys are cleared.
        if (!verified && verifyLayout != null
                && verifyLayout.getVisibility() == View.VISIBLE
                && resendSwitcher.getDisplayedChild() == 0
                && remainingMillis > 0) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefEditor = sharedPref.edit();

            VerifyModel model = new VerifyModel();
            model.CountryCode = countryCode;
            model.PhoneNumber = phoneNumber;
            model.MlilisCountDownStartTime = countdownStartMillis;
            model.IsVerificationInProgress = verificationInProgress;
            model.RequestID = requestId;

            Gson gson = new Gson();
            String json = gson.toJson(model);

            // The boolean flag is what restoreVerificationState checks before it reads the JSON.
            prefEditor.putBoolean("IS_VERIFYING_NUMBER", true);
            prefEditor.putString("VERIFICATION_DATA", json);
            prefEditor.apply();
        } else {
            clearVerificationPrefs();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreSavedVerification();
        setOfflineBarHidden(NetworkUtils.isConnected(this));
    }

    /**
     * Returns at once when nothing was restored, so after the first resume that consumes the
     * snapshot this does nothing.
     */
    private void restoreSavedVerification() {
        if (pendingVerification == null) {
            return;
        }
        Date now = new Date();
        long nowInMillis = now.getTime();
        countdownStartMillis = pendingVerification.MlilisCountDownStartTime;
        // Remaining time is measured from the saved start: a countdown started 50000 ms before now
        // leaves 70000 ms, while one started 120000 ms or more ago leaves nothing and the saved
        // data is just discarded.
        remainingMillis = (countdownStartMillis + 120000) - nowInMillis;
        if (remainingMillis > 0) {
            // state is set to 1 directly, without calling setState, so the PIN layout appears only
            // when a resent code triggers onCodeSent.
            state = 1;
            phoneNumberInput.setText(pendingVerification.PhoneNumber);
            phoneNumber = pendingVerification.PhoneNumber;
            requestId = pendingVerification.RequestID;

            // Clearing the keys right away means the same snapshot is not restored twice.
            clearVerificationPrefs();
            // Restarting the request at the restored number leads to onCodeSent, which calls
            // setState(1) and continues the countdown from remainingMillis.
            if (verificationInProgress) {
                // Restart verification
                sendVerificationCode("+" + pendingVerification.CountryCode + pendingVerification.PhoneNumber);
            }
        } else {
            clearVerificationPrefs();
        }
        // Consumed, so later resumes do not restore it again.
        pendingVerification = null;
    }

    @Override
    protected void onStop() {
        showProgress(false);
        super.onStop();
    }

    /**
     * Firebase times out after 120 seconds, the same length as the on-screen countdown, and is
     * bound to this activity. The in-progress flag and spinner are set right after the request.
     */
    public void sendVerificationCode(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 120, TimeUnit.SECONDS, this, verificationCallbacks);
        // This flag is what onDestroy saves, so a restore knows whether to send a new code.
        verificationInProgress = true;
        showProgress(true);
    }

    /**
     * Unlike sendVerificationCode, this neither sets verificationInProgress nor shows the spinner.
     */
    private void resendCode(String phoneNumber, PhoneAuthProvider.ForceResendingToken token){
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber, // Phone number to verify
                120, // Timeout duration
                TimeUnit.SECONDS, // Unit of timeout
                this,                 // Activity (for callback binding)
                verificationCallbacks,         // OnVerificationStateChangedCallbacks
                token);          // ForceResendingToken from callbacks
    }


    /**
     * Builds a credential from the id received in onCodeSent and the typed code, then follows the
     * same sign-in path used for automatic verification.
     */
    private void verifyWithCode(String verificationId, String code){
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);
    }

    /**
     * Signs in with a credential from either the typed PIN or automatic verification; the listener
     * is bound to this activity.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // The spinner is hidden on both outcomes before anything else runs.
                        showProgress(false);
                        if (task.isSuccessful()) {
                            Log.d(logTag, "signInWithCredential:success");

                            if (!isPaused()) {
                                Toast.makeText(VerifyPhoneNumberActivity.this, getString(R.string.toast_phone_number_verified),
                                        Toast.LENGTH_SHORT).show();
                            }
                            // Navigation runs even while paused, because only the toast depends on
                            // being in front.
                            navigateToLogin();
                        } else {
                            // Sign in failed, display a message and update the UI
                            Log.w(logTag, "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                Log.w(logTag, "FirebaseAuthInvalidCredentialsException");
                                if (!isPaused()){
                                    showErrorDialog(getString(R.string.title_invalid_verification_code),
                                            getString(R.string.message_invalid_verification_code),
                                            "VerifyPhoneErrorDialog");
                                }

                            } else {
                                if (!isPaused()) {
                                    showErrorDialog(null,
                                            getString(R.string.title_server_error),
                                            "VerifyPhoneErrorDialog");
                                }
                            }
                            // Runs whether or not a dialog was shown; while paused, setState
                            // defers it until resume.
                            showVerificationError();
                        }
                    }
                });
    }

    /**
     * Each digit moves focus forward when filled and, on Delete in an empty digit, back to the
     * previous one; every change rechecks whether all six digits are present.
     */
    private void setupPinWatchers() {
        pinDigit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Updates the cache before the Delete-key listener on the next digit reads it.
                pinText1 = pinDigit1.getText().toString();

                // A filled digit moves focus on to the next one; clearing a digit disables the
                // check button and restores the black border.
                if (editable.length() > 0) {
                    pinDigit2.requestFocus();
                    updatePinButtonState();
                } else {
                    // The button state is checked first, so an already disabled button leaves the
                    // border unchanged.
                    if (checkPinButton.isEnabled()) {
                        checkPinButton.setEnabled(false);
                        setPinBackground(R.drawable.frame_white_border_black);
                    }
                }
            }
        });

        pinDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                pinText2 = pinDigit2.getText().toString();

                if (editable.length() > 0) {
                    pinDigit3.requestFocus();
                    updatePinButtonState();
                } else {
                    if (checkPinButton.isEnabled()) {
                        checkPinButton.setEnabled(false);
                        setPinBackground(R.drawable.frame_white_border_black);
                    }
                }
            }
        });

        // When the second digit is already empty, Delete moves focus to the first digit with the
        // cursor at its end, so repeated Deletes walk back through the code.
        pinDigit2.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (pinText2.isEmpty()) {
                        pinDigit1.requestFocus();
                        pinDigit1.setSelection(pinText1.length());
                    }
                }
                // Returning false lets the field handle the Delete key normally as well.
                return false;
            }
        });

        pinDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                pinText3 = pinDigit3.getText().toString();

                if (editable.length() > 0) {
                    pinDigit4.requestFocus();
                    updatePinButtonState();
                } else {
                    if (checkPinButton.isEnabled()) {
                        checkPinButton.setEnabled(false);
                        setPinBackground(R.drawable.frame_white_border_black);
                    }
                }
            }
        });

        pinDigit3.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (pinText3.isEmpty()) {
                        pinDigit2.requestFocus();
                        pinDigit2.setSelection(pinText2.length());
                    }
                }
                return false;
            }
        });

        pinDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                pinText4 = pinDigit4.getText().toString();

                if (editable.length() > 0) {
                    pinDigit5.requestFocus();
                    updatePinButtonState();
                } else {
                    if (checkPinButton.isEnabled()) {
                        checkPinButton.setEnabled(false);
                        setPinBackground(R.drawable.frame_white_border_black);
                    }
                }
            }
        });

        pinDigit4.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (pinText4.isEmpty()) {
                        pinDigit3.requestFocus();
                        pinDigit3.setSelection(pinText3.length());
                    }
                }
                return false;
            }
        });

        pinDigit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                pinText5 = pinDigit5.getText().toString();

                if (editable.length() > 0) {
                    pinDigit6.requestFocus();
                    updatePinButtonState();
                } else {
                    if (checkPinButton.isEnabled()) {
                        checkPinButton.setEnabled(false);
                        setPinBackground(R.drawable.frame_white_border_black);
                    }
                }
            }
        });

        pinDigit5.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (pinText5.isEmpty()) {
                        pinDigit4.requestFocus();
                        pinDigit4.setSelection(pinText4.length());
                    }
                }
                return false;
            }
        });

        pinDigit6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                pinText6 = pinDigit6.getText().toString();

                // The last digit sends focus to the first empty digit, so typing it early does not
                // skip a gap; when all six are filled it enables the check button and hides the
                // keyboard.
                if (editable.length() > 0) {
                    if (pinText1.isEmpty()) {
                        pinDigit1.requestFocus();
                    } else if (pinText2.isEmpty()) {
                        pinDigit2.requestFocus();
                    } else if (pinText3.isEmpty()) {
                        pinDigit3.requestFocus();
                    } else if (pinText4.isEmpty()) {
                        pinDigit4.requestFocus();
                    } else if (pinText5.isEmpty()) {
                        pinDigit5.requestFocus();
                    } else if (pinText6.isEmpty()) {
                        pinDigit6.requestFocus();
                    } else {
                        checkPinButton.setEnabled(true);
                        KeyboardUtils.hideKeyboard(containerView);
                    }
                    // Rechecks all six cached digits, disabling the button again if any is empty.
                    updatePinButtonState();
                } else {
                    checkPinButton.setEnabled(false);
                    setPinBackground(R.drawable.frame_white_border_black);
                }
            }
        });

        pinDigit6.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (pinText6.isEmpty()) {
                        pinDigit5.requestFocus();
                        pinDigit5.setSelection(pinText5.length());
                    }
                }
                return false;
            }
        });

        // Done on the last digit submits the PIN just as the check button does, with the digits
        // locked and a yellow border while waiting.
        pinDigit6.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setPinFocusable(false);
                    setPinBackground(R.drawable.frame_white_border_yellow);
                    submitPin();
                }
                // Returning false leaves the keyboard's default Done behaviour in place.
                return false;
            }
        });
    }

    /**
     * Joins the six digits in order, so digits 1 to 6 holding "1" to "6" give "123456".
     */
    private void submitPin() {
        String pinValue = pinDigit1.getText().toString() +
                pinDigit2.getText().toString() +
                pinDigit3.getText().toString() +
                pinDigit4.getText().toString() +
                pinDigit5.getText().toString() +
                pinDigit6.getText().toString();
        // Uses the id received in onCodeSent, so this only makes sense after a code was sent.
        verifyWithCode(requestId, pinValue);
    }

    /**
     * The check button is enabled only when all six cached digits are non-empty; any single empty
     * digit disables it.
     */
    private void updatePinButtonState(){
        if (!pinText1.isEmpty() &&
                !pinText2.isEmpty() &&
                !pinText3.isEmpty() &&
                !pinText4.isEmpty() &&
                !pinText5.isEmpty() &&
                !pinText6.isEmpty()) {
            checkPinButton.setEnabled(true);
        } else {
            checkPinButton.setEnabled(false);
        }
    }
}
