/*
 * Lets a driver finish a job. It shows the job's details, charge and photos, lets the driver pick
 * a service, battery, old or customer battery and battery store, and recomputes the charge from
 * price, promo, reward, discount and surcharge. It then posts the completed status with one list
 * of fields to set and one of fields to clear. The job arrives as Gson JSON in the arguments,
 * written by newInstance and parsed in onCreate into jobDetails, which the handlers read and
 * change as shared state. For battery or warranty jobs, loadBatteryOptions starts up to three
 * requests whose replies fill the spinners; Confirm then runs validation, an optional low-voltage
 * warning, the payment dialog and completeJob.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.garnelor.breakdownservicedriverapp.ImageSelectionAdapter;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.model.BaseResponse;
import com.garnelor.breakdownservicedriverapp.model.Battery;
import com.garnelor.breakdownservicedriverapp.model.BatteryListResponse;
import com.garnelor.breakdownservicedriverapp.model.BatteryStore;
import com.garnelor.breakdownservicedriverapp.model.BatteryStoreListResponse;
import com.garnelor.breakdownservicedriverapp.model.DeleteJobImagesRequest;
import com.garnelor.breakdownservicedriverapp.model.JobDetailResponse;
import com.garnelor.breakdownservicedriverapp.model.JobPriceResponse;
import com.garnelor.breakdownservicedriverapp.model.JobStatusAndDetails;
import com.garnelor.breakdownservicedriverapp.model.JobStatusRequest;
import com.garnelor.breakdownservicedriverapp.model.KeyValue;
import com.garnelor.breakdownservicedriverapp.model.Service;
import com.garnelor.breakdownservicedriverapp.model.ServiceListResponse;
import com.garnelor.breakdownservicedriverapp.util.DateFormatConstants;
import com.garnelor.breakdownservicedriverapp.util.FormatUtils;
import com.garnelor.breakdownservicedriverapp.util.KeyboardUtils;
import com.garnelor.breakdownservicedriverapp.util.WrapContentLinearLayoutManager;
import com.garnelor.breakdownservicedriverapp.view.CompoundTitleAndDescView;
import com.garnelor.breakdownservicedriverapp.view.TouchDelegateGroup;
import com.garnelor.breakdownservicedriverapp.webservice.BatteryStockWebService;
import com.garnelor.breakdownservicedriverapp.webservice.JobRequestWebService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment to handle complete job action.
 */
public class CompleteJobFragment extends BaseFragment {
    /**
     * Job number read from the arguments; completeJob sends it as the JobRequestID of the status
     * request, while photo deletion and promo checks use jobDetails.JobRequestID instead.
     */
    private int jobId;
    /**
     * Brand and model from the arguments, passed only to the pricing request in updateJobPrice;
     * the battery list request uses jobDetails.Brand and jobDetails.Model instead.
     */
    private String carBrand;
    private String carModel;
    /**
     * Working copy of the job, rebuilt from JSON in onCreate and then read and changed by the
     * handlers (payment flags, battery choice, promo, price). onViewCreated reads it without a
     * null check, so the arguments must carry the JSON that newInstance stores.
     */
    private JobDetailResponse jobDetails;
    /**
     * Service for the catalogue calls: breakdown services, batteries, battery stores and pricing.
     * Status updates, photo deletion and promo checks go through the service from getTssService
     * instead.
     */
    BatteryStockWebService jobWebService;

    /**
     * Adapter for the horizontal photo strip; its selection mode is switched together with the
     * delete and cancel icons, whose visibility isEditMode reads.
     */
    private ImageSelectionAdapter photoAdapter;
    /**
     * Null until the battery list arrives. Spinner position p maps to batteryModels.get(p - 1)
     * because position 0 holds the choose-battery placeholder; for example position 3 is the third
     * battery, index 2.
     */
    private List<Battery> batteryModels;
    /**
     * Null until the service list arrives; indexes line up one to one with serviceTypeSpinner
     * positions because that adapter has no placeholder. While it is null, getServiceFlags returns
     * all-false flags and completeJob sends no BreakdownService.
     */
    private List<Service> services;

    private EditText remarksInput;
    private View confirmButton;
    private View batteryContainer;
    private TextView breakdownTypeView;
    private EditText alternatorVoltageInput;
    private TextView alternatorVoltageLabel;
    private TextView alternatorVoltageTitle;
    private TextView mileageTitle;
    private EditText mileageInput;
    private TextView mileageLabel;
    private View towingContainer;
    private TextView towAddressView;
    private TextView towDistanceView;
    private TextView breakdownServiceView;
    private TextView vehicleBrandView;
    private TextView carPlateView;
    private SwitchCompat paymentSwitch;
    private View paymentContainer;
    private TextView chargesLabel;
    private TextView chargesView;
    private CompoundTitleAndDescView promoCodeView;
    private CompoundTitleAndDescView promoDeductView;
    private CompoundTitleAndDescView rewardDeductView;
    private CompoundTitleAndDescView dateTimeView;
    private CompoundTitleAndDescView pricingTierView;

    private RecyclerView photoRecycler;
    private ImageView deleteImageButton;
    private ImageView cancelButton;
    private TextView editButton;
    private CompoundTitleAndDescView onlinePaymentDoneView;

    private Spinner serviceTypeSpinner;
    private ArrayAdapter<String> serviceTypeAdapter;
    private TextView batteryModelLabel;
    private Spinner batteryModelSpinner;
    private ArrayAdapter<String> batteryModelAdapter;
    private TextView oldBatteryLabel;
    private Spinner oldBatterySpinner;
    private ArrayAdapter<String> oldBatterySizeAdapter;
    private TextView customerBatteryLabel;
    private Spinner customerBatterySpinner;
    private ArrayAdapter<String> customerBatteryAdapter;
    private TextView batteryStoreLabel;
    private Spinner batteryStoreSpinner;
    private ArrayAdapter<BatteryStore> batteryStoreAdapter;
    private EditText discountInput;
    private TextView surchargeInput;
    private TextView discountHeader;
    private TextView surchargeHeader;

    /**
     * Set only when the driver agrees to drop a rejected promo code; completeJob then lists the
     * three promo fields for clearing and passes the flag in JobStatusAndDetails.
     */
    private boolean promoRemoved = false;
    /**
     * Indicates whether any kind of price is received from server.
     */
    private boolean customPriceSet = false;
    /**
     * Together with batteryPending, decides whether updateJobPrice asks the server or only
     * recalculates. loadBatteryOptions clears it before restoring the stored service, the service
     * listener sets it after each selection on a job that isn't custom priced, and updateJobPrice
     * keeps it set once a request has been made.
     */
    private boolean priceNeedsRefresh = false;
    /**
     * Cleared just before the stored battery is reselected and set at the end of every battery
     * spinner callback, after that callback's own updateJobPrice call, so the restoring selection
     * can recalculate locally while later battery choices ask the server.
     */
    private boolean batteryPending = false;
    /**
     * Keeps showLoadError to one dialog when several of the parallel loads fail; cleared when that
     * dialog is dismissed.
     */
    private boolean batteryLoadFailed = false;

    /**
     * What the selected service needs, built fresh by getServiceFlags on each call.
     * oldBatteryRequired and transferToStore come from the same ending-type text, so at most one
     * of them is true; every flag is false while no services are loaded.
     */
    private class ServiceFlags {
        boolean batteryEnabled;
        boolean isBatteryBreakdown;
        boolean oldBatteryRequired;
        boolean transferToStore;
        boolean isWarranty;
    }

