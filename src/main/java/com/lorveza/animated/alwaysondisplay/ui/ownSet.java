/*
 * Shows one saved animated theme and lets the user preview, apply, recolor, delete or share it.
 * Each onResume reads the theme's database row, checks that its files exist, loads the preview
 * PNG, the GIF and a secondary PNG into byte arrays (AES-decrypted or read raw, depending on
 * storageMode and storageType), draws them with Glide while taking two color palettes from them,
 * and builds the color pickers one second later. Tapping the preview plays the GIF once through a
 * GifDrawable, and a Handler callback timed to the GIF's duration then restores the still preview
 * or clears the view. Apply stores the theme id under the "selectedP" preference, delete removes
 * files and rows, and share runs RequestKeyTask and then UploadThemeTask, which pass results
 * through fields such as shareKey, httpResponseCode, shareError and uploadError. A theme id of 1
 * is handled apart, with its images taken from drawable resources instead of the database.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.AppSettings;
import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.adapter.AppGuard;
import com.lorveza.animated.alwaysondisplay.addons.ToastHelper;
import com.lorveza.animated.alwaysondisplay.addons.ColorSpinnerAdapter;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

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

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * One screen per theme: the theme id and name arrive as the "id" and "name" intent extras, and
 * every other field is filled in onCreate, onResume or the background tasks declared at the end of
 * the class.
 */
public class ownSet extends Activity {
    /**
     * Cross-fade length in milliseconds, passed to every BitmapTransitionOptions.withCrossFade
     * call below, so each preview or palette image fades in over half a second.
     */
    private static int crossFadeDuration = 500;
    String encodedImage;
    /**
     * keyRequestUrl and keyRequestBody are built once in onCreate. fetchedKey is set by
     * fetchShareKey and copied into shareKey, which uploadTheme appends to a request header. The
     * path fields are recomputed from the database row by loadThemeFromDb and validateThemeFiles
     * on every resume.
     */
    private String themeName, keyRequestUrl, keyRequestBody, fetchedKey = null, shareKey = null, pngPath, gifPath,
            storedPngPath, shareName;
    /**
     * intentThemeId comes from the "id" extra, and themeId comes from column 0 of the matching
     * database row. viewMode and repeatCount start at 0 and are copied from viewType and
     * repeatSetting only for themes whose themeType is not 1.
     */
    private int intentThemeId = 0, themeId, fileIndex, viewType, repeatSetting, storedFileId, viewMode, productId,
            themeType, repeatCount, storageType, selectedColorIndex, selectedColor, isShared;
    /**
     * True while a GIF playback started by playGifAnimation is running; the preview click
     * listeners ignore taps while it is set, and loadPreview or the playback end callback clears
     * it.
     */
    private boolean isAnimating;
    /**
     * hasCustomGif is set by loadThemeFromDb for storageMode 2 and above and decides whether
     * applying the theme runs checkGifDuration. The two palette flags are set only inside Glide
     * callbacks, once a bitmap has actually been decoded.
     */
    public boolean hasCustomGif, hasSecondPalette, hasFirstPalette, uploadSucceeded;
    /**
     * Twelve palette colors, six per image, start as the grey 0xFFA9B0B3 in onCreate and are
     * overwritten by the Glide listeners. httpResponseCode is written by fetchShareKey on a
     * background thread and read by RequestKeyTask.onPostExecute on the main thread.
     */
    public int storageMode, palette1Vibrant, palette1DarkVibrant, palette1LightVibrant, palette1Muted, palette1DarkMuted,
            palette1LightMuted, palette2Vibrant, palette2DarkVibrant, palette2LightVibrant, palette2Muted, palette2DarkMuted,
            palette2LightMuted, gifDurationMs, httpResponseCode;
    /**
     * encryptionKey is taken from configSource.key and used by loadEncryptedFile for every
     * encrypted theme file. The three byte arrays hold the decoded file contents and stay null
     * when a file is missing or cannot be read or decrypted.
     */
    public byte[] encryptionKey, previewBytes = null, gifBytes = null, pngBytes = null;
    private SharedPreferences prefs = null;
    private Handler handler;
    private pl.droidsonroids.gif.GifDrawable gifDrawable;
    private RequestOptions glideOptions;
    private GifImageView gifView, customGifView;
    private NetworkInfo activeNetwork;
    private HttpsURLConnection uploadConnection;
    private UploadThemeTask uploadTask;
    private RequestKeyTask keyTask;
    public ProgressBar shareProgressBar;
    private Button applyButton, shareButton;
    public Button deleteButton;
    public ProgressBar loadingBar;
    public String themeIdText, uploadUrl;
    public ImageView playIcon;
    /**
     * A single helper instance is kept for the whole screen; each use below is followed by
     * close(), and the same object is used again later.
     */
    private AnimationDatabaseHelper themeDb;
    /**
     * Both fields are written on AsyncTask background threads and read in onPostExecute; each
     * task's onPreExecute resets its own field to null before the work starts.
     */
    public Exception shareError, uploadError;
    protected String basePath, internalPath, externalPath, cachePath, filesPath, sdcardPath;
    public String[] colorNames;
    public Spinner assetSpinner, colorSpinner;
    public Button applyColorButton;
    /**
     * Parallel to colorNames: the color spinner's position indexes this array to get the color
     * that the apply button writes.
     */
    private int[] paletteColors;
    private AppGuard configSource;

    /**
     * Decrypts data with the given AES key
     */
    private static byte[] decryptAes(byte[] key, byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key bytes are used directly as the AES key, so they must be 16, 24 or 32 bytes long
        // or init throws InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // A bare "AES" transformation leaves mode and padding to the provider's defaults, so files
        // must have been encrypted with the same defaults for doFinal to succeed.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        // The whole ciphertext is decrypted in one call; wrong padding or a wrong key shows up
        // here as BadPaddingException, which loadEncryptedFile catches.
        return cipher.doFinal(data);
    }

