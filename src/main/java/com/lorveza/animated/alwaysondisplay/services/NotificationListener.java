/*
 * Watches status-bar notifications and rebroadcasts, to this app's own package only, what it
 * learns about music playback and social apps. For each posted notification, findMusicReceiver
 * decides whether its app owns a media-button receiver while audio plays, and classify maps its
 * package to a social code from the user's switches. The results go out as "music.notify" and
 * "social.notify" broadcasts, and removals send matching removal extras. A "notify.listener"
 * broadcast with command "list" replays the same scan over all active notifications.
 * findMusicReceiver writes musicPackage, which onNotificationRemoved later reads.
 */
package com.lorveza.animated.alwaysondisplay.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.Objects;

public class NotificationListener extends NotificationListenerService {

    /**
     * Registered in onCreate for "notify.listener"; as an inner class it calls the enclosing
     * service's getActiveNotifications, findMusicReceiver and classify directly.
     */
    public class CommandReceiver extends BroadcastReceiver {
        public CommandReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            // Only the "list" command is handled, and only on Android M or later; any other
            // command is ignored.
            if (command.equals("list") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activeNotifications = getActiveNotifications();
                // null while the listener is not connected
                if (activeNotifications == null) {
                    return;
                }

                // Only the first active notification whose app resolves to a music receiver is
                // reported: the break stops after one "music.notify".
                for (StatusBarNotification notification : activeNotifications) {
                    String musicReceiver = findMusicReceiver(notification);
                    if (!musicReceiver.equals("bos")) {
                        PackageManager packageManager = getApplicationContext().getPackageManager();
                        ApplicationInfo applicationInfo;
                        try {
                            applicationInfo = packageManager.getApplicationInfo(notification.getPackageName(), 0);
                        } catch (final PackageManager.NameNotFoundException e) {
                            applicationInfo = null;
                        }
                        // getApplicationLabel returns a CharSequence, which is cast here; a
                        // package that cannot be resolved is labelled "unknown".
                        final String applicationName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "unknown");
                        Bundle extras = notification.getNotification().extras;
                        Intent intent2 = new Intent("music.notify");
                        intent2.putExtra("pckName", musicReceiver);
                        intent2.putExtra("packageName", notification.getPackageName());
                        intent2.putExtra("appName", applicationName);
                        // Objects.toString with a null default keeps a missing title or text as
                        // null instead of the string "null".
                        intent2.putExtra("title", Objects.toString(extras.getCharSequence("android.title"), null));
                        intent2.putExtra("text", Objects.toString(extras.getCharSequence("android.text"), null));
                        intent2.setPackage(getPackageName());
                        sendBroadcast(intent2);
                        break;
                    }
                }

