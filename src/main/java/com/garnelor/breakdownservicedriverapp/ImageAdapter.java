/*
 * Shows a list of bitmaps behind a leading "add" tile, letting the user open an image, ask for
 * more, or tick images for deletion while selection mode is on. Adapter position 0 is always the
 * add tile (view type 2), and any position p ≥ 1 shows images.get(p - 1) (view type 1), so the
 * item count is the image count plus one. Selection is kept as adapter positions in
 * selectedPositions. Checkbox callbacks fill it only while selection mode is on, turning the mode
 * off clears it, and deleteSelected consumes it. encodeImages turns the current list into Base64
 * PNG strings.
 */
package com.garnelor.breakdownservicedriverapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null until addImages runs. The constructor keeps the caller's list by reference, so
     * deleteSelected and addImages change that same list.
     */
    private ArrayList<Bitmap> images;
    /**
     * Holds adapter positions, not image indices: ticking the first image stores 1, which
     * deleteSelected maps back to index 0.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    private boolean selectionMode = false;
    private boolean isSelectionMode() {
        return selectionMode;
    }

    private ImageActionListener listener;

    public ImageAdapter(ArrayList<Bitmap> images, ImageActionListener listener) {
        this.images = images;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the add tile, which is present even when images is null.
        return (images != null ? 1 + images.size() : 1);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ImageViewHolder) {
            // Boxed once so the checkbox callback hands updateSelection an Integer, which makes
            // its remove call drop the value rather than an index.
            Integer boxedPosition = position;
            // Shifted by one for the add tile, so position 3 shows images.get(2).
            Bitmap bitmap = this.images.get(position-1);
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            imageViewHolder.image.setImageBitmap(bitmap);
            imageViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(isSelectionMode()) {
                        // Toggling the checkbox fires the check listener set below, which is what
                        // records or drops the selection.
                        imageViewHolder.checkBox.setChecked(!imageViewHolder.checkBox.isChecked());
                    } else {
                        if (listener != null) listener.onImageClick(bitmap);
                    }
                }
            });

            // Detach the listener of the previously bound item so restoring the check state does not change its selection.
            imageViewHolder.checkBox.setOnCheckedChangeListener(null);
            // Autoboxing makes contains compare by value, so the restored state matches positions
            // recorded earlier.
            imageViewHolder.checkBox.setChecked(selectedPositions.contains(position));
            // The View.INVISIBLE flag hides the view but still preserves its size to ensure an empty space remains where it was.
            imageViewHolder.checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.INVISIBLE);

            // The callback captures this bind's position; rebinding the holder replaces it with a
            // listener for the new position.
            imageViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    updateSelection(boxedPosition, isChecked);
                }
            });
        } else {
            ChooseImageViewHolder chooseImageViewHolder = (ChooseImageViewHolder) holder;
            chooseImageViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onAddClick();
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // These view type values must match those returned by getItemViewType.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_image, parent, false);
            return new ImageViewHolder(parent.getContext(), view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_choose_image, parent, false);
            return new ChooseImageViewHolder(parent.getContext(), view);
        }

        return null;
    }

    /**
     * True for a null or empty list; the add tile is not counted.
     */
    public boolean hasNoImages() {
        if(images == null || images.size() <= 0)
            return true;
        else
            return false;
    }

    /**
     * Changes made outside selection mode are ignored. The contains check keeps each position at
     * most once, and remove(Integer) removes the matching value, not the element at that index.
     */
    private void updateSelection(Integer position, boolean isChecked) {
        if(isSelectionMode()) {
            if (isChecked) {
                if (!selectedPositions.contains(position))
                    selectedPositions.add(position);
            } else {
                selectedPositions.remove(position);
            }
        }
    }

    /**
     * With nothing selected, it returns false and leaves the mode unchanged. Otherwise, for
     * example, selections {3, 1} sort to [1, 3]. It removes index 2 first and then index 0, so the
     * first removal cannot shift the index of the second. Afterwards it clears the selection,
     * leaves selection mode and refreshes the list.
     */
    public boolean deleteSelected() {
        if(!selectedPositions.isEmpty()) {
            // Ensure selected image positions are in ascending order
            Collections.sort(selectedPositions);
            // Remove position in descending order as to avoid having the index remaining same after removing the image/item preceeding it.
            for(int i = selectedPositions.size() - 1; i >= 0; i--) {
                images.remove(selectedPositions.get(i) - 1);     // remove image but since add item at position 0, have to subtract 1.
            }
            selectedPositions.clear();

            selectionMode = false;

            notifyDataSetChanged(); // ensure list is updated

            return true;
        }
        else
            return false;
    }

    public List<String> encodeImages() {
        List<String> encodedImages = new ArrayList<>();
        // images must be non-null here, otherwise the loop throws.
        for(Bitmap bitmap : this.images) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Compresses a mutable copy and recycles only that copy, leaving the displayed bitmap
            // intact. PNG is lossless, so the quality argument of 100 has no effect, and
            // Base64.DEFAULT inserts line breaks into the output.
            Bitmap copiedBitmap = bitmap.copy(bitmap.getConfig(), true);
            copiedBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            encodedImages.add(Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));

            if(! copiedBitmap.isRecycled())
                copiedBitmap.recycle();
        }

        return encodedImages;
    }

    /**
     * Turning the mode on keeps any earlier selection, while turning it off clears it. The full
     * refresh rebinds every visible row, so the checkbox visibility follows the new mode.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;

        if(selectionMode == false) {
            selectedPositions.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * When images is null it starts a new list, so later changes don't touch the caller's list.
     * Otherwise it appends the new images after the existing ones.
     */
    public void addImages(List<Bitmap> imageList) {
        if(images == null) {
            images = new ArrayList<>(imageList);    // If use images = imageList then imageList is a reference to the object.
        } else {
            images.addAll(imageList);
        }

        notifyDataSetChanged();
    }

    public static class ChooseImageViewHolder extends RecyclerView.ViewHolder {
        ViewGroup layout;

        ChooseImageViewHolder(Context context, View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.layout);
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        ViewGroup layout;
        ImageView image;
        CheckBox checkBox;

        ImageViewHolder(Context context, View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.layout);
            image = itemView.findViewById(R.id.imageView);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }

    /**
     * onImageClick receives the bitmap tapped outside selection mode, and onAddClick fires when
     * the add tile is tapped.
     */
    public interface ImageActionListener {
        void onImageClick(Bitmap image);
        void onAddClick();
    }
}