    /**
     * Restores the job from the arguments; jobDetails stays null when there are no arguments or no
     * JSON. The web service is created here, before onViewCreated can start loads, and both lists
     * are reset so the spinner handlers treat nothing as loaded yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            jobId = bundle.getInt("jobId");
            carBrand = bundle.getString("carbrand");
            carModel = bundle.getString("carmodel");
            String json = bundle.getString("JobDetailsResponse");
            if (json != null) {
                jobDetails = new Gson().fromJson(json, JobDetailResponse.class);
            }
        }

        jobWebService = WebServiceUtils.getFleetService(getContext());
        batteryModels = null;
        services = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_complete_job, container, false);
    }

    /**
     * Binds every view, shows the fixed job data, picks which section (battery, towing or neither)
     * is visible, wires listeners and adapters, shows the first charge and sets up the photo
     * strip. The battery loads start part way through, but Retrofit delivers their replies on the
     * main thread after this method returns, so the adapters created further down already exist
     * when the callbacks use them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        CompoundTitleAndDescView titleView = view.findViewById(R.id.textViewJobId);
        chargesLabel = view.findViewById(R.id.textViewChargesLabel);
        chargesView = view.findViewById(R.id.textViewCharges);
        dateTimeView = view.findViewById(R.id.textViewDateTime);
        // The completion time shown is the device's current time; the upper-case AM/PM markers are
        // swapped for the lower-case labels from resources.
        String currentDateAndTime = DateFormatConstants.dateTimeFormat.format(new Date());
        dateTimeView.setDescription(currentDateAndTime
                .replace(getString(R.string.label_am_upper), getString(R.string.label_am_lower))
                .replace(getString(R.string.label_pm_upper), getString(R.string.label_pm_lower)));
        remarksInput = view.findViewById(R.id.editTextRemarks);
        // Hides the soft keyboard when focus leaves the remarks box.
        remarksInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    KeyboardUtils.hideKeyboard(v);
                }
            }
        });
        confirmButton = view.findViewById(R.id.buttonConfirm);
        confirmButton.setVisibility(View.VISIBLE);
        batteryContainer = view.findViewById(R.id.batteryContainer);
        towingContainer = view.findViewById(R.id.towingContainer);
        towAddressView = view.findViewById(R.id.textViewTowAddress);
        towDistanceView = view.findViewById(R.id.textViewTowDistance);
        breakdownTypeView = view.findViewById(R.id.textViewBreakdownType);
        breakdownServiceView = view.findViewById(R.id.textViewBreakdownService);
        vehicleBrandView = view.findViewById(R.id.textViewVehicleBrand);
        carPlateView = view.findViewById(R.id.textViewCarPlate);
        pricingTierView = view.findViewById(R.id.textViewPricingTier);
        paymentContainer = view.findViewById(R.id.paymentContainer);
        paymentSwitch = view.findViewById(R.id.paymentSwitch);
        // Acts only when the switch disagrees with IsNoPayment (checked means payment is taken).
        // updateChargeText and refreshPriceViews always set the switch to match the flag, so their
        // calls fall through here without effect; only a real toggle by the driver changes the
        // job.
        paymentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (jobDetails.IsNoPayment == isChecked) {
                    // Example: IsNoPayment is true and the driver turns the switch on, so
                    // isChecked is true, the guard passes and payment is switched back on with a
                    // cleared payment type.
                    if (isChecked) {
                        paymentContainer.setVisibility(View.VISIBLE);
                        jobDetails.IsNoPayment = false;
                        jobDetails.PaymentType = "";
                        // refreshPriceViews runs first so the discount and surcharge inputs are
                        // visible again before the total is recalculated from JobPrice.
                        refreshPriceViews();
                        updateChargeText(String.format(Locale.ENGLISH, "%.2f", calculateTotal(jobDetails.JobPrice)));
                    } else {
                        // Turning payment off clears the payment type; the amount passed below is
                        // never shown, because updateChargeText prints the no-payment label
                        // whenever IsNoPayment is true.
                        paymentContainer.setVisibility(View.GONE);
                        jobDetails.IsNoPayment = true;
                        jobDetails.PaymentType = "";
                        updateChargeText("0.00");
                    }
                }
            }
        });
        promoCodeView = view.findViewById(R.id.textViewPromoCode);
        promoDeductView = view.findViewById(R.id.textViewPromoCodeDeduct);
        rewardDeductView = view.findViewById(R.id.textViewRewardDeduct);
        surchargeHeader = view.findViewById(R.id.surchargeHeaderTextView);
        surchargeInput = view.findViewById(R.id.editTextSurcharge);
        discountHeader = view.findViewById(R.id.discountHeaderTextView);
        discountInput = view.findViewById(R.id.editTextDiscount);
        // Seeded with the job's discount and surcharge before the TextWatcher is attached further
        // down, so no recalculation runs here. Locale.ENGLISH keeps a dot as the decimal mark,
        // which Double.parseDouble in calculateTotal needs.
        discountInput.setText(String.format(Locale.ENGLISH, "%.2f", jobDetails.Discount));
        surchargeInput.setText(String.format(Locale.ENGLISH, "%.2f", jobDetails.Surcharge));
        onlinePaymentDoneView = view.findViewById(R.id.textViewOnlinePaymentDone);

        breakdownTypeView.setText(jobDetails.BreakdownType);
        towAddressView.setText(jobDetails.TowLocation);
        // Distance comes straight from the job and is followed by the kilometre label.
        towDistanceView.setText(String.format("%s %s", jobDetails.TowDistanceInKM, getString(R.string.label_km)));
        vehicleBrandView.setText(String.format("%s %s", jobDetails.Brand, jobDetails.Model));
        carPlateView.setText(jobDetails.VehicleID);

        titleView.setDescription("#" + jobDetails.JobRequestID);

        // The online-payment row appears only when the job carries a non-empty online reference
        // number; its text comes from FormatUtils.formatJobTitle.
        if (jobDetails.OnlineRefNum != null && !jobDetails.OnlineRefNum.isEmpty()) {
            onlinePaymentDoneView.setVisibility(View.VISIBLE);
            onlinePaymentDoneView.setDescription(FormatUtils.formatJobTitle(jobDetails, true));
        } else {
            onlinePaymentDoneView.setVisibility(View.GONE);
        }

        // Confirm flow: validateBatterySelection, then, if the alternator voltage box is visible
        // and filled in, a numeric check and a warning dialog below 13.5, and finally
        // confirmPayment. Example: '12.8' shows the dialog and waits for OK, '14.2' goes straight
        // on, an empty or hidden box skips the voltage check, 'abc' stops with a toast.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateBatterySelection()) {
                    if (alternatorVoltageInput.getVisibility() == View.VISIBLE &&
                            !alternatorVoltageInput.getText().toString().isEmpty()) {
                        if (!isNumeric(alternatorVoltageInput.getText().toString())) {
                            Toast.makeText(activity, "Please enter a valid alternator voltage.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        float voltage =
                                Float.parseFloat(alternatorVoltageInput.getText().toString());
                        if (voltage < 13.5) {
                            final AlternatorCheckDialogFragment dialog =
                                    AlternatorCheckDialogFragment.newInstance();
                            dialog.setOkListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // OK continues to payment and then closes the warning dialog.
                                    confirmPayment();
                                    dialog.getDialog().dismiss();
                                }
                            });
                            dialog.show(activity.getSupportFragmentManager(), "ConfirmMessage");
                        } else {
                            confirmPayment();
                        }
                    } else {
                        confirmPayment();
                    }
                }
            }
        });

        batteryModelLabel = view.findViewById(R.id.textViewBatteryModel);
        serviceTypeSpinner = view.findViewById(R.id.spinnerServiceType);
        batteryModelSpinner = view.findViewById(R.id.spinnerBatteryModel);
        oldBatteryLabel = view.findViewById(R.id.textViewOldBatteryModel);
        oldBatterySpinner = view.findViewById(R.id.spinnerOldBatterySize);
        customerBatteryLabel = view.findViewById(R.id.textViewCustomerBatteryModel);
        customerBatterySpinner = view.findViewById(R.id.spinnerCustomerBatteryModel);
        batteryStoreLabel = view.findViewById(R.id.textViewBatteryStore);
        batteryStoreSpinner = view.findViewById(R.id.spinnerBatteryStore);
        alternatorVoltageLabel = view.findViewById(R.id.textViewAlternatorVoltage);
        alternatorVoltageInput = view.findViewById(R.id.editTextAlternatorVoltage);
        // The IME next action moves focus from voltage to mileage; other actions keep their
        // default handling.
        alternatorVoltageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mileageInput.requestFocus();
                    return true;
                }
                return false;
            }
        });
        alternatorVoltageTitle = view.findViewById(R.id.alternatorVoltageTv);
        mileageLabel = view.findViewById(R.id.textViewMileage);
        mileageInput = view.findViewById(R.id.editTextMileage);
        // The done action on mileage only hides the keyboard and consumes the event.
        mileageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });
        mileageTitle = view.findViewById(R.id.mileageTv);

        // Only battery and warranty breakdown types load services, batteries and stores. For every
        // other type services stays null, so the flags are all false and completeJob sends no
        // BreakdownService and no battery model fields. A job counts as towing either by its type
        // or by a stored service name containing 'tow' in any case.
        if (jobDetails.BreakdownType.equalsIgnoreCase(getString(R.string.battery_text)) ||
                jobDetails.BreakdownType.equalsIgnoreCase(getString(R.string.warranty_service_text))) {
            batteryContainer.setVisibility(View.VISIBLE);
            towingContainer.setVisibility(View.GONE);
            breakdownServiceView.setVisibility(View.VISIBLE);
            serviceTypeSpinner.setVisibility(View.VISIBLE);

            loadBatteryOptions();
        } else if (jobDetails.BreakdownType.equalsIgnoreCase(getString(R.string.towing_text)) ||
                (jobDetails.BreakdownService != null &&
                        jobDetails.BreakdownService.toLowerCase().contains("tow"))) {
            batteryContainer.setVisibility(View.GONE);
            towingContainer.setVisibility(View.VISIBLE);
            breakdownServiceView.setVisibility(View.GONE);
            serviceTypeSpinner.setVisibility(View.GONE);
        } else {
            batteryContainer.setVisibility(View.GONE);
            towingContainer.setVisibility(View.GONE);
            breakdownServiceView.setVisibility(View.GONE);
            serviceTypeSpinner.setVisibility(View.GONE);
        }

        deleteImageButton = view.findViewById(R.id.imageViewDeleteImage);
        editButton = view.findViewById(R.id.textViewEdit);
        cancelButton = view.findViewById(R.id.imageViewCancel);

        photoRecycler = view.findViewById(R.id.recyclerView);
        photoRecycler.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        photoRecycler.setLayoutManager(mLayoutManager);
        photoRecycler.setNestedScrollingEnabled(false);

        // All spinners start disabled and are enabled by the load callbacks once their data is in;
        // the store spinner is enabled only by the store reply.
        serviceTypeSpinner.setEnabled(false);
        batteryModelSpinner.setEnabled(false);
        oldBatterySpinner.setEnabled(false);
        batteryStoreSpinner.setEnabled(false);
        customerBatterySpinner.setEnabled(false);

        // In these four adapters position 0 is a placeholder, and isEnabled(0) returning false
        // keeps it from being picked in the drop-down. Code that reads selections still checks for
        // position 0, because a spinner shows position 0 before any choice is made.
        batteryModelAdapter = new ArrayAdapter<String>(activity, R.layout.layout_spinner_item) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }

        };
        batteryModelAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item);

        oldBatterySizeAdapter = new ArrayAdapter<String>(activity, R.layout.layout_spinner_item) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        oldBatterySizeAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item);

        customerBatteryAdapter = new ArrayAdapter<String>(activity, R.layout.layout_spinner_item) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        customerBatteryAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item);

        batteryStoreAdapter = new ArrayAdapter<BatteryStore>(activity, R.layout.layout_spinner_item) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        batteryStoreAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item);

        // Services have no placeholder, so every position is selectable and position i is
        // services.get(i).
        serviceTypeAdapter =  new ArrayAdapter<String>(activity, R.layout.layout_spinner_item) {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };

        // Runs when a service is selected, including the selection loadBatteryOptions makes to
        // restore the job's service. It shows the inputs that service needs, updates the price,
        // re-checks any promo code against the new service and arms price refreshes for later
        // selections.
        serviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ServiceFlags flags = getServiceFlags();

                if (flags.batteryEnabled) { // battery service
                    batteryModelLabel.setVisibility(View.VISIBLE);
                    batteryModelSpinner.setVisibility(View.VISIBLE);

                    // The store picker also needs the driver's view-battery-stores permission from
                    // UserSession.
                    if (UserSession.getInstance(activity).isViewBatteryStores()) {
                        batteryStoreLabel.setVisibility(View.VISIBLE);
                        batteryStoreSpinner.setVisibility(View.VISIBLE);
                    } else {
                        batteryStoreLabel.setVisibility(View.GONE);
                        batteryStoreSpinner.setVisibility(View.GONE);
                    }
                    // The old-battery ending type asks for the old battery size; transfer-to-store
                    // asks for the customer's battery; other types show neither.
                    if (flags.oldBatteryRequired) {
                        oldBatteryLabel.setVisibility(View.VISIBLE);
                        oldBatterySpinner.setVisibility(View.VISIBLE);
                        customerBatteryLabel.setVisibility(View.GONE);
                        customerBatterySpinner.setVisibility(View.GONE);
                    } else if (flags.transferToStore) {
                        oldBatteryLabel.setVisibility(View.GONE);
                        oldBatterySpinner.setVisibility(View.GONE);
                        customerBatteryLabel.setVisibility(View.VISIBLE);
                        customerBatterySpinner.setVisibility(View.VISIBLE);
                    } else {
                        oldBatteryLabel.setVisibility(View.GONE);
                        oldBatterySpinner.setVisibility(View.GONE);
                        customerBatteryLabel.setVisibility(View.GONE);
                        customerBatterySpinner.setVisibility(View.GONE);
                    }

                    alternatorVoltageLabel.setVisibility(View.VISIBLE);
                    alternatorVoltageInput.setVisibility(View.VISIBLE);
                    alternatorVoltageTitle.setVisibility(View.VISIBLE);
                    mileageLabel.setVisibility(View.VISIBLE);
                    mileageInput.setVisibility(View.VISIBLE);
                    mileageTitle.setVisibility(View.VISIBLE);
                } else if (flags.isBatteryBreakdown) { // battery breakdown without battery selection
                    batteryModelLabel.setVisibility(View.GONE);
                    oldBatteryLabel.setVisibility(View.GONE);
                    batteryModelSpinner.setVisibility(View.GONE);
                    oldBatterySpinner.setVisibility(View.GONE);
                    batteryStoreLabel.setVisibility(View.GONE);
                    batteryStoreSpinner.setVisibility(View.GONE);

                    //display alternator voltage and mileage instead
                    alternatorVoltageLabel.setVisibility(View.VISIBLE);
                    alternatorVoltageInput.setVisibility(View.VISIBLE);
                    alternatorVoltageTitle.setVisibility(View.VISIBLE);
                    mileageLabel.setVisibility(View.VISIBLE);
                    mileageInput.setVisibility(View.VISIBLE);
                    mileageTitle.setVisibility(View.VISIBLE);
                    customerBatteryLabel.setVisibility(View.GONE);
                    customerBatterySpinner.setVisibility(View.GONE);
                } else {
                    // The service needs no battery data at all, so the whole battery section is
                    // hidden.
                    batteryContainer.setVisibility(View.GONE);
                }

                // Whether this asks the server or only recalculates depends on batteryPending and
                // priceNeedsRefresh; on the restoring selection both can still be false.
                updateJobPrice(jobDetails, services.get(position).ServiceName);

                // re-verify the promo code for the selected service
                if (jobDetails.PromoCode != null && !jobDetails.PromoCode.isEmpty()) {
                    // A separate request object carries the selected service, so the job's stored
                    // service stays unchanged while the code is checked.
                    JobDetailResponse jobDetailResponse = new JobDetailResponse();
                    jobDetailResponse.BreakdownService = services.get(position).ServiceName;
                    jobDetailResponse.BreakdownType = jobDetails.BreakdownType;
                    jobDetailResponse.PromoCode = jobDetails.PromoCode;
                    jobDetailResponse.ConsumerInfo = jobDetails.ConsumerInfo;
                    jobDetailResponse.JobRequestID = jobDetails.JobRequestID;
                    // ConsumerInfo is the same object as in jobDetails, so removing spaces here
                    // also changes the phone number that confirmPayment later hands to the payment
                    // dialog; for example '12 34' becomes '1234'.
                    jobDetailResponse.ConsumerInfo.PhoneNumber = jobDetailResponse.ConsumerInfo.PhoneNumber.replace(" ", "");
                    verifyPromoCode(jobDetailResponse);
                }

                // Set after updateJobPrice has run, so the first selection of the stored service
                // does not by itself request a new price but later changes do; custom-priced jobs
                // don't set the flag here.
                if (!jobDetails.IsCustomPrice) {
                    priceNeedsRefresh = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Battery choices go into jobDetails so the next pricing request carries them. Nothing
        // happens for the placeholder, before the list arrives, or when the selected service
        // doesn't enable battery selection.
        batteryModelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (batteryModels != null) {
                    if (position > 0) { // position 0 is the placeholder
                        ServiceFlags flags = getServiceFlags();

                        if (flags.batteryEnabled) {
                            // Position minus one skips the placeholder: position 1 is
                            // batteryModels.get(0).
                            Battery battery = batteryModels.get(position - 1);
                            jobDetails.BatteryBrand = battery.Brand;
                            jobDetails.BatteryModel = battery.Model;
                            // The service name falls back to an empty string when no services are
                            // loaded.
                            String serviceName = "";
                            if (services != null) {
                                Service service = services.get(serviceTypeSpinner.getSelectedItemPosition());
                                if (service != null) {
                                    serviceName = service.ServiceName;
                                }
                            }
                            updateJobPrice(jobDetails, serviceName);
                        }
                    }
                }

                // Set for every selection, including the placeholder and the restoring one, but
                // only after this callback's own updateJobPrice call.
                batteryPending = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Recomputes the shown charge from JobPrice after every edit of discount or surcharge.
        // Example: JobPrice 100.00, discount 10, surcharge 5 and no promo or reward gives 95.00;
        // text that doesn't parse counts as 0.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                double totalCharges = calculateTotal(jobDetails.JobPrice);
                updateChargeText(String.format(Locale.ENGLISH, "%.2f", totalCharges));
            }
        };

        discountInput.addTextChangedListener(tw);
        surchargeInput.addTextChangedListener(tw);
        // Select-all on focus lets the driver overwrite the pre-filled two-decimal values in one
        // go.
        discountInput.setSelectAllOnFocus(true);
        surchargeInput.setSelectAllOnFocus(true);

        // Touches outside the inputs hide the keyboard, across the whole layout.
        FormatUtils.setupHideKeyboardOnTouch(view, getActivity());

        refreshPriceViews();
        // The first display starts from JobPrice, as later recalculations do: the stored Charge
        // already has the deductions taken off.
        updateChargeText(String.format(Locale.ENGLISH, "%.2f", calculateTotal(jobDetails.JobPrice)));

        // The adapter gets a copy of ImageList, or null when there are no photos; the edit icon is
        // shown only when there is something to edit.
        ArrayList<String> photos = null;
        if (jobDetails.ImageList != null && !jobDetails.ImageList.isEmpty()) {
            photos = new ArrayList<>(jobDetails.ImageList);
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.INVISIBLE);
        }
        photoAdapter = new ImageSelectionAdapter(photos,
                new ImageSelectionAdapter.ImageSelectionListener() {
                    @Override
                    public void onAddImageClick() {
                        // The add tile asks the activity to request camera permission, passing
                        // 345.
                        activity.requestCameraPermission(345);
                    }
                    @Override
                    public void onImageClick(String image) {
                        // Tapping a photo opens it in an ImageDialogFragment.
                        ImageDialogFragment dialog = ImageDialogFragment.newInstance(image);
                        dialog.show(activity.getSupportFragmentManager(), "DisplayImageDialog");
                    }
                });
        photoRecycler.setAdapter(photoAdapter);

        // Deletes the photos currently selected in the adapter for this job; deletePhotos does
        // nothing when none are selected.
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePhotos(jobDetails.JobRequestID);
            }
        });
        // hide delete button by default
        deleteImageButton.setVisibility(View.INVISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditMode();
            }
        });
        cancelButton.setVisibility(View.INVISIBLE);
        // Toggles photo edit mode. The delete icon's visibility is the mode itself (isEditMode
        // reads it), so these visibility changes and the adapter's selection mode must move
        // together.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditMode()) {
                    deleteImageButton.setVisibility(View.INVISIBLE);
                    cancelButton.setVisibility(View.INVISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                    photoAdapter.setSelectionMode(false);
                } else {
                    deleteImageButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.INVISIBLE);
                    photoAdapter.setSelectionMode(true);
                }
            }
        });

        // Enlarges the tap areas of the three small icons by the same padding.
        float touchPadding = getResources().getDimension(R.dimen.dp_expand_icon_touch_area_padding_2);
        TouchDelegateGroup.expandTouchArea(editButton, view, touchPadding);
        TouchDelegateGroup.expandTouchArea(cancelButton, view, touchPadding);
        TouchDelegateGroup.expandTouchArea(deleteImageButton, view, touchPadding);
    }

    /**
     * Prompt user whether to remove the promo code.
     */
    private void showRemovePromoDialog() {
        // Shown when the server rejects the promo code for the chosen service. It can't be
        // cancelled, so the driver must either drop the code or go back to the job's stored
        // service.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_yes_no, null);

        TextView messageView = dialogView.findViewById(R.id.message);
        Button yesButton = dialogView.findViewById(R.id.btnYes);
        Button noButton = dialogView.findViewById(R.id.btnNo);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.show();

        messageView.setText(getString(R.string.label_remove_promo_code_confirmation));

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the code zeroes its value, so calculateTotal subtracts nothing for it,
                // and promoRemoved makes completeJob clear the promo fields on the server.
                // Example: JobPrice 100 with a fixed 20 promo goes from 80.00 to 100.00.
                promoRemoved = true;
                jobDetails.PromoCode = null;
                jobDetails.PromoCodeValue = 0;
                promoCodeView.setVisibility(View.GONE);
                promoDeductView.setVisibility(View.GONE);
                updateChargeText(String.format(Locale.ENGLISH, "%.2f", calculateTotal(jobDetails.JobPrice)));
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeping the code restores the job's stored service; if that changes the
                // position, the service listener runs again and re-checks the code against that
                // service.
                serviceTypeSpinner.setSelection(findServicePosition(serviceTypeSpinner, jobDetails.BreakdownService));
                dialog.dismiss();
            }
        });
    }

    /**
     * Exit photo edit mode.
     * @return True if exited. False if no action taken.
     */
    public boolean exitEditMode() {
        // Used by popBackStackIfPossible, so that Back first leaves edit mode.
        if (isEditMode()) {
            deleteImageButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            photoAdapter.setSelectionMode(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the completion request from the current selections and posts it. Values go in fields;
     * names to clear go in nullFields with empty values; empty inputs are left out rather than
     * sent. A missing required choice stops with a toast before anything is sent.
     */
    private void completeJob() {
        if (!isSafeToUse()) return;

        // Reads the displayed text rather than a number: any '-' blocks completion unless the job
        // is no-payment.
        if (chargesView.getText().toString().contains("-") && !jobDetails.IsNoPayment) {
            Toast.makeText(activity, "Total charge is negative value.", Toast.LENGTH_SHORT).show();
            return;
        }

        String reason = remarksInput.getText().toString();
        int userId = activity.getUserId();

        // For no-payment jobs, discount and surcharge stay null and are left out, and Charge is
        // sent as '0.00'.
        String discount = null;
        String surcharge = null;
        String charges = "0.00";

        if (!jobDetails.IsNoPayment) {
            discount = discountInput.getText().toString();
            surcharge = surchargeInput.getText().toString();
            //remove currency label first
            charges = chargesView.getText().toString().replace("RM ", "");
        }

        String oldBatterySize = null;
        String batteryBrand = null;
        String batteryModel = null;
        String customerBatteryModel = null;

        // The spinner position indexes services directly; with no services loaded both values stay
        // null.
        Service selectedService = null;
        String breakdownService = null;
        if (services != null) {
            selectedService = services.get(serviceTypeSpinner.getSelectedItemPosition());
            if (selectedService != null) {
                breakdownService = selectedService.ServiceName;
            }
        }

        ServiceFlags flags = getServiceFlags();
        if (flags.batteryEnabled) {
            // Entries are built as 'model - brand', so splitting on ' - ' gives the model first:
            // 'A - B' yields model A and brand B. Text without the separator leaves both null, and
            // neither field is sent.
            if (batteryModelSpinner.getSelectedItemPosition() == 0 || batteryModelSpinner.getSelectedItem() == null) {
                Toast.makeText(activity, "Please choose a battery model.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                String[] batteryDetails = batteryModelSpinner.getSelectedItem().toString().split(" - ");
                if(batteryDetails.length > 1) {
                    batteryModel = batteryDetails[0];
                    batteryBrand = batteryDetails[1];
                }
            }

            // Position 0 is the empty placeholder and stops completion; position 1 is the
            // no-old-battery option and is sent as 'N/A'; any later position sends the model text.
            if (flags.oldBatteryRequired) {
                String selectedBattery;
                if (oldBatterySpinner.getSelectedItemPosition() == 0 || oldBatterySpinner.getSelectedItem() == null) {
                    selectedBattery = null;
                } else if (oldBatterySpinner.getSelectedItemPosition() == 1) {
                    // user selects "No old battery collected"
                    selectedBattery = "N/A";
                } else {
                    selectedBattery = oldBatterySpinner.getSelectedItem().toString();
                }
                if (selectedBattery == null || selectedBattery.isEmpty()) {
                    Toast.makeText(activity, "Please choose old battery size.", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    oldBatterySize = selectedBattery;
                }
            }

            if (flags.isWarranty) {
                String selectedBattery;
                // Positions 0 and 1 are the placeholder and the no-customer-battery option, so
                // only real batteries from position 2 on are sent; a hidden spinner sends nothing.
                if (customerBatterySpinner.getVisibility() == View.VISIBLE &&
                        customerBatterySpinner.getSelectedItemPosition() > 1 &&
                        customerBatterySpinner.getSelectedItem() != null) {
                    selectedBattery = customerBatterySpinner.getSelectedItem().toString();
                } else {
                    // placeholder or "No customer battery collected"
                    selectedBattery = null;
                }
                if (selectedBattery != null && !selectedBattery.isEmpty()) {
                    customerBatteryModel = selectedBattery;
                }
            }
        }

        String alternatorVoltage = null;
        String mileage = null;
        // Voltage and mileage are sent as typed, and only for battery or warranty service types;
        // empty text is skipped below.
        if (flags.isBatteryBreakdown) {
            alternatorVoltage = alternatorVoltageInput.getText().toString();
            mileage = mileageInput.getText().toString();
        }

        // A store is sent only when its spinner is visible and a real store, not the placeholder
        // at position 0, is chosen.
        BatteryStore store = null;
        if (batteryStoreSpinner.getVisibility() == View.VISIBLE &&
                batteryStoreSpinner.getSelectedItemPosition() != 0 &&
                batteryStoreSpinner.getSelectedItem() != null) {
            store = (BatteryStore) batteryStoreSpinner.getSelectedItem();
        }

        List<KeyValue> fields = new ArrayList<>();
        List<KeyValue> nullFields = new ArrayList<>();

        // JobPrice is always sent, taken from jobDetails, which a successful pricing reply
        // updates.
        fields.add(new KeyValue("JobPrice", String.format(Locale.ENGLISH, "%.2f", jobDetails.JobPrice)));
        // Clearing runs when a battery or warranty job moves to a different service that has no
        // battery selection. A move to the service named like the warranty resource clears only
        // the old battery; a warranty-family service clears the customer battery and ending type;
        // any other service clears every battery, store and warranty-months field.
        if ((jobDetails.BreakdownType.equalsIgnoreCase(getString(R.string.battery_text)) ||
            jobDetails.BreakdownType.equalsIgnoreCase(getString(R.string.warranty_service_text)))
         && (breakdownService != null
                 && !breakdownService.equalsIgnoreCase(jobDetails.BreakdownService)
                 && !getServiceFlags().batteryEnabled)) {
            if (breakdownService.equalsIgnoreCase(getString(R.string.warranty_service_text))) {
                nullFields.add(new KeyValue("OldBatteryModel", ""));
            } else {
                if (flags.isWarranty) {
                    nullFields.add(new KeyValue("CustomerBatteryModel", ""));
                    nullFields.add(new KeyValue("OldBatteryEndingType", ""));
                } else {
                    nullFields.add(new KeyValue("BatteryModel", ""));
                    nullFields.add(new KeyValue("BatteryBrand", ""));
                    nullFields.add(new KeyValue("OldBatteryModel", ""));
                    nullFields.add(new KeyValue("BatteryStore", ""));
                    nullFields.add(new KeyValue("BatteryStoreID", ""));
                    nullFields.add(new KeyValue("OldBatteryEndingType", ""));
                    nullFields.add(new KeyValue("WarrantyMonths", ""));
                }
            }
            // The auto warranty ticket flag is cleared when the new service doesn't set it; when
            // it does, it is sent as 'true' further down.
            if (selectedService != null && !selectedService.AutoCreateWarrantyTicket) {
                nullFields.add(new KeyValue("AutoCreateWarrantyTicket", ""));
            }
        }

        if (promoRemoved) {
            nullFields.add(new KeyValue("PromoCode", ""));
            nullFields.add(new KeyValue("PromoCodeType", ""));
            nullFields.add(new KeyValue("PromoCodeValue", ""));
        }

        // A custom-priced job is sent back as not custom only after the server has supplied a
        // price during this screen's life.
        if (jobDetails.IsCustomPrice && customPriceSet) {
            fields.add(new KeyValue("IsCustomPrice", "false"));
        }

        if (breakdownService != null) {
            fields.add(new KeyValue("BreakdownService", breakdownService));
        }
        if (discount != null && !discount.isEmpty()) {
            fields.add(new KeyValue("Discount", discount));
        }
        if (surcharge != null && !surcharge.isEmpty()) {
            fields.add(new KeyValue("Surcharge", surcharge));

        }
        if (!charges.isEmpty()) {
            fields.add(new KeyValue("Charge", charges));
        }
        if (batteryBrand != null) {
            fields.add(new KeyValue("BatteryBrand", batteryBrand));
        }
        if (batteryModel != null) {
            fields.add(new KeyValue("BatteryModel", batteryModel));
        }
        // OldBatteryModel wins: the customer battery is sent only when no old battery size was
        // chosen, and it is then split into model and brand in the same way as the battery model.
        if (oldBatterySize != null && !oldBatterySize.isEmpty()) {
            fields.add(new KeyValue("OldBatteryModel", oldBatterySize));
        } else if (customerBatteryModel != null && !customerBatteryModel.isEmpty()) {
            String[] customerBatteryDetails = customerBatteryModel.split(" - ");
            if (customerBatteryDetails.length > 1) {
                fields.add(new KeyValue("CustomerBatteryModel", customerBatteryDetails[0]));
                fields.add(new KeyValue("CustomerBatteryBrand", customerBatteryDetails[1]));
            }
        }
        if (selectedService != null
                && selectedService.OldBatteryEndingType != null
                && !selectedService.OldBatteryEndingType.isEmpty()) {
            fields.add(new KeyValue("OldBatteryEndingType", selectedService.OldBatteryEndingType));
        }
        if(selectedService != null
                && selectedService.AutoCreateWarrantyTicket) {
            fields.add(new KeyValue("AutoCreateWarrantyTicket", String.valueOf(selectedService.AutoCreateWarrantyTicket)));
        }
        // With a store chosen, its name and id go with the signed-in driver's full name as the
        // person transferring the battery.
        if (store != null) {
            fields.add(new KeyValue("BatteryStore", store.BatteryStoreName));
            fields.add(new KeyValue("BatteryStoreID", String.valueOf(store.BatteryStoreID)));
            fields.add(new KeyValue("TransferBatteryBy",
                    UserSession.getInstance(activity).getInfo().getFullName()));
        }
        if (alternatorVoltage != null && !alternatorVoltage.isEmpty()) {
            fields.add(new KeyValue("AlternatorVoltage", alternatorVoltage));
        }
        if (mileage != null && !mileage.isEmpty()) {
            fields.add(new KeyValue("Mileage", mileage));
        }
        // Payment fields are always sent, taking the values confirmPayment stored from the payment
        // dialog.
        fields.add(new KeyValue("PaymentType", jobDetails.PaymentType));
        fields.add(new KeyValue("SubPaymentType", jobDetails.SubPaymentType));
        fields.add(new KeyValue("IsNoPayment", Boolean.toString(jobDetails.IsNoPayment)));
        fields.add(new KeyValue("PriceBeforeMarkup", jobDetails.PriceBeforeMarkup));
        fields.add(new KeyValue("Markup", jobDetails.Markup));
        fields.add(new KeyValue("MarkupType", jobDetails.MarkupType));
        // Revenue is recomputed from JobPrice and the inputs, so it is sent even for no-payment
        // jobs. Example: JobPrice 80.00 with no deductions and payment off sends Charge 0.00 but
        // Revenue 80.00.
        double revenue = calculateTotal(jobDetails.JobPrice);
        fields.add(new KeyValue("Revenue", String.format(Locale.ENGLISH, "%.2f", revenue)));

        // Confirm is hidden and progress shown until the reply; every non-success path shows
        // Confirm again so the driver can retry.
        confirmButton.setVisibility(View.INVISIBLE);
        activity.showProgress(true);
        JobRequestWebService tssService = WebServiceUtils.getTssService(getContext());
        JobStatusRequest jobStatusRequest = new JobStatusRequest();
        jobStatusRequest.JobRequestID = jobId;
        // The status text comes from a string resource, and the reason is the remarks text.
        jobStatusRequest.Status = getString(R.string.text_completed);
        jobStatusRequest.Reason = reason;
        jobStatusRequest.CreatedBy = userId;
        tssService.updateJobStatusAndDetails(new JobStatusAndDetails(jobStatusRequest, fields, nullFields, promoRemoved),
                new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse response, Response ignored) {
                if (!isSafeToUse()) return;

                // On success the active job index is reset to -1, the driver goes back online,
                // this activity finishes and MainActivity is started.
                if (response.getReturnCode() == HttpURLConnection.HTTP_OK) {
                    UserSession.getInstance(activity).setActiveJobIndex(-1);
                    activity.changeDriverStatus("ONLINE");
                    activity.finish();
                    // Go to the main activity.
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    startActivity(intent);
                } else if (response.getReturnCode() == 417) {
                    confirmButton.setVisibility(View.VISIBLE);
                    activity.showProgress(false);
                    showMessageDialog("", "Inventory doesn't have enough stock.", "CompleteJobDialog");
                    Log.e("CompleteJobFragment", response.getReturnDesc());
                } else {
                    confirmButton.setVisibility(View.VISIBLE);
                    activity.showProgress(false);
                    showMessageDialog("", "Error completing job, please try again later.", "CompleteJobDialog");
                    Log.e("CompleteJobFragment", response.getReturnDesc());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isSafeToUse()) return;

                confirmButton.setVisibility(View.VISIBLE);
                activity.showProgress(false);
                Log.e("CompleteJobFragment", "Error updating job status to completed");
                showMessageDialog("", "Error completing job, please try again later.", "CompleteJobDialog");
            }
        });
    }

    /**
     * Show load battery store/model failure dialog.
     */
    private void showLoadError() {
        // Only one load-error dialog is shown at a time. Confirming it leaves the screen through
        // popBackStackIfPossible; dismissing it clears the flag so a later failure can show it
        // again.
        if (batteryLoadFailed) {
            return;
        }

        MessageDialogFragment.newInstance("",
                getString(R.string.title_load_battery_store_error),
                new MessageDialogFragment.Listener() {
                    @Override
                    public void onDismissed() {
                        batteryLoadFailed = false;
                    }

                    @Override
                    public void onConfirmed() {
                        popBackStackIfPossible();
                    }
                }).show(activity.getSupportFragmentManager(), "loadFailed");
        // The flag is set after show(), so further failures while the dialog is up return early.
        batteryLoadFailed =  true;
    }

    /**
     * Derives the flags from the service at the spinner's current position; all stay false if its
     * name is null. The name is upper-cased and compared case-sensitively, so the warranty
     * resource text matches only if it is itself upper case, while the three fixed warranty names
     * match whatever the case of the service name.
     */
    private ServiceFlags getServiceFlags() {
        Service selectedService;
        ServiceFlags flags = new ServiceFlags();

        if (services == null) {
            return flags;
        }

        selectedService = services.get(serviceTypeSpinner.getSelectedItemPosition());
        if (selectedService != null) {
            String selectedBreakdownService = selectedService.ServiceName;
            if (selectedBreakdownService != null) {
                selectedBreakdownService = selectedBreakdownService.toUpperCase();

                flags.batteryEnabled = selectedService.IsBatterySelectionEnabled;
                flags.isWarranty = selectedBreakdownService.contentEquals(getString(R.string.warranty_service_text)) ||
                        selectedBreakdownService.contentEquals("WARRANTY CLAIM") ||
                        selectedBreakdownService.contentEquals("WARRANTY COLLECT") ||
                        selectedBreakdownService.contentEquals("WARRANTY RETURN");
                // isBatteryBreakdown follows the service's own BreakdownType, not the job's,
                // ignoring case.
                flags.isBatteryBreakdown = selectedService.BreakdownType
                        .equalsIgnoreCase(getString(R.string.battery_text)) ||
                        selectedService.BreakdownType
                        .equalsIgnoreCase(getString(R.string.warranty_service_text));
                // Example: an ending type of 'Old Battery' sets oldBatteryRequired, 'Transfer to
                // battery store' sets transferToStore, and an empty or null ending type sets
                // neither.
                flags.oldBatteryRequired =
                        selectedService.OldBatteryEndingType != null &&
                        !selectedService.OldBatteryEndingType.isEmpty() &&
                        selectedService.OldBatteryEndingType.equalsIgnoreCase("OLD BATTERY");
                flags.transferToStore =
                        selectedService.OldBatteryEndingType != null &&
                        !selectedService.OldBatteryEndingType.isEmpty() &&
                        selectedService.OldBatteryEndingType.equalsIgnoreCase("TRANSFER TO BATTERY STORE");
            }
        }
        return flags;
    }

    /**
     * Asks for the payment type unless the job is already no-payment, then completes the job. The
     * dialog is seeded with the current type, sub-type, phone number, job id and user id; either
     * choice is written into jobDetails before completeJob reads it.
     */
    private void confirmPayment() {
        if (!jobDetails.IsNoPayment) {
            final int userId = activity.getUserId();
            PaymentTypeDialogFragment dialog = PaymentTypeDialogFragment.newInstance(jobDetails.PaymentType, jobDetails.SubPaymentType, jobDetails.ConsumerInfo.PhoneNumber, jobDetails.JobRequestID, userId);
            dialog.setListener(new PaymentTypeDialogFragment.PaymentListener() {
                @Override
                public void onPaymentSelected(String paymentType, String subPaymentType) {
                    jobDetails.PaymentType = paymentType;
                    jobDetails.SubPaymentType = subPaymentType;
                    completeJob();
                }

                @Override
                public void onNoPayment() {
                    // Choosing no payment here sets IsNoPayment before completeJob runs, so the
                    // negative-charge check is skipped, discount and surcharge are left out and
                    // Charge is '0.00'.
                    jobDetails.IsNoPayment = true;
                    jobDetails.PaymentType = "";
                    jobDetails.SubPaymentType = "";
                    completeJob();
                }
            });

            // The fragment is set as the dialog's target before the dialog is shown with
            // getFragmentManager.
            dialog.setTargetFragment(CompleteJobFragment.this, 0);
            dialog.show(getFragmentManager(), "PaymentTypeAlertDialogFragment");
        } else {
            completeJob();
        }
    }

    /**
     * Starts the parallel loads for a battery or warranty job: services, batteries and, with
     * permission, stores. Replies can arrive in any order; each fills its own spinner, enables it
     * and restores the job's stored choice. A 404 reply counts as no data without an error; other
     * failures go to showLoadError.
     */
    private void loadBatteryOptions() {
        activity.showProgress(true);
        jobWebService.getBreakdownServices(
                9, jobDetails.BreakdownType, new Callback<ServiceListResponse>() {
                    @Override
                    public void success(ServiceListResponse serviceListResponse, Response response) {
                        if (!isSafeToUse()) return;

                        activity.showProgress(false);
                        // Only a 200 with a non-empty list fills the spinner; a 200 with an empty
                        // list falls through and shows the load error, while 404 is silent.
                        if (serviceListResponse.getReturnCode() == HttpURLConnection.HTTP_OK) {
                            if (serviceListResponse.List != null && !serviceListResponse.List.isEmpty()) {
                                // services is set before the adapter is filled and a selection
                                // made, because the service listener indexes it.
                                services = serviceListResponse.List;

                                serviceTypeAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item);
                                serviceTypeSpinner.setAdapter(serviceTypeAdapter);

                                // Names are added in list order, keeping position i equal to
                                // services.get(i).
                                for (Service service : serviceListResponse.List) {
                                    serviceTypeAdapter.add(service.ServiceName);
                                }

                                serviceTypeAdapter.notifyDataSetChanged();
                                serviceTypeSpinner.setEnabled(true);

                                if (jobDetails.BreakdownService != null && !jobDetails.BreakdownService.isEmpty()) {
                                    // Cleared so that the selection restoring the stored service
                                    // does not by itself fetch a new price.
                                    priceNeedsRefresh = false;
                                    serviceTypeSpinner.setSelection(findServicePosition(serviceTypeSpinner, jobDetails.BreakdownService));
                                } else {
                                    // Selected at once, so a battery list that arrives before the
                                    // spinner's next layout finds a service selected.
                                    serviceTypeSpinner.setSelection(0);
                                }
                                return;
                            }
                        }
                        if (serviceListResponse.getReturnCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                            showLoadError();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (!isSafeToUse()) return;

                        activity.showProgress(false);
                        Log.e("CompleteJobFragment", "Error getting battery list");
                        showLoadError();
                    }
                }
        );

        // The battery list is requested for the job's vehicle brand, model and pricing tier.
        jobWebService.getAvailableAndNotRecommendedBatteries(9, jobDetails.Brand, jobDetails.Model,
                jobDetails.PricingTier, new Callback<BatteryListResponse>() {
            @Override
            public void success(BatteryListResponse batteryListResponse, Response response) {
                if (!isSafeToUse()) return;

                // The battery spinners are filled only from a 200 with a non-empty list; a 404
                // leaves them empty without an error dialog.
                if (batteryListResponse.getReturnCode() == HttpURLConnection.HTTP_OK
                        && batteryListResponse.List != null && !batteryListResponse.List.isEmpty()) {
                    batteryModels = batteryListResponse.List;

                    batteryModelSpinner.setAdapter(batteryModelAdapter);
                    oldBatterySpinner.setAdapter(oldBatterySizeAdapter);

                    // Each list gets its own lead entries: the choose-battery placeholder for
                    // models, then an empty placeholder and the no-collected option for old and
                    // customer batteries, which is why completeJob treats positions 0 and 1
                    // specially.
                    batteryModelAdapter.add(getString(R.string.choose_battery_text));
                    // add empty old battery model as placeholder and special option
                    oldBatterySizeAdapter.add("");
                    oldBatterySizeAdapter.add(getString(R.string.label_no_ob_collected));

                    // add empty customer battery model as placeholder and special option
                    customerBatteryAdapter.add("");
                    customerBatteryAdapter.add(getString(R.string.label_no_cb_collected));

                    // Model entries are 'model - brand', matching how completeJob splits them and
                    // how the restore below rebuilds them. Old battery sizes are de-duplicated by
                    // model: two batteries X with brands A and B give 'X - A' and 'X - B' but a
                    // single 'X' in the size list.
                    for (Battery battery : batteryListResponse.List) {
                        String modelDesc = String.format("%s - %s", battery.Model, battery.Brand);
                        batteryModelAdapter.add(modelDesc);
                        if (oldBatterySizeAdapter.getPosition(battery.Model) == -1) {
                            oldBatterySizeAdapter.add(battery.Model);
                        }
                        customerBatteryAdapter.add(modelDesc);
                    }

                    batteryModelAdapter.notifyDataSetChanged();
                    oldBatterySizeAdapter.notifyDataSetChanged();

                    // The customer adapter is attached only after it is filled, unlike the other
                    // two.
                    customerBatterySpinner.setAdapter(customerBatteryAdapter);

                } else if (batteryListResponse.getReturnCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                    showLoadError();
                }

                // The spinners are enabled whatever the reply, even when no list was loaded.
                batteryModelSpinner.setEnabled(true);
                oldBatterySpinner.setEnabled(true);
                customerBatterySpinner.setEnabled(true);

                // Restore original selection
                batteryPending = false;
                // The stored battery is found by rebuilding the same 'model - brand' text;
                // ArrayAdapter.getPosition returns -1 when no entry matches.
                String batteryDesc = String.format("%s - %s", jobDetails.BatteryModel, jobDetails.BatteryBrand);
                batteryModelSpinner.setSelection(
                        batteryModelAdapter.getPosition(batteryDesc));
                // Old size and customer battery are restored only when the job has them; the
                // customer entry is matched by the same 'model - brand' text.
                if (jobDetails.OldBatteryModel!= null &&
                        !jobDetails.OldBatteryModel.isEmpty()) {
                    oldBatterySpinner.setSelection(oldBatterySizeAdapter.getPosition(jobDetails.OldBatteryModel));
                }
                if (jobDetails.CustomerBatteryBrand != null &&
                        !jobDetails.CustomerBatteryBrand.isEmpty()) {
                    String customerBatteryDesc = String.format("%s - %s", jobDetails.CustomerBatteryModel, jobDetails.CustomerBatteryBrand);
                    customerBatterySpinner.setSelection(
                            customerBatteryAdapter.getPosition(customerBatteryDesc));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isSafeToUse()) return;

                Log.e("CompleteJobFragment", "Error getting battery list");
                showLoadError();
            }
        });

        // only show stores if driver has the permission
        if (UserSession.getInstance(activity).isViewBatteryStores()) {
            // The driver id from UserSession is sent as a string.
            jobWebService.getBatteryStoresByDriver(9, String.valueOf(UserSession.getInstance(activity).getDriverId()),
                    new Callback<BatteryStoreListResponse>() {
                @Override
                public void success(BatteryStoreListResponse batteryStoreListResponse, Response response) {
                    if (!isSafeToUse()) return;

                    if (batteryStoreListResponse.getReturnCode() == HttpURLConnection.HTTP_OK) {
                        BatteryStore defaultStore = null;

                        if (batteryStoreListResponse.List != null && !batteryStoreListResponse.List.isEmpty()) {
                            batteryStoreSpinner.setAdapter(batteryStoreAdapter);

                            // A placeholder store with id -1 sits at position 0, matching the
                            // disabled first item and the position-0 checks in completeJob.
                            BatteryStore placeholderStore = new BatteryStore();
                            placeholderStore.BatteryStoreID = -1;
                            placeholderStore.BatteryStoreName = getString(R.string.choose_battery_store_text);
                            batteryStoreAdapter.add(placeholderStore);

                            for (BatteryStore store : batteryStoreListResponse.List) {
                                batteryStoreAdapter.add(store);

                                // The job's stored store, matched by id as text and only if the
                                // job names a store, wins over the list's default. Example: [S1
                                // default, S2 the job's] picks S2; [S1 the job's, S2 default]
                                // keeps S1, because the default branch only fills an empty choice.
                                if ((jobDetails.BatteryStore != null &&
                                        String.valueOf(store.BatteryStoreID).equals(jobDetails.BatteryStoreID)) ||
                                        (defaultStore == null && store.IsDefault)) {
                                    defaultStore = store;
                                }
                            }

                            batteryStoreAdapter.notifyDataSetChanged();
                        }

                        batteryStoreSpinner.setEnabled(true);

                        // select the job's store or the default one
                        if (defaultStore != null) {
                            // defaultStore is one of the objects added above, so getPosition finds
                            // it.
                            batteryStoreSpinner.setSelection(batteryStoreAdapter.getPosition(defaultStore));
                        }
                    } else {
                        if (batteryStoreListResponse.getReturnCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                            showLoadError();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (!isSafeToUse()) return;

                    Log.e("CompleteJobFragment", "Error getting battery stores");
                    showLoadError();
                }
            });
        } else {
            // Without the permission the store picker stays hidden, so no store is sent.
            batteryStoreLabel.setVisibility(View.GONE);
            batteryStoreSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Brings the promo, reward, pricing tier, payment and charge-label views in line with
     * jobDetails. The promo and reward rows are only ever hidden here, never shown again, and the
     * switch is set to match IsNoPayment so its listener makes no change.
     */
    private void refreshPriceViews() {
        if (jobDetails.PromoCode != null && !jobDetails.PromoCode.isEmpty()) {
            promoCodeView.setDescription(jobDetails.PromoCode);
        } else {
            promoCodeView.setVisibility(View.GONE);
        }
        if (jobDetails.PromoCodeValue > 0) {
            promoDeductView.setDescription(String.format(Locale.ENGLISH, "%.2f", jobDetails.PromoCodeValue));
        } else {
            promoDeductView.setVisibility(View.GONE);
        }
        if (jobDetails.RewardDeduct > 0) {
            rewardDeductView.setDescription(String.format(Locale.ENGLISH, "%.2f", jobDetails.RewardDeduct));
        } else {
            rewardDeductView.setVisibility(View.GONE);
        }
        if (jobDetails.PricingTier != null && !jobDetails.PricingTier.isEmpty()) {
            pricingTierView.setDescription(jobDetails.PricingTier);
        }

        // No-payment hides the discount and surcharge inputs and prints the no-payment label
        // instead of an amount.
        if (jobDetails.IsNoPayment) {
            discountHeader.setVisibility(View.GONE);
            discountInput.setVisibility(View.GONE);
            surchargeHeader.setVisibility(View.GONE);
            surchargeInput.setVisibility(View.GONE);

            chargesView.setText(getString(R.string.label_no_payment));

            paymentSwitch.setChecked(false);
        } else {
            discountHeader.setVisibility(View.VISIBLE);
            discountInput.setVisibility(View.VISIBLE);
            surchargeHeader.setVisibility(View.VISIBLE);
            surchargeInput.setVisibility(View.VISIBLE);

            paymentSwitch.setChecked(true);
        }

        // The charge label marks a custom price, based on the job's IsCustomPrice flag.
        if (jobDetails.IsCustomPrice) {
            chargesLabel.setText(getString(R.string.label_charges_custom_price));
        } else {
            chargesLabel.setText(getString(R.string.label_charges));
        }
    }

    /**
     * Checks various fields to see if user's selection is correct and
     * shows appropriate hints to user if it isn't.
     * @return True if all required fields are valid.
     */
    private boolean validateBatterySelection() {
        // The same checks that completeJob repeats, but these also move focus to the spinner that
        // needs a choice.
        if (chargesView.getText().toString().contains("-") && !jobDetails.IsNoPayment) {
            Toast.makeText(activity, "Total charge is negative value.", Toast.LENGTH_SHORT).show();
            return false;
        }

        ServiceFlags flags = getServiceFlags();
        if (flags.batteryEnabled) {
            if (batteryModelSpinner.getSelectedItemPosition() == 0
                    || batteryModelSpinner.getSelectedItem() == null) {
                Toast.makeText(activity, "Please choose a battery model.", Toast.LENGTH_SHORT).show();
                batteryModelSpinner.requestFocus();
                return false;
            }

            if (flags.oldBatteryRequired
                    && (oldBatterySpinner.getSelectedItemPosition() == 0
                        || oldBatterySpinner.getSelectedItem() == null)) {
                Toast.makeText(activity, "Please choose old battery size.", Toast.LENGTH_SHORT).show();
                oldBatterySpinner.requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * Back closes photo edit mode first; only when not editing does it fall through to the base
     * behaviour.
     */
    @Override
    public boolean popBackStackIfPossible() {
        if (exitEditMode()) {
            return true;
        } else {
            return super.popBackStackIfPossible();
        }
    }

    /**
     * The navigation drawer stays disabled on this screen.
     */
    @Override
    protected boolean shouldEnableDrawer() {
        return false;
    }

    /**
     * Edit mode has no field of its own: it is true exactly when the delete icon is visible.
     */
    public boolean isEditMode() {
        return this.deleteImageButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Every charge update goes through here. isAdded stops updates from replies that arrive after
     * the fragment is detached, and the switch is set to match IsNoPayment so its listener makes
     * no change. Example: '95.00' becomes the currency label, a space and '95.00'; completeJob
     * later strips 'RM ' from it.
     */
    private void updateChargeText(String charges) {
        if (!isAdded()) return;

        if (!jobDetails.IsNoPayment) {
            chargesView.setText(String.format("%s %s", getString(R.string.label_rm), charges));
            paymentSwitch.setChecked(true);
        } else {
            chargesView.setText(getString(R.string.label_no_payment));
            paymentSwitch.setChecked(false);
        }
    }

    /**
     * Factory method to create new instance.
     */
    public static CompleteJobFragment newInstance(int jobId, String carBrand, String carModel,
                                                  JobDetailResponse jobDetails) {
        // Serialises the job to JSON with Gson; onCreate parses it back under the same
        // 'JobDetailsResponse' key, so the fragment works on its own copy of the job.
        CompleteJobFragment fragment = new CompleteJobFragment();

        Bundle args = new Bundle();
        args.putInt("jobId", jobId);
        args.putString("carbrand", carBrand);
        args.putString("carmodel", carModel);

        Gson jsonParser = new Gson();
        String json = jsonParser.toJson(jobDetails);
        args.putString("JobDetailsResponse", json);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Deletes the selected photos on the server and, only on a 200 reply, removes them from the
     * strip and leaves edit mode. Does nothing when no photo is selected; on any failure the
     * selection and edit mode stay.
     */
    private void deletePhotos(int jobId) {
        if (photoAdapter == null ||
                photoAdapter.getSelectedImages() == null ||
                photoAdapter.getSelectedImages().isEmpty()) {
            return;
        }

        activity.showProgress(true);

        DeleteJobImagesRequest request = new DeleteJobImagesRequest();
        request.ImageList = photoAdapter.getSelectedImages();
        request.JobRequestID = jobId;
        WebServiceUtils.getTssService(activity).deleteJobRequestImages(request, new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse baseResponse, Response response) {
                if (!isSafeToUse()) return;
                activity.showProgress(false);
                if (baseResponse != null && baseResponse.getReturnCode() == 200) {
                    Toast.makeText(activity,
                            R.string.label_removed_photo,
                            Toast.LENGTH_SHORT).show();
                    photoAdapter.removeSelectedImages();
                    deleteImageButton.setVisibility(View.INVISIBLE);
                    cancelButton.setVisibility(View.INVISIBLE);
                    if (photoAdapter.getItemCount() == 1) {
                        // only has the add button, no more images to edit.
                        editButton.setVisibility(View.INVISIBLE);
                    } else {
                        editButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(activity,
                            R.string.label_remove_photo_failed,
                            Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                if (!isSafeToUse()) return;
                activity.showProgress(false);

                Toast.makeText(activity,
                        R.string.label_remove_photo_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Total = price - fixed promo - reward - discount + surcharge, clamped at zero. Discount and
     * surcharge come from the inputs, with empty or non-numeric text counted as 0, and only a
     * promo of the fixed-amount type is subtracted. Example: price 100, fixed promo 20, reward 5,
     * discount 10, surcharge 3 gives 68; a discount of 150 would give 0, not a negative value.
     */
    private double calculateTotal(double price) {
        String discountText = discountInput.getText().toString();
        double discount = 0.00;
        if (!discountText.isEmpty() && isNumeric(discountText)) {
            discount = Double.parseDouble(discountText);
        }
        String surchargeText = surchargeInput.getText().toString();
        double surcharge = 0.00;
        if (!surchargeText.isEmpty() && isNumeric(surchargeText)) {
            surcharge = Double.parseDouble(surchargeText);
        }
        double promoCodeValue = 0.00;
        if (jobDetails.PromoCodeType != null &&
                !jobDetails.PromoCodeType.isEmpty() &&
                jobDetails.PromoCodeType.equals(DateFormatConstants.fixedAmountType)) {
            promoCodeValue = jobDetails.PromoCodeValue;
        }

        double total = price - promoCodeValue - jobDetails.RewardDeduct - discount + surcharge;
        if (total < 0.00) {
            total = 0;
        }
        return total;
    }

    /**
     * Warranty names are matched exactly, because several warranty services share that word. Other
     * names match the first item that contains the value. If nothing matches, or the value is
     * null (a job with no stored service), 0 is returned.
     */
    private int findServicePosition(Spinner spinner, String value) {
        int position = 0;
        if (value == null) return position;
        // The value is lower-cased once; each item is lower-cased for the contains test, while
        // warranty names use equalsIgnoreCase. Example: a stored name 'tyre' matches the first
        // item containing it, such as 'Tyre Change'.
        value = value.toLowerCase();
        for (int i = 0; i < spinner.getCount(); i++) {
            if (value.contains("warranty")) {
                if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(value)) {
                    position = i;
                    break;
                }
            } else {
                if (spinner.getItemAtPosition(i).toString().toLowerCase().contains(value)) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Update the job charge based on selected service and battery.
     *
     * @param jobDetailResponse Job details used for the price request.
     * @param service           Selected service.
     */
    private void updateJobPrice(final JobDetailResponse jobDetailResponse, String service) {
        // Requests a server price when batteryPending or priceNeedsRefresh is set, and otherwise
        // recalculates from the stored JobPrice. Once a request is made priceNeedsRefresh stays
        // set, so every later call also asks the server. The request sends the job's locations,
        // pricing tier, battery and vehicle id with the carBrand and carModel arguments.
        if (batteryPending || priceNeedsRefresh) {
            priceNeedsRefresh = true;
            jobWebService.getBreakdownServicePricing(9,
                    jobDetailResponse.BreakdownType,
                    service,
                    carBrand,
                    carModel,
                    jobDetailResponse.BreakdownLocationLat,
                    jobDetailResponse.BreakdownLocationLng,
                    jobDetailResponse.TowLocationLat,
                    jobDetailResponse.TowLocationLng,
                    jobDetailResponse.PricingTier,
                    jobDetailResponse.BatteryBrand,
                    jobDetailResponse.BatteryModel,
                    jobDetailResponse.VehicleID,
                    new Callback<JobPriceResponse>() {
                        @Override
                        public void success(JobPriceResponse jobPriceResponse, Response response) {
                            if (!isSafeToUse()) return;

                            if (jobPriceResponse.getReturnCode() == HttpURLConnection.HTTP_OK) {
                                customPriceSet = true;

                                updateChargeText(String.format(Locale.ENGLISH, "%.2f",
                                        calculateTotal(Double.parseDouble(jobPriceResponse.Price))));
                                // JobPrice must be stored before the discount is set, because
                                // setting discountInput fires the TextWatcher, which recomputes
                                // from JobPrice. Example: a new price of 120.00 with a returned
                                // discount of 15 shows 105.00, given no other deductions.
                                jobDetails.JobPrice = Double.parseDouble(jobPriceResponse.Price);
                                // Markup details are replaced only when the reply includes a
                                // before-markup price; otherwise the earlier values are kept and
                                // sent with the completion.
                                if (jobPriceResponse.BeforeMarkupPrice != null
                                        && !jobPriceResponse.BeforeMarkupPrice.isEmpty()) {
                                    jobDetails.PriceBeforeMarkup = jobPriceResponse.BeforeMarkupPrice;
                                    jobDetails.Markup = jobPriceResponse.Markup;
                                    jobDetails.MarkupType = jobPriceResponse.MarkupType;
                                }
                                if (jobPriceResponse.Discount != null) {
                                    discountInput.setText(String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(jobPriceResponse.Discount)));
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // errors are ignored
                        }
                    });
        } else {
            // The local path makes no request; the charge is recomputed from the current JobPrice
            // and inputs.
            double charges = calculateTotal(jobDetails.JobPrice);
            updateChargeText(String.format(Locale.ENGLISH, "%.2f", charges));
        }
    }

    /**
     * Verifies promotion code.
     * @param jobRequest Request carrying the promo code and job details.
     */
    private void verifyPromoCode(JobDetailResponse jobRequest) {
        // Checks the promo code against the selected service; any reply other than 200 offers to
        // remove the code. A network failure is only logged, and the code is kept.
        WebServiceUtils.getTssService(getContext()).verifyPromotionCode(jobRequest, new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse baseResponse, Response response) {
                if (!isSafeToUse()) return;

                if (baseResponse != null && baseResponse.getReturnCode() != HttpURLConnection.HTTP_OK) {
                    showRemovePromoDialog();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("CompleteJobFragment", "Error verifying promo code");
            }
        });
    }

    /**
     * Replaces the photos in the strip. With photos present the edit icon is shown and edit mode
     * is left; with none the edit icon is hidden.
     */
    public void setPhotos(List<String> photos) {
        if (!isSafeToUse()) return;

        if (photoAdapter != null) {
            photoAdapter.setImages(photos);
        }
        if (photos != null && !photos.isEmpty()) {
            editButton.setVisibility(View.VISIBLE);
            if (isEditMode()) {
                deleteImageButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                photoAdapter.setSelectionMode(false);
            }
        } else {
            editButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Accepts anything Double.parseDouble accepts, including forms such as '1e2', 'NaN' or text
     * with surrounding spaces.
     */
    private boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch(NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Show additional confirmation dialog to handle alternator voltage less than 13.5v.
     */
    public static class AlternatorCheckDialogFragment extends DialogFragment {
        /**
         * Set through setOkListener before the dialog is shown; onCreateDialog falls back to a
         * plain dismiss when it is null.
         */
        private View.OnClickListener okListener;
        private View.OnClickListener cancelListener;

        /**
         * Factory method.
         */
        public static AlternatorCheckDialogFragment newInstance() {
            // Created non-cancelable; onCreateDialog later makes it cancelable again.
            AlternatorCheckDialogFragment dialog = new AlternatorCheckDialogFragment();
            dialog.setCancelable(false);
            return dialog;
        }

        public void setOkListener(View.OnClickListener okListener) {
            this.okListener = okListener;
        }

        /**
         * Builds the dialog from the shared alert layout: title and cancel button hidden, advice
         * message shown, one OK button. The listeners are read here, so setOkListener must be
         * called before the dialog is created.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getString(R.string.label_advice_check_alternator);

            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_alert, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);

            TextView titleView = dialogView.findViewById(R.id.title);
            TextView messageView = dialogView.findViewById(R.id.message);
            Button okButton = dialogView.findViewById(R.id.btnOK);
            Button cancelButton = dialogView.findViewById(R.id.btnNo);

            titleView.setVisibility(View.GONE);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);

            okButton.setText("OK");
            if (okListener == null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                okButton.setOnClickListener(okListener);
            }

            if (cancelListener == null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                cancelButton.setOnClickListener(cancelListener);
            }

            Dialog alertDialog = builder.create();
            // Touching outside the dialog or pressing Back closes it without running the OK
            // listener, so confirmPayment is not called in that case.
            this.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(true);

            return alertDialog;
        }
    }
}
