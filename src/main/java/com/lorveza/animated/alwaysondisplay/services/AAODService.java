/*
 * Shows the always-on display as a full-screen overlay window. onCreate reads the sticky battery
 * state and stops at once if a battery rule refuses; otherwise showOverlay inflates the layout,
 * loads the theme images and text styles, and adds the window. One Handler drives the timed work:
 * GIF playback, edge lighting and anti-burn shifts. DisplayReceiver feeds clock ticks, battery
 * changes and notification updates into the views, and stops the service when a battery or
 * time-window rule fails. onDestroy removes the window, timers and receiver, then either
 * broadcasts to ss or leaves a flag, depending on whether the screen is on.
 */
package com.lorveza.animated.alwaysondisplay.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.adapter.AppGuard;
import com.lorveza.animated.alwaysondisplay.addons.GradientFactory;
import com.lorveza.animated.alwaysondisplay.addons.edgeLighting;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The always-on display: an overlay window with the selected theme, clock, date, own text,
 * battery, music and social marks and edge lighting, drawn from the preferences Settings stores.
 * ss starts it; it stops itself on a double tap, a long press or a battery rule, BgService and
 * FingerprintAuthCallback stop it from outside.
 */
public class AAODService extends Service {

    /** Extra keys of the social marks, in the order of R.array.socials. */
    private static final String[] SOCIAL_KEYS = {"s_facebook", "s_whatsapp", "s_twitter", "s_instagram",
            "s_googleplus", "s_youtube", "s_snapchat", "s_others"};
    /** One mark per selectedBatteryIcon 1 to 10, put before the level. */
    private static final String BATTERY_ICONS = "\u25AE\u25AF\u2588\u25A0\u25A1\u26A1\u25CF\u25CB\u25C6\u25C7";

    private SharedPreferences prefs;
    private WindowManager windowManager;
    private View overlayView;
    private View content;
    private ImageView animView, overlayImage;
    private TextView clockText, dateText, myText, batteryText, musicText, socialText;
    private edgeLighting edge;
    private GifDrawable gifDrawable;
    /**
     * Decoded contents of the theme's still image, animation and layer image. Each is null when
     * its file is missing or reading fails.
     */
    private byte[] pngBytes, gifBytes, overlayBytes;
    /**
     * viewSlot 1 swaps which ImageView plays the animation. repeatFlag 0 lets the still png show
     * between plays. frequency holds the playback setting described at playRunnable.
     */
    private int viewSlot, repeatFlag, frequency;
    private boolean defaultTheme;
    /**
     * Created on the main thread that constructs the service, so every posted runnable runs there
     * and may touch views.
     */
    private final Handler handler = new Handler();
    private final Random random = new Random();
    private BroadcastReceiver receiver;
    /** The music and social marks shown: ss's extras, then each change NotificationListener sends. */
    private final Bundle shown = new Bundle();
    /**
     * Starts at 100 and not charging, so batteryRefusal cannot refuse before a battery intent has
     * been read.
     */
    private int batteryLevel = 100;
    private boolean charging;
    /** The aaod.service status that closed the display (2, 4, 5 battery, 6 time window), 0 while allowed. */
    private int refusedStatus;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        // One receiver handles the four actions and, through the second registration below, the
        // battery broadcast; the single unregisterReceiver in onDestroy removes both
        // registrations.
        receiver = new DisplayReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("screen.off3");
        filter.addAction("music.notify");
        filter.addAction("social.notify");
        registerReceiver(receiver, filter);
        // The battery broadcast is sticky: registering returns the current state at once.
        readBattery(registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        // Checked before any window exists, so a refused start never shows the overlay; the status
        // is kept for onDestroy's broadcast.
        refusedStatus = batteryRefusal();
        if (refusedStatus != 0) {
            stopSelf();
            // Skipping showOverlay leaves overlayView null, which onStartCommand and the receiver
            // test before touching any view.
            return;
        }
        showOverlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extras from ss merge into shown, so a later start adds to or overwrites earlier keys
        // rather than replacing them; they are ignored when no overlay was shown.
        if (overlayView != null && intent != null && intent.getExtras() != null) {
            shown.putAll(intent.getExtras());
            showExtras();
        }
        // The system does not restart the service after killing it; ss has to start it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every pending runnable first, so none of them runs against the views removed
        // below.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(receiver);
        if (gifDrawable != null) {
            gifDrawable.stop();
        }
        // The token is null when the view was never added, as on a refused start, so removeView is
        // only called for an attached window.
        if (overlayView != null && overlayView.getWindowToken() != null) {
            windowManager.removeView(overlayView);
        }
        // Clears the flag that showOverlay set once the window was added.
        prefs.edit().putBoolean("isShown", false).apply();
        stopService(new Intent(this, GuardServ.class));
        // With the screen on (tap, long press, fingerprint) ss is finished at once; after a screen
        // off BgService finishes it when the screen comes on again.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen on. A refusal always broadcasts at once with its
        // status, even with the screen off; for example a low battery sends destroyed 1 with
        // status 2.
        if (powerManager == null || powerManager.isInteractive() || refusedStatus != 0) {
            Intent in = new Intent("aaod.service");
            in.putExtra("destroyed", 1);
            if (refusedStatus != 0) {
                in.putExtra("status", refusedStatus);
            }
            sendBroadcast(in);
        } else {
            prefs.edit().putBoolean("closeActivity", true).apply();
        }
    }

