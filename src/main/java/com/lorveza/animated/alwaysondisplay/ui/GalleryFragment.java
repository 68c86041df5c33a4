/*
 * Shows database items in a two-column grid, read eight rows at a time, with endless scrolling and
 * a search box that switches the grid to matching rows. onCreateView wires the grid, spacing, span
 * lookup and scroll listener, then posts the first load and the search setup. loadInitialItems and
 * searchItems reset offset to 0, store a new database helper in the static field and fill the
 * first page. loadMoreItems and loadMoreSearchItems raise offset by 8 and query through that same
 * field, so a reset must run first. A full page ends the list with a DefaultItem marker, which the
 * next load removes before appending.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.AppSettings;
import com.lorveza.animated.alwaysondisplay.adapter.OwnItemsAdapter;
import com.lorveza.animated.alwaysondisplay.addons.EndlessScrollListener4;
import com.lorveza.animated.alwaysondisplay.addons.GridSpacingItemDecoration;
import com.lorveza.animated.alwaysondisplay.addons.ToastHelper;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.model.BaseItem;
import com.lorveza.animated.alwaysondisplay.model.CountedItem;
import com.lorveza.animated.alwaysondisplay.model.DefaultItem;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment {
    /**
     * Row offset of the current page; the first-page loads reset it to 0 and each further query
     * raises it by 8 first.
     */
    private int offset;
    public GridLayoutManager layoutManager;
    public String offsetText;
    /**
     * Column count given to the spacing decoration; it must match the 2 passed to the
     * GridLayoutManager and the full-width span in the lookup, or spacing and layout disagree.
     */
    public static int spanCount = 2;
    public static int itemSpacing = 20;
    public static boolean includeEdge = true;
    public Context context;
    public EditText searchEdit;
    public ProgressBar progressBar;
    public RelativeLayout sub01Container;
    /**
     * True while the last page came back full, so another page may exist; the scroll listener
     * checks it before loading. Every load method keeps it opposite to
     * AppSettings.endlessLoading4.
     */
    public boolean hasMore = false;
    /**
     * Chooses which query the scroll listener pages through: true after a non-blank search, false
     * after a return to the full list.
     */
    public boolean searching;
    public Handler handler;
    /**
     * Last submitted search text, reused by loadMoreSearchItems for later pages.
     */
    public String searchQuery;
    private OwnItemsAdapter adapter;
    private RecyclerView recyclerView;
    private RelativeLayout progressContainer;
    /**
     * Backing list handed to the adapter in onCreateView; the load methods add to and remove from
     * it directly, then notify the adapter of the changed positions.
     */
    private List<BaseItem> items = new ArrayList<>();
    /**
     * Static helper replaced by loadInitialItems and searchItems; the load-more methods reuse
     * whichever instance was stored last.
     */
    private static AnimationDatabaseHelper database;

    /**
     * Shows the loading overlay only if it is hidden; the null check covers calls made while
     * progressContainer is unset.
     */
    private void showProgress() {
        if (progressContainer != null) {
            if (progressContainer.getVisibility() == View.GONE) {
                progressContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Counterpart of showProgress, called once a first page has been read.
     */
    private void hideProgress() {
        if (progressContainer != null) {
            if (progressContainer.getVisibility() == View.VISIBLE) {
                progressContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater viewInflater, ViewGroup viewGroup, Bundle savedViewState) {
        context = getContext();
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View rootView = viewInflater.inflate(com.lorveza.animated.alwaysondisplay.R.layout.fragment_gallery_sub01, viewGroup, false);
        handler = new Handler();
        progressBar = rootView.findViewById(com.lorveza.animated.alwaysondisplay.R.id.progressBar);
        progressBar.setIndeterminate(true);
        // SRC_IN tints the spinner's shape black while keeping its transparency.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);
        recyclerView = rootView.findViewById(com.lorveza.animated.alwaysondisplay.R.id.recycler_own);
        hasMore = false;
        sub01Container = rootView.findViewById(com.lorveza.animated.alwaysondisplay.R.id.sub01_container);
        layoutManager = new GridLayoutManager(context, 2);
        progressContainer = rootView.findViewById(com.lorveza.animated.alwaysondisplay.R.id.ll_pb);
        // Starts hidden; the posted first load shows it and the load itself hides it again.
        progressContainer.setVisibility(View.GONE);
        searchEdit = rootView.findViewById(com.lorveza.animated.alwaysondisplay.R.id.g1_search_edit);
        searching = false;
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, itemSpacing, includeEdge));
        // The lookup reads the adapter field, which is assigned further down, before the recycler
        // view is laid out.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 0 takes one column, view type 1 spans both
                int spanSize;
                switch (adapter.getItemViewType(position)) {
                    case 0:
                        spanSize = 1;
                        break;
                    case 1:
                        spanSize = 2;
                        break;
                    default:
                        spanSize = -1;
                        break;
                }
                return spanSize;
            }
        });
        recyclerView.setHasFixedSize(true);
        // Fires as the user nears the end of the grid. The load runs 500 ms later and only if
        // hasMore still holds then, so a page that ended the list in the meantime stops further
        // loads.
        recyclerView.addOnScrollListener(new EndlessScrollListener4(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (hasMore) {
                            if (searching) {
                                loadMoreSearchItems();
                            } else {
                                loadMoreItems();
                            }
                        }
                    }
                }, 500);
            }
        });
        adapter = new OwnItemsAdapter(items, context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Posted so the first query runs after onCreateView has returned; the search listener is
        // attached only after that first load.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showProgress();
                loadInitialItems();
                setupSearch();

            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests are paused in onStop; resuming them here as well as in onResume restarts image
        // loading after returning from another activity.
        if (Glide.with(context).isPaused()) {
            Glide.with(context).resumeRequests();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
    }

    /**
     * Resets to the unfiltered list and reads rows 0–7. With 8 rows the list gets 8 items plus a
     * DefaultItem marker, and hasMore becomes true. With 3 rows it holds 3 items and paging stops.
     * With none, a toast reports that there is nothing to show.
     */
    public void loadInitialItems() {
        offset = 0;
        adapter.clearItems();
        database = new AnimationDatabaseHelper(context);
        Cursor initialPage = database.getProductsPage("0", "8");
        if (initialPage.getCount() > 0) {
            while (initialPage.moveToNext()) {
                CountedItem countedItem = new CountedItem();
                // Column 0 holds the id as text and is parsed to an int; column 2 is the label.
                countedItem.setId(Integer.valueOf(initialPage.getString(0)));
                countedItem.setLabel(initialPage.getString(2));
                items.add(countedItem);
            }
        }
        initialPage.close();
        database.close();
        hideProgress();
        // Fewer than eight rows means the end was reached within this first page.
        if (initialPage.getCount() < 8) {
            if (initialPage.getCount() > 0) {
                adapter.notifyDataSetChanged();
            } else {
                ToastHelper.info(context, getResources().getString(com.lorveza.animated.alwaysondisplay.R.string.list_updatelist_noitem)).show();
            }
            AppSettings.endlessLoading4 = true;
            hasMore = false;
        } else {
            hasMore = true;
            AppSettings.endlessLoading4 = false;
            items.add(new DefaultItem());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends the next unfiltered page. After the first page the list holds 8 items plus the
     * marker, and offset becomes 8. A result of 5 rows removes the marker (8 left), adds 5 to
     * reach 13, reports 5 inserted from position 8 and ends paging. A result of 8 rows reaches 16,
     * gets a new marker at 16 and reports 9 inserted from position 8. An empty result drops the
     * marker and stops paging.
     */
    public void loadMoreItems() {
        offset += 8;
        offsetText = String.valueOf(offset);
        Cursor cursor = database.getProductsPage(offsetText, "8");
        if (cursor.getCount() > 0) {
            // The trailing element is the DefaultItem marker left by the previous full page; it
            // goes before new rows are placed after the real items.
            if (items.size() > 1) {
                items.remove(items.size() - 1);
                adapter.notifyItemRemoved(items.size());
            }
            while (cursor.moveToNext()) {
                CountedItem countedItem = new CountedItem();
                countedItem.setId(Integer.valueOf(cursor.getString(0)));
                countedItem.setLabel(cursor.getString(2));
                items.add(countedItem);
            }
            // Exact range notifications keep existing cells in place instead of rebinding the
            // whole grid.
            if (cursor.getCount() < 8 && cursor.getCount() > 0) {
                adapter.notifyItemRangeInserted(items.size() - cursor.getCount(), cursor.getCount());
                hasMore = false;
                AppSettings.endlessLoading4 = true;
            } else {
                if (cursor.getCount() >= 8) {
                    items.add(new DefaultItem());
                    // The range starts after the old items and counts the new rows plus the new
                    // marker.
                    adapter.notifyItemRangeInserted(items.size() - cursor.getCount() - 1, cursor.getCount() + 1);
                    hasMore = true;
                    AppSettings.endlessLoading4 = false;
                } else {
                    adapter.notifyItemRemoved(items.size() - 1);
                    hasMore = false;
                    AppSettings.endlessLoading4 = true;
                }
            }
        } else {
            // No further rows: the marker is dropped and paging stops.
            if (items.size() > 1) {
                items.remove(items.size() - 1);
            }
            adapter.notifyItemRemoved(items.size());
            hasMore = false;
            AppSettings.endlessLoading4 = true;
        }
        cursor.close();
        database.close();
    }

    /**
     * Same paging as loadMoreItems, but over searchProductsByName with the stored searchQuery and
     * the offset that searchItems reset.
     */
    public void loadMoreSearchItems() {
        offset += 8;
        offsetText = String.valueOf(offset);
        Cursor cursor = database.searchProductsByName(searchQuery, offsetText, "8");
        if (cursor.getCount() > 0) {
            // Drops the marker left by the previous full page of results.
            if (items.size() > 0) {
                items.remove(items.size() - 1);
                adapter.notifyItemRemoved(items.size());
            }
            while (cursor.moveToNext()) {
                CountedItem countedItem = new CountedItem();
                countedItem.setId(Integer.valueOf(cursor.getString(0)));
                countedItem.setLabel(cursor.getString(2));
                if (items!=null) {
                    items.add(countedItem);
                }
            }
            if (cursor.getCount() < 8 && cursor.getCount() > 0) {
                adapter.notifyItemRangeInserted(items.size() - cursor.getCount(), cursor.getCount());
                hasMore = false;
                AppSettings.endlessLoading4 = true;
            } else {
                if (cursor.getCount() >= 8) {
                    items.add(new DefaultItem());
                    adapter.notifyItemRangeInserted(items.size() - cursor.getCount() - 1, cursor.getCount() + 1);
                    hasMore = true;
                    AppSettings.endlessLoading4 = false;
                } else {
                    adapter.notifyItemRemoved(items.size() - 1);
                    hasMore = false;
                    AppSettings.endlessLoading4 = true;
                }
            }
        } else {
            if (items.size() > 1) {
                items.remove(items.size() - 1);
            }
            adapter.notifyItemRemoved(items.size());
            hasMore = false;
            AppSettings.endlessLoading4 = true;
        }
        cursor.close();
        database.close();
    }

    /**
     * Reacts only to the keyboard's search action and returns true for it, so other actions keep
     * their default handling.
     */
    public void setupSearch() {
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Focus is cleared and the keyboard hidden before querying, so the grid is in
                    // view for the results.
                    searchEdit.clearFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    String text = v.getText().toString();
                    // Empty text or a single space returns to the full list; anything else,
                    // including longer whitespace, is searched as typed.
                    if (!text.equals("") && !text.equals(" ")) {
                        searching = true;
                        searchItems(v.getText().toString());
                    } else {
                        searching = false;
                        loadInitialItems();
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Starts a search from the first page: stores the query for later pages, resets offset, reads
     * matching rows 0–7 and applies the same eight-row rule as loadInitialItems.
     */
    public void searchItems(String query) {
        searchQuery = query;
        offset = 0;
        adapter.clearItems();
        database = new AnimationDatabaseHelper(context);
        Cursor cursor = database.searchProductsByName(query, "0", "8");
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                CountedItem countedItem = new CountedItem();
                countedItem.setId(Integer.valueOf(cursor.getString(0)));
                countedItem.setLabel(cursor.getString(2));
                items.add(countedItem);
            }
        }
        cursor.close();
        database.close();
        hideProgress();
        // Under eight matches there is no further page; zero matches shows the no-items toast.
        if (cursor.getCount() < 8) {
            if (cursor.getCount() > 0) {
                adapter.notifyDataSetChanged();
            } else {
                ToastHelper.info(context, getResources().getString(com.lorveza.animated.alwaysondisplay.R.string.list_updatelist_noitem)).show();
            }
            AppSettings.endlessLoading4 = true;
            hasMore = false;
        } else {
            hasMore = true;
            AppSettings.endlessLoading4 = false;
            items.add(new DefaultItem());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerView!=null) {
            recyclerView.removeCallbacks(null);
            recyclerView.getRecycledViewPool().clear();
        }
        if (handler!=null) {
            // Drops any delayed load-more posted by the scroll listener, so it cannot run after
            // the fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        adapter.clearItems();
        adapter.clearCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Glide.with(context).isPaused()) {
            Glide.with(context).resumeRequests();
        }
        // A reloadFlag of 1 forces a fresh unfiltered list and leaves search mode; resetting it to
        // 0 makes the reload happen once per request.
        if (AppSettings.reloadFlag == 1) {
            searching = false;
            loadInitialItems();
            // Reattaching the adapter makes the grid rebind from the refreshed list.
            recyclerView.setAdapter(adapter);
            AppSettings.reloadFlag = 0;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees Glide's memory cache and bitmap pool while the fragment is stopped and pauses
        // requests until onResume or onActivityResult resumes them; the gc call is only a request
        // to the runtime.
        Glide.get(context).clearMemory();
        Glide.get(context).getBitmapPool().clearMemory();
        Glide.with(context).pauseRequests();
        Runtime.getRuntime().gc();
    }

}
