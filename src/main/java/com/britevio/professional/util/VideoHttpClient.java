/*
 * executeHttp shows the optional dialog, runs send on a new thread and posts the outcome through a
 * main-looper handler. There the dialog is dismissed, and then either the answer goes to the
 * callback or, when sending threw, a toast is shown instead. send may rewrite the URL's origin
 * from a system property. It posts the body with 30-second timeouts and returns the answer's body
 * whatever its status.
 */
package com.britevio.professional.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a JSON body to the backend on a background thread and hands the raw answer to the main
 * thread.
 */
public class VideoHttpClient {

    /**
     * System property: a scheme, host and port (such as http://127.0.0.1:8080) that replace those
     * of every URL the app calls. Unset, the URLs are used as they are.
     */
    public static final String BACKEND = "britevio.backend";

    public enum Method {
        POST
    }

    public interface OnResponse {
        void onResponse(String result);
    }

    private final Context context;

    public VideoHttpClient(Context context) {
        this.context = context;
    }

    public void executeHttp(final String url, final String body, final ProgressDialog progressDialog, final OnResponse onResponse, final Method method) {
        if (progressDialog != null) {
            try {
                // A screen that has closed (a call left, say) cannot show its dialog any more.
                progressDialog.show();
            } catch (RuntimeException e) {
                // The failure is only logged; the request still goes out.
                e.printStackTrace();
            }
        }
        // Created on the calling thread but bound to the main looper, so the worker thread can
        // post to it.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null when send throws; the main-thread step turns that null into a toast.
                String result = null;
                try {
                    result = send(url, body, method);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String answer = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissal is guarded too, so a failure here cannot keep the answer from
                        // its callback.
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The callback never runs for a failed send, so callers see only answers
                        // that actually arrived.
                        if (answer == null) {
                            Message.show(context, "Unable to reach the server, please try again.");
                        } else if (onResponse != null) {
                            onResponse.onResponse(answer);
                        }
                    }
                });
            }
        }).start();
    }

    static String send(String url, String body, Method method) throws IOException {
        String backend = System.getProperty(BACKEND);
        URL target = new URL(url);
        if (backend != null && !backend.isEmpty()) {
            target = new URL(backend + target.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method.name());
            // Enables the request body; the verb is set by the enum constant's name above.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // body must not be null; it is sent as UTF-8 bytes.
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Statuses of 400 and above are read from the error stream, so an error answer still
            // reaches the caller as text. Only a missing stream becomes an IOException.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try {
                return ReadJson.readAll(in);
            } finally {
                in.close();
            }
        } finally {
            // Runs even when sending or reading throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
