// Stand-in for the OpenTok SDK's PublisherKit (see Session). There is no camera: a camera stream
// reports video without frames; a capturer's frames are shown in the view and relayed.
package com.opentok.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisherKit, Stream stream);

        void onStreamDestroyed(PublisherKit publisherKit, Stream stream);

        void onError(PublisherKit publisherKit, OpentokError opentokError);
    }

    public enum PublisherKitVideoType {
        PublisherKitVideoTypeCamera, PublisherKitVideoTypeScreen
    }

    final String name;
    private final ImageView view;
    boolean publishVideo = true;
    boolean publishAudio = true;
    PublisherKitVideoType videoType = PublisherKitVideoType.PublisherKitVideoTypeCamera;
    BaseVideoCapturer capturer;
    Stream stream;
    PublisherListener publisherListener;
    final List<SubscriberKit> subscribers = new ArrayList<>();

    public PublisherKit(Context context, String name) {
        this.name = name;
        this.view = new ImageView(context);
    }

    public View getView() {
        return view;
    }

    /**
     * The key is ignored here, and any value but STYLE_VIDEO_FILL gives FIT_CENTER, unlike
     * OpenTok, which sets the style the key names.
     */
    public void setStyle(String key, String value) {
        view.setScaleType(BaseVideoRenderer.STYLE_VIDEO_FILL.equals(value) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }

    public void setPublisherListener(PublisherListener publisherListener) {
        this.publisherListener = publisherListener;
    }

    /**
     * Only stored; no audio is captured or relayed here.
     */
    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public void setPublishVideo(boolean publishVideo) {
        if (this.publishVideo == publishVideo) {
            return;
        }
        this.publishVideo = publishVideo;
        for (final SubscriberKit subscriber : new ArrayList<>(subscribers)) {
            Session.MAIN.post(() -> subscriber.videoChanged(publishVideo));
        }
    }

    public void setPublisherVideoType(PublisherKitVideoType videoType) {
        this.videoType = videoType;
    }

    public void setAudioFallbackEnabled(boolean enabled) {
        // Audio fallback needs a network to degrade on; the relay has none.
    }

    public void setCapturer(BaseVideoCapturer capturer) {
        this.capturer = capturer;
        capturer.publisher = this;
    }

    void frame(int[] data, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
        view.setImageBitmap(bitmap);
        if (publishVideo && stream != null) {
            for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
                subscriber.render(bitmap);
            }
        }
    }

    public void destroy() {
        subscribers.clear();
        view.setImageDrawable(null);
    }
}
