/*
 * Checks the live call screen against a connected Customer. It first confirms that each side sees
 * the other's name. The pencil then swaps the professional's camera stream for a drawing stream, a
 * touch stroke on the pad must show up as ink in the customer's received frame, and the rubber
 * must clear that ink. A second test presses the audio and video controls when there is no network
 * and no publisher, and expects the screen to stay open.
 */
package com.britevio.professional;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes bitmaps hold real pixels, which inked() relies on to count the drawn
 * stroke.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingCallTest extends CallFlow {

    @Test
    public void thePencilSharesTheDrawingWithTheCustomerAndTheRubberClearsIt() throws Exception {
        acceptedCall();
        ActivityController<StartOCallActivity> screen = Robolectric.buildActivity(StartOCallActivity.class, new Intent(context, StartOCallActivity.class)).setup();
        StartOCallActivity call = screen.get();
        customerJoins();
        // The professional's screen shows the customer's publisher name once the customer's stream
        // has arrived.
        await(() -> "Sam Customer".equals(textOf(call, R.id.tv_start_call_from)));
        assertEquals("Pat Lee", customer.streams.get(0).getName());

        call.findViewById(R.id.iv_start_call_pencil).performClick();
        // The drawing replaces the camera stream rather than adding a second one, so the customer
        // still sees exactly one stream, now named "a".
        await(() -> customer.streams.size() == 1 && "a".equals(customer.subscriber.getStream().getName()));
        View pad = call.findViewById(R.id.sp_start_call_drawing);
        long t = SystemClock.uptimeMillis();
        // The stroke starts at (20,20), moves ten times by 15 px right and 12 px down, and ends at
        // (170,140), where the tenth move already landed.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 12, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 170, 140, 0));
        // Idling lets the drawn frame travel through the stream to the customer's subscriber view.
        idle(250);
        assertTrue(inked(customer.subscriber.getView()) > 100);

        call.findViewById(R.id.iv_start_call_rubber).performClick();
        idle(250);
        // After the rubber, every pixel of the received frame is white again.
        assertEquals(0, inked(customer.subscriber.getView()));

        call.findViewById(R.id.iv_start_call_pencil).performClick();
        // Pressing the pencil a second time switches back to the camera stream, named after the
        // professional.
        await(() -> customer.streams.size() == 1 && "Pat Lee".equals(customer.subscriber.getStream().getName()));
        assertClockStopsOnDestroy(screen);
    }

    @Test
    public void theControlsBeforeAnyPublisherLeaveTheCallUp() {
        // With no active network, the controls run before any publisher has been created.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StartOCallActivity call = launch(StartOCallActivity.class, new Intent(context, StartOCallActivity.class));
        call.findViewById(R.id.cb_start_call_audio).performClick();
        call.findViewById(R.id.cb_start_call_video).performClick();
        assertFalse(call.isFinishing());
    }

    /** The pixels that are not white in the frame the view shows. */
    private static int inked(View view) {
        // This assumes the subscriber's view is an ImageView holding a BitmapDrawable; any other
        // view throws ClassCastException.
        Bitmap frame = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        int inked = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                // Only opaque white counts as blank, so transparent or off-white pixels are
                // counted as ink.
                inked += frame.getPixel(x, y) == 0xFFFFFFFF ? 0 : 1;
            }
        }
        return inked;
    }
}
