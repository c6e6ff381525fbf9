/*
 * Keeps strings in the sp_user_payment file through SPUser's helper. A missing key reads as an
 * empty string, and clear empties only this file, leaving sp_user and sp_remember.
 */
package com.britevio.professional.util;

import android.content.Context;

/**
 * The signed-in professional's saved bank details.
 */
public class SPUserPayment {

    public static String getString(Context context, String key) {
        return SPUser.preferences(context, "sp_user_payment").getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        SPUser.preferences(context, "sp_user_payment").edit().putString(key, value).commit();
    }

    public static void clear(Context context) {
        SPUser.preferences(context, "sp_user_payment").edit().clear().commit();
    }
}
