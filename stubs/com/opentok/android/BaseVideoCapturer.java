// Stand-in for the OpenTok SDK's BaseVideoCapturer (see Session): a capturer set on a publisher is
// started when it is published, and the frames it provides reach that stream's subscribers.
package com.opentok.android;

public abstract class BaseVideoCapturer {

    public static final int ARGB = 2;

    PublisherKit publisher;

    public abstract int startCapture();

    public abstract int stopCapture();

    /**
     * Format, rotation and mirrorX are ignored here, unlike OpenTok's.
     */
    public void provideIntArrayFrame(int[] data, int format, int width, int height, int rotation, boolean mirrorX) {
        if (publisher != null) {
            publisher.frame(data, width, height);
        }
    }
}
