/*
 * Runs the main screen: it previews the chosen animated theme with clock, date and custom text,
 * exposes switches that start or stop BgService and choose between an always-on mode and a daily
 * time window, and opens the other screens. onCreate gets a key, salt and directory paths from
 * AppGuard, then starts a license check whose callback stores an encrypted verdict in the shared
 * preferences file. onResume either seeds every default on first run or reads that verdict,
 * formats the preview and loads the theme. Theme loading runs from loadThemeFromDb through
 * validateThemeFiles, then readDecryptedFile or readFile, then GifDrawable or Glide; viewSlot
 * decides which of the two stacked image views plays the animation. Permission state is mirrored
 * into the p_1 to p_4 preference flags, and checkPermissionsAndStart and the service switch
 * listener turn those flags into the isStarted preference and the running service.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.AppSettings;
import com.lorveza.animated.alwaysondisplay.PermissionActivity;
import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.addons.LocaleHelper;
import com.lorveza.animated.alwaysondisplay.addons.ToastHelper;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.adapter.AppGuard;
import com.lorveza.animated.alwaysondisplay.services.BgService;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends PermissionActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Cross-fade length in milliseconds, passed to every Glide load in loadStaticImage and
     * loadPngOverlay.
     */
    private static int transitionDuration = 500;

    /**
     * Raw bytes of the theme animation, filled by loadThemeFromDb either decrypted or read plain,
     * depending on where the theme lives. It stays null when the file is missing or cannot be
     * decrypted, and then loadGifFromBytes leaves gifDrawable as it was.
     */
    public byte[] gifBytes = null;
    /**
     * Database id of the chosen theme row, read from the "selectedP" preference. The value 1 is
     * the built-in theme: validateThemeFiles skips it and its animation and still image come from
     * app resources instead of files.
     */
    public int selectedMode;
    //Logic
    protected String emptyText;
    /**
     * Column 3 of the theme row. The value 1 means a theme stored as one png and gif pair under
     * baseDir and named by themeId; any other value takes its file layout from storageType and
     * storageSubType.
     */
    protected int themeType;
    protected TextView versionText;
    /**
     * Day numbers, 1 or 2, that isInActiveHours puts in front of the start time, end time and
     * current time so that a window crossing midnight still compares in order.
     */
    protected int startDay;
    protected int windowEndDay;
    protected int themeId;
    /**
     * Raw key taken from AppGuard. encrypt, decrypt and decryptAes each build an "AES" cipher from
     * it with the provider's default transformation, so all three must use the same key for stored
     * values to round-trip.
     */
    private byte[] aesKey;
    protected boolean inActiveHours;
    /**
     * Still image shown while no animation plays; loadStaticImage displays it only when repeatFlag
     * is 0.
     */
    private byte[] pngBytes = null;
    /**
     * Overlay image for layered themes, drawn by loadPngOverlay into whichever preview view does
     * not hold the animation.
     */
    protected byte[] overlayBytes;
    private byte[] salt;
    /**
     * gifPreview and pngPreview are two stacked views. When viewSlot is 1 the animation and still
     * go into pngPreview and the overlay into gifPreview; any other value swaps them.
     */
    private GifImageView gifPreview;
    private GifImageView pngPreview;
    private LinearLayout timeSettingsLayout;
    private LinearLayout themeLayout;
    private TextView clockPreview;
    private TextView datePreview;
    private TextView timeText;
    private TextView themeLabel;
    private TextView textPreview;
    private TextView themeNameText;
    public Switch serviceSwitch;
    private Switch alwaysSwitch;
    /**
     * Supplies the decoded strings for keys and paths, the raw AES key, and the installer,
     * signature and debuggable checks used by checkPermissions.
     */
    private AppGuard configProvider;
    /**
     * Helper for the theme and font tables. It is closed after each use and replaced in
     * loadTypeface, so every method that queries it relies on the helper reopening on demand.
     */
    private AnimationDatabaseHelper dbHelper;
    /**
     * Carries the delayed end-of-animation callbacks and the delayed Glide memory clear. onPause
     * and onDestroy empty it so none of these run against a paused or destroyed screen.
     */
    private Handler animHandler;
    /**
     * Carries the unlicensed-dialog runnable posted from onResume; it is emptied together with
     * animHandler.
     */
    private Handler uiHandler;
    protected String deviceId;
    protected String licenseResponse;
    private String publicKey;
    /**
     * Set true by every LicenseCallback verdict; the persisted copy is the "didCheck" preference,
     * which onResume reads instead of this field.
     */
    boolean licenseChecked;
    /**
     * Kept so onDestroy can call licenseChecker.onDestroy and end the check's connection.
     */
    private LicenseChecker licenseChecker;
    protected com.google.android.vending.licensing.LicenseCheckerCallback licenseCallback;
    private pl.droidsonroids.gif.GifDrawable gifDrawable;
    //Time Settings
    private boolean use24h;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    /**
     * Length in milliseconds of one loop of gifDrawable; playAnimation waits this long before it
     * swaps back to the still image.
     */
    public int animDuration = 0;
    //Preview Positioning
    private float clockWidth;
    private float clockHeight;
    private float clockTextSize;
    private float dateWidth;
    private float dateHeight;
    private float dateTextSize;

    /**
     * Guard for the preview click listeners: playAnimation sets it true, and it goes false only in
     * loadStaticImage, in the repeat branch of the end callback, or in onPause, so taps during
     * playback are ignored.
     */
    private boolean animating = false;
    protected RelativeLayout mainLayout;
    public Typeface typeface;

    private Paint clockPaint;
    private Paint datePaint;
    private Rect clockBounds;
    private Rect dateBounds;



    /**
     * Parsed by isInActiveHours from day-prefixed strings; they hold no real calendar date, only
     * day 1 or 2 plus a clock time.
     */
    private Date windowEnd;
    private Date windowStart;
    private Date currentTime;

    /**
     * Zero-padded pieces of the active window that onResume joins into timeText, for example "08",
     * "00", "23", "00" giving "08:00 - 23:00".
     */
    public String startHourText;
    public String startMinuteText;
    public String endHourText;
    public String endMinuteText;
    /**
     * Paths rebuilt by validateThemeFiles and again by loadThemeFromDb from the theme ids and the
     * directory strings set in onCreate.
     */
    protected String gifPath;
    protected String pngPath;
    protected String baseDir;
    protected String pngDirA;
    public RequestOptions glideOptions;
    protected String pngDirB;
    protected String pngDirC;
    protected String pngDirD;

    /**
     * fileId, layerId and selectedId come from columns 7, 6 and 0 of the theme row; fileId names
     * the png and gif pair, layerId names the overlay, and selectedId is the row that
     * onThemeLoadError deletes.
     */
    protected int fileId;
    protected int layerId;
    protected int selectedId;

    /**
     * viewSlot (column 9) picks which view holds the animation; repeatFlag (column 10) set to
     * anything but 0 makes the animation vanish after one loop instead of returning to the still
     * image.
     */
    protected int viewSlot;
    protected int repeatFlag;

    protected String overlayPath;
    protected String fontDir;

    public boolean permissionDenied;
    protected String customDir;
    /**
     * storageType chooses the directory set: 0 uses directory A with overlay D, 1 uses A with B or
     * C, 2 uses the custom directory with B or C, and any other value uses the custom directory
     * with no overlay.
     */
    protected int storageType;

    /**
     * storageSubType 1 selects overlay directory B; any other value selects C. It is only read
     * when storageType is 1 or 2.
     */
    protected int storageSubType;
    /**
     * An AsyncTask can execute only once, so onResume creates a new task before each execute. The
     * instance created in onCreate is never executed but gives onDestroy's cancel a target.
     */
    private ClearCacheTask clearCacheTask;
    protected int currentDay;
    protected boolean isAlways;
    /**
     * Null until onCreate assigns it; attachBaseContext runs before that and so cannot use it.
     */
    private SharedPreferences prefs2 = null;

    /**
     * Turns the app off and blocks the screen: isStarted is cleared, the service switch is
     * unchecked and disabled, and BgService is stopped before the dialog even appears.
     * restrictionType 1 to 3 picks a matching message and any other value the fourth. The dialog
     * cannot be cancelled, so its OK button is the only way out, and it leaves the app.
     */
    private void showRestrictionDialog(int restrictionType, String title) {
        final AlertDialog.Builder LicenseDialog = new AlertDialog.Builder(MainActivity.this);
        LicenseDialog.setTitle(getResources().getString(R.string.s123title));


        if (restrictionType == 1) {
            LicenseDialog.setMessage(getResources().getString(R.string.s123Msg1));
        } else if (restrictionType == 2) {
            LicenseDialog.setMessage(getResources().getString(R.string.s123Msg2));
        } else if (restrictionType == 3) {
            LicenseDialog.setMessage(getResources().getString(R.string.s123Msg3));
        } else {
            LicenseDialog.setMessage(getResources().getString(R.string.s123Msg4));
        }
        LicenseDialog.setCancelable(false);
        // These state changes happen before the dialog is built, so the service is already off
        // even if the user never taps OK.
        prefs2.edit().putBoolean("isStarted", false).apply();
        serviceSwitch.setChecked(false);
        serviceSwitch.setEnabled(false);
        stopService(new Intent(getApplication(), BgService.class));

        LicenseDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


                // Opens this package's store listing, then finishes the activity and ends the
                // whole process with System.exit.
                final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                        "http://market.android.com/details?id=" + getPackageName()));
                startActivity(intent);
                dialog.cancel();
                MainActivity.this.finish();
                System.exit(0);
            }
        });

        AlertDialog alert = LicenseDialog.create();
        if (!alert.isShowing()) {
            alert.show();
        }

    }

    /**
     * Rewinds the shared gifDrawable to its first frame, then detaches the drawable from the view
     * so the view stops drawing it. Any other view holding the same drawable also sees the rewind.
     */
    private void releaseGif(GifImageView view) {
        if (gifDrawable != null) {
            gifDrawable.reset();
        }
        view.setImageDrawable(null);
    }


    /**
     * Matches the fully qualified class name against the running services reported by
     * ActivityManager and returns true on the first match. It returns false if the system service
     * is unavailable. Callers use it so startService is called only when BgService is not already
     * listed.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName()))
                    return true;
            }
            return false;
        } else return false;

    }

    /**
     * Decrypts with the provider's default "AES" transformation. A key that is not 16, 24 or 32
     * bytes raises InvalidKeyException, and a wrong key or a damaged file usually raises
     * BadPaddingException; readDecryptedFile catches all of these and returns null.
     */
    private static byte[] decryptAes(byte[] aesKey, byte[] ciphertext) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Key key = new SecretKeySpec(aesKey, "AES");
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(ciphertext);
    }

    /**
     * Launches this package's launcher intent with FLAG_ACTIVITY_CLEAR_TOP after a new language
     * has been stored, so the screen is rebuilt and attachBaseContext runs again. If the package
     * has no launch intent, nothing happens.
     */
    private void restartApp() {
        Intent mStartActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (mStartActivity != null) {
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);

        }
    }

    /**
     * Queries installer source, debuggable flag and signature from AppGuard up front, then shows
     * at most one dialog in this priority: not from the store (type 1), debuggable (type 3), bad
     * signature (type 4). It is called last in onResume, so its dialog and service shutdown
     * override the switch state set earlier.
     */
    private void checkPermissions() {
        final boolean playStoreSource = configProvider.isInstalledFromPlayStore(MainActivity.this);
        final boolean signVerified = configProvider.verifySignature(MainActivity.this);
        final boolean debuggable = configProvider.isDebuggable(MainActivity.this);

        if (!playStoreSource) {
            showRestrictionDialog(1, "yeri");
        } else if (debuggable) {
            showRestrictionDialog(3, "ici");
        } else if (!signVerified) {
            showRestrictionDialog(4, "anah");
        }

    }

    /**
     * The secure setting is a colon-separated list of flattened component names, for example
     * "a.b/.Svc:c.d/.Other". The loop returns true on the first entry whose package equals ours.
     * Unparsable entries are skipped, and an empty or missing setting gives false.
     */
    private boolean isNotificationListenerEnabled() {
        boolean enabled = false;
        String packageName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(packageName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return enabled;
    }

    /**
     * Each directory is made with mkdir, which creates only the last path segment, and its result
     * is not checked. baseDir is created first. onResume calls this only when the service switch
     * is on.
     */
    private void createDirectories() {

        //Create base directory
        File dir = new File(baseDir);
        if (!dir.exists()) {
            dir.mkdir();
        }

        //Create directory A
        File pDirA = new File(pngDirA);
        if (!pDirA.exists()) {
            pDirA.mkdir();
        }

        //Create directory B
        File pDirB = new File(pngDirB);
        if (!pDirB.exists()) {
            pDirB.mkdir();
        }

        //Create directory C
        File pDirC = new File(pngDirC);
        if (!pDirC.exists()) {
            pDirC.mkdir();
        }

        //Create directory D
        File pDirD = new File(pngDirD);
        if (!pDirD.exists()) {
            pDirD.mkdir();
        }

        //Create font directory
        File fDir = new File(fontDir);
        if (!fDir.exists()) {
            fDir.mkdir();
        }

        File custDir = new File(customDir);
        if (!custDir.exists()) {
            custDir.mkdir();
        }

    }

    //Clear the preview views and free Glide memory after a short delay
    private void clearImageCache() {
        // Clears both preview targets at once. The memory cache is cleared a second later through
        // animHandler, which keeps clearMemory on the main thread as Glide requires; onPause or
        // onDestroy drop it if still pending.
        com.bumptech.glide.Glide.with(MainActivity.this).clear(pngPreview);
        com.bumptech.glide.Glide.with(MainActivity.this).clear(gifPreview);
        animHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                com.bumptech.glide.Glide.get(MainActivity.this.getApplication()).clearMemory();
                Runtime.getRuntime().gc();
            }
        }, 1000);
    }

    /**
     * Copies isStarted (default true) and isAlways into the switches and hides the time window row
     * in always mode. On the first onResume the switch listeners are not yet attached, so these
     * setChecked calls trigger nothing. On later resumes the listeners from the earlier pass do
     * run when a value changes.
     */
    private void updateSwitches() {
        serviceSwitch.setChecked(prefs2.getBoolean("isStarted", true));
        alwaysSwitch.setChecked(prefs2.getBoolean("isAlways", false));
        if (alwaysSwitch.isChecked()) {
            timeSettingsLayout.setVisibility(View.GONE);
        } else {
            timeSettingsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initLicenseCheck() {
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        licenseCallback = new LicenseCallback();
        licenseChecker = new LicenseChecker(this,
                new ServerManagedPolicy(MainActivity.this,
                        new com.google.android.vending.licensing.AESObfuscator(salt, getPackageName(), deviceId)), publicKey);
        licenseChecker.checkAccess(licenseCallback);
    }

    /**
     * Turns each license verdict into the "didCheck" flag plus an encrypted marker string under
     * "mas". onResume decrypts the marker and shows the unlicensed dialog for any marker other
     * than allowMe, retryMe or firstControl. Nothing is written once the activity is finishing.
     */
    private class LicenseCallback implements com.google.android.vending.licensing.LicenseCheckerCallback {
        @Override
        public void allow(int reason) {
            if (!isFinishing()) {
                licenseChecked = true;
                prefs2.edit().putBoolean("didCheck", true).apply();
                try {
                    // If encryption throws, the failure is only logged and the earlier "mas" value
                    // stays in place.
                    prefs2.edit().putString("mas", encrypt("allowMe")).apply();
                } catch (Exception e) {
                    Log.d("com.example.aod", e.toString());
                }
            }
        }

        @Override
        public void dontAllow(int reason) {
            // A retry result stores retryMe and leaves the service alone. Any other refusal stores
            // notLicense and clears isStarted, but does not stop a running service here; the
            // dialog and the stop happen on the next onResume.
            if (!isFinishing()) {
                //291: retry later
                if (reason == 291) {
                    licenseChecked = true;
                    prefs2.edit().putBoolean("didCheck", true).apply();
                    try {
                        prefs2.edit().putString("mas", encrypt("retryMe")).apply();
                    } catch (Exception e) {
                        Log.d("com.example.aod", e.toString());
                    }
                } else {
                    licenseChecked = true;
                    prefs2.edit().putBoolean("didCheck", true).apply();
                    try {
                        prefs2.edit().putString("mas", encrypt("notLicense")).apply();
                    } catch (Exception e) {
                        Log.d("com.example.aod", e.toString());
                    }
                    prefs2.edit().putBoolean("isStarted", false).apply();
                }
            }
        }

        /**
         * Leaves the stored verdict untouched, so whatever marker was saved before keeps deciding
         * onResume's behaviour.
         */
        @Override
        public void applicationError(int i) {

        }
    }

    //Show Unlicensed APK Dialog
    private void showUnlicensedDialog() {
        // Non-cancellable notice whose only button opens the store listing and exits the process.
        // The caller on the uiHandler disables the switch and stops the service, because this
        // method does not.
        final AlertDialog.Builder serviceDialog = new AlertDialog.Builder(MainActivity.this);
        serviceDialog.setTitle(getResources().getString(R.string.nolvltitle));

        serviceDialog.setMessage(getResources().getString(R.string.nolvlsummary));
        serviceDialog.setCancelable(false);

        serviceDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
                        "http://market.android.com/details?id=" + getPackageName()));
                startActivity(intent);
                dialog.cancel();
                MainActivity.this.finish();
                System.exit(0);
            }
        });

        AlertDialog alert = serviceDialog.create();
        if (!alert.isShowing()) {
            alert.show();
        }

    }


    //Load Theme Font
    public void loadTypeface() {

        // A database font is used only when isCustomFont is set and customFontId is not "0". Its
        // file name is columns 1 and 2 of the last matching row joined together, for example
        // "myfont" and ".ttf" giving fontDir/myfont.ttf. A missing row or file falls back to the
        // bundled default asset, which is also written back to myFont.
        if (prefs2.getBoolean("isCustomFont", false) && !prefs2.getString("customFontId", "0").equals("0")) {

            // Replaces the field with a fresh helper; it is closed at the end of this branch.
            dbHelper = new AnimationDatabaseHelper(this);

            Cursor productCursor = dbHelper.getFontById(prefs2.getString("customFontId", "0"));
            String fileName = "";
            int productCount = productCursor.getCount();
            if (productCount > 0) {

                // Only the last row survives the loop, so with duplicate rows the last one decides
                // the file name.
                while (productCursor.moveToNext()) {
                    fileName = "" + productCursor.getString(1) + productCursor.getString(2);
                }

                if (new File(fontDir + "/" + fileName).exists()) {
                    typeface = Typeface.createFromFile(fontDir + "/" + fileName);
                } else {
                    // Writing the default back keeps myFont in step with the font actually
                    // applied, so later reads of myFont name the bundled asset.
                    prefs2.edit().putString("myFont", "fonts/01. I am not .ttf").apply();
                    typeface = Typeface.createFromAsset(getAssets(), prefs2.getString("myFont", "fonts/01. I am not .ttf"));
                }


            } else {
                prefs2.edit().putString("myFont", "fonts/01. I am not .ttf").apply();
                typeface = Typeface.createFromAsset(getAssets(), prefs2.getString("myFont", "fonts/01. I am not .ttf"));
            }
            productCursor.close();
            dbHelper.close();

        } else {
            // "0" only appears if something stored it explicitly, because the read default is the
            // asset path itself; that case resets myFont to the default too.
            if (!prefs2.getString("myFont", "fonts/01. I am not .ttf").equals("0")) {
                typeface = Typeface.createFromAsset(getAssets(), prefs2.getString("myFont", "fonts/01. I am not .ttf"));

            } else {
                prefs2.edit().putString("myFont", "fonts/01. I am not .ttf").apply();
                typeface = Typeface.createFromAsset(getAssets(), prefs2.getString("myFont", "fonts/01. I am not .ttf"));
            }
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
    }

    //Read Encrypted Files
    public byte[] readDecryptedFile(String path) {
        // Reads the whole file into a buffer sized from its length, looping because one read may
        // return fewer bytes, then decrypts it with aesKey. A missing file, an I/O error or any
        // cipher error gives null. If the file shrinks during the read, the unfilled tail stays
        // zero and goes to the cipher as it is.
        byte[] fileBytes = null;
        File f = new File(path);
        if (f.exists()) {
            byte[] b = new byte[(int) (f.length())];
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(f));
                int bytesRead = 0;
                while (bytesRead < b.length) {
                    int read = bis.read(b, bytesRead, b.length - bytesRead);
                    if (read == -1) break;
                    bytesRead += read;
                }
                bis.close();
                fileBytes = decryptAes(aesKey, b);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileBytes;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before any resource is loaded, so layout strings use the saved
        // language; "en" is the fallback passed to LocaleHelper.
        super.attachBaseContext(LocaleHelper.wrapWithSavedLanguage(newBase, "en"));
    }

    //Enable Options When Service Started
    public void enableControls() {
        // Restores the theme row to its enabled state and active colours; disableControls is the
        // inverse and uses one translucent grey for both texts.
        themeLayout.setEnabled(true);
        themeNameText.setEnabled(true);
        themeLabel.setEnabled(true);

        themeLabel.setTextColor(Color.parseColor("#C02942"));
        themeNameText.setTextColor(Color.parseColor("#53777A"));

    }

    //Check Permissions When The Service Started
    public void checkPermissionsAndStart(int requestPoint) {
        // On API 23 and above, a missing overlay, write-settings or storage permission stops
        // everything through stopAndDisableService and returns. Otherwise the service starts only
        // if the stored flags agree: p_1 and p_2 plus p_4 when "notify" is on, or p_1, p_2 and p_3
        // when it is off. Below API 23 only the music-listener check and the SMS request run. The
        // requestPoint argument does not change the path taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                stopAndDisableService();
                return;
            }
            if (!Settings.System.canWrite(this)) {
                stopAndDisableService();
                return;
            }
            // Storage permission is mirrored into p_3 here, so the later flag test reflects the
            // live grant rather than an older value.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                prefs2.edit().putBoolean("p_3", false).apply();
                stopAndDisableService();
                return;
            }
            prefs2.edit().putBoolean("p_3", true).apply();
            // With notifications on, all four permissions must be granted; p_4 records the result,
            // and a single missing one stops the service.
            if (prefs2.getBoolean("notify", false)) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                        android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED ||
                        android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                    prefs2.edit().putBoolean("p_4", false).apply();
                    stopAndDisableService();
                    return;
                }
                prefs2.edit().putBoolean("p_4", true).apply();
            }
            if (prefs2.getBoolean("notify", false)) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
                        ) {
                    // Trace: notify on, overlay and write-settings granted earlier through
                    // onActivityResult (p_1 and p_2 true), and p_4 just set true, gives a checked
                    // switch, isStarted true and BgService started if it is not listed.
                    if (prefs2.getBoolean("p_1", false) && prefs2.getBoolean("p_2", false)
                            && prefs2.getBoolean("p_4", false)) {
                        serviceSwitch.setChecked(true);
                        serviceSwitch.setText(R.string.open);
                        prefs2.edit().putBoolean("isStarted", true).apply();
                        if (!isServiceRunning(BgService.class)) {
                            startService(new Intent(getApplication(), BgService.class));
                        }
                        enableControls();
                    } else {

                        // Live permissions are fine but a stored flag is still false, for example
                        // p_1 because the overlay result never came back through onActivityResult,
                        // so the service is kept off.
                        serviceSwitch.setChecked(false);
                        serviceSwitch.setText(R.string.closed);
                        prefs2.edit().putBoolean("isStarted", false).apply();
                        stopService(new Intent(getApplication(), BgService.class));
                        disableControls();
                    }
                } else {
                    // Marks the denial, turns everything off and asks for all four permissions at
                    // once with request code 11; the text resource explains why.
                    permissionDenied = true;
                    serviceSwitch.setChecked(false);
                    serviceSwitch.setText(R.string.closed);
                    prefs2.edit().putBoolean("isStarted", false).apply();
                    stopService(new Intent(getApplication(), BgService.class));
                    disableControls();
                    prefs2.edit().putBoolean("p_4", false).apply();
                    requestAppPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_SMS,
                            Manifest.permission.READ_CALL_LOG},
                            R.string.msgPermissions, 11);
                }
            } else {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = true;
                    serviceSwitch.setChecked(false);
                    serviceSwitch.setText(R.string.closed);
                    prefs2.edit().putBoolean("isStarted", false).apply();
                    stopService(new Intent(getApplication(), BgService.class));
                    disableControls();
                    prefs2.edit().putBoolean("p_3", false).apply();
                    // Without notifications only storage is requested, with request code 10, which
                    // requestSmsPermission also uses.
                    requestAppPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.msgPermissions, 10);

                } else {
                    if (!prefs2.getBoolean("p_1", false) || !prefs2.getBoolean("p_2", false) ||
                            !prefs2.getBoolean("p_3", false)) {
                        serviceSwitch.setChecked(false);
                        serviceSwitch.setText(R.string.closed);
                        prefs2.edit().putBoolean("isStarted", false).apply();
                        stopService(new Intent(getApplication(), BgService.class));
                        disableControls();
                    } else {
                        serviceSwitch.setChecked(true);
                        serviceSwitch.setText(R.string.open);
                        prefs2.edit().putBoolean("isStarted", true).apply();
                        if (!isServiceRunning(BgService.class)) {
                            startService(new Intent(getApplication(), BgService.class));
                        }
                        enableControls();
                    }
                }
            }
        }
        // If listener access was revoked, the option's flag is cleared and the service stopped, so
        // the user must grant access again through the switch path, which opens the listener
        // settings.
        if (prefs2.getBoolean("musicplayerPer", false)) {
            if (!isNotificationListenerEnabled()) {
                prefs2.edit().putBoolean("musicplayerPer", false).apply();
                stopAndDisableService();
            }
        }

        // Runs on every path that does not return early, including after the service was stopped.
        requestSmsPermission();

    }

    //Read Not Encrypted Files
    public byte[] readFile(String path) {

        // Same read loop as readDecryptedFile but returns the bytes as they are; null when the
        // file is missing or any read fails.
        File f = new File(path);
        if (f.exists()) {
            byte[] bFile = new byte[(int) f.length()];
            try {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
                int bytesRead = 0;
                while (bytesRead < bFile.length) {
                    int read = bis.read(bFile, bytesRead, bFile.length - bytesRead);
                    if (read == -1) break;
                    bytesRead += read;
                }
                bis.close();
                return bFile;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    //Encrypts Data Back Requested
    public String encrypt(String value) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Encodes the value in Base64, encrypts those Base64 bytes, then Base64-encodes the
        // ciphertext; decrypt undoes the three steps in reverse. NO_CLOSE only affects Base64
        // streams, so here the output has the DEFAULT form with line breaks and a trailing
        // newline, which decoding ignores. Example: "allowMe" first becomes "YWxsb3dNZQ==" plus a
        // newline before encryption.
        String clearString = android.util.Base64.encodeToString(value.getBytes(), android.util.Base64.NO_CLOSE);
        Key key = new SecretKeySpec(aesKey, "AES");
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encVal = c.doFinal(clearString.getBytes());
        return android.util.Base64.encodeToString(encVal, android.util.Base64.NO_CLOSE);
    }

    //Disable Options When Service Stopped
    public void disableControls() {
        // Greys out and disables the theme row so a theme cannot be chosen while the service is
        // off.
        themeLayout.setEnabled(false);
        themeNameText.setEnabled(false);
        themeLabel.setEnabled(false);

        themeLabel.setTextColor(Color.parseColor("#7052454E"));
        themeNameText.setTextColor(Color.parseColor("#7052454E"));

    }

    /**
     * Reverses encrypt: Base64-decode, decrypt, then Base64-decode again into a string. A value
     * not produced with the same key throws, and onResume's catch then skips the license dialog.
     */
    public String decrypt(String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key key = new SecretKeySpec(aesKey, "AES");
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] decodedValue = android.util.Base64.decode(encrypted.getBytes(), android.util.Base64.NO_CLOSE);
        byte[] decVal = c.doFinal(decodedValue);
        String decryptedValue = new String(decVal);
        return new String(android.util.Base64.decode(decryptedValue, android.util.Base64.NO_CLOSE));
    }

    //Stops And Disables Service
    public void stopAndDisableService() {
        // Unlike the other stop paths it leaves the switch text alone. If the switch was checked
        // and its listener is attached, setChecked(false) runs the listener's off branch, which
        // sets the "closed" text and repeats the stop.
        prefs2.edit().putBoolean("isStarted", false).apply();
        serviceSwitch.setChecked(false);
        stopService(new Intent(getApplication(), BgService.class));
        disableControls();
    }

    //Change Date Sizes
    public void adjustDateTextSize() {
        // The 100 ms delay lets layout finish so the view has real width and height. Text that
        // does not fit has its size lowered by one unit per pass until its bounds fit, for example
        // bounds 320 wide in a 300-wide view shrink step by step until 300 or less. Empty text
        // gives zero bounds and fits at once.
        int delay = 100; // 100 ms
        datePreview.postDelayed(new Runnable() {

            @Override
            public void run() {
                dateWidth = datePreview.getWidth();
                dateHeight = datePreview.getHeight();
                dateTextSize = datePreview.getTextSize();
                datePaint = datePreview.getPaint();
                dateBounds = new Rect();
                String datetext = String.valueOf(datePreview.getText());
                datePaint.getTextBounds(datetext, 0, datetext.length(), dateBounds);
                if (dateBounds.height() <= dateHeight && dateBounds.width() <= dateWidth) {
                    //do nothing

                } else {
                    while (!(dateBounds.height() <= dateHeight && dateBounds.width() <= dateWidth)) {
                        dateTextSize = dateTextSize - 1;
                        datePreview.setTextSize(dateTextSize);
                        datePaint = datePreview.getPaint();
                        dateBounds = new Rect();
                        datePaint.getTextBounds(datetext, 0, datetext.length(), dateBounds);
                    }
                }
                // The clock pass is chained from the date pass, so it starts about 100 ms after
                // the date pass ends, and only once the date already fits.
                adjustClockTextSize();

            }
        }, delay);
    }

    public void adjustClockTextSize() {
        int delay = 100; // 100 ms
        // Same shrink-to-fit loop as the date, measuring the clock string with the view's current
        // paint after each size change.
        clockPreview.postDelayed(new Runnable() {

            @Override
            public void run() {
                clockWidth = clockPreview.getWidth();
                clockHeight = clockPreview.getHeight();
                clockTextSize = clockPreview.getTextSize();
                clockPaint = clockPreview.getPaint();
                clockBounds = new Rect();
                String clockText = String.valueOf(clockPreview.getText());
                clockPaint.getTextBounds(clockText, 0, clockText.length(), clockBounds);
                if (clockBounds.height() <= clockHeight && clockBounds.width() <= clockWidth) {

                    return;

                } else {
                    while (!(clockBounds.height() <= clockHeight && clockBounds.width() <= clockWidth)) {
                        clockTextSize = clockTextSize - 1;
                        clockPreview.setTextSize(clockTextSize);
                        clockPaint = clockPreview.getPaint();
                        clockBounds = new Rect();
                        clockPaint.getTextBounds(clockText, 0, clockText.length(), clockBounds);
                    }
                }

            }
        }, delay);
    }

    //Save Ratios For Theme Settings
    public void saveScreenRatios() {

        // getRealSize includes the system bars. Trace for a 1080 by 2340 screen: the front width
        // ratio is 1080/2340*100, about 46.15, and its margin (100-46.15)/2 is about 26.92.
        // Because the height exceeds 2160 the back ratio is also about 46.15, with margin about
        // 26.92. A 1080 by 1920 screen keeps the fixed 40 back ratio, giving a back margin of 30,
        // and a front ratio of 56.25 with margin 21.875.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        float screenWidth = (float) size.x;
        float screenHeight = (float) size.y;

        //Ratio Front GIF Width
        float ratioWidthFront = (screenWidth / screenHeight) * 100.0f;
        //Ratio Front GIF Height
        float ratioHeightFront = (100.0f - ratioWidthFront) / 2.0f;
        //Ratio Front Background GIF Width
        float ratioWidthBack = 40.0f;
        if (screenHeight > 2160) {
            ratioWidthBack = (((float) 1080 / screenHeight) * 100.0f);
        }
        //Ratio Front Background GIF Height
        float ratioHeightBack = (100.0f - ratioWidthBack) / 2.0f;

        prefs2.edit().putFloat("gfRatio", ratioWidthFront).apply();
        prefs2.edit().putFloat("rfRatio", ratioHeightFront).apply();
        prefs2.edit().putFloat("gbRatio", ratioWidthBack).apply();
        prefs2.edit().putFloat("rbRatio", ratioHeightBack).apply();


    }

    //Go About Activity
    public void goAbout(View view) {
        // Opens the About screen; it is set as a click handler by its View parameter.
        final Intent intent = new Intent(this, About.class);
        startActivity(intent);
    }

    //Create Theme
    public void goCreate(View view) {
        // Clears the shared selection state in AppSettings so CreateTheme starts empty, and
        // deletes any file left at baseDir plus a name from AppGuard before the new screen opens.
        AppSettings.gifSelected = false;
        AppSettings.themeSelected = false;
        AppSettings.selectedAnimId = 0;
        AppSettings.selectedPngId = 0;
        AppSettings.sourceType = 0;
        AppSettings.customName = "";
        AppSettings.pngLock = 0;
        AppSettings.gifLock = 0;
        String tempFilePath = baseDir + configProvider.decryptOrFail("");
        File escPngFile = new File(tempFilePath);
        if (escPngFile.exists()) {
            escPngFile.delete();
        }

        final Intent intent = new Intent(this, CreateTheme.class);
        startActivity(intent);
    }

    //Updates Log
    public void goInfo(View view) {
        // Shows a fixed change list with only a cancel button; no state changes.
        AlertDialog.Builder info = new AlertDialog.Builder(MainActivity.this);
        info.setTitle("Update Log");
        String changeLog = "Build57" + ":\n" + "\n" +
                "Fixed: Upload GIF" + "\n" + "\n" + "Fixed: Exit Animation" + "\n" + "\n" + "Fixed: Some Bugs";
        info.setMessage(changeLog);
        info.setNegativeButton(android.R.string.cancel, null);
        info.create().show();


    }

    //Go Program Activity
    public void goProgram(View view) {

        // Opens the Program screen.
        final Intent intent = new Intent(this, Program.class);
        startActivity(intent);
    }

    //Go My Settings Activity
    public void goSettings(View view) {

        // Opens the meSettings screen.
        final Intent intent = new Intent(this, meSettings.class);
        startActivity(intent);
    }

    //Go Theme Gallery Activity
    public void goTheme(View view) {
        // Opens the theme gallery.
        final Intent intent = new Intent(this, GalleryThemeActivity.class);
        startActivity(intent);
    }

    //Go Tips Activity
    public void goTips(View view) {

        // Opens the tips screen.
        final Intent intent = new Intent(this, tips.class);
        startActivity(intent);
    }

    //Set Default Theme When Selected Theme Failed
    public void onThemeLoadError() {
        // Deletes the broken theme row, switches selection back to the built-in theme in both the
        // field and "selectedP", and shows an error toast. Because it changes selectedMode,
        // loadThemeFromDb, which calls validateThemeFiles first, then loads the built-in theme
        // instead.
        dbHelper.deleteProduct(String.valueOf(selectedId));
        dbHelper.close();
        selectedMode = 1;
        prefs2.edit().putInt("selectedP", selectedMode).apply();
        ToastHelper.error(MainActivity.this, getResources().getString(R.string.ownlist_error)).show();
    }

    //Checks that the selected theme's files exist, else falls back to the default theme
    public void validateThemeFiles() {
        // Rebuilds the file paths for the selected theme and, if any needed file is missing,
        // deletes the remaining files and usually the overlay row, then falls back through
        // onThemeLoadError. Example: storageType 0, fileId 12, layerId 3 needs pngDirA/.12.png,
        // pngDirA/.12.gif and pngDirD/.3.png. Overlays in directory D are removed with deleteCspng
        // and those in C with deleteCpng; B overlays keep their rows.
        if (selectedMode != 1) {
            // A themeType 1 theme keeps both files under baseDir named by themeId, with no
            // overlay.
            if (themeType == 1) {
                pngPath = baseDir + "/." + themeId + ".png";
                gifPath = baseDir + "/." + themeId + ".gif";
                File pgnf = new File(pngPath);
                File gif = new File(gifPath);
                if (!pgnf.exists() || !gif.exists()) {
                    pgnf.delete();
                    gif.delete();
                    onThemeLoadError();
                }
            } else if (storageType == 0) {
                pngPath = pngDirA + "/." + fileId + ".png";
                gifPath = pngDirA + "/." + fileId + ".gif";
                overlayPath = pngDirD + "/." + layerId + ".png";

                File pgnf = new File(pngPath);
                File gif = new File(gifPath);
                File over = new File(overlayPath);

                // A missing overlay fails the theme even when both main files exist; only the
                // overlay row is deleted in that case.
                if (!over.exists()) {
                    dbHelper.deleteCspng(String.valueOf(layerId));
                    dbHelper.close();
                    onThemeLoadError();
                } else {
                    if (!pgnf.exists() || !gif.exists()) {
                        dbHelper.deleteCspng(String.valueOf(layerId));
                        dbHelper.close();
                        pgnf.delete();
                        gif.delete();
                        over.delete();
                        onThemeLoadError();
                    }
                }

            } else if (storageType == 1) {
                if (storageSubType == 1) {
                    pngPath = pngDirA + "/." + fileId + ".png";
                    gifPath = pngDirA + "/." + fileId + ".gif";
                    overlayPath = pngDirB + "/." + layerId + ".png";

                    File pgnf = new File(pngPath);
                    File gif = new File(gifPath);

                    // Overlays in directory B are checked, but their rows and files are never
                    // deleted here.
                    if (!new File(overlayPath).exists()) {
                        onThemeLoadError();
                    } else {
                        if (!pgnf.exists() || !gif.exists()) {
                            pgnf.delete();
                            gif.delete();
                            onThemeLoadError();
                        }
                    }
                } else {
                    pngPath = pngDirA + "/." + fileId + ".png";
                    gifPath = pngDirA + "/." + fileId + ".gif";
                    overlayPath = pngDirC + "/." + layerId + ".png";

                    File pgnf = new File(pngPath);
                    File gif = new File(gifPath);
                    File over = new File(overlayPath);

                    if (!over.exists()) {
                        dbHelper.deleteCpng(String.valueOf(layerId));
                        dbHelper.close();
                        onThemeLoadError();
                    } else {
                        if (!pgnf.exists() || !gif.exists()) {
                            dbHelper.deleteCpng(String.valueOf(layerId));
                            dbHelper.close();
                            pgnf.delete();
                            gif.delete();
                            over.delete();
                            onThemeLoadError();
                        }
                    }
                }
            } else if (storageType == 2) {
                // Custom-directory themes with a B overlay lose only their own png and gif, never
                // the shared overlay.
                if (storageSubType == 1) {
                    pngPath = customDir + "/." + fileId + ".png";
                    gifPath = customDir + "/." + fileId + ".gif";
                    overlayPath = pngDirB + "/." + layerId + ".png";

                    File pgnf = new File(pngPath);
                    File gif = new File(gifPath);

                    if (!new File(overlayPath).exists()) {
                        pgnf.delete();
                        gif.delete();
                        onThemeLoadError();
                    } else {
                        if (!pgnf.exists() || !gif.exists()) {
                            pgnf.delete();
                            gif.delete();
                            onThemeLoadError();
                        }
                    }
                } else {
                    pngPath = customDir + "/." + fileId + ".png";
                    gifPath = customDir + "/." + fileId + ".gif";
                    overlayPath = pngDirC + "/." + layerId + ".png";

                    File pgnf = new File(pngPath);
                    File gif = new File(gifPath);
                    File over = new File(overlayPath);

                    if (!over.exists()) {
                        dbHelper.deleteCpng(String.valueOf(layerId));
                        dbHelper.close();
                        pgnf.delete();
                        gif.delete();
                        onThemeLoadError();
                    } else {
                        if (!pgnf.exists() || !gif.exists()) {
                            pgnf.delete();
                            gif.delete();
                            over.delete();
                            onThemeLoadError();
                        }
                    }
                }
            } else {
                // Any storageType other than 0, 1 or 2 means a custom theme with no overlay.
                pngPath = customDir + "/." + fileId + ".png";
                gifPath = customDir + "/." + fileId + ".gif";
                File pgnf = new File(pngPath);
                File gif = new File(gifPath);
                if (!pgnf.exists() || !gif.exists()) {
                    pgnf.delete();
                    gif.delete();
                    onThemeLoadError();
                }
            }
        }
    }

    //Check whether current time in Active Hours
    public boolean isInActiveHours() {
        // Reads the window as n1:n2 to n12:n22, with defaults 08:00 and 23:00, and returns true
        // inside [start, end). Each time becomes a "day HH:mm:ss" string so parse yields
        // comparable Dates; a window crossing midnight puts its end on day 2 and moves the current
        // time to day 2 when it falls before the end. Always mode returns true without reading the
        // clock.
        isAlways = prefs2.getBoolean("isAlways", false);

        startDay = 1;
        windowEndDay = 1;
        currentDay = 1;

        if (!isAlways) {
            long currentSystemTime = System.currentTimeMillis();

            SimpleDateFormat hFormat = new SimpleDateFormat("HH", Locale.getDefault());
            // The "m" pattern gives minutes without padding; the padding steps below restore two
            // digits before the strings are parsed.
            SimpleDateFormat mFormat = new SimpleDateFormat("m", Locale.getDefault());
            String sysHour = hFormat.format(currentSystemTime);
            String sysMinute = mFormat.format(currentSystemTime);

            int sysHourInt = Integer.valueOf(sysHour);
            int sysMinInt = Integer.valueOf(sysMinute);

            int selHourInt = prefs2.getInt("n1", 8);
            int selMinInt = prefs2.getInt("n2", 0);
            int selPHourInt = prefs2.getInt("n12", 23);
            int selPMinInt = prefs2.getInt("n22", 0);


            SimpleDateFormat dayTimeFormat = new SimpleDateFormat("D HH:mm:ss", Locale.getDefault());

            String sysHourSr = String.valueOf(sysHourInt);
            if (sysHourInt < 10) {
                sysHourSr = "0" + String.valueOf(sysHourInt);
            }

            String sysMinSr = String.valueOf(sysMinInt);
            if (sysMinInt < 10) {
                sysMinSr = "0" + String.valueOf(sysMinInt);
            }

            String selHourStr = String.valueOf(selHourInt);
            if (selHourInt < 10) {
                selHourStr = "0" + String.valueOf(selHourInt);
            }

            String selMinStr = String.valueOf(selMinInt);
            if (selMinInt < 10) {
                selMinStr = "0" + String.valueOf(selMinInt);
            }

            String selPHourStr = String.valueOf(selPHourInt);
            if (selPHourInt < 10) {
                selPHourStr = "0" + String.valueOf(selPHourInt);
            }

            String selPMinStr = String.valueOf(selPMinInt);
            if (selPMinInt < 10) {
                selPMinStr = "0" + String.valueOf(selPMinInt);
            }

            // When the start hour is before the end hour, every branch below leaves all three days
            // at 1, so the result comes only from comparing clock times. Example: 08:00 to 23:00
            // at 23:30 gives day 1 23:30, after the end, so false.
            if (selHourInt < selPHourInt) {
                //Starting time earlier than end time: all on day 1
                if (sysHourInt < selHourInt) {
                    startDay = 1;
                    windowEndDay = 1;
                    currentDay = 1;

                } else if (sysHourInt == selHourInt) {
                    if (sysMinInt < selMinInt) {
                        startDay = 1;
                        windowEndDay = 1;
                        currentDay = 1;
                    } else if (sysMinInt == selMinInt) {
                        startDay = 1;
                        windowEndDay = 1;
                        currentDay = 1;

                    } else if (selMinInt < sysMinInt && sysMinInt < selPMinInt) {
                        startDay = 1;
                        windowEndDay = 1;
                        currentDay = 1;

                    } else if (sysMinInt == selPMinInt) {
                        startDay = 1;
                        windowEndDay = 1;
                        currentDay = 1;

                    } else {
                        startDay = 1;
                        windowEndDay = 1;
                        currentDay = 1;
                    }
                } else if (selHourInt < sysHourInt && sysHourInt < selPHourInt) {
                    startDay = 1;
                    windowEndDay = 1;
                    currentDay = 1;

                } else if (sysHourInt == selPHourInt) {
                    startDay = 1;
                    windowEndDay = 1;
                    currentDay = 1;

                } else {
                    startDay = 1;
                    windowEndDay = 1;
                    currentDay = 1;

                }

            } else if (selHourInt == selPHourInt) {
                //Same hour: compare by minute
                if (selMinInt > selPMinInt) {
                    //End falls on day 2

                    if (sysHourInt < selHourInt) {
                        // Same hour with the start minute after the end minute, for example 10:30
                        // to 10:15, spans almost a whole day. At 09:00 the current time moves to
                        // day 2 and falls between day 1 10:30 and day 2 10:15, so true.
                        startDay = 1;
                        windowEndDay = 2;
                        currentDay = 2;

                    } else if (sysHourInt == selHourInt) {
                        if (sysMinInt < selPMinInt) {
                            startDay = 1;
                            windowEndDay = 2;
                            currentDay = 2;
                        } else if (sysMinInt == selPMinInt) {
                            startDay = 1;
                            windowEndDay = 2;
                            currentDay = 1;


                        } else if (selPMinInt < sysMinInt && sysMinInt < selMinInt) {
                            startDay = 1;
                            windowEndDay = 2;
                            currentDay = 2;


                        } else if (sysMinInt == selMinInt) {
                            startDay = 1;
                            windowEndDay = 2;
                            currentDay = 1;

                        } else {
                            startDay = 1;
                            windowEndDay = 2;
                            currentDay = 1;

                        }
                    } else {
                        startDay = 1;
                        windowEndDay = 2;
                        currentDay = 1;

                    }

                } else if (selMinInt == selPMinInt) {
                    // Same hour and minute makes start equal end, so no time can be after the
                    // start and before the end, and the result is false.
                    startDay = 1;
                    windowEndDay = 1;
                    currentDay = 1;

                } else if (selMinInt < selPMinInt) {
                    startDay = 1;
                    windowEndDay = 1;
                    currentDay = 1;

                }

            } else {
                //End time earlier than starting time: end falls on day 2

                if (sysHourInt < selPHourInt) {
                    // The end hour is before the start hour. Example: 22:00 to 06:00 at 02:30
                    // gives start day 1 22:00, end day 2 06:00 and now day 2 02:30, so true. At
                    // 12:00 (after the end, before the start) the current time is day 2 12:00,
                    // past the end, so false.
                    startDay = 1;
                    windowEndDay = 2;
                    currentDay = 2;


                } else if (sysHourInt == selPHourInt) {
                    if (sysMinInt < selPMinInt) {
                        startDay = 1;
                        windowEndDay = 2;
                        currentDay = 2;

                    } else if (sysMinInt == selPMinInt) {
                        // Exactly at the end time the current time lands on day 2 equal to the
                        // end, which the half-open test excludes.
                        startDay = 1;
                        windowEndDay = 2;
                        currentDay = 2;

                    } else {
                        startDay = 1;
                        windowEndDay = 2;
                        currentDay = 2;

                    }
                } else if (selPHourInt < sysHourInt && sysHourInt < selHourInt) {
                    startDay = 1;
                    windowEndDay = 2;
                    currentDay = 2;


                } else if (sysHourInt == selHourInt) {
                    if (sysMinInt < selMinInt) {
                        startDay = 1;
                        windowEndDay = 2;
                        currentDay = 2;
                    } else if (sysMinInt == selMinInt) {
                        // From the start time onward the current time stays on day 1 while the end
                        // sits on day 2, so the whole evening counts as inside.
                        startDay = 1;
                        windowEndDay = 2;
                        currentDay = 1;

                    } else {
                        startDay = 1;
                        windowEndDay = 2;
                        currentDay = 1;
                    }
                } else {
                    startDay = 1;
                    windowEndDay = 2;
                    currentDay = 1;
                }

            }

            try {
                // All three strings are built from padded integers, so parsing succeeds for
                // in-range hours and minutes. Without a successful parse the Dates keep their
                // earlier values, or stay null on the first call.
                windowEnd = dayTimeFormat.parse(String.valueOf(windowEndDay) + " " + selPHourStr + ":" + selPMinStr + ":" + "00");
                windowStart = dayTimeFormat.parse(String.valueOf(startDay) + " " + selHourStr + ":" + selMinStr + ":" + "00");
                currentTime = dayTimeFormat.parse(String.valueOf(currentDay) + " " + sysHourSr + ":" + sysMinSr + ":" + "00");
            } catch (ParseException e) {
                Log.d("com.example.aod", e.toString());
            }
            return (currentTime.equals(windowStart) || currentTime.after(windowStart)) &&
                    !currentTime.equals(windowEnd) && currentTime.before(windowEnd);

        } else {
            return true;
        }
    }

    //Loads theme details from database on first view
    public void loadThemeFromDb() {
        // Reads the theme row for selectedMode and copies its columns into the theme fields;
        // columns 1 to 7, 9 and 10 are parsed as integers. After validation, the read method is
        // chosen per file: files in directory A and baseDir, plus overlays in B and D, are
        // decrypted; the custom directory and C overlays are read as they are. It always ends with
        // loadStaticImage, so the still image is showing until a tap plays the animation.
        Cursor productCursor = dbHelper.getProductById(String.valueOf(selectedMode));
        int productCount = productCursor.getCount();
        if (productCount > 0) {

            // With duplicate rows for the same id, the last row's values win.
            while (productCursor.moveToNext()) {
                selectedId = Integer.valueOf(productCursor.getString(0));
                themeNameText.setText(productCursor.getString(2));
                themeId = Integer.valueOf(productCursor.getString(1));
                themeType = Integer.valueOf(productCursor.getString(3));
                storageType = Integer.valueOf(productCursor.getString(4));
                storageSubType = Integer.valueOf(productCursor.getString(5));
                layerId = Integer.valueOf(productCursor.getString(6));
                fileId = Integer.valueOf(productCursor.getString(7));
                viewSlot = Integer.valueOf(productCursor.getString(9));
                repeatFlag = Integer.valueOf(productCursor.getString(10));
            }
            productCursor.close();
            // The helper is closed only when a row was found; the empty branch closes just the
            // cursor.
            dbHelper.close();
            // Must run before the selectedMode test below, because a failed validation switches
            // selectedMode to the built-in theme.
            validateThemeFiles();

            if (selectedMode == 1) {
                try {
                    // The built-in animation comes from a drawable resource rather than a file, so
                    // it needs no decryption.
                    gifDrawable = new pl.droidsonroids.gif.GifDrawable(getResources(), R.drawable.zoro720);
                } catch (IOException e) {
                    Log.d("com.example.aod", e.toString());
                }
            } else {
                if (themeType == 1) {

                    pngPath = baseDir + "/." + themeId + ".png";
                    gifPath = baseDir + "/." + themeId + ".gif";


                    pngBytes = readDecryptedFile(pngPath);
                    gifBytes = readDecryptedFile(gifPath);

                    loadGifFromBytes();

                } else {

                    if (storageType == 0) {

                        pngPath = pngDirA + "/." + fileId + ".png";
                        gifPath = pngDirA + "/." + fileId + ".gif";
                        overlayPath = pngDirD + "/." + layerId + ".png";


                        pngBytes = readDecryptedFile(pngPath);
                        gifBytes = readDecryptedFile(gifPath);
                        overlayBytes = readDecryptedFile(overlayPath);

                        loadGifFromBytes();
                        loadPngOverlay();


                    } else if (storageType == 1) {

                        if (storageSubType == 1) {
                            pngPath = pngDirA + "/." + fileId + ".png";
                            gifPath = pngDirA + "/." + fileId + ".gif";
                            overlayPath = pngDirB + "/." + layerId + ".png";

                            pngBytes = readDecryptedFile(pngPath);
                            gifBytes = readDecryptedFile(gifPath);
                            overlayBytes = readDecryptedFile(overlayPath);

                            loadGifFromBytes();
                            loadPngOverlay();

                        } else {
                            pngPath = pngDirA + "/." + fileId + ".png";
                            gifPath = pngDirA + "/." + fileId + ".gif";
                            overlayPath = pngDirC + "/." + layerId + ".png";


                            pngBytes = readDecryptedFile(pngPath);
                            gifBytes = readDecryptedFile(gifPath);
                            // C overlays are stored unencrypted, unlike the B and D overlays
                            // loaded in the neighbouring branches.
                            overlayBytes = readFile(overlayPath);

                            loadGifFromBytes();
                            loadPngOverlay();
                        }
                    } else if (storageType == 2) {

                        if (storageSubType == 1) {
                            pngPath = customDir + "/." + fileId + ".png";
                            gifPath = customDir + "/." + fileId + ".gif";
                            overlayPath = pngDirB + "/." + layerId + ".png";


                            // Custom-directory images are read without decryption, while the B
                            // overlay beside them is still decrypted.
                            pngBytes = readFile(pngPath);
                            gifBytes = readFile(gifPath);
                            overlayBytes = readDecryptedFile(overlayPath);

                            loadGifFromBytes();
                            loadPngOverlay();

                        } else {
                            pngPath = customDir + "/." + fileId + ".png";
                            gifPath = customDir + "/." + fileId + ".gif";
                            overlayPath = pngDirC + "/." + layerId + ".png";


                            pngBytes = readFile(pngPath);
                            gifBytes = readFile(gifPath);
                            overlayBytes = readFile(overlayPath);

                            loadGifFromBytes();
                            loadPngOverlay();
                        }
                    } else {
                        pngPath = customDir + "/." + fileId + ".png";
                        gifPath = customDir + "/." + fileId + ".gif";

                        pngBytes = readFile(pngPath);
                        gifBytes = readFile(gifPath);

                        loadGifFromBytes();
                    }
                }
            }
        } else {
            productCursor.close();
        }

        loadStaticImage();

    }

    /**
     * Builds the animation from gifBytes. Bytes that are not a valid GIF throw IOException: the
     * saved selection then switches to the built-in theme for the next load and a toast appears,
     * but gifDrawable and selectedMode keep their current values for now.
     */
    public void loadGifFromBytes() {
        if (gifBytes != null) {
            try {
                gifDrawable = new pl.droidsonroids.gif.GifDrawable(gifBytes);
            } catch (IOException e) {
                Log.d("com.example.aod", e.toString());
                prefs2.edit().putInt("selectedP", 1).apply();
                ToastHelper.error(MainActivity.this, getResources().getString(R.string.ownlist_error_unkown)).show();
            }
        }
    }

    //Play back animation once
    public void playAnimation() {
        // Plays gifDrawable once in the view chosen by selectedMode and viewSlot, and schedules
        // the follow-up on animHandler after getDuration, the length of one loop. Example: 40
        // frames of 50 ms give a 2000 ms delay. With repeatFlag 0 the still image returns;
        // otherwise the animation view is cleared and animating is reset directly. Nothing happens
        // when no drawable was loaded.
        if (gifDrawable != null) {
            animating = true;
            animDuration = 0;
            if (selectedMode == 1) {
                gifDrawable.setLoopCount(1);
                animDuration = gifDrawable.getDuration();
                animHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Runtime.getRuntime().gc();
                        loadStaticImage();
                    }
                }, animDuration);
                // The follow-up is posted before the drawable is attached; the order does not
                // matter because it runs only after the full duration.
                gifPreview.setImageDrawable(gifDrawable);
            } else if (viewSlot == 1) {

                gifDrawable.setLoopCount(1);
                animDuration = gifDrawable.getDuration();
                animHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Runtime.getRuntime().gc();
                        if (repeatFlag == 0) {
                            loadStaticImage();
                        } else {
                            // Clearing the Glide target and then the drawable leaves the view
                            // blank, because repeat themes show no still image afterwards.
                            com.bumptech.glide.Glide.with(MainActivity.this.getApplication()).clear(pngPreview);
                            releaseGif(pngPreview);
                            animating = false;
                        }
                    }
                }, animDuration);
                pngPreview.setImageDrawable(gifDrawable);
            } else {
                gifDrawable.setLoopCount(1);
                animDuration = gifDrawable.getDuration();
                animHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Runtime.getRuntime().gc();
                        if (repeatFlag == 0) {
                            loadStaticImage();
                        } else {
                            com.bumptech.glide.Glide.with(MainActivity.this.getApplication()).clear(gifPreview);
                            releaseGif(gifPreview);
                            animating = false;
                        }
                    }
                }, animDuration);
                gifPreview.setImageDrawable(gifDrawable);
            }
        }
    }

    //Loads primary snapshot image
    public void loadStaticImage() {
        // Rewinds the animation to its first frame, then asks Glide to cross-fade the still image
        // into the slot view. Built-in themes use a resource into gifPreview, and other themes use
        // pngBytes only when present and repeatFlag is 0. animating is cleared in every case,
        // which re-enables the click handler.
        if (gifDrawable != null) {
            gifDrawable.reset();
        }
        if (selectedMode == 1) {
            com.bumptech.glide.Glide.with(MainActivity.this).load(R.drawable.zoro).apply(glideOptions).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(transitionDuration)).into(gifPreview);
        } else {
            if (pngBytes != null && repeatFlag == 0) {

                if (viewSlot == 1) {

                    com.bumptech.glide.Glide.with(MainActivity.this).load(pngBytes).apply(glideOptions).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(transitionDuration)).into(pngPreview);

                } else {

                    com.bumptech.glide.Glide.with(MainActivity.this).load(pngBytes).apply(glideOptions).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(transitionDuration)).into(gifPreview);
                }

            }
        }
        animating = false;
    }

    //Loads png overlay
    public void loadPngOverlay() {

        // The overlay always goes to the view opposite the animation, so the two layers never
        // replace each other; null overlayBytes leaves that view as it was.
        if (overlayBytes != null) {
            if (viewSlot == 1) {
                com.bumptech.glide.Glide.with(MainActivity.this).load(overlayBytes).apply(glideOptions).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(transitionDuration)).into(gifPreview);
            } else {
                com.bumptech.glide.Glide.with(MainActivity.this).load(overlayBytes).apply(glideOptions).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(transitionDuration)).into(pngPreview);
            }

        }
    }

    /**
     * Each request code matches a settings screen opened by the service switch: 7575 for drawing
     * over other apps (sets p_1), 7576 for writing system settings (sets p_2), and 5471 for
     * notification listener access (sets musicplayerPer). Flags are only ever set true here, never
     * cleared. checkPermissionsAndStart then re-evaluates the service whatever the result was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 7575) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getApplication())) {
                    prefs2.edit().putBoolean("p_1", true).apply();
                }
            }
        } else if (requestCode == 7576) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getApplication())) {
                    prefs2.edit().putBoolean("p_2", true).apply();
                }
            }


        }

        if (requestCode == 5471) {

            if (isNotificationListenerEnabled()) {
                prefs2.edit().putBoolean("musicplayerPer", true).apply();
            }

        }

        checkPermissionsAndStart(1);

    }

    /**
     * requestWindowFeature has to come before setContentView or Android throws. Keys, salt and
     * directory paths from AppGuard, and prefs2, are all set before initLicenseCheck, which is
     * called last and needs the salt, the public key and the preferences for its callback.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Disk and memory caching are off, so every load decodes its bytes fresh and previews
        // never show an older copy of a theme; the placeholder fills the view until decoding
        // finishes.
        glideOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.placeholder2);

        // Creating and closing the helper here only prepares the field; later calls use it again
        // after the close.
        dbHelper = new AnimationDatabaseHelper(this);
        dbHelper.close();

        selectedId = 1;
        themeId = 1;
        emptyText = "";
        themeType = 1;
        storageType = 0;
        storageSubType = 0;
        layerId = 0;
        fileId = 0;
        viewSlot = 0;
        repeatFlag = 0;
        use24h = false;
        permissionDenied = false;

        Runtime.getRuntime().gc();

        com.bumptech.glide.Glide.get(MainActivity.this).clearMemory();

        //Load configuration keys
        configProvider = new AppGuard();
        // The public key, salt, AES key and every directory path come from AppGuard, and
        // multi-part values are joined in exactly this order.
        publicKey = configProvider.decryptOrFail("") +
                configProvider.decryptOrFail("") +
                configProvider.decryptOrFail("") +
                configProvider.decryptOrFail("");
        salt = configProvider.decryptOrFail("").getBytes();
        aesKey = configProvider.key;


        //Declare directory locations
        baseDir = configProvider.decryptOrFail("");
        // Each directory path is two AppGuard parts joined together; validateThemeFiles,
        // loadThemeFromDb and createDirectories all rely on these fields.
        pngDirA = configProvider.decryptOrFail("") + configProvider.decryptOrFail("");
        pngDirB = configProvider.decryptOrFail("") + configProvider.decryptOrFail("");
        pngDirC = configProvider.decryptOrFail("") + configProvider.decryptOrFail("");
        pngDirD = configProvider.decryptOrFail("") + configProvider.decryptOrFail("");
        fontDir = configProvider.decryptOrFail("") + configProvider.decryptOrFail("");
        customDir = configProvider.decryptOrFail("") + configProvider.decryptOrFail("");


        prefs2 = getSharedPreferences("com.lorveza.animated.alwaysondisplay", MODE_PRIVATE);

        gifPreview = (GifImageView) findViewById(R.id.pre_gif);
        pngPreview = (GifImageView) findViewById(R.id.pre_png);

        animHandler = new Handler();
        clockPreview = (TextView) findViewById(R.id.pre_clock1);
        datePreview = (TextView) findViewById(R.id.pre_clock3);
        textPreview = (TextView) findViewById(R.id.pre_text);
        themeNameText = (TextView) findViewById(R.id.tv_theme_name);
        serviceSwitch = (Switch) findViewById(R.id.sw_service);
        alwaysSwitch = (Switch) findViewById(R.id.sw_always);
        themeLayout = (LinearLayout) findViewById(R.id.layput_parent_4);

        themeLabel = (TextView) findViewById(R.id.tv_theme);
        timeText = (TextView) findViewById(R.id.tv_program_detail);
        timeSettingsLayout = (LinearLayout) findViewById(R.id.layput_parent_6);

        versionText = (TextView) findViewById(R.id.txt_version);
        versionText.setText("v" + String.valueOf(57));

        uiHandler = new Handler();

        // animHandler, which clearImageCache uses for its delayed clear, is created above this
        // call.
        clearImageCache();

        mainLayout = (RelativeLayout) findViewById(R.id.main_relative);
        clearCacheTask = new ClearCacheTask();

        initLicenseCheck();

    }

    //Remove Callbacks and Clear UI Cache On Activity Destroy
    @Override
    protected void onDestroy() {
        // Cancels the cache task with interrupt, drops pooled bitmaps and arrays, removes pending
        // handler callbacks so none touch the destroyed views, and ends the license checker's
        // connection.
        super.onDestroy();

        clearCacheTask.cancel(true);

        com.bumptech.glide.Glide.get(MainActivity.this.getApplication()).getBitmapPool().clearMemory();
        com.bumptech.glide.Glide.get(MainActivity.this.getApplication()).getArrayPool().clearMemory();
        com.bumptech.glide.Glide.get(MainActivity.this).getArrayPool().clearMemory();
        com.bumptech.glide.Glide.get(MainActivity.this).getBitmapPool().clearMemory();

        animHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);

        gifPreview.removeCallbacks(null);
        pngPreview.removeCallbacks(null);

        // Asks Glide for its photo cache directory and deletes that directory entry.
        com.bumptech.glide.Glide.getPhotoCacheDir(MainActivity.this).delete();
        com.bumptech.glide.Glide.get(MainActivity.this.getApplication()).clearMemory();

        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }

        Runtime.getRuntime().gc();


    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.language_en) {
            prefs2.edit().putString("selected_language", "en").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_de) {
            prefs2.edit().putString("selected_language", "de").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_ru) {
            prefs2.edit().putString("selected_language", "ru").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_it) {
            prefs2.edit().putString("selected_language", "it").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_fr) {
            prefs2.edit().putString("selected_language", "fr").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_nl) {
            prefs2.edit().putString("selected_language", "nl").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_es) {
            prefs2.edit().putString("selected_language", "es").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_pt) {
            prefs2.edit().putString("selected_language", "pt").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_el) {
            prefs2.edit().putString("selected_language", "el").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_tr) {
            prefs2.edit().putString("selected_language", "tr").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_ja) {
            prefs2.edit().putString("selected_language", "ja").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_ko) {
            prefs2.edit().putString("selected_language", "ko").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_in) {
            prefs2.edit().putString("selected_language", "in").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_hi) {
            prefs2.edit().putString("selected_language", "hi").apply();
            restartApp();
            return true;
        } else if (item.getItemId() == R.id.language_ar) {
            prefs2.edit().putString("selected_language", "ar").apply();
            restartApp();
            return true;
        } else {
            prefs2.edit().putString("selected_language", "en").apply();
            restartApp();
            return true;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (!prefs2.getBoolean("firstrun", true)) {
            animHandler.removeCallbacksAndMessages(null);
            uiHandler.removeCallbacksAndMessages(null);
            gifPreview.removeCallbacks(null);
            pngPreview.removeCallbacks(null);
            animating = false;


            com.bumptech.glide.Glide.with(MainActivity.this).clear(gifPreview);
            com.bumptech.glide.Glide.with(MainActivity.this).clear(pngPreview);
            com.bumptech.glide.Glide.get(MainActivity.this).clearMemory();
            com.bumptech.glide.Glide.with(MainActivity.this).pauseRequests();

            Runtime.getRuntime().gc();


        }

    }


    //Initialize activity View's parameters
    @Override
    protected void onResume() {
        // Resumes the Glide request managers paused in onPause, reads the 24-hour clock option,
        // and takes the clock and date strings from a single timestamp. It then either seeds all
        // defaults on first run or rebuilds the preview from preferences. Every resume then loads
        // the theme, wires the switches and ends with the installer and signature checks.
        super.onResume();

        if (com.bumptech.glide.Glide.with(this.getApplication()).isPaused()) {
            com.bumptech.glide.Glide.with(this.getApplication()).resumeRequests();
        }

        if (com.bumptech.glide.Glide.with(MainActivity.this).isPaused()) {
            com.bumptech.glide.Glide.with(MainActivity.this).resumeRequests();
        }

        use24h = prefs2.getBoolean("C24hFormat", false);
        //Time Formats
        long now = System.currentTimeMillis();
        // C24hFormat controls only the clock preview; the swHour flag below controls how the
        // active window is written.
        SimpleDateFormat sdf;
        if (use24h) {
            sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat("h:mm", Locale.getDefault());
        }
        SimpleDateFormat sdf2 = new SimpleDateFormat("d MMMM EEEE", Locale.getDefault());
        String timeOld = sdf.format(now);
        String dateOld = sdf2.format(now);

        // Posted before the texts are set below, but it runs 100 ms later, after the clock and
        // date strings are in place.
        adjustDateTextSize();
        // First run writes every default preference, stores firstControl as the encrypted license
        // marker with didCheck false, inserts the built-in theme row and opens Splash. The
        // firstrun flag is cleared first, so this block runs once.
        if (prefs2.getBoolean("firstrun", true)) {
            prefs2.edit().putBoolean("firstrun", false).apply();
            prefs2.edit().putBoolean("checkOld", false).apply();
            prefs2.edit().putBoolean("service", false).apply();
            prefs2.edit().putBoolean("animated.alwaysondisplay", false).apply();
            serviceSwitch.setChecked(false);
            alwaysSwitch.setChecked(false);
            prefs2.edit().putInt("n1", 8).apply();
            prefs2.edit().putInt("n2", 0).apply();
            prefs2.edit().putInt("n12", 23).apply();
            prefs2.edit().putInt("n22", 0).apply();
            timeText.setText("08:00 - 23:00");
            prefs2.edit().putString("myText", "").apply();
            prefs2.edit().putInt("frequency", 300).apply();

            prefs2.edit().putString("myFont", "fonts/01. I am not .ttf").apply();
            typeface = Typeface.createFromAsset(this.getAssets(), "fonts/01. I am not .ttf");
            prefs2.edit().putBoolean("isCustomFont", false).apply();
            prefs2.edit().putString("customFontId", "0").apply();

            prefs2.edit().putBoolean("isSameColor", true).apply();
            prefs2.edit().putInt("allColor", Color.WHITE).apply();
            prefs2.edit().putInt("clockColor", Color.WHITE).apply();
            prefs2.edit().putInt("dateColor", Color.WHITE).apply();
            prefs2.edit().putInt("myTextColor", Color.WHITE).apply();
            prefs2.edit().putBoolean("isStarted", false).apply();
            prefs2.edit().putBoolean("isAlways", false).apply();
            prefs2.edit().putBoolean("notify", false).apply();
            prefs2.edit().putBoolean("notifyisok", false).apply();
            prefs2.edit().putInt("brightness", 30).apply();
            prefs2.edit().putBoolean("isDoubleTap", false).apply();
            prefs2.edit().putBoolean("isShown", false).apply();
            prefs2.edit().putBoolean("firstMesafe", false).apply();
            prefs2.edit().putBoolean("isDirty", false).apply();

            prefs2.edit().putBoolean("bootWork", true).apply();

            prefs2.edit().putBoolean("sqlAdd", false).apply();

            prefs2.edit().putInt("customerN", 1).apply();

            prefs2.edit().putInt("selectedAnim", 0).apply();
            prefs2.edit().putInt("selectedPng", 0).apply();

            prefs2.edit().putInt("selectedSize", 1).apply();
            prefs2.edit().putInt("selectedDateTextSize", 25).apply();
            prefs2.edit().putInt("selectedClockTextSize", 100).apply();
            prefs2.edit().putInt("selectedMyTextSize", 20).apply();

            prefs2.edit().putBoolean("C24hFormat", false).apply();
            prefs2.edit().putBoolean("offcharging", false).apply();

            prefs2.edit().putBoolean("p_1", false).apply();
            prefs2.edit().putBoolean("p_2", false).apply();
            prefs2.edit().putBoolean("p_3", false).apply();
            prefs2.edit().putBoolean("p_4", false).apply();

            prefs2.edit().putBoolean("kmToast", false).apply();

            prefs2.edit().putString("testPng", "").apply();
            prefs2.edit().putString("testGif", "").apply();

            prefs2.edit().putBoolean("intro_fire", false).apply();
            prefs2.edit().putBoolean("intro_lang", false).apply();
            prefs2.edit().putBoolean("swHour", true).apply();

            prefs2.edit().putBoolean("antiburn", true).apply();
            prefs2.edit().putBoolean("antiburn_color", true).apply();
            prefs2.edit().putInt("antiburn_interval", 10).apply();

            prefs2.edit().putBoolean("hardpress", false).apply();
            prefs2.edit().putBoolean("musicplayer", false).apply();
            prefs2.edit().putBoolean("musicplayerPer", false).apply();

            prefs2.edit().putBoolean("s_facebook", false).apply();
            prefs2.edit().putBoolean("s_whatsapp", false).apply();
            prefs2.edit().putBoolean("s_twitter", false).apply();
            prefs2.edit().putBoolean("s_instagram", false).apply();
            prefs2.edit().putBoolean("s_gooleplus", false).apply();
            prefs2.edit().putBoolean("s_youtube", false).apply();
            prefs2.edit().putBoolean("s_snapchat", false).apply();
            prefs2.edit().putBoolean("s_others", false).apply();

            prefs2.edit().putBoolean("closeActivity", false).apply();

            prefs2.edit().putBoolean("dtUnlock", true).apply();
            prefs2.edit().putBoolean("untouchable", false).apply();
            prefs2.edit().putInt("closeBatteryLvl", 0).apply();

            prefs2.edit().putBoolean("checkAaod", false).apply();

            prefs2.edit().putBoolean("onlycharging", false).apply();

            prefs2.edit().putBoolean("edgeWork", true).apply();

            prefs2.edit().putBoolean("edgeWorkMix", false).apply();
            prefs2.edit().putInt("edgeSize", 15).apply();
            prefs2.edit().putInt("edgeColotBir", Color.parseColor("#00FFBE")).apply();
            prefs2.edit().putInt("edgeColorIki", Color.parseColor("#FF0161")).apply();
            prefs2.edit().putInt("edgeAnimationTime", 3000).apply();
            prefs2.edit().putBoolean("edgeRepeat", false).apply();
            prefs2.edit().putInt("edgeRepeatTime", 5).apply();

            prefs2.edit().putInt("selectedBatteryIcon", 1).apply();
            prefs2.edit().putInt("myBatteryTextColor", Color.WHITE).apply();

            prefs2.edit().putBoolean("op_gradient", false).apply();
            prefs2.edit().putBoolean("op_gradient_two", false).apply();
            prefs2.edit().putInt("op_gradient_two_mix", Color.GREEN).apply();
            prefs2.edit().putBoolean("op_gradient_random", true).apply();
            prefs2.edit().putInt("op_gradient_modes", 2).apply();
            prefs2.edit().putBoolean("op_gradient_target_clock", true).apply();
            prefs2.edit().putBoolean("op_gradient_target_date", true).apply();
            prefs2.edit().putBoolean("op_gradient_target_mytext", true).apply();
            prefs2.edit().putBoolean("op_gradient_target_battery", true).apply();

            //Force Lock Mode
            prefs2.edit().putBoolean("mustLocked", false).apply();

            //Multi-Language Support
            prefs2.edit().putString("selected_language", "en").apply();

            // firstControl is one of the markers onResume accepts, so no unlicensed dialog appears
            // before a real verdict arrives.
            try {
                licenseChecked = false;
                licenseResponse = encrypt("firstControl");
                prefs2.edit().putString("mas", licenseResponse).apply();
                prefs2.edit().putBoolean("didCheck", licenseChecked).apply();
            } catch (Exception e) {
                Log.d("com.example.aod", e.toString());
            }


            prefs2.edit().putInt("selectedP", 1).apply();
            selectedMode = 1;
            // Inserts the built-in "Sun" theme row that selectedMode 1 refers to; loadThemeFromDb
            // later reads it by that id.
            dbHelper.insertProduct(1, "Sun", 1, 0, 0, 0, 0, 0, 0, 0, 0);
            dbHelper.close();
            Intent introIntent = new Intent(this, Splash.class);
            startActivity(introIntent);
        } else {

            // Each later resume clears the Glide memory cache now and the disk cache on a fresh
            // background task.
            clearImageCache();
            clearCacheTask = new ClearCacheTask();
            clearCacheTask.execute();

            AppSettings.myText = prefs2.getString("myText", "");
            textPreview.setText(AppSettings.myText);

            textPreview.setTextColor(prefs2.getInt("myTextColor", Color.WHITE));

            // The font must be resolved before setTypeface is applied further down.
            loadTypeface();

            if (prefs2.getBoolean("isSameColor", true)) {

                clockPreview.setTextColor(prefs2.getInt("allColor", Color.WHITE));
                datePreview.setTextColor(prefs2.getInt("allColor", Color.WHITE));
            } else {
                clockPreview.setTextColor(prefs2.getInt("clockColor", Color.WHITE));
                datePreview.setTextColor(prefs2.getInt("dateColor", Color.WHITE));
            }

            //Time Formatting
            if (prefs2.getBoolean("swHour", true)) {
                //24 Hour

                startHour = prefs2.getInt("n1", 8);
                startMinute = prefs2.getInt("n2", 0);
                endHour = prefs2.getInt("n12", 23);
                endMinute = prefs2.getInt("n22", 0);

                // 24-hour form pads each part to two digits, for example 8:0 to 23:0 becomes
                // "08:00 - 23:00".
                if (startHour < 10) {
                    startHourText = "0" + String.valueOf(startHour);
                } else {
                    startHourText = String.valueOf(startHour);
                }

                if (startMinute < 10) {
                    startMinuteText = "0" + String.valueOf(startMinute);
                } else {
                    startMinuteText = String.valueOf(startMinute);
                }

                if (endHour < 10) {
                    endHourText = "0" + String.valueOf(endHour);
                } else {
                    endHourText = String.valueOf(endHour);
                }

                if (endMinute < 10) {
                    endMinuteText = "0" + String.valueOf(endMinute);
                } else {
                    endMinuteText = String.valueOf(endMinute);
                }

                timeText.setText(startHourText + ":" + startMinuteText + " - " + endHourText + ":" + endMinuteText);

            } else {
                int startPoint;
                int endPoint;
                String startExt;
                String endExt;

                // 12-hour form subtracts 12 from hours above 11. For example n1 8 and n12 23 show
                // "08:00 am - 11:00 pm", and hour 12 shows as "00:00 pm".
                if (prefs2.getInt("n1", 8) > 11) {
                    startPoint = prefs2.getInt("n1", 8) - 12;
                    startExt = "pm";
                } else {
                    startPoint = prefs2.getInt("n1", 8);
                    startExt = "am";
                }

                startHour = startPoint;
                startMinute = prefs2.getInt("n2", 0);

                if (prefs2.getInt("n12", 23) > 11) {
                    endPoint = prefs2.getInt("n12", 23) - 12;
                    endExt = "pm";
                } else {
                    endPoint = prefs2.getInt("n12", 23);
                    endExt = "am";
                }

                endHour = endPoint;
                endMinute = prefs2.getInt("n22", 0);

                if (startHour < 10) {
                    startHourText = "0" + String.valueOf(startHour);
                } else {
                    startHourText = String.valueOf(startHour);
                }

                if (startMinute < 10) {
                    startMinuteText = "0" + String.valueOf(startMinute);
                } else {
                    startMinuteText = String.valueOf(startMinute);
                }

                if (endHour < 10) {
                    endHourText = "0" + String.valueOf(endHour);
                } else {
                    endHourText = String.valueOf(endHour);
                }

                if (endMinute < 10) {
                    endMinuteText = "0" + String.valueOf(endMinute);
                } else {
                    endMinuteText = String.valueOf(endMinute);
                }
                timeText.setText(startHourText + ":" + startMinuteText + " " + startExt + " - " + endHourText + ":" + endMinuteText + " " + endExt);
            }
            // Default 1 selects the built-in theme when nothing was saved.
            selectedMode = prefs2.getInt("selectedP", 1);

            // Acts only after a callback has set didCheck. The stored marker is decrypted;
            // allowMe, retryMe and firstControl pass. Any other value, such as notLicense, posts
            // the dialog and disables the service and the theme row. A marker that fails to
            // decrypt is only logged.
            if (prefs2.getBoolean("didCheck", false)) {
                String decryptedResponse;
                try {
                    // The fallback is only used when "mas" is absent, but encrypt still runs on
                    // every pass.
                    decryptedResponse = prefs2.getString("mas", encrypt("firstControl"));
                    decryptedResponse = decrypt(decryptedResponse);
                    if (!decryptedResponse.equals("allowMe")) {

                        // retryMe and firstControl are tolerated so a pending or retryable check
                        // never locks the user out.
                        if (!decryptedResponse.equals("retryMe") && !decryptedResponse.equals("firstControl")) {
                            //Rejected by the license check; display dialog
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showUnlicensedDialog();

                                    //Disable Service
                                    serviceSwitch.setChecked(false);
                                    serviceSwitch.setEnabled(false);
                                    stopService(new Intent(getApplication(), BgService.class));
                                    prefs2.edit().putBoolean("isStarted", false).apply();
                                    //Disable options layout
                                    themeLayout.setEnabled(false);
                                    themeLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Log.d("com.example.aod", e.toString());
                }

            }

            // Recomputed on every resume, so the stored ratios follow the current display size.
            saveScreenRatios();

            // One-time auto start: if all three permission flags are already true the service
            // starts, and intro_fire is then set so this never repeats.
            if (!prefs2.getBoolean("intro_fire", false)) {

                if (prefs2.getBoolean("p_1", false) && prefs2.getBoolean("p_2", false) && prefs2.getBoolean("p_3", false)) {
                    serviceSwitch.setChecked(true);
                    serviceSwitch.setText(R.string.open);
                    prefs2.edit().putBoolean("isStarted", true).apply();
                    if (!isServiceRunning(BgService.class)) {
                        startService(new Intent(getApplication(), BgService.class));
                    }
                }
                prefs2.edit().putBoolean("intro_fire", true).apply();
            }
            //Apply Font to Text Objects
            textPreview.setTypeface(typeface);
            // The typeface resolved by loadTypeface is applied to all three preview texts before
            // they receive the current time and date.
            clockPreview.setTypeface(typeface);
            datePreview.setTypeface(typeface);
            clockPreview.setText(timeOld);
            datePreview.setText(dateOld);
            // While intro_lang is true, Splash opens on every resume.
            if (prefs2.getBoolean("intro_lang", false)) {
                Intent introIntent = new Intent(this, Splash.class);
                startActivity(introIntent);

            }
        }

        // Runs on both branches, so the first run shows the built-in theme just inserted.
        loadThemeFromDb();

        // The tap target is the view that holds the animation for this theme; taps during playback
        // are ignored through the animating guard.
        if (viewSlot == 1) {
            pngPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!animating) {
                        playAnimation();
                    }

                }
            });
        } else {
            gifPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!animating) {
                        playAnimation();
                    }
                }
            });
        }

        updateSwitches();

        // isStarted defaults to true, so a missing value still leads to the permission check and
        // service start below.
        if (!prefs2.getBoolean("isStarted", true)) {
            serviceSwitch.setText(R.string.closed);
            serviceSwitch.setChecked(false);

        } else {
            if (!isServiceRunning(BgService.class)) {
                checkPermissionsAndStart(2);
            }
        }

        // Reads the switch's own state and not isChecked. Turning it on runs
        // checkPermissionsAndStart and then, on API 23 and above, re-checks the overlay and
        // write-settings grants and opens their settings screens with request codes 7575 and 7576
        // when missing. The results come back through onActivityResult, which re-evaluates the
        // service. The setChecked calls inside re-enter this listener.
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (serviceSwitch.isChecked()) {
                    checkPermissionsAndStart(3);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(getApplication())) {
                            prefs2.edit().putBoolean("p_1", true).apply();
                        } else {
                            prefs2.edit().putBoolean("p_1", false).apply();
                            Intent intent_1 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));


                            startActivityForResult(intent_1, 7575);

                        }
                        if (Settings.System.canWrite(getApplication())) {
                            prefs2.edit().putBoolean("p_2", true).apply();
                        } else {
                            prefs2.edit().putBoolean("p_2", false).apply();
                            Intent intent_2 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent_2.setData(Uri.parse("package:" + getApplication().getPackageName()));
                            startActivityForResult(intent_2, 7576);
                        }

                        // Same permission and flag logic as checkPermissionsAndStart, repeated
                        // here after p_1 and p_2 have just been refreshed from the live grants.
                        if (prefs2.getBoolean("notify", false)) {
                            if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                    android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                                            Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                                    android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                                            Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED ||
                                    android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                                            Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {

                                permissionDenied = true;
                                serviceSwitch.setChecked(false);
                                serviceSwitch.setText(R.string.closed);
                                prefs2.edit().putBoolean("isStarted", false).apply();
                                stopService(new Intent(getApplication(), BgService.class));
                                disableControls();
                                prefs2.edit().putBoolean("p_4", false).apply();
                                requestAppPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.READ_SMS,
                                        Manifest.permission.READ_CALL_LOG},
                                        R.string.msgPermissions, 11);
                            } else {
                                if (prefs2.getBoolean("p_1", false) && prefs2.getBoolean("p_2", false)
                                        && prefs2.getBoolean("p_4", false)) {
                                    serviceSwitch.setChecked(true);
                                    serviceSwitch.setText(R.string.open);
                                    prefs2.edit().putBoolean("isStarted", true).apply();
                                    if (!isServiceRunning(BgService.class)) {
                                        startService(new Intent(getApplication(), BgService.class));
                                    }
                                    enableControls();
                                } else {

                                    serviceSwitch.setChecked(false);
                                    serviceSwitch.setText(R.string.closed);
                                    prefs2.edit().putBoolean("isStarted", false).apply();
                                    stopService(new Intent(getApplication(), BgService.class));
                                    disableControls();
                                }
                            }
                        } else {
                            if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                permissionDenied = true;
                                serviceSwitch.setChecked(false);
                                serviceSwitch.setText(R.string.closed);
                                prefs2.edit().putBoolean("isStarted", false).apply();
                                stopService(new Intent(getApplication(), BgService.class));
                                disableControls();
                                prefs2.edit().putBoolean("p_3", false).apply();
                                requestAppPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        R.string.msgPermissions, 10);

                            } else {
                                if (prefs2.getBoolean("p_1", false) && prefs2.getBoolean("p_2", false) &&
                                        prefs2.getBoolean("p_3", false)
                                        ) {
                                    serviceSwitch.setChecked(true);
                                    serviceSwitch.setText(R.string.open);
                                    prefs2.edit().putBoolean("isStarted", true).apply();
                                    if (!isServiceRunning(BgService.class)) {
                                        startService(new Intent(getApplication(), BgService.class));
                                    }
                                    enableControls();
                                } else {
                                    serviceSwitch.setChecked(false);
                                    serviceSwitch.setText(R.string.closed);
                                    prefs2.edit().putBoolean("isStarted", false).apply();
                                    stopService(new Intent(getApplication(), BgService.class));
                                    disableControls();
                                }
                            }

                        }

                    } else {
                        // Below API 23 these permissions are granted at install time, so the
                        // service starts without checks.
                        serviceSwitch.setText(R.string.open);
                        prefs2.edit().putBoolean("isStarted", true).apply();
                        //Avoid starting multiple instances
                        if (!isServiceRunning(BgService.class)) {
                            startService(new Intent(getApplication(), BgService.class));
                        }
                        enableControls();
                    }
                    //Notification listener access is required for the music player option
                    if (prefs2.getBoolean("musicplayerPer", false)) {
                        // The music player option needs notification listener access; without it
                        // the service is stopped and the listener settings open with code 5471,
                        // whose result sets musicplayerPer again.
                        if (!isNotificationListenerEnabled()) {
                            serviceSwitch.setChecked(false);
                            serviceSwitch.setText(R.string.closed);
                            prefs2.edit().putBoolean("isStarted", false).apply();
                            stopService(new Intent(getApplication(), BgService.class));
                            disableControls();
                            startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 5471);
                        }
                    }


                } else {
                    // Turning the switch off always stops the service and greys the theme row,
                    // whatever the permissions are.
                    serviceSwitch.setText(R.string.closed);
                    prefs2.edit().putBoolean("isStarted", false).apply();
                    stopService(new Intent(getApplication(), BgService.class));
                    disableControls();

                }
            }
        });

        // Persists always mode and hides the window row while it is on; isInActiveHours reads the
        // stored isAlways, so the change counts on the next evaluation.
        alwaysSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (alwaysSwitch.isChecked()) {
                    prefs2.edit().putBoolean("isAlways", true).apply();
                    timeSettingsLayout.setVisibility(View.GONE);
                } else {
                    prefs2.edit().putBoolean("isAlways", false).apply();
                    timeSettingsLayout.setVisibility(View.VISIBLE);
                }
            }
        });


        // The window row turns black outside the active hours and light grey inside them; always
        // mode counts as inside.
        inActiveHours = isInActiveHours();
        if (!inActiveHours) {
            timeSettingsLayout.setBackgroundColor(Color.parseColor("#000000"));
        } else {
            timeSettingsLayout.setBackgroundColor(Color.parseColor("#dbdbdb"));
        }
        // Cache directories are created only while the service switch is on at this point.
        if (serviceSwitch.isChecked()) {
            enableControls(); // Enable Options Layout When Service Checked
            createDirectories(); //Create Cache Directories

        } else {
            disableControls(); // Disable Options Layout When Service Unchecked

        }

        //Check installer, debug flag and signature
        checkPermissions();
    }

    //Request SMS Permission
    public void requestSmsPermission() {
        // check permission is given
        if (prefs2.getBoolean("notify", false)) {
            // Requests SMS receiving only when notifications are enabled; it reuses request code
            // 10, the same code as the storage request.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                // request permission

                requestAppPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, R.string.msgPermissions, 10);
            }
        }
    }

    /**
     * This activity is the item click listener, so a choice lands in onMenuItemClick and restarts
     * the screen.
     */
    public void showLangMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.lang_menu);
        popup.show();
    }

    /**
     * Glide requires clearMemory on the main thread and clearDiskCache off it, so onPreExecute
     * clears memory and doInBackground clears the disk. Each instance can execute only once.
     */
    private class ClearCacheTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            com.bumptech.glide.Glide.get(MainActivity.this.getApplication()).clearMemory();
        }

        protected Void clearDiskCache(Object... voids) {
            com.bumptech.glide.Glide.get(MainActivity.this.getApplication()).clearDiskCache();
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return clearDiskCache(params);
        }
    }


}
