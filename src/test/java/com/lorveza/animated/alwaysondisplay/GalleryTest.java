/*
 * Exercises the theme gallery under Robolectric with a real AnimationDatabaseHelper. Rows inserted
 * through the helper surface on the own-themes tab, and tests drive that tab's paging and search
 * through its RecyclerView and search field. The catalogue tab is checked for its network-error
 * and no-network layouts, and ProductAdapter is bound by hand to check the extras a row tap sends.
 * The gallery code reads and writes AppSettings static fields such as the paging gates
 * endlessLoading4 and endlessLoading5 and reloadFlag, so setUp() resets them before each test.
 * Paging and catalogue results arrive through the main looper, which tests run with idle() or
 * idleFor().
 */
package com.lorveza.animated.alwaysondisplay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.adapter.ProductAdapter;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.model.BaseEntry;
import com.lorveza.animated.alwaysondisplay.model.PngEntry;
import com.lorveza.animated.alwaysondisplay.ui.CreateTheme;
import com.lorveza.animated.alwaysondisplay.ui.GalleryFragment;
import com.lorveza.animated.alwaysondisplay.ui.GallerySubFragment;
import com.lorveza.animated.alwaysondisplay.ui.GalleryThemeActivity;
import com.lorveza.animated.alwaysondisplay.ui.Product;
import com.lorveza.animated.alwaysondisplay.ui.ProductGalleryFragment;
import com.lorveza.animated.alwaysondisplay.ui.ownSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The theme gallery, its own-themes tab and its official catalogue tab. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Application ctx;
    private AnimationDatabaseHelper db;
    private ActivityController<GalleryThemeActivity> controller;
    private GalleryThemeActivity activity;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new AnimationDatabaseHelper(ctx);
        // Statics keep their values between tests in one run, so each test begins with no reload
        // pending and both paging gates open.
        AppSettings.reloadFlag = 0;
        AppSettings.endlessLoading4 = false;
        AppSettings.endlessLoading5 = false;
    }

    private void addThemes(String... names) {
        // Only the name varies. Ids follow insert order, so the first theme gets "1", and later
        // tests use those ids to delete rows or check extras.
        for (String n : names) db.insertProduct(0, n, 0, 0, 0, 0, 0, 0, 0, 0, 0); // as CreateTheme saves
    }

    private void open() {
        // setup() creates, starts and resumes the activity; the idle afterwards runs the first
        // page load posted to the main looper.
        controller = Robolectric.buildActivity(GalleryThemeActivity.class).setup();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        // The first fragment of the type wins. Because a missing one throws, a bare call works as
        // an assertion that the tab exists.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private RecyclerView ownList() {
        return fragment(GalleryFragment.class).getView().findViewById(R.id.recycler_own);
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView rv = ownList();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Only laid-out rows are visited, and children without a title view, such as the
            // loading footer, are skipped.
            TextView t = rv.getChildAt(i).findViewById(R.id.title_own);
            if (t != null) titles.add(t.getText().toString());
        }
        return titles;
    }

    private void search(int editId, Fragment f, String text) {
        EditText edit = f.getView().findViewById(editId);
        edit.setText(text);
        // Fires the keyboard's search action the way the search key would, instead of waiting for
        // typing to trigger anything.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(getMainLooper()).idle();
    }

    private void waitUntil(View view, int visibility) throws InterruptedException {
        // The catalogue's result does not come through the main looper alone, so this polls in
        // real time for up to 100 × 50 ms = 5 s, idling between polls so posted updates apply.
        for (int i = 0; i < 100 && view.getVisibility() != visibility; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(visibility, view.getVisibility());
    }

    private List<String> changes(RecyclerView rv) {
        final List<String> changes = new ArrayList<>();
        // Records each insert or remove as sign, start and count; "-8x1" means one item removed at
        // position 8.
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) { changes.add("+" + start + "x" + count); }

            @Override
            public void onItemRangeRemoved(int start, int count) { changes.add("-" + start + "x" + count); }
        });
        return changes;
    }

    @Test
    public void galleryShowsThreeTabsAndNewThemeResetsTheBuilder() {
        open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(ctx.getString(R.string.themes), toolbar.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Three tabs in the order g01, g03, g02, each backed by its own pager page and fragment.
        assertEquals(3, tabs.getTabCount());
        assertEquals(ctx.getString(R.string.g01), tabs.getTabAt(0).getText().toString());
        assertEquals(ctx.getString(R.string.g03), tabs.getTabAt(1).getText().toString());
        assertEquals(ctx.getString(R.string.g02), tabs.getTabAt(2).getText().toString());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.container)).getAdapter().getCount());
        fragment(GalleryFragment.class);
        fragment(ProductGalleryFragment.class);
        fragment(GallerySubFragment.class);

        // Fills the builder's shared state so the new-theme click can be seen to reset every
        // field.
        AppSettings.gifSelected = AppSettings.themeSelected = AppSettings.previewReady = true;
        AppSettings.selectedAnimId = AppSettings.selectedPngId = AppSettings.sourceType = 4;
        AppSettings.gifLock = AppSettings.pngLock = 1;
        AppSettings.customName = "Old";
        activity.findViewById(R.id.btn_new_theme).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateTheme.class.getName(), next.getComponent().getClassName());
        assertFalse(AppSettings.gifSelected || AppSettings.themeSelected || AppSettings.previewReady);
        assertEquals(0, AppSettings.selectedAnimId + AppSettings.selectedPngId + AppSettings.sourceType
                + AppSettings.gifLock + AppSettings.pngLock);
        assertEquals("", AppSettings.customName);
    }

    @Test
    public void ownThemesListRowsNewestFirstAndSearchByName() {
        addThemes("Moon", "Star");
        open();
        // Star was inserted last and is shown first, so rows come newest first.
        assertEquals(Arrays.asList("Star", "Moon"), shownTitles());
        // Two rows is less than a page of eight, so the gate closes at once.
        assertTrue(AppSettings.endlessLoading4); // fewer than eight rows: no further page

        // The lowercase query still matches "Moon", and an empty query brings back the full list.
        search(R.id.g1_search_edit, fragment(GalleryFragment.class), "moon");
        assertEquals(Arrays.asList("Moon"), shownTitles());
        search(R.id.g1_search_edit, fragment(GalleryFragment.class), "");
        assertEquals(Arrays.asList("Star", "Moon"), shownTitles());
    }

    @Test
    public void emptyListAndUnmatchedSearchShowTheNoItemToast() {
        open();
        assertEquals(0, ownList().getAdapter().getItemCount());
        assertEquals(ctx.getString(R.string.list_updatelist_noitem), ShadowToast.getTextOfLatestToast());
        addThemes("Moon");
        ShadowToast.reset();
        search(R.id.g1_search_edit, fragment(GalleryFragment.class), "zzz");
        assertEquals(0, ownList().getAdapter().getItemCount());
        assertEquals(ctx.getString(R.string.list_updatelist_noitem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownThemesPageByEightBehindTheirGate() {
        for (int i = 1; i <= 10; i++) addThemes("T" + i);
        open();
        RecyclerView rv = ownList();
        // Ten themes give a first page of eight rows plus a footer row.
        assertEquals(9, rv.getAdapter().getItemCount()); // eight rows and the loading footer
        assertFalse(AppSettings.endlessLoading4);

        List<String> changes = changes(rv);
        // Bringing the footer into view makes the scroll listener ask for the next page.
        rv.scrollToPosition(8);
        shadowOf(getMainLooper()).idle();
        assertTrue(AppSettings.endlessLoading4); // the listener closed the gate while it loads
        // The next page arrives after a delay; one second covers it, during which the footer is
        // removed and the last two rows are added.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals(Arrays.asList("-8x1", "+8x2"), changes); // footer out, two rows in
        // Position 8 now holds a row of view type 0, not the footer.
        assertEquals(0, rv.getAdapter().getItemViewType(8));
        assertTrue(AppSettings.endlessLoading4); // last page reached
        rv.scrollToPosition(9);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView last = rv.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.title_own);
        // The last row is T1, the oldest theme.
        assertEquals("T1", last.getText().toString());
    }

    @Test
    public void ownThemesSearchPagesByEightAndAnEmptyPageEndsPaging() {
        for (int i = 1; i <= 10; i++) addThemes("T" + i);
        open();
        GalleryFragment f = fragment(GalleryFragment.class);
        RecyclerView rv = ownList();
        // "t" matches all ten titles, so search results page the same way as the full list.
        search(R.id.g1_search_edit, f, "t");
        List<String> changes = changes(rv);
        rv.scrollToPosition(8);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals(Arrays.asList("-8x1", "+8x2"), changes);
        rv.scrollToPosition(9);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView last = rv.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.title_own);
        assertEquals("T1", last.getText().toString());

        // With ids 1 and 2 gone, eight rows fill exactly one page, so the footer still appears and
        // its page load returns nothing.
        db.deleteProduct("1"); // eight left: exactly one full page, so the next page comes back empty
        db.deleteProduct("2");
        for (String text : new String[] {"", "t"}) {
            search(R.id.g1_search_edit, f, text);
            rv.scrollToPosition(8);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            // For both the unfiltered list and the "t" search, the empty page removes the footer,
            // leaves eight rows and clears hasMore.
            assertEquals(8, rv.getAdapter().getItemCount());
            assertFalse(f.hasMore);
        }
    }

    @Test
    public void ownThemesReloadOnlyWhenFlagged() {
        addThemes("Moon");
        open();
        addThemes("Saved later");
        // A plain pause and resume keeps the old list, so the theme saved meanwhile does not
        // appear.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Moon"), shownTitles());

        // Setting the flag makes the next resume reload the list and reset the flag to 0.
        AppSettings.reloadFlag = 1;
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Saved later", "Moon"), shownTitles());
        assertEquals(0, AppSettings.reloadFlag);
    }

    @Test
    public void tapOnOwnThemeOpensOwnSetWithIdAndName() {
        addThemes("Moon", "Star");
        open();
        // The newest row, Star, is the first child, and its id "2" comes from insert order.
        ownList().getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ownSet.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("id"));
        assertEquals("Star", next.getStringExtra("name"));
    }

    @Test
    public void catalogueSearchAndRefreshEndInErrorLayoutAndToast() throws Exception {
        open();
        ProductGalleryFragment f = fragment(ProductGalleryFragment.class);
        View root = f.getView();
        View networkError = root.findViewById(R.id.rl_network_state);
        // While the catalogue loads its spinner shows, and the error layout stays hidden.
        assertEquals(View.VISIBLE, root.findViewById(R.id.sp_json).getVisibility());
        assertEquals(View.GONE, networkError.getVisibility());

        // A search that cannot reach the catalogue ends in the error layout, the error toast, an
        // empty list and a closed paging gate.
        search(R.id.g3_search_edit, f, "moon");
        waitUntil(networkError, View.VISIBLE);
        assertEquals(ctx.getString(R.string.createtheme_random_err), ShadowToast.getTextOfLatestToast());
        assertTrue(AppSettings.endlessLoading5); // no page to follow
        assertEquals(0, ((RecyclerView) root.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        ShadowToast.reset();
        root.findViewById(R.id.btn_fragment3_refresh).performClick();
        // The refresh click hides the error layout at once, before its own attempt fails and shows
        // it again.
        assertEquals(View.GONE, networkError.getVisibility());
        shadowOf(getMainLooper()).idle();
        waitUntil(networkError, View.VISIBLE);
        assertEquals(ctx.getString(R.string.createtheme_random_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void catalogueWithoutNetworkShowsOnlyItsNetworkLayout() {
        // A null active network means no connection, so the tab shows its network layout and
        // neither spinner starts.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        View root = fragment(ProductGalleryFragment.class).getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_network_state).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.sp_json).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.sp_json_cat).getVisibility());
    }

    @Test
    public void catalogueRowTapOpensProductWithItsExtras() {
        // The catalogue fills entries this way from its fetched data; no network is used here.
        PngEntry e = new PngEntry(); // filled the way ProductGalleryFragment fills it
        e.setId("42");
        e.setTitle("Aurora");
        e.setImageUrl("gif");
        e.setFileSize("1.5");
        e.setDescription("Northern lights");
        e.setThumbnailUrl("png");
        e.setRating("3.5");
        e.setDate("2019-05-01 10:00:00");
        List<BaseEntry> items = new ArrayList<BaseEntry>(Arrays.asList(e));
        ProductAdapter adapter = new ProductAdapter(ctx, items);
        // A bare FrameLayout parent is enough to inflate the row, and view type 0 is passed.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(ctx), 0);
        adapter.onBindViewHolder(holder, 0);
        // The shown date keeps only the part before the space in the stored value.
        assertEquals("2019-05-01", ((TextView) holder.itemView.findViewById(R.id.tv_add_date)).getText().toString());
        holder.itemView.performClick();
        // The adapter was given the application context, so the started activity is recorded on
        // it.
        Intent next = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Product.class.getName(), next.getComponent().getClassName());
        assertEquals("42", next.getStringExtra("productID"));
        assertEquals("Aurora", next.getStringExtra("name"));
        // The URL extras are asserted as the adapter passes them, not as they were set on the
        // entry.
        assertEquals("giffailfail", next.getStringExtra("url"));
        assertEquals("pngfailfail", next.getStringExtra("pngUrl"));
        assertEquals("3.5", next.getStringExtra("stars"));
        assertEquals("1.5", next.getStringExtra("fileSize"));
        assertEquals("Northern lights", next.getStringExtra("info"));
        assertEquals("2019-05-01", next.getStringExtra("addDate"));
    }
}
