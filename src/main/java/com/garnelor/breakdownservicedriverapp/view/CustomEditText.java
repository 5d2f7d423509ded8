/*
 * An AppCompatEditText that drops its focus when the keyboard's Done or Next action fires, when
 * Enter is released, or when Back is released before the keyboard handles it. In each case normal
 * handling still continues afterwards.
 */
package com.garnelor.breakdownservicedriverapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText
{
    public CustomEditText(Context context) {
        super(context);

        setupEditorActions();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupEditorActions();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupEditorActions();
    }

    private void setupEditorActions(){
        setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action to its default handling after focus is
                // cleared.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    v.clearFocus();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // && binds tighter than ||, so this reads as (Back released) or (Enter on any action), and
        // Enter clears focus on both press and release.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                || keyCode == KeyEvent.KEYCODE_ENTER)
        {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
