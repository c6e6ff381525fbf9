/*
 * Shows user text: show as a long toast that fades by itself, showAsAlert as a dialog that stays
 * until OK is tapped.
 */
package com.britevio.professional.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class Message {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showAsAlert(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
    }
}
