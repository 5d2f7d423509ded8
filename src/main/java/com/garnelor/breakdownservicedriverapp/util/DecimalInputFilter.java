/*
 * Input filter that limits a text field to a decimal number, with at most w-1 digits before the
 * point and d-1 after it. Any edit whose resulting text would not match is rejected.
 */
package com.garnelor.breakdownservicedriverapp.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    Pattern pattern;

    public DecimalInputFilter(int w, int d) {
        // The alternatives are digits with an optional fraction, empty text, or a lone point; with
        // w=5 and d=3, "1234.56" passes and "12345" fails.
        pattern = Pattern.compile("[0-9]{0," + (w - 1) + "}+((\\.[0-9]{0," + (d - 1) + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text as it would read after the edit, so the whole value is checked;
        // returning "" drops the edit and null keeps it.
        Matcher matcher = pattern.matcher(new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()));
        if (!matcher.matches())
            return "";
        return null;
    }
}
