/*
 * Lets the driver choose how a job is paid (cash, credit card, online transfer or no payment) and
 * reports the choice through PaymentListener when OK is pressed. onViewCreated wires all controls
 * first and only then reads the arguments from newInstance, so a stored online-transfer payment
 * pre-checks that radio and runs the same change handler a user tap would. That handler fetches
 * sub-payment types into the spinner and preselects the stored one. The spinner selection decides
 * whether the QR-code and hoolah SMS buttons show, while credit card reveals an SMS button. Both
 * SMS buttons go through the nested confirmation dialog before calling the web service, and every
 * callback checks isFragmentActive before using views or toasts.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.model.BaseResponse;
import com.garnelor.breakdownservicedriverapp.model.SubPaymentTypeListResponse;
import com.garnelor.breakdownservicedriverapp.model.SubPaymentTypeModel;
import com.garnelor.breakdownservicedriverapp.webservice.JobRequestWebService;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The hosting context must be a MainActivity, because onAttach casts it. setListener must be
 * called before OK is pressed for any of the four payment choices, because the OK handler calls
 * the listener directly.
 */
public class PaymentTypeDialogFragment extends DialogFragment {

    private Button okButton;
    private Button cancelButton;
    /**
     * Id of the checked radio button, copied by the radio group handler. It stays -1 until a radio
     * is checked, and -1 matches no case in the OK handler.
     */
    private int checkedPaymentId = -1;
    private PaymentListener listener;
    private Spinner subPaymentSpinner;
    private Button qrCodeButton;
    private Button smsButton;
    private Button smsHoolahButton;
    private ArrayAdapter<String> subPaymentAdapter;
    /**
     * List from the last successful fetch, or null before one. The adapter has a prompt in front
     * of it, so spinner position p reads entry p - 1 here. When this is non-empty,
     * loadSubPaymentTypes reuses it instead of fetching again.
     */
    private List<SubPaymentTypeModel> subPaymentTypes;
    private MainActivity activity;
    /**
     * Stored values from the arguments. subPaymentType is compared case-insensitively with fetched
     * entries to preselect one.
     */
    private String paymentType;
    private String subPaymentType;
    private String phoneNumber;
    private int jobRequestId;
    private int manjalinkId;
    /**
     * When true, the next spinner selection event is ignored once and the flag turns false. It is
     * cleared before a stored online transfer is pre-checked, so no event is lost while that
     * choice is restored.
     */
    private boolean skipNextSelection = true;

    /**
     * Puts the job's stored payment type, sub-type, phone number and the two ids into the
     * arguments bundle, which onViewCreated unpacks.
     */
    public static PaymentTypeDialogFragment newInstance(final String paymentType, final String subPaymentType, final String phoneNumber, int jobRequestId, int manjalinkId) {
        PaymentTypeDialogFragment newFragment = new PaymentTypeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PaymentType", paymentType);
        bundle.putString("SubPaymentType", subPaymentType);
        bundle.putString("PhoneNumber", phoneNumber);
        bundle.putInt("JobRequestID", jobRequestId);
        bundle.putInt("ManjalinkID", manjalinkId);
        newFragment.setArguments(bundle);

        return newFragment;
    }

    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Only the first attach sets the reference. A host that is not a MainActivity throws
        // ClassCastException here.
        if (activity == null) {
            activity = (MainActivity)context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back only dismisses, and outside touches are turned off below, so the dialog closes only
        // through Back, OK, Cancel or a payment callback.
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme) {
            @Override
            public void onBackPressed(){
                dismiss();
            }
        };

        dialog.setCanceledOnTouchOutside(false);
        // requestFeature has to run before the dialog gets its content, which DialogFragment sets
        // later from the view returned by onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_payment_type_alert_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        subPaymentSpinner = (Spinner)view.findViewById(R.id.spinnerSubPaymentType);
        qrCodeButton = (Button)view.findViewById(R.id.btnShowQR);
        smsButton = (Button)view.findViewById(R.id.btnSendSMS);
        smsHoolahButton = (Button)view.findViewById(R.id.btnSendSMSHoolah);

        subPaymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Consumes the one-time skip described at skipNextSelection.
                if (skipNextSelection) {
                    skipNextSelection = false;
                    return;
                }
                // Position 0 is the prompt and leaves the buttons as they are. Any other position
                // reads entry position - 1: the QR button shows only for a non-empty QRCodeURL,
                // and the hoolah button only when the sub-type equals hoolah ignoring case. For
                // example, the second entry sits at position 2 and is read from index 1.
                if (position > 0) {
                    SubPaymentTypeModel model = subPaymentTypes.get(position - 1);
                    if (model.QRCodeURL.isEmpty()) {
                        qrCodeButton.setVisibility(View.GONE);
                    }
                    else {
                        qrCodeButton.setVisibility(View.VISIBLE);
                    }
                    smsHoolahButton.setVisibility(model.SubPaymentType.equalsIgnoreCase("hoolah") ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the selection handler makes this button visible, and only for positions
                // above 0, so position - 1 is a list index here.
                Integer position = subPaymentSpinner.getSelectedItemPosition();
                SubPaymentTypeModel model = subPaymentTypes.get(position - 1);
                ImageDialogFragment.newInstance(model.QRCodeURL).show(activity.getSupportFragmentManager(), "DisplayImageDialog");
            }
        });
        // Disabled until sub-types are loaded. The radio handler disables it again on every
        // change.
        subPaymentSpinner.setEnabled(false);
        // Drop-down row 0 is the prompt: it is grey and cannot be picked because isEnabled returns
        // false. All other rows are black.
        subPaymentAdapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_dialog_spinner_item) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                if (position == 0) {
                    view = super.getDropDownView(position, convertView, parent);
                    TextView textView = (TextView)view;
                    textView.setTextColor(Color.GRAY);
                }
                else {
                    view = super.getDropDownView(position, convertView, parent);
                    TextView textView = (TextView)view;
                    textView.setTextColor(Color.BLACK);
                }

                return view;
            }

            @Override
            public boolean isEnabled(int position){
                if (position == 0) {
                    return false;
                }
                return true;
            }
        };
        subPaymentAdapter.setDropDownViewResource(R.layout.layout_dialog_spinner_dropdown_item);

        okButton = (Button) view.findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays empty for every choice except online transfer.
                String subPaymentType = "";
                // While nothing is checked (-1), no case runs and OK only dismisses.
                switch (checkedPaymentId) {
                    case R.id.radio_cash:
                        listener.onPaymentSelected("CASH", subPaymentType);
                        break;
                    case R.id.radio_credit_card:
                        listener.onPaymentSelected("CREDIT CARD", subPaymentType);
                        break;
                    case R.id.radio_online_transfer:
                        // 0 is the prompt and -1 is no selection. Both show a toast and return
                        // before dismiss, so the dialog stays open.
                        if (subPaymentSpinner.getSelectedItemPosition() <= 0) {
                            Toast.makeText(activity, "Please choose sub-payment type.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // If the list or the entry is missing, the listener still gets ONLINE
                        // TRANSFER, with an empty sub-type.
                        if (subPaymentTypes != null) {
                            SubPaymentTypeModel model = subPaymentTypes.get(subPaymentSpinner.getSelectedItemPosition() - 1);
                            if (model != null) {
                                subPaymentType = model.SubPaymentType;
                            }
                        }
                        listener.onPaymentSelected("ONLINE TRANSFER", subPaymentType);
                        break;
                    case R.id.radio_no_payment:
                        listener.onNoPayment();
                        break;
                }
                // Reached for every choice except the early return above.
                dismiss();
            }
        });

        cancelButton = (Button)view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Hides every extra control first, so each choice shows only its own. Online
                // transfer loads sub-types and resets the spinner to the prompt; credit card shows
                // the SMS button.
                smsButton.setVisibility(View.GONE);
                qrCodeButton.setVisibility(View.GONE);
                smsHoolahButton.setVisibility(View.GONE);
                subPaymentSpinner.setEnabled(false);
                switch (checkedId) {
                    case R.id.radio_online_transfer:
                        loadSubPaymentTypes();
                        // With a cached list this puts the prompt back in place of the previous
                        // choice. After a fetch, the success callback may then select the stored
                        // sub-type.
                        subPaymentSpinner.setSelection(0);
                        break;
                    case R.id.radio_credit_card:
                        smsButton.setVisibility(View.VISIBLE);
                        break;
                }
                checkedPaymentId = checkedId;
            }
        });

        // Read after the radio listener is attached, so checking online transfer here triggers
        // onCheckedChanged and the sub-type load, just as a tap would.
        Bundle bundle = getArguments();
        if (bundle != null) {
            paymentType = bundle.getString("PaymentType");
            subPaymentType = bundle.getString("SubPaymentType");
            phoneNumber = bundle.getString("PhoneNumber");
            jobRequestId = bundle.getInt("JobRequestID");
            manjalinkId = bundle.getInt("ManjalinkID");
            if (paymentType != null && !paymentType.isEmpty()) {
                if (paymentType.equalsIgnoreCase("ONLINE TRANSFER")) {
                    RadioButton radioButton = (RadioButton)view.findViewById(R.id.radio_online_transfer);
                    skipNextSelection = false;
                    radioButton.setChecked(true);
                }
            }
        }

        // Credit-card SMS: the confirmation's positive button sends and closes it, and the
        // negative button only closes it.
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SmsConfirmDialogFragment dialog = SmsConfirmDialogFragment.newInstance();
                dialog.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendSms();
                        dialog.getDialog().dismiss();
                    }
                });
                dialog.setNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.getDialog().dismiss();
                    }
                });
                dialog.show(activity.getSupportFragmentManager(), "SMS");
            }
        });

        // Same confirmation flow for the hoolah SMS, under its own fragment tag.
        smsHoolahButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SmsConfirmDialogFragment dialog = SmsConfirmDialogFragment.newInstance();
                dialog.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendSmsHoolah();
                        dialog.getDialog().dismiss();
                    }
                });
                dialog.setNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.getDialog().dismiss();
                    }
                });
                dialog.show(activity.getSupportFragmentManager(), "SMSHoolah");
            }
        });
    }

    /**
     * Fetches only while no list is cached; otherwise it only re-enables the spinner. The progress
     * indicator shown here is hidden in both callbacks.
     */
    private void loadSubPaymentTypes() {
        if (subPaymentTypes == null || subPaymentTypes.isEmpty()) {
            JobRequestWebService jobRequestWebService = WebServiceUtils.getTssService(activity);
            activity.showProgress(true);
            jobRequestWebService.getAllSubPaymentTypes(new Callback<SubPaymentTypeListResponse>() {
                @Override
                public void success(final SubPaymentTypeListResponse subPaymentTypeListResponse, final Response response) {
                    // Results that arrive after the view is gone or the activity is paused are
                    // dropped, once the progress indicator is hidden.
                    activity.showProgress(false);
                    if (!isFragmentActive()) return;

                    // A 200 with a null or empty list changes nothing, so the spinner stays
                    // disabled. Any other return code shows a toast.
                    if (subPaymentTypeListResponse.getReturnCode() == 200) {
                        if (subPaymentTypeListResponse.List != null && !subPaymentTypeListResponse.List.isEmpty()) {
                            subPaymentTypes = subPaymentTypeListResponse.List;
                            // The adapter is attached only once data arrives, so before that the
                            // spinner is empty as well as disabled.
                            subPaymentSpinner.setAdapter(subPaymentAdapter);
                            // The prompt goes in first, so adapter position = list index + 1. A
                            // second request still in flight fills the adapter afresh.
                            subPaymentAdapter.clear();
                            subPaymentAdapter.add(getResources().getString(R.string.label_select_sub_payment_type));
                            // index counts from 1 to match adapter positions. currentIndex stays
                            // -1 when the stored sub-type is empty or not found, which leaves the
                            // prompt selected. For example, a stored value equal to the third
                            // entry gives currentIndex 3.
                            int index = 0;
                            int currentIndex = -1;
                            for (SubPaymentTypeModel model : subPaymentTypeListResponse.List) {
                                ++index;
                                // If several entries match, the last one wins.
                                if (subPaymentType != null && !subPaymentType.isEmpty() && subPaymentType.equalsIgnoreCase(model.SubPaymentType)) {
                                    currentIndex = index;
                                }
                                subPaymentAdapter.add(model.SubPaymentType);
                            }
                            subPaymentAdapter.notifyDataSetChanged();
                            subPaymentSpinner.setEnabled(true);
                            if (currentIndex > 0) {
                                // This selection fires onItemSelected, which shows the QR and
                                // hoolah buttons for the restored choice.
                                subPaymentSpinner.setSelection(currentIndex);
                            }
                        }
                    }
                    else {
                        Toast.makeText(activity, "Error load sub-payment type, please try again later.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void failure(final RetrofitError error) {
                    activity.showProgress(false);
                    if (!isFragmentActive()) return;

                    Toast.makeText(activity, "Error load sub-payment type, please try again later.", Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            subPaymentSpinner.setEnabled(true);
        }
    }

    /**
     * Asks the web service to send the credit-card SMS for this job to the stored phone number,
     * using the ids from the arguments. The outcome is shown as a toast.
     */
    private void sendSms() {
        JobRequestWebService jobRequestWebService = WebServiceUtils.getTssService(activity);
        jobRequestWebService.sendCreditCardSms(phoneNumber, jobRequestId, manjalinkId, new Callback<BaseResponse>() {
            @Override
            public void success(final BaseResponse response, final Response ignored) {
                // Unlike the sub-type fetch, these callbacks return before hiding progress when
                // the fragment is no longer active.
                if (!isFragmentActive()) return;

                activity.showProgress(false);
                if (response.getReturnCode() == 200) {
                    Toast.makeText(activity, "SMS sent", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(activity, "Error occurred while sending SMS, please try again later.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                if (!isFragmentActive()) return;

                Toast.makeText(activity, "Error occurred while sending SMS, please try again later.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same as sendSms, but it calls sendHoolahSms.
     */
    private void sendSmsHoolah() {
        JobRequestWebService jobRequestWebService = WebServiceUtils.getTssService(activity);
        jobRequestWebService.sendHoolahSms(phoneNumber, jobRequestId, manjalinkId, new Callback<BaseResponse>() {
            @Override
            public void success(final BaseResponse response, final Response ignored) {
                if (!isFragmentActive()) return;

                activity.showProgress(false);
                if (response.getReturnCode() == 200) {
                    Toast.makeText(activity, "SMS sent", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(activity, "Error occurred while sending SMS, please try again later.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                if (!isFragmentActive()) return;

                Toast.makeText(activity, "Error occurred while sending SMS, please try again later.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * True only while the fragment is added, not being removed or detached, still has its view,
     * and MainActivity does not report being paused.
     */
    public boolean isFragmentActive() {
        return !isRemoving() && getActivity() != null && !isDetached()
                && isAdded() && getView() != null && !activity.isPaused();
    }


    /**
     * onPaymentSelected receives CASH, CREDIT CARD or ONLINE TRANSFER, plus a sub-type that is
     * empty except for online transfer. onNoPayment covers the no-payment radio.
     */
    public interface PaymentListener {
        public void onPaymentSelected(final String paymentType, final String subPaymentType);
        public void onNoPayment();
    }

    /**
     * Confirmation dialog that shows the send-SMS message with OK and No buttons. Set the
     * listeners before show, because onCreateDialog reads them when building the buttons; a
     * missing listener falls back to a plain dismiss.
     */
    public static class SmsConfirmDialogFragment extends DialogFragment {

        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;

        public static SmsConfirmDialogFragment newInstance() {
            SmsConfirmDialogFragment dialogFragment = new SmsConfirmDialogFragment();
            dialogFragment.setCancelable(false);

            return dialogFragment;
        }

        public void setPositiveListener(final View.OnClickListener listener) {
            positiveListener = listener;
        }

        public void setNegativeListener(View.OnClickListener listener) {
            negativeListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String msg = getString(R.string.label_send_sms_confirmation);

            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);

            TextView titleTextView = (TextView)view.findViewById(R.id.title);
            TextView msgTextView = (TextView)view.findViewById(R.id.message);
            Button okButton = (Button) view.findViewById(R.id.btnOK);
            Button cancelButton = (Button) view.findViewById(R.id.btnNo);
            // The title is hidden, so only the confirmation text appears.
            titleTextView.setVisibility(View.GONE);
            msgTextView.setText(msg);
            msgTextView.setVisibility(View.VISIBLE);
            if (positiveListener == null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
            else {
                okButton.setOnClickListener(positiveListener);
            }

            if (negativeListener == null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
            else {
                cancelButton.setOnClickListener(negativeListener);
            }

            final AlertDialog dialog = builder.create();
            // This replaces the false set in newInstance, so Back and a touch outside both close
            // the dialog.
            setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            return dialog;
        }
    }

}
