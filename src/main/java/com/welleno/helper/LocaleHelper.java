/*
 * Turns a stored language code into a Locale and applies it in three places: the JVM default, the
 * Resources of the given context, and a new configuration context handed back to the caller.
 * Callers that pass no default fall back to "en".
 */
package com.welleno.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language saved under the default SharedPreferences key "language" to a context.
 */
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "language";

    public static Context onAttach(Context context) {
        return onAttach(context, "en");
    }

    public static Context onAttach(Context context, String defaultLanguage) {
        return setLocale(context, PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, defaultLanguage));
    }

    public static String getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, "en");
    }

    /**
     * Updates the context's configuration and returns a context wrapped with the new locale.
     */
    public static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        // Changing the JVM default also changes formatting that reads the default locale, such as
        // the date text from MooHelper.getDate.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // The copy keeps the live configuration unchanged until updateConfiguration applies it on
        // the next line.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}
