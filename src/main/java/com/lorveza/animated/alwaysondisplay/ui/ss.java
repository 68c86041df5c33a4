/*
 * Runs a full-screen window over the lock screen that starts the display services and asks for a
 * fingerprint. onCreate sets up the window before super.onCreate, registers two receivers, starts
 * GuardServ, keeps the launch extras and starts AAODService with the extras the preferences call
 * for. Fingerprint checking is driven by onResume and by a "finger.print" broadcast carrying
 * restart=1. createKey makes a key that needs user authentication, initCipher binds that key to a
 * cipher, and the resulting CryptoObject goes to FingerprintAuthCallback. An "aaod.service"
 * broadcast with destroyed=1 closes the task.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.addons.FingerprintAuthCallback;
import com.lorveza.animated.alwaysondisplay.services.AAODService;
import com.lorveza.animated.alwaysondisplay.services.GuardServ;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class ss extends Activity {
    /**
     * Preferences file that startAODService reads to decide which extras to forward.
     */
    private SharedPreferences prefs;
    public KeyguardManager keyguardManager;
    public FingerprintManager fingerprintManager;
    private KeyStore keyStore;
    public KeyGenerator keyGenerator;
    private Cipher cipher;
    public FingerprintManager.CryptoObject cryptoObject;
    public FingerprintAuthCallback fingerprintHandler;
    public Window window;
    public BroadcastReceiver finishReceiver;
    public BroadcastReceiver restartReceiver;
    /**
     * False until the first onResume has run; onPause cancels authentication only when it is true.
     */
    private boolean resumed;
    Bundle extras;
    /**
     * Number of authentication sessions started so far, passed to each new
     * FingerprintAuthCallback.
     */
    private int attemptCount;

    // Makes the intent explicit when exactly one service matches it
    public static Intent resolveService(Context context, Intent implicitIntent) {
        // When no service or more than one service answers the intent, the method returns null
        // instead of an intent.
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(implicitIntent, 0);
        if (services == null || services.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = services.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        Intent resolvedIntent = new Intent(implicitIntent);
        resolvedIntent.setComponent(component);
        return resolvedIntent;
    }
    /**
     * True when any of the eight per-app flags is set in the preferences. Only this decides
     * whether social flags are forwarded; the forwarded values themselves come from the launch
     * extras.
     */
    private boolean anySocialEnabled() {
        return (prefs.getBoolean("s_facebook",false)) ||
                (prefs.getBoolean("s_whatsapp",false)) ||
                (prefs.getBoolean("s_twitter",false)) ||
                (prefs.getBoolean("s_instagram",false)) ||
                (prefs.getBoolean("s_gooleplus",false)) ||
                (prefs.getBoolean("s_youtube",false)) ||
                (prefs.getBoolean("s_snapchat",false)) ||
                (prefs.getBoolean("s_others",false));
    }
    /**
     * Generates an AES key in AndroidKeyStore under the alias "AAODKEY" for CBC with PKCS7
     * padding. setUserAuthenticationRequired makes the key usable only after the user
     * authenticates, which is why startFingerprintAuth checks for enrolled fingerprints and a
     * secure keyguard first. It runs before each session, generating again under the same alias. A
     * failure to get the store or the generator ends the method without any report.
     */
    private void createKey() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                return;
            }
            try {
                keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            } catch (NoSuchAlgorithmException e) {
                return;
            } catch (NoSuchProviderException e) {
                return;
            }
            try {
                // The Android keystore must be loaded, with a null parameter, before it can be
                // used.
                keyStore.load(null);
                keyGenerator.init(new KeyGenParameterSpec.Builder("AAODKEY", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes("CBC").setUserAuthenticationRequired(true).setEncryptionPaddings("PKCS7Padding").build());
                keyGenerator.generateKey();
            } catch (CertificateException | InvalidAlgorithmParameterException | IOException | NoSuchAlgorithmException e) {
                Log.d("com.lorveza", "CertificateException");
            }
        }
    }
    /**
     * Chooses what to pass to AAODService. The five dex strings go when the "musicplayer"
     * preference is on, and the eight social flags go when anySocialEnabled is true; all are read
     * from the launch extras. Without launch extras the service starts with none, and a missing
     * boolean extra reads as false.
     */
    public void startAODService() {
        if (extras!=null) {
            if (prefs.getBoolean("musicplayer",false)){
                if (anySocialEnabled()) {
                    Intent intent = new Intent(this, AAODService.class);
                    intent.putExtra("dex1", extras.getString("dex1"));
                    intent.putExtra("dex2", extras.getString("dex2"));
                    intent.putExtra("dex3", extras.getString("dex3"));
                    intent.putExtra("dex4", extras.getString("dex4"));
                    intent.putExtra("dex5", extras.getString("dex5"));
                    intent.putExtra("s_facebook", extras.getBoolean("s_facebook"));
                    intent.putExtra("s_whatsapp", extras.getBoolean("s_whatsapp"));
                    intent.putExtra("s_twitter", extras.getBoolean("s_twitter"));
                    intent.putExtra("s_instagram", extras.getBoolean("s_instagram"));
                    intent.putExtra("s_googleplus", extras.getBoolean("s_googleplus"));
                    intent.putExtra("s_youtube", extras.getBoolean("s_youtube"));
                    intent.putExtra("s_snapchat", extras.getBoolean("s_snapchat"));
                    intent.putExtra("s_others", extras.getBoolean("s_others"));
                    startService(resolveService(this, intent));
                } else {
                    Intent intent = new Intent(this, AAODService.class);
                    intent.putExtra("dex1", extras.getString("dex1"));
                    intent.putExtra("dex2", extras.getString("dex2"));
                    intent.putExtra("dex3", extras.getString("dex3"));
                    intent.putExtra("dex4", extras.getString("dex4"));
                    intent.putExtra("dex5", extras.getString("dex5"));
                    startService(resolveService(this, intent));
                }
            } else {
                if (anySocialEnabled()) {
                    Intent intent = new Intent(this, AAODService.class);
                    intent.putExtra("s_facebook", extras.getBoolean("s_facebook"));
                    intent.putExtra("s_whatsapp", extras.getBoolean("s_whatsapp"));
                    intent.putExtra("s_twitter", extras.getBoolean("s_twitter"));
                    intent.putExtra("s_instagram", extras.getBoolean("s_instagram"));
                    intent.putExtra("s_googleplus", extras.getBoolean("s_googleplus"));
                    intent.putExtra("s_youtube", extras.getBoolean("s_youtube"));
                    intent.putExtra("s_snapchat", extras.getBoolean("s_snapchat"));
                    intent.putExtra("s_others", extras.getBoolean("s_others"));
                    startService(resolveService(this, intent));
                } else {
                    startService(new Intent(this, AAODService.class));
                }
            }
        } else {
            startService(new Intent(this, AAODService.class));
        }
    }
    /**
     * Hides the status and navigation bars in sticky immersive mode and lets the window appear
     * over the lock screen.
     */
    public void setupWindow() {
        window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Above API 25 apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older releases
        // get TYPE_SYSTEM_ERROR.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }
        // FLAG_NOT_TOUCHABLE passes touches through to whatever lies below, while
        // FLAG_SHOW_WHEN_LOCKED and FLAG_DISMISS_KEYGUARD place the window relative to the
        // keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    /**
     * Starts one fingerprint session only when API 23 or later, the fingerprint permission,
     * hardware, an enrolled fingerprint and a secure keyguard are all present; otherwise it does
     * nothing and reports nothing. Each session gets a new key and cipher, and the started-session
     * count goes up by one.
     */
    public void startFingerprintAuth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                if (fingerprintManager.isHardwareDetected()) {
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        if (keyguardManager.isKeyguardSecure()) {
                            createKey();
                            if (initCipher()) {
                                cryptoObject = new FingerprintManager.CryptoObject(cipher);
                                fingerprintHandler = new FingerprintAuthCallback(getApplicationContext(), attemptCount);
                                fingerprintHandler.startAuthentication(fingerprintManager, cryptoObject);
                                attemptCount++;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Initializes the cipher for encryption with the key stored under "AAODKEY", relying on
     * createKey having set keyStore. It returns false below API 23 or on any lookup or init error,
     * so no session starts.
     */
    public boolean initCipher() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                return false;
            }
            try {
                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.getKey("AAODKEY", null);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                //Return true if the cipher has been initialized successfully
                return true;
            } catch (IOException | KeyStoreException | InvalidKeyException | UnrecoverableKeyException | NoSuchAlgorithmException | CertificateException e) {
                //Return false if cipher initialization failed
                return false;
            }
        }
        return false;
    }
    /**
     * The empty body swallows the back button, so it cannot close the activity.
     */
    @Override
    public void onBackPressed() {

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window type and flags are set before super.onCreate and setContentView.
        setupWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ss_test);
        prefs = this.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        finishReceiver = new TaskFinishReceiver();
        IntentFilter completeFilter = new IntentFilter();
        completeFilter.addAction("aaod.service");
        // Both receivers are registered here and unregistered in onDestroy; the two places must
        // stay matched.
        registerReceiver(finishReceiver, completeFilter);
        restartReceiver = new FingerprintRestartReceiver();
        IntentFilter restartFilter = new IntentFilter();
        restartFilter.addAction("finger.print");
        registerReceiver(restartReceiver, restartFilter);
        startService(new Intent(this, GuardServ.class));
        Intent intent = getIntent();
        // Keeps the launch extras when present; otherwise extras stays null and startAODService
        // starts the service without extras.
        if (intent!=null) {
            if (intent.getExtras()!=null) {
                extras =intent.getExtras();}}
        resumed = false;
        attemptCount = 0;
        // These system services exist from API 23; below it both stay null and
        // startFingerprintAuth returns before using them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = getSystemService(KeyguardManager.class);
            fingerprintManager = getSystemService(FingerprintManager.class);
        }
        startAODService();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
        unregisterReceiver(restartReceiver);
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (!(fingerprintHandler == null)) {
            if (resumed) {
                fingerprintHandler.cancelAuthentication();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // authentication restarts on every resume after the first one
        if (resumed) startFingerprintAuth();
        resumed = true;
    }
    /**
     * Finishes the activity and removes its task from recents when an "aaod.service" broadcast has
     * destroyed set to 1; other values are ignored.
     */
    public class TaskFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int finished = intent.getIntExtra("destroyed",0);
            if (finished == 1) {
                finishAndRemoveTask();
            }
        }
    }
    /**
     * Starts a new fingerprint session when a "finger.print" broadcast has restart set to 1; other
     * values are ignored.
     */
    public class FingerprintRestartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int restart = intent.getIntExtra("restart",0);
            if (restart == 1) {
                startFingerprintAuth();
            }
        }
    }
}
