/*
 * Shows a two-column grid of items fetched from a server, for one of two spinner categories or for
 * a query typed in the search box. A category choice or a search sets currentUrl and posts
 * reloadList, which runs NetworkFetchTask. That task POSTs requestBody to listUrl, keeps one
 * string field of the JSON reply as pageToken, then checks responseCode and connectivity before
 * loadList(currentUrl) issues a Volley GET that sends pageToken in a header. Scrolling near the
 * end calls loadMore, which asks for the next page with pageOffset raised by 6. A DefaultRecord at
 * the end of items acts as the loading row, while hasMore and AppSettings.endlessLoading3 track
 * whether another page may follow.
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

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.lorveza.animated.alwaysondisplay.AppSettings;
import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.adapter.AppGuard;
import com.lorveza.animated.alwaysondisplay.adapter.ProductsAdapter;
import com.lorveza.animated.alwaysondisplay.addons.EndlessScrollListener3;
import com.lorveza.animated.alwaysondisplay.addons.GridSpacingItemDecoration;
import com.lorveza.animated.alwaysondisplay.addons.ToastHelper;
import com.lorveza.animated.alwaysondisplay.model.BaseRecord;
import com.lorveza.animated.alwaysondisplay.model.DefaultRecord;
import com.lorveza.animated.alwaysondisplay.model.ProductModel;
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

/**
 * Holds all view, paging and request state for one gallery page; most methods run on the main
 * thread through mainHandler or Volley callbacks, while fetchJsonField runs on the AsyncTask
 * worker thread.
 */
public class GallerySubFragment extends Fragment
{
    // General Variables
    public Context appContext;
    /**
     * Built over items in onCreateView; every edit to items below is followed by a notify call on
     * this adapter so the grid matches the list.
     */
    private ProductsAdapter galleryAdapter;
    public GalleryListener listener;
    private AppGuard stringDecoder;

    // View Variables
    private ProgressBar progressBar;
    private Handler mainHandler;
    /**
     * Parsed ProductModel entries, followed by a trailing DefaultRecord loading row while hasMore
     * is true; loadMore and its error path remove the last element assuming it is that row.
     */
    private List<BaseRecord> items = new ArrayList<>();

    // Paging Variables
    private int pageOffset = 0;
    /**
     * Text form of pageOffset, appended to currentUrl when building the next page request.
     */
    public String pageOffsetString;
    /**
     * Last string read from the POST reply; it is not reset per call, so fetchJsonField returns
     * the previous value when a later request fails or answers with a code other than 200.
     */
    private String json = null;
    /**
     * Value sent in the second request header of loadList and loadMore; cleared in onPreExecute
     * and refilled by doInBackground before any list request is made.
     */
    private String pageToken = null;

    // Connectivity Variables
    public ConnectivityManager connectivityManager;
    private NetworkInfo activeNetwork;
    /**
     * True only when the last page held six or more items; the delayed load-more runnable checks
     * it at run time, so a page that comes back short stops further paging.
     */
    public boolean hasMore = false;
    /**
     * Gates the spinner listener: while false, a selection only records currentUrl and
     * categoryIndex and loads nothing; refreshNetworkState and setUserVisibleHint set it true when
     * connected.
     */
    private boolean networkReady = false;

    // RecyclerView
    public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;
    /**
     * Column count passed to GridLayoutManager; the span lookup below returns 2 for the loading
     * row, so the two values must stay equal.
     */
    private static final int WIDTH_COL = 2;
    /**
     * Column count given to the spacing decoration; it should match WIDTH_COL so spacing lines up
     * with the real columns.
     */
    public static int spanCount = 2;
    public static int itemSpacing = 20;
    public static boolean includeEdge = true;

    // Spinner Variables
    public int categoryIndex = 0;
    /**
     * First two entries of the R.array.shoes resource; the spinner listener compares the selected
     * item against these to pick primaryThemeUrl or secondaryThemeUrl.
     */
    String primaryCategory;
    String secondaryCategory;

    // Inputs
    private EditText searchEdit;
    private Spinner categorySpinner;
    private Button refreshButton;
    private Button updateButton;
    private Button retryButton;

    // Flags
    private boolean resumedFromPause = false;

