/*
 * A RecyclerView that asks a listener for more items as the user scrolls near the end of a linear
 * list. setup must be called after a LinearLayoutManager is set, because it casts and keeps the
 * current layout manager. Each call to setup adds another scroll listener, and that listener holds
 * the paging state.
 */
package com.garnelor.breakdownservicedriverapp.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EndlessRecyclerView extends RecyclerView
{
    private OnLoadMoreListener listener;

    public EndlessRecyclerView(Context context) {
        super(context);
    }

    public EndlessRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndlessRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setup(final OnLoadMoreListener onLoadMoreListener){
        this.listener = onLoadMoreListener;
        this.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) this.getLayoutManager();

        this.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            // The item count at which the last load was seen to finish. A load only counts as
            // finished once the total grows past this value, so a load that adds nothing leaves
            // loading true and stops further requests.
            private int previousTotal = 0;
            private boolean loading = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                if (loading)
                {
                    if (totalItemCount > previousTotal)
                    {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                if (firstVisibleItemPosition != -1)
                {
                    // A load is requested when at most 5 items lie past the visible ones: with 20
                    // items, 8 visible and the first at 7, 20 - 8 = 12 is not greater than 12, so
                    // a load starts; with the first at 6, 12 > 11 and nothing happens.
                    if (!loading && !(totalItemCount - visibleItemCount > firstVisibleItemPosition + 5))
                    {
                        listener.onLoadMore();
                        loading = true;
                    }
                }
                else if (!loading)
                {
                    // With no visible item, such as an empty list, a load is requested unless one
                    // is pending.
                    listener.onLoadMore();
                    loading = true;
                }
            }
        });
    }

    public interface OnLoadMoreListener{
        void onLoadMore();
    }
}