                // Unlike the music loop, this one reports every notification whose code is not 8;
                // firstStart 1 marks replayed results, while onNotificationPosted sends 0.
                for (StatusBarNotification notification : activeNotifications) {
                    int social = classify(notification);
                    if (social != 8) {
                        Intent intent2 = new Intent("social.notify");
                        intent2.putExtra("social", social);
                        intent2.putExtra("firstStart", 1);
                        intent2.setPackage(getPackageName());
                        sendBroadcast(intent2);
                    }
                }

            }
        }
    }

    /**
     * Snapshot filled by the "list" command and reused only within that call.
     */
    public StatusBarNotification activeNotifications[];
    public BroadcastReceiver commandReceiver;

    public SharedPreferences prefs;
    public boolean[] socialFlags;
    public AudioManager audioManager;
    /**
     * "bos" is the sentinel for "no music app"; callers compare against it with equals.
     */
    public String musicReceiverClass = "bos";
    public String musicPackage = "bos";

    /**
     * Re-reads all eight switches on every call, so a toggle takes effect on the next notification
     * without a restart. It returns 1 to 7 for the listed apps when their switch is on, 9 for any
     * other package outside the excluded prefixes when "s_others" is on, and 8 otherwise. Example:
     * for "com.whatsapp" with s_whatsapp off and s_others on, the WhatsApp branch fails, but the
     * name does not start with any excluded prefix, so the result is 9.
     */
    public int classify(StatusBarNotification sbNotification) {
        socialFlags[0] = prefs.getBoolean("s_facebook", false);
        socialFlags[1] = prefs.getBoolean("s_whatsapp", false);
        socialFlags[2] = prefs.getBoolean("s_twitter", false);
        socialFlags[3] = prefs.getBoolean("s_instagram", false);
        socialFlags[4] = prefs.getBoolean("s_gooleplus", false);
        socialFlags[5] = prefs.getBoolean("s_youtube", false);
        socialFlags[6] = prefs.getBoolean("s_snapchat", false);
        socialFlags[7] = prefs.getBoolean("s_others", false);
        int social = 8;
        String pckName = sbNotification.getPackageName();
        //facebook
        if ((pckName.equals("com.facebook.katana") || pckName.equals("com.facebook.orca")) && socialFlags[0]) {
            //fb
            social = 1;
        } else if (pckName.equals("com.whatsapp") && socialFlags[1]) {
            //whp
            social = 2;
        } else if (pckName.equals("com.twitter.android") && socialFlags[2]) {
            //twitter
            social = 3;
        } else if (pckName.equals("com.instagram.android") && socialFlags[3]) {
            //insta
            social = 4;
        } else if (pckName.equals("com.google.android.apps.plus") && socialFlags[4]) {
            //gplus
            social = 5;
        } else if (pckName.equals("com.google.android.youtube") && socialFlags[5]) {
            //yt
            social = 6;
        } else if (pckName.equals("com.snapchat.android") && socialFlags[6]) {
            //snap
            social = 7;
        } else if (!pckName.startsWith("com.lorveza") && !pckName.startsWith("android")
                && !pckName.startsWith("com.android") && !pckName.startsWith("com.google")
                && !pckName.startsWith("com.samsung") && socialFlags[7]) {
           //other social apps
            social = 9;
        }

        return social;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        // Must be allocated here, before any callback, because classify writes into all eight
        // slots.
        socialFlags = new boolean[8];
        //create the receiver
        commandReceiver = new CommandReceiver();
        //register it
        IntentFilter filter = new IntentFilter();
        filter.addAction("notify.listener");
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as the service.
        registerReceiver(commandReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The superclass binder is what the system binds to in order to deliver notification
        // callbacks.
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //unregister the command receiver
        unregisterReceiver(commandReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbNotification) {
        // Besides returning the receiver class, this call records musicPackage, which
        // onNotificationRemoved compares against.
        final String musicReceiver = findMusicReceiver(sbNotification);

        if (!musicReceiver.equals("bos")) {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = packageManager.getApplicationInfo(sbNotification.getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                applicationInfo = null;
            }
            final String applicationName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "unknown");
            Bundle extras = sbNotification.getNotification().extras;
            Intent intent = new Intent("music.notify");
            intent.putExtra("pckName", musicReceiver);
            intent.putExtra("packageName", sbNotification.getPackageName());
            intent.putExtra("appName", applicationName);
            intent.putExtra("title", Objects.toString(extras.getCharSequence("android.title"), null));
            intent.putExtra("text", Objects.toString(extras.getCharSequence("android.text"), null));
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        int social = classify(sbNotification);
        // With "s_others" on, a broadcast goes out even for code 8, so listeners see every posted
        // notification; otherwise code 8 is dropped.
        if (prefs.getBoolean("s_others", false)) {
            Intent intent = new Intent("social.notify");
            intent.putExtra("social", social);
            intent.putExtra("firstStart", 0);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            if (social != 8) {
                Intent intent = new Intent("social.notify");
                intent.putExtra("social", social);
                intent.putExtra("firstStart", 0);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbNotification) {
        String pckName = sbNotification.getPackageName();
        // Only a removal from the package last recorded as the music app sends "removedex";
        // resetting musicPackage to "bos" stops a second removal from that app repeating it.
        if (pckName.equals(musicPackage)) {
            musicPackage = "bos";
            Intent intent = new Intent("music.notify");
            intent.putExtra("removedex", 1);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        int social = classify(sbNotification);
        if (prefs.getBoolean("s_others", false)) {
            Intent intent = new Intent("social.notify");
            // Removals carry "socialRemove" rather than "social", so receivers can tell a removal
            // from an arrival; the filtering rule is the same as in onNotificationPosted.
            intent.putExtra("socialRemove", social);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            if (social != 8) {
                Intent intent = new Intent("social.notify");
                intent.putExtra("socialRemove", social);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Queries every ACTION_MEDIA_BUTTON broadcast receiver on each call. It returns the class name
     * of the first one in the notification's package, but only while music is active; otherwise it
     * returns "bos". musicReceiverClass is reset on every call, while musicPackage keeps its last
     * match.
     */
    public String findMusicReceiver(StatusBarNotification sbNotification) {
        List<ResolveInfo> mediaReceivers = getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0);
        String pckName = sbNotification.getPackageName();
        musicReceiverClass = "bos";
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        for (ResolveInfo info : mediaReceivers) {
            if (info.activityInfo.packageName != null && info.activityInfo.packageName.equals(pckName)) {
                if (audioManager.isMusicActive()) {
                    musicReceiverClass = info.activityInfo.name;
                    musicPackage = pckName;
                    break;
                }
            }
        }

        return musicReceiverClass;
    }
}
