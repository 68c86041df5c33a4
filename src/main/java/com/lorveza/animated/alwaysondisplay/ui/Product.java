/*
 * Shows the details of one animated display theme described by the launching Intent, plays a
 * preview of its GIF followed by its PNG still, and downloads, applies or deletes it. A database
 * lookup by product id chooses the path: a local theme has its AES-encrypted files in themeDir
 * decrypted into memory, while a remote one is previewed straight from its URLs through Glide. A
 * download runs GifDownloadTask and then PngDownloadTask; each writes an encrypted file, and the
 * two share one ring progress bar, each filling half of it. The database row is inserted only
 * after the PNG is stored. The "selectedP" preference, the AppSettings static fields, the
 * previewActive guard and the handler callbacks are shared across these paths, and the lifecycle
 * methods cancel or resume that work.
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
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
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

import javax.crypto.spec.SecretKeySpec;

import pl.droidsonroids.gif.GifImageView;

public class Product extends Activity {

    public GifImageView playView;
    public TextView headerText;
    public TextView nameText;
    public TextView infoText;
    public TextView fileSizeText;
    public ImageView starsImage;
    public String productId,productName;
    /**
     * AES key bytes from AppGuard, used by encrypt and decrypt. onResume reads it again before it
     * decrypts the local files.
     */
    public byte[] key=null;
    /**
     * Length in milliseconds of one pass of the loaded GIF. It is used as the delay before the
     * view switches from the animation to the PNG still.
     */
    public int gifDuration;
    public Handler handler;
    protected String themeDir;
    protected String firstLink,secondLink,thirdLink,fourthLink;
    private SharedPreferences preferences=null;
    /**
     * Decrypted PNG and GIF bytes filled by loadLocalFiles. pngBytes is what showLocalPreview
     * hands to Glide, and both stay null until a local read succeeds.
     */
    public byte[] pngBytes=null;
    public byte[] gifBytes=null;
    private GifImageView productImage;
    private ProgressBar loadingBar;
    private Button downloadButton;
    /**
     * Cross-fade length in milliseconds used when the PNG still replaces the animation.
     */
    public static int fadeDuration = 500;
    /**
     * Both tasks are created in onCreate so that onDestroy can cancel them even if no download
     * started. Each download run builds fresh instances, because an AsyncTask can execute only
     * once.
     */
    GifDownloadTask gifTask;
    PngDownloadTask pngTask;
    public Handler downloadHandler;
    public RingProgressBar ringProgressBar;
    private Button deleteButton;
    /**
     * True while a preview sequence is running, so a second tap on the product image is ignored.
     * showLocalPreview, showRemotePreview and a failed remote load set it back to false.
     */
    private boolean previewActive;
    /**
     * Only the algorithm name is given, so the provider's default mode and padding apply to both
     * encryption and decryption.
     */
    private static String cipherAlgorithm="AES";
    private AppGuard appGuard;
    /**
     * Columns of the matched database row: 0 id, 1 pid, 2 name, 3 admin flag, 4 created flag, then
     * columns 5 to 7. rowId is the value compared with "selectedP" and passed to deleteProduct.
     */
    private int rowId,rowPid,rowIsAdmin,rowIsCreated,rowWPng,rowPngId,rowAid;
    private String rowName;
    private String pngPath;
    private String gifPath;
    private AnimationDatabaseHelper database;
    private String gifUrl;
    private String pngUrl;

    /**
     * Local loads skip both Glide caches and decode the in-memory bytes each time. Remote loads
     * keep the fetched source data on disk but skip the memory cache.
     */
    private RequestOptions localOptions;
    private RequestOptions remoteOptions;
    private pl.droidsonroids.gif.GifDrawable gifDrawable;
    /**
     * Set by a download task's background step when it catches an exception, and cleared in
     * onPreExecute. The post-execute step reads it to choose between the success path and the
     * failure path.
     */
    private Exception gifError;
    private Exception pngError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_product);
        // Local options: no disk cache, no memory cache and a placeholder drawable, so each
        // preview of pngBytes is decoded afresh.
        localOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(R.drawable.placeholder2);

        // Remote options: the fetched source bytes are kept on disk (DATA strategy), the memory
        // cache is skipped, the same drawable is used as placeholder and on error, and a request
        // times out after 60 seconds.
        remoteOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .skipMemoryCache(true)
                .placeholder(R.drawable.placeholder2)
                .error(R.drawable.placeholder2)
                .timeout(60000);

        // Stays 0 unless a database row for this product is found. It is the id that the selection
        // check and deleteProduct receive otherwise.
        rowId=0;

        // Frees memory and clears Glide's memory cache before large GIF drawables are loaded on
        // this screen.
        Runtime.getRuntime().gc();
        Glide.get(Product.this).clearMemory();

        // AppGuard supplies the cipher key and, through decryptOrFail, the theme directory and the
        // four link strings.
        appGuard = new AppGuard();
        key=appGuard.key;
        themeDir = appGuard.decryptOrFail("");

        firstLink = appGuard.decryptOrFail("") +
                appGuard.decryptOrFail("");
        secondLink = appGuard.decryptOrFail("") +
                appGuard.decryptOrFail("");
        thirdLink = appGuard.decryptOrFail("") +
                appGuard.decryptOrFail("");
        fourthLink = appGuard.decryptOrFail("") +
                appGuard.decryptOrFail("");

        gifTask = new GifDownloadTask();
        pngTask = new PngDownloadTask();
        downloadHandler = new Handler();
        ringProgressBar = (RingProgressBar) findViewById(R.id.at_ring_bar);
        headerText = (TextView)findViewById(R.id.tv_header_product_activity);
        Typeface font = Typeface.createFromAsset(getAssets(), "fontsDefault/TheCrowGrunge.ttf");
        gifDuration = 0;
        previewActive = false;

        handler = new Handler();

        preferences = getSharedPreferences("com.lorveza.animated.alwaysondisplay", MODE_PRIVATE);
        Intent i = getIntent();

        // The URL is kept both as a final local, for the click listener below, and in gifUrl,
        // which the later download and preview code reads.
        final String url = gifUrl = i.getStringExtra("url");
        pngUrl = i.getStringExtra("pngUrl");
        String addDate = i.getStringExtra("addDate");
        productName = i.getStringExtra("name");
        headerText.setText(productName + " " + getResources().getString(R.string.details));

        String stars = i.getStringExtra("stars");
        String fileSize = i.getStringExtra("fileSize");
        final String info = i.getStringExtra("info");
        productId = i.getStringExtra("productID");

        nameText = (TextView) findViewById(R.id.detail_name);
        nameText.setText(productName);
        nameText.setTypeface(font);
        fileSizeText = (TextView) findViewById(R.id.detail_fileSize);
        // Shown as the size followed by " mb " and the add date, for example "3.4 mb" and then the
        // date string.
        fileSizeText.setText(fileSize + " mb " + addDate);
        fileSizeText.setTypeface(font);
        infoText = (TextView) findViewById(R.id.detail_info);
        infoText.setText(info);
        infoText.setTypeface(font);
        starsImage = (ImageView) findViewById(R.id.detail_imgv);

        // rating is shown in half-star steps
        double starV = Double.valueOf(stars);
        // The value is compared with half-star steps. For example, "3.2" is above 3 and at most
        // 3.5, so star3_5 is shown. A value of 0, a negative value or anything above 5 falls
        // through to star0. A null or non-numeric extra makes Double.valueOf throw.
        if(starV >0 && starV <=0.5)
            starsImage.setImageResource(R.drawable.star0_5);
        else if (starV > .5   && starV <=1.0)
            starsImage.setImageResource(R.drawable.star1);
        else if (starV > 1   && starV <=1.5)
            starsImage.setImageResource(R.drawable.star1_5);
        else if (starV > 1.5 && starV <=2)
            starsImage.setImageResource(R.drawable.star2);
        else if (starV > 2   && starV <=2.5)
            starsImage.setImageResource(R.drawable.star2_5);
        else if (starV > 2.5 && starV <=3)
            starsImage.setImageResource(R.drawable.star3);
        else if (starV > 3   && starV <=3.5)
            starsImage.setImageResource(R.drawable.star3_5);
        else if (starV > 3.5 && starV <=4)
            starsImage.setImageResource(R.drawable.star4);
        else if (starV > 4   && starV <= 4.5)
            starsImage.setImageResource(R.drawable.star4_5);
        else if (starV> 4.5 && starV <=5)
            starsImage.setImageResource(R.drawable.star5);
        else
            starsImage.setImageResource(R.drawable.star0);

        downloadButton = (Button) findViewById(R.id.button_download);
        deleteButton=(Button) findViewById(R.id.button_delete);
        productImage = (GifImageView)findViewById(R.id.imgv_product);
        playView = (GifImageView)findViewById(R.id.imgv_product_play);
        loadingBar = (ProgressBar)findViewById(R.id.pg_product);
        loadingBar.setVisibility(View.GONE);
        productImage.setVisibility(View.VISIBLE);
        playView.setVisibility(View.GONE);

        database = new AnimationDatabaseHelper(Product.this);
        // Whether a row exists for productId decides whether this screen treats the theme as
        // downloaded (local files) or as remote only.
        final Cursor data = database.getProductByPid(productId);
        if(data.getCount() > 0 ) {
            // If several rows match, the fields keep the values of the last one.
            while(data.moveToNext()){
                rowId=Integer.valueOf(data.getString(0));
                rowPid=Integer.valueOf(data.getString(1));
                rowIsAdmin=Integer.valueOf(data.getString(3));
                rowName=data.getString(2);
                rowIsCreated=Integer.valueOf(data.getString(4));
                rowWPng=Integer.valueOf(data.getString(5));
                rowPngId=Integer.valueOf(data.getString(6));
                rowAid=Integer.valueOf(data.getString(7));
            }

            // The selected theme is stored as a row id in "selectedP", whose default is 1. With
            // nothing stored, the row with id 1 counts as selected.
            if (preferences.getInt("selectedP", 1) == rowId) {
                downloadButton.setEnabled(false);
                downloadButton.setText(getResources().getString(R.string.selected));
            }
            else {
                downloadButton.setText(getResources().getString(R.string.applyTheme));
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selecting a theme stores the row id and sets AppSettings so that the
                        // built-in theme is used rather than a custom GIF, with a gifDuration of
                        // 8.
                        preferences.edit().putInt("selectedP",rowId).apply();
                        downloadButton.setEnabled(false);
                        downloadButton.setText(getResources().getString(R.string.selected));
                        AppSettings.customGifSelected=false;
                        AppSettings.gifDuration=8;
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
            // Decrypts this theme's files. If either file is missing, loadLocalFiles removes the
            // row and restarts the activity.
            loadLocalFiles();
        }
        else{
            // No row exists yet, so the button starts the GIF-then-PNG download chain.
            downloadButton.setText(getResources().getString(R.string.downloadtheme));
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDownloadProgress();
                    // The start is posted to the main-thread handler, and a new GifDownloadTask is
                    // built each time because one instance can execute only once.
                    downloadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            gifTask = new GifDownloadTask();
                            gifTask.execute(new String[]{url});
                        }
                    });
                }
            });
        }
        // Both the cursor and the helper are closed here. Later calls ask the same helper for a
        // new cursor.
        data.close();
        database.close();

        productImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a preview is running, taps do nothing, so animations and delayed callbacks
                // do not stack up.
                if(!previewActive) {
                    // The lookup runs again on each tap, so a download or delete done since
                    // onCreate picks the right preview path.
                    final Cursor data = database.getProductByPid(productId);
                    if (data.getCount() > 0) {
                        playLocalGif();
                    }
                    else{
                        loadingBar.setVisibility(View.VISIBLE);
                        productImage.setVisibility(View.GONE);
                        playRemoteGif();
                    }
                data.close();
                database.close();
                    previewActive=true;
                }

            }
        });

        // When the ring reports completion, the progress UI is swapped back for the button showing
        // "apply", a success toast appears, and the ring is reset to 1 for the next run.
        ringProgressBar.setOnProgressListener(new RingProgressBar.OnProgressCompleteListener() {
            @Override
            public void onProgressComplete() {
                downloadButton.setText(getResources().getString(R.string.applyTheme));
                ringProgressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                ToastHelper.success(Product.this,
                        getResources().getString(R.string.dl_complete)).show();
                ringProgressBar.setProgress(1);
            }
        });



    }

    /**
     * Hides the button behind the ring and starts it at 1 rather than 0.
     */
    public void showDownloadProgress(){
        ringProgressBar.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        ringProgressBar.setProgress(1);
    }

    /**
     * Code 1 shows the network error and code 2 the general error. Any other code shows nothing.
     */
    public void showError(int i){
        if(i==1) {
            ToastHelper.error(Product.this,
                    getResources().getString(R.string.urun_network_error)).show();
        }
        else if (i==2) {
            ToastHelper.error(Product.this,
                    getResources().getString(R.string.createtheme_random_err)).show();
        }
    }

    /**
     * Reads both hidden files, named "." + productId + extension, from themeDir, decrypts them
     * with key, and builds gifDrawable from the GIF bytes. Any exception is only logged. In that
     * case gifDrawable keeps its previous value, which may be null, and playLocalGif then shows
     * the network error.
     */
    public void loadLocalFiles(){

        int offset;
        pngPath =themeDir+"/." +productId + ".png";
        gifPath =themeDir+"/." +productId + ".gif";
        File pngFile = new File(pngPath);
        File gifFile = new File(gifPath);
        if(gifFile.exists() && pngFile.exists()){
            try
            {
                // Each buffer is sized from the file's length, so the whole encrypted file is held
                // in memory, because doFinal needs the complete ciphertext.
                int pngLength = (int)pngFile.length();
                int gifLength = (int)gifFile.length();

                byte[] pngData= new byte[pngLength];
                offset = 0;
                BufferedInputStream input = new BufferedInputStream(new FileInputStream(pngFile));
                // read may return fewer bytes than asked for, so the loop repeats until the buffer
                // is full. On an early end of stream it stops, and the rest of the buffer stays
                // zero.
                while(offset < pngData.length) {
                    int read = input.read(pngData, offset, pngData.length-offset);
                    if(read == -1)
                        break;
                    offset += read;
                }
                input.close();

                // The PNG is decrypted before the GIF is read, so a failed PNG decryption skips
                // the GIF entirely.
                pngBytes = decrypt(key, pngData);
                offset = 0;
                byte[] gifData= new byte[gifLength];
                input = new BufferedInputStream(new FileInputStream(gifFile));
                while(offset < gifData.length) {
                    int read = input.read(gifData, offset, gifData.length-offset);
                    if(read == -1)
                        break;
                    offset += read;
                }
                input.close();
                gifBytes = decrypt(key, gifData);
                gifDrawable = new pl.droidsonroids.gif.GifDrawable(gifBytes);
            }
            catch (Exception e)
            {
                Log.d("com.lorveza",e.toString());
            }
        }
        else{
            // One of the two files is missing, so the row is treated as stale. The files are
            // deleted only when the name is a single path component, the row is removed, and a
            // selection pointing at it goes back to 1.
            if (isSingleName("." + productId + ".png")) {
                gifFile.delete();
                pngFile.delete();
            }
            //UPDATE Selected theme in sharedpref
            database.deleteProduct(String.valueOf(rowId));
            database.close();
            if (preferences.getInt("selectedP", 1) == rowId)
                preferences.edit().putInt("selectedP",1).apply();
            downloadButton.setText(getResources().getString(R.string.downloadtheme));
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDownloadProgress();
                    downloadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            gifTask = new GifDownloadTask();
                            gifTask.execute(new String[]{gifUrl});
                        }
                    });
                }
            });
            deleteButton.setVisibility(View.GONE);
            downloadButton.setEnabled(true);
             AppSettings.reloadFlag=1;
            // Finishing and then restarting with the same Intent runs onCreate again with the same
            // extras. With the row gone, the screen comes back in its download state.
            finish();
            startActivity(getIntent());

        }
    }

    private static boolean isSingleName(String name) {
        // True only for a non-empty name without directory parts. ".42.png" passes, but "../x.png"
        // yields "x.png" from getName, which differs, so it fails. The file code relies on this to
        // keep names inside themeDir.
        return name.length() > 0 && name.equals(new File(name).getName());
    }

    // theme files are stored AES-encrypted with the app key
    private static byte[] encrypt(byte[] key, byte[] data) throws java.security.InvalidKeyException,
            java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException,
            javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException{
        // Uses the same raw key bytes and algorithm as decrypt, so files written here can only be
        // read back with the same AppGuard key.
        SecretKeySpec sk = new SecretKeySpec(key, cipherAlgorithm);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(cipherAlgorithm);
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, sk);
        return cipher.doFinal(data);
    }
    /**
     * The inverse of encrypt. A wrong key or corrupted file data surfaces as one of the declared
     * exceptions, which loadLocalFiles catches and logs.
     */
    private static byte[] decrypt(byte[] key, byte[] data) throws java.security.InvalidKeyException,
            java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException,
            javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException{
        SecretKeySpec sk = new SecretKeySpec(key, cipherAlgorithm);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(cipherAlgorithm);
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, sk);
        return cipher.doFinal(data);
    }

    /**
     * Plays the decrypted GIF once and schedules the switch to the PNG still after one full pass.
     * With no drawable loaded, it shows the network error instead.
     */
    public void playLocalGif(){
        if(gifDrawable!=null) {
            gifDuration = 0;
            gifDrawable.setLoopCount(1);
            gifDuration= gifDrawable.getDuration();
            // The delayed callback goes on handler, so onPause and onDestroy can cancel it through
            // removeCallbacksAndMessages.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Runtime.getRuntime().gc();
                    showLocalPreview();
                }
            }, gifDuration);
            productImage.setImageDrawable(gifDrawable);
        }
        else{
            showError(1);
        }
    }

    public void playRemoteGif(){
        gifDuration=0;

        // downloadOnly fetches the GIF into a File through Glide's disk cache. The listener then
        // builds a GifDrawable from that file, plays it once and schedules showRemotePreview after
        // its duration.
        Glide.with(Product.this)
                .downloadOnly()
                .load(gifUrl)
                .apply(remoteOptions)
                .listener(new com.bumptech.glide.request.RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        // On failure the image is shown again, an error toast appears, and
                        // previewActive is cleared so another tap can retry.
                        loadingBar.setVisibility(View.GONE);
                        productImage.setVisibility(View.VISIBLE);
                        showError(1);
                        previewActive = false;
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        loadingBar.setVisibility(View.GONE);
                        productImage.setVisibility(View.VISIBLE);
                        if(resource!=null){
                            try {
                                gifDrawable = new pl.droidsonroids.gif.GifDrawable(resource);
                                gifDrawable.setLoopCount(1);
                                gifDuration= gifDrawable.getDuration();
                                productImage.setImageDrawable(gifDrawable);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Runtime.getRuntime().gc();
                                        showRemotePreview();
                                    }
                                }, gifDuration);
                            } catch (IOException e) {
                                Log.d("com.lorveza",e.toString());
                                showError(1);
                            }
                        }
                        else{
                            showError(1);
                        }

                        // Returning true tells Glide that the listener has handled the file, so
                        // the empty target below is not notified.
                        return true;
                    }
                })
                .into(new SimpleTarget<File>() {
                    @Override
                    public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> glideAnimation) {

                    }
                });

    }

    public void showLocalPreview(){
        // clearImage cancels any Glide load on the view and detaches the GIF first, so the still
        // does not fight the animation for the view.
        clearImage();
        if(gifDrawable!=null) {
            gifDrawable.reset();
        }

        // Loads the decrypted PNG bytes with a cross-fade. If pngBytes is still null, the load
        // fails and the error toast appears.
        Glide.with(Product.this)
                .load(pngBytes)
                .apply(localOptions)
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showError(1);
                        return false;
                    }
                })
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeDuration))
                .into(productImage);
        // The flag is cleared as soon as the load is queued, so the next tap can start a new
        // preview.
        previewActive = false;
    }
    public void showRemotePreview(){
        loadingBar.setVisibility(View.GONE);
        productImage.setVisibility(View.VISIBLE);
        clearImage();
        // The remote still comes from pngUrl. Because of remoteOptions, a repeat view can come
        // from Glide's disk cache.
        Glide.with(Product.this)
                .load(pngUrl)
                .apply(remoteOptions)
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showError(1);
                        return false;
                    }
                })
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeDuration))
                .into(productImage);
        previewActive = false;

    }

    private void showDeleteDialog(){
        //local deletion
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.deleteTitle));
        builder.setMessage(productName + " "+getResources().getString(R.string.deleteSummary));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // gifPath and pngPath are set by loadLocalFiles, which runs before the delete
                // button becomes visible. The name check keeps deletion inside themeDir.
                if (isSingleName("." + productId + ".gif")) {
                    File fileGIF = new File(gifPath);
                    if(fileGIF.exists())
                        fileGIF.delete();
                    File filePNG = new File(pngPath);
                    if(filePNG.exists())
                        filePNG.delete();
                }

                //UPDATE Selected theme in sharedpref
                database.deleteProduct(String.valueOf(rowId));
                database.close();
                if (preferences.getInt("selectedP", 1) == rowId)
                    preferences.edit().putInt("selectedP",1).apply();
                downloadButton.setText(getResources().getString(R.string.downloadtheme));
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDownloadProgress();
                        downloadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                gifTask = new GifDownloadTask();
                                gifTask.execute(new String[]{gifUrl});
                            }
                        });
                    }
                });
                deleteButton.setVisibility(View.GONE);
                downloadButton.setEnabled(true);
                // The flag is set so that code reading AppSettings.reloadFlag elsewhere can see
                // that the set of stored themes has changed.
                AppSettings.reloadFlag=1;
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        // A freshly created dialog is not showing, so it is shown here.
        if(!alert.isShowing())
            alert.show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the drawable and drops pending preview callbacks, so nothing runs against views
        // after destruction.
        productImage.setImageDrawable(null);
        handler.removeCallbacksAndMessages(null);
        productImage.removeCallbacks(null);

        Glide.get(Product.this).clearMemory();

        downloadHandler.removeCallbacksAndMessages(null);
        // cancel(true) may interrupt a running download thread. A task that never executed is
        // simply marked as cancelled.
        gifTask.cancel(true);
        pngTask.cancel(true);
        Runtime.getRuntime().gc();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Drops any pending GIF-to-still switch and pauses Glide for this activity. onResume
        // resumes Glide and redraws the preview.
        handler.removeCallbacksAndMessages(null);
        productImage.removeCallbacks(null);

        Glide.with(Product.this).clear(productImage);
        Glide.with(Product.this).pauseRequests();
        Runtime.getRuntime().gc();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Requests for both the application and the activity may have been paused, so each is
        // resumed separately.
        if(Glide.with(Product.this.getApplication()).isPaused())
            Glide.with(Product.this.getApplication()).resumeRequests();
        if(Glide.with(Product.this).isPaused())
            Glide.with(Product.this).resumeRequests();
        // onResume also runs right after onCreate, so the first still shown on screen comes from
        // here. A local theme reloads the key and its files and shows the decrypted PNG, and a
        // remote one loads pngUrl.
        final Cursor data = database.getProductByPid(productId);
        if(data.getCount() > 0) {
            key=appGuard.key;
            loadLocalFiles();
            showLocalPreview();
        }
        else{
            showRemotePreview();
        }
        data.close();
        database.close();
    }

    private void clearImage(){
        // Cancels Glide's load on the view, removes the drawable and rewinds the GIF. A GC is then
        // scheduled one second later on handler, so onPause can cancel it.
        Glide.with(Product.this).clear(productImage);
        productImage.setImageDrawable(null);
        if(gifDrawable!=null)
            gifDrawable.reset();
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Runtime.getRuntime().gc();
                }
        }, 1000);
    }

    /**
     * Second stage of the download. It fetches the PNG, encrypts it into themeDir and, on success,
     * records the theme in the database. The untyped AsyncTask callbacks below cast their
     * arguments and forward them to the typed methods.
     */
    class PngDownloadTask extends AsyncTask {
        protected String downloadPng(String... f_url) {
            int count;
            try {
                String urlString = f_url[0];
                URL url = new URL(urlString);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // Returns -1 when the server sends no length. Progress then stays at 0 until the
                // final 100 after the loop.
                int totalLength = conexion.getContentLength();
                File cacheDir = new File(themeDir);
                if (!cacheDir.exists()) {
                    // mkdir creates only the last directory level. A missing parent makes the
                    // later file write throw, and that exception lands in pngError.
                    cacheDir.mkdir();
                }
                String fileName = "." + productId + ".png";
                if (!isSingleName(fileName)) {
                    throw new IOException("Invalid product id: " + productId);
                }
                File file = new File(cacheDir, fileName);
                InputStream is = new BufferedInputStream(url.openStream(), 8192);
                byte[] data = new byte[1024];
                int total=0;
                // The whole body is collected in memory, because encrypt takes the complete
                // plaintext at once.
                ByteArrayOutputStream bufferOS = new ByteArrayOutputStream();
                while ((count = is.read(data)) != -1) {
                    total += count;
                    bufferOS.write(data, 0, count);
                    // For example, 512000 of 1024000 bytes gives 50, which updateProgress maps to
                    // 75 on the ring.
                    int progress = totalLength > 0 ? total * 100 / totalLength : 0;
                    //write the percentage to the ProgressBar
                    publishProgress(new Integer[]{progress});
                }
                if (totalLength <= 0) publishProgress(new Integer[]{100});
                is.close();
                byte[] returnBuffer = bufferOS.toByteArray();
                byte[] bt = encrypt(key,returnBuffer);
                // try-with-resources closes the output stream even if the write throws.
                try (FileOutputStream fout = new FileOutputStream(file)) {
                    fout.write(bt);
                }
                bufferOS.close();
                return null;
            } catch (Exception e) {
                Log.d("com.lorveza", e.toString());
                // Both paths return null. Success or failure is signalled only through pngError.
                pngError=e;
            }
            return null;
        }

        protected void onDownloadFinished(String result){
            if (pngError == null) {
                try {
                    loadingBar.setVisibility(View.GONE);

                    // The row is inserted only after the PNG is written, so the presence of a row
                    // marks the theme as downloaded. A non-numeric productId throws here, which
                    // leads to showError(2).
                    database.insertProduct(Integer.valueOf(productId), productName, 1, 0, 0, 0, 0, 0, 0, 0, 0);
                    database.close();
                    AppSettings.reloadFlag = 1;
                    // Reads the new row back to get its rowId, wires the buttons and shows the
                    // local preview.
                    loadLocalProduct();//call to setup product
                    downloadButton.setText(getResources().getString(R.string.applyTheme));
                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            preferences.edit().putInt("selectedP", rowId).apply();
                            downloadButton.setEnabled(false);
                            downloadButton.setText(getResources().getString(R.string.selected));
                            AppSettings.customGifSelected=false;
                            AppSettings.gifDuration=8;
                        }
                    });
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDeleteDialog();
                        }
                    });
                } catch (Exception e) {
                    Log.d("com.lorveza", e.toString());
                    showError(2);
                }
            } else {
                // On failure the progress UI is reset, pending posts are dropped and the general
                // error is shown. The GIF already written stays on disk with no row.
                ringProgressBar.setProgress(1);
                ringProgressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                downloadHandler.removeCallbacksAndMessages(null);
                pngTask.cancel(true);
                showError(2);
            }
        }

        // the png download fills the second half of the ring
        protected void updateProgress(Integer... progress){
            // Maps 0–100 onto 50–100. For example, 40 gives 50 + 20 = 70, and 100 gives 100.
            ringProgressBar.setProgress((int)(50+(progress[0]*0.5)));
        }
        @Override
        protected Object doInBackground(Object... params) {
            return downloadPng((String[]) params);
        }
        @Override
        protected void onPostExecute(Object param){
            onDownloadFinished((String) param);
        }
        @Override
        protected void onProgressUpdate(Object[] params){
            updateProgress((Integer[]) params);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Runs on the main thread before the background work, so each run starts with no
            // recorded error.
            pngError=null;
        }
    }
    /**
     * First stage of the download. It fetches the GIF, encrypts it into themeDir and, on success,
     * starts PngDownloadTask. No database row is written at this stage.
     */
    class GifDownloadTask extends AsyncTask {
        protected String downloadGifFile(String... f_url) {
            int count;
            try {
                String urlString = f_url[0];
                URL url = new URL(urlString);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                int totalLength = conexion.getContentLength();
                File cacheDir = new File(themeDir);
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                }
                String fileName = "." + productId + ".gif";
                if (!isSingleName(fileName)) {
                    throw new IOException("Invalid product id: " + productId);
                }
                File file = new File(cacheDir, fileName);
                InputStream is = new BufferedInputStream(url.openStream(), 8192);
                byte[] data = new byte[1024];
                int total=0;
                ByteArrayOutputStream bufferOS = new ByteArrayOutputStream();
                while ((count = is.read(data)) != -1) {
                    total += count;
                    bufferOS.write(data, 0, count);
                    // Same percentage as the PNG stage. 300 of 600 bytes gives 50, which
                    // updateGifProgress halves to 25.
                    int progress = totalLength > 0 ? total * 100 / totalLength : 0;
                    //write the percentage to the ProgressBar
                    publishProgress(new Integer[]{progress});
                }
                if (totalLength <= 0) publishProgress(new Integer[]{100});
                is.close();
                byte[] returnBuffer = bufferOS.toByteArray();
                byte[] bt = encrypt(key,returnBuffer);
                try (FileOutputStream fout = new FileOutputStream(file)) {
                    fout.write(bt);
                }
                bufferOS.close();
                return null;
            } catch (Exception e) {
                Log.d("com.lorveza", e.toString());
                // A failure is reported only through gifError, which onGifDownloadFinished checks.
                gifError=e;
            }
            return null;
        }

        protected void onGifDownloadFinished(String result){
            if(gifError==null) {
                // A new PngDownloadTask is posted to the main-thread handler, because the PNG
                // stage can start only once the GIF is stored.
                downloadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pngTask = new PngDownloadTask();
                        pngTask.execute(new String[]{pngUrl});
                    }
                });
            }
            else{
                // Restores the button, drops any queued posts and shows the general error. No row
                // is inserted, so the screen stays in its download state.
                ringProgressBar.setProgress(1);
                ringProgressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                downloadHandler.removeCallbacksAndMessages(null);
                gifTask.cancel(true);
                showError(2);
            }
        }
        // the gif download fills the first half of the ring
        protected void updateGifProgress(Integer... progress){
            // 0 and 1 are raised to 2, so after halving the ring shows at least 1, the value
            // showDownloadProgress starts from. For example, 0 becomes 2 and then 1, while 60
            // becomes 30.
            if(progress[0]==0 || progress[0]==1) {
                progress[0]=2;
            }
            ringProgressBar.setProgress((int) (progress[0] * 0.5F));
        }

        @Override
        protected Object doInBackground(Object... params) {
            return downloadGifFile((String[]) params);
        }
        @Override
        protected void onPostExecute(Object param){
            onGifDownloadFinished((String) param);
        }
        @Override
        protected void onProgressUpdate(Object[] params){
            updateGifProgress((Integer[]) params);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            gifError=null;
        }
    }


    /**
     * Repeats onCreate's local branch after a download: it reads the row to set rowId, shows
     * "selected" or wires the apply button, shows the delete button, then decrypts the files and
     * shows the still.
     */
    private void loadLocalProduct(){
        final Cursor data = database.getProductByPid(productId);
        if(data.getCount() > 0 ) {
            while(data.moveToNext()){
                rowId=Integer.valueOf(data.getString(0));
                rowPid=Integer.valueOf(data.getString(1));
                rowIsAdmin=Integer.valueOf(data.getString(3));
                rowName=data.getString(2);
                rowIsCreated=Integer.valueOf(data.getString(4));
                rowWPng=Integer.valueOf(data.getString(5));
                rowPngId=Integer.valueOf(data.getString(6));
                rowAid=Integer.valueOf(data.getString(7));
            }

            if (preferences.getInt("selectedP", 1) == rowId) {
                downloadButton.setEnabled(false);
                downloadButton.setText(getResources().getString(R.string.selected));
            }
            else {
                downloadButton.setText(getResources().getString(R.string.applyTheme));
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preferences.edit().putInt("selectedP", rowId).apply();
                        downloadButton.setEnabled(false);
                        downloadButton.setText(getResources().getString(R.string.selected));
                        AppSettings.customGifSelected=false;
                        AppSettings.gifDuration=8;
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
            loadLocalFiles();
            showLocalPreview();
        }
        data.close();
        database.close();
    }
}