    /**
     * Uploads the theme image to the share server
     */
    private void uploadTheme() {
        // Runs on UploadThemeTask's background thread, after RequestKeyTask has stored shareKey.
        // It reports its outcome only through uploadSucceeded and uploadError.
        try {
            // On API 21 and below, setupSsl replaces the process-wide default socket factory
            // before any connection is opened, so the new connection below picks it up.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                setupSsl();
            }

            // With storageType 1 the secondary PNG is already decrypted in pngBytes and is encoded
            // from memory; with storageType 2 the PNG is kept unencrypted in cachePath and is read
            // from the file and encoded.
            if (storageType == 1) {

                encodedImage = Base64.encodeToString(pngBytes, Base64.NO_WRAP);

            } else if (storageType == 2) {

                File finalPng = new File(cachePath + "/." + storedFileId + ".png");
                encodedImage = encodeToBase64(finalPng);

            }

            // The name comes from column 2 of the theme row. Only null, empty or a single space
            // falls back to "Custom"; other whitespace-only names pass through unchanged.
            if (shareName == null || shareName.isEmpty() || shareName.equals("") || shareName.equals(" ")) {
                // Default name
                shareName = "Custom";
            }

            // The address is joined from configuration pieces plus three query values: the
            // URL-encoded name, fileIndex, viewType and repeatSetting. URLEncoder turns "My Theme"
            // into "My+Theme", so spaces and symbols cannot break the query string.
            String url = configSource.decryptOrFail("") + configSource.decryptOrFail("") + configSource.decryptOrFail("") +
                    configSource.decryptOrFail("") + configSource.decryptOrFail("") + configSource.decryptOrFail("") + URLEncoder.encode(shareName, "UTF-8") + configSource.decryptOrFail("") + String.valueOf(fileIndex) + configSource.decryptOrFail("") +
                    viewType + configSource.decryptOrFail("") + repeatSetting;

            uploadUrl = url;
            // Reuses the uploadConnection field also used by fetchShareKey; the two never overlap
            // because the upload task starts only from the key task's onPostExecute.
            uploadConnection = (HttpsURLConnection) new URL(url).openConnection();

            uploadConnection.setUseCaches(false);
            uploadConnection.setDoOutput(true);
            uploadConnection.setDoInput(true);
            // Connect and read each get 45 seconds; a timeout throws SocketTimeoutException, an
            // IOException, which the catch at the bottom records in uploadError.
            uploadConnection.setConnectTimeout(45 * 1000);
            uploadConnection.setReadTimeout(45 * 1000);
            // Redirects are not followed, so a 3xx answer is not a 200 and leaves uploadSucceeded
            // false.
            uploadConnection.setInstanceFollowRedirects(false);
            uploadConnection.setRequestMethod(configSource.decryptOrFail(""));
            uploadConnection.setRequestProperty("Connection", "Keep-Alive");
            uploadConnection.setRequestProperty("Cache-Control", "no-cache");
            uploadConnection.setRequestProperty("charset", "utf-8");
            uploadConnection.setRequestProperty(configSource.decryptOrFail(""), configSource.decryptOrFail(""));
            uploadConnection.setRequestProperty(configSource.decryptOrFail(""), configSource.decryptOrFail(""));
            // The value of this header ends with the key fetched by RequestKeyTask, so the upload
            // depends on fetchShareKey having run first.
            uploadConnection.setRequestProperty(configSource.decryptOrFail(""), configSource.decryptOrFail("") + shareKey);


            // The connection is opened explicitly before the body stream is requested; the request
            // is sent once the body is written and the response code is asked for.
            uploadConnection.connect();

            OutputStream os = new BufferedOutputStream(uploadConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // The body is the Base64 text wrapped in double quotes, a JSON string literal. NO_WRAP
            // encoding keeps line breaks out of it.
            writer.write("\"" + encodedImage + "\"");
            writer.flush();
            writer.close();
            os.close();

            // getResponseCode blocks until the server answers; only exactly 200 counts as a
            // successful share, and every other status sets the flag to false.
            if (uploadConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                uploadSucceeded = true;
            } else {
                uploadSucceeded = false;
            }

        } catch (IOException e) {
            Log.d("com.example.studio", e.toString());
            uploadError = e;
        }

    }

