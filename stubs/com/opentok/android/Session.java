// Stand-in for the OpenTok Android SDK (native code and a video server, not to be had here):
// an in-process relay. Sessions with the same session id see each other's published streams;
// callbacks arrive on the main thread, as the SDK's do.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError opentokError);
    }

    private static final Map<String, List<Session>> CONNECTED = new HashMap<>();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String sessionId;
    private SessionListener listener;
    final List<Stream> streams = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    /**
     * Context and apiKey are ignored here, while OpenTok uses the key to authenticate with its
     * server.
     */
    public Session(Context context, String apiKey, String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void connect(String token) {
        // Any non-empty token is accepted here, whereas OpenTok's server checks the token against
        // the session.
        if (sessionId == null || sessionId.isEmpty() || token == null || token.isEmpty()) {
            MAIN.post(() -> listener.onError(this, new OpentokError("No session id or token")));
            return;
        }
        MAIN.post(() -> {
            List<Session> peers = peers();
            peers.add(this);
            listener.onConnected(this);
            for (Session peer : new ArrayList<>(peers)) {
                if (peer != this) {
                    for (Stream stream : new ArrayList<>(peer.streams)) {
                        listener.onStreamReceived(this, stream);
                    }
                }
            }
        });
    }

    private List<Session> peers() {
        List<Session> peers = CONNECTED.get(sessionId);
        if (peers == null) {
            peers = new ArrayList<>();
            CONNECTED.put(sessionId, peers);
        }
        return peers;
    }

    public void publish(PublisherKit publisher) {
        final Stream stream = new Stream(publisher.name, publisher);
        publisher.stream = stream;
        streams.add(stream);
        if (publisher.capturer != null) {
            publisher.capturer.startCapture();
        }
        MAIN.post(() -> {
            if (publisher.publisherListener != null && streams.contains(stream)) {
                publisher.publisherListener.onStreamCreated(publisher, stream);
            }
            for (Session peer : new ArrayList<>(peers())) {
                if (peer != this && streams.contains(stream)) {
                    peer.listener.onStreamReceived(peer, stream);
                }
            }
        });
    }

    public void unpublish(PublisherKit publisher) {
        final Stream stream = publisher.stream;
        if (stream == null || !streams.remove(stream)) {
            return;
        }
        publisher.stream = null;
        if (publisher.capturer != null) {
            publisher.capturer.stopCapture();
        }
        final List<Session> peers = new ArrayList<>(peers());
        MAIN.post(() -> {
            if (publisher.publisherListener != null) {
                publisher.publisherListener.onStreamDestroyed(publisher, stream);
            }
            for (Session peer : peers) {
                if (peer != this) {
                    peer.listener.onStreamDropped(peer, stream);
                }
            }
        });
    }

    public void subscribe(final SubscriberKit subscriber) {
        subscribers.add(subscriber);
        subscriber.stream.publisher.subscribers.add(subscriber);
        if (subscriber.stream.publisher.publishVideo) {
            MAIN.post(subscriber::videoData);
        }
    }

    public void disconnect() {
        for (Stream stream : new ArrayList<>(streams)) {
            unpublish(stream.publisher);
        }
        for (SubscriberKit subscriber : subscribers) {
            subscriber.stream.publisher.subscribers.remove(subscriber);
        }
        subscribers.clear();
        if (peers().remove(this)) {
            MAIN.post(() -> listener.onDisconnected(this));
        }
    }

    public void onResume() {
        // Nothing is paused in the relay.
    }
}
