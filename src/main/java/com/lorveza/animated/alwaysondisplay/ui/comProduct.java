/*
 * Shows the details of one theme and lets the user download, apply or delete it. The theme's name,
 * rating, URLs and isdark/isflip flags come from the launching Intent. A local database tells
 * whether the theme package is stored, and so whether previews are decrypted from disk or loaded
 * from the URLs. A download is a chain of AsyncTasks that share one progress ring.
 * ThemeDownloadTask fetches the custom PNG first; when the animation is not yet owned,
 * GifDownloadTask and then PngDownloadTask fetch its GIF and animated PNG, each file AES-encrypted
 * before it is written. Database rows are inserted only after the last stage of the chain
 * succeeds. The animationBusy flag, the delay Handler and the isDark/isFlip values decide which of
 * the two image views plays the animation and what replaces it afterwards.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.AppSettings;
import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.adapter.AppGuard;
import com.lorveza.animated.alwaysondisplay.addons.RingProgressBar;
import com.lorveza.animated.alwaysondisplay.addons.ToastHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Activity that holds both the UI state and the download state. Its inner tasks report failures
 * through outer fields: ThemeDownloadTask uses pngError, GifDownloadTask uses gifError and
 * PngDownloadTask uses themeError. Each task clears its own field in onPreExecute before it runs.
 */
@SuppressWarnings ( "deprecation")
public class comProduct extends Activity {
    // Path of the encrypted preview PNG, built in loadPreviewFiles as themesDir + "/." + animId +
    // ".png". previewGifPath follows the same pattern with ".gif".
    public String previewPngPath;
    protected String defaultDir;
    // Folder for the encrypted custom PNG. ThemeDownloadTask writes the file under productId,
    // while loadPreviewFiles looks it up under themeFileId.
    protected String customDir;
    public TextView headerText, nameText, animNameText, infoText, fileSizeText;
    public com.lorveza.animated.alwaysondisplay.addons.RingProgressBar ringProgressBar;
    // isOwned is true when an animation row for animId exists; it decides whether a download
    // fetches only the custom PNG or all three files. themeId is the stored product's database id
    // and is compared with the selectedP preference.
    public ImageView starImage, playIcon; public boolean isReady; private boolean isOwned; private int themeId;
    private Button downloadButton, deleteButton; private int themePid, themeIsAdmin, themeIsCreated, themeWPng;
    // AES key taken from AppGuard.key. The same key must encrypt on download and decrypt on load,
    // which is why onResume reads it again before decrypting stored files.
    public byte[] secretKey; private String pngFilePath;
    private int themeFileId, themeAid, themeIsDark, themeIsFlip, themeCspid, isDark, isFlip;
    public String isDarkValue, isFlipValue; private String themeTitle, productId, productName, animId, animName;
    // Maps one stage's 0-100 percent onto the shared ring. It is 1.0 when only the custom PNG is
    // fetched, and 0.33 when three stages share the ring and each gets about a third.
    public float progressScale;
    // encodedHostA and encodedHostB are built in onCreate by joining several
    // AppGuard.decryptOrFail results.
    private AppGuard configKeys; public String encodedHostA, encodedHostB; private ProgressBar loadingBar;
    // fadeDuration is the cross-fade length in milliseconds used by every Glide transition in this
    // class.
    private static int fadeDuration = 500; protected String cacheDir; ThemeDownloadTask themeDownloadTask;
    public GifDrawable gifDrawable;
    // animationBusy blocks new taps on the preview while a play-through or remote fetch is
    // pending. delayHandler carries only the end-of-animation and cache-clearing callbacks, so
    // clearing its queue cancels all of them.
    private RequestOptions dataOptions; public Handler handler; private Handler delayHandler; private boolean animationBusy;

    private RequestOptions fileOptions;

    private String pngUrl, agifUrl, apngUrl;

    // Decrypted bytes of the custom PNG, filled by loadCustomThumbnail and reset to null before
    // each attempt.
    public byte[] decryptedCustomPng = null;

    protected String themesDir, tempDir;

    public String previewGifPath;

