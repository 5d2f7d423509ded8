/*
 * Collects the services the enquirer offers and sends the whole sign-up enquiry. The four form
 * values travel in the arguments bundle from newInstance to submit. Submit builds a list of the
 * labels of the ticked checkboxes and refuses an empty list. It then posts a SignUpRequest through
 * the breakdown service, with the button disabled and progress shown. Both callbacks check isAdded
 * before touching the activity and re-enable the button.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.activity.SignUpActivity;
import com.garnelor.breakdownservicedriverapp.model.BaseResponse;
import com.garnelor.breakdownservicedriverapp.model.SignUpRequest;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Second sign-up screen: the services offered. Submit sends the enquiry with the form's fields;
 * ReturnCode 200 shows SignUpActivity's Request Submitted dialog, whose OK leaves the sign-up.
 */
public class SignUpStepFragment extends Fragment {
    private CheckBox towingCheckBox, batteryCheckBox, othersCheckBox;

    /**
     * These four keys must match the ones submit reads back.
     */
    public static SignUpStepFragment newInstance(String fullName, String mobile, String email, String companyName) {
        SignUpStepFragment fragment = new SignUpStepFragment();
        Bundle args = new Bundle();
        args.putString("FullName", fullName);
        args.putString("Mobile", mobile);
        args.putString("Email", email);
        args.putString("CompanyName", companyName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up_step, container, false);
        towingCheckBox = (CheckBox) view.findViewById(R.id.checkBoxTowing);
        batteryCheckBox = (CheckBox) view.findViewById(R.id.checkBoxBattery);
        othersCheckBox = (CheckBox) view.findViewById(R.id.checkBoxOthers);
        view.findViewById(R.id.buttonSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(v);
            }
        });
        return view;
    }

    /**
     * Services are the checked names joined with ", "; at least one is needed.
     */
    private void submit(final View button) {
        List<String> services = new ArrayList<>();
        // Boxes are read in the fixed order towing, battery, others. With towing and others
        // ticked, the result is the towing label, ", ", then the others label.
        for (CheckBox checkBox : new CheckBox[]{towingCheckBox, batteryCheckBox, othersCheckBox}) {
            if (checkBox.isChecked()) {
                // The visible label text is what gets sent, so changing a checkbox's string
                // changes the request.
                services.add(checkBox.getText().toString());
            }
        }
        // With nothing ticked, only a toast is shown and no request is made.
        if (services.isEmpty()) {
            Toast.makeText(getActivity(), R.string.onboarding_error_services, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle args = getArguments();
        SignUpRequest request = new SignUpRequest(args.getString("FullName"), args.getString("Mobile"),
                args.getString("Email"), args.getString("CompanyName"), TextUtils.join(", ", services));
        final SignUpActivity activity = (SignUpActivity) getActivity();
        // Disabled until a callback runs, so a second tap cannot send a duplicate enquiry.
        button.setEnabled(false);
        activity.setProgressVisible(true);
        WebServiceUtils.getBreakdownService(activity).submitEnquiry(request, new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse baseResponse, Response response) {
                // Returns early once the fragment is detached, so no dialog is shown on a screen
                // that has gone.
                if (!isAdded()) return;
                activity.setProgressVisible(false);
                button.setEnabled(true);
                if (baseResponse.getReturnCode() == 200) {
                    activity.showRequestSubmittedDialog();
                } else {
                    // A reply other than 200 shows the server's ReturnDesc with no title, and the
                    // driver stays on this step.
                    MessageDialogFragment.newInstance(null, baseResponse.getReturnDesc())
                            .show(getParentFragmentManager(), "SignUpErrorDialog");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                activity.setProgressVisible(false);
                button.setEnabled(true);
                // A network or HTTP failure shows the fixed enquiry-failed message instead of a
                // server text.
                MessageDialogFragment.newInstance(null, getString(R.string.onboarding_enquiry_failed))
                        .show(getParentFragmentManager(), "SignUpErrorDialog");
            }
        });
    }
}
