/*
 * Drives MainActivity, and the screens it opens, under Robolectric, and checks what each user
 * action writes to the app's preferences file and theme database and what the views then show.
 * setUp fetches the application and that preferences file before every test. A test that needs a
 * returning user calls laterRun before start, because start builds the activity and drains the
 * main looper, so the activity reads the seeded values during creation. Each test then acts
 * through views or the activity's public methods and asserts on preferences, database rows,
 * recorded intents, dialogs and toasts.
 */
package com.lorveza.animated.alwaysondisplay;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.services.BgService;
import com.lorveza.animated.alwaysondisplay.ui.About;
import com.lorveza.animated.alwaysondisplay.ui.MainActivity;
import com.lorveza.animated.alwaysondisplay.ui.Splash;
import com.lorveza.animated.alwaysondisplay.ui.tips;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    /**
     * Opened with the same name and mode the app writes to, so every assertion on stored state
     * reads the activity's own values.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
    }

    // A later run: first run done, the default theme row stored
    private void laterRun() {
        // apply() updates the in-memory preferences at once, so the activity built next already
        // sees firstrun false and selectedP 1 without waiting for the disk write.
        prefs.edit().putBoolean("firstrun", false).putInt("selectedP", 1).apply();
        AnimationDatabaseHelper db = new AnimationDatabaseHelper(app);
        // Recreates the Sun row that a first run stores, so a later getProductById("1") finds it
        // and the screen shows Sun instead of taking the fallback path.
        db.insertProduct(1, "Sun", 1, 0, 0, 0, 0, 0, 0, 0, 0);
        // Only this helper instance is closed; the activity opens its own helper on the same
        // database.
        db.close();
    }

    private MainActivity start() {
        // setup() runs create, start, postCreate, resume and visible in order. The idle() after it
        // runs whatever the activity posted to the main looper during those steps, so callers see
        // the finished screen.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /**
     * Casts without checking, so an id that is not a TextView fails the test right here with a
     * ClassCastException.
     */
    private String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunStoresDefaultsAndSunThenOpensSplashBehindRestriction() {
        MainActivity a = start();
        // The read uses true as its fallback, so the check passes only if the activity actually
        // wrote false.
        assertFalse(prefs.getBoolean("firstrun", true));
        assertEquals(8, prefs.getInt("n1", 0));
        assertEquals(23, prefs.getInt("n12", 0));
        assertEquals(300, prefs.getInt("frequency", 0));
        assertEquals(1, prefs.getInt("selectedP", 0));
        assertEquals("en", prefs.getString("selected_language", null));
        assertFalse(prefs.getBoolean("intro_lang", true));
        android.database.Cursor c = new AnimationDatabaseHelper(app).getProductById("1");
        assertTrue(c.moveToFirst());
        assertEquals("Sun", c.getString(2));
        c.close();
        // Splash is recorded as started but not run; MainActivity stays the activity whose views
        // are checked below.
        assertEquals(Splash.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Sun", text(a, R.id.tv_theme_name));
        assertEquals("v57", text(a, R.id.txt_version));
        // The stored 8 and 23 come out as two-digit 24-hour text with minutes 00: "08:00 - 23:00".
        assertEquals("08:00 - 23:00", text(a, R.id.tv_program_detail));
        assertNotNull(((android.widget.ImageView) a.findViewById(R.id.pre_gif)).getDrawable());
        // installer/signature check: restriction dialog on top, service switch off and disabled
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // Compares the message with the string resource, so the check does not depend on the
        // locale the text is written in.
        assertEquals(app.getString(R.string.s123Msg1), shadowOf(d).getMessage().toString());
        Switch sw = a.findViewById(R.id.sw_service);
        assertFalse(sw.isEnabled());
        assertFalse(sw.isChecked());
        // As with firstrun, the fallback is true, so only an explicit false written by the
        // restriction path passes.
        assertFalse(prefs.getBoolean("isStarted", true));
    }

    @Test
    public void laterRunShowsStoredTextColoursAndTwelveHourWindow() {
        laterRun();
        // isSameColor false lets the clock and date take their own colours. With swHour false the
        // stored 9, 5, 22 and 30 should read "09:05 am - 10:30 pm", while C24hFormat true keeps
        // pre_clock1 in HH:mm.
        prefs.edit().putString("myText", "Hello").putInt("myTextColor", Color.RED)
                .putBoolean("isSameColor", false).putInt("clockColor", Color.BLUE).putInt("dateColor", Color.GREEN)
                .putInt("n1", 9).putInt("n2", 5).putInt("n12", 22).putInt("n22", 30).putBoolean("swHour", false)
                .putBoolean("C24hFormat", true).putString("myFont", "fonts/01. I am not .ttf").apply();
        MainActivity a = start();
        // Not a first run, so no Splash intent is recorded.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Sun", text(a, R.id.tv_theme_name));
        assertEquals("09:05 am - 10:30 pm", text(a, R.id.tv_program_detail));
        TextView own = a.findViewById(R.id.pre_text);
        assertEquals("Hello", own.getText().toString());
        assertEquals(Color.RED, own.getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) a.findViewById(R.id.pre_clock1)).getCurrentTextColor());
        assertEquals(Color.GREEN, ((TextView) a.findViewById(R.id.pre_clock3)).getCurrentTextColor());
        // The expected texts are formatted from the current time, with the same patterns and the
        // default locale that the preview uses.
        long now = System.currentTimeMillis();
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now), text(a, R.id.pre_clock1));
        assertEquals(new SimpleDateFormat("d MMMM EEEE", Locale.getDefault()).format(now), text(a, R.id.pre_clock3));
    }

    @Test
    public void themeWithMissingFilesFallsBackToSun() {
        laterRun();
        AnimationDatabaseHelper db = new AnimationDatabaseHelper(app);
        // The first argument 7 is not the row id: this is the second insert, so the row is fetched
        // below as "2". No files exist for it.
        db.insertProduct(7, "Moon", 1, 0, 0, 0, 0, 0, 0, 0, 0);
        db.close();
        prefs.edit().putInt("selectedP", 2).apply();
        start();
        // Opening a theme whose files are missing shows the ownlist_error toast, selects Sun again
        // and deletes the broken row.
        assertEquals(app.getString(R.string.ownlist_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("selectedP", 0));
        android.database.Cursor c = new AnimationDatabaseHelper(app).getProductById("2");
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void previewTapPlaysOnceThenShowsStillImage() throws InterruptedException {
        laterRun();
        MainActivity a = start();
        android.widget.ImageView gif = a.findViewById(R.id.pre_gif);
        // let Glide finish showing the still image, as before a user's tap
        for (int i = 0; i < 100 && !(gif.getDrawable() instanceof TransitionDrawable); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(gif.getDrawable() instanceof TransitionDrawable);
        gif.performClick();
        assertTrue(gif.getDrawable() instanceof GifDrawable);
        GifDrawable played = (GifDrawable) gif.getDrawable();
        // A second tap while the GIF plays must keep the same drawable instance and must not
        // restart playback.
        gif.performClick(); // ignored while playing
        assertSame(played, gif.getDrawable());
        // Moving the looper clock forward by the GIF length plus 100 ms runs the delayed
        // end-of-play step, which replaces the GIF with a still drawable.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(played.getDuration() + 100));
        assertFalse(gif.getDrawable() instanceof GifDrawable);
    }

    @Test
    public void alwaysSwitchHidesAndShowsTimeRow() {
        laterRun();
        MainActivity a = start();
        View row = a.findViewById(R.id.layput_parent_6);
        assertEquals(View.VISIBLE, row.getVisibility());
        // performClick toggles the switch, and the switch listener stores isAlways and hides or
        // shows the time row.
        a.findViewById(R.id.sw_always).performClick();
        assertTrue(prefs.getBoolean("isAlways", false));
        assertEquals(View.GONE, row.getVisibility());
        a.findViewById(R.id.sw_always).performClick();
        assertFalse(prefs.getBoolean("isAlways", true));
        assertEquals(View.VISIBLE, row.getVisibility());
        // stored state is restored on the next start
        prefs.edit().putBoolean("isAlways", true).apply();
        // A fresh MainActivity hides the row only from the stored flag, with no click at all.
        assertEquals(View.GONE, start().findViewById(R.id.layput_parent_6).getVisibility());
    }

    @Test
    public void languageMenuStoresChoiceRestartsAndIsApplied() {
        laterRun();
        MainActivity a = start();
        // Any view can serve as the menu's anchor; sw_always is used only because it is already on
        // the screen.
        a.showLangMenu(a.findViewById(R.id.sw_always));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(15, popup.getMenu().size());
        // performIdentifierAction runs the same handler as a tap on the German item: it stores
        // "de" and restarts MainActivity.
        popup.getMenu().performIdentifierAction(R.id.language_de, 0);
        assertEquals("de", prefs.getString("selected_language", null));
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Building a new activity from the recorded restart intent stands for the restart; its
        // configuration must then carry German.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("de", b.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // About is built without extras and still comes up in German, so the stored choice applies
        // outside MainActivity as well.
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("de", about.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aboutTipsUpdateLogAndSplashOpen() {
        laterRun();
        MainActivity a = start();
        ShadowActivity sa = shadowOf(a);
        // These handlers accept a null view, so they can be called directly with no click.
        a.goAbout(null);
        Intent i = sa.getNextStartedActivity();
        About about = Robolectric.buildActivity(About.class, i).setup().get();
        assertEquals(app.getString(R.string.app_name), text(about, R.id.about_name));
        assertEquals("v57", text(about, R.id.about_version));
        a.goTips(null);
        tips t = Robolectric.buildActivity(tips.class, sa.getNextStartedActivity()).setup().get();
        assertTrue(text(t, R.id.tips_text).length() > 20);
        a.goInfo(null);
        // goInfo shows its text as an AlertDialog, and the check needs only "Build57" to appear
        // inside the message.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Build57"));
        Splash s = Robolectric.buildActivity(Splash.class).setup().get();
        // The start button finishes Splash, which returns the user to the activity below it.
        s.findViewById(R.id.splash_start).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void licenceRefusalStoresDidCheckAndStopsService() {
        laterRun();
        // isStarted true and didCheck false are seeded so that the refusal path visibly changes
        // both flags.
        prefs.edit().putBoolean("isStarted", true).putBoolean("didCheck", false).apply();
        // Only create() is run before the looper is drained; the refusal is expected without start
        // or resume.
        Robolectric.buildActivity(MainActivity.class).create();
        shadowOf(getMainLooper()).idle();
        assertTrue(prefs.getBoolean("didCheck", false));
        assertFalse(prefs.getBoolean("isStarted", true));
    }

    @Test
    public void serviceSwitchChecksPermissionsThenStartsAndStopsService() {
        laterRun();
        MainActivity a = start();
        ShadowApplication sapp = shadowOf(app);
        // Clears services started during start(), so the next read below sees only the service the
        // switch starts.
        sapp.clearStartedServices();
        // no overlay permission yet: asks for it with 7575 and stays off
        a.serviceSwitch.setChecked(true);
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        while (ask != null && ask.requestCode != 7575) ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", ask.intent.getAction());
        assertFalse(prefs.getBoolean("isStarted", true));
        assertFalse(a.serviceSwitch.isChecked());
        // permissions granted in settings: the result starts the service
        ShadowSettings.setCanDrawOverlays(true);
        sapp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returning the result to the activity, with overlay and storage now granted, must set the
        // p_1 to p_3 flags, start BgService and turn the switch on.
        shadowOf(a).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("p_1", false));
        assertTrue(prefs.getBoolean("p_2", false));
        assertTrue(prefs.getBoolean("p_3", false));
        assertTrue(prefs.getBoolean("isStarted", false));
        assertTrue(a.serviceSwitch.isChecked());
        assertEquals(BgService.class.getName(), sapp.getNextStartedService().getComponent().getClassName());
        while (sapp.getNextStoppedService() != null) ;
        a.serviceSwitch.setChecked(false);
        assertFalse(prefs.getBoolean("isStarted", true));
        assertEquals(BgService.class.getName(), sapp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notifyNeedsPhoneAndSmsPermissionsThroughPermissionActivity() {
        laterRun();
        MainActivity a = start();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.edit().putBoolean("notify", true).apply();
        // With notify on, turning the switch on requests four permissions under code 11 and does
        // not start the service yet.
        a.serviceSwitch.setChecked(true);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(11, req.requestCode);
        assertEquals(4, req.requestedPermissions.length);
        assertFalse(prefs.getBoolean("isStarted", true));
        // denied: phone/SMS flag and notify off
        a.onRequestPermissionsResult(11, req.requestedPermissions, new int[]{0, -1, -1, -1});
        assertFalse(prefs.getBoolean("p_4", true));
        assertFalse(prefs.getBoolean("notify", true));
        // storage granted: its flag on
        a.onRequestPermissionsResult(10, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean("p_3", false));
    }
}
