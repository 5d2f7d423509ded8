/*
 * Shows the full record of one past job, identified by the id in the fragment arguments.
 * loadJobDetail fetches the record through getTssService and caches a 200 reply in jobDetail.
 * onResume either starts that fetch or rebinds the cached record, so coming back to this screen
 * with a new view needs no new request. onViewCreated looks up the field views and hides the root.
 * bindJobDetail then decides for each field whether to show, hide or format it, based on the job's
 * status, breakdown type, amounts and the session's permissions, and makes the root visible as its
 * last step.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.model.JobDetailResponse;
import com.garnelor.breakdownservicedriverapp.util.DateFormatConstants;
import com.garnelor.breakdownservicedriverapp.util.FormatUtils;
import com.garnelor.breakdownservicedriverapp.view.CompoundTitleAndDescView;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JobHistoryDetailFragment extends BaseFragment {
    /**
     * Read from the "jobId" argument in onCreate; newInstance is where it is stored.
     */
    private int jobId;
    /**
     * Cached reply with return code 200; it stays null until one arrives, and a null value is what
     * makes onResume fetch.
     */
    private JobDetailResponse jobDetail;

    /**
     * The inflated root, kept so it can stay hidden until data is bound.
     */
    private View rootView;
    private CompoundTitleAndDescView dateTimeView;
    private TextView chargesView;
    private CompoundTitleAndDescView addressView;
    private CompoundTitleAndDescView towAddressView;
    private CompoundTitleAndDescView serviceTypeView;
    private CompoundTitleAndDescView otherInfoView;
    private CompoundTitleAndDescView vehicleModelView;
    private CompoundTitleAndDescView vehicleIdView;
    private ViewGroup customerInfoLayout;
    private CompoundTitleAndDescView customerNameView;
    private CompoundTitleAndDescView customerPhoneView;
    private CompoundTitleAndDescView customerEmailView;
    private CompoundTitleAndDescView cancelledReasonView;
    private CompoundTitleAndDescView remarksView;
    private CompoundTitleAndDescView technicianExtraView;
    private CompoundTitleAndDescView paymentTypeView;
    private CompoundTitleAndDescView onlinePaymentView;
    private CompoundTitleAndDescView breakdownTypeView;
    private CompoundTitleAndDescView batteryModelView;
    private CompoundTitleAndDescView oldBatteryModelView;
    private CompoundTitleAndDescView pricingTierView;
    private CompoundTitleAndDescView discountView;
    private CompoundTitleAndDescView surchargeView;
    private CompoundTitleAndDescView promoCodeView;
    private CompoundTitleAndDescView rewardDeductView;
    private CompoundTitleAndDescView jobPriceView;
    private CompoundTitleAndDescView promoDeductView;

    private void loadJobDetail() {
        activity.showProgress(true);

        WebServiceUtils.getTssService(getContext()).getJobRequestDetail(activity.getUserId(), jobId,
                new Callback<JobDetailResponse>() {
            @Override
            public void success(JobDetailResponse jobDetailResponse, Response response) {
                if (!isSafeToUse()) {
                    return;
                }

                activity.showProgress(false);

                // Only a 200 reply is cached and bound. Any other code is only logged, so the root
                // stays hidden and the next onResume fetches again.
                int returnCode = jobDetailResponse.getReturnCode();
                if (returnCode == 200) {
                    jobDetail = jobDetailResponse;
                    bindJobDetail(jobDetail);

                } else {
                    Log.e("JobHistoryFragment", jobDetailResponse.getReturnDesc());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isSafeToUse()) {
                    return;
                }

                // A failure keeps jobDetail null, so the next onResume retries the request.
                Log.e("JobHistoryFragment", "Error getting job details #" + jobId);
                Toast.makeText(activity, "Error getting job details #" + jobId, Toast.LENGTH_SHORT).show();
                activity.showProgress(false);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() returns arguments only if they were set, as newInstance does; without
        // them this line throws.
        jobId = getArguments().getInt("jobId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_job_history, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the activity's progress indicator when leaving. A request started here may still
        // be running, and its callback returns early without hiding it once isSafeToUse fails.
        activity.showProgress(false);
    }

    @Override
    protected boolean shouldEnableDrawer() {
        // The drawer is turned off for this detail screen.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the cache when present, for example when a new view is created after coming back to
        // this fragment, since onViewCreated starts that view hidden.
        if (jobDetail == null) {
            loadJobDetail();

        } else {
            bindJobDetail(jobDetail);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        dateTimeView = (CompoundTitleAndDescView)view.findViewById(R.id.textViewDateTime);
        addressView = (CompoundTitleAndDescView)view.findViewById(R.id.textViewAddress);
        towAddressView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewTowAddress);
        serviceTypeView = (CompoundTitleAndDescView)view.findViewById(R.id.textViewServiceType);
        breakdownTypeView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewBreakdownType);
        otherInfoView = (CompoundTitleAndDescView)view.findViewById(R.id.textViewOtherInfo);
        vehicleModelView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewVehicleModel);
        vehicleIdView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewVehicleId);
        discountView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewDiscount);
        surchargeView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewSurcharge);
        promoCodeView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewPromoCode);
        rewardDeductView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewRewardDeduct);
        chargesView = (TextView)view.findViewById(R.id.textViewCharges);
        pricingTierView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewPricingTier);
        jobPriceView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewJobPrice);
        promoDeductView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewPromoDeduct);
        cancelledReasonView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewCancelledReason);
        customerInfoLayout = (ViewGroup)view.findViewById(R.id.layoutCustomerInfo);
        // The customer fields are looked up inside the customer section layout, so bindJobDetail
        // can hide the whole group at once.
        customerNameView = (CompoundTitleAndDescView)customerInfoLayout.findViewById(R.id.textViewCustomerName);
        customerPhoneView = (CompoundTitleAndDescView)customerInfoLayout.findViewById(R.id.textViewCustomerPhoneNo);
        customerEmailView = (CompoundTitleAndDescView)customerInfoLayout.findViewById(R.id.textViewCustomerEmail);
        remarksView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewRemarksDisplay);
        technicianExtraView = (CompoundTitleAndDescView)view.findViewById(R.id.textViewTechnicianExtra);
        paymentTypeView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewPaymentType);
        onlinePaymentView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewOnlinePaymentDone);
        batteryModelView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewBatteryModel);
        oldBatteryModelView = (CompoundTitleAndDescView) view.findViewById(R.id.textViewOldBatteryModel);

        // Hide until we have data.
        rootView.setVisibility(View.GONE);
    }

    private void bindJobDetail(JobDetailResponse job) {

        // Without an assigned time the date row keeps its text from the layout.
        if (job.AssignedTimestamp != null) {
            dateTimeView.setDescription(DateFormatConstants.dateTimeFormat.format(job.AssignedTimestamp));
        }
        
        addressView.setDescription(job.BreakdownLocation);

        // The tow address shows when the breakdown type matches the towing text ignoring case, or
        // when the service equals it exactly (contentEquals is case-sensitive); otherwise it is
        // hidden.
        if (job.BreakdownType != null && job.BreakdownType.equalsIgnoreCase(getString(R.string.towing_text))) {
            towAddressView.setVisibility(View.VISIBLE);
            towAddressView.setDescription(job.TowLocation);

        } else if (job.BreakdownService != null && job.BreakdownService.contentEquals(getString(R.string.towing_text))) {
            towAddressView.setVisibility(View.VISIBLE);
            towAddressView.setDescription(job.TowLocation);

        } else {
            towAddressView.setVisibility(View.GONE);
        }

        serviceTypeView.setDescription(job.BreakdownService);
        breakdownTypeView.setDescription(job.BreakdownType);
        // Amounts use Locale.ENGLISH so the decimal mark is a dot; for example, Discount 5 gives
        // "- 5.00" and Surcharge 2.5 gives "+ 2.50".
        discountView.setDescription(String.format(Locale.ENGLISH, "- %.2f", job.Discount));
        surchargeView.setDescription(String.format(Locale.ENGLISH, "+ %.2f", job.Surcharge));

        // Optional rows here are only hidden when empty. The filled branch sets text without
        // setting VISIBLE, so it relies on the visibility given in the layout.
        if (job.PromoCode == null || job.PromoCode.isEmpty()) {
            promoCodeView.setVisibility(View.GONE);
        } else {
            promoCodeView.setDescription(job.PromoCode);
        }

        // Amounts of zero or below hide their row; for example, RewardDeduct 0 hides it, while 3
        // shows "- 3.00".
        if (job.RewardDeduct > 0) {
            rewardDeductView.setDescription(String.format(Locale.ENGLISH, "- %.2f", job.RewardDeduct));
        } else {
            rewardDeductView.setVisibility(View.GONE);
        }

        if (job.JobPrice > 0) {
            jobPriceView.setDescription(String.format(Locale.ENGLISH, "%.2f", job.JobPrice));
        } else {
            jobPriceView.setVisibility(View.GONE);
        }

        if (job.PromoCodeValue > 0) {
            promoDeductView.setDescription(String.format(Locale.ENGLISH, "- %.2f", job.PromoCodeValue));
        } else {
            promoDeductView.setVisibility(View.GONE);
        }

        if (job.PricingTier == null || job.PricingTier.isEmpty()) {
            pricingTierView.setVisibility(View.GONE);
        } else {
            pricingTierView.setDescription(job.PricingTier);
        }

        if (job.Description == null || job.Description.isEmpty()) {
            otherInfoView.setVisibility(View.GONE);
        } else {
            otherInfoView.setVisibility(View.VISIBLE);
            // Phone numbers in the description become link spans, and LinkMovementMethod is what
            // lets those spans react to taps.
            SpannableStringBuilder linkedStr = FormatUtils.linkifyPhoneNumbers(job.Description, getActivity());
            otherInfoView.getDescriptionTextView().setMovementMethod(LinkMovementMethod.getInstance());
            otherInfoView.getDescriptionTextView().setText(linkedStr, TextView.BufferType.SPANNABLE);
        }

        technicianExtraView.setDescription(String.format(Locale.ENGLISH, "%.2f", job.TechnicianExtra));

        if (job.PaymentType == null || job.PaymentType.isEmpty()) {
            paymentTypeView.setVisibility(View.GONE);
        } else {

            // When both values are set they are joined with " - "; for example, PaymentType "X"
            // and SubPaymentType "Y" give "X - Y".
            if (job.SubPaymentType == null || job.SubPaymentType.isEmpty()) {
                paymentTypeView.setDescription(job.PaymentType);
            } else {
                paymentTypeView.setDescription(job.PaymentType + " - " + job.SubPaymentType);
            }
        }

        // This row shows only when there is an online reference number, and its text comes from
        // FormatUtils.formatJobTitle with false.
        if (job.OnlineRefNum == null || job.OnlineRefNum.isEmpty()) {
            onlinePaymentView.setVisibility(View.GONE);
        } else {
            onlinePaymentView.setVisibility(View.VISIBLE);
            onlinePaymentView.setDescription(FormatUtils.formatJobTitle(job, false));
        }

        // Vehicle info section
        vehicleModelView.setDescription(job.Brand + " " + job.Model);
        vehicleIdView.setDescription(job.VehicleID);

        // Customer Info section
        if (UserSession.getInstance(activity).isViewCustomerInfo()) {
            customerInfoLayout.setVisibility(View.VISIBLE);

            if (job.ConsumerInfo != null) {
                customerNameView.setDescription(job.ConsumerInfo.UserName);
                customerPhoneView.setDescription(job.ConsumerInfo.PhoneNumber);
                customerEmailView.setDescription(job.ConsumerInfo.Email);
            }

        } else {
            customerInfoLayout.setVisibility(View.GONE);
        }

        // Set charges and remarks
        if (job.Status.equals("REJECT_SYS_ADMIN") || job.Status.equals("REJECT_CUSTOMER")) {
            chargesView.setText(getResources().getString(R.string.no_text));

            if (job.CancelledRemark != null && !job.CancelledRemark.isEmpty()) {
                cancelledReasonView.setVisibility(View.VISIBLE);
                cancelledReasonView.setDescription(job.CancelledRemark);
            }

            remarksView.setVisibility(View.GONE);

        } else {
            if (!job.IsNoPayment) {
                // The charge follows the currency label, so Charge 45 gives the label followed by
                // " 45.00".
                chargesView.setText(String.format(Locale.ENGLISH, "%s %.2f",
                        getResources().getString(R.string.label_rm), job.Charge));

            } else {
                // With IsNoPayment set, the no-payment text replaces the charge amount.
                chargesView.setText(getString(R.string.label_no_payment));

                // Auto-hide surcharge and discount when no payment
                surchargeView.setVisibility(View.GONE);
                discountView.setVisibility(View.GONE);
            }

            cancelledReasonView.setVisibility(View.GONE);

            if (job.CompletedRemark != null && !job.CompletedRemark.isEmpty()) {
                remarksView.setVisibility(View.VISIBLE);
                remarksView.setDescription(job.CompletedRemark);
            }
        }

        // Battery rows show only for battery or warranty jobs, ignoring case. The model row needs
        // both model and brand and shows the model first, for example "M1 - B1", while the old
        // model shows on its own.
        if (job.BreakdownType != null && (job.BreakdownType.equalsIgnoreCase("battery") ||
                job.BreakdownType.equalsIgnoreCase("warranty"))) {
            if (job.BatteryBrand != null && job.BatteryModel != null) {
                batteryModelView.setDescription(String.format(Locale.ENGLISH, "%s - %s", job.BatteryModel,
                        job.BatteryBrand));
                batteryModelView.setVisibility(View.VISIBLE);
            }

            if (job.OldBatteryModel != null) {
                oldBatteryModelView.setDescription(job.OldBatteryModel);
                oldBatteryModelView.setVisibility(View.VISIBLE);
            }
        }

        // Show the UI elements at the end when loading from a web service call.
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the fragment with the job id under "jobId", the key that onCreate reads back.
     */
    public static JobHistoryDetailFragment newInstance(int jobId) {
        JobHistoryDetailFragment fragment = new JobHistoryDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("jobId", jobId);
        fragment.setArguments(bundle);
        return  fragment;
    }

}
