/*
 * Builds a display theme from an animation (a downloaded one or an uploaded GIF) and a background
 * image (a downloaded one or one picked from the gallery), previews it under a live clock and
 * date, and saves it as a database row. State is shared two ways. Static AppSettings fields hold
 * the selected ids, sourceType, themeSelected, gifSelected, previewReady and gifLock. Instance
 * fields hold the loaded bytes, the GifDrawable and the switch flags. onResume and refreshState
 * rebuild the status icons, the Save button and the previews from those flags and from which files
 * exist on disk, then hand over to updateSelection. The Random dialog starts a chain:
 * InfoFetchTask gets a token, handleInfoResponse issues Volley requests, startDownload picks which
 * of three AsyncTasks run, and each task AES-encrypts its file and then starts the next one while
 * driving the ring progress bar.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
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
import com.lorveza.animated.alwaysondisplay.addons.RingProgressBar;
import com.lorveza.animated.alwaysondisplay.addons.ToastHelper;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.model.AnimationModel;
import com.lorveza.animated.alwaysondisplay.model.CardEntry;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * onCreate must run before any other entry point, because every directory path, the AES key, both
 * Handlers and the SharedPreferences instance are assigned there and are used unguarded by the
 * other methods.
 */
public class CreateTheme extends Activity {
    private GifImageView pngPreview;
    private GifImageView gifPreview;
    private TextView clockView;
    private TextView dateView;
    private Paint clockPaint;
    private Paint datePaint;
    private Rect clockBounds;
    private Rect dateBounds;
    /**
     * Cross-fade length in milliseconds, passed to every Glide load in this class.
     */
    private static int fadeDuration = 500;
    public String cacheDir;
    /**
     * Path under cacheDir where a picked gallery image is written as PNG. onResume and
     * refreshState delete it when a downloaded image is selected (selectedPngId is not 0), and
     * Save moves it into customDir when sourceType is 2.
     */
    private String customImagePath;
    private float clockWidth;
    private float clockHeight;
    private float dateWidth;
    private float dateHeight;
    private float clockTextSize;
    private float dateTextSize;
    /**
     * pngEnabled and gifEnabled are 0/1 copies of the two switches. gifEnabled also decides which
     * preview view plays which role: when it is 1 the still frame goes into pngPreview and the
     * background into gifPreview, and when it is 0 the roles are reversed.
     */
    private int pngEnabled;
    private int gifEnabled;
    private boolean use24HourFormat;
    private ImageView pngStatusIcon;
    private ImageView gifStatusIcon;
    private ImageView pngStatusIcon2;
    private ImageView customNameStatus;
    public ImageView uploadStatusIcon;
    private TextView pngLabel;
    private TextView pngLabel2;
    private TextView gifLabel;
    private TextView themeNameText;
    private TextView customNameText;
    private TextView customNameLabel;
    public TextView uploadLabel;
    private String themeNameValue;
    public RelativeLayout loadingLayout;
    private Button saveButton;
    /**
     * Kept as a field across onActivityResult calls; it is only reassigned when the returned
     * Intent carries a URI.
     */
    private Cursor pathCursor;
    /**
     * Decrypted bytes of the downloaded background image, filled by loadPreviewImage and handed to
     * Glide.
     */
    public byte[] pngBytes = null;
    /**
     * Bytes of the still frame drawn by showPngPreview. loadSavedGif fills it with the decrypted
     * ".png" of the animation, while loadTempGif and importGifFromIntent fill it with the plain
     * thumbnail of an uploaded GIF.
     */
    public byte[] gifBytes = null;
    /**
     * Decrypted animation bytes from loadSavedGif; gifDrawable is built from them.
     */
    public byte[] decryptedGifBytes = null;
    /**
     * themeExists and gifThemeExists hold what checkPngTheme and checkGifTheme return: true when
     * the database has no row for that id, and startDownload only schedules a download for a flag
     * that is true.
     */
    public boolean themeExists;
    public boolean gifThemeExists;
    /**
     * Id of the downloaded animation in use; most methods re-read it from
     * AppSettings.selectedAnimId, and 0 means none, which lets an uploaded temp GIF take over.
     */
    private int selectedId;
    /**
     * 1 after updateSelection picks a downloaded animation, 2 after importGifFromIntent accepts an
     * uploaded GIF, and 3 only in the Save branch that stores a row without a picture.
     */
    private int themeMode;
    /**
     * Length in milliseconds of one loop of the current GIF, used by playGif as the delay before
     * it restores the still frame.
     */
    public int gifDuration = 0;
    private String customName;
    /**
     * When false, onResume and refreshState call applyThemeFile to reload the chosen background. A
     * cancelled picker sets it to true, and a successful pick or a downloaded image selection sets
     * it to false.
     */
    boolean refreshPending;
    /**
     * Reassigned by several methods and closed after each query block, yet the same field is
     * queried again later by applyThemeFile, loadPreviewImage, updateSelection and the download
     * tasks.
     */
    private AnimationDatabaseHelper database;
    private static final String PREFS_NAME = "com.lorveza.animated.alwaysondisplay";
    private SharedPreferences prefs;
    protected String themeDir;
    protected String animDir;
    protected String customDir;
    protected String fileDir;
    protected String fontDir;
    /**
     * Gate for tap-to-play: playGif clears it while a loop runs, and showPngPreview or the
     * end-of-loop runnable set it again, so taps during playback are ignored.
     */
    private boolean playGifFlag = false;
    /**
     * AES key taken from stringTable in onCreate; every encrypted file in animDir and themeDir is
     * written and read with it.
     */
    public byte[] aesKey;
    private Switch gifSwitch;
    private Switch pngSwitch;
    public Typeface typeface;
    public Button randomButton;
    public RingProgressBar randomProgress;
    /**
     * Offset added to the ring progress by the second and third download tasks; resetProgress and
     * the completion listener put it back to 1.
     */
    public int progressBase;
    /**
     * Share of the ring that one download fills. For example 0.33 when three files are fetched, so
     * each task adds at most 33.
     */
    public float progressScale;
    public AppGuard stringTable;
    public AnimationModel animationInfo;
    public CardEntry themeInfo;
    /**
     * Request URL and body for fetchCustomerName, assembled from stringTable pieces in onCreate.
     */
    private String infoUrl;
    private String infoRequestBody;
    /**
     * Token from fetchCustomerName, appended to a header value in both Volley requests.
     * InfoFetchTask sets it to null before each fetch.
     */
    private String authToken;
    private RequestOptions pngGlideOptions;
    /**
     * Same as pngGlideOptions plus a signature made from a random UUID. The signature is created
     * once in onCreate, so it stays fixed for this activity instance.
     */
    private RequestOptions gifGlideOptions;
    private RequestQueue animQueue;
    private RequestQueue themeQueue;
    private JsonArrayRequest animRequest;
    private JsonArrayRequest themeRequest;
    private NetworkInfo activeNetwork;
    private GifDrawable gifDrawable;
    public String tempDir;
    /**
     * animId and themeId are numeric ids parsed from the Volley responses, and they name the files
     * the download tasks write, for example ".42.gif" for animId 42.
     */
    public int animId;
    public int themeId;
    /**
     * Download URLs, each the server field followed by urlSuffix.
     */
    public String animPngUrl;
    public String themeGifUrl;
    public String themePngUrl;
    /**
     * Animation name from the response, stored in the database by AnimPngDownloadTask.
     */
    public String animKey;
    /**
     * Choices from the Random dialog: the two toggles, the rate index (0 to 4) and the category
     * codes that are put into the request URLs.
     */
    public boolean randomAnimEnabled;
    public boolean randomPngEnabled;
    public int animRate;
    public int pngRate;
    public int animCategory;
    public int pngCategory;
    /**
     * Set when an uploaded GIF fails to copy. onResume turns the upload status red once and then
     * clears the flag.
     */
    public boolean uploadFailed;
    /**
     * HTTP status of the last fetchCustomerName call. It starts at 200 and InfoFetchTask branches
     * on it.
     */
    public int responseCode;
    /**
     * Cleared at the start of fetchCustomerName and set by InfoFetchTask when the server answers
     * 400.
     */
    public boolean apiRejected;
    public HttpsURLConnection httpsConnection;
    /**
     * Task handles kept so onPause can cancel them. Each task clears its matching error field in
     * onPreExecute, sets it from doInBackground on any exception, and reads it in onPostExecute to
     * choose between the next step and onDownloadFailed.
     */
    public ThemePngDownloadTask themePngTask;
    public ThemeGifDownloadTask themeGifTask;
    public AnimPngDownloadTask animPngTask;
    public Exception animPngError;
    public Exception themeGifError;
    public Exception themePngError;
    private String urlSuffix;
    /**
     * Failure from disableSslCheck or fetchCustomerName. When it is non-null, InfoFetchTask takes
     * the onDownloadFailed path.
     */
    public Exception infoError;
    public InfoFetchTask infoTask;
    /**
     * Both Handlers are bound to the main thread in onCreate. onPause drops every pending message
     * on both, and showPreview clears playbackHandler so a pending end-of-loop runnable cannot
     * fire late.
     */
    private Handler uiHandler;
    public Handler playbackHandler;

    /**
     * Returns a new ARGB_8888 bitmap of the requested size, drawn through a scale matrix with
     * bitmap filtering. For example, 1920x1080 scaled to 853x480 uses scaleX 0.444 and scaleY
     * 0.444. The source bitmap is not changed, and a target width or height of 0 makes
     * createBitmap throw.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        float scaleX = newWidth / (float) bitmapToScale.getWidth();
        float scaleY = newHeight / (float) bitmapToScale.getHeight();
        Matrix matrix = new Matrix();
        // Scaling about the origin, so the source drawn at (0,0) fills the whole target.
        matrix.setScale(scaleX, scaleY, 0, 0);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(bitmapToScale, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    /**
     * Turns both background status rows green or red. It also sets the global
     * AppSettings.previewReady, which several methods require, together with themeSelected, before
     * they enable Save.
     */
    private void setThemeStatus(boolean found) {
        if (found) {
            pngStatusIcon.setImageResource(R.drawable.ok);
            pngLabel.setTextColor(Color.parseColor("#007500"));
            pngStatusIcon2.setImageResource(R.drawable.ok);
            pngLabel2.setTextColor(Color.parseColor("#007500"));
            AppSettings.previewReady = true;
        } else {
            pngStatusIcon.setImageResource(R.drawable.cancel);
            pngLabel.setTextColor(Color.parseColor("#C02942"));
            pngStatusIcon2.setImageResource(R.drawable.cancel);
            pngLabel2.setTextColor(Color.parseColor("#C02942"));
            AppSettings.previewReady = false;
        }
    }

    /**
     * Turns the animation and upload status rows green or red; it changes no other state.
     */
    private void setUploadStatus(boolean found) {
        if (found) {
            gifStatusIcon.setImageResource(R.drawable.ok);
            gifLabel.setTextColor(Color.parseColor("#007500"));
            uploadStatusIcon.setImageResource(R.drawable.ok);
            uploadLabel.setTextColor(Color.parseColor("#007500"));
        } else {
            gifStatusIcon.setImageResource(R.drawable.cancel);
            gifLabel.setTextColor(Color.parseColor("#C02942"));
            uploadStatusIcon.setImageResource(R.drawable.cancel);
            uploadLabel.setTextColor(Color.parseColor("#C02942"));
        }
    }

