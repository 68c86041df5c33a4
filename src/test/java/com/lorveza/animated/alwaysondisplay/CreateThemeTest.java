/*
 * Robolectric tests cover CreateTheme's preview, name dialog, image and GIF pickers, random dialog
 * and save. They also cover GetAnimations' list, search and paging, AnimsAdapter cards that open
 * DownloadAnims, and the gallery's own-themes tab after an animation is deleted. setUp resets the
 * AppSettings statics the screens share; tests seed rows through AnimationDatabaseHelper and files
 * in the temp folder or the relative folders, and tearDown removes the files. Requests end in
 * error toasts that waitFor polls for while stepping the main looper, and pick replays a picker
 * result through pause, result and resume, as on a device.
 */
package com.lorveza.animated.alwaysondisplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonRequest;
import com.lorveza.animated.alwaysondisplay.adapter.AnimsAdapter;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.model.*;
import com.lorveza.animated.alwaysondisplay.ui.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifDrawable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Create theme, animation list and detail, own image/GIF, random, save. */
@RunWith(RobolectricTestRunner.class)
public class CreateThemeTest {
    /**
     * These fields are initialised for each test, because JUnit creates a new instance per test,
     * so the database and preferences are reopened every time.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE. This package-named file holds the clock settings and customerN that
     * the tests set or assert.
     */
    private final SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), 0);
    private final AnimationDatabaseHelper db = new AnimationDatabaseHelper(ctx);
    private final List<File> files = new ArrayList<>();
    /**
     * Prefix for files in the JVM temp folder, so gif files land at paths such as anims_cat.gif
     * there.
     */
    private static final String TMP = System.getProperty("java.io.tmpdir") + "/anims_";

    /** A one-frame GIF lasting the given 1/100 s. */
    private static byte[] gif(int centis) {
        // centis is split into its low and high byte, so only values up to 65535 fit; gif(50)
        // lasts 0.5 s and gif(6200) lasts 62 s.
        return new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, -128, 0, 0, -1, -1, -1, 0, 0, 0, 0x21,
                -7, 4, 0, (byte) centis, (byte) (centis >> 8), 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2,
                0x44, 1, 0, 0x3B};
    }

    @Before
    public void setUp() {
        AppSettings.customName = "";
        // The screens keep their state in static AppSettings fields that survive between tests, so
        // each field is zeroed before a test builds a screen.
        AppSettings.selectedAnimId = AppSettings.selectedPngId = AppSettings.sourceType = AppSettings.gifLock = 0;
        AppSettings.reloadFlag = 0;
        AppSettings.themeSelected = AppSettings.gifSelected = AppSettings.previewReady = AppSettings.endlessLoading1 = false;
    }

    @After
    public void tearDown() { // hidden folders: the relative paths fail, failfail
        for (File f : files) f.delete();
        // listFiles returns null when failfail does not exist, hence the empty-array fallback. The
        // folder's entries go first because File.delete fails on a non-empty directory.
        File[] left = new File("failfail").listFiles();
        for (File f : left == null ? new File[0] : left) f.delete();
        new File("failfail").delete();
        new File("fail").delete();
    }

    /** The titles the gallery's own-themes tab shows. */
    private static List<String> ownTitles(GalleryThemeActivity gallery) {
        List<String> titles = new ArrayList<>();
        for (Object f : gallery.getSupportFragmentManager().getFragments()) {
            if (f instanceof GalleryFragment) {
                RecyclerView own = ((GalleryFragment) f).getView().findViewById(R.id.recycler_own);
                for (int i = 0; i < own.getChildCount(); i++) {
                    titles.add(((TextView) own.getChildAt(i).findViewById(R.id.title_own)).getText().toString());
                }
            }
        }
        return titles;
    }

    /**
     * Files.write creates or truncates the file at path; the parent folder must already exist,
     * which is why tests call mkdirs on failfail first. The file is recorded for tearDown and
     * returned.
     */
    private File file(String path, byte[] bytes) throws Exception {
        files.add(Files.write(new File(path).toPath(), bytes).toFile());
        return files.get(files.size() - 1);
    }

    /**
     * Up to 300 rounds of 10 ms of looper time and a 10 ms real sleep, about 3 s of real time at
     * least, then a final idle and the timed out check.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Reads a private field by reflection. c must be the class that declares the field, so
     * JsonRequest is passed for mListener.
     */
    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String str(int id) {
        return ctx.getString(id);
    }

    private int rows(String sql, String arg) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, new String[]{arg})) {
            return c.getCount();
        }
    }

    private static void ok(AlertDialog d) {
        // Clicks the positive button, then idles so work the click posts has run before the caller
        // checks.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The picker answers as on the phone: the screen pauses, gets the result, resumes. */
    private static void pick(ActivityController<CreateTheme> c, int request, Uri uri) {
        // Takes the next startActivityForResult and checks its request code: 1 for the image
        // picker and 3899 for the GIF picker in these tests.
        ShadowActivity.IntentForResult asked = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(request, asked.requestCode);
        // The result is delivered while the screen is paused and followed by a resume, so code
        // that reads the choice in onResume sees it.
        c.pause();
        shadowOf(c.get()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        c.resume();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * An AnimationModel filled as the list fills it; the value given to setHash is what cardTap
     * expects back as productID.
     */
    private static AnimationModel card(String gifUrl, String id) {
        AnimationModel m = new AnimationModel(); // filled as GetAnimations fills it
        m.setName("Cat");
        m.setExtension("2019-05-01 12:00:00");
        m.setSize("1.2");
        m.setType("Cute cat");
        m.setPath("fail");
        m.setUrl(gifUrl);
        m.setHash(id);
        m.setLabel("3.5");
        m.setOwner("1");
        return m;
    }

    private Intent cardTap(String gifUrl, String id) {
        // Binds one card by hand and taps it; the adapter starts DownloadAnims from the
        // application, so the intent is read from the application's shadow.
        AnimsAdapter adapter = new AnimsAdapter(ctx, new ArrayList<BaseModel>(Arrays.asList(card(gifUrl, id))));
        RecyclerView.ViewHolder h = adapter.onCreateViewHolder(new FrameLayout(ctx), adapter.getItemViewType(0));
        adapter.onBindViewHolder(h, 0);
        h.itemView.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(id, intent.getStringExtra("productID"));
        return intent;
    }

    @Test
    public void previewUsesStoredClockSettingsAndNameDialogSetsName() {
        // The stored clock preferences are set before the screen is built, so the preview reads
        // them on creation: 24-hour format gives two digits, a colon and two digits, and with
        // isSameColor false the clock and date take separate colours.
        prefs.edit().putBoolean("C24hFormat", true).putBoolean("isSameColor", false)
                .putInt("clockColor", Color.RED).putInt("dateColor", Color.BLUE).apply();
        CreateTheme a = Robolectric.buildActivity(CreateTheme.class).setup().get();
        assertTrue(text(a, R.id.create_pre_clock1).matches("\\d\\d:\\d\\d"));
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.create_pre_clock1)).getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) a.findViewById(R.id.create_pre_clock3)).getCurrentTextColor());
        ((Switch) a.findViewById(R.id.c_sw_op1)).setChecked(true);
        assertEquals(str(R.string.sw_create_1), text(a, R.id.c_sw_op1));

        // The name handler is called directly with a null view, and its dialog's text field is
        // filled in.
        a.newName(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Ocean");
        ok(d);
        assertEquals("Ocean", AppSettings.customName);
        assertEquals("Ocean", text(a, R.id.c_tv_custom_name));
        a = Robolectric.buildActivity(CreateTheme.class).setup().get(); // a new screen keeps it
        assertEquals("Ocean", text(a, R.id.c_tv_custom_name));
    }

    @Test
    public void animationListEndsInErrorLayoutAndKeepsThePagingGateClosed() throws Exception {
        GetAnimations a = Robolectric.buildActivity(GetAnimations.class).setup().get();
        String error = str(R.string.createtheme_random_err);
        // The first page load fails, so the network-state layout shows along with the error toast.
        waitFor(() -> a.findViewById(R.id.c_rl_network_state).getVisibility() == View.VISIBLE);
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        EditText search = a.findViewById(R.id.anim_search_edit);
        search.setText("cat");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        // The private animations list backs the list's adapter, so filling it by reflection gives
        // a full page without any server.
        Field f = GetAnimations.class.getDeclaredField("animations");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<BaseModel> items = (List<BaseModel>) f.get(a);
        for (int i = 0; i < 6; i++) items.add(card("fail", "" + i)); // a full page and its footer
        items.add(new DefaultModel());
        RecyclerView list = a.findViewById(R.id.g_recycler_view);
        list.getAdapter().notifyDataSetChanged();
        shadowOf(getMainLooper()).idle();
        // Scrolling to the end lets the scroll listener see the footer and set endlessLoading1.
        list.scrollBy(0, 100000);
        assertTrue(AppSettings.endlessLoading1);

        AppSettings.endlessLoading1 = false; // as a full page leaves it
        // Scrolling back up leaves the flag unset.
        list.scrollBy(0, -100000);
        assertFalse(AppSettings.endlessLoading1);
        list.scrollBy(0, 100000); // the footer shows: the next page is asked for once
        assertTrue(AppSettings.endlessLoading1);

        List<String> told = new ArrayList<>(); // the row changes the list is told of
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int from, int n) { told.add("+" + from + "x" + n); }
            @Override public void onItemRangeRemoved(int from, int n) { told.add("-" + from); }
        });
        a.hasMore = true; // as a full page leaves it: the page is asked for and fails
        waitFor(() -> str(R.string.list_loadmore_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[-6]", told.toString()); // the footer goes
        // Kept so the retry can be checked to reuse this same queue object.
        Object queue = field(GetAnimations.class, a, "loadMoreQueue");
        a.findViewById(R.id.snackbar_action).performClick(); // retry the page
        assertSame(queue, field(GetAnimations.class, a, "loadMoreQueue")); // no new queue and threads per page
        // The retried page request; its listener is read from JsonRequest by reflection so the
        // test can answer it by hand.
        JsonArrayRequest r = (JsonArrayRequest) field(GetAnimations.class, a, "loadMoreRequest");
        @SuppressWarnings("unchecked")
        Response.Listener<JSONArray> answer = (Response.Listener<JSONArray>) field(JsonRequest.class, r, "mListener");
        r.cancel(); // answered with a short page of two rows instead of the hidden address's error
        answer.onResponse(new JSONArray().put(new JSONObject().put("fail", "0000000004.5"))
                .put(new JSONObject().put("fail", "0000000004.5")));
        // Six cards plus two answered rows make 8: the rows go in at index 6, and the footer, now
        // at index 8, is removed.
        assertEquals(8, items.size());
        assertEquals("[-6, +6x2, -8]", told.toString()); // two rows in, the footer out
    }

    @Test
    public void cardOpensDetailWhosePreviewPlaysAndDownloadEndsInErrorToast() throws Exception {
        // A 0.5 s GIF in the temp folder serves as both the preview source and the download
        // source.
        File source = file(TMP + "cat.gif", gif(50));
        // The adapter appends the hidden URL suffix; a query keeps the file URL readable.
        DownloadAnims a = Robolectric.buildActivity(DownloadAnims.class,
                cardTap("file://" + source.getAbsolutePath() + "?", "9")).setup().get();
        assertEquals(str(R.string.isDarkTitle_d), text(a, R.id.d_isdark_title));
        Button download = a.findViewById(R.id.d_button_download);
        assertEquals(str(R.string.downloadanim), download.getText().toString());

        ImageView preview = a.findViewById(R.id.d_imgv_product);
        // Tapping the preview loads the GIF through the file URL.
        preview.performClick();
        waitFor(() -> preview.getDrawable() instanceof GifDrawable);

        // The download fails; the button becomes visible again once it has, and the error toast is
        // shown.
        download.performClick();
        waitFor(() -> download.getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.showedToast(str(R.string.createtheme_random_err)));
    }

    @Test
    public void storedAnimationAppliesToCreateThemeAndDeletesOnlyItsOwnThemes() throws Exception {
        // failfail must exist before file() writes into it.
        new File("failfail").mkdirs();
        file("failfail/.7.png", new byte[]{1});
        file("failfail/.7.gif", new byte[]{1});
        // Animation 7 and two own themes, each with an apngs row: Mine uses AID 7 and APID 31,
        // Other uses AID 8 and APID 32. Deleting animation 7 must remove Mine only.
        db.insertAnimation(7, 1, 0, "Cat");
        db.insertProduct(0, "Mine", 0, 1, 1, 31, 7, 0, 0, 0, 0);
        db.insertApng(31);
        db.insertProduct(0, "Other", 0, 1, 1, 32, 8, 0, 0, 0, 0);
        db.insertApng(32);
        // The create screen is built first, so it can be paused and resumed after the animation is
        // applied.
        ActivityController<CreateTheme> create = Robolectric.buildActivity(CreateTheme.class).setup();

        DownloadAnims a = Robolectric.buildActivity(DownloadAnims.class, cardTap("fail", "7")).setup().get();
        Button apply = a.findViewById(R.id.d_button_download);
        assertEquals(str(R.string.applyanim), apply.getText().toString());
        apply.performClick();
        assertEquals(7, AppSettings.selectedAnimId);
        assertEquals(1, AppSettings.gifLock);
        create.pause().resume(); // back on the create screen: a dark animation locks its layer switch
        Switch front = create.get().findViewById(R.id.c_sw_op1);
        assertTrue(front.isChecked() && !front.isEnabled());

        // Other was inserted last and is listed first.
        ActivityController<GalleryThemeActivity> gallery = Robolectric.buildActivity(GalleryThemeActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Other", "Mine"), ownTitles(gallery.get()));
        // Confirming the delete removes the animation row and every product row on AID 7, keeps
        // Other and its apngs row, clears selectedAnimId and returns the button to download.
        a.findViewById(R.id.d_button_delete).performClick();
        ok((AlertDialog) ShadowAlertDialog.getLatestDialog());
        gallery.pause().resume(); // back in the gallery: the own-themes tab drops the deleted theme
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Other"), ownTitles(gallery.get()));
        assertEquals(0, rows("select * from animation_table where AID = ?", "7"));
        assertEquals(0, rows("select * from product_table where AID = ?", "7"));
        assertEquals(1, rows("select * from product_table where AID = ?", "8"));
        assertEquals(1, rows("select * from apngs_table where APID = ?", "32"));
        assertEquals(0, AppSettings.selectedAnimId);
        assertEquals(str(R.string.downloadanim), apply.getText().toString());
    }

    @Test
    public void pickedImageIsScaledCopiedAndShownButAloneCannotBeSaved() throws Exception {
        File png = new File(TMP + "wide.png");
        // A picked image 960 wide and 600 high.
        ImageIO.write(new BufferedImage(960, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        files.add(png);
        ActivityController<CreateTheme> c = Robolectric.buildActivity(CreateTheme.class).setup();
        c.get().pickImage(null);
        pick(c, 1, Uri.fromFile(png));
        File copy = new File("failfail"); // the hidden path of the own image
        // The stored copy is 480 pixels high, scaled down from the picked 600.
        assertEquals(480, ImageIO.read(copy).getHeight());
        assertTrue(AppSettings.previewReady);
        ImageView status = c.get().findViewById(R.id.c_status_imgv_1);
        // The status icon switches to the ok drawable once the image is ready.
        assertEquals(R.drawable.ok, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertFalse(c.get().findViewById(R.id.saveButton).isEnabled()); // no animation yet
    }

    @Test
    public void uploadedGifEnablesSaveWhichStoresTheTheme() throws Exception {
        new File("failfail").mkdirs(); // the hidden temp folder
        ActivityController<CreateTheme> c = Robolectric.buildActivity(CreateTheme.class).setup();
        CreateTheme a = c.get();
        // UploadGif opens the GIF picker with request code 3899; the picked GIF lasts 0.5 s, under
        // the length limit.
        a.UploadGif(null);
        pick(c, 3899, Uri.fromFile(file(TMP + "own.gif", gif(50))));
        assertEquals(str(R.string.ct_ugif_success), ShadowToast.getTextOfLatestToast());
        Button save = a.findViewById(R.id.saveButton);
        assertTrue(save.isEnabled());

        // With customerN unset, this save takes 2, giving the name Custom2, AID 2 and the file
        // .2.gif under failfail; the screen then finishes.
        save.performClick();
        assertEquals(2, prefs.getInt("customerN", 0));
        assertEquals(1, AppSettings.reloadFlag);
        assertEquals(1, rows("select * from product_table where NAME = ? and AID = 2 and ISCREATED = 3", "Custom2"));
        assertTrue(new File("failfail/.2.gif").exists() && a.isFinishing());
    }

    @Test
    public void gifIsRefusedWithoutFolderOrWhenTooLongOrTooBig() throws Exception {
        ActivityController<CreateTheme> c = Robolectric.buildActivity(CreateTheme.class).setup();
        c.get().UploadGif(null);
        pick(c, 3899, Uri.fromFile(file(TMP + "short.gif", gif(50))));
        assertEquals(str(R.string.ct_ugif_fail_1), ShadowToast.getTextOfLatestToast()); // hidden folder

        // With the folder present, the checks reach the GIF itself: first its length, then its
        // size.
        new File("failfail").mkdirs();
        c.get().UploadGif(null);
        pick(c, 3899, Uri.fromFile(file(TMP + "long.gif", gif(6200)))); // 62 s
        assertEquals(str(R.string.ct_ugif_fail_4), ShadowToast.getTextOfLatestToast());

        c.get().UploadGif(null);
        // 11 << 20 is 11 MiB: the 0.5 s GIF padded with zero bytes, so only its size can cause the
        // refusal.
        pick(c, 3899, Uri.fromFile(file(TMP + "big.gif", Arrays.copyOf(gif(50), 11 << 20))));
        assertEquals(str(R.string.ct_ugif_fail_2), ShadowToast.getTextOfLatestToast());
        // After three refusals, no GIF is selected and save stays disabled.
        assertFalse(AppSettings.gifSelected);
        assertFalse(c.get().findViewById(R.id.saveButton).isEnabled());
    }

    @Test
    public void randomDialogGeneratesUntilTheHiddenServerStopsIt() throws Exception {
        CreateTheme a = Robolectric.buildActivity(CreateTheme.class).setup().get();
        View random = a.findViewById(R.id.btn_random);
        random.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The picture category spinner offers 11 entries.
        assertEquals(11, ((Spinner) d.findViewById(R.id.sp_random_png_cat)).getAdapter().getCount());
        // Confirming with both switches on starts the info request; its failure shows the toast,
        // brings the button back and hides the ring bar.
        ok(d);
        waitFor(() -> str(R.string.createtheme_random_err).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, random.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ring_bar_random).getVisibility());

        ShadowToast.reset(); // had the info request been answered, the random image request fails
        a.handleInfoResponse();
        waitFor(() -> str(R.string.createtheme_random_err).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, random.getVisibility());

        ShadowToast.reset(); // with both switches off nothing is asked for
        random.performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) d.findViewById(R.id.sw_anim)).setChecked(false);
        ((Switch) d.findViewById(R.id.sw_png)).setChecked(false);
        ok(d);
        // No toast at all shows that no request was started.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, random.getVisibility());
    }
}
