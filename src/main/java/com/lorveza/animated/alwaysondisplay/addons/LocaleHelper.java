/*
 * Stores the chosen language in private shared preferences and applies it as the locale of a
 * Context. wrapWithSavedLanguage reads the stored value, or defaultLanguage if none, and passes it
 * to applyLanguage, which saves it again before applying, so the default is stored on first use.
 * From Android N the result is a new context built from the changed configuration; before that,
 * the given context's resources are updated in place and that same context is returned.
 */
package com.lorveza.animated.alwaysondisplay.addons;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleHelper {

    public static Context wrapWithSavedLanguage(Context base, String defaultLanguage) {
        String savedLanguage = loadSavedLanguage(base, defaultLanguage);
        return applyLanguage(base, savedLanguage);
    }

    public static Context applyLanguage(Context context, String language) {
        saveLanguage(context, language);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocalizedContext(context, language);
        } else {
            return updateLocaleLegacy(context, language);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context createLocalizedContext(Context context, String language) {
        Locale locale = new Locale(language);
        // Both paths also change the process-wide default Locale, not only the returned context.
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateLocaleLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * apply() writes in the background; the file name and key must match those in
     * loadSavedLanguage.
     */
    private static void saveLanguage(Context c, String language) {
        SharedPreferences preferences = c.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        preferences.edit()
                .putString("selected_language", language)
                .apply();
    }

    private static String loadSavedLanguage(Context c, String defLang) {
        SharedPreferences preferences = c.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        // Falls back to defLang when nothing is saved.
        return preferences.getString("selected_language", defLang);
    }

}
