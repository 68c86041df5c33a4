/*
 * Drives the always-on display flow under Robolectric. BgService runs as a foreground service, and
 * a screen-off broadcast makes it start an ss activity. screenOff() builds that activity and the
 * services it asked for, and the tests inspect the window AAODService adds through the shadow
 * window manager. All tests share the app's SharedPreferences, the main looper and the default
 * time zone. The main looper runs queued work only when idle() or idleFor() drives it, and
 * setClock() rewrites the time zone so local time reads a chosen value until tearDown() restores
 * it. The helpers that read queued intents consume them, so they must be called in the order the
 * code under test issues them.
 */
package com.lorveza.animated.alwaysondisplay;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.widget.*;

import com.lorveza.animated.alwaysondisplay.addons.FingerprintAuthCallback;
import com.lorveza.animated.alwaysondisplay.receiver.UpdateReceiver;
import com.lorveza.animated.alwaysondisplay.services.*;
import com.lorveza.animated.alwaysondisplay.ui.ss;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import pl.droidsonroids.gif.GifDrawable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** BgService, the display (ss -> AAODService), hiding it, the notification relay, UpdateReceiver. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * The JVM-wide default zone seen before setClock() replaces it; tearDown() puts it back so
     * later tests keep the real zone.
     */
    private TimeZone zone;
    private BgService bg;
    /**
     * Set by screenOff(); tests use it to check isFinishing() once the display goes away.
     */
    private ActivityController<ss> screen;
    /**
     * Held so a test can call destroy() after a stop was requested, because recording a stop does
     * not run the service's onDestroy.
     */
    private ServiceController<AAODService> display;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Settings are written to this file before services start, and flags such as isShown and
        // isDoubleTap are read back from it.
        prefs = app.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        zone = TimeZone.getDefault();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // Every test starts at a known local 10:30 unless it sets its own time.
        setClock(10, 30);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Local wall clock h:m through the default time zone. */
    private void setClock(int h, int m) {
        // Minute of the UTC day, 0 to 1439.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // The zone offset that makes local time read h:m; adding 1440 and taking the modulus again
        // keeps it in 0..1439 because Java's % keeps the dividend's sign. Example: at 10:00 UTC
        // (minute 600), 03:15 is minute 195, 195 - 600 = -405, and (-405 + 1440) % 1440 = 1035,
        // which gives a +17:15 zone.
        long offset = ((h * 60 + m - utcMinute) % 1440 + 1440) % 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000), "Test"));
    }

    private void idle() {
        // Runs every task due now on the paused main looper without moving the clock; broadcasts
        // and posted work stay queued until this runs.
        shadowOf(getMainLooper()).idle();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private void startBg() {
        // Flags 0 and start id 1; the follow-up idle() lets onStartCommand's posted work and
        // receiver registration settle.
        bg = Robolectric.buildService(BgService.class).create().startCommand(0, 1).get();
        idle();
    }

    private String status() {
        // 1337 is the foreground id asserted in the first test, so this reads the status line
        // BgService last posted.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The next started (or stopped) service intent of this class. */
    private Intent next(Class<?> type, boolean stopped) {
        // Pulls intents off the shadow queue and drops the ones of other classes, so each call
        // consumes everything it passes over.
        for (Intent i; (i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    /** Screen off: BgService starts ss, ss starts GuardServ and AAODService, which adds its window. */
    private Intent screenOff() {
        // Without clearing, next() could match a service started before this screen-off.
        shadowOf(app).clearStartedServices();
        send(Intent.ACTION_SCREEN_OFF);
        // The screen-off broadcast is expected to start exactly this activity, and its intent is
        // kept so tests can read its extras.
        Intent ssIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ss.class.getName(), ssIntent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, which is when it is
        // expected to request GuardServ and AAODService.
        screen = Robolectric.buildActivity(ss.class, ssIntent).setup();
        assertNotNull(next(GuardServ.class, false));
        // The service is built from the intent the activity sent, so its extras reach
        // onStartCommand as they would on a device.
        display = Robolectric.buildService(AAODService.class, next(AAODService.class, false)).create().startCommand(0, 1);
        idle();
        return ssIntent;
    }

    /** The display's overlay window among the windows (ss has one too), or null. */
    private View overlay() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Searching from the newest window finds the display's root before older windows with
        // another id.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).getId() == R.id.aaod_root) return views.get(i);
        }
        return null;
    }

    private TextView text(int id) {
        return overlay().findViewById(id);
    }

    private void battery(int level, int plugged) {
        // Sticky, so a later registration for ACTION_BATTERY_CHANGED receives this intent at once.
        // A scale of 100 makes the level read directly as a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void screenOffInsideWindowShowsClockDateAndTheme() {
        // Sets a 24-hour clock, its own clock colour and size, a custom text and a frequency of 20
        // that the later 20 s replay depends on.
        prefs.edit().putBoolean("C24hFormat", true).putBoolean("isSameColor", false).putInt("clockColor", Color.RED)
                .putInt("selectedClockTextSize", 80).putString("myText", "Hello").putInt("frequency", 20).apply();
        startBg();
        // The foreground notification's id and channel are what status() later reads.
        assertEquals(1337, shadowOf(bg).getLastForegroundNotificationId());
        assertEquals("AAOD", shadowOf(bg).getLastForegroundNotification().getChannelId());
        long start = SystemClock.uptimeMillis();
        screenOff();
        Date now = new Date();
        TextView clock = text(R.id.aaod_clock);
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now), clock.getText().toString());
        assertEquals(Color.RED, clock.getCurrentTextColor());
        // The size is stored in sp; the view reports pixels, which are sp times scaledDensity.
        assertEquals(80 * app.getResources().getDisplayMetrics().scaledDensity, clock.getTextSize(), 0.01);
        assertEquals(new SimpleDateFormat("d MMMM EEEE", Locale.getDefault()).format(now), text(R.id.aaod_date).getText().toString());
        assertEquals("Hello", text(R.id.aaod_mytext).getText().toString());
        // No battery broadcast was sent in this test, and the display shows a full 100%.
        assertEquals("\u25AE 100%", text(R.id.aaod_battery).getText().toString());
        assertTrue(prefs.getBoolean("isShown", false));
        // Edge lighting ran for edgeAnimationTime (Robolectric plays its frames) and is hidden again.
        assertEquals(View.GONE, ((ViewGroup) overlay()).getChildAt(1).getVisibility());
        // The uptime clock only advances while the looper runs delayed tasks, so at least 3 s
        // passing shows the edge animation's timers ran.
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        // The default theme played zoro720 (0.96 s) at once, shows the still image now, plays again after 20 s.
        ImageView theme = overlay().findViewById(R.id.aaod_gif);
        assertNotNull(theme.getDrawable());
        assertFalse(theme.getDrawable() instanceof GifDrawable);
        // Runs the looper until 20.5 s after start, counted from the current uptime, which lands
        // just after the 20 s replay point.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(start + 20500 - SystemClock.uptimeMillis()));
        assertTrue(theme.getDrawable() instanceof GifDrawable);
        // One more second covers the 0.96 s clip, after which the still image returns.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(theme.getDrawable() instanceof GifDrawable);
    }

    @Test
    public void screenOffWhileShownHidesAndScreenOnFinishesSs() {
        startBg();
        screenOff();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, AAODService.class);
        // Reports AAODService as running, so the second screen-off is treated as a display already
        // being shown.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The device is non-interactive, so this screen-off is not mistaken for a wake.
        shadowOf(power).setIsInteractive(false);
        send(Intent.ACTION_SCREEN_OFF);
        // No new activity starts; instead the display's stop is requested.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(next(AAODService.class, true));
        display.destroy();
        idle();
        assertNull(overlay());
        assertFalse(prefs.getBoolean("isShown", true));
        assertNotNull(next(GuardServ.class, true));
        // Hiding alone leaves the activity open; only the later screen-on makes it finish.
        assertFalse(screen.get().isFinishing());
        shadowOf(power).setIsInteractive(true);
        send(Intent.ACTION_SCREEN_ON);
        assertTrue(screen.get().isFinishing());
        assertEquals(app.getString(R.string.not1), status());
    }

    @Test
    public void fingerprintSuccessStopsDisplayAndNextScreenOffShowsItAgain() {
        startBg();
        screenOff();
        // A successful fingerprint result closes the display the same way a double tap does,
        // setting isDoubleTap.
        new FingerprintAuthCallback(app, 0).onAuthenticationSucceeded(null);
        assertNotNull(next(AAODService.class, true));
        display.destroy();
        idle();
        assertTrue(screen.get().isFinishing());
        assertNull(overlay());
        assertTrue(prefs.getBoolean("isDoubleTap", false));
        screenOff();
        // The next screen-off clears isDoubleTap before showing the display again.
        assertFalse(prefs.getBoolean("isDoubleTap", true));
        assertNotNull(overlay());
    }

    private void tap(View v, long t) {
        // Both events share downTime t, and the up event arrives 50 ms later, which forms one
        // short tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void longPressNeedsHardpressDoubleTapDismisses() {
        startBg();
        screenOff();
        View root = overlay();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holding the finger down for 2 s of looper time lets the long-press timeout fire; without
        // a hard press it must not stop the display.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(shadowOf(display.get()).isStoppedBySelf());
        // Moving 3 s past the long press keeps event times increasing, so the taps start a fresh
        // gesture.
        t += 3000;
        tap(root, t);
        // A second tap 150 ms after the first forms a double tap, which stops the service and
        // records isDoubleTap.
        tap(root, t + 150);
        idle();
        assertTrue(shadowOf(display.get()).isStoppedBySelf());
        assertTrue(prefs.getBoolean("isDoubleTap", false));
    }

    private StatusBarNotification posted(String pkg, String title) {
        Notification n = new Notification.Builder(app, "x").setContentTitle(title).setContentText("text").build();
        // The package doubles as the op package, with id 1 and a null tag; removals pass a fresh
        // object built the same way.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0);
    }

    @Test
    public void postedNotificationsReachBgServiceAndTheDisplay() {
        // Enables the music player and two of the social marks; Twitter stays off, so its first
        // post is ignored.
        prefs.edit().putBoolean("musicplayer", true).putBoolean("s_whatsapp", true).putBoolean("s_gooleplus", true).apply();
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.music";
        player.activityInfo.name = "com.music.ButtonReceiver";
        // Registers a media-button receiver for com.music, whose class name later travels in the
        // "dex2" extra and becomes the click target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), player);
        // Music must be reported as playing for the com.music post to count as the current song.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        startBg();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNotificationPosted(posted("com.music", "Song"));
        listener.onNotificationPosted(posted("com.whatsapp", "Hi"));
        listener.onNotificationPosted(posted("com.google.android.apps.plus", "Plus"));
        listener.onNotificationPosted(posted("com.twitter.android", "Tweet"));
        idle();
        assertEquals("Song", bg.notifTitle);
        assertTrue(bg.whatsappActive && bg.googlePlusActive);
        assertFalse(bg.twitterActive);

        Intent ssIntent = screenOff();
        assertEquals("com.music.ButtonReceiver", ssIntent.getStringExtra("dex2"));
        assertTrue(ssIntent.getBooleanExtra("s_googleplus", false));
        String[] names = app.getResources().getStringArray(R.array.socials);
        String marks = text(R.id.aaod_social).getText().toString();
        // By what the asserts show, names[1] and names[4] are the marks for the two enabled apps
        // and names[2] is Twitter's.
        assertTrue(marks, marks.contains(names[1]) && marks.contains(names[4]) && !marks.contains(names[2]));
        TextView music = text(R.id.aaod_music);
        assertTrue(music.getText().toString().contains("Song - text"));
        music.performClick();
        // The music click is expected to be the most recent broadcast, an explicit media-button
        // intent for the registered receiver.
        Intent button = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, button.getAction());
        assertEquals(new ComponentName("com.music", "com.music.ButtonReceiver"), button.getComponent());

        // The removal reaches BgService and also clears the mark already drawn on the display.
        listener.onNotificationRemoved(posted("com.whatsapp", "Hi"));
        idle();
        assertFalse(bg.whatsappActive);
        assertFalse(text(R.id.aaod_social).getText().toString().contains(names[1]));
        // While the display is up, a post shows on it and its removal clears it.
        prefs.edit().putBoolean("s_twitter", true).apply();
        listener.onNotificationPosted(posted("com.twitter.android", "Tweet"));
        idle();
        assertTrue(text(R.id.aaod_social).getText().toString().contains(names[2]));
        listener.onNotificationRemoved(posted("com.twitter.android", "Tweet"));
        // Removing the song's notification hides the music row entirely.
        listener.onNotificationRemoved(posted("com.music", "Song"));
        idle();
        assertFalse(text(R.id.aaod_social).getText().toString().contains(names[2]));
        assertEquals(View.GONE, music.getVisibility());
    }

    @Test
    public void updateReceiverRestartsBgServiceOnlyWhenStartedAndBootStartsItWithBootWork() {
        // The data URI names this app's own package, as an update of this app carries.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        prefs.edit().putBoolean("isStarted", false).apply();
        // With isStarted false the receiver restarts nothing.
        new UpdateReceiver().onReceive(app, replaced);
        assertNull(next(BgService.class, false));
        prefs.edit().putBoolean("isStarted", true).apply();
        new UpdateReceiver().onReceive(app, replaced);
        assertNotNull(next(BgService.class, false));
        // Android 8+ sends MY_PACKAGE_REPLACED, without data, to the manifest's receiver.
        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNotNull(next(BgService.class, false));
        prefs.edit().putBoolean("bootWork", false).apply();
        // Boot starts BgService only when bootWork is set.
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNull(next(BgService.class, false));
        prefs.edit().putBoolean("bootWork", true).apply();
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(next(BgService.class, false));
    }

    @Test
    public void timeWindowAcrossMidnight() {
        // A schedule from 22:00 to 06:30, so it crosses midnight.
        prefs.edit().putInt("n1", 22).putInt("n2", 0).putInt("n12", 6).putInt("n22", 30).apply();
        startBg();
        // Each row is hour, minute and 1 if inside. 06:29 is in and 06:30 is out, so the end is
        // exclusive; 22:00 is in, so the start is inclusive.
        int[][] inside = {{23, 10, 1}, {3, 15, 1}, {6, 29, 1}, {6, 30, 0}, {12, 0, 0}, {22, 0, 1}};
        for (int[] c : inside) {
            setClock(c[0], c[1]);
            assertEquals(c[0] + ":" + c[1], c[2] == 1, bg.isWithinSchedule());
        }
        setClock(12, 0);
        // At 12:00 the screen-off starts no activity and the status shows the outside-schedule
        // text.
        send(Intent.ACTION_SCREEN_OFF);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.not2), status());
        prefs.edit().putBoolean("isAlways", true).apply();
        // isAlways overrides the schedule at any hour.
        assertTrue(bg.isWithinSchedule());

        // Shown at 06:20; the minute tick after the window's end closes it with status 6.
        prefs.edit().putBoolean("isAlways", false).apply();
        setClock(6, 20);
        screenOff();
        send(Intent.ACTION_TIME_TICK);
        // At 06:20 the tick leaves the display up; at 06:40 it is past 06:30 and the service stops
        // itself.
        assertFalse(shadowOf(display.get()).isStoppedBySelf());
        setClock(6, 40);
        send(Intent.ACTION_TIME_TICK);
        assertTrue(shadowOf(display.get()).isStoppedBySelf());
        display.destroy();
        idle();
        assertTrue(screen.get().isFinishing());
        assertEquals(app.getString(R.string.not2), status());
    }

    @Test
    public void batteryRulesRefuseTheDisplayWithTheirStatus() {
        startBg();
        // closeBatteryLvl, onlycharging, offcharging, level, plugged, refusing status (0: shown)
        int[][] cases = {{20, 0, 0, 15, 0, R.string.status2}, {0, 1, 0, 50, 0, R.string.status4},
                {0, 0, 1, 50, 2, R.string.status5}, {0, 1, 0, 50, 2, 0}};
        // Each case applies its settings and battery state, then starts AAODService directly
        // without a screen-off.
        for (int[] c : cases) {
            prefs.edit().putInt("closeBatteryLvl", c[0]).putBoolean("onlycharging", c[1] == 1)
                    .putBoolean("offcharging", c[2] == 1).apply();
            // Plugged 0 means on battery; 2 is BatteryManager.BATTERY_PLUGGED_USB.
            battery(c[3], c[4]);
            display = Robolectric.buildService(AAODService.class).create().startCommand(0, 1);
            idle();
            if (c[5] == 0) {
                assertEquals("\u25AE 50%", text(R.id.aaod_battery).getText().toString());
                // Unplugging while only-charging is set must make the shown display stop itself,
                // so the last case ends with status4 too.
                battery(50, 0);
                idle();
            } else {
                assertNull(overlay());
            }
            assertTrue(shadowOf(display.get()).isStoppedBySelf());
            display.destroy();
            idle();
            // A refused case posts its own status; the shown case ends with status4 from the
            // unplugging.
            assertEquals(app.getString(c[5] == 0 ? R.string.status4 : c[5]), status());
        }
    }
}
