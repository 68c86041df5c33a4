/*
 * Shows the details screen for one animation and lets the user download, apply, preview or delete
 * it. The intent extras fill the text, rating and URLs, and a database lookup by product id
 * decides whether the screen starts in the downloaded state or the download state. A download runs
 * two chained AsyncTasks: first the GIF, then the PNG. Each one buffers the whole response,
 * encrypts it with the AppGuard key and writes it as a hidden file. The animation record is
 * inserted only after both files exist. loadLocalAnim later decrypts those files into memory, and
 * the preview plays the GIF once before cross-fading to the still PNG. Deleting removes the files,
 * the animation record and every stored product row that points at this animation id.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import pl.droidsonroids.gif.GifDrawable;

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

/**
 * The activity owns all UI state and both download tasks; the inner AsyncTasks read and write its
 * fields directly.
 */
@SuppressWarnings("deprecation")
public class DownloadAnims extends Activity {
    /**
     * GIF download URL taken from the "url" extra; used by GifDownloadTask and by the remote
     * preview.
     */
    private String url;
    private String animName;
    private String aid;
    protected String mothershipUrl;
    /**
     * Folder for this screen's encrypted ".<id>.gif" and ".<id>.png" files; built from AppGuard
     * values in onCreate.
     */
    protected String appLocalPath;
    /**
     * Folders for product images, chosen by a product row's sourceType: 1 uses appLocalPath2, 2
     * uses appLocalPath3, 3 uses appLocalPath4.
     */
    protected String appLocalPath2;
    protected String appLocalPath3;
    protected String appLocalPath4;
    /**
     * Copy of aid that is used for file names, database calls and the saved selection; it must
     * parse as an int wherever Integer.valueOf is applied to it.
     */
    private String animId;
    public String gifPath;
    public String pngPath;
    private String isDark;
    private SharedPreferences prefs = null;
    public TextView header;
    public ImageView starsImage;
    public ProgressBar progressBar;
    public Button downloadButton;
    private Button deleteButton;
    public TextView nameText;
    public TextView fileSizeText;
    public TextView infoText;
    private ImageView productImage;
    public TextView isDarkTitle;
    /**
     * Length in milliseconds of the current GIF; it is used as the delay before the still PNG
     * replaces the animation.
     */
    public int gifDuration;
    public AnimationDatabaseHelper db;
    /**
     * Set when a preview starts and cleared by showDecryptedPng or showPngFromUrl, so taps during
     * a running preview are ignored.
     */
    private boolean isPlaying;
    private String pngUrl;
    /**
     * Each AsyncTask instance can execute only once, so the click handlers create a fresh
     * instance; the fields keep the latest ones for cancel calls.
     */
    GifDownloadTask gifDownloadTask;
    PngDownloadTask pngDownloadTask;
    /**
     * Written on the background thread by doInBackground and read in onPostExecute on the UI
     * thread to choose between success and failure.
     */
    private Exception gifError;
    private Exception pngError;
    public RequestOptions localOptions;
    public RequestOptions remoteOptions;
    public ImageView playImage;
    /**
     * Created on the main thread in onCreate, so posted tasks start from the UI thread;
     * removeCallbacksAndMessages(null) on it drops a pending chained download.
     */
    public Handler taskHandler;
    /**
     * Schedules the GIF-to-PNG switch and the delayed gc; it is cleared in onPause and onDestroy
     * so no switch fires on a hidden screen.
     */
    private Handler delayHandler;

    /**
     * With the bare "AES" name the provider picks the mode and padding, so decrypt must use the
     * same name and key to read the files back. The key byte array must be 16, 24 or 32 bytes
     * long, or init throws InvalidKeyException.
     */
    private static byte[] encrypt(byte[] raw, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        return cipher.doFinal(clear);
    }

    /**
     * Inverse of encrypt. A different key or truncated file data makes doFinal throw, usually
     * BadPaddingException or IllegalBlockSizeException, which the callers catch and log.
     */
    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    /**
     * Raw AES key bytes from AppGuard, shared by every encrypt and decrypt call; onResume reloads
     * it before decrypting.
     */
    private byte[] encryptedKey;