    /**
     * Clears Glide caches
     */
    private void clearImageCache() {

        // Clears the Glide request on the view that matches viewMode, releasing the bitmap it
        // holds before a new load starts.
        if (viewMode == 1) {
            Glide.with(this).clear(customGifView);
        } else {
            Glide.with(this).clear(gifView);
        }

        // The memory cache is emptied one second later on the main thread, where Glide requires
        // clearMemory to run; onPause and onDestroy remove this callback if the screen leaves
        // first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Glide.get(getApplication()).clearMemory();
                Runtime.getRuntime().gc();
            }
        }, 1000);
    }

    /**
     * Shows delete confirmation and deletes theme
     */
    private void showDeleteDialog() {

        // Builds the confirmation dialog; all deletion happens in the OK button's listener, and
        // cancel only dismisses the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.deleteTitle));

        alertDialogBuilder
                .setMessage(themeName + " " + getResources().getString(R.string.deleteSummary))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // themeType 1 keeps its PNG and GIF under basePath, named by productId,
                        // the same layout used by loadThemeFromDb and validateThemeFiles.
                        if (themeType == 1) {

                            File pngFile = new File(pngPath);

                            if (pngFile.exists()) {
                                pngFile.delete();
                            }


                            File gifFile = new File(gifPath);
                            if (gifFile.exists()) {
                                gifFile.delete();
                            }
                        } else {


                            // storageMode 0 deletes only the stored PNG under filesPath and its
                            // deleteCspng row; the preview and GIF in internalPath stay on disk.
                            if (storageMode == 0) {

                                File storedPngFile = new File(storedPngPath);

                                if (storedPngFile.exists()) {
                                    storedPngFile.delete();
                                }

                                themeDb.deleteCspng(String.valueOf(storedFileId));
                                themeDb.close();
                            } else if (storageMode == 1) {

                                // In storageMode 1, files and the deleteCpng row are removed only
                                // for storageType 2, whose PNG lives in cachePath; storageType 1
                                // leaves its files in place.
                                if (storageType == 2) {
                                    File storedPngFile = new File(storedPngPath);

                                    if (storedPngFile.exists()) {
                                        storedPngFile.delete();
                                    }

                                    themeDb.deleteCpng(String.valueOf(storedFileId));
                                    themeDb.close();
                                }

                            } else if (storageMode == 2) {

                                // storageMode 2 deletes both sdcard files whenever either one
                                // exists; File.delete on a missing file just returns false.
                                File pngFile = new File(pngPath);
                                File gifFile = new File(gifPath);

                                if (pngFile.exists() || gifFile.exists()) {
                                    pngFile.delete();
                                    gifFile.delete();
                                }

                                if (storageType == 2) {
                                    File storedPngFile = new File(storedPngPath);
                                    if (storedPngFile.exists()) {
                                        storedPngFile.delete();
                                    }

                                    themeDb.deleteCpng(String.valueOf(storedFileId));
                                    themeDb.close();
                                }

                            } else {

                                // Any storageMode above 2 has only a preview and a GIF on the
                                // sdcard path and no stored PNG.
                                File localPngFile = new File(pngPath);
                                File localGifFile = new File(gifPath);

                                if (localPngFile.exists() || localGifFile.exists()) {
                                    localPngFile.delete();
                                    localGifFile.delete();
                                }
                            }
                        }

                        // The theme's own row is removed whichever branch ran above, keyed by the
                        // id read from the database.
                        themeDb.deleteProduct(String.valueOf(themeId));
                        themeDb.close();


                        // When the deleted theme is the one selected, selection falls back to id
                        // 1, the theme built from drawable resources.
                        if (prefs.getInt("selectedP", 1) == themeId) {
                            prefs.edit().putInt("selectedP", 1).apply();
                        }

                        // Sets the shared reload flag, as removeBrokenTheme also does after a
                        // removal.
                        AppSettings.reloadFlag = 1;

                        dialog.cancel();
                        // Calls Activity's own onBackPressed through the outer class reference,
                        // closing this screen after the dialog is dismissed.
                        ownSet.super.onBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alertDialog = alertDialogBuilder.create();

        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }

    }

    /**
     * Encodes file contents to Base64
     */
    public String encodeToBase64(File input) {
        // Returned when reading fails, so callers get an empty string rather than null on an
        // IOException.
        String result = "";
        try (InputStream inputStream = new FileInputStream(input.getAbsolutePath())) {
            // The buffer is sized to the whole file, so the loop normally finishes in one read;
            // later reads handle a file that arrives in pieces.
            byte[] buffer = new byte[(int) input.length()];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // NO_WRAP keeps the output on one line, which uploadTheme needs because it places the
            // text inside a quoted JSON string.
            Base64OutputStream out = new Base64OutputStream(output, Base64.NO_WRAP);

            int read = 0;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Closing the Base64 stream flushes the last partial group and its '=' padding, so it
            // must happen before output.toString. For example 3 input bytes give 4 characters, and
            // 4 bytes give 8 characters ending in "==".
            out.close();

            return output.toString();
        } catch (IOException e) {
            Log.d("com.example.studio", e.toString());
        }

        return result;
    }

    /**
     * Checks duration of preview GIF
     */
    public void checkGifDuration() {

        // With no decoded GIF nothing changes, including the AppSettings fields.
        if (gifDrawable != null) {
            // Integer division drops the fraction: a GifDrawable duration of 25,400 ms becomes 25
            // seconds.
            int gifDuration = gifDrawable.getDuration() / 1000;
            int currentFreq = prefs.getInt("frequency", 300);
            AppSettings.customGifSelected = true;
            AppSettings.gifDuration = gifDuration;

            // Only the frequency values 30 and 20 are checked: a GIF longer than that many seconds
            // resets "frequency" to 300 and shows a warning. A 25-second GIF is kept with
            // frequency 30 but resets frequency 20; any other frequency is left as is.
            if (currentFreq == 30) {

                if (gifDuration > 30) {
                    prefs.edit().putInt("frequency", 300).apply();
                    ToastHelper.warning(this, getResources().getString(R.string.gif_duration)).show();
                }

            } else if (currentFreq == 20) {

                if (gifDuration > 20) {
                    prefs.edit().putInt("frequency", 300).apply();
                    ToastHelper.warning(this, getResources().getString(R.string.gif_duration)).show();
                }

            }

        }
    }

    /**
     * Displays share error to user
     */
    public void showShareError(int errno) {
        // Code 1 is used when there is no network, code 2 when the key request returns HTTP 400,
        // and any other value, such as 3, for other key request statuses.
        if (errno == 1) {
            ToastHelper.error(this, getResources().getString(R.string.frg3_txt_ref)).show();
        } else if (errno == 2) {
            ToastHelper.warning(this, getResources().getString(R.string.frg3_txt_up)).show();
        } else {
            ToastHelper.warning(this, getResources().getString(R.string.server_state)).show();
        }
    }

    /**
     * Loads and decrypts an encrypted file
     */
    public byte[] loadEncryptedFile(String filePath) {
        // Returns null when the file is missing or when reading or decryption throws, so callers
        // must handle null byte arrays.
        byte[] result = null;
        File secureFile = new File(filePath);
        if (secureFile.exists()) {
            byte[] bytes = new byte[(int) secureFile.length()];

            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(secureFile));
                int offset = 0;
                int bytesRead = 0;

                // Reads until the array is full or end of stream, adding each partial read to
                // offset; the break stops the loop once offset reaches the file length, before
                // another read asks for zero bytes.
                while ((bytesRead = buf.read(bytes, offset, bytes.length - offset)) != -1) {
                    offset += bytesRead;
                    if (offset >= bytes.length) {
                        break;
                    }
                }
                buf.close();


                // The whole file content is decrypted in memory; any decrypt failure is caught
                // below and leaves result null.
                result = decryptAes(encryptionKey, bytes);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sets up the color palette pickers
     */
    public void setupColorPickers() {


        // The first spinner chooses which clock elements receive the color, and its position
        // becomes selectedColorIndex for the apply button.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.colorassets)) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Drop-down rows reuse the closed-spinner view from getView and only recolor its
                // text1 TextView with a fixed color.
                TextView v = (TextView) super.getView(position, convertView, parent).findViewById(android.R.id.text1);
                v.setTextColor(Color.parseColor("#C02942"));
                return v;
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                return super.getView(pos, convertView, parent);
            }
        };

        assetSpinner.setAdapter(adapter);

        // Any new choice re-enables the apply button and resets its label, since applying a color
        // disables it.
        assetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                applyColorButton.setText(getResources().getString(R.string.color_apply));
                applyColorButton.setEnabled(true);
                selectedColorIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Which colors are offered depends on which Glide palette callbacks have completed: both
        // images give twelve colors, one image gives six. colorNames must have the same number of
        // entries as paletteColors so that positions match.
        if (hasSecondPalette && hasFirstPalette) {
            colorNames = getResources().getStringArray(R.array.colorsnames2);
            paletteColors = new int[]{palette1Vibrant, palette1DarkVibrant, palette1LightVibrant, palette1Muted,
                    palette1DarkMuted, palette1LightMuted, palette2Vibrant, palette2DarkVibrant,
                    palette2LightVibrant, palette2Muted, palette2DarkMuted, palette2LightMuted};
        } else if (!hasSecondPalette && hasFirstPalette) {
            colorNames = getResources().getStringArray(R.array.colorsnames1);
            paletteColors = new int[]{palette1Vibrant, palette1DarkVibrant, palette1LightVibrant,
                    palette1Muted, palette1DarkMuted, palette1LightMuted};
        } else if (hasSecondPalette) {
            colorNames = getResources().getStringArray(R.array.colorsnames1);
            paletteColors = new int[]{palette2Vibrant, palette2DarkVibrant, palette2LightVibrant,
                    palette2Muted, palette2DarkMuted, palette2LightMuted};
        } else {
            // Neither palette is ready, so there is nothing to apply; the arrays keep their
            // earlier values, and on the first call they are null and the branch below also
            // disables the button.
            applyColorButton.setEnabled(false);
        }


        // This method runs one second after onResume, so a palette whose Glide load has not
        // finished by then is not offered until the next resume.
        if (colorNames != null && paletteColors != null) {
            ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(ownSet.this, colorNames, paletteColors);
            colorSpinner.setAdapter(colorAdapter);

            colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    applyColorButton.setText(getResources().getString(R.string.color_apply));
                    applyColorButton.setEnabled(true);
                    // The chosen color is kept until apply; until a color is selected,
                    // selectedColor holds the grey set in onCreate.
                    selectedColor = paletteColors[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            applyColorButton.setEnabled(false);
        }
    }

    /**
     * Loads single file from storage
     */
    public byte[] readFile(String path) {
        // Same bounded read loop as loadEncryptedFile but without decryption, used for files kept
        // unencrypted in the sdcard or cache paths; returns null if the file is missing or reading
        // throws.
        File file = new File(path);
        if (file.exists()) {
            byte[] bytes = new byte[(int) file.length()];

            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                int offset = 0;
                int bytesRead = 0;

                while ((bytesRead = buf.read(bytes, offset, bytes.length - offset)) != -1) {
                    offset += bytesRead;
                    if (offset >= bytes.length) {
                        break;
                    }
                }
                buf.close();

                return bytes;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Used on API 21 and below
     */
    @SuppressLint("TrulyRandom")
    public void setupSsl() {
        // Called before each connection on API 21 and below. It initializes a context with null
        // key and trust managers and a fresh SecureRandom, and installs its factory as the default
        // for every HttpsURLConnection created afterwards in the process.
        try {
            // Use the platform's default trust managers to validate certificate chains
            final SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // A failure is stored in shareError, which RequestKeyTask.onPostExecute treats as a
            // failed share.
            Log.d("com.example.studio", e.toString());
            shareError = e;
        }
    }

    /**
     * Requests the key needed for sharing
     */
    public String fetchShareKey() {

        // Runs on RequestKeyTask's background thread. It posts keyRequestBody to keyRequestUrl,
        // stores the status code and, on 200, returns one string field of the JSON reply.
        try {

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                setupSsl();
            }

            uploadConnection = (HttpsURLConnection) new URL(keyRequestUrl).openConnection();

            uploadConnection.setDoOutput(true);
            // 15-second connect and read timeouts; a timeout lands in the catch below and sets
            // shareError.
            uploadConnection.setConnectTimeout(15000);
            uploadConnection.setReadTimeout(15000);
            uploadConnection.setRequestProperty(configSource.decryptOrFail(""), configSource.decryptOrFail(""));
            uploadConnection.setRequestProperty(configSource.decryptOrFail(""), configSource.decryptOrFail(""));
            uploadConnection.setRequestMethod(configSource.decryptOrFail(""));

            uploadConnection.connect();

            OutputStream os = uploadConnection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(keyRequestBody);
            writer.close();
            os.close();

            // Stored before the body is parsed, so onPostExecute can tell an HTTP 400 from other
            // statuses even when no key is returned.
            httpResponseCode = uploadConnection.getResponseCode();

            if (uploadConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(uploadConnection.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Lines are joined without separators, which is harmless for JSON because line
                // breaks between tokens are only whitespace.
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();

                JSONObject jsonResponse = new JSONObject(sb.toString());
                // getString throws JSONException when the named field is missing; the catch
                // records it in shareError, so the upload is not started.
                fetchedKey = jsonResponse.getString(configSource.decryptOrFail(""));

            }
        } catch (Exception e) {
            Log.d("com.example.studio", e.toString());
            shareError = e;
        }

        // On a non-200 status fetchedKey is not reassigned, so it keeps whatever an earlier call
        // stored, or null.
        return fetchedKey;

    }

    /**
     * Loads theme from theme database
     */
    public void loadThemeFromDb() {

        // Id 1 has no database row; its preview and GIF come from drawable resources in onCreate
        // and loadPreview.
        if (intentThemeId != 1) {
            Cursor cursor = themeDb.getProductById(String.valueOf(intentThemeId));

            if (cursor.getCount() > 0) {
                // Every column is parsed with Integer.valueOf except column 2, the name, so the
                // numeric columns must hold decimal integers. If several rows match, the last one
                // read wins.
                while (cursor.moveToNext()) {

                    themeId = Integer.valueOf(cursor.getString(0));
                    productId = Integer.valueOf(cursor.getString(1));
                    shareName = cursor.getString(2);
                    themeType = Integer.valueOf(cursor.getString(3));
                    storageMode = Integer.valueOf(cursor.getString(4));
                    storageType = Integer.valueOf(cursor.getString(5));
                    storedFileId = Integer.valueOf(cursor.getString(6));
                    fileIndex = Integer.valueOf(cursor.getString(7));
                    isShared = Integer.valueOf(cursor.getString(8));
                    viewType = Integer.valueOf(cursor.getString(9));
                    repeatSetting = Integer.valueOf(cursor.getString(10));
                }

                cursor.close();
                themeDb.close();

                // Checks the files before they are read; if it calls removeBrokenTheme, the
                // activity is asked to close but control still returns here and the loading below
                // continues.
                validateThemeFiles();

                // A theme already marked as shared by UploadThemeTask shows the shared label and
                // cannot be shared again.
                if (isShared == 1) {
                    shareButton.setText(getResources().getString(R.string.shared));
                    shareButton.setEnabled(false);
                }

                // themeType 1 files are named by productId under basePath, both encrypted, with no
                // secondary PNG, and the share button is hidden for this type.
                if (themeType == 1) {

                    shareButton.setVisibility(View.GONE);

                    pngPath = basePath + "/." + productId + ".png";
                    gifPath = basePath + "/." + productId + ".gif";

                    previewBytes = loadEncryptedFile(pngPath);
                    gifBytes = loadEncryptedFile(gifPath);

                    loadGifDrawable();

                } else {
                    // Copies playback settings from the row, which playGifAnimation, loadPreview
                    // and loadSecondaryPreview read to choose the target view and the end-of-play
                    // behavior.
                    viewMode = viewType;
                    repeatCount = repeatSetting;

                    // storageMode 0: encrypted preview and GIF in internalPath and an encrypted
                    // stored PNG in filesPath. The share button is hidden, so only storageMode 1
                    // themes can be shared.
                    if (storageMode == 0) {

                        shareButton.setVisibility(View.GONE);

                        pngPath = internalPath + "/." + fileIndex + ".png";
                        gifPath = internalPath + "/." + fileIndex + ".gif";
                        storedPngPath = filesPath + "/." + storedFileId + ".png";

                        previewBytes = loadEncryptedFile(pngPath);
                        gifBytes = loadEncryptedFile(gifPath);
                        pngBytes = loadEncryptedFile(storedPngPath);

                        loadGifDrawable();
                        loadSecondaryPreview();

                    } else if (storageMode == 1) {

                        // storageMode 1 keeps the preview and GIF encrypted in internalPath;
                        // storageType 1 keeps the stored PNG encrypted in externalPath, and
                        // storageType 2 keeps it unencrypted in cachePath, which is why readFile
                        // is used there.
                        if (storageType == 1) {

                            pngPath = internalPath + "/." + fileIndex + ".png";
                            gifPath = internalPath + "/." + fileIndex + ".gif";
                            storedPngPath = externalPath + "/." + storedFileId + ".png";

                            previewBytes = loadEncryptedFile(pngPath);
                            gifBytes = loadEncryptedFile(gifPath);
                            pngBytes = loadEncryptedFile(storedPngPath);

                            loadGifDrawable();
                            loadSecondaryPreview();
                        } else {

                            pngPath = internalPath + "/." + fileIndex + ".png";
                            gifPath = internalPath + "/." + fileIndex + ".gif";
                            storedPngPath = cachePath + "/." + storedFileId + ".png";

                            previewBytes = loadEncryptedFile(pngPath);
                            gifBytes = loadEncryptedFile(gifPath);
                            pngBytes = readFile(storedPngPath);

                            loadGifDrawable();
                            loadSecondaryPreview();
                        }

                    } else if (storageMode == 2) {

                        // storageMode 2 reads the preview and GIF unencrypted from sdcardPath;
                        // storageType again decides between an encrypted PNG in externalPath and
                        // an unencrypted one in cachePath.
                        if (storageType == 1) {
                            shareButton.setVisibility(View.GONE);

                            pngPath = sdcardPath + "/." + fileIndex + ".png";
                            gifPath = sdcardPath + "/." + fileIndex + ".gif";
                            storedPngPath = externalPath + "/." + storedFileId + ".png";

                            previewBytes = readFile(pngPath);
                            gifBytes = readFile(gifPath);
                            pngBytes = loadEncryptedFile(storedPngPath);

                            loadGifDrawable();
                            loadSecondaryPreview();
                        } else {
                            shareButton.setVisibility(View.GONE);

                            pngPath = sdcardPath + "/." + fileIndex + ".png";
                            gifPath = sdcardPath + "/." + fileIndex + ".gif";
                            storedPngPath = cachePath + "/." + storedFileId + ".png";

                            previewBytes = readFile(pngPath);
                            gifBytes = readFile(gifPath);
                            pngBytes = readFile(storedPngPath);

                            loadGifDrawable();
                            loadSecondaryPreview();
                        }

                        // Marks the theme as one whose GIF length must be checked against the
                        // frequency preference when it is applied.
                        hasCustomGif = true;
                    } else {
                        // Any storageMode above 2 has only an unencrypted preview and GIF on the
                        // sdcard path, so no secondary palette is loaded.
                        shareButton.setVisibility(View.GONE);

                        pngPath = sdcardPath + "/." + fileIndex + ".png";
                        gifPath = sdcardPath + "/." + fileIndex + ".gif";

                        previewBytes = readFile(pngPath);
                        gifBytes = readFile(gifPath);

                        hasCustomGif = true;

                        loadGifDrawable();
                    }

                }
            } else {
                // No row matches the intent id, so nothing is loaded; the byte arrays stay as they
                // were and loadPreview draws nothing.
                cursor.close();
            }
        }
    }

    /**
     * Creates the GIF drawable from the loaded GIF bytes
     */
    public void loadGifDrawable() {
        // With gifBytes null the previous drawable, if any, is kept.
        if (gifBytes != null) {
            try {
                gifDrawable = new pl.droidsonroids.gif.GifDrawable(gifBytes);
            } catch (IOException e) {
                Log.d("com.example.studio", e.toString());
                // An undecodable GIF makes the theme unusable: selection falls back to id 1, the
                // apply button is disabled and an error is shown.
                prefs.edit().putInt("selectedP", 1).apply();
                applyButton.setEnabled(false);

                ToastHelper.error(this, getResources().getString(R.string.ownlist_error_unkown)).show();
            }
        }
    }

    /**
     * Removes corrupted themes */
    public void removeBrokenTheme() {
        // Removes only the theme row; callers delete the files and any secondary rows themselves
        // before calling this.
        themeDb.deleteProduct(String.valueOf(themeId));
        themeDb.close();

        // Same selection fallback as the delete dialog: a removed theme that was selected is
        // replaced by id 1.
        if (prefs.getInt("selectedP", 1) == themeId) {
            prefs.edit().putInt("selectedP", 1).apply();
        }

        AppSettings.reloadFlag = 1;
        ToastHelper.error(this, getResources().getString(R.string.ownlist_error)).show();
        // Closes the screen after the error toast; callers must not rely on any state after this
        // call.
        super.onBackPressed();

    }

    /**
     * Checks that the theme files exist */
    public void validateThemeFiles() {

        // Each branch rebuilds the same paths as loadThemeFromDb for its storageMode and
        // storageType, then removes the theme if a needed file is missing.
        if (themeType == 1) {
            // productId 1 is skipped, so no files under basePath are checked for it.
            if (productId != 1) {

                pngPath = basePath + "/." + productId + ".png";

                gifPath = basePath + "/." + productId + ".gif";

                File localPngFile = new File(pngPath);
                File localGifFile = new File(gifPath);

                // Either file missing makes the pair useless, so both are deleted before the row
                // is removed.
                if (!localPngFile.exists() || !localGifFile.exists()) {


                    localPngFile.delete();
                    localGifFile.delete();

                    removeBrokenTheme();

                }
            }
        } else {
            if (storageMode == 0) {

                pngPath = internalPath + "/." + fileIndex + ".png";

                gifPath = internalPath + "/." + fileIndex + ".gif";

                storedPngPath = filesPath + "/." + storedFileId + ".png";

                File localPngFile = new File(pngPath);
                File localGifFile = new File(gifPath);
                File storedPngFile = new File(storedPngPath);

                // A missing stored PNG and a missing preview or GIF both remove the deleteCspng
                // row; the second case also deletes the three files that remain.
                if (!storedPngFile.exists()) {


                    themeDb.deleteCspng(String.valueOf(storedFileId));
                    themeDb.close();

                    removeBrokenTheme();

                } else if (!localPngFile.exists() || !localGifFile.exists()) {


                    themeDb.deleteCspng(String.valueOf(storedFileId));
                    themeDb.close();

                    localPngFile.delete();
                    localGifFile.delete();
                    storedPngFile.delete();


                    removeBrokenTheme();

                }
            } else if (storageMode == 1) {
                // For storageType 1 neither a secondary row nor the stored PNG in externalPath is
                // deleted; only the local preview and GIF are removed in the second case.
                if (storageType == 1) {

                    pngPath = internalPath + "/." + fileIndex + ".png";
                    gifPath = internalPath + "/." + fileIndex + ".gif";
                    storedPngPath = externalPath + "/." + storedFileId + ".png";

                    File localPngFile = new File(pngPath);
                    File localGifFile = new File(gifPath);
                    File storedPngFile = new File(storedPngPath);

                    if (!storedPngFile.exists()) {


                        removeBrokenTheme();
                    } else if (!localPngFile.exists() || !localGifFile.exists()) {


                        localPngFile.delete();
                        localGifFile.delete();

                        removeBrokenTheme();

                    }
                } else {

                    pngPath = internalPath + "/." + fileIndex + ".png";

                    gifPath = internalPath + "/." + fileIndex + ".gif";

                    storedPngPath = cachePath + "/." + storedFileId + ".png";

                    File localPngFile = new File(pngPath);
                    File localGifFile = new File(gifPath);
                    File storedPngFile = new File(storedPngPath);

                    // storageType 2 keeps its PNG in cachePath; both failure cases remove the
                    // deleteCpng row, and a missing preview or GIF also deletes the stored PNG.
                    if (!storedPngFile.exists()) {


                        themeDb.deleteCpng(String.valueOf(storedFileId));
                        themeDb.close();

                        removeBrokenTheme();

                    } else if (!localPngFile.exists() || !localGifFile.exists()) {


                        themeDb.deleteCpng(String.valueOf(storedFileId));
                        themeDb.close();

                        localPngFile.delete();
                        localGifFile.delete();
                        storedPngFile.delete();


                        removeBrokenTheme();
                    }
                }
            } else if (storageMode == 2) {
                // storageMode 2 with storageType 1 deletes only the sdcard preview and GIF in both
                // cases, keeping the PNG in externalPath and any secondary row.
                if (storageType == 1) {

                    pngPath = sdcardPath + "/." + fileIndex + ".png";
                    gifPath = sdcardPath + "/." + fileIndex + ".gif";
                    storedPngPath = externalPath + "/." + storedFileId + ".png";

                    File localPngFile = new File(pngPath);
                    File localGifFile = new File(gifPath);
                    File storedPngFile = new File(storedPngPath);

                    if (!storedPngFile.exists()) {


                        localPngFile.delete();
                        localGifFile.delete();

                        removeBrokenTheme();

                    } else if (!localPngFile.exists() || !localGifFile.exists()) {


                        localPngFile.delete();
                        localGifFile.delete();

                        removeBrokenTheme();

                    }
                } else {

                    pngPath = sdcardPath + "/." + fileIndex + ".png";

                    gifPath = sdcardPath + "/." + fileIndex + ".gif";

                    storedPngPath = cachePath + "/." + storedFileId + ".png";

                    File localPngFile = new File(pngPath);
                    File localGifFile = new File(gifPath);
                    File storedPngFile = new File(storedPngPath);

                    // A missing cache PNG removes the deleteCpng row and the sdcard files; a
                    // missing sdcard file instead deletes all three files but keeps the row.
                    if (!storedPngFile.exists()) {


                        themeDb.deleteCpng(String.valueOf(storedFileId));
                        themeDb.close();

                        localPngFile.delete();
                        localGifFile.delete();


                        removeBrokenTheme();

                    } else if (!localPngFile.exists() || !localGifFile.exists()) {


                        localPngFile.delete();
                        localGifFile.delete();
                        storedPngFile.delete();


                        removeBrokenTheme();
                    }
                }
            } else {
                // Modes above 2 have only the sdcard pair to check.
                pngPath = sdcardPath + "/." + fileIndex + ".png";
                gifPath = sdcardPath + "/." + fileIndex + ".gif";

                File localPngFile = new File(pngPath);
                File localGifFile = new File(gifPath);

                if (!localPngFile.exists() || !localGifFile.exists()) {


                    localPngFile.delete();
                    localGifFile.delete();

                    removeBrokenTheme();

                }
            }
        }

    }

    /**
     * Starts GIF preview play function
     */
    public void playGifAnimation() {

        // Plays the GIF once and schedules a callback after its duration. For example a 4,200 ms
        // GIF brings the callback back 4.2 seconds later; onPause removes it, and the next
        // onResume calls loadPreview, which clears isAnimating.
        if (gifDrawable != null) {
            isAnimating = true;
            gifDurationMs = 0;

            // The theme built from drawable resources returns to its still image every time
            // playback ends.
            if (intentThemeId == 1) {

                // A loop count of 1 makes the GIF stop after one pass, matching the callback delay
                // taken from getDuration.
                gifDrawable.setLoopCount(1);
                gifDurationMs = gifDrawable.getDuration();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Runtime.getRuntime().gc();
                        loadPreview();
                    }
                }, gifDurationMs);

                gifView.setImageDrawable(gifDrawable);

            } else if (viewMode == 1) {

                // viewMode 1 plays in the custom view; with repeatCount 0 the still preview is
                // restored, otherwise the view is cleared and left empty.
                gifDrawable.setLoopCount(1);
                gifDurationMs = gifDrawable.getDuration();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Runtime.getRuntime().gc();

                        if (repeatCount == 0) {
                            loadPreview();
                        } else {
                            Glide.with(getApplication()).clear(customGifView);
                            releaseGif(customGifView);
                            isAnimating = false;
                        }
                    }
                }, gifDurationMs);

                customGifView.setImageDrawable(gifDrawable);
            } else {

                // Other view modes play in the main view with the same end rule as viewMode 1.
                gifDrawable.setLoopCount(1);
                gifDurationMs = gifDrawable.getDuration();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Runtime.getRuntime().gc();

                        if (repeatCount == 0) {
                            loadPreview();
                        } else {
                            Glide.with(getApplication()).clear(gifView);
                            releaseGif(gifView);
                            isAnimating = false;
                        }
                    }
                }, gifDurationMs);

                gifView.setImageDrawable(gifDrawable);
            }

        }
    }


    /**
     * Loads the preview image and extracts its palette */
    public void loadPreview() {
        // Clears the previous image first and rewinds the drawable, so the next tap starts the GIF
        // from its first frame.
        clearImageCache();

        if (gifDrawable != null) {
            gifDrawable.reset();
        }

        if (intentThemeId == 1) {


            // The built-in theme's still image comes from a drawable and feeds the first palette.
            Glide.with(this).asBitmap().load(R.drawable.zoro).apply(glideOptions).transition(BitmapTransitionOptions.withCrossFade(crossFadeDuration)).listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource source, boolean isFirstResource) {
                    // Extracts palette colors from the loaded image
                    final android.support.v7.graphics.Palette swatches = android.support.v7.graphics.Palette.from(resource).clearFilters().generate();

                    // Used as the fallback for each swatch the image does not contain, so missing
                    // swatches get the default palette color rather than the grey from onCreate.
                    int vibrantColor = android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.defaultPalette);
                    palette1Vibrant = swatches.getVibrantColor(vibrantColor);
                    palette1DarkVibrant = swatches.getDarkVibrantColor(vibrantColor);
                    palette1LightVibrant = swatches.getLightVibrantColor(vibrantColor);
                    palette1Muted = swatches.getMutedColor(vibrantColor);
                    palette1DarkMuted = swatches.getDarkMutedColor(vibrantColor);
                    palette1LightMuted = swatches.getLightMutedColor(vibrantColor);

                    hasFirstPalette = true;


                    // Returning false lets Glide go on and place the bitmap into the target view.
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException exc, Object model, Target<Bitmap> target, boolean isFirst) {
                    return false;
                }
            }).into(gifView);

        } else {
            if (previewBytes != null) {
                // The preview is drawn only when repeatCount is 0; with any other value the view
                // stays empty until the GIF is played.
                if (repeatCount == 0) {

                    // viewMode 1 draws into the custom view, matching where playGifAnimation plays
                    // the GIF for that mode.
                    if (viewMode == 1) {


                        Glide.with(this).asBitmap().load(previewBytes).apply(glideOptions).transition(BitmapTransitionOptions.withCrossFade(crossFadeDuration)).listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource source, boolean isFirstResource) {
                                // Extracts palette colors from the loaded image
                                final android.support.v7.graphics.Palette swatches = android.support.v7.graphics.Palette.from(resource).clearFilters().generate();

                                int vibrantColor = android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.defaultPalette);
                                palette1Vibrant = swatches.getVibrantColor(vibrantColor);
                                palette1DarkVibrant = swatches.getDarkVibrantColor(vibrantColor);
                                palette1LightVibrant = swatches.getLightVibrantColor(vibrantColor);
                                palette1Muted = swatches.getMutedColor(vibrantColor);
                                palette1DarkMuted = swatches.getDarkMutedColor(vibrantColor);
                                palette1LightMuted = swatches.getLightMutedColor(vibrantColor);

                                hasFirstPalette = true;


                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException exc, Object model, Target<Bitmap> target, boolean isFirst) {
                                return false;
                            }
                        }).into(customGifView);
                    } else {


                        Glide.with(this).asBitmap().load(previewBytes).apply(glideOptions).transition(BitmapTransitionOptions.withCrossFade(crossFadeDuration)).listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource source, boolean isFirstResource) {
                                // Extracts palette colors from the loaded image
                                final android.support.v7.graphics.Palette swatches = android.support.v7.graphics.Palette.from(resource).clearFilters().generate();

                                int vibrantColor = android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.defaultPalette);
                                palette1Vibrant = swatches.getVibrantColor(vibrantColor);
                                palette1DarkVibrant = swatches.getDarkVibrantColor(vibrantColor);
                                palette1LightVibrant = swatches.getLightVibrantColor(vibrantColor);
                                palette1Muted = swatches.getMutedColor(vibrantColor);
                                palette1DarkMuted = swatches.getDarkMutedColor(vibrantColor);
                                palette1LightMuted = swatches.getLightMutedColor(vibrantColor);

                                hasFirstPalette = true;


                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException exc, Object model, Target<Bitmap> target, boolean isFirst) {
                                return false;
                            }
                        }).into(gifView);
                    }

                }
            }
        }

        // Set right away, even though the Glide loads above finish later, so a tap is accepted as
        // soon as this returns.
        isAnimating = false;
    }


    /**
     * Releases GIF preview resources
     */
    private void releaseGif(GifImageView view) {
        // Rewinds the drawable before detaching it, so the next playback starts from the first
        // frame.
        if (gifDrawable != null) {
            gifDrawable.reset();
        }

        view.setImageDrawable(null);
    }

    /**
     * Loads color palette for the secondary PNG
     */
    public void loadSecondaryPreview() {

        // Loads the secondary PNG only to take the second palette; it goes into the view opposite
        // to loadPreview's target for the same viewMode.
        if (pngBytes != null) {

            if (viewMode == 1) {

                Glide.with(this).asBitmap().load(pngBytes).apply(glideOptions).transition(BitmapTransitionOptions.withCrossFade(crossFadeDuration)).listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource source, boolean isFirstResource) {
                        // Extracts palette colors from the loaded image
                        final android.support.v7.graphics.Palette swatches = android.support.v7.graphics.Palette.from(resource).clearFilters().generate();

                        int vibrantColor = android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.defaultPalette);
                        palette2Vibrant = swatches.getVibrantColor(vibrantColor);
                        palette2DarkVibrant = swatches.getDarkVibrantColor(vibrantColor);
                        palette2LightVibrant = swatches.getLightVibrantColor(vibrantColor);
                        palette2Muted = swatches.getMutedColor(vibrantColor);
                        palette2DarkMuted = swatches.getDarkMutedColor(vibrantColor);
                        palette2LightMuted = swatches.getLightMutedColor(vibrantColor);

                        // Makes setupColorPickers offer the second group of six colors.
                        hasSecondPalette = true;


                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException exc, Object model, Target<Bitmap> target, boolean isFirst) {
                        return false;
                    }
                }).into(gifView);
            } else {

                Glide.with(this).asBitmap().load(pngBytes).apply(glideOptions).transition(BitmapTransitionOptions.withCrossFade(crossFadeDuration)).listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource source, boolean isFirstResource) {
                        // Extracts palette colors from the loaded image
                        final android.support.v7.graphics.Palette swatches = android.support.v7.graphics.Palette.from(resource).clearFilters().generate();

                        int vibrantColor = android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.defaultPalette);
                        palette2Vibrant = swatches.getVibrantColor(vibrantColor);
                        palette2DarkVibrant = swatches.getDarkVibrantColor(vibrantColor);
                        palette2LightVibrant = swatches.getLightVibrantColor(vibrantColor);
                        palette2Muted = swatches.getMutedColor(vibrantColor);
                        palette2DarkMuted = swatches.getDarkMutedColor(vibrantColor);
                        palette2LightMuted = swatches.getLightMutedColor(vibrantColor);

                        hasSecondPalette = true;


                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException exc, Object model, Target<Bitmap> target, boolean isFirst) {
                        return false;
                    }
                }).into(customGifView);
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or the platform throws.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_own_set);

        /** Loads apperance options for the theme's preview GIF */
        glideOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.placeholder2);


        Runtime.getRuntime().gc();
        Glide.get(this).clearMemory();

        /** Sets loader palette colors */

        uploadSucceeded = false;
        hasSecondPalette = false;
        hasFirstPalette = false;
        hasCustomGif = false;
        httpResponseCode = HttpsURLConnection.HTTP_OK;

        // Grey defaults stand in for every palette color until a Glide callback replaces them.
        palette1Vibrant = 0xFFA9B0B3;
        palette1DarkVibrant = 0xFFA9B0B3;
        palette1LightVibrant = 0xFFA9B0B3;
        palette1Muted = 0xFFA9B0B3;
        palette1DarkMuted = 0xFFA9B0B3;
        palette1LightMuted = 0xFFA9B0B3;

        palette2Vibrant = 0xFFA9B0B3;
        palette2DarkVibrant = 0xFFA9B0B3;
        palette2LightVibrant = 0xFFA9B0B3;
        palette2Muted = 0xFFA9B0B3;
        palette2DarkMuted = 0xFFA9B0B3;
        palette2LightMuted = 0xFFA9B0B3;

        selectedColor = 0xFFA9B0B3;

        // Allows disk and network work on the main thread for everything this activity runs there,
        // such as the file reads in onResume.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        themeDb = new AnimationDatabaseHelper(this);

        // The helper is opened and closed here; each later database call uses the same instance
        // and closes it again afterwards.
        themeDb.close();

        /** Gets encryption key, request strings and internal file paths */

        configSource = new AppGuard();
        // Configuration values, including the request strings and the six storage directories, are
        // read once here and reused by every later method.
        encryptionKey = configSource.key;
        keyRequestUrl = configSource.decryptOrFail("") + configSource.decryptOrFail("") + configSource.decryptOrFail("") + configSource.decryptOrFail("");
        keyRequestBody = configSource.decryptOrFail("") + configSource.decryptOrFail("") + configSource.decryptOrFail("");
        basePath = configSource.decryptOrFail("");
        internalPath = configSource.decryptOrFail("") + configSource.decryptOrFail("");
        externalPath = configSource.decryptOrFail("") + configSource.decryptOrFail("");
        cachePath = configSource.decryptOrFail("") + configSource.decryptOrFail("");
        filesPath = configSource.decryptOrFail("") + configSource.decryptOrFail("");
        sdcardPath = configSource.decryptOrFail("") + configSource.decryptOrFail("");

        gifDurationMs = 0;
        isAnimating = false;

        handler = new Handler();
        // viewMode and repeatCount start at 0 and are overwritten in onResume by loadThemeFromDb.
        viewMode = 0;
        repeatCount = 0;

        shareProgressBar = (ProgressBar) findViewById(R.id.ownSet_shareBar);
        prefs = getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        Intent i = getIntent();
        TextView textview = (TextView) findViewById(R.id.tv_header_own);

        themeName = i.getStringExtra("name");
        String themeId = i.getStringExtra("id");
        customGifView = (GifImageView) findViewById(R.id.imgv_ownSet_custom);

        textview.setText(themeName);

        assetSpinner = (Spinner) findViewById(R.id.sp_assets);
        colorSpinner = (Spinner) findViewById(R.id.sp_colors);
        applyColorButton = (Button) findViewById(R.id.btn_color_apply);
        applyColorButton.setText(getResources().getString(R.string.color_apply));
        applyColorButton.setEnabled(false);

        /** Initiates color apply button clicks */
        applyColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 and any index above 8 write the color to all eight keys; index 1 writes
                // the three keys allColor, dateColor and clockColor; indexes 2 to 8 each write one
                // key.
                if (selectedColorIndex == 0) {

                    prefs.edit().putInt("allColor", selectedColor).apply();
                    prefs.edit().putInt("dateColor", selectedColor).apply();
                    prefs.edit().putInt("clockColor", selectedColor).apply();
                    prefs.edit().putInt("myTextColor", selectedColor).apply();
                    prefs.edit().putInt("myBatteryTextColor", selectedColor).apply();
                    prefs.edit().putInt("op_gradient_two_mix", selectedColor).apply();
                    prefs.edit().putInt("edgeColotBir", selectedColor).apply();
                    prefs.edit().putInt("edgeColorIki", selectedColor).apply();

                } else if (selectedColorIndex == 1) {

                    prefs.edit().putInt("allColor", selectedColor).apply();
                    prefs.edit().putInt("dateColor", selectedColor).apply();
                    prefs.edit().putInt("clockColor", selectedColor).apply();
                } else if (selectedColorIndex == 2) {

                    prefs.edit().putInt("dateColor", selectedColor).apply();
                } else if (selectedColorIndex == 3) {

                    prefs.edit().putInt("clockColor", selectedColor).apply();
                } else if (selectedColorIndex == 4) {

                    prefs.edit().putInt("myTextColor", selectedColor).apply();
                } else if (selectedColorIndex == 5) {

                    prefs.edit().putInt("myBatteryTextColor", selectedColor).apply();
                } else if (selectedColorIndex == 6) {

                    prefs.edit().putInt("op_gradient_two_mix", selectedColor).apply();
                } else if (selectedColorIndex == 7) {

                    prefs.edit().putInt("edgeColotBir", selectedColor).apply();
                } else if (selectedColorIndex == 8) {

                    prefs.edit().putInt("edgeColorIki", selectedColor).apply();
                } else {

                    prefs.edit().putInt("allColor", selectedColor).apply();
                    prefs.edit().putInt("dateColor", selectedColor).apply();
                    prefs.edit().putInt("clockColor", selectedColor).apply();
                    prefs.edit().putInt("myTextColor", selectedColor).apply();
                    prefs.edit().putInt("myBatteryTextColor", selectedColor).apply();
                    prefs.edit().putInt("op_gradient_two_mix", selectedColor).apply();
                    prefs.edit().putInt("edgeColotBir", selectedColor).apply();
                    prefs.edit().putInt("edgeColorIki", selectedColor).apply();
                }

                // The button stays disabled until a new item is chosen in either spinner.
                applyColorButton.setText(getResources().getString(R.string.colot_applied));
                applyColorButton.setEnabled(false);
            }
        });

        applyButton = (Button) findViewById(R.id.button_ownSet_Apply);
        deleteButton = (Button) findViewById(R.id.button_delete_own);
        shareButton = (Button) findViewById(R.id.button_share_own);

        /** Initiates show delete dialog functions on delete button click */
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        /** Initiates share theme functions  */
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network state is read again on every tap; if no connectivity manager is
                // returned, activeNetwork keeps the value from an earlier read.
                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager != null) {
                    activeNetwork = connectivityManager.getActiveNetworkInfo();
                }

                if (activeNetwork != null && activeNetwork.isConnected()) {

                    shareButton.setVisibility(View.GONE);
                    shareProgressBar.setVisibility(View.VISIBLE);
                    // A new task is created on every tap because an AsyncTask instance can be
                    // executed only once.
                    keyTask = new RequestKeyTask();
                    keyTask.execute();
                } else {
                    shareButton.setVisibility(View.VISIBLE);
                    shareProgressBar.setVisibility(View.GONE);
                    showShareError(1);
                }
            }
        });

        gifView = (GifImageView) findViewById(R.id.imgv_ownSet);
        playIcon = (ImageView) findViewById(R.id.imgv_ownSet_play);
        loadingBar = (ProgressBar) findViewById(R.id.pg_ownSet);

        loadingBar.setVisibility(View.GONE);
        playIcon.setVisibility(View.GONE);
        gifView.setVisibility(View.VISIBLE);

        themeIdText = themeId;
        // A non-numeric or missing "id" extra makes Integer.valueOf throw here, before the apply
        // and preview setup.
        intentThemeId = Integer.valueOf(themeId);

        // The apply button works only when this theme is not already the selected one.
        if (prefs.getInt("selectedP", 1) != intentThemeId) {
            applyButton.setEnabled(true);
            applyButton.setText(R.string.applyTheme);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putInt("selectedP", intentThemeId).apply();

                    applyButton.setEnabled(false);
                    applyButton.setText(R.string.selected);

                    // Custom GIFs go through the frequency check; other themes record that no
                    // custom GIF is in use and a fixed gifDuration of 8.
                    if (hasCustomGif) {
                        checkGifDuration();
                    } else {
                        AppSettings.customGifSelected = false;
                        AppSettings.gifDuration = 8;
                    }

                }
            });
        } else {
            applyButton.setEnabled(false);
            applyButton.setText(R.string.selected);
        }

        // The built-in theme cannot be deleted or shared, and its GIF is decoded from a drawable
        // rather than from database files.
        if (intentThemeId == 1) {
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            try {
                gifDrawable = new pl.droidsonroids.gif.GifDrawable(getResources(), R.drawable.zoro720);
            } catch (IOException e) {
                Log.d("com.example.studio", e.toString());
            }
        }

        /** Plays GIF preview when image is clicked */
        if (viewMode == 1) {
            customGifView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!isAnimating) {
                        playGifAnimation();
                    }
                }
            });
        } else {
            gifView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!isAnimating) {
                        playGifAnimation();
                    }
                }
            });
        }

        // These instances give onDestroy non-null tasks to cancel even if the user never shares.
        uploadTask = new UploadThemeTask();
        keyTask = new RequestKeyTask();

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes pending playback, cache-clearing and color-picker callbacks so none run after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        gifView.removeCallbacks(null);
        customGifView.removeCallbacks(null);

        // cancel(true) can interrupt a running request, and a cancelled task does not run
        // onPostExecute, so no toast or database update follows.
        if (keyTask != null) {
            keyTask.cancel(true);
        }

        if (uploadTask != null) {
            uploadTask.cancel(true);
        }

        Glide.get(this).clearMemory();
        Runtime.getRuntime().gc();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pending callbacks are dropped here; onResume posts the color-picker setup again and
        // loadPreview resets the playback state.
        handler.removeCallbacksAndMessages(null);
        gifView.removeCallbacks(null);
        customGifView.removeCallbacks(null);
        colorSpinner.removeCallbacks(null);


        Glide.with(this).clear(gifView);
        Glide.with(this).clear(customGifView);
        // Paused requests are resumed in onResume before the preview is loaded again.
        Glide.with(this).pauseRequests();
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

        // The database row, file checks and byte arrays are refreshed on every resume, before
        // loadPreview draws from them.
        loadThemeFromDb();
        loadPreview();

        // One second gives the Glide palette callbacks time to run before the pickers read the
        // palette flags.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupColorPickers();
            }
        }, 1000);
    }

    /**
     * First step of sharing: gets the key on a background thread and, on HTTP 200, starts
     * UploadThemeTask from the main thread.
     */
    class RequestKeyTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            shareError = null;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // fetchShareKey catches its own exceptions and records them in shareError, so
                // failures show up through that field.
                shareKey = fetchShareKey();
            } catch (Exception e) {
                Log.d("com.example.studio", e.toString());
                shareError = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (shareError == null) {

                // httpResponseCode starts as HTTP_OK in onCreate; a request that fails before any
                // response is caught through shareError above instead.
                if (httpResponseCode == HttpsURLConnection.HTTP_OK) {
                    uploadTask = new UploadThemeTask();
                    uploadTask.execute();

                } else if (httpResponseCode == HttpsURLConnection.HTTP_BAD_REQUEST) {

                    // HTTP 400 and other statuses each restore the share button and show their own
                    // message through showShareError.
                    uploadSucceeded = false;
                    shareProgressBar.setVisibility(View.GONE);
                    shareButton.setVisibility(View.VISIBLE);
                    showShareError(2);

                } else {

                    uploadSucceeded = false;
                    shareProgressBar.setVisibility(View.GONE);
                    shareButton.setVisibility(View.VISIBLE);
                    showShareError(3);
                }

            } else {
                shareProgressBar.setVisibility(View.GONE);
                shareButton.setVisibility(View.VISIBLE);
                ToastHelper.error(ownSet.this, getResources().getString(R.string.createtheme_random_err)).show();
            }

        }

    }

    /**
     * Second step of sharing: uploads the secondary PNG and, on success, marks the theme as shared
     * in the database.
     */
    class UploadThemeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            uploadError = null;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Any exception from uploadTheme that it does not catch itself is recorded in
                // uploadError here.
                uploadTheme();
            } catch (Exception e) {
                Log.d("com.example.studio", e.toString());
                uploadError = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (uploadError == null) {

                if (uploadSucceeded) {
                    shareButton.setText(getResources().getString(R.string.shared));
                    shareButton.setEnabled(false);
                    // Storing the shared flag makes the next loadThemeFromDb show the shared label
                    // and keep the button disabled.
                    themeDb.updateProductShared(String.valueOf(themeId), 1);
                    themeDb.close();

                    ToastHelper.success(ownSet.this, getResources().getString(R.string.share_completed)).show();
                } else {
                    ToastHelper.error(ownSet.this, getResources().getString(R.string.createtheme_random_err)).show();
                }
            } else {
                ToastHelper.error(ownSet.this, getResources().getString(R.string.createtheme_random_err)).show();
            }

            // The progress bar is hidden and the button shown whatever the outcome; after success
            // the button stays disabled with the shared label.
            shareProgressBar.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
        }

    }

}
