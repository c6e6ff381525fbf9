/*
 * Forwards to Message.show, which shows the text as a long toast.
 */
package com.britevio.professional.util;

import android.content.Context;

public class Common {

    public static void showMessage(Context context, String message) {
        Message.show(context, message);
    }
}
