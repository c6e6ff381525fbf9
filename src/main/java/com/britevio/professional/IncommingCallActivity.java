/*
 * Rings for an incoming video call and gives the professional a 60-second window to accept or
 * reject it. While the screen is up, the display is kept awake and a static reference tells
 * `HomeActivity` the screen is already open. `auth` confirms with the server that the call is
 * still pending, starts the ringtone and resets the countdown. Accepting posts to the
 * call-accepted endpoint and hands the session and token to `OpenTokConfig` before starting
 * `StartCallActivity`. Rejecting, either by tap or when the countdown runs out, posts to the
 * call-rejected endpoint and closes.
 */
package com.britevio.professional;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.britevio.professional.opentok.OpenTokConfig;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.Common;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.Message;
import com.britevio.professional.util.NetworkConnection;
import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.SPUserPayment;
import com.britevio.professional.util.VideoHttpClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class IncommingCallActivity extends Activity {
    /**
     * Non-null exactly while a call screen exists (set in `initComponent`, cleared in
     * `onDestroy`); `HomeActivity` checks it so a second call screen is not opened. `acceptCall`
     * and `rejectCall` also pass it to `NetworkConnection`.
     */
    public static Activity activity;
    private TextView tvDesc, tvTime;
    private Button btnAcceptCall, btnRejectCall;
    private MediaPlayer mp;
    private ProgressDialog progressDialog;
    private AppBase base;
    private String threadId, callSessionId;
    private CountDownTimer countDown;
    /**
     * Absolute time in milliseconds when the answer window closes; the countdown always runs until
     * this moment.
     */
    private long maxTime;
    private OpenTokConfig config;
    private PowerManager.WakeLock wl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_incomming_call);
        initComponent();
        initListeners();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A dim-screen wake lock keeps the display on while ringing. It is released only in
        // `onDestroy`, so every path that leaves the screen must finish the activity.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        wl.acquire();
        // The ringtone does not start here; `auth` starts it only after the server confirms the
        // call.
        auth();
    }

    private void initComponent() {
        activity = this;
        // This time stamp is what `HomeActivity` compares against to avoid reopening the call
        // screen within a minute.
        SPUser.setLongValue(this, "last_call", System.currentTimeMillis());
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);

        base = new AppBase(this, null);
        tvDesc = base.getBoldTextView(R.id.tv_incomming_call_info);
        btnAcceptCall = base.getButton(R.id.btn_incomming_call_accept);
        btnRejectCall = base.getButton(R.id.btn_incomming_call_reject);
        tvTime = base.getTextView(R.id.tv_incomming_call_time);

        Bundle bundle = getIntent().getExtras();
        // With no extras, `threadId` and `callSessionId` stay null and `maxTime` stays 0, so the
        // first countdown has a negative length.
        if (bundle == null) {
            Message.show(this, "null");
        } else {
            tvDesc.setText("Incoming Call for " + bundle.getString("CATEGORYCODE", "") + " Service.");
            threadId = bundle.getString("THREADID", "");
            callSessionId = bundle.getString("CALLSESSIONID", "");
            int diff = bundle.getInt("TIME", 0);
            // "TIME" holds the seconds already elapsed on the server. Example: TIME = 15 leaves
            // (60 − 15) × 1000 = 45,000 ms, so `maxTime` is now + 45 s.
            maxTime = System.currentTimeMillis() + (60 - diff) * 1000;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume from `maxTime`, so time spent paused still counts against the
        // window.
        updateCountDown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference first lets `HomeActivity` open a new call screen later;
        // the player and timer are then released.
        activity = null;
        stopMediaPlayer();
        if (countDown != null) {
            countDown.cancel();
        }
        if (mp != null) {
            mp.release();
            mp = null;
        }
        wl.release();
    }

    private void updateCountDown() {
        if (countDown != null) {
            countDown.cancel();
        }
        // The length is whatever remains until `maxTime`; a zero or negative remainder makes the
        // timer finish at once, which rejects the call.
        countDown = new CountDownTimer(maxTime - System.currentTimeMillis(), 1000) {
            @Override
            public void onFinish() {
                tvTime.setText("00:00");
                // When time runs out the call is rejected, exactly as if the reject button had
                // been tapped.
                rejectCall();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, zero-padded. Example: 7,400 ms → 7 → "00:07"; 45,000 ms →
                // "00:45".
                long i = millisUntilFinished / 1000;
                tvTime.setText("00:" + (i < 10 ? "0" + i : i));
            }
        };
        countDown.start();
    }

    private void initListeners() {
        btnAcceptCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCall();
            }
        });
        btnRejectCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectCall();
            }
        });
    }

    void acceptCall() {
        // When offline, the screen just closes without telling the server.
        if (!NetworkConnection.getInstance(IncommingCallActivity.activity).isOnline(IncommingCallActivity.activity)) {
            finish();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("THREADID", threadId);
            jsonObject.put("PROID", SPUser.getString(this, "professionalId"));
            jsonObject.put("CALLSESSIONID", callSessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new VideoHttpClient(IncommingCallActivity.this).executeHttp("https://www.service.example/mobileapp/apis/video/CallAccepted", jsonObject.toString(), progressDialog,
                new VideoHttpClient.OnResponse() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A server-side error (for example, the call is no longer available)
                            // is shown, and the screen closes.
                            if (jsonObject.optString("ResultCode").equals("error")) {
                                Common.showMessage(IncommingCallActivity.this, jsonObject.optString("Message"));
                                finish();
                                return;
                            }
                            // If the session or token is empty, an error is shown but the screen
                            // stays open, so the user can retry or let the countdown reject the
                            // call.
                            if (jsonObject.getString("OTSESSION").equalsIgnoreCase("") || jsonObject.getString("OTTOKEN").equalsIgnoreCase("")) {
                                Common.showMessage(IncommingCallActivity.this, "Technical Error");
                                return;
                            }
                            // The session, token, thread and call-session ids are stored in
                            // `OpenTokConfig`; the intent that follows carries no extras.
                            config = new OpenTokConfig(IncommingCallActivity.this);
                            config.setOTSessionId(jsonObject.getString("OTSESSION"));
                            config.setOTToken(jsonObject.getString("OTTOKEN"));
                            config.setOTThreadId(threadId);
                            config.setOTCallSessionId(callSessionId);
                            startActivity(new Intent(IncommingCallActivity.this, StartCallActivity.class));
                            // The ringtone stops after the next activity starts and before this
                            // one finishes.
                            stopMediaPlayer();
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Common.showMessage(IncommingCallActivity.this, "Technical Error");
                        }
                    }
                }, VideoHttpClient.Method.POST);
    }

    void rejectCall() {
        if (!NetworkConnection.getInstance(IncommingCallActivity.activity).isOnline(IncommingCallActivity.activity)) {
            finish();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("THREADID", threadId);
            jsonObject.put("PROID", SPUser.getString(this, "professionalId"));
            // A fixed counter of "0" is sent on every reject.
            jsonObject.put("PROCOUNTER", "0");
            jsonObject.put("CALLSESSIONID", callSessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new VideoHttpClient(IncommingCallActivity.this).executeHttp("https://www.service.example/mobileapp/apis/video/CallRejected", jsonObject.toString(), progressDialog, new VideoHttpClient.OnResponse() {
            @Override
            public void onResponse(String result) {
                // Any response, success or not, stops the ringtone and closes the screen.
                stopMediaPlayer();
                finish();
            }
        }, VideoHttpClient.Method.POST);
    }

    /**
     * Reports the call's end time using the session id held in `config`, which only `acceptCall`
     * assigns.
     */
    private void endCall() {
        JSONObject jsonObject = new JSONObject();
        try {
            Date date = new Date();
            date.setTime(System.currentTimeMillis());
            // A 12-hour clock with an AM/PM marker, in the "EST" zone. Example: 14:05 EST becomes
            // "yyyy-MM-dd 02:05 PM" with that day's date.
            DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
            TimeZone tz = TimeZone.getTimeZone("EST");
            outputFormat.setTimeZone(tz);
            String current_date = outputFormat.format(date);
            jsonObject.put("otSessionId", config.getOTSessionId());
            jsonObject.put("callEndTime", current_date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new VideoHttpClient(this).executeHttp("https://www.service.example/mobileapp/apis/video/EndCall", jsonObject.toString(), progressDialog,
                new VideoHttpClient.OnResponse() {
                    @Override
                    public void onResponse(String result) {

                    }
                }, VideoHttpClient.Method.POST);
    }

    /**
     * Any previous player is released before a new one is created, so only one ringtone plays. The
     * ringtone loops until stopped.
     */
    protected void playCallSound() {
        if (mp != null) {
            mp.reset();
            mp.release();
        }
        mp = MediaPlayer.create(this, R.raw.i_phone);
        mp.setLooping(true);
        mp.start();
    }

    /**
     * Stops the sound without releasing the player; the release happens in `onDestroy`.
     */
    void stopMediaPlayer() {
        if (mp != null && mp.isPlaying()) {
            mp.stop();
        }
    }

    /**
     * A playing sound is stopped. If the player exists but is silent, it is replaced with a
     * one-shot message sound.
     */
    void stopOrAlertMediaPlayer() {
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            } else {
                mp.reset();
                mp.release();
                mp = MediaPlayer.create(this, R.raw.message);
                mp.start();
            }
        }
    }

    /**
     * Whatever is playing is stopped, and the player is always swapped for a one-shot message
     * sound, but only if a player already exists.
     */
    void stopAndAlertMediaPlayer() {
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();
            mp.release();
            mp = MediaPlayer.create(this, R.raw.message);
            mp.start();
        }
    }

    /**
     * BACK is ignored, so the screen can only be left by accepting, rejecting, or letting the
     * countdown reject the call.
     */
    @Override
    public void onBackPressed() {
        // no need to call super
    }

    /**
     * Uses the same authentication request as `HomeActivity`, refreshing the stored profile and
     * payment fields; here the result also decides whether the call is still ringing.
     */
    void auth() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", SPUser.getString(this, "email"));
            jsonObject.put("password", SPUser.getString(this, "o_pass"));
            jsonObject.put("token", FirebaseInstanceId.getInstance().getToken());
            jsonObject.put("deviceType", "ANDROID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new CustomHttpClient(this).executeHttp("https://www.service.example/mobileapp/apis/professional/account/authenticate", jsonObject.toString(), null,
                new CustomHttpClient.OnSuccess() {
                    @Override
                    public void onSucess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject customer = jsonObject.optJSONObject("Professional");
                            Iterator<String> iterator = customer.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                SPUser.setString(IncommingCallActivity.this, key, customer.optString(key));
                            }
                            SPUser.setString(IncommingCallActivity.this, "prof_cat", jsonObject.optJSONArray("ProfessionalCategory").toString());
                            JSONObject paymentDetails = jsonObject.optJSONObject("PaymentDetails") != null ? jsonObject.optJSONObject("PaymentDetails") : new JSONObject();
                            Iterator<String> paymentKeys = paymentDetails.keys();
                            while (paymentKeys.hasNext()) {
                                String key = paymentKeys.next();
                                SPUserPayment.setString(IncommingCallActivity.this, key, paymentDetails.optString(key));
                            }
                            //Check if Call
                            JSONObject jObj = jsonObject.optJSONObject("NotificationData");
                            // If the server has no pending notification, the call is over and the
                            // screen closes; a notification whose text is "null" leaves the screen
                            // as it is.
                            if (jObj != null) {
                                if (!jObj.toString().equalsIgnoreCase("null")) {
                                    playCallSound();
                                    // The parsed payload is not used; a payload that is not JSON
                                    // throws here, skipping the countdown reset after the ringtone
                                    // has started.
                                    new JSONObject(jObj.optString("payload"));
                                    int diff = jObj.optInt("elapseTime");
                                    // The server's latest elapsed time resets the window. Example:
                                    // elapseTime = 20 gives 40 s left, and the timer restarts from
                                    // there.
                                    maxTime = System.currentTimeMillis() + (60 - diff) * 1000;
                                    updateCountDown();
                                    tvTime.setVisibility(View.VISIBLE);
                                }
                            } else {
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new CustomHttpClient.OnFailure() {
            @Override
            public void onFailure(String result) {
                // A failed authentication logs the user out exactly as on the home screen;
                // finishing this activity also releases the wake lock in `onDestroy`.
                SPUser.clear(IncommingCallActivity.this);
                SPUserPayment.clear(IncommingCallActivity.this);
                startActivity(new Intent(IncommingCallActivity.this, InitialActivity.class));
                finish();
            }
        }, CustomHttpClient.Method.POST);
    }
}