    // Layouts
    public RelativeLayout container;
    private RelativeLayout loadingContainer;
    private RelativeLayout networkErrorLayout;
    private RelativeLayout serverErrorLayout;
    private RelativeLayout unauthorizedLayout;
    public CoordinatorLayout coordinatorLayout;

    // Request Variables
    private RequestQueue requestQueue;
    /**
     * Separate queue for paging requests so loadList can cancel and stop requestQueue without
     * touching an in-flight load-more, and the reverse.
     */
    private RequestQueue loadMoreQueue;
    public NetworkFetchTask fetchTask;
    JsonArrayRequest loadMoreRequest;
    JsonArrayRequest searchRequest;

    // Class Variables
    public Exception lastException;
    private String primaryThemeUrl;
    private String secondaryThemeUrl;
    private String currentUrl = "";
    /**
     * Set by onPostExecute on a 400 or other non-200 code to keep loadList from running;
     * fetchJsonField clears it at the start of each fetch.
     */
    private boolean serverError;

    // Boolean
    public boolean loadingMore;

    // Http Request Variables
    public String requestUrl;
    private String listUrl;
    private String requestBody;
    public HttpsURLConnection httpConnection;
    /**
     * Starts at 200 in onCreateView and is overwritten by each fetchJsonField call; onPostExecute
     * reads it on the main thread to choose between the list, the unauthorized view and the server
     * error view.
     */
    public int responseCode;

    // Search Url Variables
    private String urlPrefix;
    private String urlQueryPrefix;
    private String urlSizeParam;
    private String urlSizeSuffix;
    private String urlEnd;
    /**
     * Page size placed in the search URL; the search listener replaces it with the query when the
     * query parses as an integer, else resets it to 66.
     */
    private int searchPageSize = 66;
    private String searchUrl;

    public interface GalleryListener {}

    public GallerySubFragment()
    {
        // Required empty public constructor
    }

    private void getStandardUrl()
    {
        // The fetchJsonField target, joined from four decoder results; stringDecoder must exist
        // before any of these builder methods run.
        listUrl = stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("");
    }

    private void getRequestBody()
    {
        // Body text that fetchJsonField writes to the POST stream as UTF-8.
        requestBody = stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("");
    }

    private void getDefaultThemeUrl()
    {
        // URL that the spinner's first category and the refresh button's empty-URL fallback both
        // use.
        primaryThemeUrl = stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("");
    }

    private void getAlternateThemeUrl()
    {
        // URL used when the spinner's second category is selected.
        secondaryThemeUrl = stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("");
    }

    private void getSearchUrlPrefix()
    {
        // Start of searchUrl; the encoded query follows it directly.
        urlPrefix = stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("");
    }

    private void getSearchUrlQueryPrefix()
    {
        // Placed between the two copies of the encoded query in searchUrl.
        urlQueryPrefix = stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("");
    }

    private void getSearchSizeParam()
    {
        // Ends with an opening parenthesis; searchPageSize follows, and the closing parenthesis
        // begins urlEnd, so both size values sit between the pair.
        urlSizeParam = stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + "(" + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("");
    }

    private void getSearchSizeSuffix()
    {
        // Separates searchPageSize from searchPageSize + 1 in searchUrl.
        urlSizeSuffix = stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("") + stringDecoder.decryptOrFail("");
    }

    private void getSearchUrlEnd()
    {
        // Closes the parenthesis that urlSizeParam opened, then appends the final decoded piece.
        urlEnd = ")" + stringDecoder.decryptOrFail("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        appContext = getContext();

        // Sets a thread policy that lets the current thread do any operation without StrictMode
        // penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Guard
        stringDecoder = new AppGuard();

        // Get Api Url
        getStandardUrl();

        // Get Request Body
        getRequestBody();

        // Get Default Theme Url
        getDefaultThemeUrl();

        // Get Alternate Theme Url
        getAlternateThemeUrl();

        // Url Prefix
        getSearchUrlPrefix();

        // Url Query Prefix
        getSearchUrlQueryPrefix();

        // Url Size Param
        getSearchSizeParam();

        // Url Size Suffix
        getSearchSizeSuffix();

        // Url End
        getSearchUrlEnd();

        View v;
        // Created on the thread that runs onCreateView, so every Runnable posted or delayed here
        // runs on the main thread where views may be touched.
        mainHandler = new Handler();
        // Starts at 200 so that no error view is chosen before a real response code is recorded.
        responseCode = 200;

        hasMore = false;

        // Boolean
        networkReady = false;

        // Request Queue
        requestQueue = Volley.newRequestQueue(appContext);
        // A new queue is also built here so that loadMore can stop it without a null check.
        loadMoreQueue = Volley.newRequestQueue(appContext);

        // Fetch Task
        fetchTask = new NetworkFetchTask();

        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_gallery_sub02, container, false);

        coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.g2_coordinator);

