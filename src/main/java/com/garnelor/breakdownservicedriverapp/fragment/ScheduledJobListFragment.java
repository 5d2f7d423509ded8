/*
 * Loads the current user's scheduled jobs into a JobHistoryAdapter, twenty per request, with both
 * pull-to-refresh and endless scrolling calling loadJobs. Flags control the paging: loading blocks
 * overlapping requests, endReached stops further pages, loaded avoids reloading on resume, and
 * emptyShown tracks the no-item row. onResume clears the list and restarts from page 0 when the
 * activity reports a pending job, and reload does the same every time. Tapping a job hands its id
 * to the activity and opens JobFragment.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelor.breakdownservicedriverapp.JobHistoryAdapter;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.model.JobHistoryResponse;
import com.garnelor.breakdownservicedriverapp.util.WrapContentLinearLayoutManager;
import com.garnelor.breakdownservicedriverapp.view.EndlessRecyclerView;
import com.garnelor.breakdownservicedriverapp.webservice.JobRequestWebService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ScheduledJobListFragment extends BaseFragment {

    private EndlessRecyclerView recyclerView;
    private JobHistoryAdapter adapter;
    /**
     * Page number of the next request. It goes up by one after each 200 response and goes back to
     * 0 on reset.
     */
    private int pageIndex = 0;
    private SwipeRefreshLayout refreshLayout;
    private boolean loaded = false;
    private boolean endReached = false;
    private boolean emptyShown = false;
    private boolean loading = false;

    public static ScheduledJobListFragment newInstance() {
        return new ScheduledJobListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new JobHistoryAdapter(new JobHistoryAdapter.OnJobClickListener() {
            @Override
            public void onJobClicked(final int jobRequestId) {
                // The job id goes to the activity before JobFragment opens, because
                // newInstanceFromList gets only a flag.
                activity.setScheduledDisplay(jobRequestId);

                Fragment jobFragment = JobFragment.newInstanceFromList(true);
                showFragment(jobFragment, true);
            }
        }, 1);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_job_list, container, false);
    }

    @Override
    protected boolean shouldEnableDrawer() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshLayout = view.findViewById(R.id.swipeRefreshLayoutScheduledJob);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh does not clear the list. It goes back to page 0 only while the empty row
                // is showing; otherwise it requests the page after those already loaded.
                if (emptyShown) {
                    pageIndex = 0;
                }
                endReached = false;
                loadJobs();
            }
        });

        recyclerView = view.findViewById(R.id.recyclerViewScheduledJob);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setup(new EndlessRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadJobs();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the refresh indicator while paused. A request still in flight clears loading when
        // it returns.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        selectNavigationItem(5);
        // A pending job empties the list and resets the paging flags, so the load below starts
        // again from page 0.
        if (activity.isJobPending()) {
            endReached = false;
            loaded = false;
            adapter.clearJobs();
            pageIndex = 0;
        }
        if (!loaded) {
            loadJobs();
        }
    }

    public void reload() {
        endReached = false;
        loaded = false;
        adapter.clearJobs();
        pageIndex = 0;
        loadJobs();
    }

    private void loadJobs() {
        // Also stops a refresh gesture when no request is made, so the indicator does not keep
        // spinning.
        if (endReached || loading) {
            refreshLayout.setRefreshing(false);
            return;
        }
        loading = true;
        refreshLayout.setRefreshing(true);
        final int userid = activity.getUserId();
        final int pageSize = 20;

        JobRequestWebService jobHistoryWebService = WebServiceUtils.getTssService(getContext());
        jobHistoryWebService.getScheduledJobs(userid, pageIndex, pageSize, new Callback<JobHistoryResponse>() {
            @Override
            public void success(final JobHistoryResponse jobHistoryResponse, final Response response) {
                // loading is cleared before the usability check, so a late reply cannot block
                // later loads.
                loading = false;
                refreshLayout.setRefreshing(false);
                if (!isSafeToUse()) return;

                if (jobHistoryResponse.getReturnCode() == 200) {
                    // A 200 with an empty list still counts as loaded, advances the page and runs
                    // the end test.
                    if (jobHistoryResponse.List != null && !jobHistoryResponse.List.isEmpty()) {
                        adapter.addJobs(jobHistoryResponse.List);
                        adapter.notifyDataSetChanged();

                        if (emptyShown) {
                            emptyShown = false;
                            adapter.setShowNoItem(false);
                        }
                    }
                    loaded = true;
                    ++pageIndex;
                    // The end test uses the server's PageNumber. With TotalCount 45 and PageNumber
                    // 1, 45 <= 40 is false, so more pages follow. At PageNumber 2, 45 <= 60 ends
                    // the paging.
                    if (jobHistoryResponse.TotalCount <= (jobHistoryResponse.PageNumber + 1) * pageSize) {
                        endReached = true;
                    }
                }
                else if (jobHistoryResponse.getReturnCode() == 404) {
                    // 404 means there are no more jobs. The empty row is shown only if nothing is
                    // listed yet.
                    loaded = true;
                    endReached = true;
                    if (adapter.getItemCount() == 0 && !emptyShown) {
                        emptyShown = true;
                        adapter.setShowNoItem(true);
                    }
                }
                else {
                    // Other codes leave loaded and pageIndex unchanged, so the next load asks for
                    // the same page again.
                    MessageDialogFragment.newInstance("", "Error getting scheduled jobs.").show(activity.getSupportFragmentManager(), "schejoblisteror");
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                // Here the indicator is stopped only when the fragment is still usable, whereas
                // success stops it first.
                loading = false;
                if (!isSafeToUse()) return;

                refreshLayout.setRefreshing(false);
                Log.e("ScheJobListFrag", "Error getting scheduled job list");
                MessageDialogFragment.newInstance("", "Error getting scheduled jobs.").show(activity.getSupportFragmentManager(), "schejoblisteror");
            }
        });
    }
}