    private AppGuard appGuard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_download_anims);

        // Used only for decrypted in-memory bytes, so nothing is cached on disk or in memory and
        // each call decodes the current buffer.
        localOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.placeholder2);

        // DATA keeps the raw downloaded source on disk, so later previews of the same URL can be
        // served from the cache; requests give up after 60 seconds and show placeholder2.
        remoteOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).skipMemoryCache(true).placeholder(R.drawable.placeholder2).error(R.drawable.placeholder2).timeout(60000);

        // Frees memory from earlier screens before large GIFs are decoded.
        Runtime.getRuntime().gc();
        Glide.get(this).clearMemory();


        appGuard = new AppGuard();
        encryptedKey = appGuard.key;
        // Each path is the result of AppGuard.decryptOrFail, used as returned; appLocalPath
        // through appLocalPath4 join two such results.
        mothershipUrl = appGuard.decryptOrFail("");
        appLocalPath = appGuard.decryptOrFail("") + appGuard.decryptOrFail("");
        appLocalPath2 = appGuard.decryptOrFail("") + appGuard.decryptOrFail("");
        appLocalPath3 = appGuard.decryptOrFail("") + appGuard.decryptOrFail("");
        appLocalPath4 = appGuard.decryptOrFail("") + appGuard.decryptOrFail("");


        taskHandler = new Handler();

        // Created up front so onDestroy can always call cancel on them, even when no download was
        // started.
        gifDownloadTask = new GifDownloadTask();
        pngDownloadTask = new PngDownloadTask();

        header = (TextView) findViewById(R.id.d_tv_header_product_activity);
        ringProgress = (RingProgressBar) findViewById(R.id.da_ring_bar);
        Typeface CrowFont = Typeface.createFromAsset(getAssets(), "fontsDefault/TheCrowGrunge.ttf");

        gifDuration = 0;
        isPlaying = false;
        delayHandler = new Handler();
        // Holds the "selectedAnim" id written when the user applies an animation.
        prefs = getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);

        Intent intent = getIntent();
        // pngUrl is the still image shown after the GIF preview and fetched by PngDownloadTask.
        url = intent.getStringExtra("url");
        pngUrl = intent.getStringExtra("pngUrl");
        String addDate = intent.getStringExtra("addDate");
        animName = getIntent().getStringExtra("name");


        String headerText = animName + " " + getResources().getString(R.string.details);
        header.setText(headerText);

        String stars = intent.getStringExtra("stars");
        String fileSize = intent.getStringExtra("fileSize");
        String info = intent.getStringExtra("info");
        aid = intent.getStringExtra("productID");

        isDarkTitle = (TextView) findViewById(R.id.d_isdark_title);
        isDark = intent.getStringExtra("isDark");

        // Integer.valueOf throws if the "isDark" extra is missing or not numeric; only the value 1
        // selects the dark title, and any other number selects the other title.
        if (Integer.valueOf(isDark) == 1){
           isDarkTitle.setText(getResources().getString(R.string.isDarkTitle_d));
       }
       else{
           isDarkTitle.setText(getResources().getString(R.string.isDarkTitle_t));
       }

        nameText = (TextView) findViewById(R.id.d_detail_name);
        nameText.setText(animName);
        nameText.setTypeface(CrowFont);

        fileSizeText = (TextView) findViewById(R.id.d_detail_fileSize);
        // For fileSize "3.2" this gives "3.2 mb " followed by the addDate extra.
        String sizeAndDate = fileSize + " mb" + " " + addDate;
        fileSizeText.setText(sizeAndDate);
        fileSizeText.setTypeface(CrowFont);

        infoText = (TextView) findViewById(R.id.d_detail_info);
        infoText.setText(info);
        infoText.setTypeface(CrowFont);

        starsImage = (ImageView) findViewById(R.id.d_detail_imgv);
        // Half-star buckets, each open below and closed above: 3.7 passes "> 3.5 && <= 4.0" and
        // shows star4, and 0.5 shows star0_5. Zero, negative values and anything above 5 fall to
        // star0. Double.valueOf throws if "stars" is missing.
        double rating = Double.valueOf(stars);
        if (rating > 0.0 && rating <= 0.5){
            starsImage.setImageResource(R.drawable.star0_5);
        }else if (rating > 0.5 && rating <= 1.0){
            starsImage.setImageResource(R.drawable.star1);
        }else if (rating > 1.0 && rating <= 1.5){
            starsImage.setImageResource(R.drawable.star1_5);
        }else if (rating > 1.5 && rating <= 2.0){
            starsImage.setImageResource(R.drawable.star2);
        }else if (rating > 2.0 && rating <= 2.5){
            starsImage.setImageResource(R.drawable.star2_5);
        }else if (rating > 2.5 && rating <= 3.0){
            starsImage.setImageResource(R.drawable.star3);
        }else if (rating > 3.0 && rating <= 3.5){
            starsImage.setImageResource(R.drawable.star3_5);
        }else if (rating > 3.5 && rating <= 4.0){
            starsImage.setImageResource(R.drawable.star4);
        }else if (rating > 4.0 && rating <= 4.5){
            starsImage.setImageResource(R.drawable.star4_5);
        }else if (rating > 4.5 && rating <= 5.0){
            starsImage.setImageResource(R.drawable.star5);
        }else{
            starsImage.setImageResource(R.drawable.star0);
        }

        downloadButton = (Button) findViewById(R.id.d_button_download);
        deleteButton = (Button) findViewById(R.id.d_button_delete);

        productImage = (ImageView) findViewById(R.id.d_imgv_product);

        playImage = (ImageView) findViewById(R.id.d_imgv_product_play);
        progressBar = (ProgressBar) findViewById(R.id.d_pg_product);

        progressBar.setVisibility(View.GONE);
        productImage.setVisibility(View.VISIBLE);
        playImage.setVisibility(View.GONE);

        animId = aid;
        db = new AnimationDatabaseHelper(this);
        // A matching animation row means both files were downloaded earlier, so the screen starts
        // in the apply/delete state.
        Cursor cursor = db.getAnimationByAid(String.valueOf(aid));

        if (cursor.getCount() > 0) {
            downloadButton.setText(getResources().getString(R.string.applyanim));
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The selection is stored both in preferences and in the static AppSettings
                    // fields; gifLock takes the numeric isDark value.
                    prefs.edit().putInt("selectedAnim", Integer.valueOf(animId)).apply();
                    AppSettings.selectedAnimId = Integer.valueOf(animId);
                    downloadButton.setEnabled(false);
                    downloadButton.setText(getResources().getString(R.string.selected));
                    AppSettings.gifLock = Integer.valueOf(isDark);
                }
            });
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteDialog();
                }
            });
            // This either decrypts the stored files into bFromFilePng and gifFromUrl, or, if a
            // file is missing, clears the records and restarts the activity.
            loadLocalAnim();
        } else {
            downloadButton.setText(getResources().getString(R.string.downloadanim));
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The ring replaces the button first, then the GIF task is posted. Its
                    // onPostExecute starts the PNG task, so progress covers 0–50 for the GIF and
                    // 50–100 for the PNG.
                    showProgress();
                    taskHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            gifDownloadTask = new GifDownloadTask();
                            gifDownloadTask.execute(url);
                        }
                    });
                }
            });
        }

        cursor.close();
        db.close();

        productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlaying) {
                    // The lookup is repeated on each tap because a download or a delete may have
                    // changed the state since onCreate.
                    Cursor cursor = db.getAnimationByAid(String.valueOf(aid));
                    if (cursor.getCount() > 0) {
                        playGif();
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        productImage.setVisibility(View.GONE);
                        // Not downloaded: a spinner is shown while Glide fetches the GIF file,
                        // then it plays once and hands over to the remote PNG.
                        loadGifFromUrl();
                    }
                    cursor.close();
                    db.close();
                    isPlaying = true;
                }
            }
        });

        // When the ring reports completion, the button comes back with the apply text and the ring
        // is reset to 1 for any later download.
        ringProgress.setOnProgressListener(new RingProgressBar.OnProgressCompleteListener() {
            @Override
            public void onProgressComplete() {
                downloadButton.setText(getResources().getString(R.string.applyanim));
                ringProgress.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                ToastHelper.success(DownloadAnims.this, getResources().getString(R.string.dl_complete)).show();
                ringProgress.setProgress(1);
            }
        });
       }

    /**
     * Confirmation dialog; only the OK branch changes any state.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(DownloadAnims.this);
        alertDialog.setTitle(getResources().getString(R.string.deleteTitleanim));
        alertDialog.setMessage(animName + " " + getResources().getString(R.string.deleteSummryAnim));
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Files are hidden dot-files named by id, so animId 12 maps to appLocalPath +
                // "/.12.png" and "/.12.gif".
                File appAnimFolderpng = new File(appLocalPath + "/." + animId + ".png");
                if (appAnimFolderpng.exists()) {
                    appAnimFolderpng.delete();
                }

                File appAnimFoldergif = new File(appLocalPath + "/." + animId + ".gif");
                if (appAnimFoldergif.exists()) {
                    appAnimFoldergif.delete();
                }

                db.deleteAnimation(animId);
                db.close();

                int nProdId;
                int prodid;
                String prodname;
                int isAdmin;
                int isCreated;
                int sourceType;
                int pngId;
                int productAid;
                int productIsDark;
                int productIsFlip;
                int cspId;

                // Remove the stored products that use this animation together with their cached images
                Cursor cursor = db.getAllProducts();
                // Column 0 is the product row id, 5 the sourceType, 6 the png id, 7 the animation
                // id and 11 the cspId; column 8 is not read. Integer.valueOf throws on any
                // non-numeric value in these columns.
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        nProdId = Integer.valueOf(cursor.getString(0));
                        prodid = Integer.valueOf(cursor.getString(1));
                        prodname = cursor.getString(2);
                        isAdmin = Integer.valueOf(cursor.getString(3));
                        isCreated = Integer.valueOf(cursor.getString(4));
                        sourceType = Integer.valueOf(cursor.getString(5));
                        pngId = Integer.valueOf(cursor.getString(6));
                        productAid = Integer.valueOf(cursor.getString(7));
                        productIsDark = Integer.valueOf(cursor.getString(9));
                        productIsFlip = Integer.valueOf(cursor.getString(10));
                        cspId = Integer.valueOf(cursor.getString(11));
                        // Example: with animId "12", a row whose column 7 is 12 and whose
                        // sourceType is 2 loses appLocalPath3/.<pngId>.png, its product row and
                        // its cpng row. Rows for other animations, or with other sourceTypes, are
                        // kept.
                        if (productAid == Integer.valueOf(animId) && sourceType == 1) {
                            File png = new File(appLocalPath2 + "/." + pngId + ".png");
                            if (png.exists()) {
                                png.delete();
                            }
                            db.deleteProduct(String.valueOf(nProdId));
                            db.deleteApng(String.valueOf(pngId));
                        } else if (productAid == Integer.valueOf(animId) && sourceType == 2) {
                            File png = new File(appLocalPath3 + "/." + pngId + ".png");
                            if (png.exists()) {
                                png.delete();
                            }
                            db.deleteProduct(String.valueOf(nProdId));
                            db.deleteCpng(String.valueOf(pngId));
                        } else if (productAid == Integer.valueOf(animId) && sourceType == 3) {
                            // For sourceType 3 the file name uses cspId, while deleteCspng
                            // receives pngId.
                            File png = new File(appLocalPath4 + "/." + cspId + ".png");
                            if (png.exists()) {
                                png.delete();
                            }
                            db.deleteProduct(String.valueOf(nProdId));
                            db.deleteCspng(String.valueOf(pngId));
                        }
                    }
                }
                cursor.close();

                db.close();

                downloadButton.setText(getResources().getString(R.string.downloadanim));
                // After a delete, the button returns to the same download flow that onCreate
                // installs for an animation that was never downloaded.
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showProgress();
                        taskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                gifDownloadTask = new GifDownloadTask();
                                gifDownloadTask.execute(url);
                            }
                        });
                    }
                });
                deleteButton.setVisibility(View.GONE);
                downloadButton.setEnabled(true);
                // reloadFlag 1 tells other screens to reload their lists; selectedAnimId 0 clears
                // the current selection.
                AppSettings.reloadFlag = 1;
                AppSettings.selectedAnimId = 0;
                dialog.cancel();
            }
        });

        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = alertDialog.create();
        // A newly created dialog is never showing yet, so this always shows it.
        if (!alert.isShowing()) {
            alert.show();
        }
    }

    /**
     * Removes Glide's hold on the view, drops the drawable and rewinds the GIF so a replay starts
     * at frame 0; a gc is asked for one second later.
     */
    private void clearImageView() {
        Glide.with(this).clear(productImage);
        productImage.setImageDrawable(null);
        if (gifFromUrl != null) {
            gifFromUrl.reset();
        }
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Runtime.getRuntime().gc();
            }
        }, 1000);

    }

    public RingProgressBar ringProgress;


    private byte[] bFromFilePng;

    public void showProgress() {
        ringProgress.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        // The ring restarts at 1, the same floor that updateGifProgress produces for the values 0
        // and 1.
        ringProgress.setProgress(1);
    }

    /**
     * Code 1 is the network message and code 2 the download/save message; any other code shows
     * nothing.
     */
    public void showError(int errorCode) {
        if (errorCode == 1){
            ToastHelper.error(DownloadAnims.this, getResources().getString(R.string.urun_network_error)).show();
        }else if (errorCode == 2){
            ToastHelper.error(DownloadAnims.this, getResources().getString(R.string.createtheme_random_err)).show();
        }
    }

    /**
     * downloadOnly makes Glide return the cached source File rather than a decoded image, so
     * GifDrawable can read it directly and report its duration.
     */
    public void loadGifFromUrl() {
        gifDuration = 0;
        Glide.with(this)
                .downloadOnly()
                .load(url)
                .apply(remoteOptions)
                .listener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        // Returning false lets Glide pass the failure on to the target; the view
                        // goes back to the static image with a network toast.
                        progressBar.setVisibility(View.GONE);
                        productImage.setVisibility(View.VISIBLE);
                        showError(1);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        productImage.setVisibility(View.VISIBLE);
                        if (resource != null) {
                            try {
                                gifFromUrl = new GifDrawable(resource);
                                // Playing once matches the single delayed switch: a 3000 ms GIF
                                // shows the remote PNG 3 seconds later.
                                gifFromUrl.setLoopCount(1);
                                gifDuration = gifFromUrl.getDuration();
                                productImage.setImageDrawable(gifFromUrl);
                                delayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Runtime.getRuntime().gc();
                                        showPngFromUrl();
                                    }
                                }, gifDuration);
                            } catch (IOException e) {
                                Log.d("com.example", e.toString());
                                showError(1);
                            }
                        } else {
                            showError(1);
                        }
                        return false;
                    }
                })
                .into(new SimpleTarget<File>() {
                    @Override
                    public void onResourceReady(File resource, Transition<? super File> transition) {

                    }
                });
    }

    /**
     * Uses the GifDrawable decoded by loadLocalAnim; if decryption failed it is null and only the
     * error toast appears. The delay and the drawable change both run on the UI thread, so their
     * order here does not change when the PNG appears.
     */
    public void playGif() {
        if (gifFromUrl != null) {
            gifDuration = 0;
            gifFromUrl.setLoopCount(1);
            gifDuration = gifFromUrl.getDuration();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Runtime.getRuntime().gc();
                    showDecryptedPng();
                }
            }, gifDuration);
            productImage.setImageDrawable(gifFromUrl);
        } else {
            showError(1);
        }
    }

    /**
     * Cross-fade length in milliseconds for the switch from GIF to still PNG.
     */
    private static int fadeDuration = 500;

    /**
     * Shows the decrypted PNG bytes held in memory; with localOptions nothing is cached. isPlaying
     * is cleared as soon as the load is started, not when it finishes.
     */
    public void showDecryptedPng() {
        clearImageView();
        if (gifFromUrl != null) {
            gifFromUrl.reset();
        }
        Glide.with(this)
                .load(bFromFilePng)
                .apply(localOptions)
                .transition(DrawableTransitionOptions.withCrossFade(fadeDuration))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showError(1);
                        return false;
                    }
                })
                .into(productImage);

        isPlaying = false;
    }

    /**
     * Same hand-over for an animation that is not downloaded; the PNG comes from pngUrl and can be
     * reused from Glide's disk cache.
     */
    public void showPngFromUrl() {
        progressBar.setVisibility(View.GONE);
        productImage.setVisibility(View.VISIBLE);
        clearImageView();

        Glide.with(this)
                .load(pngUrl)
                .apply(remoteOptions)
                .transition(DrawableTransitionOptions.withCrossFade(fadeDuration))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showError(1);
                        return false;
                    }
                })
                .into(productImage);

        isPlaying = false;
    }

    public byte[] bFromFileGif = null;

    public GifDrawable gifFromUrl;

    /**
     * Reads each whole file into an array sized from File.length, decrypts it with the shared key
     * and keeps the PNG bytes and a GifDrawable in fields for playGif and showDecryptedPng. Any
     * exception is only logged, so the fields keep their earlier values.
     */
    public void loadLocalAnim() {
        pngPath = appLocalPath + "/." + animId + ".png";
        gifPath = appLocalPath + "/." + animId + ".gif";
        File png = new File(pngPath);
        File gif = new File(gifPath);
        if (gif.exists() && png.exists()) {
            int sz = (int) png.length();
            int fSize = (int) gif.length();
            byte[] bytes = new byte[sz];
            byte[] buf = new byte[fSize];
            try {
                BufferedInputStream pngbyte = new BufferedInputStream(new FileInputStream(png));
                int readPos = 0;
                int read;
                // read may return fewer bytes than asked: for a 5000-byte file, reads of 4096 and
                // then 904 bring readPos to 5000 and end the loop.
                while ((read = pngbyte.read(bytes, readPos, bytes.length - readPos)) != -1) {
                    readPos += read;
                    if (readPos >= bytes.length) break;
                }
                pngbyte.close();
                bFromFilePng = decrypt(encryptedKey, bytes);

                BufferedInputStream gifbuffer = new BufferedInputStream(new FileInputStream(gif));
                int gifRead;
                int gifReadPos = 0;
                while ((gifRead = gifbuffer.read(buf, gifReadPos, buf.length - gifReadPos)) != -1) {
                    gifReadPos += gifRead;
                    if (gifReadPos >= buf.length) break;
                }
                gifbuffer.close();
                bFromFileGif = decrypt(encryptedKey, buf);
                gifFromUrl = new GifDrawable(bFromFileGif);
            } catch (Exception e) {
                Log.d("com.example", e.toString());
            }
        } else {
            // Local files are incomplete: drop the records and restart the screen
            png.delete();
            gif.delete();

            db.deleteAnimation(animId);
            db.close();

            int nProdId;
            int prodid;
            String prodname;
            int isAdmin;
            int isCreated;
            int sourceType;
            int pngId;
            int productAid;
            int productIsDark;
            int productIsFlip;
            int cspId;

            // Same cascade as in showDeleteDialog, so no product row is left pointing at an
            // animation whose files are gone.
            Cursor cursor = db.getAllProducts();
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    nProdId = Integer.valueOf(cursor.getString(0));
                    prodid = Integer.valueOf(cursor.getString(1));
                    prodname = cursor.getString(2);
                    isAdmin = Integer.valueOf(cursor.getString(3));
                    isCreated = Integer.valueOf(cursor.getString(4));
                    sourceType = Integer.valueOf(cursor.getString(5));
                    pngId = Integer.valueOf(cursor.getString(6));
                    productAid = Integer.valueOf(cursor.getString(7));
                    productIsDark = Integer.valueOf(cursor.getString(9));
                    productIsFlip = Integer.valueOf(cursor.getString(10));
                    cspId = Integer.valueOf(cursor.getString(11));
                    if (productAid == Integer.valueOf(animId) && sourceType == 1) {
                        File storedPng = new File(appLocalPath2 + "/." + pngId + ".png");
                        if (storedPng.exists()) {
                            storedPng.delete();
                        }
                        db.deleteProduct(String.valueOf(nProdId));
                        db.deleteApng(String.valueOf(pngId));
                    } else if (productAid == Integer.valueOf(animId) && sourceType == 2) {
                        File storedPng = new File(appLocalPath3 + "/." + pngId + ".png");
                        if (storedPng.exists()) {
                            storedPng.delete();
                        }
                        db.deleteProduct(String.valueOf(nProdId));
                        db.deleteCpng(String.valueOf(pngId));
                    } else if (productAid == Integer.valueOf(animId) && sourceType == 3) {
                        File storedPng = new File(appLocalPath4 + "/." + cspId + ".png");
                        if (storedPng.exists()) {
                            storedPng.delete();
                        }
                        db.deleteProduct(String.valueOf(nProdId));
                        db.deleteCspng(String.valueOf(pngId));
                    }
                }
            }
            cursor.close();

            db.close();
            // Restarts with the same intent extras; the record is gone, so the new instance opens
            // in the download state.
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Second stage of a download, started only after the GIF stage succeeds; its 0–100 progress
     * maps onto the upper half of the ring.
     */
    class PngDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pngError = null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        protected void updateProgress(Integer... values) {
            // Example: a value of 40 gives 50 + 20 = 70, so the ring goes from 50 to 100 during
            // this stage.
            int percentCompleted = (int) (50f + (0.5f * values[0]));
            ringProgress.setProgress(percentCompleted);
        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                URL url = new URL(arg[0]);
                // The connection is opened only to read the content length, and the body comes
                // from a second url.openStream. A length of -1 means it is unknown: no progress is
                // published during the loop and 100 is sent once at the end.
                URLConnection connection = url.openConnection();
                connection.connect();
                int lengthOfFile = connection.getContentLength();
                File folder = new File(appLocalPath);
                if (!folder.exists()) {
                    folder.mkdir();
                }
                File png = new File(folder, "." + animId + ".png");
                InputStream bPng = new BufferedInputStream(url.openStream(), 8192);
                byte[] data = new byte[1024];
                int total = 0;
                int count;
                // The whole image is buffered in memory because the cipher encrypts it in one
                // doFinal call before anything is written.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while ((count = bPng.read(data)) != -1) {
                    total += count;
                    buffer.write(data, 0, count);
                    if (lengthOfFile > 0) publishProgress((total * 100) / lengthOfFile);
                }
                if (lengthOfFile <= 0) publishProgress(100);
                bPng.close();
                byte[] bytes = buffer.toByteArray();
                final byte[] encryptedData = encrypt(encryptedKey, bytes);
                try (FileOutputStream pngfile = new FileOutputStream(png)) {
                    pngfile.write(encryptedData);
                }
                buffer.close();
            } catch (Exception e) {
                Log.d("com.example", e.toString());
                // Any failure, including a failed encryption or write, is kept for onPostExecute
                // instead of being thrown on the worker thread.
                pngError = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String pUrl) {
            if (pngError == null) {
                progressBar.setVisibility(View.GONE);
                try {
                    String location = appLocalPath + "/." + animId + ".png";
                    File file = new File(location);
                    byte[] fBytes = new byte[(int) file.length()];
                    BufferedInputStream bFile = new BufferedInputStream(new FileInputStream(file));
                    bFile.read(fBytes, 0, fBytes.length);
                    bFile.close();
                    byte[] decData = decrypt(encryptedKey, fBytes);
                    Glide.with(getApplication())
                            .load(decData)
                            .apply(remoteOptions)
                            .into(productImage);
                    AppSettings.reloadFlag = 1;
                    db.insertAnimation(Integer.valueOf(animId), 0, 0, animName);
                    db.close();

                    loadLocalAnim();

                    // Switches the button to the apply action, the same one onCreate sets for an
                    // animation that was already downloaded.
                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            prefs.edit().putInt("selectedAnim", Integer.valueOf(animId)).apply();
                            AppSettings.selectedAnimId = Integer.valueOf(animId);
                            downloadButton.setEnabled(false);
                            downloadButton.setText(getResources().getString(R.string.selected));
                            AppSettings.gifLock = Integer.valueOf(isDark);
                        }
                    });

                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showDeleteDialog();
                        }
                    });
                } catch (Exception e) {
                    Log.d("com.example", e.toString());
                    showError(2);
                }

            } else {
                // On failure the download button returns and the posted callbacks are cleared, but
                // the encrypted GIF written by the first stage stays on disk, and no record is
                // inserted.
                ringProgress.setProgress(1);
                ringProgress.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                taskHandler.removeCallbacksAndMessages(null);
                pngDownloadTask.cancel(true);
                showError(2);
            }
        }
    }

    /**
     * First stage of a download; it writes the encrypted ".<id>.gif" file and then starts
     * PngDownloadTask.
     */
    class GifDownloadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            gifError = null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateGifProgress(progress);
        }

        protected void updateGifProgress(Integer... values) {

            int cProgress;
            // 0 and 1 are raised to 2 so the ring never goes below its reset value of 1; 60
            // becomes 30, so this stage fills the ring to 50.
            if (values[0] == 0 || values[0] == 1) {
                cProgress = 2;
            } else {

                cProgress = values[0];
            }
            int percentCompleted = (int) (cProgress * 0.5f);
            ringProgress.setProgress(percentCompleted);

        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                URL url = new URL(arg[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // Same length handling as the PNG stage: with an unknown length, only a final 100
                // is published.
                int lengthOfFile = connection.getContentLength();
                File folder = new File(appLocalPath);
                if (!folder.exists()) {
                    folder.mkdir();
                }
                File gif = new File(folder, "." + animId + ".gif");
                InputStream bbGif = new BufferedInputStream(url.openStream(), 8192);
                byte[] data = new byte[1024];
                int total = 0;
                int count;
                ByteArrayOutputStream buffergif = new ByteArrayOutputStream();
                while ((count = bbGif.read(data)) != -1) {
                    total += count;
                    buffergif.write(data, 0, count);
                    if (lengthOfFile > 0) publishProgress((total * 100) / lengthOfFile);
                }
                if (lengthOfFile <= 0) publishProgress(100);
                bbGif.close();
                byte[] bytes = buffergif.toByteArray();
                byte[] gifData = encrypt(encryptedKey, bytes);


                try (FileOutputStream gifOfile = new FileOutputStream(gif)) {

                    gifOfile.write(gifData);
                }
                buffergif.close();
            } catch (Exception e) {
                Log.d("com.example", e.toString());
                gifError = e;
            }
            return null;
        }


        @Override
        protected void onPostExecute(String pUrl) {
            // The PNG stage is posted through taskHandler so a later removeCallbacksAndMessages
            // can drop it before it starts.
            if (gifError == null) {
                taskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pngDownloadTask = new PngDownloadTask();
                        pngDownloadTask.execute(pngUrl);
                    }
                });

            } else {
                ringProgress.setProgress(1);
                ringProgress.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                // Clears any pending post so no PNG stage starts after a failed GIF stage.
                taskHandler.removeCallbacksAndMessages(null);
                gifDownloadTask.cancel(true);
                showError(2);
            }
        }
    }

    /**
     * Stops the delayed switches and cancels both tasks; cancel(true) also asks for the worker
     * thread to be interrupted, and onPostExecute is then skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        delayHandler.removeCallbacksAndMessages(null);
        productImage.removeCallbacks(null);
        Glide.get(this).clearMemory();
        taskHandler.removeCallbacksAndMessages(null);
        gifDownloadTask.cancel(true);
        pngDownloadTask.cancel(true);
        Runtime.getRuntime().gc();
    }

    /**
     * Clears the preview and pauses Glide so nothing loads while the screen is hidden; onResume
     * redraws it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        delayHandler.removeCallbacksAndMessages(null);
        productImage.removeCallbacks(null);
        Glide.with(this).clear(productImage);
        Glide.with(this).pauseRequests();
        Runtime.getRuntime().gc();
    }

    /**
     * This also runs right after onCreate, so the first image comes from here. A downloaded
     * animation is decrypted again and its still PNG shown; otherwise the still PNG is loaded from
     * pngUrl.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Both the application-level and the activity-level request managers are resumed, because
        // PngDownloadTask loads through the application context.
        if (Glide.with(this.getApplication()).isPaused()) {
            Glide.with(this.getApplication()).resumeRequests();
        }

        if (Glide.with(this).isPaused()) {
            Glide.with(this).resumeRequests();
        }

        Cursor cursor = db.getAnimationByAid(String.valueOf(aid));
        if (cursor.getCount() > 0) {
            // The key is reloaded from AppGuard before the stored files are decrypted.
            encryptedKey = appGuard.key;
            loadLocalAnim();
            showDecryptedPng();
        } else {
            showPngFromUrl();
        }
        cursor.close();
        db.close();
    }

}
