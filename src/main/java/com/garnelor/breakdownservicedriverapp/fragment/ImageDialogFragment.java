/*
 * Shows one image in a full-screen dialog, taken either from the URL in its arguments or from the
 * bitmap MainActivity caches. The cached bitmap is used when the dialog is created without
 * arguments. The dialog has no title and a transparent window, so only the inflated layout's image
 * and cancel button are visible.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.activity.MainActivity;
import com.garnelor.breakdownservicedriverapp.util.ImageLoadUtils;

public class ImageDialogFragment extends DialogFragment {

    public static ImageDialogFragment newInstance(String url){
        ImageDialogFragment f = new ImageDialogFragment();
        Bundle b = new Bundle();
        b.putString("URL", url);
        f.setArguments(b);
        return f;
    }

    /**
     * No arguments: onViewCreated then takes the image from MainActivity's cached bitmap.
     */
    public static ImageDialogFragment newInstance(){
        return new ImageDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        Window window = dialog.getWindow();
        if(window != null){
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window is stretched to the full screen both ways; the transparent background
            // leaves only the layout's own drawing visible.
            window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_display_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Check for image loading cases
        Bundle b = getArguments();
        if(b != null){

            String url = b.getString("URL");
            // A null or invalid URL leaves the image empty. Because arguments exist here, the
            // cached bitmap is not tried as a fallback.
            if(url != null && URLUtil.isValidUrl(url)){
                ImageView imageView = view.findViewById(R.id.imageView);
                ImageLoadUtils.loadImage(imageView, url);
            }
        }
        else {
            // The host is cast to MainActivity, and the bitmap is read only while it is not
            // paused; otherwise the image stays empty.
            MainActivity activity = (MainActivity)getActivity();
            if(activity != null && !activity.isPaused()){

                Bitmap bitmap = activity.getCachedBitmap();
                if(bitmap != null){
                    ImageView imageView = view.findViewById(R.id.imageView);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        ImageView cancelButton = view.findViewById(R.id.imageViewCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismissAllowingStateLoss closes the dialog even after the host has saved its
                // state, in which case the dismissal is not kept in that saved state.
                dismissAllowingStateLoss();
            }
        });
    }
}
