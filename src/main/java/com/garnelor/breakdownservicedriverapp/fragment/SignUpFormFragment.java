package com.garnelor.breakdownservicedriverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.activity.SignUpActivity;
import com.garnelor.breakdownservicedriverapp.util.FormatUtils;
import com.garnelor.breakdownservicedriverapp.util.KeyboardUtils;

import java.util.Locale;

/**
 * First sign-up screen: the enquirer's name, mobile, e-mail and company. Next checks the fields
 * and opens SignUpStepFragment with them. A plain Fragment, because BaseFragment expects
 * MainActivity as its host.
 */
public class SignUpFormFragment extends Fragment {
    private EditText fullNameField, mobileField, emailField, companyNameField;

    public static SignUpFormFragment newInstance() {
        return new SignUpFormFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up_form, container, false);
        fullNameField = (EditText) view.findViewById(R.id.editTextFullName);
        mobileField = (EditText) view.findViewById(R.id.editTextMobile);
        emailField = (EditText) view.findViewById(R.id.editTextEmail);
        companyNameField = (EditText) view.findViewById(R.id.editTextCompanyName);
        view.findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(v);
                goToStep();
            }
        });
        view.findViewById(R.id.textViewSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SignUpActivity) getActivity()).goToNextScreen();
            }
        });
        return view;
    }

    /**
     * Every field is required; the mobile must be a Malaysian number and the e-mail well formed.
     * The first field that fails gets the error and the focus, and nothing is sent.
     */
    private void goToStep() {
        if (isBlank(fullNameField)) {
            refuse(fullNameField, R.string.onboarding_error_required);
        } else if (isBlank(mobileField)) {
            refuse(mobileField, R.string.onboarding_error_required);
        } else if (!FormatUtils.isValidMalaysianPhone(mobileField)) {
            refuse(mobileField, R.string.onboarding_error_mobile);
        } else if (!FormatUtils.isValidEmail(emailField.getText().toString().trim())) {
            refuse(emailField, isBlank(emailField) ? R.string.onboarding_error_required : R.string.onboarding_error_email);
        } else if (isBlank(companyNameField)) {
            refuse(companyNameField, R.string.onboarding_error_required);
        } else {
            // The mobile is sent as "+60 123456789", the form the app uses for driver numbers.
            String mobile = String.format(Locale.ENGLISH, "+60 %s", FormatUtils.getPhoneText(mobileField));
            ((SignUpActivity) getActivity()).showFragment(SignUpStepFragment.newInstance(
                    fullNameField.getText().toString().trim(), mobile,
                    emailField.getText().toString().trim(), companyNameField.getText().toString().trim()), true);
        }
    }

    private static boolean isBlank(EditText field) {
        return field.getText().toString().trim().isEmpty();
    }

    private void refuse(EditText field, int messageId) {
        field.setError(getString(messageId));
        FormatUtils.focusAndShowKeyboard(field);
    }
}
