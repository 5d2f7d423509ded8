/*
 * Feeds EditText fields to FormatUtils under Robolectric to pin down which Malaysian phone inputs
 * pass and how getPhoneText normalises them.
 */
package com.garnelor.breakdownservicedriverapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Malaysian phone rule that phone verification rests on. */
@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    /**
     * The application context from Robolectric lets an EditText exist in a JVM test, and
     * FormatUtils reads fields, not strings.
     */
    private static EditText field(String text) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText(text);
        return editText;
    }

    @Test
    public void malaysianMobileNumbersAreAcceptedWithOrWithoutTrunkZeroAndSpaces() {
        assertTrue(FormatUtils.isValidMalaysianPhone(field("12 345 6789")));
        assertTrue(FormatUtils.isValidMalaysianPhone(field("0123456789")));
        // Leading 0 and spaces are dropped, leaving nine digits.
        assertEquals("123456789", FormatUtils.getPhoneText(field("012 345 6789")));
    }

    @Test
    public void tooShortOrForeignNumbersAreRefused() {
        assertFalse(FormatUtils.isValidMalaysianPhone(field("12")));
        assertFalse(FormatUtils.isValidMalaysianPhone(field("")));
        // Ten digits alone do not pass: this number is refused.
        assertFalse(FormatUtils.isValidMalaysianPhone(field("2025550123")));
    }
}
