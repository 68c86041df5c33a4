/*
 * Shows the details of one downloadable PNG item whose fields arrive as intent extras, and lets
 * the user download, apply or delete it. onCreate and onResume look up productId in the database:
 * when a row exists, readLocalPng decrypts the hidden file into decryptedPng and showStoredImage
 * displays it; otherwise loadRemoteImage previews pngUrl and the download button starts
 * PngDownloadTask. The task buffers the download in memory, encrypts it with aesKey, writes it
 * under folderPath and drives the ring bar, then showResult records the row and switches the
 * buttons to apply and delete. Deleting removes the file and related rows and clears the shared
 * AppSettings selection.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.app.Activity;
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
import android.view.View.OnClickListener;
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
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
 * Screen that displays details of selected download.
 **/

public class DownloadPngs extends Activity {
    /**
     * Cross-fade length in milliseconds, used by both Glide loads so stored and remote images
     * appear the same way.
     */
    private static int fadeDuration = 500;
    public String url;
    private String pngUrl;
    public TextView headerText;
    public ImageView starImage;
    public TextView nameText;
    public TextView fileSizeText;
    public TextView infoText;
    /**
     * Key taken from AppGuard.key that both encrypts new downloads and decrypts stored files; a
     * file written under one key cannot be decrypted with another, and readLocalPng then only logs
     * the exception.
     */
    public byte[] aesKey;
    public Handler handler;
    public SharedPreferences prefs = null;
    public boolean loading;
    public int downloadState;
    public ProgressBar progressBar;
    public RingProgressBar ringProgress;

    /**
     * Plain PNG bytes produced by readLocalPng and read by showStoredImage; a failed read or
     * decrypt leaves the earlier value in place, null on first use.
     */
    public byte[] decryptedPng = null;
    /**
     * Created in onCreate so onDestroy always has an instance to cancel; replaced by a new task on
     * each download because an AsyncTask can execute only once.
     */
    PngDownloadTask downloadTask;
    private ImageView productImage;
    public ImageView playImage;
    private Button downloadButton;
    private Button deleteButton;
    private Handler delayHandler;
    private RequestOptions imageOptions;
    private RequestOptions remoteImageOptions;
    private String productId;
    private String productName;
    private com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper database;
    private AppGuard cryptoKeys;
    /**
     * Written by downloadPng on the worker thread, cleared in onPreExecute and read in showResult
     * on the UI thread to choose between the success and failure branches.
     */
    private Exception lastError;
    /**
     * Storage directory; every item is kept in it as a dot-prefixed file named after productId,
     * the same path in download, read and delete.
     */
    protected String folderPath;


