/*
 * Shows daily collection summaries in a RecyclerView, one row per summary with a date, four
 * amounts and a status, or a message row when the no-item flag is set. Callers fill the backing
 * list with addCollections and empty it with clearCollections. Neither of those notifies the view,
 * so the rows redraw only after setShowNoItem, which calls notifyDataSetChanged, or after the
 * caller notifies the adapter itself. Taps on a row's action button go back to the host through
 * CollectionActionListener, carrying that summary's date.
 */
package com.garnelor.breakdownservicedriverapp;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservicedriverapp.model.CollectionSummary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CollectionSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Shared by every row and used only from onBindViewHolder, which runs on the UI thread;
	 * SimpleDateFormat is not thread-safe, so it must stay there. The English locale keeps the
	 * day/month/year digits fixed whatever the device locale is.
	 */
	private static final SimpleDateFormat dateFormat= new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

	/**
	 * Starts empty and changes only through addCollections and clearCollections.
	 */
	private ArrayList<CollectionSummary> collections;
	private CollectionActionListener listener;
	/**
	 * When true, getItemCount adds one row and getItemViewType reports the message type.
	 */
	private boolean showNoItem = false;

	public CollectionSummaryAdapter(CollectionActionListener listener) {
		this.collections = new ArrayList<>();
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		// For example, three summaries with the flag set give a count of 4.
		int count = showNoItem ? 1 : 0;
		if (collections != null) count += collections.size();
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// 1 - collection row, 2 - no item row
		if (showNoItem) {
			return 2;
		} else {
			return 1;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

		if (viewHolder instanceof CollectionSummaryViewHolder) {

			final CollectionSummaryViewHolder holder = (CollectionSummaryViewHolder) viewHolder;
			// Positions map one-to-one onto the list, because summary rows are bound only while
			// the message type is off.
			final CollectionSummary collectionSummary = collections.get(position);

			holder.dateTextView.setText(dateFormat.format(collectionSummary.Date));
			// Each amount is formatted with two decimals and an English locale, so the separator
			// is always a dot; 12.5 shows as RM 12.50.
			holder.cashTextView.setText(String.format(Locale.ENGLISH, "RM %.2f", collectionSummary.Cash));
			holder.ccTextView.setText(String.format(Locale.ENGLISH, "RM %.2f", collectionSummary.CC));
			holder.otTextView.setText(String.format(Locale.ENGLISH, "RM %.2f", collectionSummary.OT));
			holder.npTextView.setText(String.format(Locale.ENGLISH, "RM %.2f", collectionSummary.NP));
			// Each status sets the button visibility and the status text. NEW shows the button and
			// a dash instead of an amount. A status matching none of the four strings leaves the
			// recycled row's previous button and text in place.
			if (collectionSummary.StatusDesc.equals("NEW")) {
				holder.actionButton.setVisibility(View.VISIBLE);
				holder.statusTextView.setText(" - ");
				holder.actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener gets the date of the summary captured when the row was
						// bound.
						listener.onActionClick(collectionSummary.Date);
					}
				});
			} else if (collectionSummary.StatusDesc.equals("PENDING")) {
				holder.actionButton.setVisibility(View.GONE);
				String statusText = String.format(Locale.ENGLISH, "RM %.2f (Pending)", collectionSummary.Collected);
				SpannableString statusSpannable = new SpannableString(statusText + "");
				int color = ContextCompat.getColor(holder.context, R.color.theme_color_red);
				// The red span covers the last nine characters, which is exactly "(Pending)". For
				// 10.00 the text is "RM 10.00 (Pending)", 18 characters long, so the span runs
				// from 9 to 18.
				int startIndex = statusText.length() - 9;
				statusSpannable.setSpan(new ForegroundColorSpan(color), startIndex, statusText.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.statusTextView.setText(statusSpannable);
			} else if (collectionSummary.StatusDesc.equals("APPROVED")) {
				holder.actionButton.setVisibility(View.GONE);
				String statusText = String.format(Locale.ENGLISH, "RM %.2f (Approved)", collectionSummary.Collected);
				SpannableString statusSpannable = new SpannableString(statusText + "");
				int color = ContextCompat.getColor(holder.context, R.color.text_green_color);
				// Ten characters here match "(Approved)" in green.
				int startIndex = statusText.length() - 10;
				statusSpannable.setSpan(new ForegroundColorSpan(color), startIndex, statusText.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.statusTextView.setText(statusSpannable);
			} else if (collectionSummary.StatusDesc.equals("REJECTED")) {
				holder.actionButton.setVisibility(View.VISIBLE);
				String statusText = String.format(Locale.ENGLISH, "RM %.2f (Rejected)", collectionSummary.Collected);
				SpannableString statusSpannable = new SpannableString(statusText + "");
				int color = ContextCompat.getColor(holder.context, R.color.theme_color_red);
				// Ten characters match "(Rejected)". Rejected rows also show the action button, as
				// NEW rows do.
				int startIndex = statusText.length() - 10;
				statusSpannable.setSpan(new ForegroundColorSpan(color), startIndex, statusText.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.statusTextView.setText(statusSpannable);
				holder.actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onActionClick(collectionSummary.Date);
					}
				});
			}
		} else if (viewHolder instanceof NoItemViewHolder){
			final NoItemViewHolder holder = (NoItemViewHolder) viewHolder;
			// The message text comes from a string resource, so the row shows the same text every
			// time it is bound.
			String message = holder.context.getString(R.string.label_no_collection_summary);
			holder.messageView.setText(message);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// View types 1 and 2 come from getItemViewType; any other value returns null.
		if (viewType == 1) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.layout_list_item_collection_summary, parent, false);
			return new CollectionSummaryViewHolder(parent.getContext(), view);
		} else if (viewType == 2) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.job_history_list_no_item, parent, false);
			return new NoItemViewHolder(parent.getContext(), view);
		}
		return null;
	}

	public void addCollections(List<CollectionSummary> summaries) {
		// Appends to the list without notifying the view.
		collections.addAll(summaries);
	}

	public void setShowNoItem(boolean showNoItem) {
		// Redraws the whole list, which also shows any rows added or cleared earlier.
		this.showNoItem = showNoItem;
		notifyDataSetChanged();
	}

	public void clearCollections() {
		// Empties the rows without notifying the view.
		collections.clear();
	}

	/**
	 * Holds the row's views, found once for each inflated layout, plus the context used to look up
	 * the status colours.
	 */
	public static class CollectionSummaryViewHolder extends RecyclerView.ViewHolder {

		public TextView dateTextView;
		public TextView cashTextView;
		public TextView ccTextView;
		public TextView otTextView;
		public TextView npTextView;
		public TextView statusTextView;
		public Button actionButton;

		public Context context;

		public CollectionSummaryViewHolder(Context context, View itemView) {
			super(itemView);

			dateTextView = (TextView) itemView.findViewById(R.id.textViewDateTime);
			cashTextView = (TextView) itemView.findViewById(R.id.textViewCash);
			ccTextView = (TextView) itemView.findViewById(R.id.textViewCC);
			otTextView = (TextView) itemView.findViewById(R.id.textViewOT);
			npTextView = (TextView) itemView.findViewById(R.id.textViewNP);
			statusTextView = (TextView) itemView.findViewById(R.id.textViewCollected);
			actionButton = (Button) itemView.findViewById(R.id.buttonAdd);

			this.context = context;
		}
	}

	/**
	 * Holds the message TextView and the context used to fetch its string.
	 */
	private static class NoItemViewHolder extends RecyclerView.ViewHolder {
		public TextView messageView;
		public Context context;

		public NoItemViewHolder(Context context, View itemView) {
			super(itemView);
			messageView = (TextView) itemView.findViewById(R.id.textViewNoItem);
			this.context = context;
		}
	}

	/**
	 * Called with the summary's date when the button on a NEW or REJECTED row is tapped.
	 */
	public interface CollectionActionListener {
		public void onActionClick(Date date);
	}
}
