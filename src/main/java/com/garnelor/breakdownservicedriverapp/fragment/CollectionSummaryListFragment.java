/*
 * Lists the driver's collection summaries 20 per page in an endless list; pull-to-refresh restarts
 * from page 0. loadCollectionSummaries serves onResume, scrolling and refresh alike. loading keeps
 * one request in flight, and lastPageReached stops further calls. refreshCount tags each request
 * so answers from before a refresh are ignored. Tapping a row opens a CollectionSlipFragment for
 * its date.
 */
package com.garnelor.breakdownservicedriverapp.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelor.breakdownservicedriverapp.CollectionSummaryAdapter;
import com.garnelor.breakdownservicedriverapp.R;
import com.garnelor.breakdownservicedriverapp.WebServiceUtils;
import com.garnelor.breakdownservicedriverapp.model.SelectCollectionSummaryResponse;
import com.garnelor.breakdownservicedriverapp.util.WrapContentLinearLayoutManager;
import com.garnelor.breakdownservicedriverapp.view.EndlessRecyclerView;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CollectionSummaryListFragment extends BaseFragment {

    private SwipeRefreshLayout refreshLayout;
    private CollectionSummaryAdapter collectionAdapter;

    /**
     * Next page to request, counted from 0; it advances only on a 200 answer.
     */
    private int pageIndex = 0;
    /**
     * Set once a page answers 200 or 404, so onResume does not reload after that.
     */
    private boolean loaded = false;
    private boolean lastPageReached = false;
    /**
     * Whether the adapter currently shows its no-item row.
     */
    private boolean emptyShown = false;
    private boolean loading = false;
    /**
     * Counts pull-to-refresh restarts. A reply to a request sent before the latest restart is
     * dropped.
     */
    private int refreshCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        collectionAdapter = new CollectionSummaryAdapter(new CollectionSummaryAdapter.CollectionActionListener() {
            @Override
            public void onActionClick(Date collectionDate) {
                showFragment(CollectionSlipFragment.create(collectionDate), true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collection_summary_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!loaded){
            loadCollectionSummaries();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshLayout = view.findViewById(R.id.swipeRefreshLayoutCollectionSummary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging and clears rows. A page still in flight is left to be dropped, and
                // page 0 is requested at once.
                refreshCount++;
                // Clearing loading is what lets the new request pass the guard in
                // loadCollectionSummaries while the old one is still out.
                loading = false;
                pageIndex = 0;
                lastPageReached = false;
                loaded = false;
                emptyShown = false;

                collectionAdapter.clearCollections();
                loadCollectionSummaries();
            }
        });

        EndlessRecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(collectionAdapter);
        recyclerView.setup(new EndlessRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadCollectionSummaries();
            }
        });
    }

    private void loadCollectionSummaries(){
        if(!lastPageReached){
            if(!loading){
                loading = true;
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });

                int driverId = activity.getUserId();
                final int refresh = refreshCount;
                WebServiceUtils.getTssService(getContext()).getCollectionSummary(driverId, pageIndex, 20, new Callback<SelectCollectionSummaryResponse>() {
                    @Override
                    public void success(SelectCollectionSummaryResponse resp, Response response) {
                        // A stale answer returns before touching loading, so it cannot clear the
                        // flag of the request that replaced it.
                        if(refresh != refreshCount) return;
                        // loading is cleared before the isSafeToUse check, so a view torn down
                        // mid-request does not leave loading stuck.
                        loading = false;
                        if(!isSafeToUse()) return;

                        refreshLayout.setRefreshing(false);

                        if(resp.getReturnCode() == 200){
                            if(resp.List != null){
                                if(!resp.List.isEmpty()){

                                    collectionAdapter.addCollections(resp.List);
                                    collectionAdapter.notifyDataSetChanged();

                                    // A non-empty page hides the no-item row if it was showing.
                                    if(emptyShown){
                                        emptyShown = false;
                                        collectionAdapter.setShowNoItem(false);
                                    }
                                }
                            }
                            loaded = true;
                            ++pageIndex;

                            // The last page is reached when the total fits in the pages up to the
                            // returned PageNumber. Example: TotalCount 45 with PageNumber 1 gives
                            // 45 <= 40, false; PageNumber 2 gives 45 <= 60, true. The server's
                            // PageNumber is used here, not pageIndex.
                            if(resp.TotalCount <= (resp.PageNumber + 1) * 20){
                                lastPageReached = true;
                            }
                        }
                        else if(resp.getReturnCode() == 404){
                            // A 404 ends paging. The no-item row appears only if no rows were
                            // added before.
                            loaded = true;
                            lastPageReached = true;

                            if(collectionAdapter.getItemCount() == 0){
                                if(!emptyShown){
                                    emptyShown = true;
                                    collectionAdapter.setShowNoItem(true);
                                }
                            }
                        }
                        else {
                            // Any other code shows an error but leaves loaded false and pageIndex
                            // unchanged, so the next trigger asks for the same page again.
                            MessageDialogFragment.newInstance("", "Error getting collection summary.")
                                    .show(activity.getSupportFragmentManager(), "collectonSummaryListFragment");
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if(refresh != refreshCount) return;
                        loading = false;
                        if(!isSafeToUse()) return;

                        refreshLayout.setRefreshing(false);

                        Log.e("CollectionSumryListFrag", "Error getting collection summary list");

                        MessageDialogFragment.newInstance("", "Error getting collection summary.")
                                .show(activity.getSupportFragmentManager(), "collectonSummaryListFragment");
                    }
                });
            }
        }
    }

    @Override
    protected boolean shouldEnableDrawer() {
        return true;
    }

    public static CollectionSummaryListFragment newInstance(){
        return new CollectionSummaryListFragment();
    }
}
