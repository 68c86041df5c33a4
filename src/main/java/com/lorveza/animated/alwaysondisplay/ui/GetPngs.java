/*
 * Shows a two-column grid of image cards loaded page by page from a server, with a sort spinner, a
 * category spinner and a search box that each choose the list URL held in currentUrl. refreshList
 * checks connectivity and runs ContentLoadTask, which posts requestBody to baseUrl on a worker
 * thread and keeps the returned string in responseBody, and keeps the status code. When that
 * status is 200, fetchPage requests the first page of currentUrl with Volley, sending responseBody
 * in a header. Scrolling then calls loadMore for further pages of six at a growing offset. The
 * items list is shared with PngAdapter, and while more pages may exist a DefaultCard is kept as
 * its last entry and removed when the next page arrives.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.lorveza.animated.alwaysondisplay.adapter.PngAdapter;
import com.lorveza.animated.alwaysondisplay.addons.EndlessScrollListener2;
import com.lorveza.animated.alwaysondisplay.addons.GridSpacingItemDecoration;
import com.lorveza.animated.alwaysondisplay.addons.ToastHelper;
import com.lorveza.animated.alwaysondisplay.model.BaseCard;
import com.lorveza.animated.alwaysondisplay.model.CardEntry;
import com.lorveza.animated.alwaysondisplay.model.DefaultCard;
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

/**
 * Holds all list state as fields read and written on the main thread by listeners, Volley
 * callbacks and ContentLoadTask; only requestJson runs off the main thread.
 */
public class GetPngs extends Activity {

    // Decodes the stored strings
    private AppGuard decoder;

    /**
     * Set by setupSsl, requestJson and doInBackground and cleared in onPreExecute, so after a load
     * it tells onPostExecute whether anything in the server call threw.
     */
    public Exception lastException;
    public ConnectivityManager connectivityManager;
    private NetworkInfo activeNetwork;
    private String baseUrl;
    private String requestBody;
    private String popularUrl;
    private String latestUrl;
    private String categoryUrlPrefix;
    private String categoryUrlSuffix;
    private String fullSearchUrl;
    /**
     * The list URL for the current spinner or search choice; it stays empty until a listener sets
     * it, and the refresh button then falls back to popularUrl. loadMore appends the paging
     * parameter to it.
     */
    private String currentUrl = "";
    /**
     * Set to 0 for the first sort entry and 1 for the second, and only when no category is chosen.
     */
    public int selectedAnimationIndex = 0;
    /**
     * True after a page of six or more items; the scroll callback calls loadMore only while this
     * is true.
     */
    public boolean hasMoreItems = false;
    /**
     * When true, loadMore appends a DefaultCard before sending its request. The load-more error
     * listener sets it after removing the last row, and a successful page clears it.
     */
    public boolean isLoadingMore;
    /**
     * The first-page queue is kept apart from loadMoreQueue, so the cancelAll in fetchPage stops
     * only first-page requests.
     */
    private RequestQueue loadQueue;
    JsonArrayRequest loadRequest;
    private RequestQueue loadMoreQueue;
    JsonArrayRequest loadMoreRequest;
    /**
     * -1 means no category; otherwise 1 to 10, mapped from the category spinner entry of the same
     * position.
     */
    private int selectedCategory;
    // True until the category spinner fires for the first time
    private boolean initialLoad;
    /**
     * Created on the main thread in onCreate; loads are posted through it so they run after the
     * current listener returns, and onDestroy removes anything still pending.
     */
    private Handler uiHandler;
    /**
     * Reset by requestJson and set by onPostExecute on a 400 or other non-200 status; while set,
     * fetchPage is not called.
     */
    private boolean loadFailed;
    /**
     * Starts at 200 in onCreate and is updated only when requestJson reaches getResponseCode, so
     * an exception earlier leaves the previous value.
     */
    private int responseCode;
    /**
     * The string returned by requestJson, appended to the second header value of every page
     * request; onPreExecute resets it to null before each load.
     */
    private String responseBody = null;
    /**
     * Assigned only on a 200 reply and never cleared, so requestJson returns the last value parsed
     * by any earlier call when the current one does not reach that point.
     */
    private String jsonResult = null;
    /**
     * Item offset of the last page requested. fetchPage resets it to 0 and each loadMore call adds
     * 6, so the pages start at 6, 12, 18 and so on.
     */
    private int offset = 0;
    public String pageParam;
    public String pageUrl;
    /**
     * The five pieces below are joined in setupSearch around the encoded query and searchLimit to
     * build the search URL.
     */
    private String urlBase;
    private String urlQuery;
    private String urlParam;
    private String urlSuffix;
    private String urlEnd;
    private Button refreshButton;
    private Button updateButton;
    private Button serverRetryButton;
    private ContentLoadTask loadTask;
    private List<BaseCard> items = new ArrayList<>();
    private PngAdapter adapter;
    private Spinner animationSpinner;
    private Spinner categorySpinner;
    private EditText searchEdit;
    /**
     * Result limit for a search: 66 unless the search text parses as an integer, in which case
     * that number is used.
     */
    private int searchLimit = 66;
    public HttpsURLConnection connection;
    public CoordinatorLayout coordinatorLayout;
    private RelativeLayout loadingLayout;
    private RelativeLayout networkStateLayout;
    private RelativeLayout state401Layout;
    private RelativeLayout serverStateLayout;
    public ProgressBar progressBar;
    public RelativeLayout subContainer;
    public RecyclerView recyclerView;
    // Item spacing
    public static int spanCount = 2;
    public static int itemSpacing = 20;
    public static boolean includeEdge = true;

