/*
 * Process-wide singleton over the private "ApplicationGlobal" SharedPreferences file. init must
 * run with a Context before put, get or delete, otherwise preferences is null and those calls
 * throw NullPointerException. Writes use apply, so they reach disk asynchronously.
 */
package com.welleno.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class StorePreferences {
    public static final String SHARED_GLOBAL = "ApplicationGlobal";
    private SharedPreferences preferences;
    private static StorePreferences instance;

    public static synchronized StorePreferences getInstance() {
        if (instance == null) {
            instance = new StorePreferences();
        }

        return instance;
    }

    /**
     * Calling init again replaces the preferences object held by the singleton.
     */
    public void init(Context context) {
        this.preferences = context.getSharedPreferences(SHARED_GLOBAL, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        this.preferences.edit().putString(key, value).apply();
    }

    public String get(String key, String def) {
        return this.preferences.getString(key, def);
    }

    public void delete(String key) {
        this.preferences.edit().remove(key).apply();
    }

    public void deleteAll() {
        this.preferences.edit().clear().apply();
    }
}
