/*
 * Records one day's collection slip: the photos, held in an ImageAdapter, and a typed amount. It
 * then uploads both with the day's date. The adapter is built once in onCreate and re-attached to
 * each new RecyclerView, so photos added through addImages survive the view being rebuilt. The
 * pickerShown flag is shared between the delete button and the host's isPickerShown/hidePicker
 * calls. Submitting checks the photos, then the amount, then disables the button and shows
 * progress until one of the two callbacks runs. Each callback returns early through isSafeToUse
 * before it touches the activity or views.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservicedriverapp.ImageAdapter;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.model.UploadCollectionSlipRequest;
import com.garnelor.breakdownservicedriverapp.model.UploadCollectionSlipResponse;
import com.garnelor.breakdownservicedriverapp.util.DecimalInputFilter;
import com.garnelor.breakdownservicedriverapp.util.WrapContentLinearLayoutManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The collection (bank-in) slip of one collection day: photos of the slip, taken or picked through
 * MainActivity with request code 346 (they come back in addImages), and the amount collected.
 * A tap on a photo shows it full screen. Submit sends both with uploadCollectionSlip; on 200 the
 * screen closes. The photo selection for deleting is the in-screen picker that the back key closes
 * first (isPickerShown / hidePicker).
 */
public class CollectionSlipFragment extends BaseFragment {
    /**
     * Argument key under which create stores the serialized Date that onCreate reads back.
     */
    private static final String keyDate = "DATE";
    /**
     * Same pattern as the tss service's Gson dates.
     */
    private static final SimpleDateFormat requestDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
    /**
     * Shows the day with leading zeros in day/month/year order, for example a 3rd March date as
     * 03/03 and then the year.
     */
    private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

    private Date date;
    private ImageAdapter imageAdapter;
    private EditText amountInput;
    private View submitButton;
    /**
     * True exactly while the adapter is in selection mode. The delete button and hidePicker set
     * both together.
     */
    private boolean pickerShown = false;

    /**
     * The Date goes into the arguments bundle, so it is restored with the fragment after
     * recreation.
     */
    public static CollectionSlipFragment create(Date date) {
        CollectionSlipFragment fragment = new CollectionSlipFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(keyDate, date);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the fragment to have been built through create. Without arguments,
        // getArguments() is null and this line throws.
        date = (Date) getArguments().getSerializable(keyDate);
        // Starts with no images. Photos arrive later through addImages.
        imageAdapter = new ImageAdapter(null, new ImageAdapter.ImageActionListener() {
            @Override
            public void onImageClick(Bitmap image) {
                // ImageDialogFragment without arguments shows the activity's cached bitmap.
                activity.setCachedBitmap(image);
                ImageDialogFragment.newInstance().show(activity.getSupportFragmentManager(), "DisplayImageDialog");
            }

            @Override
            public void onAddClick() {
                // 346 is the request code whose results MainActivity routes back to addImages.
                activity.requestCameraPermission(346);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collection_slip, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.textViewDate)).setText(displayDateFormat.format(date));

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // A horizontal, non-reversed strip of photo thumbnails.
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(imageAdapter);

        // Up to 7 digits and 2 decimals.
        amountInput = view.findViewById(R.id.editTextAmount);
        amountInput.setFilters(new InputFilter[] {new DecimalInputFilter(8, 3)});

        // First tap opens the selection, second tap deletes what is ticked and closes it.
        view.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickerShown) {
                    // Removes the ticked photos, then leaves selection mode through hidePicker so
                    // the flag and the adapter stay in step.
                    imageAdapter.deleteSelected();
                    hidePicker();
                } else {
                    pickerShown = true;
                    imageAdapter.setSelectionMode(true);
                }
            }
        });

        submitButton = view.findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    protected boolean shouldEnableDrawer() {
        // The drawer is disabled while this screen is shown.
        return false;
    }

    public void addImages(List<Bitmap> bitmaps) {
        imageAdapter.addImages(bitmaps);
    }

    public boolean isPickerShown() {
        return pickerShown;
    }

    public void hidePicker() {
        pickerShown = false;
        imageAdapter.setSelectionMode(false);
    }

    private void submit() {
        // Photos are checked before the amount, so when both are missing only the photo message
        // appears.
        if (imageAdapter.hasNoImages()) {
            showMessageDialog("", "Please add a photo of the collection slip.", "collectionSlipError");
            return;
        }

        double collected;
        try {
            // Blank input or a lone "." throws and shows the amount message. For example, " 12.50
            // " is trimmed and parsed to 12.5. A value of 0 is accepted.
            collected = Double.parseDouble(amountInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            showMessageDialog("", "Please enter the amount collected.", "collectionSlipError");
            return;
        }

        UploadCollectionSlipRequest request = new UploadCollectionSlipRequest();
        request.CreatedBy = activity.getUserId();
        request.Date = requestDateFormat.format(date);
        request.Collected = collected;
        // The images are taken from the adapter at submit time, so photos removed before this
        // point are not sent.
        request.ImageList = imageAdapter.encodeImages();

        // Keeps the button disabled until a callback re-enables it, which blocks a second upload
        // while one is in flight.
        submitButton.setEnabled(false);
        activity.showProgress(true);
        WebServiceUtils.getTssService(getContext()).uploadCollectionSlip(request, new Callback<UploadCollectionSlipResponse>() {
            @Override
            public void success(UploadCollectionSlipResponse resp, Response response) {
                // The reply may arrive after the fragment has left the screen. In that case
                // nothing is touched.
                if (!isSafeToUse()) return;

                activity.showProgress(false);
                submitButton.setEnabled(true);

                // Only ReturnCode 200 counts as success. Any other code keeps the screen open,
                // with the photos and the amount in place for another try.
                if (resp.getReturnCode() == 200) {
                    Toast.makeText(activity, "Collection slip submitted.", Toast.LENGTH_SHORT).show();
                    popBackStackIfPossible();
                } else {
                    showMessageDialog("", "Error uploading collection slip.", "collectionSlipError");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isSafeToUse()) return;

                activity.showProgress(false);
                submitButton.setEnabled(true);
                showMessageDialog("", "Error uploading collection slip.", "collectionSlipError");
            }
        });
    }
}
