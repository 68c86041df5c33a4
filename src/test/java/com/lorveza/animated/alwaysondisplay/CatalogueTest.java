/*
 * Robolectric tests drive the community catalogue tab, the product adapter and the two theme
 * detail screens, Product and comProduct. They use a real AnimationDatabaseHelper, the app's
 * SharedPreferences and the static AppSettings fields. setUp seeds one stored product and
 * selectedP, so each test starts from the same state, and tearDown deletes every file a test wrote
 * through file(). Download and list requests end in the createtheme_random_err toast, so tests
 * poll with waitFor, which steps the paused main looper while background threads finish. A stored
 * theme is set up by inserting its database rows and writing its files into the relative folders
 * the screens check.
 */
package com.lorveza.animated.alwaysondisplay;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.adapter.ProductsAdapter;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.model.BaseRecord;
import com.lorveza.animated.alwaysondisplay.model.ProductModel;
import com.lorveza.animated.alwaysondisplay.ui.GallerySubFragment;
import com.lorveza.animated.alwaysondisplay.ui.GalleryThemeActivity;
import com.lorveza.animated.alwaysondisplay.ui.Product;
import com.lorveza.animated.alwaysondisplay.ui.comProduct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import pl.droidsonroids.gif.GifDrawable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The community catalogue tab and the theme detail screens Product and comProduct. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    // A one-frame GIF that lasts 500 ms.
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0x21, (byte) 0xF9, 4, 0, 50, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};

    /**
     * Robolectric's application, used as the context for prefs and the database, and for reading
     * activities the adapter starts.
     */
    private Application ctx;
    /**
     * The package-named preference file the screens read and write; tests assert selectedP in it
     * after apply and after delete.
     */
    private SharedPreferences prefs;
    /**
     * A new helper is opened on the application in each setUp, so rows inserted here are the rows
     * the screens query.
     */
    private AnimationDatabaseHelper db;
    /**
     * Every file written by file(), deleted in tearDown so a later test never finds a theme
     * already stored on disk.
     */
    private final List<File> files = new ArrayList<>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        db = new AnimationDatabaseHelper(ctx);
        db.insertProduct(1, "Sun", 1, 0, 0, 0, 0, 0, 0, 0, 0); // first run (MainActivity)
        // selectedP starts at 1; the apply tests expect it to become 2, and the delete tests
        // expect it back at 1.
        prefs.edit().putInt("selectedP", 1).apply();
        // These AppSettings fields are static and outlive a test, so they are reset here. The
        // delete tests expect reloadFlag to go from 0 to 1, and the apply tests expect
        // customGifSelected to turn false and gifDuration to become 8.
        AppSettings.reloadFlag = 0;
        AppSettings.customGifSelected = true;
        AppSettings.gifDuration = 0;
    }

    @After
    public void tearDown() {
        // Files are deleted before their folders because File.delete returns false and leaves a
        // directory that still has entries.
        for (File f : files) f.delete();
        new File("fail").delete(); // only when empty
        new File("failfail").delete();
    }

    /**
     * Writes bytes to dir/name, creating missing parent folders, and records the file for
     * tearDown; dir may be relative, as in the stored-theme tests.
     */
    private File file(String dir, String name, byte[] bytes) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        files.add(f);
        return f;
    }

    /**
     * Up to 200 rounds, each advancing the paused main looper by 10 ms so posted callbacks and
     * timers run, then sleeping 15 ms of real time so background threads can post their results.
     * That is at least 3 s of real time before the timed out failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(15);
        }
        // One last idle runs anything posted after the final check, so assertions after waitFor
        // see a settled UI.
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private String str(int id) {
        return ctx.getString(id);
    }

    /**
     * Returns how many rows a one-argument query matches, for example 0 for PID 8801 after a
     * delete; try-with-resources closes the cursor.
     */
    private int count(String sql, String arg) {
        try (android.database.Cursor c = db.getReadableDatabase().rawQuery(sql, new String[]{arg})) {
            return c.getCount();
        }
    }

    /**
     * Builds the gallery through create, start and resume, idles so the pending fragment
     * transactions commit, and returns the view of the first GallerySubFragment it finds.
     */
    private View communityTab() {
        GalleryThemeActivity a = Robolectric.buildActivity(GalleryThemeActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof GallerySubFragment) return f.getView();
        }
        throw new AssertionError("community tab missing");
    }

    @Test
    public void refreshAndSearchEndInServerErrorLayout() throws Exception {
        View tab = communityTab();
        View serverError = tab.findViewById(R.id.rl_server_state);
        assertEquals(View.GONE, serverError.getVisibility());
        // The refresh request fails, and waitFor lets its error path show the server-error layout
        // and the toast.
        tab.findViewById(R.id.btn_fragment3_refresh).performClick();
        String error = str(R.string.createtheme_random_err);
        waitFor(() -> serverError.getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.showedToast(error));
        // The progress bar is hidden again once the request has failed.
        assertEquals(View.GONE, tab.findViewById(R.id.ll_pb).getVisibility());
        assertTrue(AppSettings.endlessLoading3); // no paging while the list is empty

        tab.findViewById(R.id.btn_fragment3_server).performClick(); // retry = refresh
        // Retry hides the error layout at once, before its own request fails and shows the layout
        // again.
        assertEquals(View.GONE, serverError.getVisibility());
        waitFor(() -> serverError.getVisibility() == View.VISIBLE);

        // Clears the recorded toasts so the next wait can only match a toast raised by the search.
        ShadowToast.reset();
        EditText search = tab.findViewById(R.id.g2_search_edit);
        search.setText("sea");
        // Simulates the keyboard's search action; the search takes the same failing request path
        // and ends in the same toast.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> ShadowToast.showedToast(error));
    }

    @Test
    public void withoutNetworkShowsNetworkErrorLayout() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the tab find no connection when it is created, so this must
        // happen before communityTab builds the screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        View tab = communityTab();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.rl_network_state).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.sp_json).getVisibility());
    }

    @Test
    public void cardTapOpensComProductWithItsExtras() {
        // A one-row adapter fed with oceanRow, isDark "0" and isFlip "1"; the holder is created
        // and bound by hand, as RecyclerView would do it.
        ProductsAdapter adapter = new ProductsAdapter(ctx, new ArrayList<BaseRecord>(Collections.singletonList(oceanRow("0", "1"))));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(ctx), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        // The card shows only the day: oceanRow's 2019-05-01 12:00:00 is shown as 2019-05-01.
        assertEquals("2019-05-01", ((TextView) holder.itemView.findViewById(R.id.tv_add_date)).getText().toString());
        // The adapter was given the application as its context, so the started intent is read from
        // the application's shadow.
        holder.itemView.performClick();

        Intent intent = shadowOf(ctx).getNextStartedActivity();
        assertEquals(comProduct.class.getName(), intent.getComponent().getClassName());
        // productID comes from the row's productId and aid from its animId; isdark and isflip
        // carry the row's strings unchanged.
        assertEquals("8811", intent.getStringExtra("productID"));
        assertEquals("8812", intent.getStringExtra("aid"));
        assertEquals("Ocean", intent.getStringExtra("name"));
        assertEquals("0", intent.getStringExtra("isdark"));
        assertEquals("1", intent.getStringExtra("isflip"));

        // Building comProduct from that intent shows the extras are enough for the detail screen;
        // with no stored row for 8811, it offers a download and marks the animation as
        // downloadable.
        comProduct a = Robolectric.buildActivity(comProduct.class, intent).setup().get();
        assertEquals("Ocean", ((TextView) a.findViewById(R.id.detail_name)).getText().toString());
        assertEquals("Waves" + str(R.string.downloadable), ((TextView) a.findViewById(R.id.detail_anim)).getText().toString());
        assertEquals(str(R.string.downloadtheme), ((Button) a.findViewById(R.id.button_download)).getText().toString());
    }

    /**
     * A ProductModel carrying the fields of a catalogue row. pngUrl and productId share 8811 and
     * animId is 8812; the intent and detail assertions check against these values.
     */
    private static ProductModel oceanRow(String isDark, String isFlip) {
        ProductModel item = new ProductModel(); // filled as GallerySubFragment.loadList fills it
        item.setPngUrl("8811");
        item.setApngUrl("apng");
        item.setAnimId("8812");
        item.setRating("3.5");
        item.setDate("2019-05-01 12:00:00");
        item.setFileSize("1.2");
        item.setAnimName("Waves");
        item.setProductId("8811");
        item.setIsDark(isDark);
        item.setTitle("Ocean");
        item.setAgifUrl("agif");
        item.setIsFlip(isFlip);
        return item;
    }

    @Test
    public void rowReboundToAFlippedThemeLeavesNoLoadOnItsSecondImage() {
        // Two rows that differ only in isFlip: the first binds loads into both images, the flipped
        // one into a single image.
        List<BaseRecord> rows = new ArrayList<BaseRecord>(Arrays.asList(oceanRow("1", "0"), oceanRow("1", "1")));
        ProductsAdapter adapter = new ProductsAdapter(ctx, rows);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(ctx), 0);
        adapter.onBindViewHolder(holder, 0); // loads into both images
        // Recycling between the two binds mirrors RecyclerView reusing a holder; the test expects
        // the second bind to leave no load and no picture on networkImageView_custom.
        adapter.onViewRecycled(holder);
        adapter.onBindViewHolder(holder, 1); // a flipped theme shows one image
        ImageView second = holder.itemView.findViewById(R.id.networkImageView_custom);
        assertNull(second.getTag()); // Glide keeps the load aimed at a view in the view's tag
        assertNull(second.getDrawable());
    }

    /**
     * Builds the extras Product reads; productID 8801 matches the row and the files the
     * stored-product test creates.
     */
    private Intent productIntent(String url) {
        return new Intent(ctx, Product.class).putExtra("url", url).putExtra("name", "Moon")
                .putExtra("addDate", "2019-05-01").putExtra("stars", "4").putExtra("pngUrl", "fail")
                .putExtra("fileSize", "1.1").putExtra("info", "Night sky").putExtra("productID", "8801");
    }

    @Test
    public void productDownloadEndsInErrorToastAndPreviewPlaysTheGifOnce() throws Exception {
        // Writes the GIF into the JVM temp folder so both the download and the preview can read it
        // from a local path.
        File source = file(System.getProperty("java.io.tmpdir"), "catalogue_moon.gif", GIF);
        Product a = Robolectric.buildActivity(Product.class, productIntent("file://" + source.getAbsolutePath())).setup().get();
        Button download = a.findViewById(R.id.button_download);
        assertEquals(str(R.string.downloadtheme), download.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.button_delete).getVisibility());

        download.performClick();
        // Runs the work the click posted before waiting on the background download.
        shadowOf(getMainLooper()).idle();
        String error = str(R.string.createtheme_random_err);
        waitFor(() -> ShadowToast.showedToast(error));
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.at_ring_bar).getVisibility());
        assertEquals(0, count("select * from product_table where PID = ?", "8801"));

        // A second screen gets the plain path as url; tapping its preview loads the GIF from that
        // path.
        a = Robolectric.buildActivity(Product.class, productIntent(source.getAbsolutePath())).setup().get();
        android.widget.ImageView preview = a.findViewById(R.id.imgv_product);
        preview.performClick();
        waitFor(() -> preview.getDrawable() instanceof GifDrawable);
        // Advancing 600 ms, past the GIF's 500 ms, shows the preview drops the GIF after playing
        // it once.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(preview.getDrawable() instanceof GifDrawable);
    }

    @Test
    public void storedProductAppliesAndDeletesAfterConfirm() throws Exception {
        // The two files and the PID 8801 row make Product treat the theme as stored, so it offers
        // apply and shows delete.
        file("fail", ".8801.png", new byte[]{1});
        file("fail", ".8801.gif", GIF);
        db.insertProduct(8801, "Moon", 1, 0, 0, 0, 0, 0, 0, 0, 0);
        Product a = Robolectric.buildActivity(Product.class, productIntent("fail")).setup().get();
        Button download = a.findViewById(R.id.button_download);
        assertEquals(str(R.string.applyTheme), download.getText().toString());
        download.performClick();
        assertEquals(2, prefs.getInt("selectedP", 0));
        assertEquals(str(R.string.selected), download.getText().toString());
        assertFalse(AppSettings.customGifSelected);
        assertEquals(8, AppSettings.gifDuration);

        a.findViewById(R.id.button_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button cancels, so the row must still be there.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, count("select * from product_table where PID = ?", "8801"));
        // A second delete opens a new dialog. Confirming it removes the row and the GIF, resets
        // selectedP to 1, raises reloadFlag and returns the buttons to their download state.
        a.findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so any work the confirm posts has run before the checks.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, count("select * from product_table where PID = ?", "8801"));
        assertFalse(new File("fail", ".8801.gif").exists());
        assertEquals(1, prefs.getInt("selectedP", 0));
        assertEquals(1, AppSettings.reloadFlag);
        assertEquals(str(R.string.downloadtheme), download.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.button_delete).getVisibility());
    }

    /**
     * Builds the extras comProduct reads for Ocean; productID 8811 and aid 8812 match
     * storeComTheme's rows and the failfail files of the stored test.
     */
    private Intent comIntent() {
        return new Intent(ctx, comProduct.class).putExtra("aid", "8812").putExtra("name", "Ocean")
                .putExtra("addDate", "2019-05-01").putExtra("stars", "3").putExtra("pngUrl", "fail")
                .putExtra("fileSize", "1.2").putExtra("productID", "8811").putExtra("isdark", "0")
                .putExtra("isflip", "0").putExtra("apng", "fail").putExtra("agif", "fail").putExtra("aname", "Waves");
    }

    /**
     * Seeds the three tables a stored community theme spans: the animation 8812, the product row
     * linking CSPID 8811 to AID 8812, and the cspngs row for 8811.
     */
    private void storeComTheme() {
        db.insertAnimation(8812, 0, 0, "Waves");
        db.insertProduct(0, "Ocean", 0, 0, 3, 8811, 8812, 0, 0, 0, 8811); // as comProduct stores it
        db.insertCspng(8811);
    }

    @Test
    public void storedComProductAppliesAndDeletesAfterConfirm() throws Exception {
        storeComTheme();
        // The theme's png plus its animation's png and gif complete the stored theme; without
        // them, comProduct restarts, as the last test shows.
        file("failfail", ".8811.png", new byte[]{1});
        file("failfail", ".8812.png", new byte[]{1});
        file("failfail", ".8812.gif", GIF);
        comProduct a = Robolectric.buildActivity(comProduct.class, comIntent()).setup().get();
        Button download = a.findViewById(R.id.button_download);
        assertEquals(str(R.string.applyTheme), download.getText().toString());
        download.performClick();
        assertEquals(2, prefs.getInt("selectedP", 0));
        // This screen shows the applied state by disabling the button.
        assertFalse(download.isEnabled());
        assertFalse(AppSettings.customGifSelected);
        assertEquals(8, AppSettings.gifDuration);

        a.findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Delete removes the product row and the cspngs row but keeps the animation row 8812.
        assertEquals(0, count("select * from product_table where CSPID = ?", "8811"));
        assertEquals(0, count("select * from cspngs_table where CSPID = ?", "8811"));
        assertEquals(1, count("select * from animation_table where AID = ?", "8812"));
        assertFalse(new File("failfail", ".8811.png").exists());
        assertEquals(1, prefs.getInt("selectedP", 0));
        assertEquals(1, AppSettings.reloadFlag);
        assertEquals(str(R.string.downloadtheme), download.getText().toString());
    }

    @Test
    public void comProductWithMissingThemeFileRestartsOnce() throws Exception {
        storeComTheme();
        // Only create() runs: the rows are stored but no files exist on disk, so onCreate finishes
        // the screen and starts it again.
        comProduct a = Robolectric.buildActivity(comProduct.class, comIntent()).create().get();
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(comProduct.class.getName(), restart.getComponent().getClassName());
        // Exactly one restart intent was started.
        assertNull(shadowOf(a).getNextStartedActivity());
        // The product row is gone before the restart, while the animation row stays and reloadFlag
        // is raised.
        assertEquals(0, count("select * from product_table where CSPID = ?", "8811"));
        assertEquals(1, count("select * from animation_table where AID = ?", "8812")); // still owned
        assertEquals(1, AppSettings.reloadFlag);

        // The restarted screen labels the animation as owned, because its row survived, and offers
        // the theme for download again.
        a = Robolectric.buildActivity(comProduct.class, restart).setup().get();
        assertEquals("Waves" + str(R.string.owned), ((TextView) a.findViewById(R.id.detail_anim)).getText().toString());
        a.findViewById(R.id.button_download).performClick();
        shadowOf(getMainLooper()).idle();
        String error = str(R.string.createtheme_random_err);
        waitFor(() -> ShadowToast.showedToast(error));
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_download).getVisibility());
        // The failed download leaves no cspngs row for 8811 behind.
        assertEquals(0, count("select * from cspngs_table where CSPID = ?", "8811"));
    }
}
