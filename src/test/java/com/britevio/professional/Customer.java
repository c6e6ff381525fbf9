/*
 * Acts as the far end of a professional's call in tests, connecting through the OpenTok SDK with
 * its own Session on the call's session id. After connecting, it publishes and then subscribes to
 * every stream that arrives. The streams list and the videoEvents log are read by the tests to see
 * what the professional is sending.
 */
package com.britevio.professional;

import android.content.Context;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's end of a call: its own session on the call's OpenTok session; it publishes as
 * "Sam Customer" and subscribes to each stream the professional publishes, noting its video events.
 */
class Customer implements Session.SessionListener, SubscriberKit.VideoListener {

    final Context context;
    final Session session;
    final List<Stream> streams = new ArrayList<>();
    final List<String> videoEvents = new ArrayList<>();
    Subscriber subscriber;

    Customer(Context context, String otSessionId, String token) {
        this.context = context;
        // The listener is set before connect so that onConnected, and the publishing it triggers,
        // reach this object.
        session = new Session(context, "key", otSessionId);
        session.setSessionListener(this);
        session.connect(token);
    }

    @Override public void onConnected(Session s) {
        // The tests wait for the professional's screen to show this publisher name.
        s.publish(new Publisher(context, "Sam Customer"));
    }
    @Override public void onDisconnected(Session s) { }
    @Override public void onStreamReceived(Session s, Stream stream) {
        streams.add(stream);
        // Only the latest stream's subscriber is kept, so when a new stream replaces an old one,
        // subscriber follows the new one while streams tracks all live ones.
        subscriber = new Subscriber(context, stream);
        subscriber.setVideoListener(this);
        s.subscribe(subscriber);
    }
    @Override public void onStreamDropped(Session s, Stream stream) { streams.remove(stream); }
    @Override public void onError(Session s, OpentokError error) { }
    /**
     * The video callbacks are logged in arrival order as short tags for later assertions.
     */
    @Override public void onVideoDataReceived(SubscriberKit subscriber) { videoEvents.add("data"); }
    @Override public void onVideoDisabled(SubscriberKit subscriber, String reason) { videoEvents.add("off"); }
    @Override public void onVideoEnabled(SubscriberKit subscriber, String reason) { videoEvents.add("on"); }
    @Override public void onVideoDisableWarning(SubscriberKit subscriber) { }
    @Override public void onVideoDisableWarningLifted(SubscriberKit subscriber) { }
}
