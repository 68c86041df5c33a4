/*
 * Shows the app name and the installed version name, prefixed with "v", in the language
 * LocaleHelper restores, with "en" passed as the default.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.addons.LocaleHelper;

public class About extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the saved language before any resource, including the
        // layout, is loaded.
        super.attachBaseContext(LocaleHelper.wrapWithSavedLanguage(newBase, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
        String version = "";
        try {
            // If the lookup fails, the version stays empty and the label shows only "v".
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText("v" + version);
    }
}
