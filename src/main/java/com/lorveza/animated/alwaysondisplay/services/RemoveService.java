/*
 * Shows a full-screen transparent overlay inflated from removelayout for as long as this service
 * runs; the service cannot be bound. The window flags keep the screen on, show the overlay over
 * the lock screen, turn the screen on and dismiss the keyguard. onCreate builds the layout
 * parameters and adds the view, and onDestroy removes it.
 */
package com.lorveza.animated.alwaysondisplay.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.lorveza.animated.alwaysondisplay.R;

public class RemoveService extends Service {
    public SharedPreferences prefs;

    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    View overlayView;
    LayoutInflater inflater;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressLint("InflateParams")
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            overlayView = inflater.inflate(R.layout.removelayout, null);
            // From Android O, API 26, apps must use TYPE_APPLICATION_OVERLAY for overlay windows,
            // so that type is chosen above N_MR1 and TYPE_SYSTEM_ERROR below it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSPARENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSPARENT);
            }
            // A freshly inflated view has no window token, so this adds it once; the check skips
            // addView if it is already attached.
            if(overlayView.getWindowToken()==null) {
                windowManager.addView(overlayView, layoutParams);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // getParent is non-null only after addView succeeded, so removeView is skipped for a view
        // that was never added.
        if (overlayView.getParent() != null) {
            windowManager.removeView(overlayView);
        }
        overlayView.removeCallbacks(null);
    }
}
