/*
 * Installs the saved app language on the base context before the application starts, falling back
 * to "en" when none is saved.
 */
package com.lorveza.animated.alwaysondisplay;

import android.app.Application;
import android.content.Context;

import com.lorveza.animated.alwaysondisplay.addons.LocaleHelper;

public class MainApplication extends Application {
    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(LocaleHelper.wrapWithSavedLanguage(base, "en"));
    }
}
