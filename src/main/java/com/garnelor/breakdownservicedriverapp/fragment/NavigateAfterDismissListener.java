/*
 * Click listener for the no-stock dialog's OK button that closes the dialog and opens the
 * inventory screen through the fragment held by the verify callback.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.view.View;

class NavigateAfterDismissListener implements View.OnClickListener {
    final JobFragment.NoStockDialogFragment dialog;
    final VerifyBatteryStockCallback callback;

    NavigateAfterDismissListener(VerifyBatteryStockCallback callback, JobFragment.NoStockDialogFragment dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.getDialog().dismiss();
        callback.jobFragment.showFragment(InventoryFragment.newInstance(), true);
    }
}
