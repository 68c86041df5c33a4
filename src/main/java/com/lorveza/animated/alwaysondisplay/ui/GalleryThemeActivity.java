/*
 * Hosts a three-tab theme gallery made of a toolbar, a tab strip and a ViewPager whose adapter
 * creates one fragment per tab. A separate click handler resets the theme-creation state kept in
 * AppSettings and then opens CreateTheme. onCreate attaches the adapter before calling
 * tabLayout.setupWithViewPager, because that call reads the adapter's page count and titles to
 * build the tabs.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.lorveza.animated.alwaysondisplay.AppSettings;
import com.lorveza.animated.alwaysondisplay.R;

import java.io.File;

public class GalleryThemeActivity extends AppCompatActivity implements
        GallerySubFragment.GalleryListener {

    // ThemeList pagerAdapter
    public ThemePagerAdapter themePagerAdapter;
    // ThemeList view pager
    public ViewPager themeViewPager;

    /**
     * Resets every selection flag, id, lock and custom name in AppSettings to false, 0 or empty,
     * so CreateTheme opens with nothing chosen. The single View parameter is the signature a
     * layout onClick attribute needs.
     */
    public void goCreate(View view) {
        AppSettings.gifSelected = false;
        AppSettings.themeSelected = false;
        AppSettings.previewReady = false;
        AppSettings.selectedAnimId = 0;
        AppSettings.selectedPngId = 0;
        AppSettings.sourceType = 0;
        AppSettings.customName = "";
        AppSettings.gifLock = 0;
        AppSettings.pngLock = 0;
        // Removes a leftover temporary PNG under the themes folder, if one exists, before the
        // editor starts, so the editor begins without that previous temporary image.
        File file = new File("sdcard/.aaod_themes/" + ".temp" + ".png");
        if (file.exists()) {
            file.delete();
        }
        startActivity(new Intent(this, CreateTheme.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery_theme);//set view

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        }

        // The adapter takes the support fragment manager, which owns the page fragments it
        // creates.
        themePagerAdapter = new ThemePagerAdapter(
                getSupportFragmentManager());

        themeViewPager = (ViewPager) findViewById(R.id.container);
        themeViewPager.setAdapter(themePagerAdapter);
        // A limit of 3 with only 3 pages keeps every page's fragment alive while swiping, so no
        // tab is destroyed and recreated.
        themeViewPager.setOffscreenPageLimit(3);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // This builds one tab per adapter page, using getPageTitle for the labels, so it must come
        // after setAdapter.
        tabLayout.setupWithViewPager(themeViewPager);
        TabLayout.Tab tabOne = tabLayout.getTabAt(0);
        if (tabOne != null) {
            tabOne.select();
        }
        // The first color is for unselected tab text and the second for the selected tab.
        tabLayout.setTabTextColors(Color.parseColor("#ffffff"), Color.parseColor("#D95B43"));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.themes));
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#542437")));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here
        int id = item.getItemId();

        // Returning true marks the settings item as handled, so the superclass does not process
        // it.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class ThemePagerAdapter extends FragmentPagerAdapter {
        public ThemePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only for a position that has no fragment yet, so each
         * case builds a new instance. The ViewPager only asks for positions below getCount.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new GalleryFragment();
                case 1:
                    return new ProductGalleryFragment();
                case 2:
                    return new GallerySubFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * The titles are not in resource-name order: position 1 shows g03 and position 2 shows
         * g02.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.g01);
                case 1:
                    return getResources().getString(R.string.g03);
                case 2:
                    return getResources().getString(R.string.g02);
                default:
                    return null;
            }
        }
    }
}
