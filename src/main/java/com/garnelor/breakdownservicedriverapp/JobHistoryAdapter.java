/*
 * Lists job summaries as tappable cards or as a single placeholder message, for either job history
 * or scheduled jobs as chosen by the constructor's viewType. The caller fills the list through
 * addJobs and clearJobs and turns the placeholder on or off through setShowNoItem. Binding formats
 * each card's date, service type, charge and status, and sends taps to the listener with the job's
 * JobRequestID. addJobs does not refresh the list, so a later setShowNoItem or clearJobs call has
 * to redraw it.
 */
package com.garnelor.breakdownservicedriverapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelor.breakdownservicedriverapp.model.JobSummary;
import com.garnelor.breakdownservicedriverapp.util.DateFormatConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JobHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<JobSummary> jobs = new ArrayList<>();
    private boolean showNoItem = false;
    private OnJobClickListener listener;
    /**
     * This field is separate from the RecyclerView view types 1 and 2. It only selects which
     * placeholder text to show.
     */
    private int viewType; // 0: history, 1: scheduled


    public JobHistoryAdapter(OnJobClickListener listener, int viewType) {
        this.listener = listener;
        this.viewType = viewType;
    }

    @Override
    public int getItemCount() {
        // With the placeholder on and no jobs the count is 1; with it off and 5 jobs the count is
        // 5.
        return (showNoItem ? 1 : 0) + (jobs != null ? jobs.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on showNoItem, not on position, so while it is set every row is
        // built as the placeholder.
        if (showNoItem) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof JobViewHolder) {
            JobViewHolder jobViewHolder = (JobViewHolder) holder;
            JobSummary job = jobs.get(position);

            // The card shows the creation time by default, and the SCHEDULED branch below may
            // overwrite it.
            jobViewHolder.dateTimeView.setText(DateFormatConstants.dateTimeFormat.format(job.CreatedTimestamp));
            jobViewHolder.serviceTypeView.setText(job.BreakdownType);

            // The no-payment label takes precedence, then the payment type prefix, then the bare
            // amount. For example, PaymentType "Cash" with Charge 45.5 gives "Cash: RM 45.50", and
            // Locale.ENGLISH keeps the dot as the decimal separator.
            if (job.IsNoPayment) {
                jobViewHolder.chargesView.setText(jobViewHolder.context.getResources().getString(R.string.label_no_payment));
            } else if (job.PaymentType != null && !job.PaymentType.isEmpty()) {
                jobViewHolder.chargesView.setText(String.format(Locale.ENGLISH, job.PaymentType + ": RM %.2f", job.Charge));
            } else {
                jobViewHolder.chargesView.setText(String.format(Locale.ENGLISH, "RM %.2f", job.Charge));
            }

            switch (job.Status) {
                case "COMPLETED":
                    jobViewHolder.statusView.setText("");
                    break;
                case "SCHEDULED":
                    jobViewHolder.statusView.setText("");

                    // Display Scheduled Date on card
                    Date scheduledDate = job.ScheduledTimestamp;
                    if (scheduledDate != null) {
                        // DoEarlier switches the scheduled date from the date-time format to the
                        // range format.
                        if (job.DoEarlier) {
                            jobViewHolder.dateTimeView.setText(DateFormatConstants.dateRangeFormat.format(scheduledDate));
                        } else {
                            jobViewHolder.dateTimeView.setText(DateFormatConstants.dateTimeFormat.format(scheduledDate));
                        }
                    }

                    break;
                default:
                    // Any other status turns the status text red. The two reject statuses share
                    // the cancelled label, and any remaining status is shown as its raw string.
                    jobViewHolder.statusView.setTextColor(ContextCompat.getColor(jobViewHolder.context, R.color.theme_color_red));

                    if (job.Status.equals("REJECT_SYS_ADMIN") || job.Status.equals("REJECT_CUSTOMER")) {
                        jobViewHolder.statusView.setText(jobViewHolder.context.getResources().getString(R.string.label_cancelled));
                    } else {
                        jobViewHolder.statusView.setText(job.Status);
                    }

                    break;
            }

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onJobClicked(job.JobRequestID);
                }
            };

            // The card and the overlay view both forward taps with the same job id.
            jobViewHolder.itemView.setOnClickListener(clickListener);
            jobViewHolder.overlayView.setOnClickListener(clickListener);
        } else if (holder instanceof NoItemViewHolder) {
            NoItemViewHolder noItemViewHolder = (NoItemViewHolder) holder;

            // Other viewType values leave the message text as inflated.
            if (this.viewType == 0) {
                noItemViewHolder.messageView.setText(noItemViewHolder.context.getString(R.string.label_no_job_history));
            } else if (this.viewType == 1) {
                noItemViewHolder.messageView.setText(noItemViewHolder.context.getString(R.string.label_no_scheduled_job));
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_history_list_item, parent, false);
            return new JobViewHolder(parent.getContext(), view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_history_list_no_item, parent, false);
            return new NoItemViewHolder(parent.getContext(), view);
        }
        return null;
    }


    /**
     * Appends without notifying the adapter, so nothing changes on screen until a later refresh.
     */
    public void addJobs(List<JobSummary> jobs) {
        this.jobs.addAll(jobs);
    }

    /**
     * The full refresh is needed because toggling the placeholder changes both the count and the
     * type of every row.
     */
    public void setShowNoItem(boolean showNoItem) {
        this.showNoItem = showNoItem;

        notifyDataSetChanged();
    }

    public void clearJobs() {
        this.jobs.clear();
        notifyDataSetChanged();
    }

    public interface OnJobClickListener {
        void onJobClicked(int jobId);
    }

    private static class NoItemViewHolder extends RecyclerView.ViewHolder {
        public Context context;
        public TextView messageView;

        public NoItemViewHolder(Context context, View itemView) {
            super(itemView);

            messageView = itemView.findViewById(R.id.textViewNoItem);

            this.context = context;
        }
    }

    public static class JobViewHolder extends RecyclerView.ViewHolder {

        public Context context;
        public TextView dateTimeView;
        public TextView serviceTypeView;
        public TextView chargesView;
        public TextView statusView;
        public View overlayView;

        public JobViewHolder(Context context, View itemView) {
            super(itemView);

            dateTimeView = itemView.findViewById(R.id.textViewDateTime);
            serviceTypeView = itemView.findViewById(R.id.textViewServiceType);
            chargesView = itemView.findViewById(R.id.textViewCharges);
            statusView = itemView.findViewById(R.id.textViewStatus);
            overlayView = itemView.findViewById(R.id.viewTransparent);

            this.context = context;
        }
    }
}
