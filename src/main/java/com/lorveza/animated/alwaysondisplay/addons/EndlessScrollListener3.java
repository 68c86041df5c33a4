/*
 * Pages a linear RecyclerView by asking the subclass for more items as its end comes into view.
 * The static AppSettings.endlessLoading3 flag lets through one request and then blocks the rest
 * until the flag is false again.
 */
package com.lorveza.animated.alwaysondisplay.addons;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lorveza.animated.alwaysondisplay.AppSettings;

public abstract class EndlessScrollListener3 extends RecyclerView.OnScrollListener {
    protected int visibleThreshold = 1;

    int firstVisibleItem, visibleItemCount, totalItemCount, lastVisibleItem;
    private int currentPage = 1;

    private LinearLayoutManager layoutManager;

    public EndlessScrollListener3(LinearLayoutManager layoutManager) {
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

        if (!AppSettings.endlessLoading3) {
            if(totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                // currentPage starts at 1 and is raised before the call, so the first request is
                // for page 2. Each instance counts pages on its own, while the flag is shared.
                currentPage++;
                onLoadMore(currentPage);
                AppSettings.endlessLoading3 = true;
            }
        }
    }
}
