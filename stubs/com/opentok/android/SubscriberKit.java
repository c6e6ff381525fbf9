// Stand-in for the OpenTok SDK's SubscriberKit (see Session): it shows the frames of the stream it
// subscribed to and reports video data, video enabled and disabled.
package com.opentok.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public class SubscriberKit {

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriberKit);

        void onVideoDisabled(SubscriberKit subscriberKit, String reason);

        void onVideoEnabled(SubscriberKit subscriberKit, String reason);

        void onVideoDisableWarning(SubscriberKit subscriberKit);

        void onVideoDisableWarningLifted(SubscriberKit subscriberKit);
    }

    final Stream stream;
    private final ImageView view;
    private VideoListener videoListener;
    private boolean videoReceived;

    public SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.view = new ImageView(context);
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public Stream getStream() {
        return stream;
    }

    public View getView() {
        return view;
    }

    /**
     * The key is ignored here, unlike OpenTok, which sets the style the key names.
     */
    public void setStyle(String key, String value) {
        view.setScaleType(BaseVideoRenderer.STYLE_VIDEO_FILL.equals(value) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }

    void videoData() {
        if (!videoReceived && stream.publisher.subscribers.contains(this)) {
            videoReceived = true;
            if (videoListener != null) {
                videoListener.onVideoDataReceived(this);
            }
        }
    }

    void videoChanged(boolean enabled) {
        if (videoListener == null || !stream.publisher.subscribers.contains(this)) {
            return;
        }
        if (enabled) {
            videoListener.onVideoEnabled(this, "publishVideo");
            videoData();
        } else {
            videoListener.onVideoDisabled(this, "publishVideo");
        }
    }

    void render(Bitmap frame) {
        view.setImageBitmap(frame);
        videoData();
    }
}
