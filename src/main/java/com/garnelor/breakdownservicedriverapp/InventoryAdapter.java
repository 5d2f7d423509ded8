/*
 * Lists battery inventory items in a RecyclerView, each row showing an image, brand, model and
 * quantities, or shows a single empty-row message when that flag is set. The mode fixed at
 * construction decides which views each row shows, what the action label says and whether the
 * plus/minus buttons work. While the buttons layout stays visible, taps change each Inventory's
 * RequestedQty in place, kept between 0 and its Qty. Each tap updates the row at once and reports
 * the item through InventoryActionListener. Modes 3 and 4 are read-only: they show signed
 * requested quantities on rounded backgrounds that join the rows into one block.
 */
package com.garnelor.breakdownservicedriverapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservicedriverapp.model.Inventory;
import com.garnelor.breakdownservicedriverapp.util.ImageLoadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InventoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<Inventory> inventories;
	private InventoryActionListener listener;

	private boolean showEmptyRow = false;
	/**
	 * Set once in the constructor; the values are listed below.
	 */
	private int mode;

//	0 - inventory quantity
//	1 - inventory create job battery
//	2 - inventory return battery
//	3 - battery acknowledgement page
//	4 - battery return page

	public InventoryAdapter(int mode) {
		// This constructor sets no listener, so button taps still change quantities but nothing is
		// reported.
		inventories = new ArrayList<>();
		this.mode = mode;
	}

	public InventoryAdapter(InventoryActionListener listener, int mode) {
		this.inventories = new ArrayList<>();
		this.listener = listener;
		this.mode = mode;
	}

	@Override
	public int getItemCount() {
		// For example, four items with the empty row on give a count of 5.
		int count = showEmptyRow ? 1 : 0;
		if (inventories != null) count += inventories.size();
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// 1 - inventory row, 2 - empty row
		if (showEmptyRow) {
			// The type depends only on showEmptyRow, never on position.
			return 2;
		} else {
			return 1;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

		if (viewHolder instanceof InventoryViewHolder) {

			// Rows map directly to list positions, since there is no header row.
			final Inventory inventory = inventories.get(position);
			final InventoryViewHolder inventoryViewHolder =  ((InventoryViewHolder) viewHolder);

			ImageLoadUtils.loadImage(inventoryViewHolder.imageView, inventory.Image);
			inventoryViewHolder.brandTextView.setText(inventory.Brand);
			inventoryViewHolder.modelTextView.setText(inventory.Model);

			// Mode 0 only displays stock: the buttons and description are hidden, and Qty goes
			// into the requested-quantity view.
			if (mode == 0) {

				inventoryViewHolder.buttonsLayout.setVisibility(View.GONE);
				inventoryViewHolder.inventoryDescTextView.setVisibility(View.GONE);
				inventoryViewHolder.requestedQtyTextView.setText(String.valueOf(inventory.Qty));
			} else if (mode == 1 || mode == 3) {

				inventoryViewHolder.inventoryTextView.setText(String.valueOf(inventory.Qty));
				// A requested quantity shows only when it is above zero. At zero the field is
				// blanked and the label hidden, so a recycled row never keeps an earlier item's
				// values.
				if (inventory.RequestedQty > 0) {
					inventoryViewHolder.requestedQtyTextView.setText(String.valueOf(inventory.RequestedQty));
					inventoryViewHolder.actionTextView.setVisibility(View.VISIBLE);
				} else {
					inventoryViewHolder.requestedQtyTextView.setText("");
					inventoryViewHolder.actionTextView.setVisibility(View.INVISIBLE);
				}
			} else if (mode == 2 || mode == 4) {

				inventoryViewHolder.inventoryTextView.setText(String.valueOf(inventory.Qty));
				if (inventory.RequestedQty > 0) {
					inventoryViewHolder.requestedQtyTextView.setText(String.valueOf(inventory.RequestedQty));
					inventoryViewHolder.actionTextView.setVisibility(View.VISIBLE);
				} else {
					inventoryViewHolder.requestedQtyTextView.setText("");
					inventoryViewHolder.actionTextView.setVisibility(View.INVISIBLE);
				}
			}

			// This second pass sets the action label. Modes 3 and 4 then replace the requested
			// quantity with a signed value: RequestedQty 2 shows "+2" in mode 3 and "-2" in mode
			// 4.
			if (mode == 0) {

				inventoryViewHolder.actionTextView.setText(inventoryViewHolder.context.getString(R.string.label_quantity));
			} else if (mode == 1){

				inventoryViewHolder.actionTextView.setText(inventoryViewHolder.context.getString(R.string.label_add));
			} else if (mode == 2) {

				inventoryViewHolder.actionTextView.setText(inventoryViewHolder.context.getString(R.string.label_return));
			} else if (mode == 3) {

				inventoryViewHolder.actionTextView.setText("");
				inventoryViewHolder.requestedQtyTextView.setText("+" + String.valueOf(inventory.RequestedQty));

				applyItemBackground(inventoryViewHolder, position);
			} else if (mode == 4) {

				inventoryViewHolder.actionTextView.setText("");
				inventoryViewHolder.requestedQtyTextView.setText("-" + String.valueOf(inventory.RequestedQty));

				applyItemBackground(inventoryViewHolder, position);
			}

			// The read-only modes also hide the stock count.
			if (mode == 4 || mode == 3) {
				inventoryViewHolder.buttonsLayout.setVisibility(View.GONE);
				inventoryViewHolder.inventoryDescTextView.setVisibility(View.GONE);
				inventoryViewHolder.inventoryTextView.setVisibility(View.GONE);
			}

			// Click handlers are attached only while the buttons layout is still visible, so modes
			// 0, 3 and 4 never get them.
			if (inventoryViewHolder.buttonsLayout.getVisibility() == View.VISIBLE) {

				inventoryViewHolder.addQtyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This caps the request at the stock. With Qty 3 and RequestedQty 3 a tap
						// does nothing; with RequestedQty 2 it becomes 3.
						if (inventory.Qty >= inventory.RequestedQty + 1) {

							// The change is made on the Inventory object held in the list, so it
							// survives rebinding and the listener sees it.
							inventory.RequestedQty += 1;
							inventoryViewHolder.requestedQtyTextView.setText(String.valueOf(inventory.RequestedQty));
							inventoryViewHolder.actionTextView.setVisibility(View.VISIBLE);

							if (listener != null) {
								listener.onAddQty(inventory);
							}
						}
					}
				});

				inventoryViewHolder.deductQtyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The floor is zero; a tap at zero is ignored and fires no callback.
						if (inventory.RequestedQty > 0) {

							inventory.RequestedQty -= 1;
							// Back at zero, the row returns to the same blank state that binding
							// gives.
							if (inventory.RequestedQty > 0) {
								inventoryViewHolder.requestedQtyTextView.setText(String.valueOf(inventory.RequestedQty));
								inventoryViewHolder.actionTextView.setVisibility(View.VISIBLE);
							} else {
								inventoryViewHolder.requestedQtyTextView.setText("");
								inventoryViewHolder.actionTextView.setVisibility(View.INVISIBLE);
							}

							if (listener != null) {
								listener.onDeductQty(inventory);
							}
						}
					}
				});
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_inventory, parent, false);
			return new InventoryViewHolder(parent.getContext(), view);
		} else if (viewType == 2) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_no_battery_brand, parent, false);
			return new NoBatteryBrandViewHolder(parent.getContext(), view);
		}
		return null;
	}

	/**
	 * The row's layout params must be MarginLayoutParams, or the cast throws. Margins are removed
	 * and the background is chosen by position, so adjacent rows join into one rounded block. A
	 * single row is rounded on all corners. With three items, positions 0, 1 and 2 get the
	 * rounded-top, plain and rounded-bottom backgrounds.
	 */
	private void applyItemBackground(InventoryViewHolder inventoryViewHolder, int position) {

		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) inventoryViewHolder.layout.getLayoutParams();
		marginParams.setMargins(0, 0, 0, 0);
		inventoryViewHolder.layout.setLayoutParams(marginParams);

		if (inventories.size() == 1) {
			inventoryViewHolder.layout.setBackgroundResource(R.drawable.frame_rounded_corner_white_content);
		} else if (position == 0) {
			inventoryViewHolder.layout.setBackgroundResource(R.drawable.frame_rounded_top_corner_white_content);
		} else if (inventories.size() - 1 == position) {
			inventoryViewHolder.layout.setBackgroundResource(R.drawable.frame_rounded_bottom_corner_white_content);
		} else {
			inventoryViewHolder.layout.setBackgroundResource(R.drawable.frame_white);
		}
	}

	public void addInventories(List<Inventory> inventoryList) {
		// Appends without notifying the view. A List argument selects this overload; any other
		// Collection selects the next one.
		inventories.addAll(inventoryList);
	}

	public void addInventories(Collection<Inventory> collection) {
		inventories.addAll(collection);
	}

	public void clearInventories() {
		// Also clears the empty-row flag, and that setter redraws the list.
		inventories.clear();
		setShowEmptyRow(false);
	}

	public static class InventoryViewHolder extends RecyclerView.ViewHolder {
		ViewGroup layout;
		ImageView imageView;
		TextView brandTextView;
		TextView modelTextView;
		TextView actionTextView;
		TextView inventoryTextView;
		TextView inventoryDescTextView;
		TextView requestedQtyTextView;
		ViewGroup buttonsLayout;
		View addQtyButton;
		View deductQtyButton;

		public Context context;

		InventoryViewHolder(Context context, View view) {
			super(view);

			layout = (ViewGroup) view.findViewById(R.id.layout);
			imageView = (ImageView) view.findViewById(R.id.imageView);
			brandTextView = (TextView) view.findViewById(R.id.textViewBrand);
			modelTextView = (TextView) view.findViewById(R.id.textViewModel);
			actionTextView = (TextView) view.findViewById(R.id.textViewAction);
			inventoryDescTextView = (TextView) view.findViewById(R.id.textViewInventoryDesc);
			inventoryTextView = (TextView) view.findViewById(R.id.textViewInventory);
			requestedQtyTextView = (TextView) view.findViewById(R.id.textViewRequestedQty);
			buttonsLayout = (ViewGroup) view.findViewById(R.id.layoutButtons);
			addQtyButton = view.findViewById(R.id.textViewAddQty);
			deductQtyButton = view.findViewById(R.id.textViewDeductQty);

			this.context = context;
		}
	}

	public void setShowEmptyRow(boolean showEmptyRow) {
		this.showEmptyRow = showEmptyRow;
		// Redraws every row, which also shows any items added or cleared earlier.
		notifyDataSetChanged();
	}

	public static class NoBatteryBrandViewHolder extends RecyclerView.ViewHolder {

		/**
		 * onBindViewHolder binds nothing to this row, so its text comes from the layout as
		 * inflated.
		 */
		NoBatteryBrandViewHolder(Context context, View view) {
			super(view);

			TextView textViewNoBatteryBrand = (TextView) itemView.findViewById(R.id.textViewNoItem);
		}
	}

	/**
	 * Called after a tap has already changed RequestedQty, with the same Inventory object that
	 * sits in the list.
	 */
	public interface InventoryActionListener {
		public void onAddQty(Inventory inventory);
		public void onDeductQty(Inventory inventory);
	}
}
