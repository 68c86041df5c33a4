/*
 * Runs one fingerprint prompt and reacts to its outcome. startAuthentication creates a
 * CancellationSignal and registers this object with FingerprintManager on Android M or later when
 * USE_FINGERPRINT is granted. cancelAuthentication uses that signal, so it does nothing before a
 * start or after an earlier cancel. A match stores isDoubleTap=true in the app's shared
 * preferences and stops AAODService. A cancel error broadcasts a finger.print intent asking for a
 * restart.
 */
package com.lorveza.animated.alwaysondisplay.addons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.lorveza.animated.alwaysondisplay.services.AAODService;

@SuppressLint("NewApi")
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    private CancellationSignal cancellationSignal;
    private Context context;
    private SharedPreferences preferences;
    private int failureCount;

    /**
     * failures seeds failureCount, so a caller that creates a new callback per restart can pass the
     * count forward.
     */
    public FingerprintAuthCallback(Context mContext, int failures) {
        context = mContext;
        preferences = this.context.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        failureCount = failures;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Retries are capped: once failureCount reaches 5, a cancel is ignored. Other error codes
        // are always ignored.
        if(errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED && failureCount < 5) {
            // The signal is cancelled and dropped before the broadcast, so no live request is held
            // when the restart is asked for. With failures starting at 0, broadcasts go out at
            // counts 0 to 4, five in all.
            cancelAuthentication();
            Intent i = new Intent("finger.print");
            i.putExtra("restart", 1);
            context.sendBroadcast(i);
            failureCount++;
        }
    }

    @Override
    public void onAuthenticationFailed() {
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        preferences.edit().putBoolean("isDoubleTap", true).apply();
        context.stopService(new Intent(context, AAODService.class));
    }

    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A new signal is made even when permission is missing. In that case no request
            // starts, and a later cancel only cancels the unused signal.
            cancellationSignal = new CancellationSignal();
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) ==
                    PackageManager.PERMISSION_GRANTED) {
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            }
        }
    }
}
