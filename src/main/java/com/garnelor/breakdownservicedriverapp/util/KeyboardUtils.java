package com.garnelor.breakdownservicedriverapp.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * A class with static methods to help working with on-screen keyboard.
 */

public class KeyboardUtils {

    /**
     * Attempts to hide the on-screen keyboard.
     *
     * @param view a view attached to the window your focus
     *                    is currently in.
     */
    public static void hideKeyboard(View view) {
        // A null view is a no-op, not an error.
        if (view == null)
            return;
        Context context = view.getContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hide request is only sent while an input method is active; otherwise nothing
        // happens.
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Displays a keyboard
     *
     * @param view the view to type into
     */
    public static void showKeyboard(View view) {
        if (view == null)
            return;
        InputMethodManager imm = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The "+" is added only when it is missing: "60123" becomes "+60123", and "+60123" is returned
     * unchanged.
     */
    public static String addPlusPrefix(String phoneNumber) {
        if (!phoneNumber.startsWith("+"))
            return "+" + phoneNumber;
        return phoneNumber;
    }
}
