/*
 * Asks a subclass to load the next page when a linear RecyclerView scrolls near its end. The
 * static AppSettings.endlessLoading1 flag, shared by every instance of this class, blocks further
 * requests once one is made, until the flag is false again.
 */
package com.lorveza.animated.alwaysondisplay.addons;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lorveza.animated.alwaysondisplay.AppSettings;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    protected int visibleThreshold = 1;

    int firstVisibleItem, visibleItemCount, totalItemCount, lastVisibleItem;
    private int currentPage = 1;

    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        lastVisibleItem = layoutManager.findLastVisibleItemPosition();

        if (!AppSettings.endlessLoading1) {
            // With 20 items and threshold 1, last visible position 19 gives 20 <= 20 and requests
            // page 2. An empty list also fires, because its last position is -1 and 0 <= 0.
            if(totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                currentPage++;
                onLoadMore(currentPage);
                AppSettings.endlessLoading1 = true;
            }
        }
    }
}