        loadingMore = false;

        // Network Error
        networkErrorLayout = (RelativeLayout) v.findViewById(R.id.rl_network_state);
        // All three state views start hidden; the later code only makes them visible, apart from
        // the refresh button which hides the network and server views again.
        networkErrorLayout.setVisibility(View.GONE);

        // Unauthorized Access
        unauthorizedLayout = (RelativeLayout) v.findViewById(R.id.rl_401_state);
        unauthorizedLayout.setVisibility(View.GONE);

        // Server Error Access
        serverErrorLayout = (RelativeLayout) v.findViewById(R.id.rl_server_state);
        serverErrorLayout.setVisibility(View.GONE);

        // Loading Layout
        loadingContainer = (RelativeLayout)v.findViewById(R.id.ll_pb);
        loadingContainer.setVisibility(View.GONE);

        // Edit text
        searchEdit = (EditText)v.findViewById(R.id.g2_search_edit);

        // Buttons
        refreshButton = (Button)v.findViewById(R.id.btn_fragment3_refresh);
        updateButton = (Button)v.findViewById(R.id.btn_fragment3_Update);
        retryButton = (Button)v.findViewById(R.id.btn_fragment3_server);

        // ConnectivityManager
        connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getSystemService can return null, so activeNetwork stays null and the disconnected
        // branch below runs.
        if (connectivityManager != null)
        {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }

        // Spinners
        categorySpinner = (Spinner)v.findViewById(R.id.sp_json);

        // ProgressBars
        progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        // Tints the indeterminate spinner black with SRC_IN, keeping the drawable's shape and
        // replacing its colour.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);

        // Adapters
        galleryAdapter = new ProductsAdapter(appContext, items);

        // RecyclerView
        this.container = (RelativeLayout) v.findViewById(R.id.sub02_container);
        recyclerView = (RecyclerView)v.findViewById(R.id.recycler_view);

