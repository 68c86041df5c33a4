/*
 * Tests ownSet, the theme detail screen, by opening it with the "id" and "name" extras and using
 * its buttons, preview and colour spinners. setUp stores the Sun row as id 1 and selects it, and
 * it resets the static AppSettings fields the screen writes to, so no test depends on what an
 * earlier one left there. Own themes need files: file() writes them under the relative "failfail"
 * folder and records them, and tearDown deletes them afterwards. open() builds the activity and
 * drains the looper. waitFor polls both the looper and real time for background work such as
 * palette extraction, GIF decoding and network calls.
 */
package com.lorveza.animated.alwaysondisplay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.ui.ownSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The own theme detail screen, opened as OwnItemsAdapter opens it (extras "id", "name"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnSetTest {
    // A one-frame GIF that lasts 25 s (delay 2500 cs).
    private static final byte[] GIF_25S = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0x21, (byte) 0xF9, 4, 0, (byte) 0xC4, 0x09, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};

    private Context ctx;
    private SharedPreferences prefs;
    /**
     * Kept open for the whole test. count() and the theme helpers insert and read rows through it
     * while the activity uses its own helper.
     */
    private AnimationDatabaseHelper db;
    /**
     * Every file written through file(); tearDown deletes each one so the folder is empty and can
     * then be removed.
     */
    private final List<File> files = new ArrayList<>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        db = new AnimationDatabaseHelper(ctx);
        db.insertProduct(1, "Sun", 1, 0, 0, 0, 0, 0, 0, 0, 0); // first run (MainActivity)
        prefs.edit().putInt("selectedP", 1).apply();
        // These static fields outlive one activity, so they are set to known values before each
        // test.
        AppSettings.reloadFlag = 0;
        AppSettings.customGifSelected = false;
        AppSettings.gifDuration = 0;
    }

    @After
    public void tearDown() {
        for (File f : files) f.delete();
        new File("failfail").delete(); // only when empty
    }

    /** Files the app keeps under its (hidden, so "failfail") folder, as CreateTheme saves them. */
    private void file(String name, byte[] bytes) throws Exception {
        // A relative path, resolved against the working directory of the test run.
        File f = new File("failfail", name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        files.add(f);
    }

    private static byte[] png() {
        // A 40 by 40 bitmap filled with one colour and compressed to PNG in memory: a still image
        // that decodes and gives the palette something to read.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An own-GIF theme (CreateTheme themeMode 3) with its files; returns its row id. */
    private int ownGifTheme() throws Exception {
        // Both file names carry 7301, the same number passed to insertProduct below, so the screen
        // finds the files for this row.
        file(".7301.png", png());
        file(".7301.gif", GIF_25S);
        db.insertProduct(0, "Mine", 0, 3, 0, 0, 7301, 0, 0, 0, 0);
        // Assumed rather than read back: Sun from setUp is row 1, so this insert becomes row 2.
        return 2;
    }

    private ownSet open(int id, String name) {
        // The id goes in as a String, the form in which the screen receives it.
        Intent intent = new Intent(ctx, ownSet.class).putExtra("id", String.valueOf(id)).putExtra("name", name);
        ownSet a = Robolectric.buildActivity(ownSet.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of idle and a 25 ms sleep, about 5 s. A final idle and check then fail
        // with "timed out" if the condition still does not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private String str(int id) {
        return ctx.getString(id);
    }

    @Test
    public void sunPreviewShowsStillImageAndPlaysTheAnimationOnce() throws Exception {
        ownSet a = open(1, "Sun");
        assertEquals("Sun", ((TextView) a.findViewById(R.id.tv_header_own)).getText().toString());
        // Sun is a stored theme, so delete and share stay hidden.
        assertEquals(View.GONE, a.findViewById(R.id.button_delete_own).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.button_share_own).getVisibility());
        waitFor(() -> a.hasFirstPalette); // R.drawable.zoro decoded and shown
        GifImageView preview = a.findViewById(R.id.imgv_ownSet);
        assertNotNull(preview.getDrawable());
        assertFalse(preview.getDrawable() instanceof GifDrawable);

        preview.performClick();
        assertTrue(preview.getDrawable() instanceof GifDrawable);
        int length = ((GifDrawable) preview.getDrawable()).getDuration();
        assertTrue(length > 0);
        // Advances the looper clock past one full play, then waits until the screen has swapped
        // the GIF back to a still image.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(length + 100));
        waitFor(() -> !(preview.getDrawable() instanceof GifDrawable));
    }

    @Test
    public void applyStoresSelectedTheme() {
        // Seeding another selection and customGifSelected true makes each effect of the click
        // visible below.
        prefs.edit().putInt("selectedP", 5).apply();
        AppSettings.customGifSelected = true;
        ownSet a = open(1, "Sun");
        Button apply = a.findViewById(R.id.button_ownSet_Apply);
        assertTrue(apply.isEnabled());
        apply.performClick();
        assertEquals(1, prefs.getInt("selectedP", 0));
        assertFalse(apply.isEnabled());
        assertEquals(str(R.string.selected), apply.getText().toString());
        assertFalse(AppSettings.customGifSelected);
        // Applying Sun sets gifDuration to 8.
        assertEquals(8, AppSettings.gifDuration);

        // Reopened while Sun is already selected, the Apply button starts out disabled.
        assertFalse(((Button) open(1, "Sun").findViewById(R.id.button_ownSet_Apply)).isEnabled());
    }

    @Test
    public void ownGifLongerThanFrequencyResetsFrequency() throws Exception {
        int id = ownGifTheme();
        prefs.edit().putInt("frequency", 30).apply();
        open(id, "Mine").findViewById(R.id.button_ownSet_Apply).performClick();
        assertEquals(id, prefs.getInt("selectedP", 0));
        assertTrue(AppSettings.customGifSelected);
        assertEquals(25, AppSettings.gifDuration);
        // The 25 s GIF fits within a frequency of 30 s, so the frequency stays and no toast
        // appears.
        assertEquals(30, prefs.getInt("frequency", 0)); // 25 s fits in 30 s
        assertNull(ShadowToast.getLatestToast());

        prefs.edit().putInt("selectedP", 1).putInt("frequency", 20).apply();
        open(id, "Mine").findViewById(R.id.button_ownSet_Apply).performClick();
        // Within 20 s it does not fit, so the frequency is reset to 300 and the gif_duration toast
        // explains why.
        assertEquals(300, prefs.getInt("frequency", 0)); // 25 s does not fit in 20 s
        assertEquals(str(R.string.gif_duration), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenRemovesRowFilesAndSelection() throws Exception {
        int id = ownGifTheme();
        prefs.edit().putInt("selectedP", id).apply();
        ownSet a = open(id, "Mine");
        a.findViewById(R.id.button_delete_own).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancelling keeps the row and leaves the screen open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, count(id));
        assertFalse(a.isFinishing());

        a.findViewById(R.id.button_delete_own).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming removes only this row and its two files, selects Sun (1) again, sets
        // reloadFlag so lists reload, and finishes the screen.
        assertEquals(0, count(id));
        assertEquals(1, count(1));
        assertFalse(new File("failfail", ".7301.gif").exists());
        assertFalse(new File("failfail", ".7301.png").exists());
        assertEquals(1, prefs.getInt("selectedP", 0));
        assertEquals(1, AppSettings.reloadFlag);
        assertTrue(a.isFinishing());
    }

    @Test
    public void themeWithMissingFilesIsRemovedOnOpen() {
        // Row 2 points at 7302, but no file was written for it, so opening it should delete the
        // row and finish.
        db.insertProduct(0, "Gone", 0, 3, 0, 0, 7302, 0, 0, 0, 0);
        ownSet a = open(2, "Gone");
        assertEquals(0, count(2));
        assertEquals(1, AppSettings.reloadFlag);
        assertEquals(str(R.string.ownlist_error), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void paletteColourGoesIntoChosenColourPreference() throws Exception {
        ownSet a = open(1, "Sun");
        waitFor(() -> a.hasFirstPalette);
        // Advances the clock one second so the delayed colour-picker setup runs and fills the
        // spinners.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // setupColorPickers
        Spinner colours = a.findViewById(R.id.sp_colors);
        assertEquals(6, colours.getAdapter().getCount());
        ((Spinner) a.findViewById(R.id.sp_assets)).setSelection(2); // date
        // Spinner index 1 is the dark vibrant swatch, and sp_assets index 2 makes the colour go to
        // the date.
        colours.setSelection(1); // dark vibrant
        shadowOf(getMainLooper()).idle();
        Button apply = a.findViewById(R.id.btn_color_apply);
        assertTrue(apply.isEnabled());
        apply.performClick();
        assertEquals(a.palette1DarkVibrant, prefs.getInt("dateColor", 0));
        // Neither swatch may still hold its default, which shows that the palette read from the
        // image actually filled them.
        assertNotEquals(0xFFA9B0B3, a.palette1DarkVibrant); // filled by the palette
        assertNotEquals(ctx.getColor(R.color.defaultPalette), a.palette1Vibrant); // from the image
        // Only the chosen target, the date, is written; the clock colour stays unset.
        assertFalse(prefs.contains("clockColor"));
        assertFalse(apply.isEnabled());
    }

    @Test
    public void shareEndsInErrorToast() throws Exception {
        file(".7303.png", png());
        file(".7303.gif", GIF_25S);
        file(".7304.png", png());
        // Builds a row, id 2, that refers to 7304 and 7303, whose image and GIF files were written
        // above; that makes the share button visible.
        db.insertProduct(0, "Own", 0, 1, 2, 7304, 7303, 0, 0, 0, 0); // own image + gallery animation
        ownSet a = open(2, "Own");
        Button share = a.findViewById(R.id.button_share_own);
        assertEquals(View.VISIBLE, share.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the no-network check.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        share.performClick();
        // With no active network, share stops at once with the frg3_txt_ref toast.
        assertEquals(str(R.string.frg3_txt_ref), ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(network);
        share.performClick();
        // With a network, the share bar appears. After the request fails, the error toast shows,
        // the bar hides and the button comes back.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ownSet_shareBar).getVisibility());
        String error = str(R.string.createtheme_random_err);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ownSet_shareBar).getVisibility());
    }

    private int count(int id) {
        // Uses the test's helper; a count of 0 or 1 tells whether the row with that id exists.
        Cursor c = db.getProductById(String.valueOf(id));
        int n = c.getCount();
        c.close();
        return n;
    }
}
