/*
 * Covers the image list screen GetPngs and the image detail screen DownloadPngs. The list is
 * reached the way CreateTheme.goPng opens it, and the detail the way a tapped row opens it. setUp
 * resets the static AppSettings fields both screens share. detail() builds the extras a tapped row
 * passes, and count() checks the product_table and apngs_table rows directly with SQL. Requests to
 * the server fail in these tests. To test the success path, answer() takes the listener of a
 * pending Volley request by reflection, cancels the request and feeds the listener a made-up JSON
 * page, while waitFor advances the looper and real time until a toast or state appears.
 */
package com.lorveza.animated.alwaysondisplay;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonRequest;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.ui.DownloadPngs;
import com.lorveza.animated.alwaysondisplay.ui.GetPngs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** CreateTheme.goPng -> GetPngs (list, paging) -> DownloadPngs (detail, apply, delete, download). */
@RunWith(RobolectricTestRunner.class)
public class PngsTest {
    private Application ctx;
    private AnimationDatabaseHelper db;
    /**
     * The createtheme_random_err text, the toast both screens show when the server request fails.
     */
    private String serverError;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new AnimationDatabaseHelper(ctx);
        serverError = ctx.getString(R.string.createtheme_random_err);
        AppSettings.selectedPngId = 0;
        AppSettings.sourceType = 0;
        AppSettings.reloadFlag = 0;
        // The paging gate: false lets the list ask for the next page, and true keeps it shut.
        AppSettings.endlessLoading2 = false;
    }

    @After
    public void tearDown() {
        // Removes the image file that the first test writes, so the folder is empty and its delete
        // can succeed.
        new File("failfail", ".1.png").delete();
        new File("failfail").delete(); // only when empty
    }

    // The extras PngAdapter passes when a row is tapped
    private Intent detail(String id) {
        // Every extra is a String, as the adapter passes it. productID alone decides whether the
        // image counts as stored; "7" and "9" below are not stored.
        return new Intent(ctx, DownloadPngs.class).putExtra("url", "failfail").putExtra("name", "Sky")
                .putExtra("addDate", "2019-05-01").putExtra("stars", "4.5").putExtra("pngUrl", "failfail")
                .putExtra("fileSize", "0.4").putExtra("info", "Nature").putExtra("productID", id)
                .putExtra("isDark", "");
    }

    private int count(String sql, String... args) {
        // Opens a fresh helper for each call, so it sees rows the activity wrote through its own
        // helper.
        return new AnimationDatabaseHelper(ctx).getReadableDatabase().rawQuery(sql, args).getCount();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each of up to 300 rounds advances the looper clock by 10 ms and sleeps 15 ms, so both
        // delayed tasks and Volley's threads can move on.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(15);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // Answers the pending list request with n rows. All JSON keys are the hidden "fail", so every
    // field gets one value: numeric for the rating and long enough for the date the adapter cuts.
    @SuppressWarnings("unchecked")
    private static void answer(GetPngs a, String request, int n) throws Exception {
        JsonArrayRequest r = (JsonArrayRequest) field(a, request);
        // mListener is declared on JsonRequest, the superclass of JsonArrayRequest, so it is
        // looked up there and not through field().
        Field lf = JsonRequest.class.getDeclaredField("mListener");
        lf.setAccessible(true);
        Response.Listener<JSONArray> listener = (Response.Listener<JSONArray>) lf.get(r);
        r.cancel(); // drops the error the hidden address gives
        JSONArray page = new JSONArray();
        for (int i = 0; i < n; i++) {
            page.put(new JSONObject().put("fail", "0000000004.5"));
        }
        // Calls the listener directly on the test thread, as Volley would on success, then
        // advances 100 ms so the updates it posted run.
        listener.onResponse(page);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void storedImageAppliesAndDeleteRemovesOnlyItsRows() throws Exception {
        // Rows 2 and 3 use images 1 and 5. Deleting image 1 must remove row 2 only, and must leave
        // row 1, whose ID only happens to match.
        db.insertProduct(0, "Anim theme", 0, 1, 0, 0, 3, 0, 1, 0, 0); // ID 1, no still image
        db.insertProduct(0, "Sky theme", 0, 2, 1, 1, 0, 0, 0, 1, 0);  // ID 2, built on image 1
        db.insertProduct(0, "Sea theme", 0, 2, 1, 5, 0, 0, 0, 1, 0);  // ID 3, built on image 5
        db.insertApng(1);
        db.insertApng(5);
        db.close();
        File dir = new File("failfail");
        dir.mkdir();
        // Image 1's file, named after its id. Its content does not matter, only that it exists.
        File png = new File(dir, ".1.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(new byte[]{1, 2, 3});
        }

        DownloadPngs a = Robolectric.buildActivity(DownloadPngs.class, detail("1")).setup().get();
        shadowOf(getMainLooper()).idle();
        Button download = a.findViewById(R.id.d_button_download);
        Button delete = a.findViewById(R.id.d_button_delete);
        assertFalse(a.isFinishing());
        assertEquals(ctx.getString(R.string.applypng), download.getText().toString());
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals("Sky " + ctx.getString(R.string.details),
                ((TextView) a.findViewById(R.id.d_tv_header_product_activity)).getText().toString());
        // Built from the fileSize and addDate extras: "0.4" plus " mb " plus "2019-05-01".
        assertEquals("0.4 mb 2019-05-01", ((TextView) a.findViewById(R.id.d_detail_fileSize)).getText().toString());

        download.performClick();
        // Applying a stored image selects it as id 1 with source type 1.
        assertEquals(1, AppSettings.selectedPngId);
        assertEquals(1, AppSettings.sourceType);
        assertFalse(download.isEnabled());
        assertEquals(ctx.getString(R.string.selected), download.getText().toString());

        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Confirming the delete removes the file and image 1's apngs row, clears the selection,
        // sets reloadFlag and sets the buttons back to the not-stored state.
        assertFalse(png.exists());
        assertEquals(0, count("select * from apngs_table where APID = 1"));
        assertEquals(1, count("select * from apngs_table where APID = 5"));
        assertEquals(1, count("select * from product_table where ID = 1")); // not the theme row with that ID
        assertEquals(0, count("select * from product_table where ID = 2"));
        assertEquals(1, count("select * from product_table where ID = 3"));
        assertEquals(0, AppSettings.selectedPngId);
        assertEquals(1, AppSettings.reloadFlag);
        assertEquals(View.GONE, delete.getVisibility());
        assertTrue(download.isEnabled());
        assertEquals(ctx.getString(R.string.downloadpng), download.getText().toString());
    }

    @Test
    public void notStoredDownloadEndsInErrorAndMissingFileDropsRow() throws Exception {
        DownloadPngs a = Robolectric.buildActivity(DownloadPngs.class, detail("7")).setup().get();
        Button download = a.findViewById(R.id.d_button_download);
        View ring = a.findViewById(R.id.dp_ring_bar);
        assertEquals(ctx.getString(R.string.downloadpng), download.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.d_button_delete).getVisibility());
        String previewError = ctx.getString(R.string.urun_network_error); // remote preview fails
        // The preview is fetched remotely and fails, which shows the urun_network_error toast and
        // hides the progress bar.
        waitFor(() -> ShadowToast.showedToast(previewError));
        assertEquals(View.GONE, a.findViewById(R.id.d_pg_product).getVisibility());

        download.performClick();
        // While the download runs, the ring replaces the button. On the server error they swap
        // back, and nothing is stored or selected.
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(View.GONE, download.getVisibility());
        waitFor(() -> ShadowToast.showedToast(serverError));
        assertEquals(View.GONE, ring.getVisibility());
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(0, count("select * from apngs_table"));
        assertEquals(0, AppSettings.sourceType);

        // Listed as stored but its file is gone: rows dropped, screen restarts as not stored
        db.insertApng(9);
        db.insertProduct(0, "Sea theme", 0, 2, 1, 9, 0, 0, 0, 1, 0);
        db.close();
        // Image 9 is listed in both tables but has no file, so opening it drops both rows,
        // finishes the screen and restarts it with productID "9" as not stored.
        DownloadPngs b = Robolectric.buildActivity(DownloadPngs.class, detail("9")).setup().get();
        assertTrue(b.isFinishing());
        assertEquals(0, count("select * from apngs_table"));
        assertEquals(0, count("select * from product_table"));
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals(DownloadPngs.class.getName(), next.getComponent().getClassName());
        assertEquals("9", next.getStringExtra("productID"));
    }

    @Test
    public void listAndSearchEndInNetworkStateLayout() throws Exception {
        GetPngs a = Robolectric.buildActivity(GetPngs.class).setup().get();
        View networkState = a.findViewById(R.id.c_rl_network_state);
        // The first list request fails: the network-state layout shows, the spinners and progress
        // hide, the list stays empty and the gate stays shut.
        waitFor(() -> ShadowToast.showedToast(serverError));
        assertEquals(View.VISIBLE, networkState.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.g_sp_json).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.g_sp_json_cat).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.g_ll_pb).getVisibility());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.g_recycler_view)).getAdapter().getItemCount());
        assertTrue(AppSettings.endlessLoading2);

        ShadowToast.reset();
        EditText search = a.findViewById(R.id.png_search_edit);
        search.setText("sky");
        // A search action on the field sends a new request, which fails the same way and brings
        // back the network-state layout.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> ShadowToast.showedToast(serverError));
        assertEquals(View.VISIBLE, networkState.getVisibility());
    }

    @Test
    public void pagingGateOpensOnFullPageAndClosesOnScrollErrorAndLastPage() throws Exception {
        GetPngs a = Robolectric.buildActivity(GetPngs.class).setup().get();
        waitFor(() -> ShadowToast.showedToast(serverError));
        RecyclerView rv = a.findViewById(R.id.g_recycler_view);
        assertTrue(AppSettings.endlessLoading2);

        a.fetchPage("failfail");
        answer(a, "loadRequest", 6);
        // A full page of six rows opens the gate and appends a loading row, which makes 7 items.
        assertFalse(AppSettings.endlessLoading2);
        assertEquals(7, rv.getAdapter().getItemCount()); // six rows and the loading row
        List<String> told = new ArrayList<>(); // the row changes the list is told of
        // Records each insert as +from x count and each removal as -from, which shows the order in
        // which rows change.
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int from, int n) { told.add("+" + from + "x" + n); }
            @Override public void onItemRangeRemoved(int from, int n) { told.add("-" + from); }
        });

        // Reaching the end asks once and closes the gate; the hidden address answers with an error
        rv.scrollBy(0, 100000);
        assertTrue(AppSettings.endlessLoading2);
        String loadError = ctx.getString(R.string.list_loadmore_error);
        waitFor(() -> ShadowToast.showedToast(loadError));
        assertTrue(AppSettings.endlessLoading2);
        // When load-more fails, only the loading row at position 6 is removed, and a snackbar
        // offers a retry.
        assertEquals(6, rv.getAdapter().getItemCount());
        assertEquals("[-6]", told.toString()); // the loading row goes
        View snackbar = a.findViewById(R.id.snackbar_text);
        assertEquals(ctx.getString(R.string.loadmore_snack_txt), ((TextView) snackbar).getText().toString());

        Object failed = field(a, "loadMoreRequest"), queue = field(a, "loadMoreQueue");
        a.findViewById(R.id.snackbar_action).performClick(); // retry the same page
        assertNotSame(failed, field(a, "loadMoreRequest"));
        // The retry replaces the request object but keeps the same request queue.
        assertSame(queue, field(a, "loadMoreQueue")); // no new queue and threads per page
        answer(a, "loadMoreRequest", 6);
        assertFalse(AppSettings.endlessLoading2); // a full page opens it again
        assertEquals(13, rv.getAdapter().getItemCount());
        // Six rows go in at 6, 7 to 12, and the loading row moves to the end, which makes 13
        // items.
        assertEquals("[-6, +6x6]", told.toString()); // six rows go in before the loading row

        Object before = field(a, "loadMoreRequest");
        rv.scrollBy(0, 100000);
        assertTrue(AppSettings.endlessLoading2);
        // Runs main-looper tasks one at a time, up to 3000, until the scroll's posted work has
        // built a new request.
        for (int i = 0; i < 3000 && field(a, "loadMoreRequest") == before; i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        answer(a, "loadMoreRequest", 2);
        assertTrue(AppSettings.endlessLoading2); // a short page is the last one
        assertFalse(a.hasMoreItems);
        // Two rows fewer than a full page mark the last page: they go in at 12, the loading row at
        // 14 goes out, 14 items remain and the gate stays shut.
        assertEquals(14, rv.getAdapter().getItemCount());
        assertEquals("[-6, +6x6, +12x2, -14]", told.toString()); // two rows in, the loading row out

        queue = field(a, "loadQueue");
        // A new list fetch keeps the existing list queue instead of creating another.
        a.fetchPage("failfail"); // a new list keeps the list's queue
        assertSame(queue, field(a, "loadQueue"));
    }
}
