/*
 * Each call opens the default SharedPreferences of the given context and returns the value stored
 * under key, or defValue when the key is absent.
 */
package com.gallalor.taskmanagerpro;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads from the default SharedPreferences of the app.
 */
public class PreferenceUtil {

    public static boolean getSharedBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static int getSharedInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }
}