    private com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper themeDb;
    // gifDuration holds the length of one loop of the current GIF in milliseconds.
    // decryptedPngBytes holds the still preview that loadPngPreview hands to Glide.
    public GifImageView productGifView, customGifView; public int gifDuration; public byte[] decryptedPngBytes = null;
    public byte[] decryptedGifBytes = null; private String pngFilePathUnused = null; private String pendingLabelUnused = null;
    // selectedP in these preferences stores the applied theme's id; reads default to 1 when it is
    // unset.
    private SharedPreferences prefs = null; private Exception pngError; private Exception gifError; GifDownloadTask gifDownloadTask;
    private Exception themeError; PngDownloadTask pngDownloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_com_product);

        //OPTIONS FOR LOCAL DECRYPTED IMAGES;
        dataOptions = new RequestOptions();
        // With DiskCacheStrategy.NONE and skipMemoryCache, Glide keeps neither a disk nor a memory
        // copy of images loaded from the decrypted byte arrays.
        dataOptions = dataOptions
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.placeholder2);

        //OPTIONS FOR CUSTOM DOWNLOAD FROM URL;
        fileOptions = new RequestOptions();
        // URL loads keep the fetched source data in Glide's disk cache (DATA), so a repeat load of
        // the same URL can skip the network. The 60000 ms timeout and the error placeholder cover
        // slow or failed connections.
        fileOptions= fileOptions
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .skipMemoryCache(true)
                .placeholder(R.drawable.placeholder2)
                .error(R.drawable.placeholder2)
                .timeout(60000);

        //INIT URUN THEME STUFF
        themeId = 0;
        // These flags start false for each new Activity instance; isOwned is set again below from
        // the animation table.
        isReady = false;
        isOwned = false;

        // Tasks are created up front so onDestroy can cancel them without null checks, even when
        // no download started. Click handlers replace them with fresh instances, since an
        // AsyncTask can execute only once.
        gifDownloadTask = new GifDownloadTask();
        pngDownloadTask = new PngDownloadTask();
        themeDownloadTask = new ThemeDownloadTask();

        ringProgressBar = (RingProgressBar) findViewById(R.id.ct_ring_bar);
        // Main-thread Handler that starts the first download task. The failure branches clear its
        // queue.
        handler = new Handler(); progressScale = 1.00f;
        //CLEANUP;
        Runtime.getRuntime().gc();
        // Drops Glide's memory cache before any preview of this screen is loaded.
        Glide.get(this).clearMemory();
        // AppGuard supplies both the AES key and the host and folder strings resolved below; every
        // file path in this class is built from those folders.
        AppGuard configkeys = new AppGuard();
        configKeys = configkeys;
        secretKey = configkeys.key;
        encodedHostA = configkeys.decryptOrFail("") + configkeys.decryptOrFail("") + configkeys.decryptOrFail("") + configkeys.decryptOrFail("");
        encodedHostB = configkeys.decryptOrFail("") + configkeys.decryptOrFail("") + configkeys.decryptOrFail("");
        //GETTING AND FORMATTING ALL ASSET PATH;
        defaultDir = configkeys.decryptOrFail("");
        themesDir = configkeys.decryptOrFail("") + configkeys.decryptOrFail("");
        cacheDir = configkeys.decryptOrFail("") + configkeys.decryptOrFail("");
        tempDir = configkeys.decryptOrFail("") + configkeys.decryptOrFail("");
        customDir = configkeys.decryptOrFail("") + configkeys.decryptOrFail("");
        headerText = (TextView) findViewById(R.id.tv_header_product_activity);

        // Loaded once from assets and shared by the four info TextViews.
        Typeface bold_font = Typeface.createFromAsset(getAssets(), "fontsDefault/TheCrowGrunge.ttf");
        gifDuration=0; animationBusy = false; delayHandler = new Handler();

        prefs = getSharedPreferences("com.lorveza.animated.alwaysondisplay", MODE_PRIVATE);

        //GETTING INTENT AND PARSING INFORMATION
        Intent intent = getIntent();
        // Every extra is read as a String. stars, isdark and isflip must hold numeric text,
        // because Double.valueOf and Integer.valueOf below throw on null or non-numeric input and
        // would abort onCreate.
        animId = intent.getStringExtra("aid");
        pngUrl = intent.getStringExtra("pngUrl");
        String addDate = intent.getStringExtra("addDate"); productName = intent.getStringExtra("name");
        headerText.setText(productName + " " +  getResources().getString(R.string.details));
        String stars = intent.getStringExtra("stars"); String fileSize = intent.getStringExtra("fileSize");
        // The info extra is read, but infoText shows a fixed resource string instead.
        intent.getStringExtra("info"); productId = intent.getStringExtra("productID");
        isDarkValue = intent.getStringExtra("isdark"); isFlipValue = intent.getStringExtra("isflip");
        apngUrl = intent.getStringExtra("apng"); agifUrl = intent.getStringExtra("agif");
        animName = intent.getStringExtra("aname");
        // isDark picks the view that hosts the animation, and isFlip decides whether a still image
        // returns after playback. Values other than 0 and 1 take the else branches below.
        isDark = Integer.valueOf(isDarkValue); isFlip = Integer.valueOf(isFlipValue);

        //PRODUCT INFO SETTER
        animNameText = (TextView) findViewById(R.id.detail_anim);
        animNameText.setText(animName); animNameText.setTypeface(bold_font);

        nameText = (TextView) findViewById(R.id.detail_name); nameText.setText(productName);
        nameText.setTypeface(bold_font);

        fileSizeText = (TextView) findViewById(R.id.detail_fileSize);
        fileSizeText.setText(fileSize + " mb " + addDate); fileSizeText.setTypeface(bold_font);

        infoText = (TextView) findViewById(R.id.detail_info);
        infoText.setText(getResources().getString(R.string.animationName));
        infoText.setTypeface(bold_font);

        starImage = (ImageView) findViewById(R.id.detail_imgv);
        // Each bucket is open below and closed above, so a rating rounds up to the next half star:
        // 2.3 falls in (2.0, 2.5] and shows star2_5, while exactly 2.0 shows star2. Zero,
        // negatives, values above 5 and NaN all reach the final else and show star0.
        double rating = Double.valueOf(stars);

        if(rating>0.00 && rating<=0.50){
            starImage.setImageResource(R.drawable.star0_5);
        }else if(rating>0.50 && rating<=1.00){
            starImage.setImageResource(R.drawable.star1);
        }else if(rating>1.00 && rating<=1.50){
            starImage.setImageResource(R.drawable.star1_5);
        }else if(rating>1.50 && rating<=2.00){
            starImage.setImageResource(R.drawable.star2);
        }else if(rating>2.00 && rating<=2.50){
            starImage.setImageResource(R.drawable.star2_5);
        }else if(rating>2.50 && rating<=3.00){
            starImage.setImageResource(R.drawable.star3);
        }
        else if(rating>3.00 && rating<=3.50){
            starImage.setImageResource(R.drawable.star3_5);
        }else if(rating>3.50 && rating<=4.00){
            starImage.setImageResource(R.drawable.star4);
        }else if(rating>4.00 && rating<=4.50){
            starImage.setImageResource(R.drawable.star4_5);
        }else if(rating>4.50 && rating<=5.00){
            starImage.setImageResource(R.drawable.star5);
        }
        else{
            starImage.setImageResource(R.drawable.star0);
        }

        //INITIATE SETUP FOR DOWNLOAD AND DELETE BUTTON IF APPLICABLE
        downloadButton = (Button) findViewById(R.id.button_download);
        deleteButton = (Button) findViewById(R.id.button_delete);
        productGifView = (GifImageView) findViewById(R.id.imgv_product);
        customGifView = (GifImageView) findViewById(R.id.imgv_product_custom);
        playIcon = (ImageView) findViewById(R.id.imgv_product_play);
        loadingBar = (ProgressBar) findViewById(R.id.pg_product);
        // Only the spinner starts hidden. Both GIF views stay visible so that whichever view
        // isDark selects can show content.
        loadingBar.setVisibility(View.GONE);
        productGifView.setVisibility(View.VISIBLE);
        customGifView.setVisibility(View.VISIBLE);
        playIcon.setVisibility(View.GONE);

        //DATABASE STUFF;
        themeDb = new com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper(this);
        Cursor cspngCursor = themeDb.getCspngByCspid(productId);
        if(cspngCursor.getCount() > 0){
            Cursor cursorProduct = themeDb.getProductsByCspid(productId);
            if(cursorProduct.getCount() > 0){
                // When several rows match, the fields end up holding the last row. Column 8 is not
                // read; columns 9 to 11 give the dark, flip and cspid values.
                while(cursorProduct.moveToNext()) {
                    themeId = Integer.valueOf(cursorProduct.getString(0));
                    themePid = Integer.valueOf(cursorProduct.getString(1));
                    themeTitle = cursorProduct.getString(2);
                    themeIsAdmin = Integer.valueOf(cursorProduct.getString(3));
                    themeIsCreated = Integer.valueOf(cursorProduct.getString(4));
                    themeWPng = Integer.valueOf(cursorProduct.getString(5));
                    themeFileId = Integer.valueOf(cursorProduct.getString(6));
                    themeAid = Integer.valueOf(cursorProduct.getString(7));
                    themeIsDark = Integer.valueOf(cursorProduct.getString(9));
                    themeIsFlip = Integer.valueOf(cursorProduct.getString(10));
                    themeCspid = Integer.valueOf(cursorProduct.getString(11));
                }
                // Decrypts the stored previews into memory. If a file is missing, loadPreviewFiles
                // removes the rows and restarts this Activity with the same Intent.
                loadPreviewFiles();
                // selectedP defaults to 1, so a stored theme whose id is 1 counts as selected even
                // before the preference is ever written.
                if(prefs.getInt("selectedP",1) == themeId) {
                    downloadButton.setEnabled(false);
                    downloadButton.setText(getResources().getString(R.string.selected));
                }else {
                    downloadButton.setText(getResources().getString(R.string.applyTheme));
                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //INSERT DATA INTO PREF
                            prefs.edit().putInt("selectedP",themeId).apply();
                            downloadButton.setEnabled(false);
                            downloadButton.setText(getResources().getString(R.string.selected));
                            com.lorveza.animated.alwaysondisplay.AppSettings.customGifSelected = false; com.lorveza.animated.alwaysondisplay.AppSettings.gifDuration = 8;
                        }
                    });
                }

                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteDialog();
                    }
                });

                productGifView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if(!animationBusy){
                            playAnimation();
                            // Stays false when playAnimation found no drawable and showed an
                            // error, so the user can tap again. Otherwise the end-of-play callback
                            // clears it.
                            animationBusy = gifDrawable != null;
                        }
                    }
                });
            }else{
                //NO LOCAL PACKAGE DOWNLOADED.
                //CHECK FOR OWNERSHIP
                Cursor cursorAnim = themeDb.getAnimationByAid(animId);
                if(cursorAnim.getCount()>0){
                    //GOT IT
                    animNameText.setText(animName + getResources().getString(R.string.owned));
                    isOwned=true;
                }else{
                    //NOT OWNED
                    animNameText.setText(animName + getResources().getString(R.string.downloadable));
                    isOwned=false;
                }
                cursorAnim.close(); themeDb.close();
                //DOWNLOAD THE NEW PACKAGE
                downloadButton.setText(getResources().getString(R.string.downloadtheme));
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showLoading();
                        // An owned animation already has its GIF and animated PNG, so one stage
                        // fills the whole ring. Otherwise each of the three stages takes about a
                        // third.
                        if(isOwned) {
                            progressScale = 1.00f;
                        }else{
                            progressScale = 0.33f;
                        }
                        // Posting to the main Handler lets this click return and the ring be drawn
                        // before the first task starts.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                themeDownloadTask = new ThemeDownloadTask();
                                themeDownloadTask.execute(new String[]{pngUrl});
                            }
                        });
                    }
                });

                productGifView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Remote preview: the spinner shows until Glide finishes fetching the GIF,
                        // and animationBusy stays set until loadGifFromUrl's callbacks or a later
                        // still-image load clear it.
                        if (!animationBusy) {
                            loadingBar.setVisibility(View.VISIBLE);
                            loadGifFromUrl();
                            animationBusy = true;
                        }
                    }
                });
            }
            cursorProduct.close(); themeDb.close();
        }else{

            //CHECK FOR OWNERSHIP
            Cursor cursorAnim = themeDb.getAnimationByAid(animId);
            if(cursorAnim.getCount()>0){
                //GOT IT
                animNameText.setText(animName + getResources().getString(R.string.owned));
                isOwned=true;
            }else{
                //NOT OWNED
                animNameText.setText(animName + getResources().getString(R.string.downloadable));
                isOwned=false;
            }
            cursorAnim.close(); themeDb.close();
            downloadButton.setText(getResources().getString(R.string.downloadtheme));
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showLoading();

                    if(isOwned) {
                        progressScale = 1.00f;
                    }else{
                        progressScale = 0.33f;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            themeDownloadTask = new ThemeDownloadTask();
                            themeDownloadTask.execute(new String[]{pngUrl});
                        }
                    });
                }
            });

            productGifView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!animationBusy) {
                        loadingBar.setVisibility(View.VISIBLE);
                        loadGifFromUrl();
                        animationBusy = true;
                    }
                }
            });
        }

        cspngCursor.close(); themeDb.close();
        // Runs when the ring reports completion. It puts the button back in place of the ring,
        // relabels it and resets the ring to 1 for the next download; the button's click handler
        // is rewired by the task's onDownloadComplete.
        ringProgressBar.setOnProgressListener(new com.lorveza.animated.alwaysondisplay.addons.RingProgressBar.OnProgressCompleteListener() {
            @Override
            public void onProgressComplete() {
                downloadButton.setText(getResources().getString(R.string.applyTheme));
                ringProgressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                ToastHelper.success(comProduct.this,getResources().getString(R.string.dl_complete)).show();
                ringProgressBar.setProgress(1);
            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Drops every pending end-of-animation and cache-clearing callback, then detaches both
        // drawables so the views stop drawing them.
        delayHandler.removeCallbacksAndMessages(null); productGifView.removeCallbacks(null);
        customGifView.removeCallbacks(null);
        productGifView.setImageDrawable(null); customGifView.setImageDrawable(null);
        Glide.get(this).clearMemory(); Runtime.getRuntime().gc();
        handler.removeCallbacksAndMessages(null);
        // cancel(true) interrupts a task's background thread. AsyncTask skips onPostExecute for a
        // cancelled task, so no rows are inserted after the screen is gone.
        gifDownloadTask.cancel(true);
        pngDownloadTask.cancel(true);
        themeDownloadTask.cancel(true);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Pending end-of-animation callbacks are dropped here. A paused play-through therefore
        // leaves animationBusy set until onResume loads a still image, which clears it.
        delayHandler.removeCallbacksAndMessages(null); productGifView.removeCallbacks(null);
        customGifView.removeCallbacks(null);
        Glide.with(this).clear(productGifView);
        Glide.with(this).clear(customGifView);
        // Requests issued while paused wait until onResume resumes them.
        Glide.with(this).pauseRequests();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both the application-scoped and the Activity-scoped request managers are checked,
        // because the GIF-clearing callbacks use the application one.
        if (Glide.with(getApplication()).isPaused()) {
            Glide.with(getApplication()).resumeRequests();
        }

        if (Glide.with(this).isPaused()) {
            Glide.with(this).resumeRequests();
        }
        // Reloads the previews on every resume, including the first one right after onCreate.
        // Stored themes decrypt their files again and show the custom PNG and the still preview;
        // other themes fetch both images by URL.
        Cursor cspngCursor = themeDb.getCspngByCspid(productId);

        if(cspngCursor.getCount()>0){
            secretKey = configKeys.key;
            loadPreviewFiles();
            loadCustomThumbnail();
            loadPngPreview();
        }else{
            loadThumbnailFromUrl();
            loadAnimatedPngFromUrl();
        }
        cspngCursor.close();
        themeDb.close();
    }

    // First download stage. It fetches pngUrl into memory, encrypts it and writes it as
    // customDir/.productId.png. Its completion handler then either starts GifDownloadTask or, for
    // owned animations, inserts the rows. The task uses raw AsyncTask types, so parameters,
    // progress and result are cast by hand.
    class ThemeDownloadTask extends AsyncTask{
        protected String downloadThemeImage(String... strings){
            try {
                int currentCount = 0;
                int contentCount = 0;
                String stringUrl = strings[0];
                URL url = new URL(stringUrl);
                // This first connection is used only to read Content-Length; url.openStream()
                // below opens a second connection for the actual bytes.
                URLConnection decodeConnection = url.openConnection();
                decodeConnection.connect();
                // getContentLength returns -1 when the server sends no length. The loop then
                // reports 0 for each chunk and a single 100 afterwards.
                int fileLSize = decodeConnection.getContentLength();

                File root = new File(customDir);
                // mkdir creates only the last folder, so the parent must already exist. A failed
                // mkdir surfaces as an exception from the FileOutputStream below.
                if(!root.exists())root.mkdir();

                //DOWNLOAD AND STORE ENCRYPTED COPY
                File decodeFile = new File(root, "."+productId+".png");
                InputStream decodeInput = new BufferedInputStream(url.openStream(), 8192);
                byte data[] = new byte[1024];
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while ((contentCount = decodeInput.read(data)) != -1) {
                    currentCount += contentCount;
                    buffer.write(data, 0, contentCount);
                    // Integer percentage: 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
                    publishProgress(new Integer[]{fileLSize > 0 ? currentCount * 100 / fileLSize : 0});
                }
                if(fileLSize <= 0) publishProgress(new Integer[]{100});
                decodeInput.close();

                // The whole file is held in memory and encrypted in one doFinal call, so nothing
                // reaches disk unless both the download and the encryption succeed.
                byte[] encryptedBytes = encryptAes(secretKey, buffer.toByteArray());
                // try-with-resources closes the file stream even when the write throws.
                try (FileOutputStream encodeOutput = new FileOutputStream(decodeFile)) {
                    encodeOutput.write(encryptedBytes);
                }

                buffer.close();

            } catch (Exception e){
                // Any failure, such as a malformed URL, a network error or a key rejected by the
                // cipher, is stored instead of thrown. The completion handler reads pngError to
                // choose its branch.
                Log.d("com.lorveza",e.toString());
                pngError = e;
            }
            return null;
        }

        /**
         * res is always null because downloadThemeImage returns null; success is judged only by
         * pngError.
         */
        protected void onDownloadComplete(String res) {
            if(pngError==null){
                //DOWNLOAD NEXT PART
                if(!isOwned){
                    gifDownloadTask = new GifDownloadTask();
                    gifDownloadTask.execute(new String[]{agifUrl});
                }else{
                    try{
                        loadingBar.setVisibility(View.GONE);

                        // productId is passed twice and animId ties the product to its animation.
                        // Integer.valueOf throws on a non-numeric id, which lands in the catch
                        // below and shows the generic error.
                        themeDb.insertProduct(0, productName, 0, 0, 3, Integer.valueOf(productId),
                                Integer.valueOf(animId), 0, isDark, isFlip, Integer.valueOf(productId));
                        themeDb.insertCspng(Integer.valueOf(productId)); themeDb.close();
                        // Every path in this class that adds or removes a stored theme sets the
                        // shared AppSettings.reloadFlag to 1.
                        AppSettings.reloadFlag = 1;
                        clearImageCache();
                        // refreshThemeData reads the new row back so that themeId holds its
                        // database id before the apply button writes it to selectedP.
                        refreshThemeData();
                        loadPngPreview();
                        downloadButton.setText(getResources().getString(R.string.applyTheme));
                        downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //INSERT DATA INTO PREF
                                prefs.edit().putInt("selectedP",themeId).apply();
                                downloadButton.setEnabled(false);
                                downloadButton.setText(getResources().getString(R.string.selected));
                                com.lorveza.animated.alwaysondisplay.AppSettings.customGifSelected = false; com.lorveza.animated.alwaysondisplay.AppSettings.gifDuration = 8;
                            }
                        });

                        deleteButton.setVisibility(View.VISIBLE);
                        deleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDeleteDialog();
                            }
                        });
                    }catch (Exception e){
                        Log.d("com.lorveza",e.toString());
                        showErrorMessage(2);
                    }

                }

            }else{
                // Puts the button back so the user can retry, clears the handler's queue and marks
                // this task cancelled even though it has already finished.
                ringProgressBar.setProgress(1); ringProgressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                handler.removeCallbacksAndMessages(null);
                themeDownloadTask.cancel(true);
                showErrorMessage(2);
            }
        }

        /**
         * A progress of 0 or 1 is raised to 2 in the array itself before scaling. With scale 1.0
         * the ring then shows 2; with 0.33 it shows (int)0.66 = 0.
         */
        protected void updateProgress(Integer... progress){
            if(progress[0] == 0 || progress[0] == 1){
                progress[0] = 2;
            }
            ringProgressBar.setProgress((int) (progress[0]*progressScale));
        }

        @Override
        protected Object doInBackground(Object[] params){
            // The varargs array from execute arrives here as Object[] and is cast back to
            // String[]; element 0 is the URL.
            return downloadThemeImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object){
            onDownloadComplete((String) object);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pngError = null;
        }

        @Override
        protected void onProgressUpdate(final Object[] values){
            updateProgress((Integer[]) values);
        }
    }

    // Resets the ring to 1 so a value left from an earlier download does not remain, then shows
    // the ring in place of the button.
    public void showLoading(){
        ringProgressBar.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        ringProgressBar.setProgress(1);
    }

    // Type 1 shows the network error toast and type 2 the generic error; any other value shows
    // nothing.
    public void showErrorMessage(int type){
        if(type ==1){
            ToastHelper.error(this, getResources().getString(R.string.urun_network_error)).show();
        }else if(type ==2){
            ToastHelper.error(this, getResources().getString(R.string.createtheme_random_err)).show();
        }
    }

    @SuppressWarnings ( "deprecation")
    private void showDeleteDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(comProduct.this);
        alertDialog.setTitle(getResources().getString(R.string.deleteTitle));
        alertDialog.setMessage(productName + " " + getResources().getString(R.string.deleteSummary)); alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // pngFilePath is set by loadPreviewFiles, which has already run on every path that
                // makes the delete button visible.
                File myFile = new File(pngFilePath);
                if(myFile.exists()) myFile.delete();
                themeDb.deleteProduct(String.valueOf(themeId));
                themeDb.deleteCspng(String.valueOf(productId)); themeDb.close();

                // If the deleted theme was the applied one, the preference falls back to the
                // default id 1.
                if(prefs.getInt("selectedP",1) == themeId){
                    prefs.edit().putInt("selectedP",1).apply();
                }


                downloadButton.setText(getResources().getString(R.string.downloadtheme));
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showLoading();

                        if(isOwned) {
                            progressScale = 1.00f;
                        }else{
                            progressScale = 0.33f;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                themeDownloadTask = new ThemeDownloadTask();
                                themeDownloadTask.execute(new String[]{pngUrl});
                            }
                        });
                    }
                });

                deleteButton.setVisibility(View.GONE);
                downloadButton.setEnabled(true);
                // Marks the stored theme list as changed, as the insert paths do.
                AppSettings.reloadFlag = 1;
                dialog.cancel();
            }
        });

        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog myDelAlert = alertDialog.create();
        if(!myDelAlert.isShowing()){
            myDelAlert.show();
        }
    }

    // Last stage for unowned animations. It fetches apngUrl and stores it encrypted as
    // themesDir/.animId.png, the still preview that loadPreviewFiles later decrypts. On success it
    // inserts the product, animation and cspng rows.
    class PngDownloadTask extends AsyncTask{
        protected String downloadPng(String... strings){
            try {
                int currentCount = 0;
                int contentCount = 0;
                String stringUrl = strings[0];
                URL url = new URL(stringUrl);
                URLConnection decodeConnection = url.openConnection();
                decodeConnection.connect();
                int fileLSize = decodeConnection.getContentLength();

                File root = new File(themesDir);
                if(!root.exists())root.mkdir();

                //DOWNLOAD AND STORE ENCRYPTED COPY
                File decodeFile = new File(root, "."+ animId +".png");
                InputStream decodeInput = new BufferedInputStream(url.openStream(), 8192);
                byte data[] = new byte[1024];
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while ((contentCount = decodeInput.read(data)) != -1) {
                    currentCount += contentCount;
                    buffer.write(data, 0, contentCount);
                    // Same integer percentage as the first stage; updateProgress then shifts it
                    // into the ring's last third.
                    publishProgress(new Integer[]{fileLSize > 0 ? currentCount * 100 / fileLSize : 0});
                }
                if(fileLSize <= 0) publishProgress(new Integer[]{100});
                decodeInput.close();

                byte[] encryptedBytes = encryptAes(secretKey, buffer.toByteArray());
                try (FileOutputStream encodeOutput = new FileOutputStream(decodeFile)) {
                    encodeOutput.write(encryptedBytes);
                }

                buffer.close();

            } catch (Exception e){
                Log.d("com.lorveza",e.toString());
                // Stored in themeError, which the completion handler checks; nothing is thrown to
                // the caller.
                themeError = e;
            }
            return null;
        }

        protected void onDownloadComplete(String res) {
            // Inserting the animation row here makes the animation owned for later visits, so a
            // later download for the same animId skips the GIF and PNG stages.
            if(themeError==null){
                try{
                    loadingBar.setVisibility(View.GONE);

                    themeDb.insertProduct(0, productName, 0, 0, 3, Integer.valueOf(productId),
                            Integer.valueOf(animId), 0, isDark, isFlip, Integer.valueOf(productId));
                    themeDb.insertAnimation(Integer.valueOf(animId), 0, 0, animName);
                    themeDb.insertCspng(Integer.valueOf(productId)); themeDb.close();
                    AppSettings.reloadFlag = 1;
                    clearImageCache();
                    // Reads back the product row just inserted so themeId is current, then
                    // decrypts the stored files and wires the preview tap to playAnimation.
                    refreshThemeData();
                    loadPngPreview();
                    downloadButton.setText(getResources().getString(R.string.applyTheme));
                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //INSERT DATA INTO PREF
                            prefs.edit().putInt("selectedP",themeId).apply();
                            downloadButton.setEnabled(false);
                            downloadButton.setText(getResources().getString(R.string.selected));
                            com.lorveza.animated.alwaysondisplay.AppSettings.customGifSelected = false; com.lorveza.animated.alwaysondisplay.AppSettings.gifDuration = 8;
                        }
                    });

                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDeleteDialog();
                        }
                    });
                }catch (Exception e){
                    Log.d("com.lorveza",e.toString());
                    showErrorMessage(2);
                }

            }else{
                // On failure the GIF and theme files from earlier stages stay on disk without
                // rows; the button comes back so the user can retry.
                ringProgressBar.setProgress(1); ringProgressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                showErrorMessage(2);
                handler.removeCallbacksAndMessages(null); pngDownloadTask.cancel(true);
            }
        }

        protected void updateProgress(Integer... progress){
            // Shifts this stage into the last third: with scale 0.33, 50 percent gives (int)(67 +
            // 16.5) = 83, and 100 percent gives (int)(67 + 33) = 100.
            ringProgressBar.setProgress((int) (67+progress[0]*progressScale));
        }

        @Override
        protected Object doInBackground(Object[] params){
            return downloadPng((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object){
            onDownloadComplete((String) object);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            themeError = null;
        }

        @Override
        protected void onProgressUpdate(final Object[] values){
            updateProgress((Integer[]) values);
        }
    }

    // Middle stage for unowned animations. It fetches agifUrl, stores it encrypted as
    // themesDir/.animId.gif and, on success, starts PngDownloadTask with apngUrl.
    class GifDownloadTask extends AsyncTask{
        protected String downloadGif(String... strings){
            try {
                int currentCount = 0;
                int contentCount = 0;
                String stringUrl = strings[0];
                URL url = new URL(stringUrl);
                URLConnection decodeConnection = url.openConnection();
                decodeConnection.connect();
                int fileLSize = decodeConnection.getContentLength();

                File root = new File(themesDir);
                if(!root.exists())root.mkdir();

                //DOWNLOAD AND STORE ENCRYPTED COPY
                File decodeFile = new File(root, "."+animId+".gif");
                InputStream decodeInput = new BufferedInputStream(url.openStream(), 8192);
                byte data[] = new byte[1024];
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while ((contentCount = decodeInput.read(data)) != -1) {
                    currentCount += contentCount;
                    buffer.write(data, 0, contentCount);
                    publishProgress(new Integer[]{fileLSize > 0 ? currentCount * 100 / fileLSize : 0});
                }
                if(fileLSize <= 0) publishProgress(new Integer[]{100});
                decodeInput.close();

                byte[] encryptedBytes = encryptAes(secretKey, buffer.toByteArray());
                try (FileOutputStream encodeOutput = new FileOutputStream(decodeFile)) {
                    encodeOutput.write(encryptedBytes);
                }

                buffer.close();

            } catch (Exception e){
                Log.d("com.lorveza",e.toString());
                gifError = e;
            }
            return null;
        }

        protected void onDownloadComplete(String res) {
            if(gifError==null){

                //DOWNLOAD NEXT PART
                pngDownloadTask = new PngDownloadTask();
                // Each stage starts the next only from onPostExecute, so the stages never overlap
                // and the ring moves through its thirds in order.
                pngDownloadTask.execute(new String[]{apngUrl});

            }else{
                ringProgressBar.setProgress(1); ringProgressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                handler.removeCallbacksAndMessages(null); gifDownloadTask.cancel(true);
                showErrorMessage(2);
            }
        }

        protected void updateProgress(Integer... progress){
            // Maps 0 to 100 percent onto 34 to 67 with scale 0.33: 50 percent gives (int)(34 +
            // 16.5) = 50.
            ringProgressBar.setProgress((int) (34+progress[0]*progressScale));
        }

        @Override
        protected Object doInBackground(Object[] params){
            return downloadGif((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object){
            onDownloadComplete((String) object);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            gifError = null;
        }

        @Override
        protected void onProgressUpdate(final Object[] values){
            updateProgress((Integer[]) values);
        }
    }

    // The bare "AES" transformation leaves mode and padding to the provider's default, and
    // decryptAes uses the same string so files written here decrypt on the same provider. The
    // output is the raw ciphertext with no header. The key must be 16, 24 or 32 bytes long, or
    // init throws InvalidKeyException.
    private static byte[] encryptAes(byte[] byteSecretKey, byte[] byteData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(byteSecretKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        return cipher.doFinal(byteData);
    }

    // A wrong key or truncated input usually fails in doFinal with BadPaddingException or
    // IllegalBlockSizeException. Both callers catch Exception and log it.
    private static byte[] decryptAes(byte[] byteSecretKey, byte[] bytesEncrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(byteSecretKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        return cipher.doFinal(bytesEncrypted);
    }

    // Called right after rows are inserted. It reloads the product fields, decrypts the stored
    // files and switches the preview tap from URL playback to local playback. When no row is
    // found, nothing changes.
    private void refreshThemeData(){
        Cursor cspngCursor = themeDb.getProductsByCspid(productId);
        if(cspngCursor.getCount() > 0){
            while(cspngCursor.moveToNext()){
                // If several rows match, the last one wins, as in onCreate.
                themeId = Integer.valueOf(cspngCursor.getString(0)); themePid = Integer.valueOf(cspngCursor.getString(1));
                themeTitle = cspngCursor.getString(2);
                themeIsAdmin = Integer.valueOf(cspngCursor.getString(3)); themeIsCreated = Integer.valueOf(cspngCursor.getString(4));
                themeWPng = Integer.valueOf(cspngCursor.getString(5));
                themeFileId = Integer.valueOf(cspngCursor.getString(6));
                themeAid = Integer.valueOf(cspngCursor.getString(7));
                themeIsDark = Integer.valueOf(cspngCursor.getString(9));
                themeIsFlip = Integer.valueOf(cspngCursor.getString(10));
                themeCspid = Integer.valueOf(cspngCursor.getString(11));
            }
            loadPreviewFiles();
            loadCustomThumbnail();

            productGifView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(!animationBusy){
                        playAnimation();
                        animationBusy = gifDrawable != null;
                    }
                }
            });
        }
        cspngCursor.close();
        themeDb.close();

    }

    // Rewinds the shared GIF to its first frame and detaches it from the view, so the next play
    // starts from a blank view and frame one.
    private void resetGifView(GifImageView gifView){
        if(gifDrawable != null) gifDrawable.reset();
        gifView.setImageDrawable(null);
    }

    // Builds the three file paths and then takes one of three branches. A missing custom PNG drops
    // the theme's rows and restarts the screen. Missing preview files drop everything and restart.
    // Otherwise both previews are decrypted into memory and a GifDrawable is built from them.
    public void loadPreviewFiles(){
        previewPngPath = themesDir+"/."+animId+".png";
        previewGifPath = themesDir+"/."+animId+".gif";

        // The custom PNG is found by themeFileId, read from column 6 of the product row, so that
        // value must equal the productId used when ThemeDownloadTask named the file.
        pngFilePath = customDir + "/." + themeFileId + ".png";
        File pngPreviewFile = new File(previewPngPath);
        File gifPreviewFile = new File(previewGifPath);
        File pngCustomFile = new File(pngFilePath);

        //CUSTOM PNG MISSING: DROP THE THEME AND RELOAD THE SCREEN
        if(!pngCustomFile.exists()){
            // Unlike the branch below, this one keeps the animation row, so ownership survives and
            // only the custom PNG has to be downloaded again.
            themeDb.deleteProduct(String.valueOf(themeId));
            themeDb.deleteCspng(String.valueOf(productId));
            themeDb.close();
            if(prefs.getInt("selectedP",1) == themeId){
                prefs.edit().putInt("selectedP",1).apply();
            }
            downloadButton.setText(getResources().getString(R.string.downloadtheme));
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();


                    if(isOwned) {
                        progressScale = 1.00f;
                    }else{
                        progressScale = 0.33f;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            themeDownloadTask = new ThemeDownloadTask();
                            themeDownloadTask.execute(new String[]{pngUrl});
                        }
                    });
                }
            });

            deleteButton.setVisibility(View.GONE);
            downloadButton.setEnabled(true);
            AppSettings.reloadFlag = 1;
            // finish followed by startActivity with the same Intent rebuilds the screen, and
            // onCreate then finds no cspng row and offers a download. The return skips the preview
            // loading below.
            finish();
            startActivity(getIntent());
            return;
        }
        // Both previews must exist; if either is missing, the else branch removes all three files
        // and every row for this theme.
        if(gifPreviewFile.exists() && pngPreviewFile.exists()){
            //GOOD TO GO
            int pngFileSize = (int) pngPreviewFile.length();
            int gifFileSize = (int) gifPreviewFile.length();

            byte[] cachePngBytes = new byte[pngFileSize];
            byte[] cacheGifBytes = new byte[gifFileSize];

            try{
                BufferedInputStream pngInputStream = new BufferedInputStream(new FileInputStream(pngPreviewFile));
                int accPngBytes = 0;
                do {
                    int readPngBytes = pngInputStream.read(cachePngBytes,accPngBytes,cachePngBytes.length - accPngBytes);
                    if(readPngBytes == -1) break;
                    accPngBytes += readPngBytes;
                } while(accPngBytes < cachePngBytes.length);
                pngInputStream.close();
                // Decryption happens only after the whole file is read, since doFinal needs the
                // complete ciphertext.
                decryptedPngBytes = decryptAes(secretKey,cachePngBytes);

                BufferedInputStream gifInputStream = new BufferedInputStream(new FileInputStream(gifPreviewFile));
                int accGifBytes = 0;
                do {
                    int readGifBytes = gifInputStream.read(cacheGifBytes,accGifBytes,cacheGifBytes.length - accGifBytes);
                    if(readGifBytes == -1) break;
                    accGifBytes += readGifBytes;
                } while(accGifBytes < cacheGifBytes.length);
                gifInputStream.close();
                decryptedGifBytes = decryptAes(secretKey,cacheGifBytes);
                // The GifDrawable decodes from the decrypted byte array. playAnimation reuses this
                // one drawable, and loadPngPreview and resetGifView rewind it with reset.
                gifDrawable = new GifDrawable(decryptedGifBytes);
            }catch (Exception e){
                // A read or decryption failure is only logged. The byte arrays and gifDrawable
                // keep whatever values they had, and playAnimation shows the network error when
                // the drawable is null.
                Log.d("com.lorveza",e.toString());
            }

        }else{
            // A preview file is missing, so every stored piece of the theme is removed, including
            // the animation row, and the next download fetches all three files.
            pngCustomFile.delete(); gifPreviewFile.delete(); pngPreviewFile.delete();
            themeDb.deleteProduct(String.valueOf(themeId));
            themeDb.deleteCspng(String.valueOf(productId));
            themeDb.deleteAnimation(String.valueOf(animId));
            themeDb.close();
            if(prefs.getInt("selectedP",1) == themeId){
                prefs.edit().putInt("selectedP",1).apply();
            }
            downloadButton.setText(getResources().getString(R.string.downloadtheme));
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();


                    if(isOwned) {
                        progressScale = 1.00f;
                    }else{
                        progressScale = 0.33f;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            themeDownloadTask = new ThemeDownloadTask();
                            themeDownloadTask.execute(new String[]{pngUrl});
                        }
                    });
                }
            });

            deleteButton.setVisibility(View.GONE);
            downloadButton.setEnabled(true);
            AppSettings.reloadFlag = 1;
            finish();
            startActivity(getIntent());
        }
    }

    // Plays the decrypted GIF once in the view isDark selects: customGifView for 1, productGifView
    // otherwise. After the GIF's length it schedules a follow-up: with isFlip 0 the still PNG
    // preview replaces the animation, otherwise the view is cleared. Both follow-ups clear
    // animationBusy. A null drawable only shows the network error.
    public void playAnimation(){
        if(gifDrawable!=null){
            gifDuration = 0;
            if(isDark == 1){
                gifDrawable.setLoopCount(1);
                // getDuration is the length of one loop in milliseconds, e.g. 40 frames of 100 ms
                // give 4000, so with a loop count of 1 the follow-up fires as the animation ends.
                gifDuration = gifDrawable.getDuration();
                // The delay is posted before the drawable is attached, but both run in the same
                // main-thread pass, so the timer and playback start together.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Runtime.getRuntime().gc();
                        if(isFlip == 0){
                            loadPngPreview();
                        }else {
                            Glide.with(getApplication()).clear(customGifView);
                            // Detaching the drawable leaves the view empty until the next tap or
                            // resume.
                            resetGifView(customGifView);
                            animationBusy = false;
                        }
                    }
                }, gifDuration);
                customGifView.setImageDrawable(gifDrawable);
            }else{
                gifDrawable.setLoopCount(1);
                gifDuration = gifDrawable.getDuration();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Runtime.getRuntime().gc();
                        if(isFlip == 0){
                            loadPngPreview();
                        }else {
                            Glide.with(getApplication()).clear(productGifView);
                            resetGifView(productGifView);
                            animationBusy = false;
                        }
                    }
                }, gifDuration);
                productGifView.setImageDrawable(gifDrawable);
            }

        }else{
            showErrorMessage(1);
        }
    }

    // Shows the decrypted still PNG in the same view the animation used, cross-fading over the
    // last GIF frame. When isFlip is not 0 no image is loaded, yet animationBusy is still cleared.
    public void loadPngPreview(){
        // Clearing first cancels any earlier Glide request on that view and rewinds the GIF so the
        // next play starts at frame one.
        clearImageCache(); if(gifDrawable!=null) gifDrawable.reset();
        if(isFlip == 0) {
            if (isDark == 1) {
                Glide.with(this).load(decryptedPngBytes).apply(dataOptions).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showErrorMessage(1);
                        // Returning false lets Glide continue its usual failure handling after the
                        // toast.
                        return false;
                    }
                }).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeDuration)).into(customGifView);
            } else {
                Glide.with(this).load(decryptedPngBytes).apply(dataOptions).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showErrorMessage(1);
                        return false;
                    }
                }).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeDuration)).into(productGifView);
            }
        }
        animationBusy = false;
    }

    // Decrypts the custom PNG from pngFilePath and shows it in the view opposite the animation:
    // productGifView when isDark is 1, customGifView otherwise. A missing file or a failed
    // decryption lands in the catch and shows the network error toast.
    public void loadCustomThumbnail(){
        File pngFile = new File(pngFilePath);
        byte[] encryptedBytes = new byte[(int) pngFile.length()];
        // Reset before reading, so a failure leaves null instead of an earlier theme's bytes.
        decryptedCustomPng = null;
        try{
            BufferedInputStream cacheInputStream = new BufferedInputStream(new FileInputStream(pngFile));
            cacheInputStream.read(encryptedBytes,0,encryptedBytes.length);
            cacheInputStream.close();
            decryptedCustomPng = decryptAes(secretKey,encryptedBytes);
            if(isDark == 1){
                Glide.with(this).load(decryptedCustomPng).apply(dataOptions).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeDuration)).
                        listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                showErrorMessage(1);
                                return false;
                            }
                        }).into(productGifView);
            }else{
                Glide.with(this).load(decryptedCustomPng).apply(dataOptions).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showErrorMessage(1);
                        return false;
                    }
                }).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeDuration)).into(customGifView);
            }
        }catch (Exception e){
            Log.d("com.lorveza", e.toString());
            showErrorMessage(1);
        }
    }

    // URL form of loadCustomThumbnail. It loads pngUrl into the same view choice, using
    // fileOptions so the fetched file is disk-cached, and clears animationBusy.
    public void loadThumbnailFromUrl(){
        if(isDark == 1){
            Glide.with(this).load(pngUrl).apply(fileOptions).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    showErrorMessage(1);
                    return false;
                }
            }).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeDuration)).into(productGifView);
        }else{
            Glide.with(this).load(pngUrl).apply(fileOptions).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    showErrorMessage(1);
                    return false;
                }
            }).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeDuration)).into(customGifView);
        }
        animationBusy = false;
    }

    // URL form of loadPngPreview. It hides the spinner left by a remote GIF play and loads apngUrl
    // into the animation's view when isFlip is 0; it clears animationBusy in every case.
    public void loadAnimatedPngFromUrl(){
        loadingBar.setVisibility(View.GONE); productGifView.setVisibility(View.VISIBLE);
        // Cancels the Glide request on the animation view and rewinds any GIF before the new image
        // is requested.
        clearImageCache(); if(gifDrawable!=null) gifDrawable.reset();
        if(isFlip == 0){
            if(isDark ==1){
                Glide.with(this).load(apngUrl).apply(fileOptions).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showErrorMessage(1);
                        return false;
                    }
                }).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeDuration)).into(customGifView);
            }else{
                Glide.with(this).load(apngUrl).apply(fileOptions).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showErrorMessage(1);
                        return false;
                    }
                }).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeDuration)).into(productGifView);
            }
        }
        animationBusy = false;
    }

    // Fetches agifUrl as a file through Glide's downloadOnly, builds a GifDrawable from it and
    // plays it once in the view isDark selects. After the GIF's length, either the animated PNG
    // from apngUrl returns (isFlip 0) or the view is cleared. All the work happens in the
    // listener; the SimpleTarget only gives the request a destination.
    public void loadGifFromUrl(){
        gifDuration = 0;
        if(isDark == 1){
            Glide.with(this).downloadOnly().load(agifUrl).apply(fileOptions).listener(new com.bumptech.glide.request.RequestListener<File>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    loadingBar.setVisibility(View.GONE); productGifView.setVisibility(View.VISIBLE);
                    showErrorMessage(1);
                    // A failed fetch clears animationBusy so the preview can be tapped again.
                    animationBusy = false;
                    return false;
                }

                @Override
                public boolean onResourceReady(File resource, Object model, Target<File> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    loadingBar.setVisibility(View.GONE);  productGifView.setVisibility(View.VISIBLE);
                    if(resource!=null){
                        try {
                            // The drawable replaces any previous gifDrawable, so a later
                            // playAnimation or reset acts on this remote GIF.
                            gifDrawable = new GifDrawable(resource);
                            gifDrawable.setLoopCount(1);
                            gifDuration = gifDrawable.getDuration();
                            customGifView.setImageDrawable(gifDrawable);

                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Runtime.getRuntime().gc();
                                    if(isFlip == 0){
                                        loadAnimatedPngFromUrl();
                                    }else {
                                        Glide.with(getApplication()).clear(customGifView);
                                        resetGifView(customGifView);
                                        animationBusy = false;
                                    }

                                }
                            }, gifDuration);
                        }catch (IOException e){
                            // An unreadable GIF file makes the GifDrawable constructor throw
                            // IOException; the error is logged and the network error toast is
                            // shown.
                            Log.d("com.lorveza",e.toString());
                            showErrorMessage(1);
                        }
                    }else{
                        showErrorMessage(1);
                    }
                    // Returning true tells Glide the resource was handled, so the empty
                    // SimpleTarget is not called. The other branch returns false and the target's
                    // empty callback runs instead, with the same visible result.
                    return true;
                }
            }).into(new SimpleTarget<File>() {
                @Override
                public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> transition) {
                }
            });
        }else{
            Glide.with(this).downloadOnly().load(agifUrl).apply(fileOptions).listener(new com.bumptech.glide.request.RequestListener<File>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    loadingBar.setVisibility(View.GONE); productGifView.setVisibility(View.VISIBLE);
                    showErrorMessage(1);
                    animationBusy = false;
                    return false;
                }

                @Override
                public boolean onResourceReady(File resource, Object model, Target<File> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    loadingBar.setVisibility(View.GONE);  productGifView.setVisibility(View.VISIBLE);
                    if(resource!=null){
                        try {
                            gifDrawable = new GifDrawable(resource);
                            gifDrawable.setLoopCount(1);
                            gifDuration = gifDrawable.getDuration();
                            productGifView.setImageDrawable(gifDrawable);

                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Runtime.getRuntime().gc();
                                    if(isFlip == 0){
                                        loadAnimatedPngFromUrl();
                                    }else {
                                        Glide.with(getApplication()).clear(productGifView);
                                        resetGifView(productGifView);
                                        animationBusy = false;
                                    }

                                }
                            }, gifDuration);
                        }catch (IOException e){
                            Log.d("com.lorveza",e.toString());
                            showErrorMessage(1);
                        }
                    }else{
                        showErrorMessage(1);
                    }
                    // Returning false passes the file on to the SimpleTarget below, whose callback
                    // does nothing.
                    return false;
                }
            }).into(new SimpleTarget<File>() {
                @Override
                public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> transition) {
                }
            });
        }
    }

    // Clears Glide's request on the animation view (customGifView when isDark is 1), rewinds the
    // GIF, and one second later empties Glide's memory cache. Because the delayed clear is posted
    // on delayHandler, onPause and onDestroy cancel it along with the animation callbacks.
    private void clearImageCache(){
        if(isDark == 1){
            Glide.with(this).clear(customGifView);
        }else{
            Glide.with(this).clear(productGifView);
        }

        if(gifDrawable!=null) gifDrawable.reset();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Runtime.getRuntime().gc();
                Glide.get(getApplication()).clearMemory();
            }
        },1000);
    }
}
