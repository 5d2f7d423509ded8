/*
 * Shows an alert built from the fragment arguments, with an optional title and message and a
 * single OK button. The optional Listener hears onConfirmed when OK is tapped and onDismissed
 * whenever the dialog closes. An OK tap therefore reports both, confirmed first.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {
    public static interface Listener {
        public void onDismissed();
        public void onConfirmed();
    }

    /**
     * Held only on this instance, not in the arguments, so a copy the framework rebuilds from its
     * arguments has no listener.
     */
    private Listener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = this.getArguments().getString("title");
        final String message = this.getArguments().getString("message");

        final boolean cancelable;

        // Both factories lead to false: the first omits the key and the second stores false.
        if (this.getArguments().containsKey("cancelable")) {
            cancelable = this.getArguments().getBoolean("cancelable");
        }
        else {
            cancelable = false;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        // A null title or message leaves that part out of the dialog.
        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        // Set on the DialogFragment rather than the builder, because the fragment decides whether
        // back presses and outside taps close its dialog.
        this.setCancelable(cancelable);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirmed();
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (this.listener != null) {
            this.listener.onDismissed();
        }
    }

    public static MessageDialogFragment newInstance(String title,
                                                    String message) {
        MessageDialogFragment instance = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        instance.setArguments(bundle);
        return instance;
    }

    public static MessageDialogFragment newInstance(String title,
                                                    String message, Listener listener) {
        MessageDialogFragment instance = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putBoolean("cancelable", false);
        instance.setArguments(bundle);
        instance.listener = listener;
        return instance;
    }
}
