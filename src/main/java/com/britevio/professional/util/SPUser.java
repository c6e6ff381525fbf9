/*
 * Stores string and long values in the private preferences file sp_user. Its package-private
 * helper also opens the files of SPRemember and SPUserPayment, so all three share the same mode.
 */
package com.britevio.professional.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in professional's saved data.
 */
public class SPUser {

    static SharedPreferences preferences(Context context, String name) {
        // MODE_PRIVATE makes the file readable only by this app.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key reads as an empty string, and a missing long reads as 0, so an unset value
        // and a stored 0 look alike.
        return preferences(context, "sp_user").getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        // Each setter commits at once and synchronously, with no batching across calls.
        preferences(context, "sp_user").edit().putString(key, value).commit();
    }

    public static long getLongValue(Context context, String key) {
        return preferences(context, "sp_user").getLong(key, 0);
    }

    public static void setLongValue(Context context, String key, long value) {
        preferences(context, "sp_user").edit().putLong(key, value).commit();
    }

    public static void clear(Context context) {
        preferences(context, "sp_user").edit().clear().commit();
    }
}
