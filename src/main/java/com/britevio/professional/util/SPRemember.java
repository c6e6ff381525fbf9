/*
 * Keeps string and boolean values in a file of its own, sp_remember, through SPUser's helper.
 * Clearing sp_user therefore leaves these values in place.
 */
package com.britevio.professional.util;

import android.content.Context;

/**
 * The login that "remember me" keeps; it outlives logout.
 */
public class SPRemember {

    public static String getString(Context context, String key) {
        // A missing key reads as an empty string, and a missing flag reads as false.
        return SPUser.preferences(context, "sp_remember").getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        // commit writes synchronously on the calling thread before it returns.
        SPUser.preferences(context, "sp_remember").edit().putString(key, value).commit();
    }

    public static boolean getBooleanValue(Context context, String key) {
        return SPUser.preferences(context, "sp_remember").getBoolean(key, false);
    }

    public static void setBooleanValue(Context context, String key, boolean value) {
        SPUser.preferences(context, "sp_remember").edit().putBoolean(key, value).commit();
    }

    public static void clear(Context context) {
        SPUser.preferences(context, "sp_remember").edit().clear().commit();
    }
}
