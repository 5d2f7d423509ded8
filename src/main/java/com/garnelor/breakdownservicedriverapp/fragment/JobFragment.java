/*
 * Drives the driver's home screen, which shows either a waiting panel with the driver's picture,
 * vehicle, rating, monthly job count, scheduled count, inventory and cash outstanding, or the
 * detail card of a single job. onResume picks a job id from flags held by the hosting activity, or
 * fetches the newest open job through loadJobHistory, and hands it to onJobSelected. onJobSelected
 * sends -1 to loadProfileView and any other id to showJob and loadJobDetails. The detail response
 * is kept in jobDetail and bound by bindJobDetails into texts, two maps, a driving route estimate
 * and the accept and complete buttons, while currentJobId and jobStatus decide which buttons show.
 * Accepting a battery job goes through VerifyBatteryStockCallback and its dialog listeners before
 * acceptJob, and completing opens CompleteJobFragment. Callbacks that touch views first return
 * when isSafeToUse is false.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.UserSession;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.model.BaseResponse;
import com.garnelor.breakdownservicedriverapp.model.JobDetailResponse;
import com.garnelor.breakdownservicedriverapp.model.JobHistoryResponse;
import com.garnelor.breakdownservicedriverapp.model.JobStatusRequest;
import com.garnelor.breakdownservicedriverapp.model.JobSummary;
import com.garnelor.breakdownservicedriverapp.model.Questionnaire;
import com.garnelor.breakdownservicedriverapp.model.SelectDriverCashCollectionOutstandingResponse;
import com.garnelor.breakdownservicedriverapp.model.TotalJobsAndCommissionResponse;
import com.garnelor.breakdownservicedriverapp.model.Vehicle;
import com.garnelor.breakdownservicedriverapp.util.DateFormatConstants;
import com.garnelor.breakdownservicedriverapp.util.FormatUtils;
import com.garnelor.breakdownservicedriverapp.util.ImageLoadUtils;
import com.garnelor.breakdownservicedriverapp.util.KeyboardUtils;
import com.garnelor.breakdownservicedriverapp.util.TitleCaseUtils;
import com.garnelor.breakdownservicedriverapp.view.CompoundTitleAndDescView;
import com.garnelor.breakdownservicedriverapp.view.RatingBarView;
import com.garnelor.breakdownservicedriverapp.webservice.JobRequestWebService;
import com.garnelor.breakdownservicedriverapp.webservice.MapboxWebService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit.RetrofitError;

public class JobFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener {
    /**
     * Formats creation and assignment times in English on a 12-hour clock, so a job assigned at
     * 14:05 shows as 2:05 PM.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa", Locale.ENGLISH);

    /**
     * Zoom level for both maps, used when a map is first requested through showMap and each time
     * moveMapCamera re-centres it.
     */
    private static final Integer defaultZoom = 15;

    private View jobDetailsView;
    private TextView jobIdText;
    private TextView titleText;
    private TextView timeText;
    private TextView addressText;
    private TextView distanceText;
    private TextView hourText;
    private TextView priceText;
    private ViewGroup onlinePaymentLayout;
    private TextView onlinePaymentText;

    private View mapImageView;
    private View towingInfoLayout;
    private TextView towAddressText;
    private TextView workshopNameText;
    private View towMapImageView;
    private TextView towDistanceText;
    private TextView towHourText;
    private TextView vehicleMakeText;
    private TextView serviceTypeText;
    private View otherInfoLayout;
    private TextView otherInfoText;
    private View questionnaireLayout;
    private ViewGroup questionnaireListLayout;
    private TextView questionnaireText;

    private View batteryInfoLayout;
    private TextView batteryModelText;
    private View inventoryButton;

    private TextView customerNameText;
    private TextView customerPhoneText;
    private TextView detailVehicleIdText;
    private View acceptButton;
    private View completeButton;
    private View customerDetailsLayout;
    private ImageButton phoneCallButton;
    private ImageButton whatsappButton;

    private AnimationDrawable waitingAnimation;
    private ImageView waitingLogoView;
    private ImageView invisibleWaitingLogoView;


    /**
     * Id of the job on screen; -1 means no open job and makes onJobSelected show the waiting panel
     * instead of job details.
     */
    private int currentJobId;
    /**
     * Last detail response with return code 200; cleared when the history is reloaded, so the
     * map-ready callbacks place no marker for a job that is no longer current.
     */
    private JobDetailResponse jobDetail;
    /**
     * Status string of the job on screen, read by updateActionButtons and hasActiveJob;
     * loadJobHistory sets it to an empty string when no open job is found, which falls into the
     * default button layout.
     */
    private String jobStatus;
    /**
     * Copied from the detail response; a SCHEDULED job can only be accepted when this is true and
     * the driver is ONLINE.
     */
    private boolean scheduledActivated;
    private boolean doEarlier;
    /**
     * Set after a history lookup, or after a displayed scheduled job is accepted, so onResume
     * reuses currentJobId instead of asking the server again until the activity flags a reload.
     */
    private boolean hasJobHistory = false;
    /**
     * Returned from shouldEnableDrawer; setBackEnabled keeps it in step with the drawer state.
     */
    private boolean backEnabled = true;
    /**
     * Read from the isFromScheduledList argument in onCreate; false when the fragment was made
     * with newInstance.
     */
    private boolean fromScheduledList = false;

    private View awaitingJobView;
    private ImageView mechanicImageView;
    private TextView mechanicNameText;
    private RatingBarView ratingBarView;
    private TextView ratingText;
    private TextView vehicleIdText;
    private TextView vehicleDescText;
    private View jobsCompletedLayout;
    private TextView jobsCompletedText;
    private TextView jobsCompletedDescText;
    private TextView statusText;

    private View scheduledJobsLayout;
    private TextView scheduledJobsText;
    private TextView scheduledJobsDescText;

    private View inventoryLayout;
    private TextView inventoryText;

    private View outstandingLayout;
    private TextView outstandingText;

    /**
     * Held only between onMapReady and onPause; while null, bindJobDetails asks for a new map
     * through showMap instead of moving an existing camera.
     */
    private volatile GoogleMap mGoogleMap;
    private volatile GoogleMap towGoogleMap;

    /**
     * Keeps several failing requests, for example summary and cash outstanding failing together,
     * from stacking dialogs; only the first one shows until it is dismissed.
     */
    private boolean errorDialogShowing = false;

    /**
     * Map-ready callback for the tow map, passed to showMap from bindJobDetails; it mirrors
     * onMapReady but marks the tow destination instead of the breakdown point.
     */
    public OnMapReadyCallback towMapCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            towGoogleMap = googleMap;
            configureMap(towGoogleMap);
            if (jobDetail != null) {
                addLocationMarker(towGoogleMap, jobDetail.TowLocationLat, jobDetail.TowLocationLng);
            }
        }
    };
    /**
     * Monthly summary cached after the first successful load, so later returns to the waiting
     * panel rebind it without another request.
     */
    private TotalJobsAndCommissionResponse totalJobsResponse;

    /**
     * Shows the waiting panel: starts the logo animation, fills the picture, name, vehicle and
     * status from UserSession, then binds or requests the summary, cash outstanding, scheduled
     * count and inventory. It is reached when no job is open and also after a failed history
     * lookup.
     */
    private void loadProfileView() {
        awaitingJobView.setVisibility(View.VISIBLE);
        waitingAnimation.start();
        jobDetailsView.setVisibility(View.GONE);

        UserSession session = UserSession.getInstance(activity);

        String imageUrl = session.getInfo().getProfilePicture();
        // A picture is loaded only for a non-null, syntactically valid URL; otherwise the image
        // view keeps whatever it showed before.
        if (imageUrl != null && URLUtil.isValidUrl(imageUrl)) {
            ImageLoadUtils.loadImageWithFragment(JobFragment.this, mechanicImageView, imageUrl);
        }

        mechanicNameText.setText(session.getInfo().getFullName());
        bindVehicleInfo();

        setDriverStatus(session.getDriverStatus());
        // Only the first visit hits the server; a summary that failed to load leaves this null, so
        // the next visit tries again.
        if (totalJobsResponse == null) {
            loadJobSummary();
        } else {
            bindJobSummary(totalJobsResponse);
        }

        // AccessCollection is a Boolean that may be null, so it is checked before being unboxed; a
        // missing company or a null flag both hide the outstanding panel.
        if (UserSession.getInstance(activity).getCompany() != null &&
                UserSession.getInstance(activity).getCompany().AccessCollection != null &&
                UserSession.getInstance(activity).getCompany().AccessCollection) {
            outstandingLayout.setVisibility(View.VISIBLE);
            loadCashOutstanding();
        } else {
            outstandingLayout.setVisibility(View.GONE);
        }

        activity.updateScheduledCount();

        // Inventory figures are requested only for sessions allowed to view battery stores; for
        // other sessions the tile is hidden.
        if (UserSession.getInstance(activity).isViewBatteryStores()) {
            activity.loadInventorySummary();
        } else {
            inventoryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The flag is read only when the key is present, so a fragment built by newInstance keeps
        // the default false.
        if (args != null && args.containsKey("isFromScheduledList")) {
            fromScheduledList = args.getBoolean("isFromScheduledList", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_job, container, false);
    }


    public boolean isFromScheduledList() {
        return fromScheduledList;
    }

    /**
     * Both map references are dropped here, so after resuming, bindJobDetails goes through showMap
     * again instead of moving the old cameras; the progress indicator is hidden in case a request
     * is still outstanding.
     */
    @Override
    public void onPause() {
        super.onPause();
        mGoogleMap = null;
        towGoogleMap = null;
        activity.showProgress(false);
    }

    /**
     * Decides what to show, in this priority: a scheduled job flagged for display, then a job
     * waiting for acceptance, then the last known job (when history was loaded and needs no
     * reload), and otherwise a fresh history lookup.
     */
    @Override
    public void onResume() {
        super.onResume();

        NotificationManager notificationManager =
                (NotificationManager) getContext().getSystemService(Activity.NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);

        selectNavigationItem(0);
        // Both panels start hidden; whichever branch below runs makes the right one visible once
        // it knows whether a job is open.
        awaitingJobView.setVisibility(View.GONE);
        jobDetailsView.setVisibility(View.GONE);

        if (activity.isDisplayScheduledFlag()) {
            currentJobId = activity.getDisplayScheduledId();
            onJobSelected(currentJobId, "SCHEDULED");
        } else if (activity.isToBeAccepted()) {
            currentJobId = activity.getToBeAcceptedJobId();
            onJobSelected(currentJobId, "TO_BE_ACCEPTED");
        } else if (hasJobHistory && !activity.isJobHistoryReloadNeeded()) {
            // A pending job id from the activity overrides the remembered one, and its flag is
            // cleared so it is consumed only once.
            if (activity.isJobPending()) {
                currentJobId = activity.getPendingJobId();
                activity.setJobPending(false);
            }
            onJobSelected(currentJobId, "");
        } else {
            loadJobHistory();
        }
    }

    @Override
    protected boolean shouldEnableDrawer() {
        return backEnabled;
    }

    /**
     * Looks up every view once and wires the listeners that do not depend on a job; job-dependent
     * listeners are set in bindJobDetails on every bind. Each navigation listener records the
     * current fragment as the previous one before showing the new screen.
     */
    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        awaitingJobView = root.findViewById(R.id.viewAwaitingJob);
        mechanicImageView = awaitingJobView.findViewById(R.id.imageViewMechanic);
        mechanicNameText = awaitingJobView.findViewById(R.id.textViewMechanicName);
        ImageView changeImageView = awaitingJobView.findViewById(R.id.imageViewChangeImage);
        ratingBarView = awaitingJobView.findViewById(R.id.ratingBar);
        ratingText = awaitingJobView.findViewById(R.id.textViewRating);
        ratingBarView.setClickable(false);
        vehicleIdText = awaitingJobView.findViewById(R.id.textViewVehicleId);
        vehicleDescText = awaitingJobView.findViewById(R.id.textViewVehicleDesc);
        jobsCompletedLayout = awaitingJobView.findViewById(R.id.layoutJobsCompleted);
        jobsCompletedText = awaitingJobView.findViewById(R.id.textViewJobsCompleted);
        jobsCompletedDescText = awaitingJobView.findViewById(R.id.textViewJobCompletedDesc);
        inventoryLayout = awaitingJobView.findViewById(R.id.layoutInventorySummary);
        inventoryText = awaitingJobView.findViewById(R.id.textViewInventory);
        outstandingLayout = awaitingJobView.findViewById(R.id.layoutOustanding);
        outstandingText = awaitingJobView.findViewById(R.id.textViewOutStandingAmount);
        statusText = awaitingJobView.findViewById(R.id.textViewStatus);

        scheduledJobsLayout = awaitingJobView.findViewById(R.id.layoutScheduledJobs);
        scheduledJobsText = awaitingJobView.findViewById(R.id.textViewScheduledJobs);
        scheduledJobsDescText = awaitingJobView.findViewById(R.id.textViewScheduledJobDesc);

        waitingLogoView = root.findViewById(R.id.waiting_logo);
        // The animation drawable is set as the background and fetched back, so loadProfileView can
        // start it and showJob can stop it.
        waitingLogoView.setBackgroundResource(R.drawable.waiting_animation);
        waitingAnimation = (AnimationDrawable) waitingLogoView.getBackground();

        invisibleWaitingLogoView = root.findViewById(R.id.invisible_waiting_logo);

        jobDetailsView = root.findViewById(R.id.viewJobDetails);
        jobIdText =  jobDetailsView.findViewById(R.id.textViewJobId);
        titleText = jobDetailsView.findViewById(R.id.textViewTitle);
        timeText = jobDetailsView.findViewById(R.id.textViewTime);
        addressText = jobDetailsView.findViewById(R.id.textViewAddress);
        distanceText = jobDetailsView.findViewById(R.id.textViewDistance);
        hourText = jobDetailsView.findViewById(R.id.textViewHour);
        priceText = jobDetailsView.findViewById(R.id.textViewPriceJobDetails);
        onlinePaymentLayout = jobDetailsView.findViewById(R.id.layoutOnlinePaymentDone);
        onlinePaymentText = jobDetailsView.findViewById(R.id.textViewOnlinePaymentDone);

        mapImageView = jobDetailsView.findViewById(R.id.imageViewMap);

        towingInfoLayout = jobDetailsView.findViewById(R.id.towingInfoContainer);
        towAddressText = jobDetailsView.findViewById(R.id.textViewTowAddress);
        workshopNameText = jobDetailsView.findViewById(R.id.textViewWorkshopName);
        towMapImageView = jobDetailsView.findViewById(R.id.imageViewTowMap);
        towDistanceText = jobDetailsView.findViewById(R.id.textViewTowDistance);
        towHourText = jobDetailsView.findViewById(R.id.textViewTowHour);

        vehicleMakeText = jobDetailsView.findViewById(R.id.textViewVehicleMake);
        serviceTypeText = jobDetailsView.findViewById(R.id.textViewServiceType);

        batteryInfoLayout = jobDetailsView.findViewById(R.id.batteryInfoContainer);
        batteryModelText = jobDetailsView.findViewById(R.id.textViewBatteryModel);
        inventoryButton = jobDetailsView.findViewById(R.id.buttonInventory);
        // Opens the battery inventory from a job card; bindJobDetails makes this button visible
        // only for battery jobs in sessions that may view battery stores.
        inventoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setPreviousFragment(activity.currentFragment());
                showFragment(InventoryFragment.newInstance(), true);
            }
        });

        otherInfoLayout = jobDetailsView.findViewById(R.id.otherInfoContainer);
        otherInfoText = jobDetailsView.findViewById(R.id.textViewOtherInfo);

        questionnaireLayout = jobDetailsView.findViewById(R.id.questionnaireContainer);
        questionnaireListLayout = jobDetailsView.findViewById(R.id.questionnaireList);
        questionnaireText = jobDetailsView.findViewById(R.id.textViewQuestionnaire);

        customerNameText = jobDetailsView.findViewById(R.id.textViewCustomerName);
        customerPhoneText = jobDetailsView.findViewById(R.id.textViewCustomerPhoneNo);
        detailVehicleIdText = jobDetailsView.findViewById(R.id.textViewVehicleId);

        acceptButton = jobDetailsView.findViewById(R.id.buttonAccept);
        completeButton = jobDetailsView.findViewById(R.id.buttonComplete);
        customerDetailsLayout = jobDetailsView.findViewById(R.id.containerCustomerDetails);

        phoneCallButton = jobDetailsView.findViewById(R.id.btnPhoneCall);
        whatsappButton = jobDetailsView.findViewById(R.id.btnWhatsapp);

        // The inventory tile on the waiting panel opens the same screen as the job card's
        // inventory button.
        inventoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setPreviousFragment(activity.currentFragment());
                showFragment(InventoryFragment.newInstance(), true);
            }
        });

        jobsCompletedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setPreviousFragment(activity.currentFragment());
                showFragment(JobHistoryListFragment.newInstance(), true);
            }
        });

        scheduledJobsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setPreviousFragment(activity.currentFragment());
                showFragment(ScheduledJobListFragment.newInstance(), true);
            }
        });

        // Tapping the picture or its change icon asks the activity for camera permission with the
        // same request code, so both taps are handled alike by the activity.
        mechanicImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.requestCameraPermission(234);
            }
        });

        changeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.requestCameraPermission(234);
            }
        });

        // Unlike the other tiles, this one also refreshes the drawer before opening the collection
        // summary.
        outstandingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setPreviousFragment(activity.currentFragment());
                activity.refreshDrawer();
                showFragment(CollectionSummaryListFragment.newInstance(), true);
            }
        });
    }

    /**
     * Fetches one job's details and, on return code 200, stores them, updates the driver status
     * and binds them; any other code or a network failure shows an error dialog that pops the back
     * stack when confirmed.
     */
    private void loadJobDetails(final int jobId) {
        activity.showProgress(true);

        // The card stays hidden while the request runs but keeps its layout space, so values from
        // a previously shown job are not seen.
        jobDetailsView.setVisibility(View.INVISIBLE);
        JobRequestWebService jobWebService = WebServiceUtils.getTssService(getContext());
        jobWebService.getJobRequestDetail(activity.getUserId(), jobId, new retrofit.Callback<JobDetailResponse>() {
            @Override
            public void success(JobDetailResponse response, retrofit.client.Response ignored) {
                if (!isSafeToUse()) return;
                activity.showProgress(false);

                if (response.getReturnCode() == 200) {
                    jobDetail = response;
                    jobStatus = jobDetail.Status;

                    // An ASSIGNED or ACCEPTED job counts as in progress, so the driver is switched
                    // to BUSY; other statuses such as SCHEDULED leave the driver status as it was.
                    if (jobStatus.equals("ASSIGNED") || jobStatus.equals("ACCEPTED")) {
                        activity.changeDriverStatus("BUSY");
                        activity.setPendingJobId(jobDetail.JobRequestID);
                    }
                    jobDetailsView.setVisibility(View.VISIBLE);
                    // scheduledActivated has to be set before bindJobDetails, because
                    // bindJobDetails ends in updateActionButtons, which reads it for SCHEDULED
                    // jobs.
                    scheduledActivated = response.IsScheduledActivated;
                    doEarlier = response.DoEarlier;
                    bindJobDetails(jobDetail);
                } else {
                    showErrorDialog("Error getting job details.", true);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isSafeToUse()) return;
                activity.showProgress(false);
                Log.e("JobFragment", "Error getting job details #" + currentJobId);
                showErrorDialog("Error getting job details.", true);
            }
        });
    }

    /**
     * Asks for the driver's job history filtered to ASSIGNED, ACCEPTED and TO_BE_ACCEPTED, uses
     * only the first entry, and derives currentJobId, jobStatus and the driver status from it
     * before calling onJobSelected.
     */
    private void loadJobHistory() {
        activity.showProgress(true);
        jobDetail = null;

        JobRequestWebService jobWebService = WebServiceUtils.getTssService(getContext());
        jobWebService.getJobRequestHistory(activity.getUserId(), 0, 1, new String[] {
                "ASSIGNED", "ACCEPTED", "TO_BE_ACCEPTED"
        }, new retrofit.Callback<JobHistoryResponse>() {
            @Override
            public void success(JobHistoryResponse response, retrofit.client.Response ignored) {
                if (!isSafeToUse()) return;
                activity.showProgress(false);
                // Defaults for the case of no usable entry: id -1 leads to the waiting panel and
                // an empty status to the default button layout.
                int jobId = -1;
                String status = "";
                // BUSY is downgraded to ONLINE up front and restored only when the entry below is
                // ASSIGNED or ACCEPTED. For example, a BUSY driver whose newest entry is
                // TO_BE_ACCEPTED becomes ONLINE, while OFFLINE stays OFFLINE unless an ASSIGNED or
                // ACCEPTED job is found.
                String driverStatus = UserSession.getInstance(activity).getDriverStatus();
                if (driverStatus.equals("BUSY")) driverStatus = "ONLINE";

                // A non-200 code or an empty list is treated the same as having no open job.
                if (response.getReturnCode() == 200 && response.List.size() >= 1) {
                    JobSummary activeJobSummary = response.List.get(0);
                    // COMPLETED and REJECT_SYS_ADMIN entries are ignored, leaving jobId at -1 so
                    // the waiting panel is shown.
                    if (activeJobSummary.Status.equals("COMPLETED") || activeJobSummary.Status.equals("REJECT_SYS_ADMIN")){

                    } else {
                        jobId = activeJobSummary.JobRequestID;
                        status = activeJobSummary.Status;
                        UserSession.getInstance(activity).setActiveJobIndex(jobId);

                        if (activeJobSummary.Status.equals("ASSIGNED") ||
                                activeJobSummary.Status.equals("ACCEPTED")) {
                            driverStatus = "BUSY";
                        }
                    }

                }


                // The results are stored and the history marked as loaded, which lets onResume
                // skip this request on later visits until the activity asks for a reload.
                currentJobId = jobId;
                jobStatus = status;
                activity.changeDriverStatus(driverStatus);
                onJobSelected(currentJobId, jobStatus);
                hasJobHistory = true;

                activity.setJobHistoryReloadNeeded(false);

            }

            // On failure the waiting panel is shown anyway, under a dialog that does not pop the
            // back stack.
            @Override
            public void failure(RetrofitError error) {
                if (!isSafeToUse()) return;
                Log.e("JobFragment", "Error getting job history");
                showErrorDialog("Error getting job history.", false);
                activity.showProgress(false);
                loadProfileView();
            }
        });
    }

    /**
     * Loads the month's job total and rating; on success caches the result in totalJobsResponse
     * and binds it, otherwise shows an error dialog that stays on this screen.
     */
    private void loadJobSummary() {
        JobRequestWebService jobWebService = WebServiceUtils.getTssService(getContext());
        jobWebService.getTotalJobsAndCommissionInMonth(activity.getUserId(), new retrofit.Callback<TotalJobsAndCommissionResponse>() {
            @Override
            public void success(TotalJobsAndCommissionResponse response, retrofit.client.Response ignored) {
                if (!isSafeToUse()) return;

                if (response.getReturnCode() == 200) {
                    totalJobsResponse = response;
                    bindJobSummary(totalJobsResponse);
                } else {
                    Log.e("JobFragment", response.getReturnDesc());
                    showErrorDialog("Error getting job summary.", false);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isSafeToUse()) return;

                Log.e("JobFragment", "Error getting summary");
                showErrorDialog("Error getting job summary.", false);
            }
        });
    }

    public static JobFragment newInstance() {
        return new JobFragment();
    }

    /**
     * Requests the driver's outstanding cash collection amount, passing the user id as a string,
     * and binds it only on return code 200.
     */
    private void loadCashOutstanding() {
        WebServiceUtils.getFleetService(getContext())
                .getDriverCashCollectionOutstanding(9, String.valueOf(activity.getUserId()), new retrofit.Callback<SelectDriverCashCollectionOutstandingResponse>() {
            @Override
            public void success(SelectDriverCashCollectionOutstandingResponse getCashCollectionOutstandingResponse, retrofit.client.Response ignored) {
                if (!isSafeToUse()) return;
                if (getCashCollectionOutstandingResponse.getReturnCode() == 200) {
                    bindCashOutstanding(getCashCollectionOutstandingResponse);
                } else {
                    Log.e("JobFragment", getCashCollectionOutstandingResponse.getReturnDesc());
                    showErrorDialog("Error getting Cash Collection Outstanding", false);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isSafeToUse()) return;

                Log.e("JobFragment", "Error getting Cash Collection Outstanding");
                showErrorDialog("Error getting Cash Collection Outstanding.", false);
            }
        });
    }

    /**
     * Sets the accept button, complete button and customer details from jobStatus. ACCEPTED shows
     * Complete and the customer details; SCHEDULED shows Accept, enabled only for an ONLINE driver
     * when scheduledActivated is true, so a BUSY driver sees it disabled; every other status,
     * including ASSIGNED, TO_BE_ACCEPTED and the empty string, shows an enabled Accept with
     * details hidden.
     */
    private void updateActionButtons() {
        switch (jobStatus) {
            case "ACCEPTED":
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift between states.
                acceptButton.setVisibility(View.INVISIBLE);
                completeButton.setVisibility(View.VISIBLE);
                customerDetailsLayout.setVisibility(View.VISIBLE);
                acceptButton.setEnabled(true);
                break;
            case "SCHEDULED":
                completeButton.setVisibility(View.INVISIBLE);
                acceptButton.setVisibility(View.VISIBLE);
                if (UserSession.getInstance(activity).getDriverStatus().equals("ONLINE") && scheduledActivated) {
                    acceptButton.setEnabled(true);
                } else {
                    acceptButton.setEnabled(false);
                }
                customerDetailsLayout.setVisibility(View.GONE);
                break;
            default:
                acceptButton.setVisibility(View.VISIBLE);
                completeButton.setVisibility(View.INVISIBLE);
                customerDetailsLayout.setVisibility(View.GONE);
                acceptButton.setEnabled(true);
                break;
        }
    }

    /**
     * Fills the vehicle id and a "manufacturer, model" line from the session's selected vehicle;
     * with no vehicle selected both texts keep their previous values.
     */
    public void bindVehicleInfo()
    {
        Vehicle vehicle = UserSession.getInstance(activity).getSelectedVehicle();

        if (vehicle != null) {
            vehicleIdText.setText(vehicle.getVehicleID());
            vehicleDescText.setText(String.format("%s, %s", vehicle.getManufacturer(), vehicle.getModel()));
        }
    }

    /**
     * Sends an ACCEPTED status update for the job with the driver as creator. On 200 it switches
     * the buttons to the accepted layout and records the job as the session's active job; on any
     * error the accept button comes back and a message dialog reports the failure.
     */
    final void acceptJob(final int jobId) {
        // The button is hidden while the request runs, so a second tap cannot send another update
        // before the first one answers.
        acceptButton.setVisibility(View.INVISIBLE);
        activity.showProgress(true);
        int driverId = activity.getUserId();
        JobRequestWebService jobWebService = WebServiceUtils.getTssService(getContext());
        JobStatusRequest request = new JobStatusRequest();
        request.JobRequestID = jobId;
        request.Status = "ACCEPTED";
        request.CreatedBy = driverId;
        jobWebService.updateJobStatus(request, new retrofit.Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse updateJobStatusResponse, retrofit.client.Response ignored) {
                if(!isSafeToUse()) return;
                activity.showProgress(false);
                if (updateJobStatusResponse.getReturnCode() == 200) {
                    jobStatus = "ACCEPTED";
                    updateActionButtons();
                    // When the accepted job came from the scheduled display, the driver is marked
                    // busy and the history treated as loaded, so onResume reuses currentJobId
                    // rather than fetching the history again.
                    if (activity.isDisplayScheduledFlag()) {
                        activity.changeDriverStatus(getString(R.string.text_busy));
                        hasJobHistory = true;
                        activity.setJobHistoryReloadNeeded(false);
                    }
                    UserSession.getInstance(activity).setActiveJobIndex(jobId);
                } else {
                    Log.e("JobFragment", updateJobStatusResponse.getReturnDesc());
                    // The server's description is appended to the message, so the driver sees the
                    // reason it gave.
                    showMessageDialog("", "Error accepting job, please try again later. " + updateJobStatusResponse.getReturnDesc(), "AcceptJobDialog");
                    acceptButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if(!isSafeToUse()) return;

                Log.e("JobFragment", "Error updating job status to accepted");
                showMessageDialog("", "Error accepting job, please try again later.", "AcceptJobDialog");
                acceptButton.setVisibility(View.VISIBLE);
                activity.showProgress(false);
            }
        });
    }

    /**
     * Reads jobDetail, which loadJobDetails assigns just before bindJobDetails wires the complete
     * button that calls this.
     */
    private void openCompletion(int jobId) {
        showFragment(CompleteJobFragment.newInstance(jobId, jobDetail.Brand, jobDetail.Model, jobDetail), true);
    }

    /**
     * Shows the scheduled job count with the plural label chosen for that count, so 1 and 3 can
     * get different wording.
     */
    public void setScheduledCount(int scheduledCount) {
        scheduledJobsText.setText(String.format(Locale.ENGLISH, "%d", scheduledCount));
        scheduledJobsDescText.setText(getResources().getQuantityString(R.plurals.label_scheduled_job, scheduledCount));
    }

    /**
     * Reloads the picture from the session's current URL, with the same validity check as
     * loadProfileView.
     */
    public void refreshProfilePicture() {
        String imageUrl = UserSession.getInstance(activity).getInfo().getProfilePicture();
        if (imageUrl != null && URLUtil.isValidUrl(imageUrl)) {
            ImageLoadUtils.loadImageWithFragment(JobFragment.this, mechanicImageView, imageUrl);
        }
    }

    /**
     * Builds a fragment whose isFromScheduledList argument is read back in onCreate and exposed
     * through isFromScheduledList.
     */
    public static JobFragment newInstanceFromList(boolean isFromList) {
        JobFragment fragment = new JobFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromScheduledList", isFromList);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Dialog shown when battery stock verification fails, with OK and cancel actions supplied by
     * the caller; VerifyBatteryStockCallback wires OK to the inventory screen and cancel to an
     * optional accept.
     */
    public static class NoStockDialogFragment extends DialogFragment {

        private View.OnClickListener okListener;
        private View.OnClickListener cancelListener;

        public static NoStockDialogFragment newInstance() {
            NoStockDialogFragment frag = new NoStockDialogFragment();
            frag.setCancelable(false);
            return frag;
        }

        public void setOkListener(View.OnClickListener listener) {
            this.okListener = listener;
        }

        public void setCancelListener(View.OnClickListener listener) {
            this.cancelListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String instructions = getString(R.string.label_no_stock_available);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_alert, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogLayout);

            TextView titleText = dialogLayout.findViewById(R.id.title);
            TextView messageText = dialogLayout.findViewById(R.id.message);
            Button btnOK = dialogLayout.findViewById(R.id.btnOK);
            Button btnCancel = dialogLayout.findViewById(R.id.btnNo);

            titleText.setVisibility(View.GONE);
            messageText.setText(instructions);
            messageText.setVisibility(View.VISIBLE);

            // Without a supplied listener a button only closes the dialog, so the dialog still
            // works when shown without listeners.
            if (okListener == null) {
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                btnOK.setOnClickListener(okListener);
            }

            if (cancelListener == null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                btnCancel.setOnClickListener(cancelListener);
            }

            Dialog dialog = builder.create();
            setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }


    /**
     * A battery job has breakdown type Battery or warranty in any letter case and names both a
     * battery model and brand; a Battery job lacking either gets no battery panel and no stock
     * check.
     */
    private boolean isBatteryJob(JobDetailResponse job) {
        return (job.BreakdownType.equalsIgnoreCase("Battery") || job.BreakdownType.equalsIgnoreCase("warranty")) &&
                (job.BatteryModel != null && job.BatteryBrand != null);
    }

    /**
     * Shows progress and asks the fleet service whether the driver holds the job's battery model
     * and brand; VerifyBatteryStockCallback then accepts the job or shows the no-stock dialog.
     */
    private void verifyBatteryAndAccept(final int jobId, String model, String brand) {
        activity.showProgress(true);

        WebServiceUtils.getFleetService(getContext())
                .verifyBatteryStock(9, String.valueOf(UserSession.getInstance(activity).getDriverId()), model, brand, new VerifyBatteryStockCallback(this, jobId));
    }

    public void openNavigation(String lat, String lng, String label) {
        String targetLocation = lat + "," + lng;

        try {
            // Prefer navigating with Waze
            String url = "waze://?ll=" + targetLocation + "&navigate=yes";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // Waze is not installed: fall back to a generic geo intent
            String fallbackUrl = "geo:0,0?q=" + lat + "," + lng + label;
            // For example lat 3.1, lng 101.6 and label "(Breakdown location)" give
            // geo:0,0?q=3.1,101.6(Breakdown location).
            Uri gmmIntentUri = Uri.parse(fallbackUrl);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

            // The fallback starts only if some app resolves it, so with neither kind of app
            // available the tap does nothing.
            if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                startActivity(mapIntent);
            }
        }
    }

    /**
     * Fills the job card from one detail response: title and time by status, address, vehicle,
     * service type, notes, questionnaire, customer, price, route estimate and the breakdown map,
     * then a tow or battery panel, and finally the click handlers and button states. It runs again
     * for each loaded job, so panels are set shown or hidden on each run and the listeners are
     * replaced.
     */
    private void bindJobDetails(final JobDetailResponse job) {
        jobIdText.setText(String.format(Locale.ENGLISH, "%s%d", getResources().getString(R.string.header_job_id), job.JobRequestID));
        // Scheduled and to-be-accepted jobs lock the drawer and show the scheduled timestamp, as a
        // date-time or, when DoEarlier is true, as a range; without a scheduled timestamp the
        // creation time is shown. Other jobs show the assignment time and keep the previous text
        // when it is null.
        if (job.Status.equals("SCHEDULED") || job.Status.equals("TO_BE_ACCEPTED")) {
            setBackEnabled(false);
            if (job.ScheduledTimestamp != null) {
                if (job.DoEarlier == false) {
                    timeText.setText(DateFormatConstants.dateTimeFormat.format(job.ScheduledTimestamp));
                } else {
                    timeText.setText(DateFormatConstants.dateRangeFormat.format(job.ScheduledTimestamp));
                }
            } else {
                timeText.setText(timeFormat.format(job.CreatedTimestamp));
            }

            titleText.setText(getString(job.Status.equals("TO_BE_ACCEPTED") ? R.string.header_to_be_accepted_job : R.string.header_scheduled_job));
        } else {
            setBackEnabled(true);
            if (job.AssignedTimestamp != null) {
                timeText.setText(timeFormat.format(job.AssignedTimestamp));
            }
            titleText.setText(getString(R.string.header_incoming_job));
        }

        addressText.setText(job.BreakdownLocation);
        vehicleMakeText.setText(String.format("%s %s %s", "\u2022 ", job.Brand, job.Model));
        // Without a map yet, showMap is asked for one and onMapReady adds the marker from
        // jobDetail once the map exists; with a map already held, the camera moves and the marker
        // is replaced at once.
        if (mGoogleMap == null) {
            showMap(R.id.layoutMap, this, true, job.BreakdownLocationLat, job.BreakdownLocationLng, defaultZoom);
        } else {
            moveMapCamera(mGoogleMap, job.BreakdownLocationLat, job.BreakdownLocationLng);
            addLocationMarker(mGoogleMap, job.BreakdownLocationLat, job.BreakdownLocationLng);
        }


        // The line reads "• Type" when type and service are equal, else "• Type - Name". Services
        // containing the battery or jumpstart resource texts get a fixed title-cased name, the
        // change-flat-tyre service adds no suffix, and any other non-empty service is shown as is;
        // matching runs on the upper-cased service, so those resource texts match only when they
        // are upper case themselves.
        if (job.BreakdownType.equals(job.BreakdownService)) {
            serviceTypeText.setText(String.format("%s %s", "\u2022 ", job.BreakdownType));
        } else {
            String specialServiceName = "";

            if (job.BreakdownService != null && !job.BreakdownService.isEmpty()) {
                if (job.BreakdownService.toUpperCase().contains(getString(R.string.battery_service_text))) {
                    specialServiceName = TitleCaseUtils.toTitleCase(getString(R.string.replace_battery_text));
                } else if (job.BreakdownService.toUpperCase().contains(getString(R.string.jumpstart_service_text))) {
                    specialServiceName = TitleCaseUtils.toTitleCase(getString(R.string.jumpstart_text));
                } else if (!job.BreakdownService.equalsIgnoreCase(getString(R.string.change_flat_tyre_service_text))) {
                    specialServiceName = job.BreakdownService;
                }
            }

            if (!specialServiceName.isEmpty()) {
                serviceTypeText.setText(String.format("%s %s - %s", "\u2022 ", job.BreakdownType, specialServiceName));
            } else {
                serviceTypeText.setText(String.format("%s %s", "\u2022 ", job.BreakdownType));
            }
        }

        // Phone numbers in the free-text notes become links, and LinkMovementMethod is needed for
        // those links to respond to taps.
        if (job.Description != null && !job.Description.isEmpty()) {
            otherInfoLayout.setVisibility(View.VISIBLE);

            SpannableStringBuilder builder = FormatUtils.linkifyPhoneNumbers(job.Description, getActivity());
            otherInfoText.setMovementMethod(LinkMovementMethod.getInstance());
            otherInfoText.setText(builder, TextView.BufferType.SPANNABLE);
        } else {
            otherInfoLayout.setVisibility(View.GONE);
        }

        // Old rows are removed first so rebinding does not duplicate them; rows are numbered from
        // 1, so the first entry shows as "1: question". The list starts collapsed and a tap on its
        // header toggles it.
        if (job.QuestionAnswers != null && job.QuestionAnswers.size() > 0) {
            questionnaireListLayout.removeAllViewsInLayout();

            for (int i = 0; i < job.QuestionAnswers.size(); i++) {
                Questionnaire question = job.QuestionAnswers.get(i);
                CompoundTitleAndDescView titleAndDescView = new CompoundTitleAndDescView(activity);
                titleAndDescView.setTitle(String.format(Locale.ENGLISH, "%d: %s", i + 1, question.Question));
                titleAndDescView.setDescription(String.format("%s %s", "\u2022 ", question.Answer));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleAndDescView.setLayoutParams(layoutParams);
                titleAndDescView.setTitleTextSize(14);
                questionnaireListLayout.addView(titleAndDescView);
            }

            questionnaireLayout.setVisibility(View.VISIBLE);
            questionnaireListLayout.setVisibility(View.GONE);
            questionnaireText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (questionnaireListLayout.getVisibility() == View.VISIBLE) {
                        questionnaireListLayout.setVisibility(View.GONE);
                    } else {
                        questionnaireListLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            questionnaireLayout.setVisibility(View.GONE);
        }

        // The phone number gets the same KeyboardUtils prefix here as in the call and message
        // intents below.
        customerNameText.setText(String.format("%s %s", "\u2022 ", job.ConsumerInfo.UserName));
        customerPhoneText.setText(KeyboardUtils.addPlusPrefix(job.ConsumerInfo.PhoneNumber));
        detailVehicleIdText.setText(job.VehicleID);

        // Paid jobs show the charge with two decimals in English format after the RM label, so
        // 45.5 becomes 45.50; no-payment jobs show a fixed label instead.
        if (!job.IsNoPayment) {
            priceText.setText(String.format("%s %s %s", "\u2022 ", getString(R.string.label_rm), String.format(Locale.ENGLISH, "%.2f", job.Charge)));
        } else {
            priceText.setText(getString(R.string.label_no_payment));
        }

        // The online payment panel appears only when the job carries a non-empty online reference
        // number.
        if (job.OnlineRefNum != null && !job.OnlineRefNum.isEmpty()) {
            onlinePaymentLayout.setVisibility(View.VISIBLE);
            onlinePaymentText.setText(FormatUtils.formatJobTitle(job, true));
        } else {
            onlinePaymentLayout.setVisibility(View.GONE);
        }

        // The route estimate needs location permission; without it the distance and duration texts
        // keep their previous values.
        if (activity.hasLocationPermission()) {
            activity.getFusedLocationClient().getLastLocation()
                    .addOnCompleteListener(activity, new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if (!isSafeToUse()) return;
                            if (task.isSuccessful() && task.getResult() != null) {
                                long now = new Date().getTime();

                                // Reuse the cached route unless it is older than three minutes or for another job
                                if (now - activity.getRouteFetchTime() > 1000F * 60F * 3F || activity.getRouteJobId() != job.JobRequestID) {
                                    activity.setRouteFetchTime(now);
                                    activity.setRouteJobId(job.JobRequestID);

                                    Location location = task.getResult();
                                    MapboxWebService mapboxWebService = WebServiceUtils.getMapboxService();
                                    // Coordinates go longitude first, then latitude, as in
                                    // "101.700000,3.150000;101.690000,3.140000" for the driver's
                                    // position followed by the breakdown point.
                                    mapboxWebService.getDrivingTrafficRoute(
                                            String.format(
                                                    Locale.ENGLISH,
                                                    "%f,%f;%f,%f",
                                                    location.getLongitude(),
                                                    location.getLatitude(),
                                                    job.BreakdownLocationLng,
                                                    job.BreakdownLocationLat),
                                            getString(R.string.mapbox_api_key),
                                            new retrofit.Callback<MapboxWebService.DistanceResponse>() {
                                                @Override
                                                public void success(MapboxWebService.DistanceResponse response, retrofit.client.Response ignored) {
                                                    if (!isSafeToUse()) return;
                                                    // Only the first route is used, and only when the
                                                    // response code is Ok; its distance and truncated
                                                    // duration are shown and also cached in the activity
                                                    // for reuse within the three-minute window.
                                                    if (response.code != null && response.code.equals("Ok") && response.routes.size() > 0) {
                                                        String distance = FormatUtils.formatDistance(response.routes.get(0).distance);
                                                        String hour = FormatUtils.formatDuration((int)response.routes.get(0).duration);

                                                        distanceText.setText(distance);
                                                        hourText.setText(hour);
                                                        activity.setRouteDistanceText(distance);
                                                        activity.setRouteDurationText(hour);
                                                    }
                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    // The next bind asks again instead of showing
                                                    // another job's cached route.
                                                    activity.setRouteFetchTime(0);
                                                }
                                            });
                                } else
                                {
                                    // Cached values are applied only when non-empty, so an empty
                                    // cache leaves the current texts in place.
                                    if (activity.getRouteDistanceText() != null && !activity.getRouteDistanceText().isEmpty()) {
                                        distanceText.setText(activity.getRouteDistanceText());
                                    }

                                    if (activity.getRouteDurationText() != null && !activity.getRouteDurationText().isEmpty()) {
                                        hourText.setText(activity.getRouteDurationText());
                                    }
                                }
                            } else {
                                Log.w("JobFragment", "getLastLocation:exception", task.getException());
                            }
                        }
                    });
        }

        // Tapping the breakdown map image starts navigation to the breakdown point, labelled as
        // the breakdown location.
        mapImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String latitude = "" + job.BreakdownLocationLat;
                String longitude = "" + job.BreakdownLocationLng;
                String message = "(Breakdown location)";
                openNavigation(latitude, longitude, message);
            }
        });


        // A job counts as towing when its type is Towing in any case or its service contains
        // "tow", such as a service "Tow to workshop"; towing is checked before the battery test,
        // so a towing job hides the battery panel.
        if (job.BreakdownType.equalsIgnoreCase("Towing") ||
                (job.BreakdownService != null && job.BreakdownService.toLowerCase().contains("tow"))) {

            towingInfoLayout.setVisibility(View.VISIBLE);
            if (job.WorkshopName != null) {
                workshopNameText.setText(job.WorkshopName);
                workshopNameText.setVisibility(View.VISIBLE);
            } else {
                workshopNameText.setVisibility(View.GONE);
            }
            towAddressText.setText(job.TowLocation);
            batteryInfoLayout.setVisibility(View.GONE);

            // The tow map follows the same rule as the breakdown map, using towMapCallback when no
            // tow map is held.
            if (towGoogleMap == null) {
                showMap(R.id.layoutTowMap, towMapCallback, true, job.TowLocationLat, job.TowLocationLng, defaultZoom);
            } else {
                moveMapCamera(towGoogleMap, job.TowLocationLat, job.TowLocationLng);
                addLocationMarker(towGoogleMap, job.TowLocationLat, job.TowLocationLng);
            }

            // The distance gets a KM suffix, so a value of 12.5 shows as "12.5 KM"; a missing
            // travel time shows the no_text string.
            towDistanceText.setText(String.format("%s %s", job.TowDistanceInKM, "KM"));
            if (job.TowTravelTime != null) {
                towHourText.setText(job.TowTravelTime.toUpperCase());
            } else {
                towHourText.setText(getString(R.string.no_text));
            }


            towMapImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String latitude = "" + job.TowLocationLat;
                    String longitude = "" + job.TowLocationLng;
                    String message = "(Tow location)";
                    openNavigation(latitude, longitude, message);
                }
            });

        } else if (isBatteryJob(job)) {

            // The inventory button is made visible here only when the session may view battery
            // stores.
            batteryInfoLayout.setVisibility(View.VISIBLE);
            towingInfoLayout.setVisibility(View.GONE);
            batteryModelText.setText(String.format("%s %s - %s", "\u2022 ", job.BatteryModel, job.BatteryBrand));

            if (UserSession.getInstance(activity).isViewBatteryStores()) {
                inventoryButton.setVisibility(View.VISIBLE);
            }
        } else {
            batteryInfoLayout.setVisibility(View.GONE);
            towingInfoLayout.setVisibility(View.GONE);
        }

        // Opens the dialer with the customer's number filled in; ACTION_DIAL does not place the
        // call, so no call permission is involved.
        phoneCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + KeyboardUtils.addPlusPrefix(job.ConsumerInfo.PhoneNumber)));
                startActivity(callIntent);
            }
        });


        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager packageManager = getContext().getPackageManager();

                try {
                    Uri uri = Uri.parse("smsto:" + KeyboardUtils.addPlusPrefix(job.ConsumerInfo.PhoneNumber));

                    Intent i = new Intent(Intent.ACTION_SENDTO, uri);

                    // getPackageInfo throws when the com.whatsapp package is not installed,
                    // sending control to the catch block, which shows a toast and opens the store
                    // page instead of the chat.
                    packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);

                    i.setPackage("com.whatsapp");
                    startActivity(Intent.createChooser(i, ""));
                } catch (Exception e) {
                    Toast.makeText(getContext(), "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
                    Uri uri = Uri.parse("market://details?id=com.whatsapp");
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A stock check runs first only when the session may view battery stores and the
                // job is a battery job; otherwise the job is accepted at once.
                if (UserSession.getInstance(activity).isViewBatteryStores() && isBatteryJob(job)) {
                    verifyBatteryAndAccept(job.JobRequestID, job.BatteryModel, job.BatteryBrand);
                } else {
                    acceptJob(job.JobRequestID);
                }
            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCompletion(job.JobRequestID);
            }
        });

        // Runs last so the buttons match jobStatus, which loadJobDetails set from this job before
        // binding.
        updateActionButtons();
    }

    /**
     * Shows the stock count as an English-formatted integer on the inventory tile.
     */
    public void setInventoryCount(int stockCount) {
        inventoryText.setText(String.format(Locale.ENGLISH, "%d", stockCount));
    }

    /**
     * Switches from the waiting panel to the job card, stopping the logo animation, and loads the
     * job's details.
     */
    public void showJob(int jobId, String status) {
        currentJobId = jobId;

        awaitingJobView.setVisibility(View.GONE);
        waitingAnimation.stop();
        jobDetailsView.setVisibility(View.VISIBLE);

        loadJobDetails(currentJobId);
    }

    /**
     * Moves instantly, without animation, to the point at defaultZoom; a null map is ignored, so
     * callers may pass a map that is not ready yet.
     */
    public void moveMapCamera(GoogleMap mGoogleMap, Double latitude, Double longitude) {
        if (mGoogleMap != null) {
            LatLng latLng = new LatLng(latitude, longitude);
            mGoogleMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(latLng, defaultZoom));
        }
    }

    /**
     * Both maps get zoom controls and gestures but no scrolling, rotation, compass or toolbar, so
     * the view stays on the marker; taps go to onMapClick.
     */
    private void configureMap(GoogleMap map) {
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setScrollGesturesEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setOnMapClickListener(this);
    }

    /**
     * Breakdown map callback requested by bindJobDetails; when details are already loaded the
     * marker is placed here, because bindJobDetails had no map to place it on.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mGoogleMap = googleMap;
        configureMap(mGoogleMap);

        if (jobDetail != null) {
            addLocationMarker(mGoogleMap, jobDetail.BreakdownLocationLat, jobDetail.BreakdownLocationLng);
        }
    }

    /**
     * Taps on the map do nothing; navigation starts from the map image views instead.
     */
    @Override
    public void onMapClick(LatLng latLng) {

    }

    /**
     * Clears the map first, so each map shows a single marker at the latest position.
     */
    public void addLocationMarker(GoogleMap googleMap, Double latitude, Double longitude) {
        if (googleMap != null) {
            googleMap.clear();

            MarkerOptions marker = new MarkerOptions();
            marker.position(new LatLng(latitude, longitude));
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_map));
            googleMap.addMarker(marker);
        }
    }

    /**
     * True while the view holds an ASSIGNED or ACCEPTED job.
     */
    public boolean hasActiveJob() {
        // -1 is the id loadJobHistory stores when no open job is found.
        return currentJobId != -1 && ("ASSIGNED".equals(jobStatus) || "ACCEPTED".equals(jobStatus));
    }

    /**
     * -1 means no job and shows the waiting panel; any other id shows the job card.
     */
    public void onJobSelected(int incomingId, String status) {
        if (incomingId != -1) {
            showJob(incomingId, status);
        } else {
            loadProfileView();
        }
    }

    /**
     * OFFLINE shows the offline caption and removes both logo views; any other status shows the
     * animated logo and a waiting caption, with the second logo kept INVISIBLE so it still takes
     * up layout space.
     */
    public void setDriverStatus(String status) {
        if (status.equals("OFFLINE")) {
            statusText.setText(getString(R.string.caption_offline));
            waitingLogoView.setVisibility(View.GONE);
            invisibleWaitingLogoView.setVisibility(View.GONE);
        } else {
            waitingLogoView.setVisibility(View.VISIBLE);
            invisibleWaitingLogoView.setVisibility(View.INVISIBLE);
            statusText.setText(getResources().getString(R.string.label_waiting_for_job));
        }
    }

    /**
     * Locks the drawer while a scheduled or to-be-accepted job is shown (false) and unlocks it for
     * other jobs (true). MainActivity.onBackPressed unlocks it again when leaving such a job.
     */
    private void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
        setDrawerEnabled(enabled);
    }

    /**
     * Formats the amount in English with two decimals, so 120.5 gives "RM 120.50".
     */
    private void bindCashOutstanding(SelectDriverCashCollectionOutstandingResponse response) {
        outstandingText.setText(String.format(Locale.ENGLISH, "RM %.2f", response.Item));
    }

    private void bindJobSummary(TotalJobsAndCommissionResponse response) {
        // The rating appears only after more than five rated jobs, so 5 hides it and 6 shows it;
        // the stars use the truncated average, so 4.7 gives 4 stars next to the text 4.7.
        if (response.TotalNumberOfRatedJobs > 5) {
            ratingBarView.setVisibility(View.VISIBLE);
            ratingText.setVisibility(View.VISIBLE);
            ratingBarView.setStar((int)response.AverageRating);
            ratingText.setText(String.format(Locale.ENGLISH, "%.1f", response.AverageRating));
        } else {
            ratingBarView.setVisibility(View.GONE);
            ratingText.setVisibility(View.GONE);
        }

        jobsCompletedText.setText(String.format(Locale.ENGLISH, "%d", response.TotalNumberOfJobs));
        // The plural label is chosen from the same total that is shown, so the description agrees
        // with the number.
        jobsCompletedDescText.setText(getResources().getQuantityString(R.plurals.label_job_completed_this_month, response.TotalNumberOfJobs));
    }

    /**
     * Shows at most one error dialog at a time; when goBack is true, confirming it pops the back
     * stack, as loadJobDetails asks for when details fail to load.
     */
    private void showErrorDialog(String title, final boolean goBack) {
        if (errorDialogShowing) return;

        MessageDialogFragment dialog = MessageDialogFragment.newInstance("", title,
                new MessageDialogFragment.Listener() {
                    @Override
                    public void onDismissed() {
                        errorDialogShowing = false;
                    }

                    @Override
                    public void onConfirmed() {
                        if (goBack) {
                            popBackStackIfPossible();
                        }
                    }
                });
        // The flag is set right after showing and cleared in onDismissed, so later errors are
        // dropped until the user closes this dialog.
        dialog.show(activity.getSupportFragmentManager(), "loadFailed");
        errorDialogShowing = true;
    }
}