    /** 2: level below closeBatteryLvl, 4: not charging with onlycharging, 5: charging with offcharging. */
    private int batteryRefusal() {
        // The order decides the status when several rules fail: with level 10, closeBatteryLvl 15,
        // charging and offcharging on, the result is 2, not 5. With the default of 0 the level
        // rule never refuses.
        if (batteryLevel < prefs.getInt("closeBatteryLvl", 0)) {
            return 2;
        } else if (prefs.getBoolean("onlycharging", false) && !charging) {
            return 4;
        } else if (prefs.getBoolean("offcharging", false) && charging) {
            return 5;
        }
        return 0;
    }

    /** The time window n1:n2 to n12:n22 of BgService (start inclusive, end exclusive), or always. */
    private boolean inTimeWindow() {
        Date now = new Date();
        // Minutes since midnight; for example 21:30 gives 21 * 60 + 30 = 1290.
        int minute = Integer.valueOf(new SimpleDateFormat("H", Locale.US).format(now)) * 60
                + Integer.valueOf(new SimpleDateFormat("m", Locale.US).format(now));
        int start = prefs.getInt("n1", 8) * 60 + prefs.getInt("n2", 0);
        int end = prefs.getInt("n12", 23) * 60 + prefs.getInt("n22", 0);
        // When start is after end, the window crosses midnight. With 22:00 to 06:00 (1320 to 360),
        // 23:00 (1380) and 05:00 (300) are inside and 12:00 (720) is not. Equal start and end
        // gives an empty window unless isAlways is set.
        return prefs.getBoolean("isAlways", false)
                || (start <= end ? minute >= start && minute < end : minute >= start || minute < end);
    }