    // Show progress bar
    private void showLoading() {
        // Changes visibility only when the layout is currently hidden.
        if (loadingLayout.getVisibility() == View.GONE && loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    // Hide progress bar
    private void hideLoading() {
        if (loadingLayout.getVisibility() == View.VISIBLE && loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    // Install a socket factory that uses the platform's default certificate validation
    @SuppressLint("TrulyRandom")
    public void setupSsl() {
        try {
            // Passing null key and trust managers to init makes the context use the platform
            // defaults, and the resulting socket factory is used by every HttpsURLConnection
            // opened afterwards.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sslContext
                            .getSocketFactory());
        } catch (Exception e) {
            Log.d("com.lorveza", e.toString());
            lastException = e;
        }
    }

    // Fetch the json list
    public void fetchPage(final String url) {
        // Cancels any earlier first-page request before a new one starts, so a reply for an older
        // selection is not appended to items after they were cleared.
        if (loadRequest != null) {
            loadRequest.cancel();
        }
        if (loadQueue != null) {
            loadQueue.cancelAll(true);
        }
        // Paging restarts from this page, and the next loadMore asks for offset 6.
        offset = 0;
        if (loadQueue == null) loadQueue = Volley.newRequestQueue(this);
        // Volley delivers both listeners on the main thread, so they can change items and the
        // views directly.
        loadRequest = new JsonArrayRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                hideLoading();
                try {
                    // Parsing json array response
                    // loop through each json object
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        CardEntry item = new CardEntry();
                        item.setFront(object.getString(decoder.decryptOrFail("")));
                        item.setHeader(object.getString(decoder.decryptOrFail("")));
                        item.setCaption(object.getString(decoder.decryptOrFail("")));
                        item.setBack(object.getString(decoder.decryptOrFail("")));
                        item.setFooter(object.getString(decoder.decryptOrFail("")));
                        item.setIcon(object.getString(decoder.decryptOrFail("")));
                        item.setBadge(object.getString(decoder.decryptOrFail("")));
                        item.setColor(object.getString(decoder.decryptOrFail("")));
                        items.add(item);
                    }
                } catch (JSONException e) {
                    Log.d("com.lorveza", e.toString());
                }
                // Six is the page size, so a shorter page is the last one. For example, 4 items
                // are shown with no placeholder and paging stops; 0 items gives the no-items
                // toast; 6 items get a trailing DefaultCard that the next loadMore reply removes.
                if (response.length() < 6) {
                    // No more item to display, initial load completed
                    if (response.length() > 0) {
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastHelper.info(GetPngs.this, getResources().getString(R.string.list_updatelist_noitem)).show();
                    }
                    AppSettings.endlessLoading2 = true;
                    hasMoreItems = false;
                } else {
                    hasMoreItems = true;
                    AppSettings.endlessLoading2 = false;
                    // Add a default row for indicating more item loading
                    items.add(new DefaultCard());
                    adapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("com.lorveza", "Error" + error.getMessage());
                Log.d("com.lorveza", error.toString());
                hideLoading();
                // Show failed message
                serverStateLayout.setVisibility(View.VISIBLE);
                serverRetryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        refreshButton.performClick();
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put(decoder.decryptOrFail(""), decoder.decryptOrFail(""));
                params.put(decoder.decryptOrFail(""), decoder.decryptOrFail("") + responseBody);
                return params;
            }
        };
        loadQueue.add(loadRequest);
    }

    public void setupSearch() {
        // Run a search when the search action of the keyboard is pressed
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchEdit.clearFocus();
                    // Clearing focus and hiding the keyboard before loading makes the grid visible
                    // again.
                    InputMethodManager hideKeyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (hideKeyboard != null) {
                        hideKeyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    String query = v.getText().toString();
                    // A numeric query doubles as the limit. For example, "12" puts 12 and 13 into
                    // the URL, while "cats" falls back to 66 and 67.
                    try {
                        searchLimit = Integer.parseInt(query);
                    } catch (NumberFormatException e) {
                        searchLimit = 66;
                    }
                    // The query is URL-encoded and placed twice, followed by the limit and the
                    // limit plus one between the stored pieces.
                    fullSearchUrl = urlBase + Uri.encode(query) + urlQuery + Uri.encode(query) + urlParam + searchLimit + urlSuffix + (searchLimit + 1) + urlEnd;
                    // Uri.encode already turns spaces in the query into %20, so this replace only
                    // affects spaces in the stored pieces.
                    fullSearchUrl = fullSearchUrl.replace(" ", "%20");
                    currentUrl = fullSearchUrl;
                    // Posted so the refresh runs after the editor callback has returned.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Starts a full reload of currentUrl when a network is connected; otherwise it empties the
     * grid, hides the spinners and shows the network-state layout.
     */
    public void refreshList() {
        activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            animationSpinner.setVisibility(View.VISIBLE);
            categorySpinner.setVisibility(View.VISIBLE);
            networkStateLayout.setVisibility(View.GONE);
            // A fresh task is made each time because an AsyncTask instance can be executed only
            // once.
            loadTask = new ContentLoadTask();
            loadTask.execute();
        } else {
            hideLoading();
            adapter.clearItems();
            adapter.notifyDataSetChanged();
            networkStateLayout.setVisibility(View.VISIBLE);
            animationSpinner.setVisibility(View.GONE);
            categorySpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Runs synchronously inside doInBackground. It posts requestBody to baseUrl and returns one
     * string field of the JSON object reply, while recording the status code in responseCode.
     */
    public String requestJson() {
        loadFailed = false;
        try {
            // On API 21 and below, the default socket factory is installed before the connection
            // is opened.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                // Set up the default socket factory
                setupSsl();
            }
            java.net.URL url = new java.net.URL(baseUrl);
            connection = (HttpsURLConnection) url.openConnection();
            // Output must be enabled before the request body can be written through
            // getOutputStream.
            connection.setDoOutput(true);
            // Both the connect and read phases give up after 15 seconds, and the resulting
            // exception is recorded like any other failure.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty(decoder.decryptOrFail(""),
                    decoder.decryptOrFail(""));
            connection.setRequestProperty("Accept", decoder.decryptOrFail(""));
            connection.setRequestMethod(decoder.decryptOrFail(""));
            connection.connect();
            // Post Data
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(requestBody);
            writer.close();
            os.close();
            // Response Code
            responseCode = connection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                // Read response
                StringBuilder result = new StringBuilder();
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String inputStr;
                // Lines are joined without separators, which is enough for parsing the reply as
                // JSON.
                while ((inputStr = streamReader.readLine()) != null)
                    result.append(inputStr);
                streamReader.close();
                jsonResult = new JSONObject(result.toString()).getString(decoder.decryptOrFail(""));
            }
        } catch (Exception e) {
            Log.d("com.lorveza", e.toString());
            lastException = e;
        } finally {
            // The connection is closed on success and on failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return jsonResult;
    }

    /**
     * Requests the next page of six after the current offset and merges it into items with ranged
     * adapter notifications, so the grid is not rebuilt. It assumes the last row of items is the
     * DefaultCard placeholder when the reply arrives.
     */
    public void loadMore() {
        // After a failed page the error listener removed the placeholder, so on a retry it is
        // added back here before the request is sent.
        if (isLoadingMore) {
            // Add a default header for indicating more item loading
            items.add(new DefaultCard());
            adapter.notifyDataSetChanged();
        }
        // For example, after fetchPage the first call asks for offset 6 and the next for 12;
        // pageUrl is currentUrl plus a stored parameter name and this number.
        offset = offset + 6;
        pageParam = String.valueOf(offset);
        pageUrl = currentUrl + decoder.decryptOrFail("") + pageParam;
        if (loadMoreQueue == null) loadMoreQueue = Volley.newRequestQueue(this);
        loadMoreRequest = new JsonArrayRequest(Request.Method.GET, pageUrl,
                null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Remove the last default header
                if (items.size() > 0) {
                    // Drops the placeholder row added by the previous page or by the retry step
                    // above.
                    items.remove(items.size() - 1);
                }
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        CardEntry item = new CardEntry();
                        item.setFront(object.getString(decoder.decryptOrFail("")));
                        item.setHeader(object.getString(decoder.decryptOrFail("")));
                        item.setCaption(object.getString(decoder.decryptOrFail("")));
                        item.setBack(object.getString(decoder.decryptOrFail("")));
                        item.setFooter(object.getString(decoder.decryptOrFail("")));
                        item.setIcon(object.getString(decoder.decryptOrFail("")));
                        item.setBadge(object.getString(decoder.decryptOrFail("")));
                        item.setColor(object.getString(decoder.decryptOrFail("")));
                        items.add(item);
                    }
                    // Loading ended
                    isLoadingMore = false;
                    // A short, non-empty page is the last one. For example, with 6 cards the
                    // placeholder is removed and 3 new ones are added, giving 9, so the insert
                    // starts at position 9 - 3 = 6 for 3 items.
                    if (response.length() < 6 && response.length() > 0) {
                        adapter.notifyItemRangeInserted(items.size() - response.length(), response.length());
                        adapter.notifyItemRemoved(items.size());
                        AppSettings.endlessLoading2 = true;
                        hasMoreItems = false;
                    } else if (response.length() >= 6) {
                        // Add a default header for indicating more item loading
                        items.add(new DefaultCard());
                        adapter.notifyItemRangeInserted(items.size() - response.length() - 1, response.length());
                        hasMoreItems = true;
                        AppSettings.endlessLoading2 = false;
                    } else {
                        // No more items, remove the loading row
                        adapter.notifyItemRemoved(items.size());
                        hasMoreItems = false;
                        AppSettings.endlessLoading2 = true;
                    }
                } catch (JSONException e) {
                    Log.d("com.lorveza", e.toString());
                    adapter.notifyDataSetChanged();
                    hasMoreItems = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("com.lorveza", "Error" + error.getMessage());
                Log.d("com.lorveza", error.toString());
                // Offers a retry through the snackbar and removes the trailing row; isLoadingMore
                // makes the retried loadMore put a placeholder back.
                showLoadMoreSnackbar();
                ToastHelper.error(GetPngs.this, getResources().getString(R.string.list_loadmore_error)).show();
                if (items.size() > 0) {
                    items.remove(items.size() - 1);
                    adapter.notifyItemRemoved(items.size());
                    isLoadingMore = true;
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put(decoder.decryptOrFail(""), decoder.decryptOrFail(""));
                params.put(decoder.decryptOrFail(""), decoder.decryptOrFail("") + responseBody);
                return params;
            }
        };
        loadMoreQueue.add(loadMoreRequest);
    }

    /**
     * Shows an indefinite snackbar whose action retries the page that failed.
     */
    public void showLoadMoreSnackbar() {
        Snackbar mySnackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.loadmore_snack_txt), Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(getResources().getColor(R.color.snack_btn)).setAction(getResources().getString(R.string.loadmore_snack_btn), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // loadMore adds 6 again, so stepping back first requests the same page.
                        // For example, a failure at offset 12 goes to 6 here and then back to 12.
                        offset = offset - 6;
                        loadMore();
                    }
                });
        View mySnackbarView = mySnackbar.getView();
        mySnackbarView.setBackgroundColor(getResources().getColor(R.color.snack_bg));
        TextView textView = (TextView) mySnackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.snack_txt));
        mySnackbar.show();
    }

    /**
     * Finishing and starting the same intent rebuilds the screen through onCreate with fresh
     * fields and adapters.
     */
    public void restartActivity() {
        finish();
        startActivity(getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_get_pngs);
        // Allows to run network access on the ui thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        uiHandler = new Handler();
        initialLoad = true;
        hasMoreItems = false;
        isLoadingMore = false;
        decoder = new AppGuard();
        // Each URL, header and body field is joined from several decoded pieces; all must be ready
        // before any listener below can start a load.
        baseUrl = decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("");
        requestBody = decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("");
        popularUrl = decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("");
        latestUrl = decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("");
        categoryUrlPrefix = decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("");
        categoryUrlSuffix = decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("");
        urlBase = decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") ;
        urlQuery = decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("");
        urlParam = decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("") + "(" + decoder.decryptOrFail("") + decoder.decryptOrFail("");
        urlSuffix = decoder.decryptOrFail("") + decoder.decryptOrFail("") + decoder.decryptOrFail("");
        urlEnd = ")" + decoder.decryptOrFail("");
        // Starts at the success value so nothing reads as an error before the first request.
        responseCode = 200;
        loadTask = new ContentLoadTask();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.gp_coordinator);
        loadingLayout = (RelativeLayout) findViewById(R.id.g_ll_pb);
        loadingLayout.setVisibility(View.GONE);
        networkStateLayout = (RelativeLayout) findViewById(R.id.c_rl_network_state);
        networkStateLayout.setVisibility(View.GONE);
        state401Layout = (RelativeLayout) findViewById(R.id.c_rl_401_state);
        state401Layout.setVisibility(View.GONE);
        serverStateLayout = (RelativeLayout) findViewById(R.id.rl_server_state);
        serverStateLayout.setVisibility(View.GONE);
        searchEdit = (EditText) findViewById(R.id.png_search_edit);
        refreshButton = (Button) findViewById(R.id.c_btn_fragment3_refresh);
        updateButton = (Button) findViewById(R.id.c_btn_fragment3_Update);
        serverRetryButton = (Button) findViewById(R.id.btn_fragment3_server);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        animationSpinner = (Spinner) findViewById(R.id.g_sp_json);
        categorySpinner = (Spinner) findViewById(R.id.g_sp_json_cat);
        progressBar = (ProgressBar) findViewById(R.id.g_progressBar);
        progressBar.setIndeterminate(true);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#000000"),
                android.graphics.PorterDuff.Mode.SRC_IN);
        subContainer = (RelativeLayout) findViewById(R.id.g_sub03_container);
        recyclerView = (RecyclerView) findViewById(R.id.g_recycler_view);
        // The adapter shares the items list, so every change to items here is followed by an
        // adapter notify call.
        adapter = new PngAdapter(this, items);
        showLoading();
        // Listeners, spinners and the grid are set up only when a network is connected at
        // creation. Otherwise only the network-state layout is shown, and the refresh button
        // restarts the activity to try again.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            setupSearch();
            // Create custom spinner
            ArrayAdapter<String> jsonAnimations = new ArrayAdapter<String>(GetPngs.this,
                    android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.getanimations)) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.parseColor("#C02942"));
                    return view;
                }

                @Override
                public View getView(final int position, final View convertView,
                                    final ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }
            };

            ArrayAdapter<String> jsonCategories = new ArrayAdapter<String>(GetPngs.this,
                    android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.pngcat)) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.parseColor("#C02942"));
                    return view;
                }
            };
            animationSpinner.setAdapter(jsonAnimations);
            categorySpinner.setAdapter(jsonCategories);
            // No category selected
            selectedCategory = -1;
            String[] animations = getResources().getStringArray(R.array.getanimations);
            // The sort choice is found by comparing the selected text with the first two array
            // entries, not by position.
            String sp_selected_0 = animations[0];
            String sp_selected_1 = animations[1];
            animationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, View view,
                                           int position, long id) {
                    AppSettings.endlessLoading2 = true;
                    TextView selTv = (TextView) parent.getChildAt(0);
                    if (selTv != null) {
                        selTv.setTextColor(Color.parseColor("#C02942"));
                    }
                    // While initialLoad is true this listener only picks the URL; the load is left
                    // to the category listener, which clears the flag, so the first screen is
                    // loaded once.
                    if (initialLoad) {
                        // Initial selection: only set the url, the category listener starts the load
                        if (animationSpinner.getSelectedItem().equals(sp_selected_0)) {
                            currentUrl = popularUrl;
                        } else if (animationSpinner.getSelectedItem().equals(sp_selected_1)) {
                            currentUrl = latestUrl;
                        }
                    } else {
                        if (selectedCategory == -1) {
                            // No category selected.
                            // Load list view depending on the selected animation
                            if (animationSpinner.getSelectedItem().equals(sp_selected_0)) {
                                currentUrl = popularUrl;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshList();
                                    }
                                });
                                selectedAnimationIndex = 0;
                            } else if (animationSpinner.getSelectedItem().equals(sp_selected_1)) {
                                currentUrl = latestUrl;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshList();
                                    }
                                });
                                selectedAnimationIndex = 1;
                            }
                        } else {
                            // Load list view depending on the selected animation
                            if (animationSpinner.getSelectedItem().equals(sp_selected_0)) {
                                // With a category, the first sort entry uses categoryUrlPrefix and
                                // the second categoryUrlSuffix, each followed by the id. For
                                // example, category 3 gives prefix plus "3".
                                currentUrl = categoryUrlPrefix + String.valueOf(selectedCategory);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshList();
                                    }
                                });
                            } else if (animationSpinner.getSelectedItem().equals(sp_selected_1)) {
                                currentUrl = categoryUrlSuffix + String.valueOf(selectedCategory);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshList();
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The category array needs at least eleven entries, because each of the first eleven
            // is read here.
            String[] categories = getResources().getStringArray(R.array.pngcat);
            String sp_cat_0 = categories[0];
            String sp_cat_1 = categories[1];
            String sp_cat_2 = categories[2];
            String sp_cat_3 = categories[3];
            String sp_cat_4 = categories[4];
            String sp_cat_5 = categories[5];
            String sp_cat_6 = categories[6];
            String sp_cat_7 = categories[7];
            String sp_cat_8 = categories[8];
            String sp_cat_9 = categories[9];
            String sp_cat_10 = categories[10];
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, View view,
                                           int position, long id) {
                    AppSettings.endlessLoading2 = true;
                    TextView selTv = (TextView) parent.getChildAt(0);
                    if (selTv != null) {
                        selTv.setTextColor(Color.parseColor("#C02942"));
                    }
                    // Map category name to int id
                    if (categorySpinner.getSelectedItem().equals(sp_cat_0)) {
                        selectedCategory = -1;
                    } else if (categorySpinner.getSelectedItem().equals(sp_cat_1)) {
                        selectedCategory = 1;
                    } else if (categorySpinner.getSelectedItem().equals(sp_cat_2)) {
                        selectedCategory = 2;
                    } else if (categorySpinner.getSelectedItem().equals(sp_cat_3)) {
                        selectedCategory = 3;
                    } else if (categorySpinner.getSelectedItem().equals(sp_cat_4)) {
                        selectedCategory = 4;
                    } else if (categorySpinner.getSelectedItem().equals(sp_cat_5)) {
                        selectedCategory = 5;
                    } else if (categorySpinner.getSelectedItem().equals(sp_cat_6)) {
                        selectedCategory = 6;
                    } else if (categorySpinner.getSelectedItem().equals(sp_cat_7)) {
                        selectedCategory = 7;
                    } else if (categorySpinner.getSelectedItem().equals(sp_cat_8)) {
                        selectedCategory = 8;

                    } else if (categorySpinner.getSelectedItem().equals(sp_cat_9)) {
                        selectedCategory = 9;
                    } else if (categorySpinner.getSelectedItem().equals(sp_cat_10)) {
                        selectedCategory = 10;
                    } else {
                        selectedCategory = -1;
                    }
                    // Chooses the URL from the category and sort spinners in the same way as the
                    // sort listener, then posts a refresh.
                    if (selectedCategory == -1) {
                        // No category selected.
                        // Load list view depending on the selected animation
                        if (animationSpinner.getSelectedItem().equals(sp_selected_0)) {
                            currentUrl = popularUrl;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            });
                            selectedAnimationIndex = 0;
                        } else if (animationSpinner.getSelectedItem().equals(sp_selected_1)) {
                            currentUrl = latestUrl;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            });
                            selectedAnimationIndex = 1;
                        }
                    } else {
                        // Load list view depending on the selected animation
                        if (animationSpinner.getSelectedItem().equals(sp_selected_0)) {
                            currentUrl = categoryUrlPrefix + String.valueOf(selectedCategory);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            });
                        } else if (animationSpinner.getSelectedItem().equals(sp_selected_1)) {
                            currentUrl = categoryUrlSuffix + String.valueOf(selectedCategory);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            });
                        }
                    }
                    // After the first category selection, changes of the sort spinner start loads
                    // themselves.
                    initialLoad = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // GridItem will be of two parts single item, and default header.
            final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
            // Add item spacing
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, itemSpacing, includeEdge));
            // Add layout manager
            recyclerView.setLayoutManager(layoutManager);
            // Set column width
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View type 0 takes one column and view type 1 takes both columns.
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case 1:
                            return 2;
                        default:
                            return -1;
                    }
                }
            });
            // Add scroll listener to load
            recyclerView.addOnScrollListener(new EndlessScrollListener2(layoutManager) {
                @Override
                public void onLoadMore(int page) {
                    // Load with a delay for a second for giving user a time
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (hasMoreItems) {
                                loadMore();
                            }
                        }
                    }, 1000);
                }
            });
            // The grid's size does not depend on its contents, so item changes do not trigger a
            // full layout pass of the RecyclerView.
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
        } else {
            // Not connected to the internet
            hideLoading();
            networkStateLayout.setVisibility(View.VISIBLE);
            animationSpinner.setVisibility(View.GONE);
        }
    }

    // Cancel all requests
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping both queues and cancelling the requests keeps Volley callbacks from touching
        // this activity's views after it is destroyed.
        if (loadQueue != null) {
            loadQueue.cancelAll(true);
            loadQueue.stop();
        }
        if (loadMoreQueue != null) {
            loadMoreQueue.cancelAll(true);
            loadMoreQueue.stop();
        }
        if (loadRequest != null) {
            loadRequest.cancel();
        }
        if (loadMoreRequest != null) {
            loadMoreRequest.cancel();
        }
        // Also drops any delayed loadMore or posted refresh that has not run yet.
        uiHandler.removeCallbacksAndMessages(null);
        if (adapter != null) {
            adapter.clearItems();
            adapter.releaseResources();
        }
        if (recyclerView != null) {
            recyclerView.getRecycledViewPool().clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears Glide's memory cache and pauses image requests while the screen is not visible;
        // onResume resumes them.
        Glide.get(this).clearMemory();
        Glide.with(this).pauseRequests();
        // Trigger gc for immediately freeing up the used objects on memory
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Glide.with(getApplication()).isPaused()) {
            Glide.with(getApplication()).resumeRequests();
        }
        // If user pressed on the refresh/network state button, check if the network is available and hide any state layout
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh before any selection loads the popular list.
                if (currentUrl.equals("")) {
                    currentUrl = popularUrl;
                }
                ConnectivityManager connectivityManager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        // A connected network restarts the activity, which reloads everything; the
                        // following lines reset the state layouts of this instance.
                        restartActivity();
                        hideLoading();
                        setupSearch();
                        serverStateLayout.setVisibility(View.GONE);
                        networkStateLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Runs one load: onPreExecute clears the grid on the main thread, doInBackground calls
     * requestJson on a worker thread, and onPostExecute back on the main thread picks the next
     * step from lastException and responseCode.
     */
    class ContentLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing lastException and responseBody here means the checks in onPostExecute only
            // see the result of this load.
            AppSettings.endlessLoading2 = true;
            adapter.clearItems();
            adapter.notifyDataSetChanged();
            showLoading();
            lastException = null;
            responseBody = null;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                responseBody = requestJson();
            } catch (Exception e) {
                Log.d("com.lorveza", e.toString());
                lastException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            // Without an exception the status code decides what follows; the network is checked
            // again before the first page is fetched.
            if (null == lastException) {
                // Online, if no exception to check
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Check responseCode: 400 means update required, anything else but 200 is a server error
                        if (responseCode == HttpsURLConnection.HTTP_BAD_REQUEST) {
                            hideLoading();
                            adapter.clearItems();
                            adapter.notifyDataSetChanged();
                            loadFailed = true;
                            // Show update required message
                            state401Layout.setVisibility(View.VISIBLE);
                            updateButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                            "http://market.android.com/details?id=" + getPackageName()));
                                    startActivity(launchIntent);
                                }
                            });
                        } else if (responseCode != HttpsURLConnection.HTTP_OK) {
                            hideLoading();
                            adapter.clearItems();
                            adapter.notifyDataSetChanged();
                            loadFailed = true;
                            // Server connection error or server offline, not internet connection related
                            serverStateLayout.setVisibility(View.VISIBLE);
                            serverRetryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    refreshButton.performClick();
                                }
                            });
                        }
                        // fetchPage runs only if the network is still connected and the status was
                        // 200. For example, 200 with a connection gives fetchPage(currentUrl),
                        // while 500 leaves the server-error layout shown.
                        activeNetwork = connectivityManager.getActiveNetworkInfo();
                        if (activeNetwork != null && activeNetwork.isConnected()) {
                            if (!loadFailed) {
                                fetchPage(currentUrl);
                            }
                        } else {
                            // Not connected to the internet
                            hideLoading();
                            adapter.clearItems();
                            adapter.notifyDataSetChanged();
                            networkStateLayout.setVisibility(View.VISIBLE);
                            animationSpinner.setVisibility(View.GONE);
                            categorySpinner.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                // Request failed
                hideLoading();
                networkStateLayout.setVisibility(View.VISIBLE);
                animationSpinner.setVisibility(View.GONE);
                categorySpinner.setVisibility(View.GONE);
                ToastHelper.error(GetPngs.this, getResources().getString(R.string.createtheme_random_err)).show();
            }
        }
    }
}
