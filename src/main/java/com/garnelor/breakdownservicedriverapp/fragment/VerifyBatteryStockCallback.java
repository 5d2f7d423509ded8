/*
 * Handles the battery stock check for one job: a 200 return code accepts the job at once, any
 * other code opens the no-stock dialog, and a network failure shows a short toast.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.util.Log;
import android.widget.Toast;

import com.garnelor.breakdownservicedriverapp.model.VerifyBatteryStockResponse;

import retrofit.RetrofitError;

class VerifyBatteryStockCallback implements retrofit.Callback<VerifyBatteryStockResponse> {
    final JobFragment jobFragment;
    final int jobId;

    VerifyBatteryStockCallback(JobFragment jobFragment, int jobId) {
        this.jobFragment = jobFragment;
        this.jobId = jobId;
    }

    @Override
    public void success(VerifyBatteryStockResponse response, retrofit.client.Response ignored) {
        if (!jobFragment.isSafeToUse()) return;
        // The progress shown by verifyBatteryAndAccept is hidden in each outcome that reaches this
        // point.
        jobFragment.activity.showProgress(false);

        if (response.getReturnCode() == 200) {
            jobFragment.acceptJob(jobId);
        } else {
            // The server's flag is captured now and decides later whether the dialog's cancel
            // button still accepts the job; OK leads to the inventory screen either way.
            boolean acceptWithoutStock = response.AcceptJobWithoutBatteryStock;
            JobFragment.NoStockDialogFragment dialog = JobFragment.NoStockDialogFragment.newInstance();
            dialog.setOkListener(new NavigateAfterDismissListener(this, dialog));
            dialog.setCancelListener(new RetryAcceptListener(this, dialog, acceptWithoutStock));

            dialog.show(jobFragment.activity.getSupportFragmentManager(), "VerifyBatteryStock");
        }
    }

    @Override
    public void failure(RetrofitError error) {
        if (!jobFragment.isSafeToUse()) return;

        jobFragment.activity.showProgress(false);

        Log.e("JobFragment", "Error updating job status to accepted");
        Toast.makeText(jobFragment.activity, "Error accepting job", Toast.LENGTH_SHORT).show();
    }
}
