package com.lorveza.animated.alwaysondisplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.adapter.AnimsAdapter;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.model.AnimationModel;
import com.lorveza.animated.alwaysondisplay.model.BaseModel;
import com.lorveza.animated.alwaysondisplay.model.DefaultModel;
import com.lorveza.animated.alwaysondisplay.ui.CreateTheme;
import com.lorveza.animated.alwaysondisplay.ui.DownloadAnims;
import com.lorveza.animated.alwaysondisplay.ui.GetAnimations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifDrawable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17, 18, 20 and 21: create theme, animation list and detail, own image/GIF, random, save. */
@RunWith(RobolectricTestRunner.class)
public class CreateThemeTest {
    private Application ctx;
    private SharedPreferences prefs;
    private AnimationDatabaseHelper db;
    private final List<File> files = new ArrayList<>();

    // A one-frame GIF; bytes 23/24 hold its delay in 1/100 s.
    private static byte[] gif(int centis) {
        return new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0x21, (byte) 0xF9, 4, 0, (byte) centis,
                (byte) (centis >> 8), 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        db = new AnimationDatabaseHelper(ctx);
        AppSettings.customName = "";
        AppSettings.selectedAnimId = AppSettings.selectedPngId = AppSettings.sourceType = 0;
        AppSettings.gifLock = AppSettings.reloadFlag = 0;
        AppSettings.themeSelected = AppSettings.gifSelected = AppSettings.previewReady = false;
        AppSettings.endlessLoading1 = false;
    }

    @After
    public void tearDown() {
        for (File f : files) f.delete();
        File[] left = new File("failfail").listFiles();
        for (File f : left == null ? new File[0] : left) f.delete();
        new File("failfail").delete();
        new File("fail").delete();
    }

    private File file(String path, byte[] bytes) throws Exception {
        File f = new File(path);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        files.add(f);
        return f;
    }

