package com.garnelor.breakdownservicedriverapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The field no screen lays out yet: a key goes to the input method before the field, and reaches the field once. */
@RunWith(RobolectricTestRunner.class)
public class CustomEditTextTest {

    @Test
    public void aKeyPassesThePreInputMethodStepUntyped() {
        CustomEditText field = new CustomEditText(RuntimeEnvironment.getApplication());
        KeyEvent five = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5);
        assertFalse(field.dispatchKeyEventPreIme(five)); // the input method's turn comes next
        assertEquals("", field.getText().toString());
        field.dispatchKeyEvent(five);
        assertEquals("5", field.getText().toString());
    }
}
