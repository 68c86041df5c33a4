/*
 * Shows a paged two-column product grid loaded over HTTP. Each load has two stages:
 * ProductFetchTask POSTs a fixed body to apiUrl off the main thread and keeps one string field of
 * the reply in searchToken, then requestProducts issues a Volley GET on currentUrl with
 * searchToken in a header and appends the results to items. Spinners, the search box and the
 * refresh button only choose currentUrl and call loadProducts. Scrolling near the end calls
 * loadMore for the next page of six. Network, server and 400 failures each show their own overlay
 * layout, and onDestroy cancels pending requests and posted runnables.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.lorveza.animated.alwaysondisplay.AppSettings;
import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.adapter.AppGuard;
import com.lorveza.animated.alwaysondisplay.adapter.ProductAdapter;
import com.lorveza.animated.alwaysondisplay.addons.EndlessScrollListener5;
import com.lorveza.animated.alwaysondisplay.addons.GridSpacingItemDecoration;
import com.lorveza.animated.alwaysondisplay.addons.ToastHelper;
import com.lorveza.animated.alwaysondisplay.model.BaseEntry;
import com.lorveza.animated.alwaysondisplay.model.DefaultEntry;
import com.lorveza.animated.alwaysondisplay.model.PngEntry;
import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductGalleryFragment extends Fragment {
    /**
     * Grid geometry handed to GridSpacingItemDecoration. spanCount must agree with the span count
     * of 2 given to the GridLayoutManager, because the span lookup returns 2 for full-width rows.
     */
    public static int spanCount = 2;
    public static int itemSpacing = 20;
    public static boolean includeEdge = true;
    /**
     * Set to null in onDetach. Nothing shown here assigns it.
     */
    public GallerySubFragment.GalleryListener hostListener;
    /**
     * Replaced by a new task on every loadProducts call, because an AsyncTask instance can be
     * executed only once. onDestroy cancels whichever task is current.
     */
    public ProductFetchTask fetchTask;
    public ConnectivityManager connectivityManager;
    public Exception lastException;
    public CoordinatorLayout snackbarParent;
    public RecyclerView recyclerView;
    public RelativeLayout containerLayout;
    /**
     * Last page URL built by loadMore: currentUrl, one guard piece, then the decimal offset.
     */
    public String pageUrl;
    public String offsetText;
    /**
     * Written on the background thread in fetchResponseValue and always disconnected in its
     * finally block. It is kept as a field so the finally block can reach it.
     */
    public HttpsURLConnection connection;
    /**
     * Set when a loadMore request fails after removing the trailing row. The next loadMore then
     * adds a placeholder row first, so the success handler has a row to drop again.
     */
    public boolean loadMorePending;
    public ProgressBar progressBar;
    /**
     * 0 when the first entry of the shoes array is selected and 1 for the second. Only the spinner
     * listeners write it.
     */
    public int shoeIndex = 0;
    public GridLayoutManager layoutManager;
    /**
     * True only after a response of six or more entries, which is when a trailing DefaultEntry row
     * is also present. The endless-scroll callback checks it before calling loadMore.
     */
    public boolean hasMorePages = false;
    /**
     * Labels of the first two entries of R.array.shoes. The spinner listeners compare the selected
     * item to them to choose between shoeUrl and productUrl (or their category variants).
     */
    String firstShoeType;
    String secondShoeType;
    /**
     * Backing list shared with productAdapter. Both request handlers append to it, and loadMore
     * removes and adds its trailing placeholder row.
     */
    private List<BaseEntry> items = new ArrayList<>();
    /**
     * Separate queues for first-page and next-page requests, so cancelling one kind of request
     * leaves the other running. Both are rebuilt before each request of their kind.
     */
    private RequestQueue listQueue;
    private JsonArrayRequest listRequest;
    private RequestQueue loadMoreQueue;
    private JsonArrayRequest loadMoreRequest;
    private Context appContext;
    /**
     * The URL the next load will GET. It starts empty, and the refresh button defaults it to
     * shoeUrl while it is still empty.
     */
    private String currentUrl = "";
    private boolean hasRequestError;
    /**
     * Item offset of the last page requested. requestProducts resets it to 0 and loadMore adds 6
     * before each request, so the pages asked for are 6, 12, 18 and so on.
     */
    private int offset = 0;
    private Handler handler;
    private Spinner shoeSpinner;
    private Spinner categorySpinner;
    private RelativeLayout networkErrorLayout;
    private RelativeLayout unauthorizedLayout;
    private RelativeLayout serverErrorLayout;
    private RelativeLayout loadingLayout;
    /**
     * Set by onPause and cleared once data is loaded again. setUserVisibleHint reloads only when
     * it is true.
     */
    private boolean pausedWhileVisible = false;
    /**
     * True from view creation until the category spinner first reports a selection. While true,
     * the shoe spinner loads only if dataLoaded is already set.
     */
    private boolean initialLoad;
    /**
     * Gates reloads from the spinner listeners. It is set by refreshNetworkState and
     * setUserVisibleHint, and cleared when the device is offline or refresh is pressed.
     */
    private boolean dataLoaded = false;
    private NetworkInfo networkInfo;
    private ProductAdapter productAdapter;
    private Button refreshButton;
    private Button updateButton;
    private Button serverRetryButton;
    /**
     * -1 means no category filter. Otherwise it is the number appended to the category URLs, from
     * 2 to 10.
     */
    private int selectedCategory;
    private EditText searchEdit;
    /**
     * Parsed from the search text when it is an integer, otherwise 66. It and searchLimit + 1 are
     * both placed in the search URL.
     */
    private int searchLimit = 66;
    /**
     * String read from the POST reply, then sent as part of a header on every GET. onPreExecute
     * nulls it before each fetch.
     */
    private String searchToken = null;
    /**
     * Kept across calls: when a POST answers with a code other than 200, fetchResponseValue
     * returns whatever an earlier successful call stored here.
     */
    private String responseValue = null;
    private AppGuard guard;
    private String apiUrl;
    private String requestBody;
    private String shoeUrl;
    private String productUrl;
    private String shoeCategoryUrl;
    private String productCategoryUrl;
    private String searchUrlStart;
    private String searchUrlMiddle;
    private String searchUrlQuery;
    private String searchUrlPageSize;
    private String searchUrlEnd;
    private String searchUrl;
    /**
     * Status code of the last POST. It starts at 200 so the result handler's error branches stay
     * off until a real code has been read.
     */
    private int responseCode;

    /**
     * Replaces the process-wide default socket factory for every HttpsURLConnection opened
     * afterwards, using an SSLContext built with the default key and trust managers.
     * fetchResponseValue calls it only on API level 21 and below, and any exception is only
     * logged, leaving the previous factory in place.
     */
    @SuppressLint("TrulyRandom")
    public static void setupSsl() {
        try {
            // Install a socket factory backed by the platform's default trust managers
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            Log.d("com.lorveza", e.toString());
        }
    }

    /**
     * The null checks cover calls made before onCreateView has inflated the layout. Visibility is
     * changed only when it differs from the target state.
     */
    private void showLoading() {
        if (loadingLayout != null) {
            if (loadingLayout.getVisibility() == View.GONE) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideLoading() {
        if (loadingLayout != null) {
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds every URL and request piece, both Volley queues and the grid, then wires the spinners
     * and search only when a network is connected at that moment. When no network is connected, it
     * shows the network overlay and hides both spinners, so nothing loads until refresh is
     * pressed.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        appContext = getContext();
        // Lets the main thread do disk and network work without StrictMode penalties for the rest
        // of the process.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        guard = new AppGuard();

        // The endpoint and body for the POST in fetchResponseValue. Like the URLs below, they are
        // assembled once per view creation from guard.decryptOrFail pieces, and later methods read
        // only these fields.
        apiUrl = guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("");
        requestBody = guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("");

        // Base URLs for the two shoe-spinner choices, with and without a category. The category
        // variants get selectedCategory appended as a decimal number.
        shoeUrl = guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("");
        productUrl = guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("");
        shoeCategoryUrl = guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("");
        productCategoryUrl = guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("");

        // The five fixed pieces that setupSearch places around the typed text and the two limit
        // numbers. The literal parentheses wrap the query and limit part.
        searchUrlStart = guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("");
        searchUrlMiddle = guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("");
        searchUrlQuery = guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("") + "(" + guard.decryptOrFail("") + guard.decryptOrFail("");
        searchUrlPageSize = guard.decryptOrFail("") + guard.decryptOrFail("") + guard.decryptOrFail("");
        searchUrlEnd = ")" + guard.decryptOrFail("");

        // Created on the main thread, so every runnable posted to it runs on the UI thread.
        handler = new Handler();
        responseCode = 200;
        // The initial queues. requestProducts and loadMore stop and replace them before each
        // request.
        listQueue = Volley.newRequestQueue(appContext);
        loadMoreQueue = Volley.newRequestQueue(appContext);
        fetchTask = new ProductFetchTask();
        initialLoad = true;
        hasMorePages = false;
        // The view lookups below must all find their ids in this layout, because their results are
        // used without null checks.
        View inflate = layoutInflater.inflate(R.layout.fragment_gallery_sub03, viewGroup, false);
        snackbarParent = (CoordinatorLayout) inflate.findViewById(R.id.g3_coordinator);
        loadMorePending = false;
        networkErrorLayout = (RelativeLayout) inflate.findViewById(R.id.rl_network_state);
        networkErrorLayout.setVisibility(View.GONE);
        unauthorizedLayout = (RelativeLayout) inflate.findViewById(R.id.rl_401_state);
        unauthorizedLayout.setVisibility(View.GONE);
        serverErrorLayout = (RelativeLayout) inflate.findViewById(R.id.rl_server_state);
        serverErrorLayout.setVisibility(View.GONE);
        loadingLayout = (RelativeLayout) inflate.findViewById(R.id.ll_pb);
        loadingLayout.setVisibility(View.GONE);
        searchEdit = (EditText) inflate.findViewById(R.id.g3_search_edit);
        refreshButton = (Button) inflate.findViewById(R.id.btn_fragment3_refresh);
        updateButton = (Button) inflate.findViewById(R.id.btn_fragment3_Update);
        serverRetryButton = (Button) inflate.findViewById(R.id.btn_fragment3_server);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // networkInfo stays null if the service is missing, which takes the offline branch further
        // down.
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        shoeSpinner = (Spinner) inflate.findViewById(R.id.sp_json);
        categorySpinner = (Spinner) inflate.findViewById(R.id.sp_json_cat);
        progressBar = (ProgressBar) inflate.findViewById(R.id.progressBar);
        productAdapter = new ProductAdapter(appContext, items);
        containerLayout = (RelativeLayout) inflate.findViewById(R.id.sub03_container);
        recyclerView = (RecyclerView) inflate.findViewById(R.id.recycler_view);
        progressBar.setIndeterminate(true);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);
        // Two columns. The span lookup gives view type 0 one column and view type 1 the whole row.
        layoutManager = new GridLayoutManager(appContext, 2);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, itemSpacing, includeEdge));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                switch (productAdapter.getItemViewType(i)) {
                    case 0:
                        return 1;
                    case 1:
                        return 2;
                    default:
                        return -1;
                }
            }
        });
        recyclerView.setHasFixedSize(true);
        // The 1500 ms delay runs before hasMorePages is checked, so a first-page load that
        // finishes in that window still decides whether loadMore runs.
        recyclerView.addOnScrollListener(new EndlessScrollListener5(layoutManager) {
            @Override
            public void onLoadMore(int i) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (hasMorePages) {
                            loadMore();
                        }
                    }
                }, 1500);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The adapters, listeners and search are installed only when online. Otherwise refresh
        // installs them later from onResume.
        if (networkInfo != null && networkInfo.isConnected()) {
            setupSearch();
            // Both dropdowns tint the row's text to #C02942 on a view from getView with the same
            // convert view, then return the dropdown row built from it.
            ArrayAdapter<String> shoeAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.shoes)) {
                @Override
                public View getDropDownView(int i, View view, ViewGroup viewGroup) {
                    ((TextView) super.getView(i, view, viewGroup).findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#C02942"));
                    return super.getDropDownView(i, view, viewGroup);
                }

                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    return super.getView(i, view, viewGroup);
                }
            };
            ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.productcat)) {
                @Override
                public View getDropDownView(int i, View view, ViewGroup viewGroup) {
                    ((TextView) super.getView(i, view, viewGroup).findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#C02942"));
                    return super.getDropDownView(i, view, viewGroup);
                }
            };
            shoeSpinner.setAdapter(shoeAdapter);
            categorySpinner.setAdapter(categoryAdapter);
            // Reset to no category, matching the category spinner's first entry before it reports
            // a selection.
            selectedCategory = -1;
            // The array needs at least two entries for these reads.
            String[] shoeArray = getResources().getStringArray(R.array.shoes);
            firstShoeType = shoeArray[0];
            secondShoeType = shoeArray[1];
            // Setting a new adapter also triggers this callback. Each branch first stores the
            // matching URL in currentUrl, so a later load or refresh uses the current choice even
            // when no load starts here.
            shoeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                    AppSettings.endlessLoading5 = true;
                    // Child 0 is the view showing the selected item. It is null before the spinner
                    // is laid out, so the tint is skipped then.
                    final TextView selectedText = (TextView) adapterView.getChildAt(0);
                    if (selectedText != null) {
                        selectedText.setTextColor(Color.parseColor("#C02942"));
                    }
                    // While the first selection is in progress, only a later selection with
                    // dataLoaded already set loads at once.
                    if (initialLoad) {
                        if (shoeSpinner.getSelectedItem().equals(firstShoeType)) {
                            currentUrl = shoeUrl;
                            if (dataLoaded) {
                                loadProducts();
                            }
                            shoeIndex = 0;
                        } else if (shoeSpinner.getSelectedItem().equals(secondShoeType)) {
                            currentUrl = productUrl;
                            if (dataLoaded) {
                                loadProducts();
                            }
                            shoeIndex = 1;
                        }
                    } else if (selectedCategory == -1) {
                        if (shoeSpinner.getSelectedItem().equals(firstShoeType)) {
                            currentUrl = shoeUrl;
                            // The nested posts run loadProducts two main-looper passes later,
                            // outside this selection callback.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadProducts();
                                        }
                                    });
                                }
                            });
                            shoeIndex = 0;
                        } else if (shoeSpinner.getSelectedItem().equals(secondShoeType)) {
                            currentUrl = productUrl;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadProducts();
                                        }
                                    });
                                }
                            });
                            shoeIndex = 1;
                        }
                    } else if (shoeSpinner.getSelectedItem().equals(firstShoeType)) {
                        currentUrl = shoeCategoryUrl + String.valueOf(selectedCategory);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadProducts();
                            }
                        });
                    } else if (shoeSpinner.getSelectedItem().equals(secondShoeType)) {
                        currentUrl = productCategoryUrl + String.valueOf(selectedCategory);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadProducts();
                            }
                        });
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // R.array.productcat needs at least ten entries for these reads.
            final String[] productcatArray = getResources().getStringArray(R.array.productcat);
            final String category0 = productcatArray[0];
            final String category1 = productcatArray[1];
            final String category2 = productcatArray[2];
            final String category3 = productcatArray[3];
            final String category4 = productcatArray[4];
            final String category5 = productcatArray[5];
            final String category6 = productcatArray[6];
            final String category7 = productcatArray[7];
            final String category8 = productcatArray[8];
            final String category9 = productcatArray[9];
            // Maps the selected label to a category number, then chooses the URL from both
            // spinners in the same way as the shoe listener.
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                    AppSettings.endlessLoading5 = true;
                    final TextView selectedText = (TextView) adapterView.getChildAt(0);
                    if (selectedText != null) {
                        selectedText.setTextColor(Color.parseColor("#C02942"));
                    }
                    // Entry 0 means no filter (-1), and entries 1 to 9 map to 2 to 10. Example:
                    // the fourth label, category3, gives 4. An unmatched label also gives -1.
                    if (categorySpinner.getSelectedItem().equals(category0)) {
                        selectedCategory = -1;
                    } else if (categorySpinner.getSelectedItem().equals(category1)) {
                        selectedCategory = 2;
                    } else if (categorySpinner.getSelectedItem().equals(category2)) {
                        selectedCategory = 3;
                    } else if (categorySpinner.getSelectedItem().equals(category3)) {
                        selectedCategory = 4;
                    } else if (categorySpinner.getSelectedItem().equals(category4)) {
                        selectedCategory = 5;
                    } else if (categorySpinner.getSelectedItem().equals(category5)) {
                        selectedCategory = 6;
                    } else if (categorySpinner.getSelectedItem().equals(category6)) {
                        selectedCategory = 7;
                    } else if (categorySpinner.getSelectedItem().equals(category7)) {
                        selectedCategory = 8;
                    } else if (categorySpinner.getSelectedItem().equals(category8)) {
                        selectedCategory = 9;
                    } else if (categorySpinner.getSelectedItem().equals(category9)) {
                        selectedCategory = 10;
                    } else {
                        selectedCategory = -1;
                    }
                    // Without a filter, a reload waits for dataLoaded; with a filter, a reload is
                    // always posted.
                    if (selectedCategory == -1) {
                        if (shoeSpinner.getSelectedItem().equals(firstShoeType)) {
                            currentUrl = shoeUrl;
                            if (dataLoaded) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadProducts();
                                    }
                                });
                            }
                            shoeIndex = 0;
                        } else if (shoeSpinner.getSelectedItem().equals(secondShoeType)) {
                            currentUrl = productUrl;
                            if (dataLoaded) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadProducts();
                                    }
                                });
                            }
                            shoeIndex = 1;
                        }
                    } else if (shoeSpinner.getSelectedItem().equals(firstShoeType)) {
                        currentUrl = shoeCategoryUrl + String.valueOf(selectedCategory);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadProducts();
                            }
                        });
                    } else if (shoeSpinner.getSelectedItem().equals(secondShoeType)) {
                        currentUrl = productCategoryUrl + String.valueOf(selectedCategory);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadProducts();
                            }
                        });
                    }
                    // Ends the initial phase. From now on the shoe listener also reloads when it
                    // fires.
                    initialLoad = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            recyclerView.setAdapter(productAdapter);
        } else {
            hideLoading();
            networkErrorLayout.setVisibility(View.VISIBLE);
            shoeSpinner.setVisibility(View.GONE);
            categorySpinner.setVisibility(View.GONE);
        }
        return inflate;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Shows the spinners and marks data as loaded when a network is connected; it does not fetch
     * anything itself. When offline, it clears the grid and shows the network overlay, like
     * loadProducts.
     */
    public void refreshNetworkState() {
        networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            hideLoading();
            productAdapter.clearItems();
            productAdapter.notifyDataSetChanged();
            networkErrorLayout.setVisibility(View.VISIBLE);
            shoeSpinner.setVisibility(View.GONE);
            categorySpinner.setVisibility(View.GONE);
            dataLoaded = false;
            return;
        }
        pausedWhileVisible = false;
        dataLoaded = true;
        shoeSpinner.setVisibility(View.VISIBLE);
        categorySpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Entry point for every full reload. It checks connectivity on the main thread, then starts a
     * fresh ProductFetchTask, whose result step calls requestProducts with whatever currentUrl
     * holds when that step runs.
     */
    public void loadProducts() {
        networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            hideLoading();
            productAdapter.clearItems();
            productAdapter.notifyDataSetChanged();
            networkErrorLayout.setVisibility(View.VISIBLE);
            shoeSpinner.setVisibility(View.GONE);
            categorySpinner.setVisibility(View.GONE);
            dataLoaded = false;
            return;
        }
        shoeSpinner.setVisibility(View.VISIBLE);
        categorySpinner.setVisibility(View.VISIBLE);
        networkErrorLayout.setVisibility(View.GONE);
        fetchTask = new ProductFetchTask();
        fetchTask.execute();
    }

    /**
     * Runs on the task's background thread. It POSTs requestBody, records the status code, and on
     * 200 reads one string field from the JSON object reply.
     */
    public String fetchResponseValue() {
        // Cleared at the start of each attempt. The result handler sets it again for 400 or any
        // other code that is not 200, which blocks the product GET.
        hasRequestError = false;
        try {
            // Applies the socket factory from setupSsl before the connection is opened, so this
            // connection uses it.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                setupSsl();
            }
            URL url = new URL(apiUrl);
            connection = (HttpsURLConnection) url.openConnection();
            // Both the connect and read timeouts are 15000 ms. A timeout throws, is caught below,
            // and is reported through lastException.
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty(guard.decryptOrFail(""), guard.decryptOrFail(""));
            connection.setRequestProperty("Accept", guard.decryptOrFail(""));
            connection.setRequestMethod(guard.decryptOrFail(""));
            // The body must be written before getResponseCode, which sends the request and reads
            // the status line.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(requestBody);
            writer.close();
            os.close();
            // Stored for the result handler, which compares it with 400 and 200.
            responseCode = connection.getResponseCode();
            if (connection.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder buffer = new StringBuilder();
                String line;
                // readLine drops line breaks, so the reply is parsed as one joined string. That is
                // harmless for JSON.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                JSONObject json = new JSONObject(buffer.toString());
                // getString throws if the field is missing, which lands in the catch and sets
                // lastException.
                responseValue = json.getString(guard.decryptOrFail(""));
            }
        } catch (Exception e) {
            Log.d("com.lorveza", e.toString());
            lastException = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return responseValue;
    }

    /**
     * Requests the next page of six at offset + 6 and merges it into the grid, replacing the
     * trailing placeholder row.
     */
    public void loadMore() {
        // A previous next-page request failed and removed the trailing row; a placeholder is
        // restored so the success handler's removal takes it rather than a real item.
        if (loadMorePending) {
            items.add(new DefaultEntry());
            productAdapter.notifyDataSetChanged();
        }
        // Example: after a first page, offset is 0, so this asks for offset 6; the next call asks
        // for 12.
        offset += 6;
        offsetText = String.valueOf(offset);
        pageUrl = currentUrl + guard.decryptOrFail("") + offsetText;
        if (appContext != null) {
            // Each page request runs on a fresh queue. Stopping the old one halts its dispatch
            // threads.
            loadMoreQueue.stop();
            loadMoreQueue = Volley.newRequestQueue(appContext);
            loadMoreRequest = new JsonArrayRequest(Request.Method.GET, pageUrl, null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // Drop the loading placeholder row
                    if (items.size() > 0) {
                        items.remove(items.size() - 1);
                        productAdapter.notifyItemRemoved(items.size());
                    }
                    // Entries are built with the same field mapping as requestProducts. A
                    // JSONException stops the loop, keeps the entries already added, and skips the
                    // state updates below.
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject object = response.getJSONObject(i);
                            PngEntry product = new PngEntry();
                            product.setId(object.getString(guard.decryptOrFail("")));
                            product.setTitle(object.getString(guard.decryptOrFail("")));
                            product.setImageUrl(object.getString(guard.decryptOrFail("")));
                            product.setFileSize(object.getString(guard.decryptOrFail("")));
                            product.setDescription(object.getString(guard.decryptOrFail("")));
                            product.setThumbnailUrl(object.getString(guard.decryptOrFail("")));
                            product.setRating(object.getString(guard.decryptOrFail("")));
                            product.setDate(object.getString(guard.decryptOrFail("")));
                            items.add(product);
                        }
                        // A successful reply means no failed placeholder is owed any more.
                        loadMorePending = false;
                        // A short page of 1 to 5 entries is the last one. Example: items go from 6
                        // to 10, and the insert range starts at 10 - 4 = 6 with a count of 4.
                        if (response.length() < 6 && response.length() > 0) {
                            productAdapter.notifyItemRangeInserted(items.size() - response.length(), response.length());
                            AppSettings.endlessLoading5 = true;
                            hasMorePages = false;
                        } else if (response.length() >= 6) {
                            items.add(new DefaultEntry());
                            productAdapter.notifyItemRangeInserted(items.size() - response.length() - 1, response.length() + 1);
                            hasMorePages = true;
                            AppSettings.endlessLoading5 = false;
                        } else {
                            AppSettings.endlessLoading5 = true;
                            hasMorePages = false;
                        }
                    } catch (JSONException e) {
                        Log.d("com.lorveza", e.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    VolleyLog.d("com.lorveza", "Error" + volleyError.getMessage());
                    Log.d("com.lorveza", volleyError.toString());
                    showLoadMoreError();
                    ToastHelper.error(appContext, getResources().getString(R.string.list_loadmore_error)).show();
                    if (items.size() > 0) {
                        items.remove(items.size() - 1);
                        productAdapter.notifyItemRemoved(items.size());
                        loadMorePending = true;
                    }
                }
            }) {
                // Sends a fixed header and another header whose value ends with searchToken, which
                // is null if the token fetch did not set it.
                @Override
                public Map<String, String> getHeaders() {
                    HashMap hashMap = new HashMap();
                    hashMap.put(guard.decryptOrFail(""), guard.decryptOrFail(""));
                    hashMap.put(guard.decryptOrFail(""), guard.decryptOrFail("") + searchToken);
                    return hashMap;
                }
            };
            loadMoreQueue.add(loadMoreRequest);
        }
        loadMoreRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
    }

    /**
     * Indefinite snackbar whose action repeats the failed page.
     */
    public void showLoadMoreError() {
        Snackbar snackbar = Snackbar.make(snackbarParent, getResources().getString(R.string.loadmore_snack_txt), Snackbar.LENGTH_INDEFINITE).setActionTextColor(getResources().getColor(R.color.snack_btn)).setAction(getResources().getString(R.string.loadmore_snack_btn), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undoes the step loadMore is about to add, so the same page is requested again.
                // Example: a failure at 12 sets offset to 6, and loadMore asks for 12 again.
                offset -= 6;
                loadMore();
            }
        });
        View snackbar_view = snackbar.getView();
        snackbar_view.setBackgroundColor(getResources().getColor(R.color.snack_bg));
        ((TextView) snackbar_view.findViewById(R.id.snackbar_text)).setTextColor(getResources().getColor(R.color.snack_txt));
        snackbar.show();
    }

    /**
     * Only the keyboard's search action starts a search; other editor actions are passed on by
     * returning false.
     */
    public void setupSearch() {
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                searchEdit.clearFocus();
                InputMethodManager inputManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                }
                // The same text is used both as the query and, when it parses as an integer, as
                // the limit. Example: "12" gives 12 and 13 in the URL, while "boots" gives 66 and
                // 67.
                String editTextValue = textView.getText().toString();
                try {
                    searchLimit = Integer.parseInt(editTextValue);
                } catch (NumberFormatException e) {
                    searchLimit = 66;
                }
                searchUrl = searchUrlStart + Uri.encode(editTextValue) + searchUrlMiddle + Uri.encode(editTextValue) + searchUrlQuery + searchLimit + searchUrlPageSize + (searchLimit + 1) + searchUrlEnd;
                // Uri.encode already escapes the typed text, so this replaces only spaces that
                // remain in the fixed pieces.
                searchUrl = searchUrl.replace(" ", "%20");
                currentUrl = searchUrl;
                // The search replaces currentUrl, so later pages and refreshes follow the search
                // until a spinner picks a URL again.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadProducts();
                    }
                });
                return true;
            }
        });
    }

    /**
     * Fetches the first page of url on a fresh queue after cancelling any earlier first-page
     * request, so a stale reply cannot append. It resets offset for loadMore.
     */
    public void requestProducts(String url) {
        if (listRequest != null) {
            listRequest.cancel();
        }
        if (listQueue != null) {
            listQueue.cancelAll(true);
            listQueue.stop();
        }
        offset = 0;
        listQueue = Volley.newRequestQueue(appContext);
        listRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                hideLoading();
                try {
                    // Each JSON object becomes a PngEntry whose eight fields are read by guard
                    // keys. getString throws if a key is missing, which ends the loop with earlier
                    // entries kept.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        PngEntry product = new PngEntry();
                        product.setId(object.getString(guard.decryptOrFail("")));
                        product.setTitle(object.getString(guard.decryptOrFail("")));
                        product.setImageUrl(object.getString(guard.decryptOrFail("")));
                        product.setFileSize(object.getString(guard.decryptOrFail("")));
                        product.setDescription(object.getString(guard.decryptOrFail("")));
                        product.setThumbnailUrl(object.getString(guard.decryptOrFail("")));
                        product.setRating(object.getString(guard.decryptOrFail("")));
                        product.setDate(object.getString(guard.decryptOrFail("")));
                        items.add(product);
                    }
                } catch (JSONException e) {
                    Log.d("com.lorveza", e.toString());
                }
                // The page-size test uses the reply length, not the number of entries parsed. An
                // empty reply shows a toast and leaves the grid untouched.
                if (response.length() < 6) {
                    if (response.length() > 0) {
                        productAdapter.notifyDataSetChanged();
                    } else {
                        ToastHelper.info(appContext, getResources().getString(R.string.list_updatelist_noitem)).show();
                    }
                    AppSettings.endlessLoading5 = true;
                    hasMorePages = false;
                } else {
                    hasMorePages = true;
                    AppSettings.endlessLoading5 = false;
                    items.add(new DefaultEntry());
                    productAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            // A failed first page shows the server overlay, whose button replays the refresh
            // button's click.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideLoading();
                VolleyLog.d("com.lorveza", "Error" + volleyError.getMessage());
                Log.d("com.lorveza", volleyError.toString());
                serverErrorLayout.setVisibility(View.VISIBLE);
                serverRetryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refreshButton.performClick();
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap hashMap = new HashMap();
                hashMap.put(guard.decryptOrFail(""), guard.decryptOrFail(""));
                hashMap.put(guard.decryptOrFail(""), guard.decryptOrFail("") + searchToken);
                return hashMap;
            }
        };
        listQueue.add(listRequest);
    }

    /**
     * Drops the host listener so the detached fragment holds no reference to it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        hostListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        pausedWhileVisible = true;
    }

    /**
     * Acts only when the page becomes visible after a pause and data is not marked loaded. A
     * connected device then reloads from currentUrl, while an offline one gets the network
     * overlay.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (!visible || !pausedWhileVisible || dataLoaded) {
            return;
        }
        networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            hideLoading();
            productAdapter.clearItems();
            productAdapter.notifyDataSetChanged();
            networkErrorLayout.setVisibility(View.VISIBLE);
            shoeSpinner.setVisibility(View.GONE);
            categorySpinner.setVisibility(View.GONE);
            dataLoaded = false;
            return;
        }
        loadProducts();
        pausedWhileVisible = false;
        dataLoaded = true;
        shoeSpinner.setVisibility(View.VISIBLE);
        categorySpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the task, both queues, both requests and every posted runnable, so no delayed
     * loadMore or loadProducts reaches the destroyed fragment, then releases adapter resources and
     * recycled views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        if (listQueue != null) {
            listQueue.cancelAll(true);
        }
        if (loadMoreQueue != null) {
            loadMoreQueue.cancelAll(true);
        }
        if (listRequest != null) {
            listRequest.cancel();
        }
        if (loadMoreRequest != null) {
            loadMoreRequest.cancel();
        }
        if (productAdapter != null) {
            productAdapter.clearItems();
            productAdapter.releaseResources();
        }
        handler.removeCallbacksAndMessages(null);
        if (recyclerView != null) {
            recyclerView.getRecycledViewPool().clear();
        }
    }

    /**
     * Resumes paused Glide requests and installs the refresh handler again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Glide.with(appContext).isPaused()) {
            Glide.with(appContext).resumeRequests();
        }
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before the spinner adapters are rebuilt below. refreshNetworkState at
                // the end sets it back when online.
                dataLoaded = false;
                if (currentUrl.equals("")) {
                    currentUrl = shoeUrl;
                }
                // Connectivity is queried again at click time. If the service is missing, the last
                // networkInfo value is reused.
                connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    networkInfo = connectivityManager.getActiveNetworkInfo();
                }
                // When offline, the click changes nothing beyond dataLoaded. Both error overlays
                // are hidden only on the connected path.
                if (networkInfo != null && networkInfo.isConnected()) {
                    searchEdit.clearFocus();
                    setupSearch();
                    hideLoading();
                    serverErrorLayout.setVisibility(View.GONE);
                    networkErrorLayout.setVisibility(View.GONE);
                    shoeSpinner.setVisibility(View.VISIBLE);
                    categorySpinner.setVisibility(View.VISIBLE);
                    ArrayAdapter<String> shoeAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.shoes)) {
                        @Override
                        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
                            ((TextView) super.getView(i, view, viewGroup).findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#C02942"));
                            return super.getDropDownView(i, view, viewGroup);
                        }

                        @Override
                        public View getView(int i, View view, ViewGroup viewGroup) {
                            return super.getView(i, view, viewGroup);
                        }
                    };
                    ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.productcat)) {
                        @Override
                        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
                            ((TextView) super.getView(i, view, viewGroup).findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#C02942"));
                            return super.getDropDownView(i, view, viewGroup);
                        }
                    };
                    shoeSpinner.setAdapter(shoeAdapter);
                    categorySpinner.setAdapter(categoryAdapter);
                    // Rebuilds the same adapters and mappings as onCreateView. This shoe listener
                    // has no initialLoad phase and reloads only when dataLoaded is set.
                    selectedCategory = -1;
                    String[] shoeArray = getResources().getStringArray(R.array.shoes);
                    firstShoeType = shoeArray[0];
                    secondShoeType = shoeArray[1];
                    shoeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                            TextView selectedText = (TextView) adapterView.getChildAt(0);
                            if (selectedText != null) {
                                selectedText.setTextColor(Color.parseColor("#C02942"));
                            }
                            if (shoeSpinner.getSelectedItem().equals(firstShoeType)) {
                                currentUrl = shoeUrl;
                                if (dataLoaded) {
                                    loadProducts();
                                }
                                shoeIndex = 0;
                            } else if (shoeSpinner.getSelectedItem().equals(secondShoeType)) {
                                currentUrl = productUrl;
                                if (dataLoaded) {
                                    loadProducts();
                                }
                                shoeIndex = 1;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    final String[] productcatArray = getResources().getStringArray(R.array.productcat);
                    final String category0 = productcatArray[0];
                    final String category1 = productcatArray[1];
                    final String category2 = productcatArray[2];
                    final String category3 = productcatArray[3];
                    final String category4 = productcatArray[4];
                    final String category5 = productcatArray[5];
                    final String category6 = productcatArray[6];
                    final String category7 = productcatArray[7];
                    final String category8 = productcatArray[8];
                    final String category9 = productcatArray[9];
                    // Same category mapping and URL choice as in onCreateView.
                    categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                            AppSettings.endlessLoading5 = true;
                            TextView selectedText = (TextView) adapterView.getChildAt(0);
                            if (selectedText != null) {
                                selectedText.setTextColor(Color.parseColor("#C02942"));
                            }
                            if (categorySpinner.getSelectedItem().equals(category0)) {
                                selectedCategory = -1;
                            } else if (categorySpinner.getSelectedItem().equals(category1)) {
                                selectedCategory = 2;
                            } else if (categorySpinner.getSelectedItem().equals(category2)) {
                                selectedCategory = 3;
                            } else if (categorySpinner.getSelectedItem().equals(category3)) {
                                selectedCategory = 4;
                            } else if (categorySpinner.getSelectedItem().equals(category4)) {
                                selectedCategory = 5;
                            } else if (categorySpinner.getSelectedItem().equals(category5)) {
                                selectedCategory = 6;
                            } else if (categorySpinner.getSelectedItem().equals(category6)) {
                                selectedCategory = 7;
                            } else if (categorySpinner.getSelectedItem().equals(category7)) {
                                selectedCategory = 8;
                            } else if (categorySpinner.getSelectedItem().equals(category8)) {
                                selectedCategory = 9;
                            } else if (categorySpinner.getSelectedItem().equals(category9)) {
                                selectedCategory = 10;
                            } else {
                                selectedCategory = -1;
                            }
                            if (selectedCategory == -1) {
                                if (shoeSpinner.getSelectedItem().equals(firstShoeType)) {
                                    currentUrl = shoeUrl;
                                    if (dataLoaded) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadProducts();
                                            }
                                        });
                                    }
                                    shoeIndex = 0;
                                } else if (shoeSpinner.getSelectedItem().equals(secondShoeType)) {
                                    currentUrl = productUrl;
                                    if (dataLoaded) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadProducts();
                                            }
                                        });
                                    }
                                    shoeIndex = 1;
                                }
                            } else if (shoeSpinner.getSelectedItem().equals(firstShoeType)) {
                                currentUrl = shoeCategoryUrl + String.valueOf(selectedCategory);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadProducts();
                                    }
                                });
                            } else if (shoeSpinner.getSelectedItem().equals(secondShoeType)) {
                                currentUrl = productCategoryUrl + String.valueOf(selectedCategory);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadProducts();
                                    }
                                });
                            }
                            initialLoad = false;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    // Attaches the adapter here, since creation while offline left the grid
                    // without one.
                    recyclerView.setAdapter(productAdapter);
                    refreshNetworkState();
                }
            }
        });
    }

    /**
     * Two-stage loader: the POST runs in the background, then the product GET is started on the
     * main thread. fetchApi and handleResult do the work of doInBackground and onPostExecute.
     */
    class ProductFetchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stores the POST result in searchToken, which the GET headers read later. AsyncTask makes
         * these background writes visible to onPostExecute.
         */
        protected Void fetchApi(Void... params) {
            try {
                searchToken = fetchResponseValue();
            } catch (Exception ex) {
                Log.d("com.lorveza", ex.toString());
                lastException = ex;
            }
            return null;
        }

        protected void handleResult(Void result) {
            super.onPostExecute(result);
            // lastException is set only by a failure in this run, because onPreExecute clears it.
            if (lastException == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 400 shows the unauthorized overlay, whose button opens the store listing
                        // for this app's package.
                        if (responseCode == 400) {
                            hideLoading();
                            productAdapter.clearItems();
                            productAdapter.notifyDataSetChanged();
                            hasRequestError = true;
                            unauthorizedLayout.setVisibility(View.VISIBLE);
                            updateButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + appContext.getPackageName()));
                                    startActivity(intent);
                                }
                            });
                        } else if (responseCode != 200) {
                            hideLoading();
                            productAdapter.clearItems();
                            productAdapter.notifyDataSetChanged();
                            hasRequestError = true;
                            serverErrorLayout.setVisibility(View.VISIBLE);
                            serverRetryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    refreshButton.performClick();
                                }
                            });
                        }
                        // Connectivity is checked again before the GET. With an error flag set,
                        // the request is skipped and the overlay stays.
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            if (!hasRequestError) {
                                requestProducts(currentUrl);
                                return;
                            }
                            return;
                        }
                        // Offline at this point: the same cleanup as in loadProducts.
                        hideLoading();
                        productAdapter.clearItems();
                        productAdapter.notifyDataSetChanged();
                        networkErrorLayout.setVisibility(View.VISIBLE);
                        shoeSpinner.setVisibility(View.GONE);
                        categorySpinner.setVisibility(View.GONE);
                        dataLoaded = false;
                    }
                });
            } else {
                hideLoading();
                networkErrorLayout.setVisibility(View.VISIBLE);
                ToastHelper.error(appContext, getResources().getString(R.string.createtheme_random_err)).show();
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            return fetchApi(args);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handleResult(aVoid);
        }

        /**
         * Runs on the main thread before the fetch. It clears the grid, shows progress, and resets
         * the values the result step depends on.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppSettings.endlessLoading5 = true;
            productAdapter.clearItems();
            productAdapter.notifyDataSetChanged();
            showLoading();
            lastException = null;
            searchToken = null;
        }
    }
}
