/*
 * Click listener for the no-stock dialog's cancel button: it closes the dialog and accepts the job
 * only when the server allowed acceptance without battery stock.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.view.View;

class RetryAcceptListener implements View.OnClickListener {
    final JobFragment.NoStockDialogFragment dialog;
    final boolean acceptWithoutStock;
    final VerifyBatteryStockCallback callback;

    RetryAcceptListener(VerifyBatteryStockCallback callback, JobFragment.NoStockDialogFragment dialog, boolean acceptWithoutStock) {
        this.callback = callback;
        this.dialog = dialog;
        this.acceptWithoutStock = acceptWithoutStock;
    }

    @Override
    public void onClick(View v) {
        dialog.getDialog().dismiss();
        if (acceptWithoutStock) {
            callback.jobFragment.acceptJob(callback.jobId);
        }
    }
}
