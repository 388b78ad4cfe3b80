// Stand-in for the maker's key-value store library, which no registry serves: the same calls, kept
// for real in the app's SharedPreferences.
package com.fenroren.keyvaluedb;

import android.content.Context;
import android.content.SharedPreferences;

public final class KeyValueDB {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("KeyValueDB", Context.MODE_PRIVATE);
    }

    public static String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void set(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
