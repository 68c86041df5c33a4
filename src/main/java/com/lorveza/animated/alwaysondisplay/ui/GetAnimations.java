/*
 * Shows a two-column grid of animations loaded from a remote server, chosen by a sort spinner, a
 * category spinner or a typed search. Spinner and search changes set currentUrl and call
 * checkNetworkAndLoad, which runs a ServerFetchTask. The task's background step POSTs to a fixed
 * endpoint and keeps one string from the JSON reply in responseBody. When the reply is HTTP 200
 * and the network is still up, its result step calls fetchAnimations for currentUrl.
 * fetchAnimations and loadMore send Volley GETs whose headers carry responseBody, turn each JSON
 * element into an AnimationModel and append it to the animations list behind the adapter. Pages
 * hold six items, a full page ends with a DefaultModel footer row, and URL fragments and JSON keys
 * come from AppGuard.decryptOrFail.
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
import com.lorveza.animated.alwaysondisplay.adapter.AnimsAdapter;
import com.lorveza.animated.alwaysondisplay.adapter.AppGuard;
import com.lorveza.animated.alwaysondisplay.addons.EndlessScrollListener;
import com.lorveza.animated.alwaysondisplay.addons.GridSpacingItemDecoration;
import com.lorveza.animated.alwaysondisplay.addons.ToastHelper;
import com.lorveza.animated.alwaysondisplay.model.AnimationModel;
import com.lorveza.animated.alwaysondisplay.model.BaseModel;
import com.lorveza.animated.alwaysondisplay.model.DefaultModel;
import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAnimations extends Activity {
    //region variables
    public boolean loadMoreFailed;
    /**
     * 0 or 1 for the first or second sort label; only updated while no category is chosen.
     */
    public int sortIndex = 0;
    /**
     * Connection of the latest fetchResponse call; that call's finally block disconnects it.
     */
    public HttpsURLConnection connection;
    public CoordinatorLayout coordinatorLayout;
    public RecyclerView recyclerView;
    /**
     * Text of pageOffset and the full next-page URL built from it, e.g. offset 12 gives
     * currentUrl, a fixed fragment and "12".
     */
    public String pageParam;
    public String pageUrl;
    public RelativeLayout progressContainer;
    public RelativeLayout subContainer;
    public ProgressBar progressBar;
    /**
     * Last exception from setupSsl, fetchResponse or the task's background step; ServerFetchTask
     * clears it in onPreExecute and its onPostExecute branches on whether it is null.
     */
    public Exception lastError;
    /**
     * True after a page returned six or more items; the delayed endless-scroll runnable calls
     * loadMore only while it is true.
     */
    public boolean hasMore;
    public ConnectivityManager connectivityManager;
    /**
     * HTTP status of the last fetchResponse; starts at 200 in onCreate and is read in
     * onPostExecute to choose the 400, other-error or success path.
     */
    private int responseCode;
    private Button refreshButton;
    private Button updateButton;
    private Button serverRetryButton;
    private EditText searchEdit;
    private NetworkInfo networkInfo;
    private RelativeLayout networkStateLayout;
    private RelativeLayout unauthorizedLayout;
    private RelativeLayout serverErrorLayout;
    /**
     * Cleared at the start of fetchResponse and set in onPostExecute for any non-200 status, which
     * stops the follow-up fetchAnimations call.
     */
    private boolean serverFailed;
    /**
     * Static, so shared by every instance; read once in onCreate when the grid's item decoration
     * is created.
     */
    public static int gridSpacing = 2;
    public static int gridEdgeSpacing = 20;
    public static boolean gridIncludeEdge = true;
    private String apiUrl;
    /**
     * Body that fetchResponse writes to the endpoint as UTF-8.
     */
    private String requestBody;
    /**
     * String that fetchResponse pulls out of the endpoint's JSON reply; both Volley requests
     * append it to their second header value, so a null here ends that value with the text "null".
     */
    private String responseBody = null;
    /**
     * Assigned only on an HTTP 200, and fetchResponse returns this field whether or not the
     * current call assigned it.
     */
    private String parsedResult = null;
    private Handler handler;
    private Spinner animSpinner;
    private Spinner categorySpinner;
    /**
     * Server category id picked by the category spinner, or -1 for none, which makes the listeners
     * use the default URLs instead of the category URLs.
     */
    private int categoryId;
    /**
     * Item offset of the last requested page; fetchAnimations resets it to 0 and each loadMore
     * call adds 6.
     */
    private int pageOffset = 0;
    /**
     * List handed to AnimsAdapter; both Volley listeners append models to it and add or remove the
     * trailing DefaultModel footer.
     */
    private List<BaseModel> animations = new ArrayList<>();
    /**
     * True until the category spinner's first selection callback; while it is set, the sort
     * spinner only picks currentUrl and starts no load.
     */
    private boolean firstSelection;
    private AnimsAdapter adapter;
    private String defaultUrlA;
    private String defaultUrlB;
    private String categoryUrlA;
    private String categoryUrlB;
    private String searchUrlPrefix;
    private String searchUrlMiddle;
    private String searchUrlSuffix;
    private String searchUrlEnd;
    private String searchUrlClose;
    /**
     * Number taken from the search text when it parses as an int, otherwise 66; setupSearch puts
     * it and its successor into the search URL.
     */
    private int searchLimit = 66;
    private String searchUrl;
    /**
     * URL of the listing on screen; set by the spinners, the search box and the refresh button,
     * and used by loadMore as the base for the page offset.
     */
    private String currentUrl = "";
    /**
     * Supplies every decrypted URL fragment, JSON key and header string used by this class.
     */
    private AppGuard strings;
    /**
     * Replaced on each checkNetworkAndLoad call, because an AsyncTask instance can be executed
     * only once.
     */
    private ServerFetchTask loadTask;
    /**
     * Separate queues for first pages and for further pages; both are created on first use and
     * stopped in onDestroy.
     */
    private RequestQueue requestQueue;
    private RequestQueue loadMoreQueue;
    JsonArrayRequest firstRequest;
    JsonArrayRequest loadMoreRequest;
    //endregion
    //region functions
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Finishes this instance and starts the same intent, so onCreate runs again on a new instance
     * with fresh state; code after the call in the caller still runs on the finishing instance.
     */
    public void reloadActivity() {
        finish();
        startActivity(getIntent());
    }

    /**
     * Loads the first page of sourceUrl. Cancelling the earlier first-page request keeps its
     * response from being delivered into the new listing, and resetting pageOffset to 0 makes the
     * next loadMore ask for offset 6.
     */
    public void fetchAnimations(final String sourceUrl) {
        if (firstRequest != null) firstRequest.cancel();
        if (requestQueue != null) requestQueue.cancelAll(true);
        pageOffset = 0;
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        firstRequest = new JsonArrayRequest(Request.Method.GET,
                sourceUrl, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                hideProgress();
                try {
                    // Each array element becomes one AnimationModel with nine string fields read
                    // by decrypted keys; getString throws on a missing key, and the catch then
                    // keeps the models added so far and skips the rest of the page.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        AnimationModel model = new AnimationModel();
                        model.setName(object.getString(strings.decryptOrFail("")));
                        model.setExtension(object.getString(strings.decryptOrFail("")));
                        model.setSize(object.getString(strings.decryptOrFail("")));
                        model.setType(object.getString(strings.decryptOrFail("")));
                        model.setPath(object.getString(strings.decryptOrFail("")));
                        model.setUrl(object.getString(strings.decryptOrFail("")));
                        model.setHash(object.getString(strings.decryptOrFail("")));
                        model.setLabel(object.getString(strings.decryptOrFail("")));
                        model.setOwner(object.getString(strings.decryptOrFail("")));
                        animations.add(model);
                    }
                } catch (JSONException e) {
                    Log.d("com.example.aod", e.toString());
                }
                // Fewer than six items marks the last page. With 4 items the 4 models are shown
                // without a footer and hasMore is false; with 0 a "no items" toast appears; with 6
                // the list gets 6 models plus a DefaultModel footer, 7 rows in all, and hasMore
                // becomes true so scrolling can call loadMore.
                if (response.length() < 6) {
                    if (response.length() > 0) {
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastHelper.info(GetAnimations.this, getResources().getString(R.string.list_updatelist_noitem)).show();
                    }
                    AppSettings.endlessLoading1 = true;
                    hasMore = false;
                } else {
                    hasMore = true;
                    AppSettings.endlessLoading1 = false;
                    animations.add(new DefaultModel());
                    adapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed first page hides the spinner, shows the server-error layout and wires
                // its retry button to the refresh button's listener, which is set in onResume.
                VolleyLog.d("com.example.aod", "Error" + error.getMessage());
                Log.d("com.example.aod", error.toString());
                hideProgress();
                serverErrorLayout.setVisibility(View.VISIBLE);
                serverRetryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshButton.performClick();
                    }
                });
            }
        }) {

            // Two headers per request. The second value is a fixed prefix plus responseBody from
            // the latest ServerFetchTask, so this GET carries whatever that task last extracted.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put(strings.decryptOrFail(""), strings.decryptOrFail(""));
                params.put(strings.decryptOrFail(""), strings.decryptOrFail("") + responseBody);
                return params;
            }

        };
        requestQueue.add(firstRequest);
    }

    // Installs a TLS socket factory that keeps the platform's certificate and hostname checks
    @SuppressLint("TrulyRandom")
    public void setupSsl() {
        // A failure here is logged and kept in lastError, which makes the running ServerFetchTask
        // take its error branch in onPostExecute even if the HTTP call afterwards succeeds.
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            Log.d("com.example.aod", e.toString());
            lastError = e;
        }
    }

    /**
     * Reacts only to the keyboard's search action; other editor actions return false so their
     * default handling goes on. Focus is cleared and the keyboard hidden before the search URL is
     * built.
     */
    public void setupSearch() {
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    searchEdit.clearFocus();
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    }
                    String query = textView.getText().toString();
                    // Example: "42" sets searchLimit to 42 and the URL carries 42 and 43; "cats"
                    // fails to parse, so the URL carries 66 and 67.
                    try {
                        searchLimit = Integer.parseInt(query);
                    } catch (NumberFormatException ignored) {
                        searchLimit = 66;
                    }
                    // The query appears twice, each copy passed through Uri.encode. The literal
                    // "(" at the end of searchUrlSuffix and ")" at the start of searchUrlClose
                    // bracket the two limit values.
                    searchUrl = searchUrlPrefix + Uri.encode(query) + searchUrlMiddle + Uri.encode(query) + searchUrlSuffix + searchLimit + searchUrlEnd + (searchLimit + 1) + searchUrlClose;
                    // Uri.encode already writes spaces in the query as %20, so this replace only
                    // changes spaces inside the fixed fragments.
                    searchUrl = searchUrl.replace(" ", "%20");
                    currentUrl = searchUrl;
                    // Posting to the handler starts the load after this editor callback has
                    // returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkNetworkAndLoad();
                        }
                    });
                    // Returning true marks the search action as consumed.
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Checks the network before each listing load. With a connection it shows both spinners and
     * runs a fresh ServerFetchTask. Without one it empties the list, hides the spinners and shows
     * the network-state layout. connectivityManager is obtained only in onCreate, so this method
     * needs that lookup to have returned a manager.
     */
    public void checkNetworkAndLoad() {
        networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            animSpinner.setVisibility(View.VISIBLE);
            categorySpinner.setVisibility(View.VISIBLE);
            networkStateLayout.setVisibility(View.GONE);
            loadTask = new ServerFetchTask();
            loadTask.execute();
        } else {
            hideProgress();
            adapter.clearItems();
            adapter.notifyDataSetChanged();
            animSpinner.setVisibility(View.GONE);
            categorySpinner.setVisibility(View.GONE);
            networkStateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the ServerFetchTask background thread. It POSTs requestBody to apiUrl and, on HTTP
     * 200, stores one string field of the JSON reply in parsedResult and returns it. Failures are
     * caught here and recorded in lastError rather than thrown.
     */
    public String fetchResponse() {
        serverFailed = false;
        try {
            // On API 21 and below, setupSsl installs the default TLS socket factory before the
            // connection is opened.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                setupSsl();
            }
            URL url = new URL(apiUrl);
            // The cast throws ClassCastException for a non-HTTPS apiUrl; that lands in the catch
            // below and ends up in lastError.
            connection = (HttpsURLConnection) url.openConnection();
            // setDoOutput must be true for getOutputStream to accept the request body.
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty(
                    strings.decryptOrFail(""),
                    strings.decryptOrFail(""));
            connection.setRequestProperty(
                    "Accept",
                    strings.decryptOrFail(""));
            connection.setRequestMethod(strings.decryptOrFail(""));
            connection.connect();
            OutputStream outputStream = connection.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(requestBody);
            bufferedWriter.close();
            outputStream.close();
            // getResponseCode completes the exchange; only a 200 reply has its body read.
            responseCode = connection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;
                // readLine drops the line breaks, so a multi-line JSON reply is joined into one
                // string before parsing.
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                bufferedReader.close();
                JSONObject receivedObject = new JSONObject(builder.toString());
                parsedResult = receivedObject.getString(strings.decryptOrFail(""));
            }
        } catch (Exception e) {
            Log.d("com.example.aod", e.toString());
            lastError = e;
        } finally {
            // The finally block disconnects on success and on failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return parsedResult;
    }

    /**
     * Shows an indefinite snackbar with a retry action after a failed next page. The action steps
     * pageOffset back by 6 so that loadMore's own +6 asks for the same offset again, e.g. a
     * failure at 12 goes to 6 and the retry requests 12.
     */
    public void showLoadMoreSnackbar() {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.loadmore_snack_txt), Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(getResources().getColor(R.color.snack_btn))
                .setAction(getResources().getString(R.string.loadmore_snack_btn), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pageOffset -= 6;
                        loadMore();
                    }
                });
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(getResources().getColor(R.color.snack_bg));
        // Colors the snackbar's message view, found by the design library's view id.
        TextView snackAction = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        snackAction.setTextColor(getResources().getColor(R.color.snack_txt));
        snackbar.show();
    }

    /**
     * Asks for the six items after pageOffset and merges them into the list in place of the footer
     * row.
     */
    public void loadMore() {
        // The error path removed the footer; it is put back here so that the success handler's
        // removal of the last row drops a footer and not a model.
        if (loadMoreFailed) {
            animations.add(new DefaultModel());
            adapter.notifyDataSetChanged();
        }
        pageOffset += 6;
        pageParam = String.valueOf(pageOffset);
        pageUrl = currentUrl + strings.decryptOrFail("") + pageParam;
        if (loadMoreQueue == null) loadMoreQueue = Volley.newRequestQueue(this);
        loadMoreRequest = new JsonArrayRequest(Request.Method.GET,
                pageUrl, null, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                // Removes the trailing footer before the new models are appended.
                if (animations.size() > 0) {
                    animations.remove(animations.size() - 1);
                }
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        AnimationModel model = new AnimationModel();
                        model.setName(object.getString(strings.decryptOrFail("")));
                        model.setExtension(object.getString(strings.decryptOrFail("")));
                        model.setSize(object.getString(strings.decryptOrFail("")));
                        model.setType(object.getString(strings.decryptOrFail("")));
                        model.setPath(object.getString(strings.decryptOrFail("")));
                        model.setUrl(object.getString(strings.decryptOrFail("")));
                        model.setHash(object.getString(strings.decryptOrFail("")));
                        model.setLabel(object.getString(strings.decryptOrFail("")));
                        model.setOwner(object.getString(strings.decryptOrFail("")));
                        animations.add(model);
                    }
                    loadMoreFailed = false;
                    // Trace from 6 models plus footer (7 rows): the footer is removed, leaving 6.
                    // A 3-item reply gives 9 rows; the insert covers positions 6 to 8 and the
                    // removal at 9 is where the adapter's footer moved to. A 6-item reply gives 12
                    // models plus a new footer (13 rows); the insert starts at 13-6-1 = 6 and
                    // covers 6 rows, and the old footer stays last.
                    if (response.length() < 6 && response.length() > 0) {
                        adapter.notifyItemRangeInserted(animations.size() - response.length(), response.length());
                        adapter.notifyItemRemoved(animations.size());
                        AppSettings.endlessLoading1 = true;
                        hasMore = false;
                    } else if (response.length() >= 6) {
                        animations.add(new DefaultModel());
                        adapter.notifyItemRangeInserted(animations.size() - response.length() - 1, response.length());
                        hasMore = true;
                        AppSettings.endlessLoading1 = false;
                    } else {
                        adapter.notifyItemRemoved(animations.size());
                        hasMore = false;
                        AppSettings.endlessLoading1 = true;
                    }
                } catch (JSONException e) {
                    Log.d("com.example.aod", e.toString());
                    adapter.notifyDataSetChanged();
                    hasMore = false;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("com.example.aod", "Error" + error.getMessage());
                Log.d("com.example.aod", error.toString());
                showLoadMoreSnackbar();
                ToastHelper.error(GetAnimations.this, getResources().getString(R.string.list_loadmore_error)).show();
                if (animations.size() > 0) {
                    animations.remove(animations.size() - 1);
                    adapter.notifyItemRemoved(animations.size());
                    loadMoreFailed = true;
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put(strings.decryptOrFail(""), strings.decryptOrFail(""));
                params.put(strings.decryptOrFail(""), strings.decryptOrFail("") + responseBody);
                return params;
            }
        };
        loadMoreQueue.add(loadMoreRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen and decrypts the endpoint and URL fragments. When a network is up it
        // also wires the search box, both spinners and the grid; the spinners' selection callbacks
        // then start the first load.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_get_animations);

        // Replaces this thread's StrictMode policy with one that permits every operation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        progressBar = (ProgressBar) findViewById(R.id.g_progressBar);
        progressBar.setIndeterminate(true);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);
        progressContainer = (RelativeLayout) findViewById(R.id.g_ll_pb);
        progressContainer.setVisibility(View.VISIBLE);

        handler = new Handler();
        // Starts at 200 so that onPostExecute follows the success path unless fetchResponse
        // records another status.
        responseCode = 200;
        loadTask = new ServerFetchTask();
        strings = new AppGuard();
        // apiUrl and requestBody are used only by fetchResponse.
        apiUrl = strings.decryptOrFail("") + strings.decryptOrFail("")
                + strings.decryptOrFail("") + strings.decryptOrFail("");
        requestBody = strings.decryptOrFail("") + strings.decryptOrFail("")
                + strings.decryptOrFail("");

        // The two default URLs serve the first and second sort labels when no category is chosen;
        // the two category URLs get the category id appended.
        defaultUrlA = strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("") + strings.decryptOrFail("");

        defaultUrlB = strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("") + strings.decryptOrFail("");

        categoryUrlA = strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("") + strings.decryptOrFail("");

        categoryUrlB = strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("") + strings.decryptOrFail("");

        // setupSearch joins the search fragments in this order: prefix, query, middle, query,
        // suffix, limit, end, limit+1, close.
        searchUrlPrefix = strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("");

        searchUrlMiddle = strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("") + strings.decryptOrFail("");

        searchUrlSuffix = strings.decryptOrFail("") + strings.decryptOrFail("") +
                strings.decryptOrFail("") + "(" + strings.decryptOrFail("") + strings.decryptOrFail("");

        searchUrlEnd = strings.decryptOrFail("") + strings.decryptOrFail("") + strings.decryptOrFail("");

        searchUrlClose = ")" + strings.decryptOrFail("");

        // Lets the sort spinner's first callback pick a URL without loading; see the category
        // listener.
        firstSelection = true;
        hasMore = false;
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.ga_coordinator);
        loadMoreFailed = false;
        networkStateLayout = (RelativeLayout) findViewById(R.id.c_rl_network_state);
        networkStateLayout.setVisibility(View.GONE);
        unauthorizedLayout = (RelativeLayout) findViewById(R.id.c_rl_401_state);
        unauthorizedLayout.setVisibility(View.GONE);
        serverErrorLayout = (RelativeLayout) findViewById(R.id.rl_server_state);
        serverErrorLayout.setVisibility(View.GONE);
        searchEdit = (EditText) findViewById(R.id.anim_search_edit);
        refreshButton = (Button) findViewById(R.id.c_btn_fragment3_refresh);
        updateButton = (Button) findViewById(R.id.c_btn_fragment3_Update);
        serverRetryButton = (Button) findViewById(R.id.btn_fragment3_server);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        animSpinner = (Spinner) findViewById(R.id.g_sp_json);
        categorySpinner = (Spinner) findViewById(R.id.g_sp_json_cat);
        adapter = new AnimsAdapter(this, animations);
        subContainer = (RelativeLayout) findViewById(R.id.g_sub03_container);
        recyclerView = (RecyclerView) findViewById(R.id.g_recycler_view);

        // Without an active network at start, search, spinners and adapter stay unset; the refresh
        // button wired in onResume restarts the activity to try again.
        if (networkInfo != null && networkInfo.isConnected()) {

            setupSearch();

            // Dropdown rows are built with getView and recolored so they match the selected item's
            // color.
            ArrayAdapter arrayAdapter = new ArrayAdapter<String>(GetAnimations.this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.getanimations)) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.parseColor("#C02942"));
                    return v;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }
            };

            ArrayAdapter arrayAdapterCat = new ArrayAdapter<String>(GetAnimations.this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.animcat)) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView) v.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.parseColor("#C02942"));
                    return v;
                }
            };

            animSpinner.setAdapter(arrayAdapter);
            categorySpinner.setAdapter(arrayAdapterCat);
            // No category until the category spinner reports a selection.
            categoryId = -1;

            // Needs the getanimations array to hold at least two labels. Selections are matched by
            // string equality against the first two labels, so any other label matches no branch
            // and leaves currentUrl unchanged.
            String sortItem = getResources().getStringArray(R.array.getanimations)[0];
            final String sortItem2 = getResources().getStringArray(R.array.getanimations)[1];

            animSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    AppSettings.endlessLoading1 = true;
                    // Child 0 is the view showing the current selection; it can be null before the
                    // spinner is laid out, hence the check.
                    TextView adapterText = (TextView) adapterView.getChildAt(0);
                    if (adapterText != null) {
                        adapterText.setTextColor(Color.parseColor("#C02942"));
                    }

                    // While firstSelection is set, only currentUrl is chosen; the category
                    // listener starts the load and clears the flag.
                    if (firstSelection) {
                        if (animSpinner.getSelectedItem().equals(sortItem)) {
                            currentUrl = defaultUrlA;
                        } else if (animSpinner.getSelectedItem().equals(sortItem2)) {
                            currentUrl = defaultUrlB;
                        }
                    } else if (categoryId == -1) {
                        if (animSpinner.getSelectedItem().equals(sortItem)) {
                            currentUrl = defaultUrlA;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkNetworkAndLoad();
                                }
                            });
                            sortIndex = 0;
                        } else if (animSpinner.getSelectedItem().equals(sortItem2)) {
                            currentUrl = defaultUrlB;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkNetworkAndLoad();
                                }
                            });
                            sortIndex = 1;
                        }
                    } else {
                        if (animSpinner.getSelectedItem().equals(sortItem)) {
                            currentUrl = categoryUrlA + String.valueOf(categoryId);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkNetworkAndLoad();
                                }
                            });
                        } else if (animSpinner.getSelectedItem().equals(sortItem2)) {
                            currentUrl = categoryUrlB + String.valueOf(categoryId);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkNetworkAndLoad();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Needs the animcat array to hold at least twelve labels, or these lookups throw
            // ArrayIndexOutOfBoundsException.
            String catOne = getResources().getStringArray(R.array.animcat)[0];
            String catTwo = getResources().getStringArray(R.array.animcat)[1];
            String catThree = getResources().getStringArray(R.array.animcat)[2];
            String catFour = getResources().getStringArray(R.array.animcat)[3];
            String catFive = getResources().getStringArray(R.array.animcat)[4];
            String catSix = getResources().getStringArray(R.array.animcat)[5];
            String catSeven = getResources().getStringArray(R.array.animcat)[6];
            String catEight = getResources().getStringArray(R.array.animcat)[7];
            String catNine = getResources().getStringArray(R.array.animcat)[8];
            String catTen = getResources().getStringArray(R.array.animcat)[9];
            String catEleven = getResources().getStringArray(R.array.animcat)[10];
            String catTwelve = getResources().getStringArray(R.array.animcat)[11];

            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    AppSettings.endlessLoading1 = true;
                    TextView adapterText = (TextView) adapterView.getChildAt(0);
                    if (adapterText != null) {
                        adapterText.setTextColor(Color.parseColor("#C02942"));
                    }
                    // Labels map to server ids out of order, e.g. the third label gives 4 and the
                    // sixth gives 2; the first label or an unmatched one gives -1.
                    if (categorySpinner.getSelectedItem().equals(catOne)) {
                        categoryId = -1;
                    } else if (categorySpinner.getSelectedItem().equals(catTwo)) {
                        categoryId = 8;
                    } else if (categorySpinner.getSelectedItem().equals(catThree)) {
                        categoryId = 4;
                    } else if (categorySpinner.getSelectedItem().equals(catFour)) {
                        categoryId = 3;
                    } else if (categorySpinner.getSelectedItem().equals(catFive)) {
                        categoryId = 5;
                    } else if (categorySpinner.getSelectedItem().equals(catSix)) {
                        categoryId = 2;
                    } else if (categorySpinner.getSelectedItem().equals(catSeven)) {
                        categoryId = 9;
                    } else if (categorySpinner.getSelectedItem().equals(catEight)) {
                        categoryId = 10;
                    } else if (categorySpinner.getSelectedItem().equals(catNine)) {
                        categoryId = 6;
                    } else if (categorySpinner.getSelectedItem().equals(catTen)) {
                        categoryId = 11;
                    } else if (categorySpinner.getSelectedItem().equals(catEleven)) {
                        categoryId = 7;
                    } else if (categorySpinner.getSelectedItem().equals(catTwelve)) {
                        categoryId = 12;
                    } else {
                        categoryId = -1;
                    }
                    // Uses the same URL choice as the sort listener, so a change to either spinner
                    // reloads the list for the current pair of selections.
                    if (categoryId == -1) {
                        if (animSpinner.getSelectedItem().equals(sortItem)) {
                            currentUrl = defaultUrlA;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkNetworkAndLoad();
                                }
                            });
                            sortIndex = 0;
                        } else if (animSpinner.getSelectedItem().equals(sortItem2)) {
                            currentUrl = defaultUrlB;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkNetworkAndLoad();
                                }
                            });
                            sortIndex = 1;
                        }
                    } else {
                        if (animSpinner.getSelectedItem().equals(sortItem)) {
                            currentUrl = categoryUrlA + String.valueOf(categoryId);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkNetworkAndLoad();
                                }
                            });
                        } else if (animSpinner.getSelectedItem().equals(sortItem2)) {
                            currentUrl = categoryUrlB + String.valueOf(categoryId);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkNetworkAndLoad();
                                }
                            });
                        }
                    }
                    // Cleared here so later sort spinner selections also start a load.
                    firstSelection = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Taking 2 as grid column
            final GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);

            // For edge spacing
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(gridSpacing, gridEdgeSpacing, gridIncludeEdge));

            recyclerView.setLayoutManager(mLayoutManager);
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // view type 0 fills one column, view type 1 the whole row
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

            // Set scroll listener to implement load more feature
            recyclerView.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int page) {
                    // The 1-second delay means hasMore is read when the runnable runs, so a page
                    // that finished loading in the meantime decides whether loadMore is called.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (hasMore) {
                                loadMore();
                            }
                        }
                    }, 1000);
                }
            });

            // The grid's own size does not depend on its contents, so item changes do not trigger
            // a full relayout.
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

        } else {
            // No network at start: the progress bar is hidden and the network-state layout is
            // shown.
            hideProgress();
            networkStateLayout.setVisibility(View.VISIBLE);
            animSpinner.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(true);
            requestQueue.stop();
        }
        if (loadMoreQueue != null) {
            loadMoreQueue.cancelAll(true);
            loadMoreQueue.stop();
        }
        if (firstRequest != null) {
            firstRequest.cancel();
        }
        if (loadMoreRequest != null) {
            loadMoreRequest.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        if (adapter != null) {
            adapter.clearItems();
            adapter.release();
        }
        if (recyclerView != null) {
            recyclerView.getRecycledViewPool().clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Glide.get(this).clearMemory();
        Glide.with(this).pauseRequests();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Glide.with(getApplication()).isPaused()) {
            Glide.with(getApplication()).resumeRequests();
        }
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any selection currentUrl is empty, so refresh falls back to the first
                // default URL.
                if (currentUrl.equals("")) {
                    currentUrl = defaultUrlA;
                }
                ConnectivityManager cm = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    networkInfo = cm.getActiveNetworkInfo();
                    // Without a connection the click does nothing.
                    if (networkInfo == null || !networkInfo.isConnected()) return;
                    // The restart finishes this instance; the lines that follow still change the
                    // views of the finishing one.
                    reloadActivity();
                    hideProgress();
                    setupSearch();
                    serverErrorLayout.setVisibility(View.GONE);
                    networkStateLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * One-shot loader: onPreExecute and onPostExecute run on the UI thread, and doInBackground
     * calls fetchResponse on a worker thread.
     */
    class ServerFetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppSettings.endlessLoading1 = true;
            // Empties the list and shows progress before the request starts, so an earlier listing
            // is not shown while the new one loads.
            adapter.clearItems();
            adapter.notifyDataSetChanged();
            showProgress();
            // Resets responseBody and lastError so values from an earlier run do not steer this
            // run's onPostExecute.
            responseBody = null;
            lastError = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                responseBody = fetchResponse();
            } catch (Exception e) {
                Log.d("com.example.aod", e.toString());
                lastError = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // No exception was recorded, so the HTTP status decides the next step.
            if (lastError == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A 400 status clears the list and shows the unauthorized layout, whose
                        // button opens a view intent for the app's store listing by package name.
                        if (responseCode == HttpsURLConnection.HTTP_BAD_REQUEST) {
                            hideProgress();
                            adapter.clearItems();
                            adapter.notifyDataSetChanged();
                            serverFailed = true;
                            unauthorizedLayout.setVisibility(View.VISIBLE);
                            updateButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                                    startActivity(intent);
                                }
                            });
                        } else if (responseCode != HttpsURLConnection.HTTP_OK) {
                            hideProgress();
                            adapter.clearItems();
                            adapter.notifyDataSetChanged();
                            serverFailed = true;
                            serverErrorLayout.setVisibility(View.VISIBLE);
                            serverRetryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    refreshButton.performClick();
                                }
                            });
                        }
                        // Checks the network again; the first-page GET starts only when a
                        // connection exists and no server failure was flagged above.
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo == null || !networkInfo.isConnected()) {
                            hideProgress();
                            adapter.clearItems();
                            adapter.notifyDataSetChanged();
                            animSpinner.setVisibility(View.GONE);
                            categorySpinner.setVisibility(View.GONE);
                            networkStateLayout.setVisibility(View.VISIBLE);
                        } else if (!serverFailed) {
                            fetchAnimations(currentUrl);
                        }
                    }
                });
            } else {
                // An exception in fetchResponse or setupSsl leads here: progress is hidden, the
                // network-state layout shown, both spinners hidden and an error toast displayed.
                hideProgress();
                networkStateLayout.setVisibility(View.VISIBLE);
                animSpinner.setVisibility(View.GONE);
                categorySpinner.setVisibility(View.GONE);
                ToastHelper.error(GetAnimations.this, getResources().getString(R.string.createtheme_random_err)).show();
            }
        }
    }
    //endregion
}
