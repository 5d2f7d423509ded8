/*
 * Static helpers for validating email and Malaysian phone input, showing and hiding the keyboard,
 * and turning phone-like words into tap-to-dial links. It also stores the location-updates flag in
 * default shared preferences and formats job titles, durations, distances and URLs for display.
 * The phone helpers share one rule: getPhoneText normalises the field text before the
 * libphonenumber checks in isValidMalaysianPhone.
 */
package com.garnelor.breakdownservicedriverapp.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.garnelor.breakdownservicedriverapp.model.JobDetailResponse;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

public class FormatUtils {

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before the pattern runs.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static void focusAndShowKeyboard(EditText editText) {
        editText.requestFocus();
        // Selecting all the text means the next keystroke replaces the old value.
        editText.selectAll();
        KeyboardUtils.showKeyboard(editText);
    }

    public static boolean isValidMalaysianPhone(EditText etMobileNumber) {
        // Parse phone number with default region as Malaysia
        String stringPhoneNumber = getPhoneText(etMobileNumber);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        // The cheap possibility check runs first, so clearly wrong lengths fail without a full
        // parse.
        if (phoneNumberUtil.isPossibleNumber(stringPhoneNumber, "MY")) {
            try {
                return phoneNumberUtil.isValidNumberForRegion(phoneNumberUtil.parse(stringPhoneNumber, "MY"), "MY");
            } catch (Exception e) {
                // If parsing throws, the number is accepted on length alone, for example when it
                // has 7 or more characters.
                return stringPhoneNumber.length() >= 7;
            }
        }
        return false;
    }

    public static void setupHideKeyboardOnTouch(View view, final Activity activity) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    KeyboardUtils.hideKeyboard(v);
                    if (activity.getCurrentFocus() instanceof EditText) {
                        activity.getCurrentFocus().clearFocus();
                    }
                    // Returning false leaves the touch unconsumed, so buttons and lists still
                    // react after the keyboard hides.
                    return false;
                }
            });
        }
        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Container views also get the listener before their children are visited, so taps on
            // empty space inside a layout hide the keyboard too.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupHideKeyboardOnTouch(innerView, activity);
            }
        }
    }

    public static String getPhoneText(EditText etPhone) {
        String text = etPhone.getText().toString();
        // Removes only the first '+' and then every space, and drops a leading '0' only when more
        // than two characters remain. For example, "+60 12 345 6789" becomes "60123456789", and
        // "012 345" becomes "12345".
        String replaceString = text.replaceFirst("\\+", "");
        replaceString = replaceString.replace(" ", "");
        if (replaceString.length() > 2 && replaceString.startsWith("0")) {
            replaceString = replaceString.substring(1);
        }
        return replaceString;
    }

    public static boolean alwaysEnabled() {
        return true;
    }

    public static SpannableStringBuilder linkifyPhoneNumbers(String text, final Context context) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder();
        // This replaces the two characters backslash and 'n' with a space, not real newlines.
        text = text.replace("\\n", " ");
        // Each word is appended back with one trailing space, so the result always ends in a
        // space.
        String[] strings = text.split(" ");
        for (final String word : strings) {
            // Only words longer than 7 characters that look Malaysian are parsed. That means a
            // trimmed prefix of +60, 60 or 0, or containing "01" anywhere.
            if ((word.trim().startsWith("+60") ||
                    word.trim().startsWith("60") ||
                    word.trim().startsWith("0") ||
                    word.contains("01")) && word.length() > 7) {
                // Use the last number found in the word.
                PhoneNumberMatch phoneNumberObj = null;
                for (PhoneNumberMatch match : PhoneNumberUtil.getInstance().findNumbers(word, "MY")) {
                    phoneNumberObj = match;
                }
                if (phoneNumberObj != null) {
                    // Country code and national number are joined as digits, for example 60 and
                    // 123456789 give "60123456789", which dials as "tel:+60123456789".
                    final String phoneNumber = "" + phoneNumberObj.number().getCountryCode() + phoneNumberObj.number().getNationalNumber();
                    int toAppendLength = word.length();
                    spanTxt.append(String.format("%s ", word));
                    // The span covers the whole word but not its trailing space, from length minus
                    // word length minus 1 up to length minus 1.
                    spanTxt.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + KeyboardUtils.addPlusPrefix(phoneNumber)));
                                // With no dialer app, or when the launch is refused, the tap does
                                // nothing.
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException | SecurityException ignored) {
                            }
                        }
                    }, spanTxt.length() - toAppendLength - 1, spanTxt.length() - 1, 0);
                } else {
                    spanTxt.append(String.format("%s ", word));
                }
            } else {
                spanTxt.append(String.format("%s ", word));
            }
        }
        return spanTxt;
    }

    public static boolean isLocationUpdatesRequested(Context context) {
        // The getter and setter share this exact key, so a change to its spelling must be made in
        // both. The value is false until it is first set.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("requesting_locaction_updates", false);
    }

    public static void setLocationUpdatesRequested(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("requesting_locaction_updates", requestingLocationUpdates)
                .apply();
    }

    public static String formatJobTitle(JobDetailResponse jobDetailResponse, boolean withBullet) {
        // With the bullet, this prints the bullet character and a space, then SubPaymentType, " -
        // " and OnlineRefNum.
        return String.format("%s%s - %s", withBullet ? "\u2022 " : "", jobDetailResponse.SubPaymentType, jobDetailResponse.OnlineRefNum);
    }

    public static String formatDuration(int durationInSeconds) {
        // Leftover seconds are truncated: 3725 seconds is 62 minutes, giving "1 HR 2 MIN", and 59
        // seconds gives "0 MIN".
        int durationInMinutes = durationInSeconds / 60;
        if (durationInMinutes >= 60) {
            return durationInMinutes / 60 + " HR " + durationInMinutes % 60 + " MIN";
        }
        return durationInMinutes + " MIN";
    }

    public static String formatDistance(double distanceInMeters) {
        double distanceInKM = distanceInMeters / 1000.0;
        if (distanceInKM < 10) {
            // Locale.ENGLISH keeps a dot as the decimal separator, for example 2345 meters prints
            // as "2.3 KM".
            return String.format(Locale.ENGLISH, "%.1f", distanceInKM) + " KM";
        }
        // At 10 km or more the fraction is cut off, so 12800 meters prints as "12 KM".
        return (int) distanceInKM + " KM";
    }

    public static String normalizeUrl(String url) {
        try {
            // Decoding first also turns '+' into a space. The multi-argument URI constructor below
            // then re-encodes illegal characters per component, so "a%20b" in a path comes back as
            // "a%20b".
            url = URLDecoder.decode(url, "UTF-8");
            final URL urlObj = new URL(url);
            // URL.getPort returns -1 when no port is given, which the URI constructor treats as no
            // port.
            final URI uri = new URI(urlObj.getProtocol(), urlObj.getUserInfo(), urlObj.getHost(), urlObj.getPort(), urlObj.getPath(), urlObj.getQuery(), urlObj.getRef());
            return uri.toURL().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any decode, parse or build failure yields an empty string rather than an exception.
        return "";
    }

}
