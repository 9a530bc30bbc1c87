package com.dortatix.framework.services.notification.pushNotification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in a named SharedPreferences file. A save with commit true is written before it
 * returns, otherwise in the background.
 */
public class SharedPreferencesHandler {

    public static boolean getBooleanFromCache(Context context, String file, String key, boolean defaultValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void saveBooleanValueInCache(Context context, String file, String key, boolean value, boolean commit) {
        save(context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value), commit);
    }

    public static String getStringFromCache(Context context, String file, String key, String defaultValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void saveStringValueInCache(Context context, String file, String key, String value, boolean commit) {
        save(context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value), commit);
    }

    private static void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
