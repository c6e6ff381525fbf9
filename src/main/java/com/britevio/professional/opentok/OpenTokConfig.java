/*
 * Keeps the OpenTok session id, token, thread id and call session id in one private preferences
 * file so they survive restarts, and hands out a fixed API key. Every accessor reopens the file
 * through the stored Context. Getters return an empty string when a key is absent, setters commit
 * at once, and clear() wipes all four values together.
 */
package com.britevio.professional.opentok;

import android.content.Context;
import android.content.SharedPreferences;

public class OpenTokConfig {
    private final Context context;
    private static String apiKey = "YOUR_OPENTOK_API_KEY";
    private final String OTThreadId = "thread_id";
    private final String OTCallSessionId = "call_session_id";
    /**
     * Shared file name for all four keys; clear() empties this whole file.
     */
    private final String SP = "ot_sp";
    private final String SESSION = "session";
    private final String TOKEN = "token";

    public OpenTokConfig(Context context) {
        this.context = context;
    }

    public String getOTSessionId() {
        SharedPreferences preferences = context.getSharedPreferences(SP,
                Context.MODE_PRIVATE);
        // Returns an empty string when no session is stored, including after clear().
        return preferences.getString(SESSION, "");
    }

    public void setOTSessionId(String sessionId) {
        SharedPreferences preferences = context.getSharedPreferences(SP,
                Context.MODE_PRIVATE);
        // commit() writes synchronously, so a getter called right after sees the new value.
        preferences.edit().putString(SESSION, sessionId).commit();
    }

    public String getOTToken() {
        SharedPreferences preferences = context.getSharedPreferences(SP,
                Context.MODE_PRIVATE);
        return preferences.getString(TOKEN, "");
    }

    public void setOTToken(String token) {
        SharedPreferences preferences = context.getSharedPreferences(SP,
                Context.MODE_PRIVATE);
        preferences.edit().putString(TOKEN, token).commit();
    }

    /**
     * The key lives in code, not in preferences, so clear() does not affect it.
     */
    public String getApiKey() {
        return apiKey;
    }

    public String getOTThreadId() {
        SharedPreferences preferences = context.getSharedPreferences(SP,
                Context.MODE_PRIVATE);
        return preferences.getString(OTThreadId, "");
    }

    public void setOTThreadId(String threadId) {
        SharedPreferences preferences = context.getSharedPreferences(SP,
                Context.MODE_PRIVATE);
        preferences.edit().putString(OTThreadId, threadId).commit();
    }

    public String getOTCallSessionId() {
        SharedPreferences preferences = context.getSharedPreferences(SP,
                Context.MODE_PRIVATE);
        return preferences.getString(OTCallSessionId, "");
    }

    public void setOTCallSessionId(String callSessionId) {
        SharedPreferences preferences = context.getSharedPreferences(SP,
                Context.MODE_PRIVATE);
        preferences.edit().putString(OTCallSessionId, callSessionId).commit();
    }

    public void clear() {
        SharedPreferences preferences = context.getSharedPreferences(SP,
                Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
    }
}
