/*
 * Robolectric tests that drive the app's settings screens as a user would, then check both the
 * widgets and the shared preferences file the screens write. Each test builds a real activity
 * (meSettings, CustomFonts or Program) and clicks views, rows, dialog buttons and list items
 * through small helpers. After each step the helpers run the main looper, so posted work finishes
 * before the asserts. Persistence is checked by building a second activity and reading its
 * restored state. Two static AppSettings fields that one test sets are cleared after every test.
 */
package com.lorveza.animated.alwaysondisplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.addons.ColorPickerDialog;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.ui.CustomFonts;
import com.lorveza.animated.alwaysondisplay.ui.Program;
import com.lorveza.animated.alwaysondisplay.ui.meSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings screen, notification permissions, custom fonts, time window. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Files, databases and preferences created through this application context are the ones the
     * activities under test also read and write.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file named after the package, read here to confirm what each screen stored;
     * most lookups pass a default opposite to the expected value, so a missing key fails the
     * assert.
     */
    private final SharedPreferences prefs =
            app.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);

    /**
     * The AppSettings fields are static and outlive a single test, so the values the frequency
     * test sets are cleared here and later tests see no custom GIF.
     */
    @After
    public void resetShared() {
        AppSettings.customGifSelected = false;
        AppSettings.gifDuration = 0;
    }

    /**
     * Runs the tasks due on the main looper, so work the app posts, such as dialog dismissal or
     * callbacks, has happened before the next assert.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views already
     * hold the values loaded from preferences.
     */
    private static meSettings settings() {
        return Robolectric.buildActivity(meSettings.class).setup().get();
    }

    /**
     * Clicks the view itself, as for a switch or button, then idles so its handlers and any dialog
     * they open have run.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Clicks the row (android:onClick) that holds the view. */
    private static void clickRow(Activity a, int id) {
        ((View) a.findViewById(id).getParent()).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean on(Activity a, int id) {
        return ((Switch) a.findViewById(id)).isChecked();
    }

    /**
     * which is AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE; the click is followed by idle so
     * the button's listener and the dismissal complete.
     */
    private static void button(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }

    /** Turns a picker like a swipe: new value, then its listener. */
    private static void turn(Activity a, int id, int value) {
        NumberPicker p = a.findViewById(id);
        int old = p.getValue();
        // NumberPicker.setValue does not notify the change listener, so the listener held by the
        // shadow is called by hand with the old and new values.
        p.setValue(value);
        shadowOf(p).getOnValueChangeListener().onValueChange(p, old, value);
    }

    @Test
    public void settingsStoreAndRestoreSwitchSeekBarAndFontDialog() {
        // Changes three settings on one screen, then builds a fresh screen to check they were
        // stored and loaded back.
        meSettings a = settings();
        click(a, R.id.meSettings_sw_edge_repeat);
        ((SeekBar) a.findViewById(R.id.seekBar)).setProgress(55);
        clickRow(a, R.id.meSettings_txt_33);
        AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing a radio button dismisses the font dialog by itself and stores the font's asset
        // path; no OK button is pressed.
        fonts.findViewById(R.id.radio_5).performClick();
        idle();
        assertFalse(fonts.isShowing());
        assertTrue(prefs.getBoolean("edgeRepeat", false));
        assertEquals(55, prefs.getInt("brightness", 0));
        assertEquals("fonts/05. Danger..ttf", prefs.getString("myFont", ""));

        meSettings b = settings();
        // radio_5 is the fifth option, so its label is names[4] of the zero-based customFonts
        // array.
        String[] names = b.getResources().getStringArray(R.array.customFonts);
        assertTrue(on(b, R.id.meSettings_sw_edge_repeat));
        // The brightness label puts the percent sign before the number.
        assertEquals("%55", text(b, R.id.seekText));
        assertEquals(names[4], text(b, R.id.meSettings_txt_33));
        // Reopening the dialog shows the stored font as the checked option.
        clickRow(b, R.id.meSettings_txt_33);
        assertTrue(((RadioButton) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.radio_5)).isChecked());
    }

    @Test
    public void colourPickerStoresThePickedColour() {
        meSettings a = settings();
        clickRow(a, R.id.meSettings_tv_4);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ColorPickerDialog);
        View wheel = d.findViewById(R.id.colorid1);
        // far right of the wheel: hue 180 at full saturation, brightness kept at 1
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                wheel.getWidth() / 2f + 10000, wheel.getHeight() / 2f, 0));
        // Pressing OK hands the colour to the screen's listener, which stores clockColor and tints
        // the preview text.
        button(d, AlertDialog.BUTTON_POSITIVE);
        // Hue 180 at full saturation and brightness 1 is cyan, so red is 0 and green is 255.
        int c = prefs.getInt("clockColor", -1);
        assertEquals(0, Color.red(c));
        assertEquals(255, Color.green(c));
        assertEquals(c, ((TextView) a.findViewById(R.id.meSettings_tv_4)).getCurrentTextColor());
        // A fresh screen reads clockColor back and tints the same view with it.
        assertEquals(c, ((TextView) settings().findViewById(R.id.meSettings_tv_4)).getCurrentTextColor());

        // from black, the wheel still picks the hue and the bar the brightness
        final int[] picked = new int[1];
        // Built directly with a listener that only records the colour, so this half checks the
        // dialog alone, without preferences.
        Dialog black = new ColorPickerDialog(a, Color.BLACK, new ColorPickerDialog.OnColorChangedListener() {
            public void onColorChanged(Integer color) { picked[0] = color; }
        });
        black.show();
        idle();
        wheel = black.findViewById(R.id.colorid1);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                wheel.getWidth() / 2f + 10000, wheel.getHeight() / 2f, 0));
        View bar = ((ViewGroup) black.findViewById(R.id.colorid2)).getChildAt(0);
        // x equal to the bar's width is its far right end, y 1 its top edge.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth(), 1, 0));
        button(black, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Color.red(picked[0]));
        // Red 0 shows the wheel's hue was kept; green above 200 shows the bar raised the
        // brightness from the black start.
        assertTrue(Color.green(picked[0]) > 200);
    }

    @Test
    public void notifyAsksPermissionAndListenerAccessIsReadBack() {
        meSettings a = settings();
        // Turning notify on first shows an explanation dialog; pressing OK there requests the
        // permission with request code 12.
        click(a, R.id.meSettings_sw_2);
        button(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(12, req.requestCode);
        // Until the permission result arrives, both the switch and the notify flag stay off.
        assertFalse(on(a, R.id.meSettings_sw_2));
        assertFalse(prefs.getBoolean("notify", true));
        shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        // A zero-filled results array means PERMISSION_GRANTED (0) for every permission, so the
        // screen turns the switch on and also sets p_4.
        a.onRequestPermissionsResult(12, req.requestedPermissions, new int[req.requestedPermissions.length]);
        assertTrue(on(a, R.id.meSettings_sw_2));
        assertTrue(prefs.getBoolean("notify", false));
        assertTrue(prefs.getBoolean("p_4", false));

        // The music player switch opens the system notification listener settings for result with
        // code 5470 and stays off meanwhile.
        click(a, R.id.meSettings_sw_musicplayer);
        ShadowActivity.IntentForResult access = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", access.intent.getAction());
        assertEquals(5470, access.requestCode);
        assertFalse(on(a, R.id.meSettings_sw_musicplayer));
        // A cancelled return while no listener is enabled leaves musicplayerPer false.
        shadowOf(a).receiveResult(access.intent, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("musicplayerPer", true));
        // Lists the app's NotificationListener service in the secure setting Android uses for
        // enabled listeners, so the next return finds access granted.
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + app.getPackageName() + ".services.NotificationListener");
        shadowOf(a).receiveResult(access.intent, Activity.RESULT_OK, null);
        assertTrue(on(a, R.id.meSettings_sw_musicplayer));
        assertTrue(prefs.getBoolean("musicplayer", false));

        // Called directly with a null view; choosing item 1 of the list dialog that opens sets
        // s_whatsapp.
        a.selectSocialNetwork(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(prefs.getBoolean("s_whatsapp", false));
    }

    @Test
    public void customFontIsUploadedSelectedAndDeleted() throws Exception {
        File ttf = new File(app.getCacheDir(), "Sample.ttf");
        File txt = new File(app.getCacheDir(), "Notes.txt");
        // Both files get the same four bytes, so only the name tells them apart when the app
        // decides what to accept.
        for (File f : new File[]{ttf, txt}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[]{0, 1, 0, 0});
            }
        }
        // an install from schema version 1, upgraded on this start
        app.getDatabasePath("animation.db").getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("animation.db"), null);
        v1.execSQL("create table animation_table ( ID INTEGER PRIMARY KEY AUTOINCREMENT, AID INTEGER, ISDARK INTEGER, ISFLIP INTEGER )");
        // Marking the file as version 1 makes AnimationDatabaseHelper run its upgrade on first
        // open; getAllFonts below then relies on that upgrade path rather than a fresh create.
        v1.setVersion(1);
        v1.close();
        CustomFonts a = Robolectric.buildActivity(CustomFonts.class).setup().get();
        a.fontDir = app.getFilesDir().getPath(); // a font folder that exists, as the main screen makes it
        click(a, R.id.cf_upload);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(5660, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Notes.txt is refused with the not-added toast even though its bytes match the accepted
        // file.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
        idle();
        assertEquals(a.getString(R.string.upload_font_toast_not_added), ShadowToast.getTextOfLatestToast());
        // a picked file that can no longer be read is not added
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "Gone.ttf"))));
        idle();
        assertEquals(a.getString(R.string.upload_font_toast_not_added), ShadowToast.getTextOfLatestToast());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ttf)));
        idle();
        assertEquals(a.getString(R.string.upload_font_toast_added), ShadowToast.getTextOfLatestToast());

        AnimationDatabaseHelper db = new AnimationDatabaseHelper(app);
        Cursor c = db.getAllFonts();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Column 0 is the row id, kept to compare with the id the list saves on selection; the
        // name is stored without its extension, which goes in column 2.
        String id = c.getString(0);
        assertEquals("Sample", c.getString(1));
        assertEquals(".ttf", c.getString(2));
        c.close();

        RecyclerView list = a.findViewById(R.id.cf_listview);
        // The RecyclerView creates its rows only once measured and laid out, here at 480 by 800
        // pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RadioButton row = (RadioButton) list.getChildAt(0);
        // Rows are labelled with a two-digit position, starting at 01, before the font name.
        assertEquals("01. Sample", row.getText().toString());
        row.performClick();
        assertEquals(id, prefs.getString("customFontId", "0"));
        assertTrue(prefs.getBoolean("isCustomFont", false));

        // Deleting with the font selected empties the font table, clears isCustomFont, resets
        // customFontId to "0" and sets myFont back to a built-in font.
        click(a, R.id.cf_delete);
        c = db.getAllFonts();
        assertEquals(0, c.getCount());
        c.close();
        assertFalse(prefs.getBoolean("isCustomFont", true));
        assertEquals("0", prefs.getString("customFontId", ""));
        assertEquals("fonts/01. I am not .ttf", prefs.getString("myFont", ""));

        // the document picker's URI has no file name in its path, only in its display name
        Uri doc = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        shadowOf(a.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(new byte[]{0, 1, 0, 0}));
        // This cursor says moveToFirst succeeds and returns Doc.ttf for every column, so whichever
        // column the app reads as the display name it gets Doc.ttf.
        shadowOf(a.getContentResolver()).setCursor(doc, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "Doc.ttf"; }
            @Override public void close() { }
        });
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
        idle();
        assertEquals(a.getString(R.string.upload_font_toast_added), ShadowToast.getTextOfLatestToast());
        c = db.getAllFonts();
        assertTrue(c.moveToFirst());
        // The name comes from the display name with the extension dropped.
        assertEquals("Doc", c.getString(1));
        c.close();
        db.close();
    }

    @Test
    public void timeWindowIsSetIn24And12HourForm() {
        Program p = Robolectric.buildActivity(Program.class).setup().get();
        // With no stored times, the window reads 08:00 - 23:00.
        assertEquals("08:00 - 23:00", text(p, R.id.tv_total));
        turn(p, R.id.number_picker_1, 21);
        turn(p, R.id.number_picker_2, 5);
        turn(p, R.id.number_picker_12, 23);
        turn(p, R.id.number_picker_22, 40);
        assertEquals(21, prefs.getInt("n1", 0));
        assertEquals(5, prefs.getInt("n2", 0));
        assertEquals(23, prefs.getInt("n12", 0));
        assertEquals(40, prefs.getInt("n22", 0));
        assertEquals("21:05 - 23:40", text(p, R.id.tv_total));
        // 21:05 to 23:40 is 1420 - 1265 = 155 minutes, shown as 2 hours 35 minutes.
        assertEquals("2 hours 35 minutes", text(p, R.id.tv_total_fark));

        // Switching to 12-hour form clears swHour and shows 21:05 as 09:05 pm and 23:40 as 11:40
        // pm.
        click(p, R.id.sw_hour);
        assertFalse(prefs.getBoolean("swHour", true));
        assertEquals("09:05 pm - 11:40 pm", text(p, R.id.tv_total));
        // The pickers now hold 12-hour values: setting the first am/pm picker to 0 (am) stores n1
        // as 9, and hour 2 on the end picker, still pm, stores n12 as 14.
        turn(p, R.id.number_picker_2_ampm1, 0);
        turn(p, R.id.number_picker_12, 2);
        assertEquals(9, prefs.getInt("n1", 0));
        assertEquals(14, prefs.getInt("n12", 0));
        assertEquals("09:05 am - 02:40 pm", text(p, R.id.tv_total));
        // 09:05 to 14:40 is 880 - 545 = 335 minutes, shown as 5 hours 35 minutes.
        assertEquals("5 hours 35 minutes", text(p, R.id.tv_total_fark));

        // A fresh screen restores the 12-hour switch and the same window.
        Program q = Robolectric.buildActivity(Program.class).setup().get();
        assertFalse(on(q, R.id.sw_hour));
        assertEquals("09:05 am - 02:40 pm", text(q, R.id.tv_total));
    }

    @Test
    public void linkedSwitchesKeepTheirRules() {
        meSettings a = settings();
        click(a, R.id.meSettings_sw_charging);
        // Turning on charging-only turns the other charging switch off and clears offcharging.
        click(a, R.id.meSettings_sw_charging_only);
        assertFalse(on(a, R.id.meSettings_sw_charging));
        assertFalse(prefs.getBoolean("offcharging", true));
        assertTrue(prefs.getBoolean("onlycharging", false));

        // sw_3, stored as dtUnlock, is on before untouchable is set.
        assertTrue(on(a, R.id.meSettings_sw_3));
        click(a, R.id.meSettings_sw_untouchable);
        // Cancelling the untouchable dialog leaves the switch off and untouchable false.
        button(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(on(a, R.id.meSettings_sw_untouchable));
        assertFalse(prefs.getBoolean("untouchable", true));
        click(a, R.id.meSettings_sw_untouchable);
        // Confirming turns untouchable on and turns sw_3 off, with dtUnlock false.
        button(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(on(a, R.id.meSettings_sw_3));
        assertFalse(prefs.getBoolean("dtUnlock", true));
        assertTrue(prefs.getBoolean("untouchable", false));
        // Turning hardpress on turns untouchable back off.
        click(a, R.id.meSettings_sw_hardpress);
        assertFalse(on(a, R.id.meSettings_sw_untouchable));
        assertFalse(prefs.getBoolean("untouchable", true));
        assertTrue(prefs.getBoolean("hardpress", false));

        click(a, R.id.meSettings_sw_gradient);
        assertEquals(View.VISIBLE, a.findViewById(R.id.meSettings_gradient_two).getVisibility());
        // gradient_two and gradient_random exclude each other: turning either on turns the other
        // off and clears its key.
        click(a, R.id.meSettings_sw_gradient_two);
        assertFalse(on(a, R.id.meSettings_sw_gradient_random));
        assertTrue(prefs.getBoolean("op_gradient_two", false));
        assertFalse(prefs.getBoolean("op_gradient_random", true));
        click(a, R.id.meSettings_sw_gradient_random);
        assertFalse(on(a, R.id.meSettings_sw_gradient_two));
        assertFalse(prefs.getBoolean("op_gradient_two", true));
        assertTrue(prefs.getBoolean("op_gradient_random", false));
    }

    @Test
    public void frequencyRefusesIntervalsShorterThanTheAppliedGif() {
        // A custom GIF with duration 25 is marked as applied, so shorter frequencies are refused.
        AppSettings.customGifSelected = true;
        AppSettings.gifDuration = 25;
        meSettings a = settings();
        String[] names = a.getResources().getStringArray(R.array.set_play);
        clickRow(a, R.id.meSettings_txt_22);
        // Item 2 is 20, as the last check shows, which is shorter than 25: it is refused with the
        // gif_duration toast, frequency reads 300, and the label ends with the sixth set_play
        // entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(300, prefs.getInt("frequency", 0));
        assertEquals(a.getString(R.string.gif_duration), ShadowToast.getTextOfLatestToast());
        assertTrue(text(a, R.id.meSettings_txt_22).endsWith(names[5]));
        clickRow(a, R.id.meSettings_txt_22);
        // Item 3 is 30, not shorter than 25, so it is stored and its label shows entry 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(30, prefs.getInt("frequency", 0));
        assertTrue(text(a, R.id.meSettings_txt_22).endsWith(names[3]));

        // With no custom GIF applied, the same 20 is accepted.
        AppSettings.customGifSelected = false;
        clickRow(a, R.id.meSettings_txt_22);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(20, prefs.getInt("frequency", 0));
    }

    @Test
    public void spanWrapsAcrossMidnight() {
        Program p = Robolectric.buildActivity(Program.class).setup().get();
        turn(p, R.id.number_picker_1, 22);
        turn(p, R.id.number_picker_2, 30);
        turn(p, R.id.number_picker_12, 6);
        turn(p, R.id.number_picker_22, 15);
        // 22:30 to 06:15 wraps midnight: (1440 - 1350) + 375 = 90 + 375 = 465 minutes, shown as 7
        // hours 45 minutes.
        assertEquals("7 hours 45 minutes", text(p, R.id.tv_total_fark));
        turn(p, R.id.number_picker_12, 22);
        // An end of 22:15, 15 minutes before the 22:30 start, wraps to 1440 - 15 = 1425 minutes,
        // shown as 23 hours 45 minutes.
        assertEquals("23 hours 45 minutes", text(p, R.id.tv_total_fark));

        click(p, R.id.sw_hour);
        turn(p, R.id.number_picker_2, 0);
        turn(p, R.id.number_picker_12, 6);
        turn(p, R.id.number_picker_22, 0);
        // In 12-hour form the end picker keeps the pm half from 22:15, so hour 6 reads as 06:00
        // pm.
        assertEquals("10:00 pm - 06:00 pm", text(p, R.id.tv_total));
        // Setting the end am/pm picker to am stores n12 as 6; 22:00 to 06:00 wraps to 120 + 360 =
        // 480 minutes, shown as 8 hours 0 minutes.
        turn(p, R.id.number_picker_22_ampm2, 0);
        assertEquals(6, prefs.getInt("n12", -1));
        assertEquals("10:00 pm - 06:00 am", text(p, R.id.tv_total));
        assertEquals("8 hours 0 minutes", text(p, R.id.tv_total_fark));
    }
}
