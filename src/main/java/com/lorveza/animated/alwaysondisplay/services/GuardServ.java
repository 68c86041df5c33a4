/*
 * Turns off the keyguard for as long as this service lives and cannot be bound. onCreate gets a
 * KeyguardLock with a fixed tag and disables it. onDestroy re-enables that same lock, so the two
 * calls must stay paired on one lock object.
 */
package com.lorveza.animated.alwaysondisplay.services;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class GuardServ extends Service {
    public static String packagePrefix = "com.lorveza";
    KeyguardManager keyguardManager;
    KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if(keyguardManager != null){
            keyguardLock = keyguardManager.newKeyguardLock("com.lorveza");
            keyguardLock.disableKeyguard();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        keyguardLock.reenableKeyguard();
    }
}
