/*
 * Restarts BgService after this app is updated or the device finishes booting, but only when the
 * stored preferences allow it. onReceive opens the private preference file on each broadcast and
 * branches on the action. A package-replaced broadcast starts the service only when it concerns
 * this package and "isStarted" is set. A boot broadcast needs both "bootWork" and "isStarted".
 */
package com.lorveza.animated.alwaysondisplay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorveza.animated.alwaysondisplay.services.BgService;

public class UpdateReceiver extends BroadcastReceiver {
    SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = context.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) ||
                Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // ACTION_PACKAGE_REPLACED can name any package, so its data URI's scheme-specific
            // part, the package name, must equal ours; ACTION_MY_PACKAGE_REPLACED needs no such
            // check.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) || (intent.getData() != null &&
                    intent.getData().getSchemeSpecificPart().equals(context.getPackageName()))) {
                // Both flags default to true, so an install with no saved values still starts the
                // service.
                if(prefs.getBoolean("isStarted",true)){
                    context.startService(new Intent(context, BgService.class));
                }
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (prefs.getBoolean("bootWork", true) && prefs.getBoolean("isStarted", true)) {
                context.startService(new Intent(context, BgService.class));
            }
        }
    }
}
