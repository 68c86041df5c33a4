/*
 * Shows the tips layout in an activity. Before the activity attaches, its base context is replaced
 * by the one LocaleHelper.wrapWithSavedLanguage returns for the incoming context and "en".
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.addons.LocaleHelper;

public class tips extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapWithSavedLanguage(newBase, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
    }
}
