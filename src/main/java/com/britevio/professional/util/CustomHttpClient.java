/*
 * Sits between screens and VideoHttpClient. The raw text that VideoHttpClient delivers on the main
 * thread is parsed here. Only a ResultCode of success, in any letter case, reaches the success
 * callback, with the unparsed text. Any other answer, including text that is not a JSON object,
 * raises a toast and reaches the failure callback, also as raw text.
 */
package com.britevio.professional.util;

import android.app.ProgressDialog;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts to the backend through VideoHttpClient and splits the answers by their ResultCode: a
 * "success" goes to OnSuccess; anything else shows its Message and goes to OnFailure.
 */
public class CustomHttpClient {

    /**
     * Mapped to VideoHttpClient.Method by constant name through valueOf below, so each constant
     * here needs a same-named one there.
     */
    public enum Method {
        POST
    }

    public interface OnSuccess {
        void onSucess(String result);
    }

    public interface OnFailure {
        void onFailure(String result);
    }

    private final Context context;

    public CustomHttpClient(Context context) {
        this.context = context;
    }

    public void executeHttp(String url, String body, ProgressDialog progressDialog, final OnSuccess onSuccess, final OnFailure onFailure, Method method) {
        new VideoHttpClient(context).executeHttp(url, body, progressDialog, new VideoHttpClient.OnResponse() {
            @Override
            public void onResponse(String result) {
                String message;
                try {
                    JSONObject answer = new JSONObject(result);
                    // optString gives an empty string for a missing ResultCode, which counts as
                    // failure.
                    if ("success".equalsIgnoreCase(answer.optString("ResultCode"))) {
                        // Either callback may be null; the toast is shown all the same.
                        if (onSuccess != null) {
                            onSuccess.onSucess(result);
                        }
                        return;
                    }
                    // A failure answer without a Message field shows this fallback text.
                    message = answer.optString("Message", "Request failed.");
                } catch (JSONException e) {
                    message = "Unexpected answer from the server.";
                }
                Message.show(context, message);
                if (onFailure != null) {
                    onFailure.onFailure(result);
                }
            }
        }, VideoHttpClient.Method.valueOf(method.name()));
    }
}