    private void readBattery(Intent battery) {
        // registerReceiver returns null when no sticky battery intent exists; the current values
        // then stay unchanged.
        if (battery == null) {
            return;
        }
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scales the level to a percent with integer division; for example level 150 of scale 300
        // gives 50. A missing or zero scale is treated as 100.
        batteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 / (scale > 0 ? scale : 100);
        // Any non-zero plug type counts as charging.
        charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    private void showOverlay() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayView = LayoutInflater.from(this).inflate(R.layout.aaod_layout, null);
        content = overlayView.findViewById(R.id.aaod_content);
        clockText = overlayView.findViewById(R.id.aaod_clock);
        dateText = overlayView.findViewById(R.id.aaod_date);
        myText = overlayView.findViewById(R.id.aaod_mytext);
        batteryText = overlayView.findViewById(R.id.aaod_battery);
        musicText = overlayView.findViewById(R.id.aaod_music);
        socialText = overlayView.findViewById(R.id.aaod_social);

        // Keeps the screen on, turns it on, and shows the window over the lock screen for as long
        // as it is added.
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // With this flag touches pass through the window, so the double-tap and long-press
        // dismissal below cannot fire.
        if (prefs.getBoolean("untouchable", false)) {
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        // Uses TYPE_APPLICATION_OVERLAY from Android O on and the older system window type before
        // it; both need the draw-over-other-apps permission.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, flags, PixelFormat.TRANSLUCENT);
        // Window brightness on a 0 to 1 scale; the default 30 gives 0.3.
        layoutParams.screenBrightness = prefs.getInt("brightness", 30) / 100f;

        // The theme and texts are set up before addView, so the window appears with its content
        // already in place.
        loadTheme();
        showTexts();
        // Added last, the edge view lies above the other children, and aaod_layout's root must be
        // a FrameLayout for this cast. It starts hidden and edgeRunnable shows it at once.
        if (prefs.getBoolean("edgeWork", true)) {
            edge = new edgeLighting(this);
            edge.setVisibility(View.GONE);
            ((FrameLayout) overlayView).addView(edge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            handler.post(edgeRunnable);
        }
        if (prefs.getBoolean("antiburn", true)) {
            // The first shift comes one interval after showing. Intervals below 1 second are
            // raised to 1 so the handler never reposts with no delay.
            handler.postDelayed(antiburnRunnable, Math.max(1, prefs.getInt("antiburn_interval", 10)) * 1000L);
        }

        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the view keep receiving the gesture, so the detector
                // can report double taps and long presses.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (prefs.getBoolean("dtUnlock", true)) {
                    dismiss();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (prefs.getBoolean("hardpress", false)) {
                    dismiss();
                }
            }
        });
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        // isShown is written only after the window has been added.
        windowManager.addView(overlayView, layoutParams);
        prefs.edit().putBoolean("isShown", true).apply();
        // Asks the notification listener to send the notifications that are already posted.
        Intent list = new Intent("notify.listener");
        list.putExtra("command", "list");
        sendBroadcast(list);
    }

    /** Double tap or long press: the next screen off shows the display again (BgService). */
    private void dismiss() {
        // Stored before stopSelf. refusedStatus is still 0, so onDestroy reports destroyed without
        // a status when the screen is on.
        prefs.edit().putBoolean("isDoubleTap", true).apply();
        stopSelf();
    }

    /** The theme that MainActivity shows for "selectedP": the default theme is row 1. */
    private void loadTheme() {
        // The default of 1 means that with no stored choice the default theme loads without
        // opening the database.
        int selected = prefs.getInt("selectedP", 1);
        if (selected != 1) {
            AnimationDatabaseHelper db = new AnimationDatabaseHelper(this);
            Cursor cursor = db.getProductById(String.valueOf(selected));
            // When no row matches, nothing is read and the default theme is shown below.
            if (cursor.moveToFirst()) {
                // Reads the product row by column index, so this depends on the table's column
                // order.
                int themeId = cursor.getInt(1);
                int themeType = cursor.getInt(3);
                int storageType = cursor.getInt(4);
                int storageSubType = cursor.getInt(5);
                int layerId = cursor.getInt(6);
                int fileId = cursor.getInt(7);
                viewSlot = cursor.getInt(9);
                repeatFlag = cursor.getInt(10);
                AppGuard guard = new AppGuard();
                String baseDir = guard.decryptOrFail("");
                String pngDirA = guard.decryptOrFail("") + guard.decryptOrFail("");
                String pngDirB = guard.decryptOrFail("") + guard.decryptOrFail("");
                String pngDirC = guard.decryptOrFail("") + guard.decryptOrFail("");
                String pngDirD = guard.decryptOrFail("") + guard.decryptOrFail("");
                String customDir = guard.decryptOrFail("") + guard.decryptOrFail("");
                // Own themes are those whose theme type is not 1 and whose storage type is 2 or
                // more. Their files are read as plain bytes; the others are AES-decrypted with
                // guard.key.
                boolean own = themeType != 1 && storageType >= 2;
                // Type 1 themes are named by themeId in the base directory; the others by fileId
                // in the own or first png directory.
                String dir = themeType == 1 ? baseDir : own ? customDir : pngDirA;
                int id = themeType == 1 ? themeId : fileId;
                pngBytes = readFile(dir + "/." + id + ".png", !own, guard.key);
                gifBytes = readFile(dir + "/." + id + ".gif", !own, guard.key);
                // A layer image is read only for storage types 0 to 2 of themes other than type 1.
                // Type 0 uses the fourth directory, sub type 1 the second and the rest the third;
                // layers of type 0 or sub type 1 are decrypted.
                if (themeType != 1 && storageType < 3) {
                    String layerDir = storageType == 0 ? pngDirD : storageSubType == 1 ? pngDirB : pngDirC;
                    overlayBytes = readFile(layerDir + "/." + layerId + ".png", storageType == 0 || storageSubType == 1, guard.key);
                }
            }
            cursor.close();
            db.close();
        }
        // A theme whose files are gone shows the default theme, as the main screen does.
        defaultTheme = pngBytes == null && gifBytes == null;
        if (defaultTheme) {
            // Resetting these puts the bundled animation in the gif view, with the layer image in
            // the png view.
            viewSlot = 0;
            repeatFlag = 0;
        }
        ImageView gifView = overlayView.findViewById(R.id.aaod_gif);
        ImageView pngView = overlayView.findViewById(R.id.aaod_png);
        // viewSlot 1 swaps the roles: the animation plays in the png view and the layer image sits
        // in the gif view.
        animView = viewSlot == 1 ? pngView : gifView;
        overlayImage = viewSlot == 1 ? gifView : pngView;
        // selectedSize 1, 2, 3 (small, medium, large): half, three quarters or all of the screen width.
        int width = getResources().getDisplayMetrics().widthPixels * (prefs.getInt("selectedSize", 1) + 1) / 4;
        // For example, a 1080 px wide screen with size 2 gives 1080 * 3 / 4 = 810 px for both
        // views.
        gifView.getLayoutParams().width = width;
        pngView.getLayoutParams().width = width;
        if (overlayBytes != null) {
            overlayImage.setImageBitmap(BitmapFactory.decodeByteArray(overlayBytes, 0, overlayBytes.length));
        }
        try {
            // A decode failure leaves gifDrawable null; playRunnable then returns at once and only
            // the still image shows.
            gifDrawable = defaultTheme ? new GifDrawable(getResources(), R.drawable.zoro720)
                    : gifBytes != null ? new GifDrawable(gifBytes) : null;
        } catch (IOException e) {
            Log.d("com.lorveza", e.toString());
        }
        showStill();
        // Any value other than -1 starts the first play at once through the handler.
        frequency = prefs.getInt("frequency", 300);
        if (frequency != -1) {
            handler.post(playRunnable);
        }
    }

    private byte[] readFile(String path, boolean encrypted, byte[] key) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            // The file length sizes the buffer, and the loop repeats because a single read may
            // return fewer bytes than asked.
            byte[] bytes = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count == -1) break;
                read += count;
            }
            in.close();
            if (encrypted) {
                // "AES" without a mode uses the provider's default transformation, so the file
                // must have been encrypted the same way with the same key.
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                return cipher.doFinal(bytes);
            }
            return bytes;
        } catch (Exception e) {
            Log.d("com.lorveza", e.toString());
            return null;
        }
    }

    private void showStill() {
        // Between plays the default theme shows its bundled still, and a theme with a png and
        // repeatFlag 0 shows that png; any other case leaves the animation view empty.
        if (defaultTheme) {
            animView.setImageResource(R.drawable.zoro);
        } else if (pngBytes != null && repeatFlag == 0) {
            animView.setImageBitmap(BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length));
        } else {
            animView.setImageDrawable(null);
        }
    }

    /** "frequency": -1 never, 1 once, 20 to 1200 every so many seconds, 9999 continuously. */
    private final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            if (gifDrawable == null) {
                return;
            }
            // A loop count of 0 means endless, used only for 9999; every other value plays one
            // loop per run.
            gifDrawable.setLoopCount(frequency == 9999 ? 0 : 1);
            // Restarts from the first frame on every run.
            gifDrawable.reset();
            animView.setImageDrawable(gifDrawable);
            if (frequency != 9999) {
                // Returns to the still after one loop. For example, frequency 60 with a 3 s GIF
                // plays for 3 s, shows the still, and plays again 60 s after the previous start.
                handler.postDelayed(stillRunnable, gifDrawable.getDuration());
                // frequency 1 plays once and posts no repeat.
                if (frequency > 1) {
                    handler.postDelayed(this, frequency * 1000L);
                }
            }
        }
    };

    private final Runnable stillRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted only by playRunnable after its null check, so gifDrawable is set here.
            gifDrawable.stop();
            showStill();
        }
    };

    private void showTexts() {
        Typeface typeface = loadTypeface();
        // isSameColor gives the clock and date the single allColor; the own text and battery
        // always use their own colours, and the battery shares the date's size setting.
        boolean sameColor = prefs.getBoolean("isSameColor", true);
        int allColor = prefs.getInt("allColor", Color.WHITE);
        styleText(clockText, typeface, "selectedClockTextSize", 100, sameColor ? allColor : prefs.getInt("clockColor", Color.WHITE), "op_gradient_target_clock");
        styleText(dateText, typeface, "selectedDateTextSize", 25, sameColor ? allColor : prefs.getInt("dateColor", Color.WHITE), "op_gradient_target_date");
        styleText(myText, typeface, "selectedMyTextSize", 20, prefs.getInt("myTextColor", Color.WHITE), "op_gradient_target_mytext");
        styleText(batteryText, typeface, "selectedDateTextSize", 25, prefs.getInt("myBatteryTextColor", Color.WHITE), "op_gradient_target_battery");
        myText.setText(prefs.getString("myText", ""));
        showTime();
        showBattery();
    }

    private void styleText(final TextView view, Typeface typeface, String sizeKey, int defaultSize, final int color, String gradientKey) {
        view.setTypeface(typeface);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getInt(sizeKey, defaultSize));
        view.setTextColor(color);
        if (prefs.getBoolean("op_gradient", false) && prefs.getBoolean(gradientKey, true)) {
            // Posted so it runs after layout, when the view's size can set the gradient bounds;
            // Math.max(1, ...) keeps the size positive for an unmeasured view.
            view.post(new Runnable() {
                @Override
                public void run() {
                    GradientFactory factory = new GradientFactory(new Point(Math.max(1, view.getWidth()), Math.max(1, view.getHeight())),
                            prefs.getBoolean("op_gradient_random", true), color, prefs.getInt("op_gradient_two_mix", Color.GREEN));
                    int mode = prefs.getInt("op_gradient_modes", 2);
                    if (mode == 4) {
                        // Mode 4 picks 1, 2 or 3 at random, separately for each text.
                        mode = random.nextInt(3) + 1;
                    }
                    // Mode 1 gives a linear gradient, 3 a sweep gradient, and any other value,
                    // such as the default 2, a radial one.
                    Shader shader = mode == 1 ? factory.createLinearGradient()
                            : mode == 3 ? factory.createSweepGradient() : factory.createRadialGradient();
                    // While set, the shader on the text paint replaces the plain text colour set
                    // above.
                    view.getPaint().setShader(shader);
                    view.invalidate();
                }
            });
        }
    }

    /** The chosen asset font, or the custom font file from fonts_table (as MainActivity loads it). */
    private Typeface loadTypeface() {
        String font = prefs.getString("myFont", "fonts/01. I am not .ttf");
        try {
            // The custom font is used only with isCustomFont on, a non-zero customFontId, a found
            // row and an existing file; if any of these is missing, the asset font is used.
            if (prefs.getBoolean("isCustomFont", false) && !prefs.getString("customFontId", "0").equals("0")) {
                AppGuard guard = new AppGuard();
                String fontDir = guard.decryptOrFail("") + guard.decryptOrFail("");
                AnimationDatabaseHelper db = new AnimationDatabaseHelper(this);
                Cursor cursor = db.getFontById(prefs.getString("customFontId", "0"));
                // The file name joins columns 1 and 2 of the font row.
                String fileName = cursor.moveToFirst() ? cursor.getString(1) + cursor.getString(2) : "";
                cursor.close();
                db.close();
                if (!fileName.isEmpty() && new File(fontDir + "/" + fileName).exists()) {
                    return Typeface.createFromFile(fontDir + "/" + fileName);
                }
            }
            // A stored "0" maps to the default asset font.
            return Typeface.createFromAsset(getAssets(), font.equals("0") ? "fonts/01. I am not .ttf" : font);
        } catch (RuntimeException e) {
            Log.d("com.lorveza", e.toString());
            return Typeface.DEFAULT;
        }
    }

    private void showTime() {
        Date now = new Date();
        // "h:mm" shows no AM/PM mark; the date line shows the day number, full month name and full
        // weekday in the device locale.
        String timePattern = prefs.getBoolean("C24hFormat", false) ? "HH:mm" : "h:mm";
        clockText.setText(new SimpleDateFormat(timePattern, Locale.getDefault()).format(now));
        dateText.setText(new SimpleDateFormat("d MMMM EEEE", Locale.getDefault()).format(now));
    }

    private void showBattery() {
        int icon = prefs.getInt("selectedBatteryIcon", 1);
        // Icons outside 1 to 10 use the first mark. For example, icon 3 picks index 2, and level
        // 57 shows that mark, a space and "57%".
        char mark = BATTERY_ICONS.charAt(icon >= 1 && icon <= 10 ? icon - 1 : 0);
        batteryText.setText(mark + " " + batteryLevel + "%");
    }

    /** Music from dex1 to dex5 (a tap sends play/pause to the player) and one mark per network. */
    private void showExtras() {
        // Reads the merged bundle, so each call redraws every mark known so far, not only the
        // latest change.
        Bundle extras = shown;
        final String musicPackage = extras.getString("dex1");
        final String musicReceiver = extras.getString("dex2");
        // A dex1 that was never sent, or set to unknown, hides the music line.
        if (musicPackage != null && !musicPackage.equals("unknown")) {
            musicText.setText(extras.getString("dex3") + ": " + extras.getString("dex4") + " - " + extras.getString("dex5"));
            musicText.setVisibility(View.VISIBLE);
            musicText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends a down and then an up event, one full press, to the player receiver
                    // class named by dex2 in package dex1.
                    for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        button.setComponent(new ComponentName(musicPackage, musicReceiver));
                        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                        sendBroadcast(button);
                    }
                }
            });
        } else {
            musicText.setVisibility(View.GONE);
        }
        String[] names = getResources().getStringArray(R.array.socials);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < SOCIAL_KEYS.length; i++) {
            // names[i] is indexed in step with SOCIAL_KEYS, so R.array.socials needs at least
            // eight entries in the same order.
            if (extras.getBoolean(SOCIAL_KEYS[i], false)) {
                marks.append(marks.length() > 0 ? "  \u25CF " : "\u25CF ").append(names[i]);
            }
        }
        socialText.setText(marks);
    }

    /**
     * A post or removal from NotificationListener, in the keys BgService's NotificationReceiver reads.
     * The listener sends social codes (1 to 7 and 9) only for the networks whose s_* setting is on.
     */
    private void readNotification(Intent intent) {
        String packageName = intent.getStringExtra("packageName");
        if (packageName != null && !packageName.equals("unknown")) {
            // Music details are stored only with musicplayer on; otherwise a music post is
            // ignored.
            if (prefs.getBoolean("musicplayer", false)) {
                shown.putString("dex1", packageName);
                shown.putString("dex2", intent.getStringExtra("pckName"));
                shown.putString("dex3", intent.getStringExtra("appName"));
                shown.putString("dex4", intent.getStringExtra("title"));
                shown.putString("dex5", intent.getStringExtra("text"));
            }
        } else if (intent.getIntExtra("removedex", 0) == 1) {
            shown.putString("dex1", "unknown");
        }
        // A "social" extra is a post and sets the mark; otherwise "socialRemove" clears it. The
        // default of 8 falls outside the accepted codes, so an intent with neither changes no
        // mark. For example, social 9 sets s_others and socialRemove 2 clears s_whatsapp.
        boolean posted = intent.hasExtra("social");
        int social = intent.getIntExtra(posted ? "social" : "socialRemove", 8);
        if ((social >= 1 && social <= 7) || social == 9) {
            shown.putBoolean(SOCIAL_KEYS[social == 9 ? 7 : social - 1], posted);
        }
    }

    /** Edge lighting for edgeAnimationTime, again every edgeRepeatTime seconds with edgeRepeat. */
    private final Runnable edgeRunnable = new Runnable() {
        @Override
        public void run() {
            edge.setVisibility(View.VISIBLE);
            // postDelayed takes milliseconds, so edge.animationTime is the visible time in ms.
            handler.postDelayed(edgeHideRunnable, edge.animationTime);
            if (prefs.getBoolean("edgeRepeat", false)) {
                // The next show is timed from this show, not from the hide.
                handler.postDelayed(this, Math.max(1, prefs.getInt("edgeRepeatTime", 5)) * 1000L);
            }
        }
    };

    private final Runnable edgeHideRunnable = new Runnable() {
        @Override
        public void run() {
            edge.setVisibility(View.GONE);
        }
    };

    /** Moves the content a little every antiburn_interval seconds; antiburn_color also dims it every other step. */
    private final Runnable antiburnRunnable = new Runnable() {
        @Override
        public void run() {
            // The range is 20 dp in pixels, and each step picks a new offset between -range and
            // +range on both axes; density 3 allows up to 60 px.
            float range = 20 * getResources().getDisplayMetrics().density;
            content.setTranslationX((random.nextFloat() * 2 - 1) * range);
            content.setTranslationY((random.nextFloat() * 2 - 1) * range);
            if (prefs.getBoolean("antiburn_color", true)) {
                // Alternates between 1 and 0.8, dimming the content on every other step.
                content.setAlpha(content.getAlpha() == 1f ? 0.8f : 1f);
            }
            handler.postDelayed(this, Math.max(1, prefs.getInt("antiburn_interval", 10)) * 1000L);
        }
    };

    public class DisplayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Battery updates are ignored after a refusal, so stopSelf is requested once and
            // refusedStatus keeps the first cause.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                readBattery(intent);
                if (overlayView != null && refusedStatus == 0) {
                    showBattery();
                    refusedStatus = batteryRefusal();
                    if (refusedStatus != 0) {
                        stopSelf();
                    }
                }
            } else if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                // Each minute tick refreshes the clock; leaving the time window closes the display
                // with status 6.
                if (overlayView != null && refusedStatus == 0) {
                    showTime();
                    if (!inTimeWindow()) {
                        refusedStatus = 6;
                        stopSelf();
                    }
                }
            } else if ("screen.off3".equals(intent.getAction())) {
                // The screen went off while shown: the pending state BgService found is consumed.
                prefs.edit().putBoolean(intent.getIntExtra("wentOff", 0) == 1 ? "firstMesafe" : "isDirty", false).apply();
            } else if (overlayView != null) {
                // music.notify or social.notify: a notification came or went while shown.
                readNotification(intent);
                // readNotification updates shown first, and showExtras then redraws from it.
                showExtras();
            }
        }
    }
}