        layoutManager = new GridLayoutManager(appContext, WIDTH_COL);

        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, itemSpacing, includeEdge));
        // Spans must add up to WIDTH_COL: two type-0 items fill one row at 1 + 1, and a type-1
        // item takes a whole row by itself at 2.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(final int position)
            {
                // Content items take one column, the loading item spans the row
                switch (galleryAdapter.getItemViewType(position))
                {
                    case 0:
                        return 1;

                    case 1:
                        return 2;

                    default:
                        return -1;
                }
            }
        });

        // Item changes do not alter the RecyclerView's own size, so it can skip a full relayout on
        // each notify call.
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new EndlessScrollListener3(layoutManager)
        {
            @Override
            public void onLoadMore(final int page)
            {
                // The 1500 ms delay gives the loading row time to appear; hasMore is read when the
                // Runnable runs, so a reload during that window that ends with a short page
                // cancels the extra request.
                mainHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (hasMore) loadMore();
                    }
                }, 1500);
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        // Connectivity is checked once here; the spinner, search box listener and adapter are
        // wired only in the connected branch.
        if (activeNetwork != null && activeNetwork.isConnected())
        {
            // Setting the Listener
            setupSearchListener();

            // Spinner Initialization and Setup
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.shoes))
            {
                @Override
                public View getDropDownView(final int position, final View convertView, final ViewGroup parent)
                {
                    ((TextView) super.getView(position, convertView, parent).findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#C02942"));
                    return super.getDropDownView(position, convertView, parent);
                }

                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent)
                {
                    return super.getView(position, convertView, parent);
                }
            };

            // Layout
            categorySpinner.setAdapter(spinnerArrayAdapter);
            // The resource must have at least two entries, since the indexes 0 and 1 are read
            // directly.
            String[] shoes = getResources().getStringArray(R.array.shoes);
            primaryCategory = shoes[0];
            secondaryCategory = shoes[1];

            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
                {
                    // Sets the shared paging flag before any load, to the same value used when no
                    // further page is expected.
                    AppSettings.endlessLoading3 = true;
                    // Child 0 is the view currently shown in the closed spinner; it is tinted
                    // again on every selection and may be null before layout.
                    TextView selectedText = (TextView) parent.getChildAt(0);

                    if (selectedText != null)
                    {
                        selectedText.setTextColor(Color.parseColor("#C02942"));
                    }

                    // A selected entry that matches neither of the first two resource strings
                    // changes nothing.
                    if (categorySpinner.getSelectedItem().equals(primaryCategory))
                    {
                        currentUrl = primaryThemeUrl;

                        // Posted rather than called directly so reloadList runs after the
                        // selection callback returns.
                        if (networkReady)   mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                reloadList();
                            }
                        });

                        categoryIndex = 0;
                    }

                    else if (categorySpinner.getSelectedItem().equals(secondaryCategory))
                    {
                        currentUrl = secondaryThemeUrl;

                        if (networkReady)   mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                reloadList();
                            }
                        });

                        categoryIndex = 1;
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent)
                {

                }
            });

            // Set only when connected, so a fragment created offline has no adapter until the
            // refresh button sets it.
            recyclerView.setAdapter(galleryAdapter);
        }

        else
        {
            // Offline at creation: the network error view replaces the spinner, and networkReady
            // stays false.
            hideLoading();
            networkErrorLayout.setVisibility(View.VISIBLE);
            categorySpinner.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    public void refreshNetworkState()
    {
        activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected())
        {
            resumedFromPause = false;
            networkReady = true;
            categorySpinner.setVisibility(View.VISIBLE);
            AppSettings.endlessLoading3 = true;
        }

        else
        {
            hideLoading();
            galleryAdapter.clearProducts();
            galleryAdapter.notifyDataSetChanged();
            networkErrorLayout.setVisibility(View.VISIBLE);
            categorySpinner.setVisibility(View.GONE);
            networkReady = false;
        }
    }

    private void showLoading()
    {
        if (loadingContainer != null && loadingContainer.getVisibility() == View.GONE)
        {
            loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading()
    {
        if (loadingContainer != null && loadingContainer.getVisibility() == View.VISIBLE)
        {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    public void reloadList()
    {
        activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected())
        {
            categorySpinner.setVisibility(View.VISIBLE);
            networkErrorLayout.setVisibility(View.GONE);
            fetchTask = new NetworkFetchTask();
            fetchTask.execute();
        }

        else
        {
            hideLoading();
            galleryAdapter.clearProducts();
            galleryAdapter.notifyDataSetChanged();
            networkErrorLayout.setVisibility(View.VISIBLE);
            categorySpinner.setVisibility(View.GONE);
            networkReady = false;
        }
    }

    class NetworkFetchTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            AppSettings.endlessLoading3 = true;
            // The list is emptied here and not in loadList, so loadList's response handler only
            // ever appends to an empty list.
            galleryAdapter.clearProducts();
            galleryAdapter.notifyDataSetChanged();
            showLoading();
            lastException = null;
            // Cleared so the list requests never carry a token from a previous category or search.
            pageToken = null;
        }

        @Override
        protected Void doInBackground(Void... urls)
        {
            try
            {
                // fetchJsonField catches its own exceptions and stores them in lastException, so
                // the catch below is reached only for failures outside it.
                pageToken = fetchJsonField();
            }

            catch (Exception e)
            {
                Log.d("com.lorveza", e.toString());
                lastException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // With no exception, the decision rests on responseCode; any exception skips the
            // response code checks and shows the server error view with a toast.
            if (lastException == null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Check if Response is 400
                        if (responseCode == 400)
                        {
                            hideLoading();
                            galleryAdapter.clearProducts();
                            galleryAdapter.notifyDataSetChanged();
                            serverError = true;
                            unauthorizedLayout.setVisibility(View.VISIBLE);
                            updateButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // The store URL is built from the running app's package name,
                                    // so it matches whatever package this build is installed as.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + appContext.getPackageName()));
                                    GallerySubFragment.this.startActivity(intent);
                                }
                            });
                        }

                        // Check if Response is not 200
                        else if (responseCode != 200)
                        {
                            hideLoading();
                            galleryAdapter.clearProducts();
                            galleryAdapter.notifyDataSetChanged();
                            serverError = true;
                            serverErrorLayout.setVisibility(View.VISIBLE);
                            retryButton.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    refreshButton.performClick();
                                }
                            });
                        }

                        activeNetwork = connectivityManager.getActiveNetworkInfo();

                        if (activeNetwork != null && activeNetwork.isConnected())
                        {
                            // serverError, set just above for both non-200 branches, blocks the
                            // list request; on a 200 it stays false, as fetchJsonField cleared it.
                            if (!serverError) loadList(currentUrl);
                        }

                        else
                        {
                            hideLoading();
                            galleryAdapter.clearProducts();
                            galleryAdapter.notifyDataSetChanged();
                            networkErrorLayout.setVisibility(View.VISIBLE);
                            categorySpinner.setVisibility(View.GONE);
                            networkReady = false;
                        }
                    }
                });
            }

            else
            {
                hideLoading();
                serverErrorLayout.setVisibility(View.VISIBLE);
                // Retry forwards to the refresh button, which rebuilds the spinner and restores
                // the network state.
                retryButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        refreshButton.performClick();
                    }
                });
                ToastHelper.error(appContext, getResources().getString(R.string.createtheme_random_err)).show();
            }
        }
    }

    @SuppressLint("TrulyRandom")
    public void setupSsl()
    {
        try
        {
            // Install a socket factory backed by the platform's default trust managers
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }

        catch (Exception e)
        {
            Log.d("com.lorveza",e.toString());
            lastException = e;
        }
    }

    public String fetchJsonField()
    {
        serverError = false;

        try
        {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            {
                setupSsl();
            }

            URL url = new URL(listUrl);
            httpConnection = (HttpsURLConnection) url.openConnection();

            // Setup a bunch of other stuff for our HttpURLConnection
            httpConnection.setDoOutput(true);
            // Connect and read each wait at most 15000 ms, so a stalled server ends in an
            // exception and the server error view rather than a hung task.
            httpConnection.setConnectTimeout(15000);
            httpConnection.setReadTimeout(15000);
            httpConnection.setRequestProperty(stringDecoder.decryptOrFail(""), stringDecoder.decryptOrFail(""));
            httpConnection.setRequestProperty("Accept", stringDecoder.decryptOrFail(""));
            httpConnection.setRequestMethod(stringDecoder.decryptOrFail(""));
            httpConnection.connect();

            //write
            OutputStream outputStream = httpConnection.getOutputStream();
            // Closing the writer flushes the body; the response code below can only be read after
            // the request has been fully sent.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(requestBody);
            writer.close();
            outputStream.close();

            responseCode = httpConnection.getResponseCode();

            //read
            if (httpConnection.getResponseCode() == 200)
            {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String temp;

                // readLine drops line breaks, so a reply spread over several lines is joined into
                // one string before JSON parsing, which treats line breaks as whitespace anyway.
                while ((temp = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(temp);
                }

                bufferedReader.close();

                JSONObject jsonResponse = new JSONObject(stringBuilder.toString());
                json = jsonResponse.getString(stringDecoder.decryptOrFail(""));
            }
        }

        catch (Exception e)
        {
            Log.d("com.lorveza", e.toString());
            lastException = e;
        }

        finally
        {
            if (httpConnection != null)
            {
                httpConnection.disconnect();
            }
        }

        return json;
    }

    public void loadMore()
    {
        // True only after a failed load-more removed the loading row; re-adding it keeps the
        // response handler's remove-last step from dropping a real item.
        if (loadingMore)
        {
            items.add(new DefaultRecord());
            galleryAdapter.notifyDataSetChanged();
        }

        // A page holds six items, matching the thresholds in both response handlers.
        pageOffset += 6;
        pageOffsetString = String.valueOf(pageOffset);
        requestUrl = currentUrl + stringDecoder.decryptOrFail("") + pageOffsetString;

        if (appContext != null)
        {
            // The old queue is stopped and replaced on every call, so an earlier page request
            // still waiting in it is not dispatched.
            loadMoreQueue.stop();
            loadMoreQueue = Volley.newRequestQueue(appContext);
            loadMoreRequest = new JsonArrayRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONArray>()
            {
                @Override
                public void onResponse(final JSONArray response)
                {
                    // The last element is taken to be the loading row; its index after removal
                    // equals the new size, which is the position passed to notifyItemRemoved.
                    if (items.size() > 0)
                    {
                        // Remove Loading Item
                        items.remove(items.size() - 1);
                        galleryAdapter.notifyItemRemoved(items.size());
                    }

                    try
                    {
                        // Parsing json array response
                        for (int i = 0;  i < response.length();  i++)
                        {
                            JSONObject obj = response.getJSONObject(i);
                            ProductModel item = new ProductModel();
                            item.setPngUrl(obj.getString(stringDecoder.decryptOrFail("")));
                            item.setApngUrl(obj.getString(stringDecoder.decryptOrFail("")));
                            item.setAnimId(obj.getString(stringDecoder.decryptOrFail("")));
                            item.setRating(obj.getString(stringDecoder.decryptOrFail("")));
                            item.setDate(obj.getString(stringDecoder.decryptOrFail("")));
                            item.setFileSize(obj.getString(stringDecoder.decryptOrFail("")));
                            item.setAnimName(obj.getString(stringDecoder.decryptOrFail("")));
                            item.setProductId(obj.getString(stringDecoder.decryptOrFail("")));
                            item.setIsDark(obj.getString(stringDecoder.decryptOrFail("")));
                            item.setTitle(obj.getString(stringDecoder.decryptOrFail("")));
                            item.setAgifUrl(obj.getString(stringDecoder.decryptOrFail("")));
                            item.setIsFlip(obj.getString(stringDecoder.decryptOrFail("")));
                            items.add(item);
                        }

                        // Cleared on any parsed response so the next loadMore does not add a
                        // second loading row.
                        loadingMore = false;

                        // With 1 to 5 items this is the last page: only the new items are
                        // announced, for example 12 items plus 4 new gives a range starting at 12
                        // with count 4.
                        if (response.length() < 6 && response.length() > 0)
                        {
                            galleryAdapter.notifyItemRangeInserted(items.size() - response.length(), response.length());
                            hasMore = false;
                            AppSettings.endlessLoading3 = true;
                        }

                        else if (response.length() >= 6)
                        {
                            items.add(new DefaultRecord());
                            // Counts the new loading row as well: with 12 items before, 6 new plus
                            // the row make 19, so the range starts at 19 − 6 − 1 = 12 with count
                            // 7.
                            galleryAdapter.notifyItemRangeInserted(items.size() - response.length() - 1, response.length() + 1);
                            hasMore = true;
                            AppSettings.endlessLoading3 = false;
                        }

                        else
                        {
                            // An empty page: the loading row is already gone and nothing was
                            // added, so paging just stops.
                            hasMore = false;
                            AppSettings.endlessLoading3 = true;
                        }
                    }

                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            },new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    VolleyLog.d("com.lorveza", "Error" + error.getMessage());
                    Log.d("com.lorveza",error.toString());
                    showLoadMoreSnackbar();
                    ToastHelper.error(appContext, getResources().getString(R.string.list_loadmore_error)).show();

                    // Removes the loading row, as a success would, and marks loadingMore so the
                    // retry through the snackbar restores it before requesting again.
                    if (items.size() > 0)
                    {
                        items.remove(items.size() - 1);
                        galleryAdapter.notifyItemRemoved(items.size());
                        loadingMore = true;
                    }
                }
            })
            {
                @Override
                public Map<String, String> getHeaders()
                {
                    Map<String, String> headers = new HashMap<String, String>();

                    // The second header value joins a decoded prefix with the current pageToken;
                    // loadList sends the same two headers.
                    headers.put(stringDecoder.decryptOrFail(""), stringDecoder.decryptOrFail(""));
                    headers.put(stringDecoder.decryptOrFail(""), stringDecoder.decryptOrFail("") + pageToken);

                    return headers;
                }
            };

            // Adding request to request queue
            loadMoreQueue.add(loadMoreRequest);
        }
    }

    public void showLoadMoreSnackbar()
    {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, getResources().getString(R.string.loadmore_snack_txt), Snackbar.LENGTH_INDEFINITE).setActionTextColor(getResources().getColor(R.color.snack_btn)).setAction(getResources().getString(R.string.loadmore_snack_btn), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pageOffset -= 6;
                loadMore();
            }
        });

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.snack_bg));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.snack_txt));
        snackbar.show();
    }

    public void setupSearchListener()
    {
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
            {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    searchEdit.clearFocus();
                    InputMethodManager imm = (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null)
                    {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    String query = v.getText().toString();

                    try
                    {
                        // A query that parses as an integer also becomes the page size: "10" gives
                        // sizes 10 and 11, while "abc" falls back to 66 and 67.
                        searchPageSize = Integer.parseInt(query);
                    }

                    catch(NumberFormatException nfe) {
                        searchPageSize = 66;
                    }

                    // The query is URL-encoded twice into the URL, and the size pair brackets
                    // searchPageSize and one more than it.
                    searchUrl = urlPrefix + Uri.encode(query) + urlQueryPrefix + Uri.encode(query) + urlSizeParam + searchPageSize + urlSizeSuffix + (searchPageSize + 1) + urlEnd;
                    // Uri.encode already turns spaces in the query into %20, so this only affects
                    // spaces that come from the decoded URL pieces.
                    searchUrl = searchUrl.replace(" ","%20");

                    currentUrl = searchUrl;

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            reloadList();
                        }
                    });

                    // Returning true consumes the action, so the editor does not also apply its
                    // default handling.
                    handled = true;
                }

                return handled;
            }
        });
    }

    public void loadList(String url)
    {
        if (searchRequest != null)
        {
            searchRequest.cancel();
        }

        if (requestQueue != null)
        {
            requestQueue.cancelAll(true);
            requestQueue.stop();
        }

        pageOffset = 0;
        requestQueue = Volley.newRequestQueue(appContext);
        searchRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(final JSONArray response)
            {
                // Hide Loading progressbar
                hideLoading();

                try
                {
                    // Parsing json array response
                    for (int i = 0;  i < response.length();  i++)
                    {
                        JSONObject obj = response.getJSONObject(i);
                        ProductModel item = new ProductModel();
                        item.setPngUrl(obj.getString(stringDecoder.decryptOrFail("")));
                        item.setApngUrl(obj.getString(stringDecoder.decryptOrFail("")));
                        item.setAnimId(obj.getString(stringDecoder.decryptOrFail("")));
                        item.setRating(obj.getString(stringDecoder.decryptOrFail("")));
                        item.setDate(obj.getString(stringDecoder.decryptOrFail("")));
                        item.setFileSize(obj.getString(stringDecoder.decryptOrFail("")));
                        item.setAnimName(obj.getString(stringDecoder.decryptOrFail("")));
                        item.setProductId(obj.getString(stringDecoder.decryptOrFail("")));
                        item.setIsDark(obj.getString(stringDecoder.decryptOrFail("")));
                        item.setTitle(obj.getString(stringDecoder.decryptOrFail("")));
                        item.setAgifUrl(obj.getString(stringDecoder.decryptOrFail("")));
                        item.setIsFlip(obj.getString(stringDecoder.decryptOrFail("")));
                        items.add(item);
                    }
                }

                catch (JSONException e)
                {
                    Log.d("com.lorveza", e.toString());
                }

                // Uses the reply's length, not the count actually parsed, so a reply of 6 whose
                // third object is malformed still enables paging.
                if (response.length() < 6)
                {
                    if (response.length() > 0)  galleryAdapter.notifyDataSetChanged();
                    else
                    {
                        ToastHelper.info(appContext, getResources().getString(R.string.list_updatelist_noitem)).show();
                    }

                    AppSettings.endlessLoading3 = true;
                    hasMore = false;
                }

                else
                {
                    hasMore = true;
                    AppSettings.endlessLoading3 = false;
                    // The loading row is added after the items, so the span lookup gives it a full
                    // row below them.
                    items.add(new DefaultRecord());
                    galleryAdapter.notifyDataSetChanged();
                }
            }
        },new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                VolleyLog.d("com.lorveza", "Error" + error.getMessage());
                Log.d("com.lorveza",error.toString());
                hideLoading();
                // The failed list keeps the loader hidden and offers retry through the refresh
                // button's handler.
                serverErrorLayout.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        refreshButton.performClick();
                    }
                });
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put(stringDecoder.decryptOrFail(""), stringDecoder.decryptOrFail(""));
                headers.put(stringDecoder.decryptOrFail(""),stringDecoder.decryptOrFail("") + pageToken);

                return headers;
            }
        };

        // Adding request to request queue
        requestQueue.add(searchRequest);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resumedFromPause = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && resumedFromPause && !networkReady)
        {
            activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected())
            {
                reloadList();
                // Both flags are updated after reloadList is called, so a further visibility
                // change does not start a second reload.
                resumedFromPause = false;
                networkReady = true;
            }

            else
            {
                hideLoading();
                galleryAdapter.clearProducts();
                galleryAdapter.notifyDataSetChanged();
                networkErrorLayout.setVisibility(View.VISIBLE);
                categorySpinner.setVisibility(View.GONE);
                networkReady = false;
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (requestQueue != null)
        {
            requestQueue.cancelAll(true);
        }

        if (loadMoreQueue != null)
        {
            loadMoreQueue.cancelAll(true);
        }

        if (searchRequest != null)
        {
            searchRequest.cancel();
        }

        if (loadMoreRequest != null)
        {
            loadMoreRequest.cancel();
        }

        if (fetchTask != null)
        {
            fetchTask.cancel(true);
        }

        if (galleryAdapter != null)
        {
            galleryAdapter.clearProducts();
            galleryAdapter.release();
        }

        mainHandler.removeCallbacksAndMessages(null);

        if (recyclerView != null)
        {
            recyclerView.getRecycledViewPool().clear();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (Glide.with(appContext).isPaused())
        {
            Glide.with(appContext).resumeRequests();
        }

        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // networkReady is cleared while the spinner is rebuilt and set again by
                // refreshNetworkState at the end of the connected branch; hasMore is cleared so no
                // delayed loadMore fires meanwhile.
                networkReady = false;
                hasMore = false;

                // Before any category or search has set a URL, refresh falls back to the first
                // category's URL.
                if (currentUrl.equals(""))
                {
                    currentUrl = primaryThemeUrl;
                }

                activeNetwork = connectivityManager.getActiveNetworkInfo();

                if (activeNetwork != null && activeNetwork.isConnected())
                {
                    hideLoading();
                    serverErrorLayout.setVisibility(View.GONE);
                    networkErrorLayout.setVisibility(View.GONE);
                    categorySpinner.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);

                    // Setting the Listener
                    setupSearchListener();

                    // Spinner Initialization and Setup
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.shoes))
                    {
                        @Override
                        public View getDropDownView(final int position, final View convertView, final ViewGroup parent)
                        {
                            ((TextView) super.getView(position, convertView, parent).findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#C02942"));
                            return super.getDropDownView(position, convertView, parent);
                        }

                        @Override
                        public View getView(final int position, final View convertView, final ViewGroup parent)
                        {
                            return super.getView(position, convertView, parent);
                        }
                    };

                    // Layout
                    categorySpinner.setAdapter(spinnerArrayAdapter);
                    String[] shoes = getResources().getStringArray(R.array.shoes);
                    primaryCategory = shoes[0];
                    secondaryCategory = shoes[1];

                    categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
                        {
                            // Unlike the listener built in onCreateView, this one leaves
                            // AppSettings.endlessLoading3 alone; refreshNetworkState sets it
                            // instead.
                            TextView selectedText = (TextView) parent.getChildAt(0);

                            if (selectedText != null)
                            {
                                selectedText.setTextColor(Color.parseColor("#C02942"));
                            }

                            if (categorySpinner.getSelectedItem().equals(primaryCategory))
                            {
                                currentUrl = primaryThemeUrl;

                                if (networkReady)   mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        reloadList();
                                    }
                                });

                                categoryIndex = 0;
                            }

                            else if (categorySpinner.getSelectedItem().equals(secondaryCategory))
                            {
                                currentUrl = secondaryThemeUrl;

                                if (networkReady)   mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        reloadList();
                                    }
                                });

                                categoryIndex = 1;
                            }
                        }

                        @Override
                        public void onNothingSelected(final AdapterView<?> parent)
                        {

                        }
                    });

                    recyclerView.setAdapter(galleryAdapter);

                    // Network
                    refreshNetworkState();
                }
            }
        });
    }
}
