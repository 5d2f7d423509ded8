/*
 * Reformats an EditText's text as the user types into a group of two characters, then a group of
 * three, then the rest, with a space after each full leading group, so "1234567" shows as "12 345
 * 67". beforeTextChanged only flags a deletion of the trailing space. afterTextChanged then either
 * trims one more character or strips all spaces and rebuilds the grouping. The new text goes back
 * through replaceText, which detaches the watcher around its own setText so the change does not
 * re-enter it. The optional listener is told after each regrouping or clearing, but the trim path
 * returns before that.
 */
package com.garnelor.breakdownservicedriverapp.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class GroupingTextWatcher implements TextWatcher
{
    private EditText editText;
    private OnFormattedListener listener;
    /**
     * Set by beforeTextChanged and consumed by the very next afterTextChanged, which then trims
     * one character instead of regrouping.
     */
    private boolean skipNextChange;

    public GroupingTextWatcher(EditText editText, OnFormattedListener listener) {
        this.editText = editText;
        this.listener = listener;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * If the trailing space is about to be removed or replaced, the next pass drops the last
     * character. Backspacing "12 " therefore gives "1", not "12".
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        String input = s.toString();
        if (input.length() > 1 && count == 1 && start == input.length() - 1 && input.charAt(input.length() - 1) == ' ')
        {
            skipNextChange = true;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (skipNextChange) {
            skipNextChange = false;
            String input = s.toString();
            input = input.substring(0, input.length() - 1);
            replaceText(input);
            return;
        }

        String input = s.toString();
        int len = input.length();
        if (len > 0)
        {
            // Spaces are stripped first so text typed or pasted anywhere regroups from scratch:
            // "12 3456" becomes "123456", then "12 345 6".
            input = input.replace(" ", "");
            String g1 = "";
            String g2 = "";
            String g3 = "";
            if (input.length() >= 2){
                g1 = input.substring(0, 2);
            } else {
                g1 = input;
            }

            if(input.length() >= 5){
                g2 = input.substring(2, 5);
                g3 = input.substring(5);
            } else if (input.length() > 2){
                g2 = input.substring(2);
            }

            StringBuilder sb = new StringBuilder();
            if (g1.length() > 0)
            {
                sb.append(g1);
                // A full group gets its space at once, so typing the second character turns "12"
                // into "12 ".
                if (g1.length() == 2)
                    sb.append(" ");
            }
            if (g2.length() > 0)
            {
                sb.append(g2);
                if (g2.length() == 3)
                    sb.append(" ");
            }
            if (g3.length() > 0)
            {
                sb.append(g3);
            }
            input = sb.toString();
            replaceText(input);
        } else {
            replaceText("");
        }
        notifyListener();
    }

    private void replaceText(String input){
        editText.removeTextChangedListener(this);
        editText.setText(input);
        // The caret goes to the end of the new text, capped at index 15.
        int length = input.length() > 15 ? 15 : input.length();
        editText.setSelection(length);
        editText.addTextChangedListener(this);
    }

    private void notifyListener(){
        if (listener != null)
            listener.onFormatted();
    }

    public interface OnFormattedListener{
        void onFormatted();
    }
}