    private String tmp(String name) {
        return System.getProperty("java.io.tmpdir") + "/anims_" + name;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private String str(int id) {
        return ctx.getString(id);
    }

    private int rows(String sql, String arg) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, new String[]{arg})) {
            return c.getCount();
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The picker answers as the system does: the activity pauses, gets the result, resumes. */
    private void pick(ActivityController<CreateTheme> c, int request, Uri uri) {
        ShadowActivity.IntentForResult asked = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(request, asked.requestCode);
        c.pause();
        shadowOf(c.get()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        c.resume();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void previewUsesStoredClockSettingsAndNameDialogSetsName() {
        prefs.edit().putBoolean("C24hFormat", true).putBoolean("isSameColor", false)
                .putInt("clockColor", Color.RED).putInt("dateColor", Color.BLUE).apply();
        CreateTheme a = Robolectric.buildActivity(CreateTheme.class).setup().get();
        TextView clock = a.findViewById(R.id.create_pre_clock1);
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(Color.RED, clock.getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) a.findViewById(R.id.create_pre_clock3)).getCurrentTextColor());
        assertFalse(a.findViewById(R.id.saveButton).isEnabled());

        Switch front = a.findViewById(R.id.c_sw_op1);
        front.setChecked(true);
        assertEquals(str(R.string.sw_create_1), front.getText().toString());

        a.newName(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Ocean");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Ocean", AppSettings.customName);
        assertEquals("Ocean", ((TextView) a.findViewById(R.id.c_tv_custom_name)).getText().toString());
        // A new screen shows the stored name.
        a = Robolectric.buildActivity(CreateTheme.class).setup().get();
        assertEquals("Ocean", ((TextView) a.findViewById(R.id.c_tv_custom_name)).getText().toString());
    }

    @Test
    public void animationListEndsInErrorLayoutAndSearchRetries() throws Exception {
        GetAnimations a = Robolectric.buildActivity(GetAnimations.class).setup().get();
        View network = a.findViewById(R.id.c_rl_network_state);
        String error = str(R.string.createtheme_random_err);
        waitFor(() -> network.getVisibility() == View.VISIBLE);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.g_sp_json_cat).getVisibility());
        assertEquals(12, ((Spinner) a.findViewById(R.id.g_sp_json_cat)).getAdapter().getCount());
        assertTrue(AppSettings.endlessLoading1); // no paging after a failed load

        ShadowToast.reset();
        EditText search = a.findViewById(R.id.anim_search_edit);
        search.setText("cat");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pagingGateStaysClosedAfterAFailedLoadAndClosesAgainOnLoadMore() throws Exception {
        GetAnimations a = Robolectric.buildActivity(GetAnimations.class).setup().get();
        waitFor(() -> a.findViewById(R.id.c_rl_network_state).getVisibility() == View.VISIBLE);
        @SuppressWarnings("unchecked")
        List<BaseModel> items = (List<BaseModel>) field(a, "animations");
        for (int i = 0; i < 6; i++) items.add(card("fail", "" + i)); // a full page and its footer
        items.add(new DefaultModel());
        RecyclerView list = a.findViewById(R.id.g_recycler_view);
        list.getAdapter().notifyDataSetChanged();
        shadowOf(getMainLooper()).idle();
        list.scrollBy(0, 100000);
        assertTrue(AppSettings.endlessLoading1);

        AppSettings.endlessLoading1 = false; // as a full page leaves it
        list.scrollBy(0, -100000);
        assertFalse(AppSettings.endlessLoading1);
        list.scrollBy(0, 100000); // the footer shows: the next page is asked for once
        assertTrue(AppSettings.endlessLoading1);
    }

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
        AnimsAdapter adapter = new AnimsAdapter(ctx, new ArrayList<BaseModel>(Arrays.asList(card(gifUrl, id))));
        RecyclerView.ViewHolder h = adapter.onCreateViewHolder(new FrameLayout(ctx), adapter.getItemViewType(0));
        adapter.onBindViewHolder(h, 0);
        assertEquals("2019-05-01", ((TextView) h.itemView.findViewById(R.id.a_tv_add_date)).getText().toString());
        h.itemView.performClick();
        Intent intent = shadowOf(ctx).getNextStartedActivity();
        assertEquals(DownloadAnims.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("productID"));
        assertEquals("Cat", intent.getStringExtra("name"));
        assertEquals("1", intent.getStringExtra("isDark"));
        return intent;
    }

    @Test
    public void cardOpensDetailWhosePreviewPlaysAndDownloadEndsInErrorToast() throws Exception {
        File source = file(tmp("cat.gif"), gif(50));
        // The adapter appends the hidden URL suffix; a query keeps the file URL readable.
        DownloadAnims a = Robolectric.buildActivity(DownloadAnims.class,
                cardTap("file://" + source.getAbsolutePath() + "?", "9")).setup().get();
        assertEquals("Cat", ((TextView) a.findViewById(R.id.d_detail_name)).getText().toString());
        assertEquals(str(R.string.isDarkTitle_d), ((TextView) a.findViewById(R.id.d_isdark_title)).getText().toString());
        Button download = a.findViewById(R.id.d_button_download);
        assertEquals(str(R.string.downloadanim), download.getText().toString());

        ImageView preview = a.findViewById(R.id.d_imgv_product);
        preview.performClick();
        waitFor(() -> preview.getDrawable() instanceof GifDrawable);

        download.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.da_ring_bar).getVisibility());
        waitFor(() -> download.getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.showedToast(str(R.string.createtheme_random_err)));
        assertEquals(View.GONE, a.findViewById(R.id.da_ring_bar).getVisibility());
        assertEquals(0, rows("select * from animation_table where AID = ?", "9"));
    }

    @Test
    public void storedAnimationAppliesToCreateThemeAndDeletesOnlyItsOwnThemes() throws Exception {
        new File("failfail").mkdirs();
        file("failfail/.7.png", new byte[]{1});
        file("failfail/.7.gif", new byte[]{1});
        db.insertAnimation(7, 1, 0, "Cat");
        db.insertProduct(0, "Mine", 0, 1, 1, 31, 7, 0, 0, 0, 0);
        db.insertApng(31);
        db.insertProduct(0, "Other", 0, 1, 1, 32, 8, 0, 0, 0, 0);
        db.insertApng(32);
        ActivityController<CreateTheme> create = Robolectric.buildActivity(CreateTheme.class).setup();

        DownloadAnims a = Robolectric.buildActivity(DownloadAnims.class, cardTap("fail", "7")).setup().get();
        Button apply = a.findViewById(R.id.d_button_download);
        assertEquals(str(R.string.applyanim), apply.getText().toString());
        apply.performClick();
        assertEquals(7, AppSettings.selectedAnimId);
        assertEquals(1, AppSettings.gifLock);
        assertFalse(apply.isEnabled());
        create.pause().resume(); // back on the create screen: a dark animation locks its layer switch
        Switch front = create.get().findViewById(R.id.c_sw_op1);
        assertTrue(front.isChecked());
        assertFalse(front.isEnabled());

        a.findViewById(R.id.d_button_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, rows("select * from animation_table where AID = ?", "7"));
        assertEquals(0, rows("select * from product_table where AID = ?", "7"));
        assertEquals(0, rows("select * from apngs_table where APID = ?", "31"));
        assertEquals(1, rows("select * from product_table where AID = ?", "8"));
        assertEquals(1, rows("select * from apngs_table where APID = ?", "32"));
        assertFalse(new File("failfail/.7.gif").exists());
        assertEquals(0, AppSettings.selectedAnimId);
        assertEquals(str(R.string.downloadanim), apply.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.d_button_delete).getVisibility());
    }

    @Test
    public void pickedImageIsScaledCopiedAndShownButAloneCannotBeSaved() throws Exception {
        File png = new File(tmp("wide.png"));
        ImageIO.write(new BufferedImage(960, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        files.add(png);
        ActivityController<CreateTheme> c = Robolectric.buildActivity(CreateTheme.class).setup();
        c.get().pickImage(null);
        pick(c, 1, Uri.fromFile(png));
        File copy = new File("failfail"); // the hidden cache path of the own image
        assertTrue(copy.isFile());
        assertEquals(480, ImageIO.read(copy).getHeight());
        assertEquals(2, AppSettings.sourceType);
        assertTrue(AppSettings.previewReady);
        assertEquals(R.drawable.ok, shadowOf(((ImageView) c.get().findViewById(R.id.c_status_imgv_1)).getDrawable()).getCreatedFromResId());
        assertFalse(c.get().findViewById(R.id.saveButton).isEnabled()); // no animation yet
    }

    @Test
    public void uploadedGifEnablesSaveWhichStoresTheTheme() throws Exception {
        new File("failfail").mkdirs(); // the hidden temp folder
        File source = file(tmp("own.gif"), gif(50));
        ActivityController<CreateTheme> c = Robolectric.buildActivity(CreateTheme.class).setup();
        CreateTheme a = c.get();
        a.UploadGif(null);
        pick(c, 3899, Uri.fromFile(source));
        assertEquals(str(R.string.ct_ugif_success), ShadowToast.getTextOfLatestToast());
        assertEquals(str(R.string.upload_gif_op), ((TextView) a.findViewById(R.id.c_tv_theme_name)).getText().toString());
        Button save = a.findViewById(R.id.saveButton);
        assertTrue(save.isEnabled());

        save.performClick();
        int n = prefs.getInt("customerN", 0);
        assertEquals(2, n);
        assertEquals(1, AppSettings.reloadFlag);
        assertEquals(1, rows("select * from product_table where NAME = ? and AID = " + n + " and ISCREATED = 3", "Custom" + n));
        assertTrue(new File("failfail/." + n + ".gif").exists());
        assertFalse(new File("failfail/.tempGif.gif").exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void gifIsRefusedWithoutFolderOrWhenTooLongOrTooBig() throws Exception {
        ActivityController<CreateTheme> c = Robolectric.buildActivity(CreateTheme.class).setup();
        c.get().UploadGif(null);
        pick(c, 3899, Uri.fromFile(file(tmp("short.gif"), gif(50))));
        assertEquals(str(R.string.ct_ugif_fail_1), ShadowToast.getTextOfLatestToast()); // hidden folder

        new File("failfail").mkdirs();
        c.get().UploadGif(null);
        pick(c, 3899, Uri.fromFile(file(tmp("long.gif"), gif(6200)))); // 62 s
        assertEquals(str(R.string.ct_ugif_fail_4), ShadowToast.getTextOfLatestToast());

        byte[] big = Arrays.copyOf(gif(50), 11 * 1024 * 1024);
        c.get().UploadGif(null);
        pick(c, 3899, Uri.fromFile(file(tmp("big.gif"), big)));
        assertEquals(str(R.string.ct_ugif_fail_2), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.gifSelected);
        assertFalse(c.get().findViewById(R.id.saveButton).isEnabled());
    }

    @Test
    public void randomDialogGeneratesUntilTheHiddenServerStopsIt() throws Exception {
        CreateTheme a = Robolectric.buildActivity(CreateTheme.class).setup().get();
        a.findViewById(R.id.btn_random).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(12, ((Spinner) d.findViewById(R.id.sp_random_anim_cat)).getAdapter().getCount());
        assertEquals(11, ((Spinner) d.findViewById(R.id.sp_random_png_cat)).getAdapter().getCount());
        assertEquals(2, ((Spinner) d.findViewById(R.id.sp_random_anim)).getSelectedItemPosition());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.findViewById(R.id.btn_random).getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.createtheme_random_err), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.ring_bar_random).getVisibility());

        // With both switches off nothing is generated.
        ShadowToast.reset();
        a.findViewById(R.id.btn_random).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) d.findViewById(R.id.sw_anim)).setChecked(false);
        ((Switch) d.findViewById(R.id.sw_png)).setChecked(false);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_random).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
