/*
 * Intro screen whose single start button just finishes the activity, with resources loaded in the
 * saved language.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.addons.LocaleHelper;

//First-run intro; closing it returns to the main screen below it
public class Splash extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The same language wrapping as About, applied before any resource loads.
        super.attachBaseContext(LocaleHelper.wrapWithSavedLanguage(newBase, "en"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        findViewById(R.id.splash_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without starting anything, so the activity below it in the back stack
                // shows again.
                finish();
            }
        });
    }
}
