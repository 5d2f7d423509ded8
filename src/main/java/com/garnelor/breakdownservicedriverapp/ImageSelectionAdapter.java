/*
 * Lists images, given as strings, below a fixed first row that asks the listener to add an image,
 * so adapter position p shows images[p-1]. In selection mode each image row shows a checkbox. A
 * tap on the row toggles that checkbox, and checked strings are collected in selectedImages, which
 * removeSelectedImages then deletes from the list. Outside selection mode, a tap on an image is
 * passed to the listener instead.
 */
package com.garnelor.breakdownservicedriverapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservicedriverapp.util.ImageLoadUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * The list is held as passed to the constructor, shared with the caller. removeSelectedImages
	 * edits it in place, while setImages replaces it with a copy.
	 */
	private ArrayList<String> images;
	/**
	 * updateSelection keeps this list free of duplicates. It is cleared whenever selection mode is
	 * switched off.
	 */
	private ArrayList<String> selectedImages = new ArrayList<>();
	private boolean selectionMode = false;
	private ImageSelectionListener listener;

	public ImageSelectionAdapter(ArrayList<String> images, ImageSelectionListener listener) {
		this.images = images;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		if (images != null) {
			// The extra row is the add-image entry at position 0, so a null list still shows that
			// one row.
			return images.size() + 1;
		} else {
			return 1;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// 2 - "choose image" row at the top, 1 - image row
		if (position == 0) {
			return 2;
		} else {
			return 1;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

		if (viewHolder instanceof ImageViewHolder) {
			// The position is shifted by one because position 0 is the add-image row.
			final String image = images.get(position - 1);
			final ImageViewHolder imageViewHolder =  ((ImageViewHolder) viewHolder);

			ImageLoadUtils.loadImage(imageViewHolder.imageView, image);
			imageViewHolder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSelectionMode()) {
						// Toggling the checkbox fires its change listener, so a tap on the row and
						// a tap on the box both update selectedImages the same way.
						imageViewHolder.checkBox.setChecked(!imageViewHolder.checkBox.isChecked());
					} else {
						if (listener != null) {
							listener.onImageClick(image);
						}
					}
				}
			});
			// drop the listener of a recycled row before restoring the checked state
			imageViewHolder.checkBox.setOnCheckedChangeListener(null);
			// The checked state comes from selectedImages, not from whatever the recycled view
			// showed last.
			imageViewHolder.checkBox.setChecked(selectedImages.contains(image));
			// INVISIBLE keeps the checkbox's space, so the row layout does not shift when the mode
			// changes.
			imageViewHolder.checkBox.setVisibility(isSelectionMode() ? View.VISIBLE : View.INVISIBLE);
			imageViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateSelection(image, isChecked);
				}
			});
		} else {
			ChooseImageViewHolder holder = ((ChooseImageViewHolder) viewHolder);
			holder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onAddImageClick();
					}
				}
			});
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_image, parent, false);
			return new ImageViewHolder(parent.getContext(), view);
		} else if (viewType == 2) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_choose_image, parent, false);
			return new ChooseImageViewHolder(parent.getContext(), view);
		}
		return null;
	}

	public void removeSelectedImages() {

		// With nothing selected this returns early, and selection mode stays as it is.
		if (selectedImages.isEmpty()) return;

		// removeAll drops every occurrence of each selected string, so duplicate entries in images
		// are all removed.
		images.removeAll(selectedImages);
		selectedImages.clear();
		selectionMode = false;
		notifyDataSetChanged();
	}

	private void updateSelection(String image, boolean isChecked) {
		// Outside selection mode this returns early, so checkbox changes add nothing to the
		// selection.
		if (!isSelectionMode()) return;

		if (isChecked) {
			if (!selectedImages.contains(image)) {
				selectedImages.add(image);
			}
		} else {
			selectedImages.remove(image);
		}
	}

	private boolean isSelectionMode() {
		return selectionMode;
	}

	public ArrayList<String> getSelectedImages() {
		// Returns the live list, so changes the caller makes alter the adapter's selection.
		return selectedImages;
	}

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		// Leaving selection mode drops the current selection, so every checkbox shows unchecked
		// when the mode is next entered.
		if (!selectionMode) {
			selectedImages.clear();
		}
		notifyDataSetChanged();
	}

	public static class ImageViewHolder extends RecyclerView.ViewHolder {
		ViewGroup layout;
		ImageView imageView;
		CheckBox checkBox;

		ImageViewHolder(Context context, View view) {
			super(view);

			layout = (ViewGroup) view.findViewById(R.id.layout);
			imageView = (ImageView) view.findViewById(R.id.imageView);
			checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		}
	}

	public static class ChooseImageViewHolder extends RecyclerView.ViewHolder {
		ViewGroup layout;

		ChooseImageViewHolder(Context context, View view) {
			super(view);

			layout = (ViewGroup) view.findViewById(R.id.layout);
		}
	}

	public void setImages(List<String> list) {
		// The list is copied, so later edits to the caller's list do not reach the rows.
		images = new ArrayList<>(list);
		notifyDataSetChanged();
	}

	/**
	 * onAddImageClick fires from the first row. onImageClick fires with the tapped string, and
	 * only when selection mode is off.
	 */
	public interface ImageSelectionListener {
		void onAddImageClick();
		void onImageClick(String image);
	}
}
