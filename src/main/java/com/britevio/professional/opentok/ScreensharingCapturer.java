/*
 * Turns a live view into a video source. startCapture sets the flag and posts the frame task to
 * the main thread. Each run draws the view into an ARGB bitmap, copies its pixels into an int
 * array, hands them to the base capturer and reposts itself after the interval. stopCapture clears
 * the flag and removes the pending task, so the loop ends either way.
 */
package com.britevio.professional.opentok;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.opentok.android.BaseVideoCapturer;

/**
 * Draws the given view into a frame every FRAME_INTERVAL ms while capturing and hands each frame
 * to its publisher, so the view is shared as a screen stream.
 */
public class ScreensharingCapturer extends BaseVideoCapturer {

    /**
     * Delay between frames in milliseconds, so the loop offers at most five frames a second.
     */
    private static final int FRAME_INTERVAL = 200;

    private final View contentView;
    /**
     * Bound to the main looper, so the view is drawn on the thread that owns it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean capturing;

    private final Runnable newFrame = new Runnable() {
        @Override
        public void run() {
            if (!capturing) {
                return;
            }
            int width = contentView.getWidth();
            int height = contentView.getHeight();
            // Before layout the view is 0 by 0. That tick is skipped, but the loop still reposts
            // itself, so capture starts once the view has a size.
            if (width > 0 && height > 0) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                contentView.draw(new Canvas(bitmap));
                // One int per pixel, row after row; a 1080 by 1920 view gives 2,073,600 entries a
                // frame.
                int[] frame = new int[width * height];
                bitmap.getPixels(frame, 0, width, 0, 0, width, height);
                bitmap.recycle();
                provideIntArrayFrame(frame, ARGB, width, height, 0, false);
            }
            handler.postDelayed(this, FRAME_INTERVAL);
        }
    };

    public ScreensharingCapturer(Context context, View view) {
        this.contentView = view;
    }

    @Override
    public int startCapture() {
        capturing = true;
        handler.post(newFrame);
        return 0;
    }

    @Override
    public int stopCapture() {
        capturing = false;
        handler.removeCallbacks(newFrame);
        return 0;
    }
}
