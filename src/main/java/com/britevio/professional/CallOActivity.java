/*
 * Runs the professional's side of an OpenTok video call. It connects a Session with the ids from
 * OpenTokConfig and plays a looping waiting sound. Once connected, it reports the start time to
 * the server before publishing the local camera. The other party's streams queue in mStreams, and
 * only one Subscriber is shown at a time; its view is attached after the first video frame and
 * again 500 ms after each resume. Disconnection reports the end time, and onDestroy stops the
 * sound and releases the session and publisher. All session, publisher and subscriber callbacks
 * arrive on this one object, and they share mSession, mPublisher and mSubscriber.
 */
package com.britevio.professional;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.britevio.professional.opentok.OpenTokConfig;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.Common;
import com.britevio.professional.util.Message;
import com.britevio.professional.util.NetworkConnection;
import com.britevio.professional.util.VideoHttpClient;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CallOActivity extends AppCompatActivity implements
        Session.SessionListener, PublisherKit.PublisherListener,
        SubscriberKit.VideoListener {

    // Tag used for the log.
    private final String TAG = "TAG_NAHI_HAI";
    // The container that includes the Publisher preview.
    private LinearLayout mPublisherViewContainer;
    // The container that includes the Subscriber video.
    private LinearLayout mSubscriberViewContainer;
    //handler for call delayes
    private Handler mHandler = new Handler();

    /**
     * Holds whichever sound is current, the waiting loop or the message tone; the methods below
     * stop, reset, release and recreate it, and onDestroy sets it to null.
     */
    private MediaPlayer mp;
    private Session mSession;
    private Publisher mPublisher;
    private Subscriber mSubscriber;
    // The other party's streams, in the order they arrived.
    private ArrayList<Stream> mStreams = new ArrayList<>();
    private boolean wasPreviewing, wasPublishing;
    private CallOActivity activity;
    private OpenTokConfig config;
    private AppBase base;
    private ProgressDialog progressDialog;
    private ProgressBar pbWait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call);
        activity = this;

        //init components
        initComponents();
        //setup and start sounds
        managerOfSound();
    }

    private void initComponents() {
        base = new AppBase(this, null);
        base.getBoldTextView(R.id.tv_call_heading);
        mPublisherViewContainer = (LinearLayout) findViewById(R.id.publisherview);
        mSubscriberViewContainer = (LinearLayout) findViewById(R.id.subscriberview);
        pbWait = (ProgressBar) findViewById(R.id.pb_call_wait);
        // Tints the indeterminate spinner by multiplying its drawable with this colour.
        pbWait.getIndeterminateDrawable().setColorFilter(Color.rgb(236, 110, 26), PorterDuff.Mode.MULTIPLY);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        sessionConnect();
    }

    @Override
    public void onConnected(Session session) {
        Log.e(TAG, "Session Connected");

        // Publishing does not happen here; it waits for the server's reply to the connect report.
        connectcustomerAndSetPublisher();
    }

    private void dettachPublisherView(Publisher publisher) {
        mPublisherViewContainer.removeView(publisher.getView());
    }

    private void attachPublisherView(Publisher publisher) {
        // Removing first means a repeated call for the same publisher re-adds its view instead of
        // adding it twice; removeView on a view that is not a child does nothing.
        dettachPublisherView(publisher);
        publisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPublisherViewContainer.addView(publisher.getView(), layoutParams);


    }


    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Common.showMessage(activity, "onStreamReceived");
        // Every stream is queued, but one is subscribed only when no subscriber exists, so later
        // streams wait in mStreams until the shown one drops.
        mStreams.add(stream);
        if (mSubscriber == null) {
            subscribeToStream(stream);
        }
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Common.showMessage(activity, "onStreamDropped");
        if (mSubscriber != null) {
            // unsubscribeFromStream updates the queue and, if the shown stream left, moves on to
            // the next one.
            unsubscribeFromStream(stream);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopMediaPlayer();
        if (mp != null) {
            mp.release();
            mp = null;
        }
        if (mSession != null) {
            mSession.disconnect();
        }
        if (mPublisher != null) {
            mPublisher.destroy();
        }
    }

    /*SESSION LISTENER*/
    @Override
    public void onDisconnected(Session session) {
        // If the waiting loop is still playing it is just stopped; if nothing is playing, the
        // message tone is played instead. Either way, endCall then reports the end time.
        stopOrAlertMediaPlayer();
        endCall();

    }

    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.e(TAG, opentokError.getMessage());
        // The online check only picks which message appears; the sound stops in both cases and the
        // activity stays open.
        if (!NetworkConnection.getInstance(activity).isOnline(activity)) {
            Message.show(activity, "Call ended due to weak internet connection.");
        } else {
            Message.show(activity, "Sorry unable to connect call at this time.");
        }
        stopMediaPlayer();

    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
    }


    /*PUBLISHER LISTENER*/
    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {

        // this is a good place to clean up and save state

        Log.i(TAG, "Publisher stream destroyed");
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.i(TAG, "Publisher exception: " + opentokError.getMessage());
    }

    protected void managerOfSound() {
        // Any earlier player is released before a new looping waiting sound starts, so repeat
        // calls do not leave a second player running.
        if (mp != null) {
            mp.reset();
            mp.release();
        }

        mp = MediaPlayer.create(this, R.raw.waiting);
        mp.setLooping(true);
        mp.start();


    }

    /**
     * Only stops playback; the player stays allocated until an alert method replaces it or
     * onDestroy releases it.
     */
    void stopMediaPlayer() {
        if (mp != null) {
            if (mp.isPlaying())
                mp.stop();
        }
    }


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
     * Unlike stopOrAlertMediaPlayer, this always ends on the message tone, stopping the current
     * sound first if it is playing.
     */
    void stopAndAlertMediaPlayer() {
        if (mp != null) {
            if (mp.isPlaying())
                mp.stop();
            mp.reset();
            mp.release();
            mp = MediaPlayer.create(this, R.raw.message);
            mp.start();
        }

    }

    private void endCall() {
        JSONObject jsonObject = new JSONObject();
        try {
            Date ltime = new Date();
            ltime.setTime(System.currentTimeMillis());
            // The 12-hour clock with an AM/PM marker in the "EST" zone is the same format
            // connectcustomerAndSetPublisher uses for the start time; 14:05 in that zone formats
            // its time part as "02:05 PM".
            DateFormat eSTFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
            TimeZone tz = TimeZone.getTimeZone("EST");
            eSTFormat.setTimeZone(tz);
            String current_date = eSTFormat.format(ltime);

            // config is set in sessionConnect, which runs in onCreate before any session callback
            // can reach here.
            jsonObject.put("otSessionId", config.getOTSessionId());
            jsonObject.put("callEndTime", current_date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply is ignored; the dialog is passed so the client can show it while the request
        // runs.
        new VideoHttpClient(activity).executeHttp("https://www.videocall.example/mobileapp/apis/video/EndCall", jsonObject.toString(), progressDialog, new VideoHttpClient.OnResponse() {
            @Override
            public void onResponse(String result) {

            }
        }, VideoHttpClient.Method.POST);
    }

    private void connectcustomerAndSetPublisher() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("otSessionId", config.getOTSessionId());
            Date ltime = new Date();
            ltime.setTime(System.currentTimeMillis());
            DateFormat eSTFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm aa");
            TimeZone tz = TimeZone.getTimeZone("EST");
            eSTFormat.setTimeZone(tz);
            String current_date = eSTFormat.format(ltime);

            jsonObject.put("otSessionId", config.getOTSessionId());
            jsonObject.put("callStartTime", current_date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The publisher is created only if the device is still online when the reply arrives;
        // otherwise a message is shown and nothing is published.
        new VideoHttpClient(activity).executeHttp("https://www.videocall.example/mobileapp/apis/video/ProfessionalConnected", jsonObject.toString(), progressDialog, new VideoHttpClient.OnResponse() {
            @Override
            public void onResponse(String result) {
                if (!NetworkConnection.getInstance(activity).isOnline(activity)) {

                    Message.show(activity, "Network not Available.");
                } else {
                    setPublisher();
                }

            }
        }, VideoHttpClient.Method.POST);
    }

    private void setPublisher() {


        // An existing publisher is reused, so only one Publisher is created across repeat calls.
        if (mPublisher == null) {
            mPublisher = new Publisher(this, "publisher");
            mPublisher.setPublisherListener(this);
        }

        // The view is attached right after publishing so the local preview fills its container.
        mSession.publish(mPublisher);
        attachPublisherView(mPublisher);
        if (mPublisher == null && !wasPreviewing) {
            // Initialized for the first time, and as a result of the activity going into the background
            mPublisher = new Publisher(this, "publisher");
            mPublisher.startPreview();
            attachPublisherView(mPublisher);
            wasPreviewing = true;
        } else if (mPublisher != null && wasPreviewing) {
            // Going into the background
            dettachPublisherView(mPublisher);
            mPublisher.destroy();
            wasPreviewing = false;
            mPublisher = null;
        }
    }

    private void sessionConnect() {
        // config is rebuilt on every call, but the Session is created only once, so a second call
        // does not reconnect. The listener is set before connect, so onConnected cannot be missed.
        config = new OpenTokConfig(activity);
        if (mSession == null) {
            mSession = new Session(activity, config.getApiKey(), config.getOTSessionId());
            mSession.setSessionListener(this);
            mSession.connect(config.getOTToken());
        }
    }

    private void unsubscribeFromStream(Stream stream) {
        // The stream always leaves the queue. If it was the one shown, its view is removed and the
        // oldest remaining stream is subscribed. With A, B and C queued and A shown, dropping A
        // shows B; dropping B instead leaves A showing.
        mStreams.remove(stream);
        if (mSubscriber.getStream().equals(stream)) {
            mSubscriberViewContainer.removeView(mSubscriber.getView());
            mSubscriber = null;
            if (!mStreams.isEmpty()) {
                subscribeToStream(mStreams.get(0));
            }
        }
    }

    private void attachSubscriberView(Subscriber subscriber) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dettachSubscriberView(subscriber);
        // Every caller here passes mSubscriber, so the view removed and the view added belong to
        // the same subscriber.
        mSubscriberViewContainer.addView(mSubscriber.getView(), layoutParams);
        subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
                BaseVideoRenderer.STYLE_VIDEO_FILL);

    }

    private void dettachSubscriberView(Subscriber subscriber) {
        mSubscriberViewContainer.removeView(subscriber.getView());

    }

    public void reloadInterface() {
        // Runs 500 ms later. mSubscriber is checked again at that point because a stream drop
        // during the delay can clear it.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mSubscriber != null) {
                    attachSubscriberView(mSubscriber);
                }
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSession != null) {
            // mSession is forwarded the resume so the SDK can restore the session after the
            // activity was in the background.
            mSession.onResume();
        }
        reloadInterface();
    }

    private void subscribeToStream(Stream stream) {
        // The view is not attached here; attachment waits for onVideoDataReceived, so the
        // container stays empty until video actually flows.
        mSubscriber = new Subscriber(activity, stream);
        mSubscriber.setVideoListener(this);
        mSession.subscribe(mSubscriber);
    }

    /*SUBSCRIBER LISTENER*/
    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        Log.i(TAG, "First frame received");
        // Because attach removes before adding, reaching this again for the same subscriber does
        // not duplicate its view.
        attachSubscriberView(mSubscriber);
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
        Log.i(TAG, "Video disabled:" + reason);
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {
        Log.i(TAG, "Video enabled:" + reason);
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
        Log.i(TAG, "Video may be disabled soon due to network quality degradation. Add UI handling here.");

    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
        Log.i(TAG, "Video may no longer be disabled as stream quality improved. Add UI handling here.");
    }
}