    /**
     * Encrypts with the "AES" transformation of the default provider; the three download tasks
     * call it before writing to disk.
     */
    private static byte[] encryptAes(byte[] keyBytes, byte[] data) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);

        return cipher.doFinal(data);
    }

    /**
     * Counterpart of encryptAes, using the same transformation string. A wrong key or corrupted
     * file throws, and loadSavedGif and loadPreviewImage catch and log that.
     */
    private static byte[] decryptAes(byte[] keyBytes, byte[] encrypted) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        return cipher.doFinal(encrypted);
    }

    /**
     * Returns true when no database row exists for the random theme's id, meaning the image must
     * be downloaded. Both branches set selectedPngId and sourceType 1, so the random image becomes
     * the selected background either way. A non-numeric id makes Integer.valueOf throw
     * NumberFormatException.
     */
    public boolean checkPngTheme() {
        database = new AnimationDatabaseHelper(this);
        Cursor cursor = database.getApngByApid(themeInfo.getId());
        boolean downloadNeeded = true;
        if (cursor.getCount() > 0) {
            AppSettings.selectedPngId = Integer.valueOf(themeInfo.getId());
            AppSettings.sourceType = 1;
            downloadNeeded = false;
        } else {
            AppSettings.selectedPngId = Integer.valueOf(themeInfo.getId());
            AppSettings.sourceType = 1;
        }
        cursor.close();
        database.close();
        return downloadNeeded;
    }

    /**
     * Returns true when the random animation has no database row yet. Both branches record the id
     * and parse gifLock into AppSettings, but only the found branch also updates the selectedId
     * field.
     */
    public boolean checkGifTheme() {
        database = new AnimationDatabaseHelper(this);
        Cursor cursor = database.getAnimationByAid(String.valueOf(animationInfo.getId()));
        boolean downloadNeeded;
        if (cursor.getCount() > 0) {
            AppSettings.selectedAnimId = Integer.valueOf(animationInfo.getId());
            selectedId = AppSettings.selectedAnimId;
            AppSettings.gifLock = Integer.valueOf(animationInfo.getGifLock());
            downloadNeeded = false;
        } else {
            AppSettings.selectedAnimId = Integer.valueOf(animationInfo.getId());
            AppSettings.gifLock = Integer.valueOf(animationInfo.getGifLock());
            downloadNeeded = true;
        }
        cursor.close();
        database.close();
        return downloadNeeded;
    }

    /**
     * Common failure path for every step of the random chain: it restores the Random button, shows
     * an error toast, and rebuilds the previews and status from the current state.
     */
    public void onDownloadFailed() {
        resetProgress();
        showMessage(getResources().getString(R.string.createtheme_random_err), false);
        refreshPreview();
        refreshState();
    }

    /**
     * Shows the Random dialog. Its listeners write the toggle, rate and category choices into
     * fields, and the Generate button starts InfoFetchTask when at least one toggle is on and a
     * connected network is found.
     */
    public void Random(View view) {
        FrameLayout container = new FrameLayout(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // Inflating into a throwaway FrameLayout gives the dialog layout parent parameters; the
        // view is attached to the dialog later by setView.
        View dialogView = inflater.inflate(R.layout.dialog_random, container);
        builder.setTitle(getResources().getString(R.string.random_title));
        Spinner rateSpinner = (Spinner) dialogView.findViewById(R.id.sp_random_anim);
        Spinner pngRateSpinner = (Spinner) dialogView.findViewById(R.id.sp_random_png);
        Spinner categorySpinner = (Spinner) dialogView.findViewById(R.id.sp_random_anim_cat);
        Spinner pngCategorySpinner = (Spinner) dialogView.findViewById(R.id.sp_random_png_cat);
        Switch gifToggle = (Switch) dialogView.findViewById(R.id.sw_anim);
        Switch pngToggle = (Switch) dialogView.findViewById(R.id.sw_png);
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.animcat));
        ArrayAdapter<String> pngCategoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.pngcat));
        ArrayAdapter<String> rateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.random_rate_range));
        categorySpinner.setAdapter(categoryAdapter);
        pngCategorySpinner.setAdapter(pngCategoryAdapter);
        rateSpinner.setAdapter(rateAdapter);
        // Both rate spinners share one adapter over the same array, so their item lists are
        // identical.
        pngRateSpinner.setAdapter(rateAdapter);
        // Both rate spinners start on the third entry.
        rateSpinner.setSelection(2);
        pngRateSpinner.setSelection(2);
        // The enabled flags start from the toggles' checked state in the layout and are then kept
        // in sync by the listeners below.
        if (gifToggle.isChecked()) {
            randomAnimEnabled = true;
        } else {
            randomAnimEnabled = false;
        }

        if (pngToggle.isChecked()) {
            randomPngEnabled = true;
        } else {
            randomPngEnabled = false;
        }

        // Defaults that hold until the spinner listeners first run: category 0 and rate index 3.
        animCategory = 0;
        pngCategory = 0;
        animRate = 3;
        pngRate = 3;
        gifToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    randomAnimEnabled = true;

                } else {
                    randomAnimEnabled = false;
                }
            }
        });
        pngToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    randomPngEnabled = true;
                } else {
                    randomPngEnabled = false;
                }
            }
        });
        // Maps the rate entry at position i to index i (0 to 4), with 4 for any unmatched text.
        // The array must hold at least five entries or the reads below throw.
        String[] rateOptions = getResources().getStringArray(R.array.random_rate_range);
        final String optionThree = rateOptions[0];
        final String optionFour = rateOptions[1];
        final String optionFive = rateOptions[2];
        final String optionSix = rateOptions[3];
        final String optionSeven = rateOptions[4];
        rateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The first child is the spinner's collapsed item view; it can be null before
                // layout, hence the check.
                TextView spinnerText = (TextView) parent.getChildAt(0);
                if (spinnerText != null) {
                    spinnerText.setTextColor(Color.parseColor("#C02942"));
                }

                if (rateSpinner.getSelectedItem().equals(optionThree)) {
                    animRate = 0;
                } else if (rateSpinner.getSelectedItem().equals(optionFour)) {
                    animRate = 1;
                } else if (rateSpinner.getSelectedItem().equals(optionFive)) {
                    animRate = 2;
                } else if (rateSpinner.getSelectedItem().equals(optionSix)) {
                    animRate = 3;
                } else if (rateSpinner.getSelectedItem().equals(optionSeven)) {
                    animRate = 4;
                } else {
                    animRate = 4;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        pngRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                TextView spinnerText = (TextView) parent.getChildAt(0);
                if (spinnerText != null) {
                    spinnerText.setTextColor(Color.parseColor("#C02942"));
                }

                if (pngRateSpinner.getSelectedItem().equals(optionThree)) {
                    pngRate = 0;
                } else if (pngRateSpinner.getSelectedItem().equals(optionFour)) {
                    pngRate = 1;
                } else if (pngRateSpinner.getSelectedItem().equals(optionFive)) {
                    pngRate = 2;
                } else if (pngRateSpinner.getSelectedItem().equals(optionSix)) {
                    pngRate = 3;
                } else if (pngRateSpinner.getSelectedItem().equals(optionSeven)) {
                    pngRate = 4;
                } else {
                    pngRate = 4;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Maps the category labels to the codes sent to the server. The order is not positional:
        // for example, the second label gives 8 and the fourth gives 3. The array must hold at
        // least twelve entries.
        String[] categoryOptions = getResources().getStringArray(R.array.animcat);
        final String all = categoryOptions[0];
        final String Action = categoryOptions[1];
        final String Adventure = categoryOptions[2];
        final String Cartoon = categoryOptions[3];
        final String Comedy = categoryOptions[4];
        final String Drama = categoryOptions[5];
        final String Horror = categoryOptions[6];
        final String Other = categoryOptions[7];
        final String Romance = categoryOptions[8];
        final String Scenery = categoryOptions[9];
        final String Scifi = categoryOptions[10];
        final String Thriller = categoryOptions[11];
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                TextView spinnerText = (TextView) parent.getChildAt(0);
                if (spinnerText != null) {
                    spinnerText.setTextColor(Color.parseColor("#C02942"));
                }

                if (categorySpinner.getSelectedItem().equals(all)) {
                    animCategory = 0;
                } else if (categorySpinner.getSelectedItem().equals(Action)) {
                    animCategory = 8;
                } else if (categorySpinner.getSelectedItem().equals(Adventure)) {
                    animCategory = 4;
                } else if (categorySpinner.getSelectedItem().equals(Cartoon)) {
                    animCategory = 3;
                } else if (categorySpinner.getSelectedItem().equals(Comedy)) {
                    animCategory = 5;
                } else if (categorySpinner.getSelectedItem().equals(Drama)) {
                    animCategory = 2;
                } else if (categorySpinner.getSelectedItem().equals(Horror)) {
                    animCategory = 9;
                } else if (categorySpinner.getSelectedItem().equals(Other)) {
                    animCategory = 10;
                } else if (categorySpinner.getSelectedItem().equals(Romance)) {
                    animCategory = 6;
                } else if (categorySpinner.getSelectedItem().equals(Scenery)) {
                    animCategory = 11;
                } else if (categorySpinner.getSelectedItem().equals(Scifi)) {
                    animCategory = 7;
                } else if (categorySpinner.getSelectedItem().equals(Thriller)) {
                    animCategory = 12;
                } else {
                    animCategory = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Maps the image category labels to 0 to 10 in array order, with 0 as the fallback. The
        // array needs at least eleven entries.
        String[] pngCategoryOptions = getResources().getStringArray(R.array.pngcat);
        final String pngAll = pngCategoryOptions[0];
        final String pngAmoled = pngCategoryOptions[1];
        final String pngAnimal = pngCategoryOptions[2];
        final String pngAbstract = pngCategoryOptions[3];
        final String pngArt = pngCategoryOptions[4];
        final String pngFantasy = pngCategoryOptions[5];
        final String pngFlowers = pngCategoryOptions[6];
        final String pngNature = pngCategoryOptions[7];
        final String pngOther = pngCategoryOptions[8];
        final String pngScenery = pngCategoryOptions[9];
        final String pngTypo = pngCategoryOptions[10];
        pngCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                TextView spinnerText = (TextView) parent.getChildAt(0);
                if (spinnerText != null) {
                    spinnerText.setTextColor(Color.parseColor("#C02942"));
                }

                if (pngCategorySpinner.getSelectedItem().equals(pngAll)) {
                    pngCategory = 0;
                } else if (pngCategorySpinner.getSelectedItem().equals(pngAmoled)) {
                    pngCategory = 1;
                } else if (pngCategorySpinner.getSelectedItem().equals(pngAnimal)) {
                    pngCategory = 2;
                } else if (pngCategorySpinner.getSelectedItem().equals(pngAbstract)) {
                    pngCategory = 3;
                } else if (pngCategorySpinner.getSelectedItem().equals(pngArt)) {
                    pngCategory = 4;
                } else if (pngCategorySpinner.getSelectedItem().equals(pngFantasy)) {
                    pngCategory = 5;
                } else if (pngCategorySpinner.getSelectedItem().equals(pngFlowers)) {
                    pngCategory = 6;
                } else if (pngCategorySpinner.getSelectedItem().equals(pngNature)) {
                    pngCategory = 7;
                } else if (pngCategorySpinner.getSelectedItem().equals(pngOther)) {
                    pngCategory = 8;
                } else if (pngCategorySpinner.getSelectedItem().equals(pngScenery)) {
                    pngCategory = 9;
                } else if (pngCategorySpinner.getSelectedItem().equals(pngTypo)) {
                    pngCategory = 10;
                } else {
                    pngCategory = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        builder.setPositiveButton(getResources().getString(R.string.generate), new AlertDialog.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Connectivity is checked before any request. A missing service or a disconnected
                // network shows error toast 1 and starts nothing.
                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        // With both toggles off the dialog simply closes and no task starts.
                        if (randomAnimEnabled || randomPngEnabled) {
                            infoTask = new InfoFetchTask();
                            infoTask.execute();
                            // The button is hidden while the ring is shown; resetProgress or the
                            // ring's completion listener bring it back.
                            randomButton.setVisibility(View.GONE);
                            randomProgress.setVisibility(View.VISIBLE);
                        }
                    } else {
                        showErrorDialog(1);
                    }
                } else {
                    showErrorDialog(1);
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Saves the current selection as a product row and leaves the screen. A counter kept in
     * SharedPreferences numbers custom entries, and temp files are renamed to that number before
     * the row is written.
     */
    public void Save(View view) {
        // For example, a stored counter of 4 gives customerN 5, so an empty name becomes
        // "Custom5".
        Integer customerN = prefs.getInt("customerN", 1) + 1;
        if (AppSettings.customName.equals("") || AppSettings.customName == null) {
            AppSettings.customName = "Custom" + String.valueOf(customerN);
        }
        AppSettings.reloadFlag = 1;
        // The counter is stored before any branch runs, so it advances even when no branch below
        // inserts a row.
        prefs.edit().putInt("customerN", customerN).apply();

        // An uploaded GIF lives in tempDir under fixed temp names. They are renamed to ".N.gif"
        // and ".N.png" so the next upload cannot overwrite them, and selectedId takes N for the
        // row.
        if (themeMode == 2) {
            String customerNString = String.valueOf(customerN);
            String tempGifName = tempDir + "/.tempGif.gif";
            String tempPngName = tempDir + "/.tempGif.png";
            String newGifName = tempDir + "/." + customerNString + ".gif";
            String newPngName = tempDir + "/." + customerNString + ".png";

            File tempGifFile = new File(tempGifName);
            File tempPngFile = new File(tempPngName);

            // Both temp files must exist; otherwise nothing is renamed and selectedId keeps its
            // value.
            if (tempGifFile.exists() && tempPngFile.exists()) {
                File newGifFile = new File(newGifName);
                tempGifFile.renameTo(newGifFile);
                // If the rename fails, the still-present temp file is deleted rather than kept.
                if (tempGifFile.exists()) {
                    tempGifFile.delete();
                }

                File newPngFile = new File(newPngName);
                tempPngFile.renameTo(newPngFile);
                if (tempPngFile.exists()) {
                    tempPngFile.delete();
                }
                selectedId = customerN;
            }
        }

        // sourceType 2 means a gallery image: the number is registered as a custom image and the
        // file is moved from the cache path to ".N.png" in customDir.
        if (AppSettings.sourceType == 2) {
            database.insertCpng(customerN);
            String newImageName = customDir + "/." + String.valueOf(customerN) + ".png";
            String customerNString = String.valueOf(customerN);
            File customDirectory = new File(customDir);
            // mkdir creates only the last path segment, so the parent of customDir must already
            // exist.
            if (!customDirectory.exists()) {
                customDirectory.mkdir();
            }
            File tempCustomImage = new File(customImagePath);
            File newCustomImage = new File(newImageName);
            if (tempCustomImage.exists()) {
                tempCustomImage.renameTo(newCustomImage);
                if (tempCustomImage.exists()) {
                    tempCustomImage.delete();
                }
            }
            // The custom image number N is passed where the downloaded branch below passes
            // selectedPngId.
            database.insertProduct(0, AppSettings.customName, 0, themeMode, AppSettings.sourceType, customerN, selectedId, 0, gifEnabled, pngEnabled, 0);
        } else if (AppSettings.sourceType == 1) {
            database.insertProduct(0, AppSettings.customName, 0, themeMode, AppSettings.sourceType, AppSettings.selectedPngId, selectedId, 0, gifEnabled, pngEnabled, 0);
        } else if (AppSettings.sourceType == 0 && themeMode == 2 && AppSettings.selectedPngId == 0) {
            themeMode = 3;
            AppSettings.sourceType = 0;
            gifEnabled = 0;
            pngEnabled = 0;
            database.insertProduct(0, AppSettings.customName, 0, themeMode, AppSettings.sourceType, AppSettings.selectedPngId, selectedId, 0, gifEnabled, pngEnabled, 0);
        }
        database.close();
        // Finishes through the back-press path once the row is written.
        super.onBackPressed();
    }

    /**
     * Handles two request codes. Code 1 comes from pickImage: the picked image is decoded, scaled
     * and written as a PNG to customImagePath. Code 3899 comes from UploadGif and goes to
     * importGifFromIntent. Any other result, including a cancelled picker, only sets
     * refreshPending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageIntent) {
        super.onActivityResult(requestCode, resultCode, imageIntent);
        if (imageIntent != null && requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // A gallery pick replaces any downloaded background, so the downloaded id is cleared
            // before decoding.
            AppSettings.selectedPngId = 0;
            File tempImage = new File(customImagePath);
            // If the picker already wrote to the EXTRA_OUTPUT file set in pickImage, that file is
            // used as is and no decoding happens.
            if (!tempImage.exists()) {
                Uri uri = imageIntent.getData();
                String filePath = null;
                String[] projection = {MediaStore.Images.Media.DATA};
                // First strategy: ask the content resolver for the media DATA column to get a file
                // path. A failing query is only logged.
                if (uri != null) {
                    try {
                        pathCursor = getContentResolver().query(uri, projection, null, null, null);
                    } catch (Exception ex) {
                        Log.d("com.example", ex.toString());
                    }
                }
                if (pathCursor != null && pathCursor.getCount() > 0) {
                    pathCursor.moveToFirst();
                    int columnIndex = pathCursor.getColumnIndex(projection[0]);
                    // A missing DATA column falls through to the URI-based strategies in the else
                    // branch.
                    if (columnIndex >= 0) {
                        filePath = pathCursor.getString(columnIndex);
                        pathCursor.close();
                        // decodeFile returns null for an unreadable path, in which case nothing is
                        // written.
                        Bitmap inputImage = BitmapFactory.decodeFile(filePath);
                        if (inputImage != null) {
                            int width = inputImage.getWidth();
                            int height = inputImage.getHeight();
                            // Any side above 479 triggers scaling so that the shorter side becomes
                            // 480, keeping the aspect ratio. For example, 1920x1080 gives a factor
                            // of 480/1080, which yields 853x480; a square 1000x1000 becomes
                            // 480x480.
                            if (width > 479 || height > 479) {
                                float scaleFactor = 1;
                                if (width > height) {
                                    scaleFactor = 480f / (float) height;
                                } else if (width < height) {
                                    scaleFactor = 480f / (float) width;
                                } else {
                                    scaleFactor = 480f / (float) height;
                                }
                                int newHeight = (int) ((float) height * scaleFactor);
                                int newWidth = (int) ((float) width * scaleFactor);
                                Bitmap scaledImage = scaleBitmap(inputImage, newWidth, newHeight);
                                try {
                                    // PNG at quality 100; the PNG format ignores the quality
                                    // value.
                                    FileOutputStream out = new FileOutputStream(tempImage);
                                    scaledImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();
                                } catch (Exception ex) {
                                    Log.d("com.example", ex.toString());
                                }
                            } else {

                                try {
                                    FileOutputStream out = new FileOutputStream(tempImage);
                                    inputImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();
                                } catch (Exception ex) {
                                    Log.d("com.example", ex.toString());
                                }
                            }
                        }
                    } else {
                        if (imageIntent.getData() != null) {
                            // Second strategy: treat the URI's encoded path as a file path, which
                            // works for file URIs.
                            String imagePath = imageIntent.getData().getEncodedPath();
                            File fileCheck = new File(imagePath);
                            if (fileCheck.exists()) {
                                Bitmap inputImage = BitmapFactory.decodeFile(imagePath);
                                if (inputImage != null) {
                                    int width = inputImage.getWidth();
                                    int height = inputImage.getHeight();
                                    if (width > 479 || height > 479) {
                                        float scaleFactor = 1;
                                        if (width > height) {
                                            scaleFactor = 480f / (float) height;
                                        } else if (width < height) {
                                            scaleFactor = 480f / (float) width;
                                        } else {
                                            scaleFactor = 480f / (float) height;
                                        }
                                        int newHeight = (int) ((float) height * scaleFactor);
                                        int newWidth = (int) ((float) width * scaleFactor);
                                        Bitmap scaledImage = scaleBitmap(inputImage, newWidth, newHeight);
                                        try {
                                            FileOutputStream out = new FileOutputStream(tempImage);
                                            scaledImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                                            out.flush();
                                            out.close();
                                        } catch (Exception ex) {
                                            Log.d("com.example", ex.toString());
                                        }
                                    } else {
                                        try {
                                            FileOutputStream out = new FileOutputStream(tempImage);
                                            inputImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                                            out.flush();
                                            out.close();
                                        } catch (Exception ex) {
                                            Log.d("com.example", ex.toString());
                                        }
                                    }
                                }
                            } else {
                                // Last strategy: let MediaStore decode the URI through the content
                                // resolver. Its IOException is caught for the whole
                                // scale-and-write block.
                                Uri imageUri = imageIntent.getData();
                                try {
                                    Bitmap inputImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                                    if (inputImage != null) {
                                        int width = inputImage.getWidth();
                                        int height = inputImage.getHeight();
                                        if (width > 479 || height > 479) {
                                            float scaleFactor = 1;
                                            if (width > height) {
                                                scaleFactor = 480f / (float) height;
                                            } else if (width < height) {
                                                scaleFactor = 480f / (float) width;
                                            } else {
                                                scaleFactor = 480f / (float) height;
                                            }
                                            int newHeight = (int) ((float) height * scaleFactor);
                                            int newWidth = (int) ((float) width * scaleFactor);
                                            Bitmap scaledImage = scaleBitmap(inputImage, newWidth, newHeight);
                                            FileOutputStream out = new FileOutputStream(tempImage);
                                            scaledImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                                            out.flush();
                                            out.close();
                                        } else {
                                            FileOutputStream out = new FileOutputStream(tempImage);
                                            inputImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                                            out.flush();
                                            out.close();
                                        }
                                    }
                                } catch (IOException e) {
                                    Log.d("com.example", e.toString());
                                }
                            }
                        }
                    }
                } else {
                    // Reached when the query gave no cursor or no rows. The same
                    // path-then-resolver fallback runs, but with the decoded getPath instead of
                    // getEncodedPath.
                    if (imageIntent.getData() != null) {
                        String imagePath = imageIntent.getData().getPath();
                        File fileCheck = new File(imagePath);
                        if (fileCheck.exists()) {
                            Bitmap inputImage = BitmapFactory.decodeFile(imagePath);
                            if (inputImage != null) {
                                int width = inputImage.getWidth();
                                int height = inputImage.getHeight();
                                if (width > 479 || height > 479) {
                                    float scaleFactor = 1;
                                    if (width > height) {
                                        scaleFactor = 480f / (float) height;
                                    } else if (width < height) {
                                        scaleFactor = 480f / (float) width;
                                    } else {
                                        scaleFactor = 480f / (float) height;
                                    }
                                    int newHeight = (int) ((float) height * scaleFactor);
                                    int newWidth = (int) ((float) width * scaleFactor);
                                    Bitmap scaledImage = scaleBitmap(inputImage, newWidth, newHeight);
                                    try {
                                        FileOutputStream out = new FileOutputStream(tempImage);
                                        scaledImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.flush();
                                        out.close();
                                    } catch (Exception ex) {
                                        Log.d("com.example", ex.toString());
                                    }
                                } else {
                                    try {
                                        FileOutputStream out = new FileOutputStream(tempImage);
                                        inputImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.flush();
                                        out.close();
                                    } catch (Exception ex) {
                                        Log.d("com.example", ex.toString());
                                    }
                                }
                            }
                        } else {
                            Uri imageUri = imageIntent.getData();
                            try {
                                Bitmap inputImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                                if (inputImage != null) {
                                    int width = inputImage.getWidth();
                                    int height = inputImage.getHeight();
                                    if (width > 479 || height > 479) {
                                        float scaleFactor = 1;
                                        if (width > height) {
                                            scaleFactor = 480f / (float) height;
                                        } else if (width < height) {
                                            scaleFactor = 480f / (float) width;
                                        } else {
                                            scaleFactor = 480f / (float) height;
                                        }
                                        int newHeight = (int) ((float) height * scaleFactor);
                                        int newWidth = (int) ((float) width * scaleFactor);
                                        Bitmap scaledImage = scaleBitmap(inputImage, newWidth, newHeight);
                                        FileOutputStream out = new FileOutputStream(tempImage);
                                        scaledImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.flush();
                                        out.close();
                                    } else {
                                        FileOutputStream out = new FileOutputStream(tempImage);
                                        inputImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.flush();
                                        out.close();
                                    }
                                }
                            } catch (IOException e) {
                                Log.d("com.example", e.toString());
                            }
                        }
                    }
                }
            }
            // After any attempt, even one where decoding produced nothing, the source is marked as
            // a gallery image and the background status turns red. Because refreshPending is now
            // false, the onResume that follows runs applyThemeFile, which turns it green if the
            // file exists.
            AppSettings.sourceType = 2;
            refreshPending = false;
            setThemeStatus(false);
        } else if (imageIntent != null && requestCode == 3899 && resultCode == Activity.RESULT_OK) {
            importGifFromIntent(imageIntent);
        } else {
            // Keeps onResume from calling applyThemeFile after a cancelled or unrelated result.
            refreshPending = true;
        }
        // onPause paused Glide requests, and this callback runs before onResume, so they are
        // resumed here for any loads started above.
        if (Glide.with(this).isPaused()) {
            Glide.with(this).resumeRequests();
        }
    }

    /**
     * Sets up the screen: both Glide option sets, the decoded paths and AES key, the Handlers, the
     * view references, the two switch listeners and the ring progress listener. It also clears the
     * shared animation selection, so each visit starts without a downloaded animation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_theme);
        // Caching is disabled because files at the same path are overwritten with new content, so
        // a cached copy would show the old image.
        pngGlideOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.placeholder2);
        gifGlideOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.placeholder2).signature(new ObjectKey(UUID.randomUUID().toString()));
        refreshPending = true;
        use24HourFormat = false;
        authToken = "";
        stringTable = new AppGuard();
        progressBase = 1;
        progressScale = 1f;
        themeExists = false;
        gifThemeExists = false;
        uploadFailed = false;
        responseCode = 200;
        // Every path and URL is assembled from stringTable pieces; cacheDir must be set before
        // customImagePath, which is built from it.
        infoUrl = stringTable.decryptOrFail("") + stringTable.decryptOrFail("") + stringTable.decryptOrFail("") + stringTable.decryptOrFail("");
        infoRequestBody = stringTable.decryptOrFail("") + stringTable.decryptOrFail("") + stringTable.decryptOrFail("");
        aesKey = stringTable.key;
        cacheDir = stringTable.decryptOrFail("");
        themeDir = stringTable.decryptOrFail("") + stringTable.decryptOrFail("");
        animDir = stringTable.decryptOrFail("") + stringTable.decryptOrFail("");
        customDir = stringTable.decryptOrFail("") + stringTable.decryptOrFail("");
        fileDir = stringTable.decryptOrFail("") + stringTable.decryptOrFail("");
        fontDir = stringTable.decryptOrFail("") + stringTable.decryptOrFail("");
        tempDir = stringTable.decryptOrFail("") + stringTable.decryptOrFail("");
        urlSuffix = stringTable.decryptOrFail("") + stringTable.decryptOrFail("");
        customImagePath = cacheDir + stringTable.decryptOrFail("");
        gifEnabled = 0;
        pngEnabled = 0;
        uiHandler = new Handler();
        playbackHandler = new Handler();
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        selectedId = 0;
        // Clearing AppSettings.selectedAnimId makes onResume and updateSelection treat the screen
        // as having no downloaded animation until another screen sets one.
        AppSettings.selectedAnimId = 0;
        selectedId = AppSettings.selectedAnimId;
        themeMode = 1;
        database = new AnimationDatabaseHelper(this);
        database.close();
        pngPreview = (GifImageView) findViewById(R.id.create_pre_png);
        gifPreview = (GifImageView) findViewById(R.id.create_pre_gif);
        clockView = (TextView) findViewById(R.id.create_pre_clock1);
        dateView = (TextView) findViewById(R.id.create_pre_clock3);
        pngStatusIcon = (ImageView) findViewById(R.id.c_status_imgv_1);
        gifStatusIcon = (ImageView) findViewById(R.id.c_status_imgv_2);
        pngLabel = (TextView) findViewById(R.id.c_tv_theme);
        themeNameText = (TextView) findViewById(R.id.c_tv_theme_name);
        pngStatusIcon2 = (ImageView) findViewById(R.id.c_status_imgv_1_2);
        pngLabel2 = (TextView) findViewById(R.id.c_tv_theme_1_2);
        gifLabel = (TextView) findViewById(R.id.c_tv_theme_2);
        customNameStatus = (ImageView) findViewById(R.id.c_status_imgv_3);
        customNameLabel = (TextView) findViewById(R.id.c_tv_theme_3);
        customNameText = (TextView) findViewById(R.id.c_tv_custom_name);
        uploadLabel = (TextView) findViewById(R.id.c_tv_theme_upload);
        uploadStatusIcon = (ImageView) findViewById(R.id.c_status_imgv_upload);
        loadingLayout = (RelativeLayout) findViewById(R.id.ll_pb);
        saveButton = (Button) findViewById(R.id.saveButton);
        // Save starts disabled (red) until a selection path enables it.
        setSaveButtonState(3);

        // A name entered earlier in AppSettings is shown as already set.
        if (!AppSettings.customName.equals("") && AppSettings.customName != null) {
            customNameText.setText(AppSettings.customName);
            customNameStatus.setImageResource(R.drawable.ok);
            customNameLabel.setTextColor(Color.parseColor("#007500"));
        }

        gifSwitch = (Switch) findViewById(R.id.c_sw_op1);
        pngSwitch = (Switch) findViewById(R.id.c_sw_op2);
        setupGifSwitch();
        setupPngSwitch();
        // Only the last directory level is created; if it is missing, the gallery PNG written to
        // customImagePath has nowhere to go.
        File cacheFolder = new File(cacheDir);
        if (!cacheFolder.exists()) {
            cacheFolder.mkdir();
        }
        // Placeholder task instances so that onPause has objects to cancel before any download has
        // run.
        themePngTask = new ThemePngDownloadTask();
        themeGifTask = new ThemeGifDownloadTask();
        animPngTask = new AnimPngDownloadTask();

        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        randomButton = (Button) findViewById(R.id.btn_random);
        randomProgress = (RingProgressBar) findViewById(R.id.ring_bar_random);
        randomProgress.setVisibility(View.GONE);
        // When the ring reaches completion, the Random button returns, a success toast shows, and
        // the progress fields go back to their starting values for the next run.
        randomProgress.setOnProgressListener(new RingProgressBar.OnProgressCompleteListener() {
            @Override
            public void onProgressComplete() {
                randomProgress.setVisibility(View.GONE);
                randomButton.setVisibility(View.VISIBLE);
                ToastHelper.success(CreateTheme.this,
                        getResources().getString(R.string.random_success_msg)).show();
                randomProgress.setProgress(1);
                progressBase = 1;
                progressScale = 1f;
            }
        });
    }

    /**
     * Frees Glide's memory cache and requests a GC as the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Glide.get(this).clearMemory();
        Runtime.getRuntime().gc();
    }

    /**
     * Stops all pending work: Handler messages, Volley requests, InfoFetchTask and the three
     * download tasks. It then resets the ring and clears and pauses Glide. Every later load path
     * first resumes Glide, because requests stay paused after this.
     */
    @Override
    protected void onPause() {
        super.onPause();
        uiHandler.removeCallbacksAndMessages(null);
        playbackHandler.removeCallbacksAndMessages(null);
        pngPreview.removeCallbacks(null);
        gifPreview.removeCallbacks(null);
        gifPreview.removeCallbacks(null);
        pngPreview.removeCallbacks(null);
        if (animRequest != null) {
            animRequest.cancel();
        }
        if (themeRequest != null) {
            themeRequest.cancel();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        // Dropping the queue references leaves them for garbage collection; the next random run
        // creates new queues.
        animQueue = null;
        themeQueue = null;
        if (themePngTask != null) {
            themePngTask.cancel(true);
        }
        if (themeGifTask != null) {
            themeGifTask.cancel(true);
        }
        if (animPngTask != null) {
            animPngTask.cancel(true);
        }
        resetProgress();
        Glide.with(this).clear(pngPreview);
        Glide.with(this).clear(gifPreview);
        Glide.with(this).pauseRequests();
        Runtime.getRuntime().gc();
    }

    /**
     * Re-derives the whole screen from AppSettings and the files on disk, because other screens
     * change the shared selection while this one is in the background. The sequence matches
     * refreshState, plus the handling of uploadFailed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Glide.with(getApplication()).isPaused()) {
            Glide.with(getApplication()).resumeRequests();
        }
        // A downloaded animation overrides an uploaded GIF, so gifSelected is cleared whenever an
        // id is set.
        selectedId = AppSettings.selectedAnimId;
        if (selectedId != 0) {
            AppSettings.gifSelected = false;
        }
        // A downloaded background makes the old gallery image obsolete, so the file is deleted and
        // applyThemeFile is allowed to run below.
        if (AppSettings.selectedPngId != 0) {
            File oldImage = new File(customImagePath);
            if (oldImage.exists()) {
                oldImage.delete();
            }
            refreshPending = false;
        }
        // updateClock also syncs gifEnabled and pngEnabled from the switches, which the preview
        // branches below depend on.
        updateClock();
        // Both a background and an animation were chosen earlier; check that their files still
        // exist.
        if (AppSettings.previewReady && AppSettings.themeSelected) {
            boolean imageExists = hasLocalImage();
            boolean pngThemeExists = hasThemePng();
            if (imageExists) {
                loadPreviewImage();
            } else {
                setThemeStatus(false);
            }
            if (pngThemeExists) {
                showPngPreview();
            } else {
                boolean gifExists = hasTempGif();
                // An uploaded GIF keeps the selection, so the empty branch leaves themeSelected as
                // it is.
                if (AppSettings.gifSelected || gifExists) {
                } else {
                    AppSettings.themeSelected = false;
                    setUploadStatus(false);
                }
            }
            // Save is enabled only when both the background file and the encrypted animation pair
            // exist.
            if (imageExists && pngThemeExists) {
                setSaveButtonState(1);
            } else {
                setSaveButtonState(3);
            }
        } else {
            // No complete selection: an uploaded GIF alone still enables Save if its temp file
            // survives, and otherwise every selection flag is cleared.
            if (AppSettings.gifSelected) {
                boolean gifExists = hasTempGif();
                if (gifExists) {
                    if (!AppSettings.themeSelected) {
                        setUploadStatus(true);
                        AppSettings.themeSelected = true;
                    }
                    setSaveButtonState(1);
                    showPngPreview();
                } else {
                    AppSettings.gifSelected = false;
                    if (AppSettings.themeSelected) {
                        AppSettings.themeSelected = false;
                        setUploadStatus(false);
                    }
                    if (uploadFailed) {
                        setUploadStatus(false);
                        uploadFailed = false;
                    }
                    setSaveButtonState(3);
                }
            } else {
                if (uploadFailed) {
                    setUploadStatus(false);
                    uploadFailed = false;
                }
                setSaveButtonState(3);
            }
        }
        // Reloads the background only after a pick or a downloaded image selection; a cancelled
        // picker leaves refreshPending true.
        if (!refreshPending) {
            applyThemeFile();
        }
        updateSelection();
    }

    /**
     * gifEnabled is set to 1 only if the switch starts checked and is never reset to 0 here. The
     * listener also runs when updateClock or importGifFromIntent call setChecked, so a
     * programmatic change re-renders the previews too.
     */
    public void setupGifSwitch() {
        if (gifSwitch.isChecked() == true) {
            gifEnabled = 1;
        }
        gifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stops the current playback and clears the preview views before the role of each
                // view changes.
                refreshPreview();
                selectedId = AppSettings.selectedAnimId;
                if (gifSwitch.isChecked()) {
                    gifSwitch.setText(getResources().getString(R.string.sw_create_1));
                    gifEnabled = 1;
                } else {
                    gifSwitch.setText(getResources().getString(R.string.sw_create_1_5));
                    gifEnabled = 0;
                }
                if (gifDrawable != null) {
                    if (gifDrawable.isRunning() || gifDrawable.isPlaying()) {
                        gifDrawable.stop();
                        gifDrawable.reset();
                    }
                }
                // Re-applies the still frame and the background so they land in the views that
                // match the new gifEnabled value.
                if (AppSettings.themeSelected || AppSettings.gifSelected) {
                    showPngPreview();
                }
                if (AppSettings.previewReady) {
                    applyThemeFile();
                }
            }
        });
    }

    /**
     * No result is requested; when this screen returns, onResume re-reads the shared selection
     * from AppSettings.
     */
    public void goGalleryCreateTheme(View v) {
        Intent intent = new Intent(this, GetAnimations.class);
        startActivity(intent);
    }

    public void goPng(View v) {
        Intent intent = new Intent(this, GetPngs.class);
        startActivity(intent);
    }

    /**
     * True when either a downloaded background for selectedPngId or a gallery image exists. With
     * selectedPngId 0 it checks for a ".0.png" file.
     */
    public boolean hasLocalImage() {
        File themeImage = new File(animDir + "/." + String.valueOf(AppSettings.selectedPngId) + ".png");
        File customImage = new File(customImagePath);
        boolean exists = false;
        if (themeImage.exists() || customImage.exists()) {
            exists = true;
        }
        return exists;
    }

    /**
     * True only when both encrypted files of the selected animation, ".id.png" and ".id.gif", are
     * in themeDir. An id of 0 always returns false.
     */
    public boolean hasThemePng() {
        boolean exists = false;
        if (selectedId != 0) {
            String pngPath = themeDir + "/." + String.valueOf(selectedId) + ".png";
            String gifPath = themeDir + "/." + String.valueOf(selectedId) + ".gif";
            File pngFile = new File(pngPath);
            File gifFile = new File(gifPath);
            if (pngFile.exists() && gifFile.exists()) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * An uploaded temp GIF only counts when no downloaded animation is selected. The companion
     * ".tempGif.png" is not checked.
     */
    public boolean hasTempGif() {
        boolean exists = false;
        if (selectedId == 0) {
            File tempGifFile = new File(tempDir + "/.tempGif.gif");
            if (tempGifFile.exists()) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * Posted to the view's queue so that it runs after layout, when the width and height are
     * known. It shrinks the date text until its bounds fit, then starts the same fitting for the
     * clock, so the two never size at the same moment.
     */
    public void fitDateText() {
        dateView.post(new Runnable() {
            @Override
            public void run() {
                dateView.invalidate();
                dateWidth = dateView.getWidth();
                dateHeight = dateView.getHeight();

                // Shrink the date text until it fits inside its view
                dateTextSize = dateView.getTextSize();
                datePaint = dateView.getPaint();
                dateBounds = new Rect();
                String dateText = String.valueOf(dateView.getText());
                datePaint.getTextBounds(dateText, 0, dateText.length(), dateBounds);
                if (dateBounds.height() > dateHeight || dateBounds.width() > dateWidth) {
                    // Each pass lowers the size by one and measures the string again with the
                    // view's current paint; text that already fits is left alone.
                    while (dateBounds.height() > dateHeight || dateBounds.width() > dateWidth) {
                        dateTextSize--;
                        dateView.setTextSize(dateTextSize);
                        datePaint = dateView.getPaint();
                        dateBounds = new Rect();
                        datePaint.getTextBounds(dateText, 0, dateText.length(), dateBounds);
                    }
                }
                fitClockText();
            }
        });
    }

    /**
     * Same fitting as fitDateText for the clock view. It is started only from there, so it runs
     * after the date has been sized.
     */
    public void fitClockText() {
        clockView.post(new Runnable() {
            @Override
            public void run() {
                clockWidth = clockView.getWidth();
                clockHeight = clockView.getHeight();

                // Shrink the clock text until it fits inside its view
                clockTextSize = clockView.getTextSize();
                clockPaint = clockView.getPaint();
                clockBounds = new Rect();
                String clockText = String.valueOf(clockView.getText());
                clockPaint.getTextBounds(clockText, 0, clockText.length(), clockBounds);
                if (clockBounds.height() > clockHeight || clockBounds.width() > clockWidth) {
                    while (clockBounds.height() > clockHeight || clockBounds.width() > clockWidth) {
                        clockTextSize--;
                        clockView.setTextSize(clockTextSize);
                        clockPaint = clockView.getPaint();
                        clockBounds = new Rect();
                        clockPaint.getTextBounds(clockText, 0, clockText.length(), clockBounds);
                    }
                    return;
                }
            }
        });
    }

    /**
     * State 1 is enabled and green, 2 is disabled and orange (used while a random download runs),
     * and any other value is disabled and red.
     */
    public void setSaveButtonState(int state) {
        if (state == 1) {
            saveButton.setEnabled(true);
            saveButton.setTextColor(Color.parseColor("#007500"));
        } else if (state == 2) {
            saveButton.setEnabled(false);
            saveButton.setTextColor(Color.parseColor("#E08326"));
        } else {
            saveButton.setEnabled(false);
            saveButton.setTextColor(Color.parseColor("#cf1020"));
        }
    }

    /**
     * Prepares an uploaded GIF: the drawable plays the temp GIF file, and gifBytes receives the
     * plain PNG thumbnail. If the PNG is missing, the IOException is printed while gifDrawable
     * stays set and gifBytes keeps its old value.
     */
    public void loadTempGif() {
        File gifFile = new File(tempDir + "/.tempGif.gif");
        if (gifFile.exists()) {
            try {
                gifDrawable = new GifDrawable(gifFile);

                File pngFile = new File(tempDir + "/.tempGif.png");
                // The buffer is sized to the file length and filled by the loop below; a short
                // read stops at -1 and leaves the rest zeroed.
                byte[] pngData = new byte[(int) pngFile.length()];

                int pngRead = 0;
                BufferedInputStream pngStream = new BufferedInputStream(new FileInputStream(pngFile));
                // read may return fewer bytes than asked, so it loops until the buffer is full or
                // the stream ends.
                while (true) {
                    int read = pngStream.read(pngData, pngRead, pngData.length - pngRead);
                    if (read == -1) {
                        break;
                    }
                    pngRead += read;
                    if (pngRead >= pngData.length)
                        break;
                }
                pngStream.close();
                gifBytes = pngData;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the selected downloaded animation: the encrypted ".png" is decrypted into gifBytes
     * (the still frame) and the encrypted ".gif" into decryptedGifBytes, which backs gifDrawable.
     * It returns true only if both decrypt and the drawable is built. A failure after the first
     * decryption leaves gifBytes updated while the drawable keeps its old value.
     */
    public boolean loadSavedGif() {
        boolean loaded = false;
        String pngPath = themeDir + "/." + String.valueOf(selectedId) + ".png";
        String gifPath = themeDir + "/." + String.valueOf(selectedId) + ".gif";
        File pngFile = new File(pngPath);
        File gifFile = new File(gifPath);
        if (gifFile.exists() && pngFile.exists()) {
            int pngLength = (int) pngFile.length();
            int gifLength = (int) gifFile.length();
            byte[] pngData = new byte[pngLength];
            byte[] gifData = new byte[gifLength];
            try {
                int pngRead = 0;
                BufferedInputStream pngInput = new BufferedInputStream(new FileInputStream(pngFile));
                while (true) {
                    int read = pngInput.read(pngData, pngRead, pngData.length - pngRead);
                    if (read == -1) {
                        break;
                    }
                    pngRead += read;
                    if (pngRead >= pngData.length)
                        break;
                }
                pngInput.close();
                gifBytes = decryptAes(aesKey, pngData);

                int gifRead = 0;
                BufferedInputStream gifInput = new BufferedInputStream(new FileInputStream(gifFile));
                while (true) {
                    int read = gifInput.read(gifData, gifRead, gifData.length - gifRead);
                    if (read == -1) {
                        break;
                    }
                    gifRead += read;
                    if (gifRead >= gifData.length)
                        break;
                }
                gifInput.close();
                decryptedGifBytes = decryptAes(aesKey, gifData);
                // GifDrawable parses the decrypted bytes; unreadable data throws and lands in the
                // catch.
                gifDrawable = new GifDrawable(decryptedGifBytes);
                loaded = true;
            } catch (Exception e) {
                Log.d("com.example", e.toString());
            }
        }
        return loaded;
    }

    /**
     * Applies the current animation choice to the UI. A downloaded animation whose files load sets
     * mode 1, and an uploaded GIF with no downloaded id keeps mode 2. Either way it wires
     * tap-to-play, turns the status rows green and shows the still frame.
     */
    public void updateSelection() {
        selectedId = AppSettings.selectedAnimId;
        if (selectedId != 0) {
            themeMode = 1;
            // When the encrypted files cannot be loaded, nothing else in this branch runs and the
            // status stays as it was.
            boolean fileExists = loadSavedGif();
            if (fileExists) {
                // The tap listener goes on the view that showPngPreview fills with the still frame
                // (pngPreview when gifEnabled is 1), so tapping the still starts playback.
                if (gifEnabled == 1) {
                    pngPreview.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (playGifFlag) {
                                playGif();
                            }
                        }
                    });
                } else {
                    gifPreview.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (playGifFlag) {
                                playGif();
                            }
                        }
                    });
                }
                gifStatusIcon.setImageResource(R.drawable.ok);
                gifLabel.setTextColor(Color.parseColor("#007500"));
                uploadStatusIcon.setImageResource(R.drawable.ok);
                uploadLabel.setTextColor(Color.parseColor("#007500"));
                AppSettings.themeSelected = true;
                AppSettings.gifSelected = false;
                // Reads column 4 of the animation row as the title; with several rows, the last
                // one wins.
                Cursor cursor = database.getAnimationByAid(String.valueOf(selectedId));
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        themeNameValue = cursor.getString(4);
                    }
                    themeNameText.setText(themeNameValue);
                } else {
                    themeNameText.setText(" ");
                }
                cursor.close();
                database.close();
            }
        } else if (themeMode == 2) {
            // Mode 2 is only reached with selectedId 0, after importGifFromIntent accepted an
            // upload.
            if (gifEnabled == 1) {
                pngPreview.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (playGifFlag) {
                            playGif();
                        }
                    }
                });
            } else {
                gifPreview.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (playGifFlag) {
                            playGif();
                        }
                    }
                });
            }
            gifStatusIcon.setImageResource(R.drawable.ok);
            gifLabel.setTextColor(Color.parseColor("#007500"));
            uploadStatusIcon.setImageResource(R.drawable.ok);
            uploadLabel.setTextColor(Color.parseColor("#007500"));
            themeNameText.setText(getResources().getString(R.string.upload_gif_op));
            AppSettings.themeSelected = true;
            AppSettings.gifSelected = true;
        }
        // Unlike onResume, this can enable Save without checking files, because the branches above
        // already loaded or accepted them.
        if (AppSettings.previewReady && AppSettings.themeSelected) {
            setSaveButtonState(1);
        }
        if (AppSettings.themeSelected) {
            showPngPreview();
        }
    }

    /**
     * Redraws the preview clock with the saved time format, colours and font, then syncs the
     * switch flags. For example, 21:05 shows as "9:05" with "h:mm" and as "21:05" with "HH:mm".
     * When gifLock is 1, the GIF switch is forced on and disabled.
     */
    public void updateClock() {
        use24HourFormat = prefs.getBoolean("C24hFormat", false);
        Long time = System.currentTimeMillis();
        SimpleDateFormat simpleTimeFormat;
        if (use24HourFormat) {
            simpleTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            simpleTimeFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMMM EEEE", Locale.getDefault());

        String TimeString = simpleTimeFormat.format(time);
        String DateString = simpleDateFormat.format(time);
        clockView.setText(TimeString);
        dateView.setText(DateString);

        // Text was just replaced, so both views are refitted after layout.
        fitDateText();

        // With a shared colour one preference tints both views; -1, the fallback, is opaque white
        // as an ARGB int.
        if (prefs.getBoolean("isSameColor", true)) {
            clockView.setTextColor(prefs.getInt("allColor", -1));
            dateView.setTextColor(prefs.getInt("allColor", -1));
        } else {
            clockView.setTextColor(prefs.getInt("clockColor", -1));
            dateView.setTextColor(prefs.getInt("dateColor", -1));
        }

        loadTypeface();
        clockView.setTypeface(typeface);
        dateView.setTypeface(typeface);
        if (gifSwitch.isChecked() == true) {
            gifEnabled = 1;
        } else {
            gifEnabled = 0;
        }
        if (pngSwitch.isChecked() == true) {
            pngEnabled = 1;
        } else {
            pngEnabled = 0;
        }
        // A locked animation must play, so the switch is checked and disabled. setChecked fires
        // the switch listener when the state actually changes.
        if (AppSettings.gifLock == 1) {
            gifSwitch.setChecked(true);
            gifSwitch.setEnabled(false);
            gifSwitch.setText(getResources().getString(R.string.sw_create_1_2));
            gifEnabled = 1;
        } else {
            if (gifSwitch.isEnabled() == false) {
                gifSwitch.setEnabled(true);
            }
            // Re-setting the switch from the flag keeps its label in step with gifEnabled;
            // setChecked only fires the listener when the state changes.
            if (gifEnabled == 1) {
                gifSwitch.setChecked(true);
                gifSwitch.setText(getResources().getString(R.string.sw_create_1));
            } else {
                gifEnabled = 0;
                gifSwitch.setChecked(false);
                gifSwitch.setText(getResources().getString(R.string.sw_create_1_5));
            }
        }
    }

    /**
     * Same rebuild as onResume, called after a random download finishes or fails; it leaves
     * uploadFailed alone. It must run on the main thread because it touches views and Glide.
     */
    public void refreshState() {
        if (Glide.with(getApplication()).isPaused()) {
            Glide.with(getApplication()).resumeRequests();
        }
        selectedId = AppSettings.selectedAnimId;
        if (selectedId != 0) {
            AppSettings.gifSelected = false;
        }
        if (AppSettings.selectedPngId != 0) {
            File oldImage = new File(customImagePath);
            if (oldImage.exists()) {
                oldImage.delete();
            }
            refreshPending = false;
        }
        updateClock();
        if (AppSettings.previewReady && AppSettings.themeSelected) {
            boolean imageExists = hasLocalImage();
            boolean pngThemeExists = hasThemePng();
            if (imageExists) {
                loadPreviewImage();
            } else {
                setThemeStatus(false);
            }
            if (pngThemeExists) {
                showPngPreview();
            } else {
                boolean gifExists = hasTempGif();
                if (AppSettings.gifSelected || gifExists) {
                } else {
                    AppSettings.themeSelected = false;
                    setUploadStatus(false);
                }
            }
            if (imageExists && pngThemeExists) {
                setSaveButtonState(1);
            } else {
                setSaveButtonState(3);
            }
        } else {
            if (AppSettings.gifSelected == true) {
                boolean gifExists = hasTempGif();
                if (gifExists) {
                    if (!AppSettings.themeSelected) {
                        setUploadStatus(true);
                        AppSettings.themeSelected = true;
                    }
                    setSaveButtonState(1);
                    showPngPreview();
                } else {
                    AppSettings.gifSelected = false;
                    if (AppSettings.themeSelected) {
                        AppSettings.themeSelected = false;
                        setUploadStatus(false);
                    }
                    setSaveButtonState(3);
                }
            } else {
                setSaveButtonState(3);
            }
        }
        // Reloads the background only when the last pick or download cleared refreshPending.
        if (!refreshPending) {
            applyThemeFile();
        }
        updateSelection();
    }

    /**
     * Chooses the background file: for sourceType 1, a downloaded image that has a database row;
     * otherwise the gallery image. If the file exists, it reloads the animation still and the
     * background and turns the background status green. A missing file leaves the status as it is.
     */
    public void applyThemeFile() {
        File imageFile = null;
        if (AppSettings.sourceType == 1) {
            // Without a database row, imageFile stays null even if a file with that name exists.
            Cursor cursor = database.getApngByApid(String.valueOf(AppSettings.selectedPngId));
            if (cursor.getCount() > 0) {
                imageFile = new File(animDir + "/." + AppSettings.selectedPngId + ".png");
            }
            cursor.close();
            database.close();
        } else {
            imageFile = new File(customImagePath);
        }
        if (imageFile != null && imageFile.exists()) {
            if (Glide.with(this).isPaused()) {
                Glide.with(this).resumeRequests();
            }
            // A downloaded animation is reloaded from disk only if its still bytes are missing; an
            // uploaded GIF always reloads its temp files.
            if (selectedId != 0) {
                if (gifBytes == null) {
                    loadSavedGif();
                }
                showPngPreview();
            } else if (themeMode == 2) {
                loadTempGif();
                showPngPreview();
            }
            // The background is drawn after the still so both previews reflect the current
            // gifEnabled roles.
            loadPreviewImage();
            setThemeStatus(true);
        }
        if (AppSettings.previewReady && AppSettings.themeSelected) {
            setSaveButtonState(1);
        }
    }

    /**
     * Asks for a theme name. An empty entry is stored as is and later replaced by Save's numbered
     * default; cancel changes nothing.
     */
    public void newName(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.customname));
        final EditText nameInput = new EditText(this);
        alert.setView(nameInput);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                customName = nameInput.getText().toString();
                customNameText.setText(customName);
                customNameStatus.setImageResource(R.drawable.ok);
                customNameLabel.setTextColor(Color.parseColor("#007500"));
                // Save reads the name from AppSettings, not from customName.
                AppSettings.customName = customName;
            }
        });
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.create().show();
    }

    /**
     * Opens an image picker through a chooser with request code 1. The previous gallery file is
     * deleted first, because onActivityResult only decodes when that file does not exist.
     */
    public void pickImage(View view) {
        try {
            File outFile = new File(customImagePath);
            if (outFile.exists()) {
                outFile.delete();
            }
            Uri outUri = Uri.fromFile(outFile);
            Intent imageIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            imageIntent.setType("image/*");
            imageIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            // A picker that honours EXTRA_OUTPUT writes straight to customImagePath, and
            // onActivityResult then uses that file without decoding.
            imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
            // With no activity able to pick, the exception is only logged and nothing changes.
            startActivityForResult(
                    Intent.createChooser(imageIntent, getResources().getString(R.string.selectImage)),
                    1);
        } catch (ActivityNotFoundException e) {
            Log.d("com.example", e.toString());
        }
    }

    /**
     * Copies the chosen GIF to tempDir, then accepts it only if it is under 11 MiB and under 61 s
     * long. It writes a scaled first frame as ".tempGif.png", loads that PNG into gifBytes and
     * switches to uploaded-GIF mode. A rejected file stays in tempDir. An IOException removes both
     * temp files and marks the upload as failed.
     */
    public void importGifFromIntent(Intent data) {
        if (data.getData() != null) {
            Uri uri = data.getData();
            File file = new File(uri.getPath());
            byte[] arr = new byte[(int) file.length()];

            try {
                InputStream is = getContentResolver()
                        .openInputStream(uri);
                OutputStream os = new FileOutputStream(tempDir + "/.tempGif.gif");

                byte[] buffer = new byte[1024];
                if (is != null) {
                    int length;
                    // Copied in 1024-byte chunks until the stream ends; a null stream copies
                    // nothing and leaves the output file empty.
                    while ((length = is.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                    is.close();
                    os.close();
                }

                File gif = new File(tempDir + "/.tempGif.gif");
                int fileSize = (int) gif.length();
                // Integer division floors to whole MiB. For example, 11,534,335 bytes gives 10 and
                // passes, while 11,534,336 bytes gives 11 and is rejected.
                int megaBytes = (fileSize / 1024) / 1024;
                if (megaBytes < 11) {
                    long duration;
                    int millis;
                    gifDrawable = new GifDrawable(gif);
                    duration = gifDrawable.getDuration();
                    millis = (int) duration;
                    // Whole seconds by integer division: 60,999 ms gives 60 and passes, while
                    // 61,000 ms gives 61 and is rejected.
                    if (millis / 1000 < 61) {
                        gifDrawable.reset();
                        gifDrawable.seekTo(0);
                        // The first frame becomes the still image; a null frame is reported as
                        // failure 1.
                        Bitmap thumbnail = gifDrawable.seekToFrameAndGet(0);
                        if (thumbnail != null) {
                            int width = thumbnail.getWidth();
                            int height = thumbnail.getHeight();
                            // Same shorter-side-to-480 scaling as for gallery images; smaller
                            // frames are copied at their own size.
                            if (width > 479 || height > 479) {
                                float scaleFactor = 1;
                                if (width > height) {
                                    scaleFactor = 480f / (float) height;
                                } else if (width < height) {
                                    scaleFactor = 480f / (float) width;
                                } else {
                                    scaleFactor = 480f / (float) height;
                                }
                                int newHeight = (int) ((float) height * scaleFactor);
                                int newWidth = (int) ((float) width * scaleFactor);
                                Bitmap scaledThumbnail = scaleBitmap(thumbnail, newWidth, newHeight);
                                FileOutputStream out = new FileOutputStream(tempDir + "/.tempGif.png");
                                scaledThumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush();
                                out.close();
                            } else {
                                Bitmap scaledThumbnail = scaleBitmap(thumbnail, width, height);
                                FileOutputStream out = new FileOutputStream(tempDir + "/.tempGif.png");
                                scaledThumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush();
                                out.close();
                            }
                            File pngFile = new File(tempDir + "/.tempGif.png");
                            byte[] pngData = new byte[(int) pngFile.length()];

                            int pngRead = 0;
                            BufferedInputStream pngStream = new BufferedInputStream(new FileInputStream(pngFile));
                            while (true) {
                                int read = pngStream.read(pngData, pngRead, pngData.length - pngRead);
                                if (read == -1) {
                                    break;
                                }
                                pngRead += read;
                                if (pngRead >= pngData.length)
                                    break;
                            }
                            pngStream.close();

                            // gifBytes holds the plain thumbnail here, not decrypted data, and
                            // showPngPreview draws it the same way.
                            gifBytes = pngData;

                            // Switches to uploaded-GIF mode: no locks, GIF on, background overlay
                            // off, and no downloaded animation, so updateSelection takes its
                            // mode-2 branch.
                            themeMode = 2;
                            gifEnabled = 1;
                            AppSettings.gifLock = 0;
                            pngEnabled = 0;
                            AppSettings.pngLock = 0;
                            // This can fire the GIF switch listener, which redraws the previews
                            // with the new flags.
                            gifSwitch.setChecked(true);
                            selectedId = 0;
                            AppSettings.selectedAnimId = selectedId;
                            AppSettings.gifSelected = true;
                            refreshPreview();

                            showMessage(
                                    getResources().getString(R.string.ct_ugif_success),
                                    true);
                        } else {
                            showMessage(
                                    getResources().getString(R.string.ct_ugif_fail_1),
                                    false);
                        }
                    } else {
                        showMessage(
                                getResources().getString(R.string.ct_ugif_fail_4),
                                false);
                    }
                } else {
                    showMessage(
                            getResources().getString(R.string.ct_ugif_fail_2),
                            false);
                }
            } catch (IOException e) {
                Log.d("com.example", e.toString());
                // onResume reads this flag to turn the upload status red once.
                uploadFailed = true;
                File gifFile = new File(tempDir + "/.tempGif.gif");
                File pngFile = new File(tempDir + "/.tempGif.png");
                if (gifFile.exists()) {
                    gifFile.delete();
                    gifDrawable = null;
                }
                if (pngFile.exists()) {
                    pngFile.delete();
                    gifBytes = null;
                }
                // The selection is cleared so onResume does not look for the deleted temp files.
                AppSettings.gifSelected = false;
                refreshPreview();
                showMessage(
                        getResources().getString(R.string.ct_ugif_fail_1),
                        false);
            }
        } else {
            showMessage(
                    getResources().getString(R.string.ct_ugif_fail_1),
                    false);
        }
    }

    /**
     * Opens a GIF chooser; the result comes back in onActivityResult with request code 3899.
     */
    public void UploadGif(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/gif");
        intent.putExtra("return_data", true);
        startActivityForResult(intent, 3899);
    }

    /**
     * Chooses the preview font. A custom font is looked up by id, and its file name (column 1
     * followed by column 2) is loaded from fontDir. A missing row or file falls back to the
     * built-in asset and stores it as "myFont". Without a custom font, the stored asset path is
     * used unless it is "0".
     */
    public void loadTypeface() {
        if (prefs.getBoolean("isCustomFont", false) && !prefs.getString("customFontId", "0").equals("0")) {
            database = new AnimationDatabaseHelper(this);
            Cursor cursor = database.getFontById(prefs.getString("customFontId", "0"));
            String fileName = "";
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    fileName = "" + cursor.getString(1) + cursor.getString(2);
                }
                File fontFile = new File(fontDir + "/" + fileName);
                if (fontFile.exists()) {
                    typeface = Typeface.createFromFile(fontDir + "/" + fileName);
                } else {
                    prefs.edit().putString("myFont", "fonts/01. I am not .ttf").apply();
                    typeface = Typeface.createFromAsset(getAssets(), prefs.getString("myFont", "fonts/01. I am not .ttf"));
                }
            } else {
                prefs.edit().putString("myFont", "fonts/01. I am not .ttf").apply();
                typeface = Typeface.createFromAsset(getAssets(), prefs.getString("myFont", "fonts/01. I am not .ttf"));
            }
            cursor.close();
            database.close();
        } else {
            if (!prefs.getString("myFont", "fonts/01. I am not .ttf").equals("0")) {
                typeface = Typeface.createFromAsset(getAssets(), prefs.getString("myFont", "fonts/01. I am not .ttf"));
            } else {
                prefs.edit().putString("myFont", "fonts/01. I am not .ttf").apply();
                typeface = Typeface.createFromAsset(getAssets(), prefs.getString("myFont", "fonts/01. I am not .ttf"));
            }
        }
    }

    /**
     * Unlike setupGifSwitch, this sets pngEnabled to 0 or 1 from the initial state. The listener
     * redraws the previews exactly as the GIF switch listener does, with pngEnabled changed
     * instead.
     */
    public void setupPngSwitch() {
        if (pngSwitch.isChecked()) {
            pngEnabled = 1;
        } else {
            pngEnabled = 0;
        }
        pngSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshPreview();
                selectedId = AppSettings.selectedAnimId;
                if (pngSwitch.isChecked()) {
                    pngSwitch.setText(getResources().getString(R.string.sw_create_2));
                    pngEnabled = 1;
                } else {
                    pngSwitch.setText(getResources().getString(R.string.sw_create_2_5));
                    pngEnabled = 0;
                }
                if (gifDrawable != null) {
                    if (gifDrawable.isRunning() || gifDrawable.isPlaying()) {
                        gifDrawable.stop();
                        gifDrawable.reset();
                    }
                }
                if (AppSettings.themeSelected || AppSettings.gifSelected) {
                    showPngPreview();
                }
                if (AppSettings.previewReady) {
                    applyThemeFile();
                }
            }
        });
    }

    /**
     * Stops and rewinds any playing GIF and redraws through showPreview. It then clears both Glide
     * targets and, one second later, clears Glide's memory cache on uiHandler, which onPause can
     * cancel.
     */
    public void refreshPreview() {
        selectedId = AppSettings.selectedAnimId;
        if (gifDrawable != null) {
            if (gifDrawable.isRunning() || gifDrawable.isPlaying()) {
                gifDrawable.stop();
            }
            gifDrawable.reset();
            showPreview();
        }
        Glide.with(this).clear(pngPreview);
        Glide.with(this).clear(gifPreview);
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                Glide.get(getApplication()).clearMemory();
                Runtime.getRuntime().gc();
            }
        }, 1000);
    }

    /**
     * Plays the GIF once in the view that holds the still frame and schedules a runnable after its
     * duration. The runnable restores the still frame when pngEnabled is 0, and otherwise blanks
     * the view and re-arms tapping. For example, a 2400 ms GIF restores the still after 2400 ms.
     */
    public void playGif() {
        if (gifDrawable != null) {
            playGifFlag = false;
            gifDuration = 0;
            if (gifEnabled == 1) {
                // One loop only, so the scheduled end matches the drawable finishing.
                gifDrawable.setLoopCount(1);
                gifDuration = gifDrawable.getDuration();
                pngPreview.setImageDrawable(null);
                // Detaching, rewinding and attaching again restarts the animation from frame 0.
                gifDrawable.reset();
                pngPreview.setImageDrawable(gifDrawable);
                playbackHandler.postDelayed(new Runnable() {
                    public void run() {
                        Runtime.getRuntime().gc();
                        if (pngEnabled == 0) {
                            showPngPreview();
                        } else {
                            Glide.with(getApplication()).clear(pngPreview);
                            playGifFlag = true;
                            gifDrawable.reset();
                            pngPreview.setImageDrawable(null);
                        }
                    }
                }, gifDuration);
            } else {
                gifDrawable.setLoopCount(1);
                gifDuration = gifDrawable.getDuration();
                gifPreview.setImageDrawable(null);
                gifDrawable.reset();
                gifPreview.setImageDrawable(gifDrawable);
                playbackHandler.postDelayed(new Runnable() {
                    public void run() {
                        Runtime.getRuntime().gc();
                        if (pngEnabled == 0) {
                            showPngPreview();
                        } else {
                            Glide.with(getApplication()).clear(gifPreview);
                            playGifFlag = true;
                            gifDrawable.reset();
                            gifPreview.setImageDrawable(null);
                        }
                    }
                }, gifDuration);
            }
        }
    }

    /**
     * Draws the still frame from gifBytes into the view chosen by gifEnabled and re-arms tapping.
     * When pngEnabled is 1 nothing is drawn and playGifFlag is left unchanged.
     */
    public void showPngPreview() {
        if (gifDrawable != null) {
            gifDrawable.reset();
        }
        if (pngEnabled == 0) {
            if (gifEnabled == 1) {
                Glide
                        .with(this)
                        .load(gifBytes)
                        .apply(pngGlideOptions)
                        .transition(DrawableTransitionOptions.withCrossFade(fadeDuration))
                        .into(pngPreview);
            } else {
                Glide
                        .with(this)
                        .load(gifBytes)
                        .apply(pngGlideOptions)
                        .transition(DrawableTransitionOptions.withCrossFade(fadeDuration))
                        .into(gifPreview);
            }
            playGifFlag = true;
        }
    }

    /**
     * Cancels any pending end-of-loop runnable, then either shows the still frame (pngEnabled 0)
     * or clears the animation view and re-arms tapping.
     */
    public void showPreview() {
        playbackHandler.removeCallbacksAndMessages(null);
        if (gifEnabled == 1) {
            Runtime.getRuntime().gc();
            if (pngEnabled == 0) {
                showPngPreview();
            } else {
                Glide.with(getApplication()).clear(pngPreview);
                playGifFlag = true;
                if (gifDrawable != null) {
                    gifDrawable.reset();
                }
                pngPreview.setImageDrawable(null);
            }
        } else {
            Runtime.getRuntime().gc();
            if (pngEnabled == 0) {
                showPngPreview();
            } else {
                Glide.with(getApplication()).clear(gifPreview);
                playGifFlag = true;
                if (gifDrawable != null) {
                    gifDrawable.reset();
                }
                gifPreview.setImageDrawable(null);
            }
        }
    }

    /**
     * Draws the background into the view opposite the still frame. A downloaded image is read from
     * animDir, decrypted into pngBytes and handed to Glide as bytes; a gallery image is loaded
     * from its file URI as is. A decryption failure is logged and Glide then loads whatever
     * pngBytes held before.
     */
    public void loadPreviewImage() {
        if (AppSettings.sourceType == 1) {
            Cursor cursor = database.getApngByApid(String.valueOf(AppSettings.selectedPngId));
            // A downloaded image is only used when its database row exists, matching
            // applyThemeFile.
            if (cursor.getCount() > 0) {
                File pngFile = new File(animDir + "/." + AppSettings.selectedPngId + ".png");
                byte[] pngData = new byte[(int) pngFile.length()];
                int pngRead = 0;
                try {
                    BufferedInputStream pngStream = new BufferedInputStream(new FileInputStream(pngFile));
                    while (true) {
                        int read = pngStream.read(pngData, pngRead, pngData.length - pngRead);
                        if (read == -1) {
                            break;
                        }
                        pngRead += read;
                        if (pngRead >= pngData.length)
                            break;
                    }
                    pngStream.close();
                    pngBytes = decryptAes(aesKey, pngData);
                } catch (Exception e) {
                    Log.d("com.example", e.toString());
                }
                if (pngFile.exists()) {
                    if (gifEnabled == 1) {
                        Glide
                                .with(this)
                                .load(pngBytes)
                                .apply(gifGlideOptions)
                                .transition(DrawableTransitionOptions.withCrossFade(fadeDuration))
                                .into(gifPreview);
                    } else {
                        Glide
                                .with(this)
                                .load(pngBytes)
                                .apply(gifGlideOptions)
                                .transition(DrawableTransitionOptions.withCrossFade(fadeDuration))
                                .into(pngPreview);
                    }
                }
            }
            cursor.close();
            database.close();
        } else {
            File customFile = new File(customImagePath);
            Uri customUri = Uri.fromFile(customFile);
            if (customFile.exists()) {
                if (gifEnabled == 1) {
                    Glide
                            .with(this)
                            .load(customUri)
                            .apply(gifGlideOptions)
                            .transition(DrawableTransitionOptions.withCrossFade(fadeDuration))
                            .into(gifPreview);
                } else {
                    Glide
                            .with(this)
                            .load(customUri)
                            .apply(gifGlideOptions)
                            .transition(DrawableTransitionOptions.withCrossFade(fadeDuration))
                            .into(pngPreview);
                }
            }
        }
    }

    /**
     * Posts the toast to uiHandler, so it shows after the current callback. Messages still pending
     * when onPause runs are dropped.
     */
    public void showMessage(final String message, final boolean isSuccess) {
        uiHandler.post(new Runnable() {
            public void run() {
                if (isSuccess) {
                    ToastHelper.success(CreateTheme.this, message).show();
                } else {
                    ToastHelper.error(CreateTheme.this, message).show();
                }
            }
        });
    }

    /**
     * Replaces the process-wide default socket factory of HttpsURLConnection with one from a fresh
     * "SSL" context. Any failure is stored in infoError, which InfoFetchTask treats as a failed
     * fetch.
     */
    @SuppressLint("TrulyRandom")
    public void disableSslCheck() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            Log.d("com.example", e.toString());
            infoError = e;
        }
    }

    /**
     * Runs on InfoFetchTask's worker thread. It posts infoRequestBody to infoUrl with 15 s
     * timeouts and stores the status in responseCode. On 200 it parses the body as one JSON object
     * and reads one string field into customName. It returns customName, which keeps its previous
     * value on any other status or exception.
     */
    public String fetchCustomerName() {
        apiRejected = false;
        try {
            // Only API levels up to Lollipop install the replacement socket factory first.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                disableSslCheck();
            }
            httpsConnection = (HttpsURLConnection) new URL(infoUrl).openConnection();
            httpsConnection.setDoOutput(true);
            httpsConnection.setConnectTimeout(15000);
            httpsConnection.setReadTimeout(15000);
            httpsConnection.setRequestProperty(stringTable.decryptOrFail(""), stringTable.decryptOrFail(""));
            httpsConnection.setRequestProperty("Accept", stringTable.decryptOrFail(""));
            httpsConnection.setRequestMethod(stringTable.decryptOrFail(""));
            OutputStream os = httpsConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(infoRequestBody);
            writer.close();
            os.close();
            // InfoFetchTask branches on this: 200 continues the chain, 400 shows message 2, and
            // anything else shows message 3.
            responseCode = httpsConnection.getResponseCode();
            if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader r = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream(), "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    response.append(line);
                }
                r.close();
                String responseBody = response.toString();
                JSONObject jObject = new JSONObject(responseBody);
                customName = jObject.getString(stringTable.decryptOrFail(""));
            }
        } catch (Exception e) {
            Log.d("com.example", e.toString());
            infoError = e;
        }
        return customName;
    }

    /**
     * Runs after a successful fetch. The image request goes first and itself starts the animation
     * request when both are wanted; with neither toggle on, the ring is simply reset.
     */
    public void handleInfoResponse() {
        // Orange and disabled while downloads run.
        setSaveButtonState(2);
        if (randomPngEnabled) {
            requestThemeInfo();
        } else {
            if (randomAnimEnabled) {
                requestAnimInfo();
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Asks the server for one random background with the chosen rate and category; only the first
     * array element is read. On success it either chains to requestAnimInfo or starts the
     * download. An empty array or a missing field throws JSONException, which is only logged, so
     * the ring stays up until onPause or the next reset.
     */
    public void requestThemeInfo() {
        themeQueue = Volley.newRequestQueue(this);
        String themeUrl = stringTable.decryptOrFail("") + stringTable.decryptOrFail("") + stringTable.decryptOrFail("") + stringTable.decryptOrFail("") + stringTable.decryptOrFail("") + String.valueOf(pngRate) +
                stringTable.decryptOrFail("") + String.valueOf(pngCategory);
        themeRequest = new JsonArrayRequest(Request.Method.GET, themeUrl, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            JSONObject object = response.getJSONObject(0);
                            themeInfo = new CardEntry();
                            themeInfo.setId(object.getString(stringTable.decryptOrFail("")));
                            themeInfo.setName(object.getString(stringTable.decryptOrFail("")));
                            themeInfo.setCategory(object.getString(stringTable.decryptOrFail("")));
                            themeInfo.setImageUrl(object.getString(stringTable.decryptOrFail("")));
                            themeInfo.setPreviewUrl(object.getString(stringTable.decryptOrFail("")));
                            themeInfo.setRate(object.getString(stringTable.decryptOrFail("")));
                            themeInfo.setDownloads(object.getString(stringTable.decryptOrFail("")));
                            themeInfo.setDate(object.getString(stringTable.decryptOrFail("")));
                            // A non-numeric id throws NumberFormatException here, which the
                            // JSONException catch does not handle.
                            themeId = Integer.valueOf(themeInfo.getId());
                            themePngUrl = themeInfo.getImageUrl() + urlSuffix;


                            if (randomAnimEnabled) {
                                requestAnimInfo();
                            } else {
                                startDownload();
                            }
                        } catch (JSONException e) {
                            Log.d("com.example", e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("com.example", "Error" + error.getMessage());
                        Log.d("com.example", error.toString());
                        onDownloadFailed();
                    }
                }) {
            // Sends two headers, one of which carries authToken from InfoFetchTask.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(stringTable.decryptOrFail(""), stringTable.decryptOrFail(""));
                params.put(stringTable.decryptOrFail(""), stringTable.decryptOrFail("") + authToken);
                return params;
            }
        };
        themeQueue.add(themeRequest);
    }

    /**
     * Same pattern as requestThemeInfo for one random animation. It records the id, both file URLs
     * and the name, then calls startDownload.
     */
    public void requestAnimInfo() {
        String animUrl = stringTable.decryptOrFail("") + stringTable.decryptOrFail("") + stringTable.decryptOrFail("") + stringTable.decryptOrFail("") + stringTable.decryptOrFail("") + String.valueOf(animRate) +
                stringTable.decryptOrFail("") + String.valueOf(animCategory);
        animQueue = Volley.newRequestQueue(this);
        animRequest = new JsonArrayRequest(Request.Method.GET, animUrl, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            JSONObject object = response.getJSONObject(0);
                            animationInfo = new AnimationModel();
                            animationInfo.setId(object.getString(stringTable.decryptOrFail("")));
                            animationInfo.setName(object.getString(stringTable.decryptOrFail("")));
                            animationInfo.setCategory(object.getString(stringTable.decryptOrFail("")));
                            animationInfo.setPngUrl(object.getString(stringTable.decryptOrFail("")));
                            animationInfo.setGifUrl(object.getString(stringTable.decryptOrFail("")));
                            animationInfo.setRate(object.getString(stringTable.decryptOrFail("")));
                            animationInfo.setDownloads(object.getString(stringTable.decryptOrFail("")));
                            animationInfo.setDate(object.getString(stringTable.decryptOrFail("")));
                            animationInfo.setGifLock(object.getString(stringTable.decryptOrFail("")));
                            animId = Integer.valueOf(animationInfo.getId());
                            animPngUrl = animationInfo.getPngUrl() + urlSuffix;
                            themeGifUrl = animationInfo.getGifUrl() + urlSuffix;
                            animKey = String.valueOf(animationInfo.getName());
                            startDownload();
                        } catch (JSONException e) {
                            Log.d("com.example", e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("com.example", "Error" + error.getMessage());
                        Log.d("com.example", error.toString());
                        onDownloadFailed();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(stringTable.decryptOrFail(""), stringTable.decryptOrFail(""));
                params.put(stringTable.decryptOrFail(""), stringTable.decryptOrFail("") + authToken);
                return params;
            }
        };
        animQueue.add(animRequest);
    }

    /**
     * Restores the Random button and the progress fields; the ring's own value is reset in the
     * completion listener and in InfoFetchTask.onPreExecute.
     */
    public void resetProgress() {
        randomProgress.setVisibility(View.GONE);
        randomButton.setVisibility(View.VISIBLE);
        progressBase = 1;
        progressScale = 1f;
    }

    /**
     * Decides which files to fetch from the two check results and sets progressScale so the ring
     * ends at 100. Both needed: scale 0.33, image task first, then the GIF task, then the still
     * task. Image only: scale 1. Animation only: scale 0.5, GIF task and then still task. Nothing
     * needed: the previews are rebuilt and the ring reset.
     */
    public void startDownload() {
        // Stops any playback before the selection flags are overwritten by the check methods.
        refreshPreview();
        if (randomPngEnabled == true) {
            // true means there is no database row, so the image must be downloaded.
            themeExists = checkPngTheme();
            if (randomAnimEnabled) {
                gifThemeExists = checkGifTheme();
                if (gifThemeExists || themeExists) {

                    // Only the image is missing; the image task's onPostExecute sees
                    // gifThemeExists false and finishes with loadSavedGif and refreshState.
                    if (!gifThemeExists) {
                        refreshState();
                        progressScale = 1f;
                        themePngTask = new ThemePngDownloadTask();
                        themePngTask.execute(themePngUrl);
                    } else {

                        if (!themeExists) {
                            refreshState();
                            // Only the animation is missing. For example, at 50% the GIF task
                            // shows 1 + 50 × 0.5 = 26, since progressBase is still 1.
                            progressScale = 0.5f;
                            themeGifTask = new ThemeGifDownloadTask();
                            themeGifTask.execute(themeGifUrl);
                        } else {
                            // All three files are missing. The image task fills 0–33, the GIF task
                            // 34–67 and the still task 67–100.
                            progressScale = 0.33f;
                            themePngTask = new ThemePngDownloadTask();
                            themePngTask.execute(themePngUrl);
                        }
                    }
                } else {
                    refreshState();
                    resetProgress();
                }
            } else {
                gifThemeExists = false;
                if (themeExists) {
                    progressScale = 1f;
                    themePngTask = new ThemePngDownloadTask();
                    themePngTask.execute(themePngUrl);
                } else {
                    refreshState();
                    resetProgress();
                }
            }
        } else {
            themeExists = false;
            if (randomAnimEnabled) {
                gifThemeExists = checkGifTheme();
                if (gifThemeExists) {
                    progressScale = 0.5f;
                    themeGifTask = new ThemeGifDownloadTask();
                    themeGifTask.execute(themeGifUrl);
                } else {
                    refreshState();
                    resetProgress();
                }
            } else {
                refreshState();
                resetProgress();
            }
        }
    }

    /**
     * Fetches the token on a worker thread, then on the main thread routes the outcome: success
     * continues with handleInfoResponse, 400 and other statuses show a message after rebuilding
     * the screen, and an exception goes to onDownloadFailed.
     */
    class InfoFetchTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setSaveButtonState(2);
            infoError = null;
            authToken = null;
            // The ring starts at 1, the same value the completion listener resets to.
            randomProgress.setProgress(1);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                authToken = fetchCustomerName();
            } catch (Exception e) {
                Log.d("com.example", e.toString());
                infoError = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An exception takes priority over responseCode, which may still hold a value from an
            // earlier run.
            if (infoError == null) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    handleInfoResponse();
                } else {
                    if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        resetProgress();
                        refreshPreview();
                        refreshState();
                        apiRejected = true;
                        // Status 400 shows message 2 and sets apiRejected; other non-200 statuses
                        // show message 3.
                        showErrorDialog(2);
                    } else {
                        resetProgress();
                        refreshPreview();
                        refreshState();
                        showErrorDialog(3);
                    }
                }
            } else {
                onDownloadFailed();
            }
        }
    }

    /**
     * Downloads the random background into memory, AES-encrypts it and writes it as ".themeId.png"
     * in animDir. On success it registers the image in the database and either starts the GIF task
     * or reloads and refreshes; any failure goes to onDownloadFailed.
     */
    class ThemePngDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            themePngError = null;
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // download the file
                int downloadSize = connection.getContentLength();
                // mkdir creates only the last level, so the parent of animDir must exist.
                File sourceLocation = new File(animDir);

                if (!sourceLocation.exists()) {
                    sourceLocation.mkdir();
                }

                File source = new File(sourceLocation, "." + themeId + ".png");
                // The body is read from a second stream opened by openStream; the first connection
                // is used only for the content length.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                byte data[] = new byte[1024];
                int downloaded = 0;

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int count;
                while ((count = input.read(data)) != -1) {
                    downloaded += count;
                    buffer.write(data, 0, count);
                    // Percent of the declared length. For example, 250,000 of 1,000,000 bytes
                    // reports 25. An unknown length (-1) reports 0 for each chunk and then 100
                    // once at the end.
                    int progress = downloadSize > 0 ? (downloaded * 100) / downloadSize : 0;
                    publishProgress(progress);
                }
                if (downloadSize <= 0) publishProgress(100);
                input.close();
                byte[] array = buffer.toByteArray();
                // The whole body is encrypted in one call, so the entire file is held in memory
                // twice at the peak.
                byte[] encrypted = encryptAes(aesKey, array);

                try (FileOutputStream output = new FileOutputStream(source)) {
                    output.write(encrypted);
                }

                buffer.close();
            } catch (Exception e) {
                Log.d("com.example", e.toString());
                themePngError = e;
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            // 0 and 1 are raised to 2, so the ring never drops back to its reset value while data
            // arrives.
            if (progress[0] == 0 || progress[0] == 1) {
                progress[0] = 2;
            }
            int progressInt = progress[0];
            // No base here because this task is always the first. For example, 60% at scale 0.33
            // shows 19.
            randomProgress.setProgress((int) (progressInt * progressScale));
        }

        @Override
        protected void onPostExecute(String downloadedPath) {
            if (themePngError == null) {
                File sourceLocation = new File(animDir);
                File pngFile = new File(sourceLocation, "." + themeId + ".png");
                if (pngFile.exists()) {

                    // Registered only after the file is confirmed on disk, so checkPngTheme will
                    // find the row next time.
                    database.insertApng(themeId);
                    database.close();
                    // The GIF task that may follow starts at 34, just past this task's top of 33.
                    progressBase = 34;
                    if (gifThemeExists) {
                        themeGifTask = new ThemeGifDownloadTask();
                        themeGifTask.execute(themeGifUrl);
                    } else {

                        loadSavedGif();
                        refreshState();

                    }
                } else {
                    onDownloadFailed();
                }

            } else {
                onDownloadFailed();
            }
        }
    }

    /**
     * Same download-encrypt-write pattern for the animation GIF, saved as ".animId.gif" in
     * themeDir. On success it sets the base for the last task and starts AnimPngDownloadTask.
     */
    class ThemeGifDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            themeGifError = null;

        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // download the file
                int downloadSize = connection.getContentLength();
                File sourceLocation = new File(themeDir);

                if (!sourceLocation.exists()) {
                    sourceLocation.mkdir();
                }

                File source = new File(sourceLocation, "." + animId + ".gif");
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                byte data[] = new byte[1024];
                int downloaded = 0;

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int count;
                while ((count = input.read(data)) != -1) {
                    downloaded += count;
                    buffer.write(data, 0, count);
                    int progress = downloadSize > 0 ? (downloaded * 100) / downloadSize : 0;
                    publishProgress(progress);
                }
                if (downloadSize <= 0) publishProgress(100);
                input.close();
                byte[] array = buffer.toByteArray();
                byte[] encrypted = encryptAes(aesKey, array);

                try (FileOutputStream output = new FileOutputStream(source)) {
                    output.write(encrypted);
                }

                buffer.close();
            } catch (Exception e) {
                Log.d("com.example", e.toString());
                themeGifError = e;
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            if (progress[0] == 0 || progress[0] == 1) {
                progress[0] = 2;
            }
            int progressInt = progress[0];
            // Adds the base of the previous step. For example, base 34 plus 50% × 0.33 gives 50.
            randomProgress.setProgress((int) (progressBase + (progressInt * progressScale)));
        }

        @Override
        protected void onPostExecute(String downloadedPath) {
            if (themeGifError == null) {
                File sourceLocation = new File(themeDir);
                File gifFile = new File(sourceLocation, "." + animId + ".gif");
                if (gifFile.exists()) {

                    // If the image was also downloaded, the last task fills 67–100; otherwise it
                    // fills 50–100 at scale 0.5.
                    if (themeExists) {
                        progressBase = 67;
                    } else {
                        progressBase = 50;
                    }
                    animPngTask = new AnimPngDownloadTask();
                    animPngTask.execute(animPngUrl);

                } else {
                    onDownloadFailed();
                }

            } else {
                onDownloadFailed();
            }
        }
    }

    /**
     * Last step of an animation download: it fetches the still frame, saves it encrypted as
     * ".animId.png" next to the GIF, records the animation in the database, then loads the pair
     * and refreshes the screen.
     */
    class AnimPngDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            animPngError = null;

        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // download the file
                int downloadSize = connection.getContentLength();
                File sourceLocation = new File(themeDir);

                if (!sourceLocation.exists()) {
                    sourceLocation.mkdir();
                }

                File source = new File(sourceLocation, "." + animId + ".png");
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                byte data[] = new byte[1024];
                int downloaded = 0;

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int count;
                while ((count = input.read(data)) != -1) {
                    downloaded += count;
                    buffer.write(data, 0, count);
                    int progress = downloadSize > 0 ? (downloaded * 100) / downloadSize : 0;
                    publishProgress(progress);
                }
                if (downloadSize <= 0) publishProgress(100);
                input.close();
                byte[] array = buffer.toByteArray();
                byte[] encrypted = encryptAes(aesKey, array);
                try (FileOutputStream output = new FileOutputStream(source)) {
                    output.write(encrypted);
                }

                buffer.close();
            } catch (Exception e) {
                Log.d("com.example", e.toString());
                animPngError = e;
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            // Unlike the other two tasks, 0 and 1 are not raised here; the value is added to the
            // base directly. For example, 67 + 100 × 0.33 = 100 at the end.
            int progressInt = progress[0];
            randomProgress.setProgress((int) (progressBase + (progressInt * progressScale)));
        }

        @Override
        protected void onPostExecute(String downloadedPath) {
            if (animPngError == null) {
                File sourceLocation = new File(themeDir);
                File pngFile = new File(sourceLocation, "." + animId + ".png");
                if (pngFile.exists()) {

                    // Without a random background the refresh should reload the existing
                    // background, so applyThemeFile is allowed to run; with one, refreshPending
                    // keeps its value.
                    if (!randomPngEnabled) {
                        refreshPending = false;
                    }

                    database.insertAnimation(animId, 0, 0, animKey);
                    database.close();
                    // Loads the new pair so refreshState finds gifBytes and gifDrawable ready.
                    loadSavedGif();
                    refreshState();
                } else {
                    onDownloadFailed();
                }
            } else {
                onDownloadFailed();
            }
        }
    }

    /**
     * Despite its name it shows a toast. Code 1 is the connectivity error, 2 the rejected-request
     * notice, and any other code the server-state notice.
     */
    public void showErrorDialog(int errorCode) {
        if (errorCode == 1) {
            ToastHelper.error(CreateTheme.this,
                    getResources().getString(R.string.frg3_txt_ref)).show();
        } else if (errorCode == 2) {
            ToastHelper.info(CreateTheme.this,
                    getResources().getString(R.string.frg3_txt_up)).show();
        } else {
            ToastHelper.info(CreateTheme.this,
                    getResources().getString(R.string.server_state)).show();
        }
    }
}