    /**
     * The bare "AES" transformation uses the provider's default mode and padding, so the output
     * length is rounded up to a whole 16-byte block; the key must be 16, 24 or 32 bytes long or
     * init throws InvalidKeyException.
     */
    private static byte[] encrypt(byte[] raw, byte[] clear) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }


    /**
     * Must use the same transformation and key as encrypt; a wrong key or truncated input normally
     * throws BadPaddingException or IllegalBlockSizeException, which every caller catches and
     * logs.
     */
    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * Asks for confirmation; on OK it deletes the stored file, the item's row and every product
     * row that points to it, then resets the buttons to the download state.
     */
    private void showDeleteConfirm() {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.deleteTitlepng));
        dialog.setMessage(productName + " " + (getResources().getString(R.string.deleteSummrypng)));
        dialog.setCancelable(true);
        dialog.setPositiveButton(android.R.string.ok, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        File file = new File(folderPath + "/."
                                + productId + ".png");

                        if (file.exists()) {
                            file.delete();
                        }
                        // After the item's own row goes, all products are scanned: a row whose
                        // column 5 equals 1 and whose column 6 equals productId is deleted by its
                        // column 0 id. Integer.valueOf throws on any non-numeric column text.
                        database.deleteApng(productId);
                        Cursor DBCursor = database.getAllProducts();
                        if (DBCursor.getCount() > 0) {
                            while (DBCursor.moveToNext()) {
                                int rowId = Integer
                                        .valueOf(DBCursor.getString(0));
                                int sourceType = Integer
                                        .valueOf(DBCursor.getString(5));
                                int pngId = Integer
                                        .valueOf(DBCursor.getString(6));
                                if (sourceType == 1) {
                                    if (pngId == Integer
                                            .valueOf(productId)) {
                                        database.deleteProduct(String
                                                .valueOf(rowId));
                                    }
                                }
                            }
                        }
                        DBCursor.close();
                        database.close();
                        // The download listener is reattached because the apply listener set
                        // earlier would otherwise stay on the button.
                        downloadButton.setText(getResources().getString(
                                R.string.downloadpng));
                        downloadButton.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                showProgress();
                                downloadTask = new PngDownloadTask();
                                downloadTask.execute(new String[]{pngUrl});
                            }
                        });
                        deleteButton.setVisibility(View.GONE);
                        downloadButton.setEnabled(true);
                        // These static fields are shared across the app; readLocalPng writes the
                        // same pair when it finds the file missing.
                        AppSettings.reloadFlag = 1;
                        AppSettings.selectedPngId = 0;
                        di.cancel();
                    }
                });
        dialog.setNegativeButton(android.R.string.cancel, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                    }
                });
        android.support.v7.app.AlertDialog backAlert = dialog.create();
        if (!backAlert.isShowing()) {
            backAlert.show();
        }
    }

    /**
     * Clears the image view at once, then after one second requests a garbage collection and
     * empties Glide's memory cache on the main thread; onPause and onDestroy remove this pending
     * run.
     */
    private void releaseImage() {
        Glide.with(this).clear(productImage);

        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Runtime.getRuntime().gc();
                Glide.get(getApplication()).clearMemory();
            }
        }, 1000);
    }

    /**
     * Swaps the button for the ring bar; progress starts at 1, a value updateProgress reserves for
     * the reset state.
     */
    public void showProgress() {
        ringProgress.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        ringProgress.setProgress(1);
    }

    /**
     * Code 1 is the network toast used when the remote preview fails; code 2 is the general toast
     * used when the download or its follow-up fails; any other code shows nothing.
     */
    public void showError(int errorCode) {
        if (errorCode == 1) {
            ToastHelper.error(this, getResources().getString(R.string.urun_network_error)).show();
        } else if (errorCode == 2) {
            ToastHelper.error(this, getResources().getString(R.string.createtheme_random_err)).show();
        }

    }

    /**
     * Releases the old image first, then loads the decrypted bytes with no disk or memory caching
     * so Glide stores no copy of them; both listener methods return false, letting Glide still
     * place the image or error drawable while the spinner is hidden.
     */
    public void showStoredImage() {
        releaseImage();
        Glide.with(this).load(decryptedPng)
                .apply(imageOptions)
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean b) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException exception, Object o, Target<Drawable> target, boolean b) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeDuration)).into(productImage);
        loading = false;
    }

    /**
     * Loads the remote preview with automatic disk caching and a 60 second timeout; a failure
     * hides the spinner, shows the placeholder and raises error 1.
     */
    public void loadRemoteImage() {
        Glide.with(this).load(pngUrl)
                .apply(remoteImageOptions)
                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean b) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException exception, Object o, Target<Drawable> target, boolean b) {
                        progressBar.setVisibility(View.GONE);
                        showError(1);
                        return false;
                    }
                })
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeDuration)).into(productImage);
        loading = false;
    }

    /**
     * When the file exists, its bytes are read and decrypted into decryptedPng; when it is
     * missing, the database rows are removed as in the delete dialog and the screen is restarted.
     */
    public void readLocalPng() {
        String productFileName = folderPath + "/."
                + productId + ".png";
        File productFile = new File(productFileName);


        if (productFile.exists()) {
            byte[] pngbytes = new byte[(int) productFile.length()];
            try (BufferedInputStream buf = new BufferedInputStream(
                        new FileInputStream(productFile))) {
                int bytesRead = 0;
                // read may return fewer bytes than asked, so the loop continues until the array is
                // full or the stream ends; for a 10,000-byte file it might fill 8,192 bytes, then
                // 1,808.
                while (bytesRead < pngbytes.length) {
                    int tmp = buf.read(pngbytes, bytesRead, pngbytes.length
                            - bytesRead);
                    if (tmp == -1) {
                        break;
                    }
                    bytesRead += tmp;
                }
                buf.close();
                // On any failure decryptedPng keeps its previous value and the exception is only
                // logged, so the caller still shows whatever was there.
                decryptedPng = decrypt(aesKey, pngbytes);
            } catch (Exception e) {
                Log.d("com.lorveza", e.toString());
            }
        } else {
            // File is missing: remove its database entries
            database.deleteApng(productId);
            // Same scan as in showDeleteConfirm: product rows with source type 1 that reference
            // this productId are deleted.
            Cursor DBCursor = database.getAllProducts();
            if (DBCursor.getCount() > 0) {
                while (DBCursor.moveToNext()) {
                    int rowId = Integer
                            .valueOf(DBCursor.getString(0));
                    int sourceType = Integer
                            .valueOf(DBCursor.getString(5));
                    int pngId = Integer
                            .valueOf(DBCursor.getString(6));
                    if (sourceType == 1) {
                        if (pngId == Integer
                                .valueOf(productId)) {
                            database.deleteProduct(String
                                    .valueOf(rowId));
                        }
                    }
                }
            }
            DBCursor.close();
            database.close();
            downloadButton.setText(getResources().getString(
                    R.string.downloadpng));
            downloadButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    showProgress();
                    handler.post(new Runnable() {
                        public void run() {
                            downloadTask = new PngDownloadTask();
                            downloadTask.execute(new String[]{pngUrl});
                        }
                    });
                }
            });
            deleteButton.setVisibility(View.GONE);
            downloadButton.setEnabled(true);
            AppSettings.reloadFlag = 1;
            AppSettings.selectedPngId = 0;
            // Restarts with the same intent, so onCreate runs again, finds no row for productId
            // and shows the remote preview with the download button.
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_download_pngs);

        // Options for decrypted local bytes: no caching at all, only a placeholder.
        imageOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).placeholder(R.drawable.placeholder2);

        // Options for the network preview: disk cache allowed, memory cache skipped, placeholder
        // also used as the error image.
        remoteImageOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .skipMemoryCache(true).placeholder(R.drawable.placeholder2).error(R.drawable.placeholder2).timeout(60000);

        Runtime.getRuntime().gc();
        Glide.get(this).clearMemory();

        downloadTask = new PngDownloadTask();
        handler = new Handler();
        cryptoKeys = new AppGuard();
        aesKey = cryptoKeys.key;

        // The storage directory is the concatenation of two strings decrypted by AppGuard.
        String bucketName = cryptoKeys.decryptOrFail("CIkn/0mmSNeGdqFpO/Lqf/FIhJhOXBEGvvpaYpLOUL4=");
        String nameEncrypted = "3z1MCm3QbdOaaC3hhvbo3g==";
        String userFolder = cryptoKeys.decryptOrFail(nameEncrypted);
        folderPath = bucketName + userFolder;

        headerText = (TextView) findViewById(R.id.d_tv_header_product_activity);
        ringProgress = (RingProgressBar) findViewById(R.id.dp_ring_bar);
        ringProgress.setVisibility(View.GONE);


        Typeface custom_font_grunge = Typeface.createFromAsset(getAssets(),
                "fontsDefault/TheCrowGrunge.ttf");
        downloadState = 0;
        loading = false;
        delayHandler = new Handler();
        prefs = getSharedPreferences("com.lorveza.animated.alwaysondisplay", MODE_PRIVATE);
        Intent intent = this.getIntent();
        url = intent.getStringExtra("url");
        pngUrl = intent.getStringExtra("pngUrl");
        String addDate = intent.getStringExtra("addDate");
        productName = intent.getStringExtra("name");
        String header = productName + " "
                + getResources().getString(R.string.details);
        headerText.setText(header);
        String stars = intent.getStringExtra("stars");
        String fileSize = intent.getStringExtra("fileSize");
        String info = intent.getStringExtra("info");
        productId = intent.getStringExtra("productID");
        nameText = (TextView) findViewById(R.id.d_detail_name);
        nameText.setText(productName);
        nameText.setTypeface(custom_font_grunge);
        fileSizeText = (TextView) findViewById(R.id.d_detail_fileSize);
        String fileSizeLine = fileSize + " mb "
                + addDate;
        fileSizeText.setText(fileSizeLine);
        fileSizeText.setTypeface(custom_font_grunge);
        infoText = (TextView) findViewById(R.id.d_detail_info);
        infoText.setText(info);
        infoText.setTypeface(custom_font_grunge);
        starImage = (ImageView) findViewById(R.id.d_detail_imgv);
        // Double.valueOf throws when the stars extra is missing or not numeric. Each branch rounds
        // up to the next half star: 3.2 falls in (3, 3.5] and shows star3_5, 4.5 shows star4_5,
        // and 0, negative values or anything above 5 show star0.
        double star = Double.valueOf(stars);
        if (star > 0 && star <= 0.5) {
            starImage.setImageResource(R.drawable.star0_5);
        } else if (star > 0.5 && star <= 1) {
            starImage.setImageResource(R.drawable.star1);
        } else if (star > 1 && star <= 1.5) {
            starImage.setImageResource(R.drawable.star1_5);
        } else if (star > 1.5 && star <= 2) {
            starImage.setImageResource(R.drawable.star2);
        } else if (star > 2 && star <= 2.5) {
            starImage.setImageResource(R.drawable.star2_5);
        } else if (star > 2.5 && star <= 3) {
            starImage.setImageResource(R.drawable.star3);
        } else if (star > 3 && star <= 3.5) {
            starImage.setImageResource(R.drawable.star3_5);
        } else if (star > 3.5 && star <= 4) {
            starImage.setImageResource(R.drawable.star4);
        } else if (star > 4 && star <= 4.5) {
            starImage.setImageResource(R.drawable.star4_5);
        } else if (star > 4.5 && star <= 5) {
            starImage.setImageResource(R.drawable.star5);
        } else {
            starImage.setImageResource(R.drawable.star0);
        }
        downloadButton = (Button) findViewById(R.id.d_button_download);
        deleteButton = (Button) findViewById(R.id.d_button_delete);
        productImage = (ImageView) findViewById(R.id.d_imgv_product);
        playImage = (ImageView) findViewById(R.id.d_imgv_product_play);
        progressBar = (ProgressBar) findViewById(R.id.d_pg_product);
        progressBar.setVisibility(View.VISIBLE);
        productImage.setVisibility(View.VISIBLE);
        playImage.setVisibility(View.GONE);

        database = new com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper(this);
        // A row for productId means the item was already downloaded, choosing between the
        // stored-image path and the remote-preview path.
        Cursor DBCursor = database.getApngByApid(productId);

        if (DBCursor.getCount() > 0) {

            downloadButton
                    .setText(getResources().getString(R.string.applypng));
            // Applying stores the id and sourceType 1, the same source type the deletion scan
            // matches when removing product rows for this item.
            downloadButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    AppSettings.selectedPngId = Integer.valueOf(productId);
                    downloadButton.setEnabled(false);
                    downloadButton.setText(getResources().getString(
                            R.string.selected));
                    AppSettings.sourceType = 1;
                }
            });
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    showDeleteConfirm();
                }
            });
            // readLocalPng must run first because showStoredImage displays whatever decryptedPng
            // holds at that moment.
            readLocalPng();
            showStoredImage();

        } else {
            downloadButton.setText(getResources().getString(
                    R.string.downloadpng));
            downloadButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    showProgress();
                    handler.post(new Runnable() {
                        public void run() {
                            downloadTask = new PngDownloadTask();
                            downloadTask.execute(new String[]{pngUrl});
                        }
                    });
                }
            });
            loadRemoteImage();

        }
        DBCursor.close();
        database.close();

        // Runs when the ring bar reports completion: the button comes back labelled as apply, and
        // the ring is set to 1 for the next download.
        ringProgress.setOnProgressListener(new RingProgressBar.OnProgressCompleteListener() {
            @Override
            public void onProgressComplete() {
                downloadButton
                        .setText(getResources().getString(R.string.applypng));
                ringProgress.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);

                ToastHelper.success(DownloadPngs.this, getResources().getString(R.string.dl_complete)).show();
                ringProgress.setProgress(1);

            }
        });

    }

    @Override
    protected void onDestroy() {
        // Removes pending delayed work and cancels the download; after cancel AsyncTask does not
        // call onPostExecute, so showResult never touches the closed screen.
        super.onDestroy();
        delayHandler.removeCallbacksAndMessages(null);
        productImage.removeCallbacks(null);
        Glide.get(this).clearMemory();
        handler.removeCallbacksAndMessages(null);
        downloadTask.cancel(true);
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onPause() {
        super.onPause();

        delayHandler.removeCallbacksAndMessages(null);
        productImage.removeCallbacks(null);
        Glide.with(this).pauseRequests();
        Glide.with(this).clear(productImage);
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Glide.with(getApplication()).isPaused()) {
            Glide.with(getApplication()).resumeRequests();
        }

        if (Glide.with(this).isPaused()) {
            Glide.with(this).resumeRequests();
        }

        // The same lookup as in onCreate runs again; since onResume also follows onCreate, on
        // first start the image is read and loaded a second time.
        Cursor DBCursor = database.getApngByApid(productId);
        if (DBCursor.getCount() > 0) {
            // The key is read again from AppGuard before the stored file is decrypted.
            aesKey = cryptoKeys.key;
            readLocalPng();
            showStoredImage();
        } else {
            loadRemoteImage();

        }
        DBCursor.close();
        database.close();
    }

    /**
     * Raw AsyncTask: doInBackground runs downloadPng on a worker thread, while onProgressUpdate
     * and onPostExecute forward to updateProgress and showResult on the UI thread.
     */
    class PngDownloadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lastError = null;
        }

        /**
         * Returns null in every case; success or failure is reported only through lastError. The
         * first connection supplies only the content length, and url.openStream opens a second one
         * for the data.
         */
        protected String downloadPng(String... urls) {

            int count;
            try {
                URL url = new URL(urls[0]);
                URLConnection connexion = url.openConnection();

                connexion.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lenghtOfFile = connexion.getContentLength();

                // download the file
                File pngFolder = new File(folderPath);
                // If the folder cannot be created, opening the output stream below throws and the
                // exception ends up in lastError.
                if (!pngFolder.exists()) {
                    pngFolder.mkdir();
                }
                File pngFile = new File(pngFolder, "."
                        + productId + ".png");
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                byte data[] = new byte[1024];
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                int total = 0;

                // Progress is a whole percent: with a length of 200,000, reaching 50,000 bytes
                // publishes 25. With an unknown length (-1) nothing is published until the single
                // 100 after the loop.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    // publishing the progress....
                    if (lenghtOfFile > 0) publishProgress(new Integer[]{total * 100 / lenghtOfFile});
                }
                if (lenghtOfFile <= 0) publishProgress(new Integer[]{100});
                input.close();
                byte[] file_bytes = output.toByteArray();
                // Only ciphertext reaches the disk; readLocalPng and showResult decrypt it with
                // the same aesKey.
                byte[] encrypted = encrypt(aesKey, file_bytes);


                try (OutputStream out = new FileOutputStream(pngFile)) {
                    out.write(encrypted);
                }
                output.close();
            } catch (Exception e) {
                Log.d("com.lorveza", e.toString());
                lastError = e;
            }
            return null;
        }

        /**
         * The first 1,024-byte chunk of a 200,000-byte file yields 0 percent, which is raised to 2
         * before the ring is updated.
         */
        protected void updateProgress(Integer... progress) {

            if (progress[0] == 0 || progress[0] == 1) {
                // 0 and 1 are the ring's reset values, so real progress starts at 2
                progress[0] = 2;
            }
            ringProgress.setProgress(progress[0]);
        }

        /**
         * On success it reads the new file back, decrypts and shows it, adds the database row,
         * refreshes decryptedPng and switches the buttons to apply and delete; on failure it
         * resets the ring, shows the download button again and raises error 2.
         */
        protected void showResult(String result) {

            if (lastError == null) {
                try {
                    String productFileName = folderPath + "/."
                            + productId + ".png";
                    File productFile = new File(productFileName);
                    byte[] pngbytes = new byte[(int) productFile.length()];

                    progressBar.setVisibility(View.GONE);
                    BufferedInputStream buf = new BufferedInputStream(
                            new FileInputStream(productFile));
                    buf.read(pngbytes, 0, pngbytes.length);
                    buf.close();
                    byte[] decrypted = decrypt(aesKey, pngbytes);

                    // Loads through the application scope with the no-cache options, so the
                    // decrypted image is kept in neither of Glide's caches.
                    Glide.with(getApplication()).load(decrypted)
                            .apply(imageOptions)
                            .into(productImage);
                    // Mark the stored themes as changed
                    AppSettings.reloadFlag = 1;
                    //Add database entry
                    database.insertApng(Integer.valueOf(productId));
                    database.close();
                    // The file now exists, so readLocalPng takes its decrypt branch and refills
                    // decryptedPng for later calls to showStoredImage.
                    readLocalPng();
                    downloadButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            AppSettings.selectedPngId = Integer.valueOf(productId);
                            downloadButton.setEnabled(false);
                            downloadButton.setText(getResources().getString(
                                    R.string.selected));
                            AppSettings.sourceType = 1;
                        }
                    });
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            showDeleteConfirm();
                        }
                    });
                } catch (Exception e) {
                    Log.d("com.lorveza", e.toString());
                    showError(2);
                }
            } else {
                // Back to the idle state: the ring returns to its reset value and is hidden, and
                // the download button reappears for another try.
                ringProgress.setProgress(1);
                ringProgress.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                handler.removeCallbacksAndMessages(null);
                downloadTask.cancel(true);
                showError(2);

            }

        }

        @Override
        protected Object doInBackground(Object[] params) {

            return downloadPng((String[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateProgress((Integer[]) progress);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }
    }

}
