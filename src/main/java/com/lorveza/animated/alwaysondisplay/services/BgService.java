/*
 * Runs as a sticky foreground service that listens for screen, user-present, minute-tick and
 * call-state events, plus the app's own "music.notify", "social.notify" and "aaod.service"
 * broadcasts, and decides when to start the ss activity. Screen-off and minute-tick events call
 * isWithinSchedule to check the configured hour and minute window. When the screen is off and no
 * call is active, they go through showAodOnLock and launchLockScreen, which check permissions and
 * the "mustLocked" preference before launching. Notification broadcasts fill the per-app flags and
 * notif* strings that are passed as extras, and command broadcasts change the text of the ongoing
 * notification. SharedPreferences flags such as "isShown", "isDoubleTap" and "checkAaod" are
 * shared with other components and are cleared on create and on destroy.
 */
package com.lorveza.animated.alwaysondisplay.services;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.ui.MainActivity;
import com.lorveza.animated.alwaysondisplay.ui.ss;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class BgService extends Service {

  /**
   * Posts only the delayed gc request on user-present; onDestroy clears its pending callbacks.
   */
  private Handler handler;
  public boolean unusedFlag;

  /**
   * Set by ScreenReceiver; TimeTickReceiver launches only while this is true.
   */
  private boolean screenOff;
  /**
   * Cached result of isWithinSchedule, recomputed before each screen or tick decision.
   */
  private boolean inTimeWindow;
  private TelephonyManager telephonyManager;
  private CallStateListener phoneStateListener;
  /**
   * Written only by CallStateListener: true while ringing or off-hook. While true, screen-off and
   * tick events never launch.
   */
  private boolean inCall;
  /**
   * Makes onStartCommand create the channel and call startForeground only on its first call for
   * this instance.
   */
  private boolean started;
  private SharedPreferences prefs;
  /**
   * "unknown" means no notification is held; NotificationReceiver fills these and launchLockScreen
   * forwards them as "dex1".."dex5".
   */
  public String notifPackage = "unknown";
  public String notifPckName = "unknown";
  public String notifAppName = "unknown";
  public String notifTitle = "unknown";
  public String notifText = "unknown";

  /**
   * Parsed from "D HH:mm:ss" strings in isWithinSchedule, so the day-of-year field decides their
   * order before the time does.
   */
  private Date currentTime;
  private Date windowStart;
  private Date windowEnd;

  /**
   * Per-app flags set by the "social" extra and cleared by the "socialRemove" extra in
   * NotificationReceiver, using codes 1–7 and 9.
   */
  public boolean facebookActive;
  public boolean whatsappActive;
  public boolean twitterActive;
  public boolean instagramActive;
  public boolean googlePlusActive;
  public boolean youtubeActive;
  public boolean snapchatActive;
  public boolean othersActive;

  public BroadcastReceiver notifyReceiver;
  private BroadcastReceiver commandReceiver;

  /**
   * Last "status" extra read by CommandReceiver; it defaults to 1 when the extra is absent.
   */
  public int status;

  /**
   * Day-of-year values, 1 or 2, placed in the parsed strings; a 2 moves that time to the next day
   * so windows that cross midnight compare in order.
   */
  public int startPhase;
  public int endPhase;
  public int nowPhase;

  /**
   * Mirrors the "isAlways" preference; when true, isWithinSchedule returns true without reading
   * the clock.
   */
  public boolean alwaysOn;

  public boolean unusedFlag2;

  public Notification notification;
  public NotificationManager notificationManager;
  private NotificationCompat.Builder nb;
  /**
   * Starts at -1 in onCreate, so the first status-1 command still pushes the status-0 text.
   */
  private int lastStatus;

  private BroadcastReceiver screenReceiver;

  /**
   * Both SDK branches build on channel "AAOD", which is why onStartCommand calls createChannel
   * first. The builder is kept in nb so updateNotification can rebuild the same notification with
   * new text.
   */
  private void startForegroundNotification(){

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

      nb = new NotificationCompat.Builder(this, "AAOD");

    }else{

      nb = new NotificationCompat.Builder(this, "AAOD");
    }

    Intent notificationIntent = new Intent(this, MainActivity.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

    // Foreground notification that opens MainActivity
    notification = nb.setSmallIcon(R.drawable.ic_stat_clock)
            .setContentTitle(getResources().getString(R.string.notficationTitle))
            .setContentText(getResources().getString(R.string.notficationMsg1))
            .setOngoing(true)
            .setPriority(999)
            .setContentIntent(pendingIntent).build();

    // updateNotification also posts under id 1337, so its notify calls replace this notification's
    // text instead of adding a second one.
    startForeground(1337, notification);

  }

  /**
   * Maps a status code to content text and reposts it under id 1337. Codes 0, 3 and any other
   * unlisted code use the "mustLocked"-dependent text, and codes 1 and 6 share not2. It does
   * nothing while nb is null, that is, before onStartCommand has run.
   */
  private void updateNotification(int newStat){

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    if (nb != null) {
      if (newStat == 0) {
        if (prefs.getBoolean("mustLocked",false)) {
          nb.setContentText(getResources().getString(R.string.not_mustlocked));
        }else{
          nb.setContentText(getResources().getString(R.string.not1));
        }
      } else if (newStat == 1) {
        nb.setContentText(getResources().getString(R.string.not2));
      } else if (newStat == 2) {
        nb.setContentText(getResources().getString(R.string.status2));
      } else if (newStat == 4) {
        nb.setContentText(getResources().getString(R.string.status4));
      } else if (newStat == 5) {
        nb.setContentText(getResources().getString(R.string.status5));
      } else if (newStat == 6) {
        nb.setContentText(getResources().getString(R.string.not2));
      }else if (newStat == 7) {
        nb.setContentText(getResources().getString(R.string.status7));
      } else {
        if (prefs.getBoolean("mustLocked",false)) {
          nb.setContentText(getResources().getString(R.string.not_mustlocked));
        }else{
          nb.setContentText(getResources().getString(R.string.not1));
        }
      }

      notificationManager.notify(1337,nb.build());
      lastStatus = newStat;
    }

  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients can only start the service, not bind to it.
    return null;
  }
  @Override
  public void onCreate() {

    super.onCreate();
    lastStatus = -1;
    prefs = getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
    screenOff = false;
    facebookActive = false;
    whatsappActive = false;
    twitterActive = false;
    instagramActive = false;
    googlePlusActive = false;
    youtubeActive = false;
    snapchatActive = false;
    othersActive = false;
    unusedFlag = false;
    unusedFlag2 = false;

    inCall = false;
    started = false;
    handler = new Handler();

    // Preferences outlive the service, so leftover display flags from an earlier run are cleared
    // before any receiver can read them.
    prefs.edit().putBoolean("isShown", false).apply();
    prefs.edit().putBoolean("isDoubleTap", false).apply();
    prefs.edit().putBoolean("checkAaod", false).apply();
    prefs.edit().putBoolean("firstMesafe", false).apply();


    registerPhoneStateListener();

    screenReceiver =  new ScreenReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    // Screen on and off broadcasts reach only receivers registered at runtime, which is why this
    // is done in code.
    registerReceiver(screenReceiver,filter);

    timeTickReceiver = new TimeTickReceiver();
    IntentFilter filter2 = new IntentFilter();
    filter2.addAction(Intent.ACTION_TIME_TICK);
    // ACTION_TIME_TICK arrives once a minute and also needs a runtime registration; it drives
    // TimeTickReceiver.
    registerReceiver(timeTickReceiver, filter2);

    notifyReceiver = new NotificationReceiver();
    IntentFilter filter3 = new IntentFilter();
    filter3.addAction("music.notify");
    filter3.addAction("social.notify");

    // These custom actions go through registerAppReceiver so that on API 33+ they are registered
    // as not exported.
    registerAppReceiver(notifyReceiver, filter3);

    commandReceiver = new CommandReceiver();
    IntentFilter filter4 = new IntentFilter();
    filter4.addAction("aaod.service");

    registerAppReceiver(commandReceiver, filter4);

  }

  /**
   * On API 33+ the receiver gets RECEIVER_NOT_EXPORTED, so it only sees broadcasts sent within
   * this app; older versions use the plain two-argument registration.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onDestroy() {

    super.onDestroy();

    // Clears "isStarted" and the display flags so other components reading the preferences do not
    // see a running service.
    prefs.edit().putBoolean("isStarted", false).apply();
    prefs.edit().putBoolean("isDoubleTap", false).apply();
    prefs.edit().putBoolean("isShown", false).apply();
    prefs.edit().putBoolean("checkAaod", false).apply();
    handler.removeCallbacksAndMessages(null);
    // LISTEN_NONE stops call-state callbacks to the listener set up in registerPhoneStateListener.
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    // Unregisters the same four receivers onCreate registered, one call each.
    unregisterReceiver(screenReceiver);
    unregisterReceiver(timeTickReceiver);
    unregisterReceiver(notifyReceiver);
    unregisterReceiver(commandReceiver);

  }

  /**
   * Channels exist only from API 26. The "AAOD" id must match the one the builder uses.
   * IMPORTANCE_LOW keeps the ongoing notification silent.
   */
  public void createChannel(Context context) {

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

      NotificationManager notificationManager =
              (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      NotificationChannel channel =
              new NotificationChannel("AAOD", "AAOD Channel", NotificationManager.IMPORTANCE_LOW);

      channel.setDescription("-");

      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }

    }
  }

  /**
   * Setup runs once, guarded by started; both paths return START_STICKY so the system recreates
   * the service after killing it. The result of hasPermissions is ignored here; only its side
   * effect of showing status 7 matters.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (!started){

      createChannel(this);
      startForegroundNotification();
      started = true;
      hasPermissions();
      return START_STICKY;
    }
    return START_STICKY;
  }

  /**
   * Checks overlay, system-settings write, external-storage write, then, when "notify" is set,
   * phone-state, SMS and call-log permissions. The first missing one shows status 7 and returns
   * false. Below API 23 all of these checks are skipped.
   */
  public boolean hasPermissions(){

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      if (!Settings.canDrawOverlays(getApplicationContext())) {
        notifyPermissionMissing();
        return false;
      }
      if (!Settings.System.canWrite(getApplicationContext())) {
        notifyPermissionMissing();
        return false;
      }

      int perm = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (perm != PackageManager.PERMISSION_GRANTED) {
        notifyPermissionMissing();
        return false;
      }

      if (prefs.getBoolean("notify",false)) {

        int perm2 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE);
        int perm3 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_SMS);
        int perm4 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CALL_LOG);
        int perm5 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);

        if ( (perm2 != PackageManager.PERMISSION_GRANTED) || (perm3 != PackageManager.PERMISSION_GRANTED) || (perm4 != PackageManager.PERMISSION_GRANTED) || (perm5 != PackageManager.PERMISSION_GRANTED)) {
          notifyPermissionMissing();
          return false;
        }

      }

    }

    // Turns "musicplayerPer" off when notification-listener access has been withdrawn; this does
    // not change the return value.
    if (prefs.getBoolean("musicplayerPer", false)) {
      boolean permissionEnabled = isNotificationAccessEnabled();
      if (!permissionEnabled) {
        prefs.edit().putBoolean("musicplayerPer", false).apply();
      }
    }

    return true;

  }



  /**
   * Status 7 selects the status7 text in updateNotification.
   */
  public void notifyPermissionMissing(){


    updateNotification(7);

  }

  /**
   * Handles screen on, screen off and user present; the screen-off branch chooses between
   * launching, stopping AAODService or broadcasting "screen.off3", based on the schedule, call
   * state and preference flags.
   */
  public class ScreenReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

      inTimeWindow = false;
      // The schedule is recomputed for every action, including screen on and user present, where
      // the result is not used.
      inTimeWindow = isWithinSchedule();

      if (intent.getAction() != null) {

        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {


          screenOff = false;
          context.stopService(new Intent(context, RemoveService.class));

          // On API 26+, a pending "closeActivity" is consumed and announced on "aaod.service".
          // CommandReceiver listens on that action too; this intent has extras but no "status", so
          // it reads status 1 and shows status 0 unless that is already shown.
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            if (prefs.getBoolean("closeActivity", false)) {
              prefs.edit().putBoolean("closeActivity", false).apply();
              Intent in = new Intent("aaod.service");
              in.putExtra("destroyed", 1);
              sendBroadcast(in);
            }
          }
        }


        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

          screenOff = true;

          // Launch logic runs only inside the schedule and with no active or ringing call;
          // otherwise the else branch below just updates the notification.
          if (inTimeWindow && !inCall) {


            // Splits on the "isShown" and "isDoubleTap" pair; both true goes to the final else,
            // and both false goes to the outer else further down.
            if (prefs.getBoolean("isShown", false) || prefs.getBoolean("isDoubleTap", false)) {


              // Only a double tap is pending: launch, then clear the tap flag so the next
              // screen-off does not take this path again.
              if ((!prefs.getBoolean("isShown", false) && prefs.getBoolean("isDoubleTap", false))) {

                showAodOnLock(context);
                prefs.edit().putBoolean("isDoubleTap", false).apply();

              } else if ((prefs.getBoolean("isShown", false) && !prefs.getBoolean("isDoubleTap", false))) {

                // Only "isShown" is set: "firstMesafe" sends "wentOff" 1, otherwise "isDirty"
                // sends "wentOff" 2; with neither, the service is stopped or the display
                // relaunched below.
                if (prefs.getBoolean("firstMesafe", false)) {
                  Intent i = new Intent("screen.off3");
                  i.putExtra("wentOff", 1);
                  sendBroadcast(i);

                } else if (prefs.getBoolean("isDirty", false)) {
                  Intent i = new Intent("screen.off3");
                  i.putExtra("wentOff", 2);
                  sendBroadcast(i);

                } else {

                  // If AAODService is running it is only stopped; if not, all three flags are
                  // cleared and the display is launched.
                  prefs.edit().putBoolean("checkAaod", false).apply();

                  // The two SDK branches differ only in that API 25 and below also start
                  // RemoveService after stopping AAODService.
                  if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    if (isServiceRunning(AAODService.class)) {
                      context.stopService(new Intent(context, AAODService.class));
                    } else {
                      prefs.edit().putBoolean("isDoubleTap", false).apply();
                      prefs.edit().putBoolean("isShown", false).apply();
                      prefs.edit().putBoolean("checkAaod", false).apply();
                      showAodOnLock(context);
                    }
                  } else {

                    if (isServiceRunning(AAODService.class)) {
                      context.stopService(new Intent(context, AAODService.class));
                      context.startService(new Intent(context, RemoveService.class));

                    } else {
                      prefs.edit().putBoolean("isDoubleTap", false).apply();
                      prefs.edit().putBoolean("isShown", false).apply();
                      prefs.edit().putBoolean("checkAaod", false).apply();
                      showAodOnLock(context);
                    }

                  }

                }

              } else {

                // Both flags set: handled the same way as the "isShown"-only case when neither
                // "firstMesafe" nor "isDirty" is set.
                prefs.edit().putBoolean("checkAaod", false).apply();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                  if (isServiceRunning(AAODService.class)) {
                    context.stopService(new Intent(context, AAODService.class));
                  } else {
                    prefs.edit().putBoolean("isDoubleTap", false).apply();
                    prefs.edit().putBoolean("isShown", false).apply();
                    prefs.edit().putBoolean("checkAaod", false).apply();
                    showAodOnLock(context);
                  }
                } else {
                  if (isServiceRunning(AAODService.class)) {

                    context.stopService(new Intent(context, AAODService.class));
                    context.startService(new Intent(context, RemoveService.class));

                  } else {
                    prefs.edit().putBoolean("isDoubleTap", false).apply();
                    prefs.edit().putBoolean("isShown", false).apply();
                    prefs.edit().putBoolean("checkAaod", false).apply();
                    showAodOnLock(context);

                  }
                }
              }


            } else {

              // Neither flag set: "checkAaod" false launches; true is consumed and AAODService is
              // stopped instead, with RemoveService also started on API 25 and below.
              if (!prefs.getBoolean("checkAaod", false)) {
                showAodOnLock(context);
              } else {
                prefs.edit().putBoolean("checkAaod", false).apply();

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {

                  context.stopService(new Intent(context, AAODService.class));
                } else {
                  context.stopService(new Intent(context, AAODService.class));
                  context.startService(new Intent(context, RemoveService.class));
                }
              }

            }

          } else {
            // Out of the window or in a call: status 1 when out of the window. Status 3 means in
            // the window during a call; it has no case of its own in updateNotification and so
            // shows the default text.
            prefs.edit().putBoolean("isDoubleTap", false).apply();

            if (!inTimeWindow) {
              updateNotification(1);
            }else{
              updateNotification(3);
            }

          }

        }



        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

          screenOff = false;

          // Requests a garbage collection 2000 ms after unlock; onDestroy removes the callback if
          // it has not run yet.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              Runtime.getRuntime().gc();
            }
          }, 2000);

        }

      }

    }
  }

  /**
   * Each minute, when no call is active and neither "isShown" nor "isDoubleTap" is set, this
   * re-checks the schedule. It shows status 1 outside the window and launches when inside it with
   * the screen off. Example: with an 08:00 start and the screen off since 07:58, the 08:00 tick
   * equals windowStart, so it launches.
   */
  public class TimeTickReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

      if (!inCall) {

        if (!prefs.getBoolean("isShown", false)) {

          if (!prefs.getBoolean("isDoubleTap", false)) {

            inTimeWindow = false;
            inTimeWindow = isWithinSchedule();

            if (!inTimeWindow) {
              updateNotification(1);
            }

            if (inTimeWindow && screenOff) {
              updateNotification(0);
              showAodOnLock(context);
            }

          }
        }
      }
    }
  }

  /**
   * Acts only on intents with extras. A status other than 1 is shown as is. Status 1 is turned
   * into 0 and shown only when lastStatus is not already 0, so two status-1 broadcasts in a row
   * repost the notification once.
   */
  public class CommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      if (intent != null) {
        if (intent.getExtras() != null) {

          status = intent.getIntExtra("status",1);

          if (status != 1) {
              updateNotification(status);
              lastStatus = status;
          }else{
            if (lastStatus != 0) {
              updateNotification(0);
              lastStatus = 0;
            }
          }

        }
      }
    }
  }

  /**
   * Each intent runs two independent steps: it first stores the notification strings or sets one
   * per-app flag, then resets the strings or clears one flag. Code 8 is the default and means
   * none; codes outside 1–7 and 9 are ignored.
   */
  public class NotificationReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

      if (intent != null) {
        if (intent.getExtras() != null) {

          if (intent.getStringExtra("packageName") != null && ! intent.getStringExtra("packageName").equals("unknown")) {

            notifPackage = intent.getStringExtra("packageName");
            // getStringExtra returns null for any of these four extras that is absent, and that
            // null is stored as is.
            notifPckName = intent.getStringExtra("pckName");
            notifAppName = intent.getStringExtra("appName");
            notifTitle =  intent.getStringExtra("title");
            notifText =  intent.getStringExtra("text");

          }else{

            if (intent.getIntExtra("social", 8) != 8) {

              if (intent.getIntExtra("social", 8) == 1) {

                facebookActive = true;

              } else if (intent.getIntExtra("social", 8) == 2) {

                whatsappActive = true;

              } else if (intent.getIntExtra("social", 8) == 3) {

                twitterActive = true;

              } else if (intent.getIntExtra("social", 8) == 4) {

                instagramActive = true;

              } else if (intent.getIntExtra("social", 8) == 5) {

                googlePlusActive = true;

              } else if (intent.getIntExtra("social", 8) == 6) {

                youtubeActive = true;

              } else if (intent.getIntExtra("social", 8) == 7) {

                snapchatActive = true;

              } else if (intent.getIntExtra("social", 8) == 9) {

                othersActive = true;

              }
            }

          }

          // Runs whatever the first step did, so an intent carrying both "packageName" and
          // "removedex" = 1 ends with all five strings back at "unknown".
          if (intent.getIntExtra("removedex", 0) == 1) {

            notifPackage = "unknown";
            notifPckName = "unknown";
            notifAppName = "unknown";
            notifTitle = "unknown";
            notifText = "unknown";

          }else{

            if (intent.getIntExtra("socialRemove", 8) != 8) {

              if (intent.getIntExtra("socialRemove", 8) == 1) {

                facebookActive = false;

              } else if (intent.getIntExtra("socialRemove", 8) == 2) {

                whatsappActive = false;

              } else if (intent.getIntExtra("socialRemove", 8) == 3) {

                twitterActive = false;

              } else if (intent.getIntExtra("socialRemove", 8) == 4) {

                instagramActive = false;

              } else if (intent.getIntExtra("socialRemove", 8) == 5) {

                googlePlusActive = false;

              } else if (intent.getIntExtra("socialRemove", 8) == 6) {

                youtubeActive = false;


              } else if (intent.getIntExtra("socialRemove", 8) == 7) {

                snapchatActive = false;

              } else if (intent.getIntExtra("socialRemove", 8) == 9) {

                othersActive = false;

              }

            }

          }

        }
      }
    }
  }

  /**
   * Filters the per-app flags through the user's preferences, then launches. With "mustLocked"
   * set, it launches only while the device is locked, or when no KeyguardManager is available.
   */
  public void showAodOnLock(Context context){

    resetSocialFlags();
    
    if (prefs.getBoolean("mustLocked",false)) {

      KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      if (keyguardManager != null) {

        // isDeviceLocked needs API 22+; API 21 falls back to isKeyguardLocked.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
          if (keyguardManager.isDeviceLocked()) {
            launchLockScreen(context);
          }
        } else {
          if (keyguardManager.isKeyguardLocked()) {
            launchLockScreen(context);
          }
        }
      }else{
        launchLockScreen(context);
      }
    }else{
      launchLockScreen(context);
    }
  }

  /**
   * Window start is n1:n2 and end is n12:n22, defaulting to 08:00–23:00. Each time gets a
   * day-of-year phase so a window crossing midnight ends on day 2, and the check is start
   * inclusive and end exclusive. Example, 22:00–06:00: at 03:15 the current time is "2 03:15",
   * between "1 22:00" and "2 06:00", so true; at 12:00 it is "2 12:00", past the end, so false.
   */
  public boolean isWithinSchedule(){

    // Re-reads the preferences into the shared field before reading "isAlways" and the window
    // settings.
    prefs = getSharedPreferences("com.lorveza.animated.alwaysondisplay", MODE_PRIVATE);
    alwaysOn = prefs.getBoolean("isAlways",false);
    startPhase = 1;
    endPhase = 1;
    nowPhase = 1;
    boolean within = false;

    if (!alwaysOn){

      long now = System.currentTimeMillis();
      // Hour and minute are taken from the formatted current time in the default locale, and the
      // minute is re-padded below.
      SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.getDefault());
      SimpleDateFormat minuteFormat = new SimpleDateFormat("m", Locale.getDefault());
      String hour = hourFormat.format(now);
      String min = minuteFormat.format(now);
      int hourInt = Integer.valueOf(hour);
      int minInt = Integer.valueOf(min);
      int n1 = prefs.getInt("n1", 8);
      int n2 = prefs.getInt("n2", 0);
      int n12 = prefs.getInt("n12", 23);
      int n22 = prefs.getInt("n22", 0);

      // The "D" pattern is the day in the year, so the phase 1 or 2 in front of the time yields
      // dates exactly one day apart.
      SimpleDateFormat format = new SimpleDateFormat("D HH:mm:ss", Locale.getDefault());

      // Pads single digits so the parsed strings match "HH:mm", for example 7 becomes "07".
      if (hourInt < 10){
        hour = "0" + String.valueOf(hourInt);
      }else{
        hour = String.valueOf(hourInt);
      }

      if (minInt  < 10){
        min = "0" + String.valueOf(minInt);
      }else{
        min = String.valueOf(minInt);
      }

      String n1s = "";
      String n2s = "";
      String n12s = "";
      String n22s = "";

      if (n1 < 10){
        n1s = "0" + String.valueOf(n1);
      }else{
        n1s = String.valueOf(n1);
      }

      if (n2 < 10){
        n2s = "0" + String.valueOf(n2);
      }else{
        n2s = String.valueOf(n2);
      }

      if (n12 < 10){
        n12s = "0" + String.valueOf(n12);
      }else{
        n12s = String.valueOf(n12);
      }

      if (n22 < 10){
        n22s = "0" + String.valueOf(n22);
      }else{
        n22s = String.valueOf(n22);
      }

      // Start hour before end hour is a same-day window, so every branch uses phase 1 and only
      // clock times are compared.
      if (n1 < n12) {

        if (hourInt < n1) {

          startPhase = 1;
          endPhase = 1;
          nowPhase = 1;

        }else if (hourInt == n1){

          startPhase = 1;
          endPhase = 1;
          nowPhase = 1;

        } else if (n1 < hourInt && hourInt < n12) {

          startPhase = 1;
          endPhase = 1;
          nowPhase = 1;

        } else if (hourInt == n12) {

          startPhase = 1;
          endPhase = 1;
          nowPhase = 1;

        } else {

          startPhase = 1;
          endPhase = 1;
          nowPhase = 1;

        }

      } else if (n1 == n12) {

        // Start minute after end minute wraps almost a full day. Example, 10:30–10:10: at 10:20
        // the current time is "2 10:20", past the end "2 10:10", so false; at 10:40 it is "1
        // 10:40", past the start, so true.
        if (n2 > n22) {

          if (hourInt < n1) {

            startPhase = 1;
            endPhase = 2;
            nowPhase = 2;

          } else if (hourInt == n1) {

            if (minInt < n22) {

              startPhase = 1;
              endPhase = 2;
              nowPhase = 2;

            }else if (minInt == n22){

              startPhase = 1;
              endPhase = 2;
              nowPhase = 1;

            }else if (n22 < minInt && minInt < n2) {

              startPhase = 1;
              endPhase = 2;
              nowPhase = 2;

            }else if (minInt == n2){

              startPhase = 1;
              endPhase = 2;
              nowPhase = 1;

            }else{

              startPhase = 1;
              endPhase = 2;
              nowPhase = 1;

            }

          }else{

            startPhase = 1;
            endPhase = 2;
            nowPhase = 1;

          }

        } else if (n2 == n22) {

          startPhase = 1;
          endPhase = 1;
          nowPhase = 1;

        }else if (n2 < n22) {

          startPhase = 1;
          endPhase = 1;
          nowPhase = 1;

        }


      } else {

        if (hourInt < n12) {

          startPhase = 1;
          endPhase = 2;
          nowPhase = 2;

        } else if (hourInt == n12) {

          if (minInt < n22) {

            startPhase = 1;
            endPhase = 2;
            nowPhase = 2;

          } else if (minInt == n22) {

            startPhase = 1;
            endPhase = 2;
            nowPhase = 2;

          } else{

            startPhase = 1;
            endPhase = 2;
            nowPhase = 2;

          }

        } else if (n12 < hourInt && hourInt < n1) {

          startPhase = 1;
          endPhase = 2;
          nowPhase = 2;

        }else if (hourInt == n1) {

          if (minInt < n2) {

            startPhase = 1;
            endPhase = 2;
            nowPhase = 2;

          } else if (minInt == n2) {

            startPhase = 1;
            endPhase = 2;
            nowPhase = 1;

          } else{

            startPhase = 1;
            endPhase = 2;
            nowPhase = 1;

          }

        }else{

          startPhase = 1;
          endPhase = 2;
          nowPhase = 1;

        }

      }

      // The parse results are stored in the fields and compared below; the catch only logs.
      try {

        this.windowEnd = format.parse(String.valueOf(endPhase) + " " + n12s + ":" + n22s + ":00");
        this.windowStart = format.parse(String.valueOf(startPhase) + " " + n1s + ":" + n2s + ":00");
        this.currentTime = format.parse(String.valueOf(nowPhase) + " " + hour + ":" + min + ":00");

      } catch (ParseException e) {
        Log.d("com.lorveza", e.toString());
      }

      // Start counts as inside and end as outside; for 08:00–23:00, 08:00 is true and 23:00 is
      // false.
      if (currentTime.equals(windowStart) || ((currentTime.after(windowStart)))){

        if (!currentTime.equals(windowEnd)){
          if (currentTime.before(windowEnd)) {
            within = true;
          }else{
            within = false;
          }
        }else{
          within = false;
        }
      }else{
        within = false;
      }

    }else{
      // "isAlways" set means every moment is inside the window.
      within = true;
    }

    return within;

  }

  /**
   * Keeps inCall current: ringing and off-hook set it, idle clears it; other states leave it
   * unchanged.
   */
  private class CallStateListener extends PhoneStateListener{

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

      super.onCallStateChanged(state, incomingNumber);

      switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:

          inCall = false;

          break;

        case TelephonyManager.CALL_STATE_OFFHOOK:

          inCall = true;

          break;

        case TelephonyManager.CALL_STATE_RINGING:

          inCall = true;

          break;

      }
    }

  }

  /**
   * True when any of the eight per-app flags is set; this decides whether launchLockScreen adds
   * the "s_*" extras.
   */
  public boolean hasSocialNotifications(){

    return (facebookActive || whatsappActive || twitterActive || instagramActive || googlePlusActive || youtubeActive || snapchatActive || othersActive);

  }

  /**
   * Matches by fully qualified class name against the services reported by ActivityManager and
   * returns false when the manager is null.
   */
  private boolean isServiceRunning(Class<?> serviceClass) {

    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

    if (manager != null) {
      Iterator<ActivityManager.RunningServiceInfo> iterator = manager.getRunningServices(Integer.MAX_VALUE).iterator();
      while (iterator.hasNext()) {
        ActivityManager.RunningServiceInfo service = iterator.next();
        if (serviceClass.getName().equals(service.service.getClassName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Gated by hasPermissions. "musicplayer" decides whether the notification strings go out as
   * "dex1".."dex5", and hasSocialNotifications decides whether the eight "s_*" flags go too. Each
   * of the four variants shows status 0 and adds FLAG_ACTIVITY_NEW_TASK, which is required to
   * start an activity from a service context.
   */
  private void launchLockScreen(Context context){

    if (hasPermissions()) {

      if (prefs.getBoolean("musicplayer", false)) {
        if (hasSocialNotifications()) {

          updateNotification(0);

          Intent x = new Intent(context, ss.class);
          x.putExtra("dex1", notifPackage);
          x.putExtra("dex2", notifPckName);
          x.putExtra("dex3", notifAppName);
          x.putExtra("dex4", notifTitle);
          x.putExtra("dex5", notifText);
          x.putExtra("s_facebook", facebookActive);
          x.putExtra("s_whatsapp", whatsappActive);
          x.putExtra("s_twitter", twitterActive);
          x.putExtra("s_instagram", instagramActive);
          x.putExtra("s_googleplus", googlePlusActive);
          x.putExtra("s_youtube", youtubeActive);
          x.putExtra("s_snapchat", snapchatActive);
          x.putExtra("s_others", othersActive);
          x.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(x);

        } else {
          updateNotification(0);
          Intent x = new Intent(context, ss.class);
          x.putExtra("dex1", notifPackage);
          x.putExtra("dex2", notifPckName);
          x.putExtra("dex3", notifAppName);
          x.putExtra("dex4", notifTitle);
          x.putExtra("dex5", notifText);
          x.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(x);
        }
      } else {
        if (hasSocialNotifications()) {
          updateNotification(0);

          Intent x = new Intent(context, ss.class);
          x.putExtra("s_facebook", facebookActive);
          x.putExtra("s_whatsapp", whatsappActive);
          x.putExtra("s_twitter", twitterActive);
          x.putExtra("s_instagram", instagramActive);
          x.putExtra("s_googleplus", googlePlusActive);
          x.putExtra("s_youtube", youtubeActive);
          x.putExtra("s_snapchat", snapchatActive);
          x.putExtra("s_others", othersActive);
          x.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(x);

        } else {
          updateNotification(0);
          Intent x = new Intent(context, ss.class);
          x.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(x);
        }
      }

    }else{
      // hasPermissions has already shown status 7 at this point; this repeats the same update.
      updateNotification(7);
    }

  }

  /**
   * The "enabled_notification_listeners" setting holds colon-separated flattened component names.
   * Access counts as granted when any entry belongs to this package, and a null or empty value
   * returns false.
   */
  private boolean isNotificationAccessEnabled() {

    String pkgName = getPackageName();
    final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
    if (!TextUtils.isEmpty(flat)) {
      String[] names = flat.split(":");
      for (int i = 0; i < names.length; i++) {
        final ComponentName cn = ComponentName.unflattenFromString(names[i]);
        if (cn != null) {
          if (TextUtils.equals(pkgName, cn.getPackageName())) {
            return true;
          }
        }
      }
    }
    return false;
  }


  /**
   * The listener is created even when TelephonyManager is null, but it is registered only when the
   * manager exists.
   */
  private void registerPhoneStateListener(){

    phoneStateListener = new CallStateListener();
    telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    if (telephonyManager != null) {
      telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
    }

  }

  /**
   * Registered in onCreate and unregistered in onDestroy, like the other receivers.
   */
  private BroadcastReceiver timeTickReceiver;

  /**
   * Called before each launch. It clears any per-app flag whose matching preference is off,
   * keeping only the flags the user enabled. When "musicplayer" is off it resets the notification
   * strings so stale text is not forwarded.
   */
  public void resetSocialFlags(){


    if (!prefs.getBoolean("s_facebook",false)) {
      facebookActive = false;
    }

    if (!prefs.getBoolean("s_whatsapp",false)) {
      whatsappActive = false;
    }

    if (!prefs.getBoolean("s_twitter",false)) {
      twitterActive = false;
    }

    if (!prefs.getBoolean("s_instagram",false)) {
      instagramActive = false;
    }

    if (!prefs.getBoolean("s_gooleplus",false)) {
      googlePlusActive = false;
    }

    if (!prefs.getBoolean("s_youtube",false)) {
      youtubeActive = false;
    }


    if (!prefs.getBoolean("s_snapchat",false)) {
      snapchatActive = false;
    }

    if (!prefs.getBoolean("s_others",false)) {
      othersActive = false;
    }

    if (!prefs.getBoolean("musicplayer",false)) {
      notifPackage = "unknown";
      notifPckName = "unknown";
      notifAppName = "unknown";
      notifTitle = "unknown";
      notifText = "unknown";
    }

  }

}
