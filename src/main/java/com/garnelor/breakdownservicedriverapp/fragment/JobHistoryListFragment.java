/*
 * Lists the driver's past jobs page by page, 20 per request, with pull-to-refresh and loading of
 * the next page when the list reaches its end. The first resume, a refresh and the list's
 * load-more callback all go through loadPage. loadPage is guarded by the loading and reachedEnd
 * flags and appends each page to the adapter. pageIndex advances after each 200 reply, and
 * reachedEnd is set once a reply shows the total count is covered or the service answers 404.
 * Tapping a job opens its detail screen on the back stack.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelor.breakdownservicedriverapp.JobHistoryAdapter;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.model.JobHistoryResponse;
import com.garnelor.breakdownservicedriverapp.util.WrapContentLinearLayoutManager;
import com.garnelor.breakdownservicedriverapp.view.EndlessRecyclerView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JobHistoryListFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefresh;
    private JobHistoryAdapter jobHistoryAdapter;

    /**
     * Next page to request, starting at 0; it only goes back to 0 on a refresh while the empty row
     * is shown.
     */
    private int pageIndex = 0;
    /**
     * Set after a 200 or 404 reply so onResume does not load again; errors leave it false, so the
     * next resume retries.
     */
    private boolean initialLoadDone = false;
    /**
     * Set once the last page has been read; a refresh clears it.
     */
    private boolean reachedEnd = false;
    /**
     * True while the adapter shows its no-item row.
     */
    private boolean emptyShown = false;

    /**
     * Flag to prevent duplicate load calls while a request is in progress.
     */
    private boolean loading = false;

    public static JobHistoryListFragment newInstance() {
        return new JobHistoryListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        jobHistoryAdapter
                = new JobHistoryAdapter(new JobHistoryAdapter.OnJobClickListener() {
            @Override
            public void onJobClicked(int jobId) {
                showFragment(JobHistoryDetailFragment.newInstance(jobId), true);
            }
        }, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_job_history_list, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the indicator when leaving, because a reply arriving later may return early
        // through isSafeToUse and never reset it.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    protected boolean shouldEnableDrawer() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        selectNavigationItem(2);

        if (!initialLoadDone) {
            loadPage();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayoutJobHistory);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh starts over from page 0 only when nothing is listed. Otherwise it asks
                // for the page after the last loaded one and appends it to the current rows.
                if (emptyShown) {
                    pageIndex = 0;
                }

                reachedEnd = false;
                loadPage();
            }
        });

        // Load more when list reached bottom
        EndlessRecyclerView recyclerView = (EndlessRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(jobHistoryAdapter);

        recyclerView.setup(new EndlessRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadPage();
            }
        });
    }

    private void loadPage() {
        if (!reachedEnd && !loading) {
            loading = true;

            // The indicator is switched on through post, so it runs on the UI thread after the
            // current work rather than within this call.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });

            // Get job history list
            final int driverId = activity.getUserId();
            // The page size of 20 here must match the 20 in the end-of-list check below.
            WebServiceUtils.getTssService(getContext()).getJobRequestHistory(driverId, pageIndex, 20,
                    new String[] {
                            "ACCEPTED", "REJECT_SYS_ADMIN",
                            "COMPLETED", "REJECT_CUSTOMER"
                        },
                    new Callback<JobHistoryResponse>() {
                @Override
                public void success(JobHistoryResponse jobHistoryResponse, Response response) {
                    // The flag is cleared before the isSafeToUse check, so a reply arriving after
                    // the fragment has left does not block later loads.
                    loading = false;
                    if (!isSafeToUse()) {
                        return;
                    }

                    swipeRefresh.setRefreshing(false);

                    if (jobHistoryResponse.getReturnCode() == 200) {
                        if (jobHistoryResponse.List != null && !jobHistoryResponse.List.isEmpty()) {
                            jobHistoryAdapter.addJobs(jobHistoryResponse.List);
                            jobHistoryAdapter.notifyDataSetChanged();

                            if (emptyShown) {
                                emptyShown = false;
                                jobHistoryAdapter.setShowNoItem(false);
                            }
                        }

                        // Prevents another initial load from onResume.
                        initialLoadDone = true;
                        // pageIndex advances even when the page came back empty.
                        pageIndex++;

                        // Check if already last page so we don't attempt to reload for subsequent actions
                        if (jobHistoryResponse.TotalCount <= (jobHistoryResponse.PageNumber + 1) * 20) {
                            reachedEnd = true;
                        }

                    } else if (jobHistoryResponse.getReturnCode() == 404) {
                        initialLoadDone = true;
                        reachedEnd = true;

                        // The no-item row appears only when nothing was loaded before, so a 404
                        // after earlier pages just stops paging.
                        if (jobHistoryAdapter.getItemCount() == 0 && !emptyShown) {
                            emptyShown = true;
                            jobHistoryAdapter.setShowNoItem(true);
                        }

                    } else {
                        // Other codes leave all flags as they are, so the same page can be
                        // requested again.
                        MessageDialogFragment.newInstance("", "Error getting job history.")
                                .show(activity.getSupportFragmentManager(), "jobhistorylisteror");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    loading = false;

                    if (!isSafeToUse()) {
                        return;
                    }

                    swipeRefresh.setRefreshing(false);

                    Log.e("JobHisListFrag", "Error getting job history list");
                    MessageDialogFragment.newInstance("", "Error getting job history.")
                            .show(activity.getSupportFragmentManager(), "jobhistorylisteror");
                }
            });
        }
    }

}
