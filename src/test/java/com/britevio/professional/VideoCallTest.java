/*
 * Drives the two call screens, StartCallActivity and CallOActivity, against the customer side
 * provided by CallFlow. It checks the call clock, control toggling, video negotiation, ending and
 * the hand-off to ChargeActivity, the 30 s no-answer timeout, that the end is reported once, and
 * dragging of the preview. It also checks the ongoing-call notification while the screen is in the
 * background, and that losing the network ends the call. Time moves only through idle, await and
 * settle, so each assertion depends on the amount of clock advanced before it.
 */
package com.britevio.professional;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoCallTest extends CallFlow {

    @Test
    public void aCallWithTheCustomerEndsOnTheChargeScreen() throws Exception {
        // The controller is kept as well as the activity, because the last check drives its
        // lifecycle to destroy.
        ActivityController<StartCallActivity> screen = callWithCustomer();
        StartCallActivity call = screen.get();
        // The clock must show one to five seconds, which leaves slack for the time await takes.
        await(() -> textOf(call, R.id.tv_start_call_time).matches("00:00:0[1-5]"));
        assertEquals("Pat Lee", customer.streams.get(0).getName());
        // Exactly one view in the subscriber container means that only the customer's stream is
        // shown.
        assertEquals(1, ((ViewGroup) call.findViewById(R.id.ll_start_call_subscriber_view)).getChildCount());
        // Mute and camera swap change nothing that the relay carries; they must leave the call going.
        call.findViewById(R.id.cb_start_call_audio).performClick();
        call.findViewById(R.id.cb_start_call_rotet_camera).performClick();

        View controls = call.findViewById(R.id.ll_start_call_control);
        // Each tap on the call background toggles the control bar. Each idle(1000) gives the
        // change a second of clock before it is checked.
        call.findViewById(R.id.fr_start_call_parent).performClick();
        idle(1000);
        assertEquals(View.GONE, controls.getVisibility());
        call.findViewById(R.id.fr_start_call_parent).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, controls.getVisibility());

        assertTrue("audio only at first", customer.videoEvents.isEmpty());
        // Turning video on must reach the customer as "on" and then "data", in that order and
        // nothing else.
        call.findViewById(R.id.cb_start_call_video).performClick();
        await(() -> customer.videoEvents.equals(Arrays.asList("on", "data")));
        idle(1000); // the customer's video shows: the preview stays small, the controls stay
        assertEquals(View.VISIBLE, controls.getVisibility());
        // While the customer's video is shown, the preview must stay shorter than the full display
        // height.
        assertTrue(call.findViewById(R.id.ll_start_call_publisher_view).getLayoutParams().height < call.getWindowManager().getDefaultDisplay().getHeight());

        call.findViewById(R.id.iv_start_call_end_now).performClick();
        Intent charge = started(call);
        assertEquals(ChargeActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals(otSessionId, charge.getStringExtra("otSessionId"));
        // The customer was connected, so the duration passed to the charge screen, parsed as a
        // double, must be above zero.
        assertTrue("connected, so it lasted", Double.parseDouble(charge.getStringExtra("CallDuration")) > 0);
        assertTrue(call.isFinishing());
        assertClockStopsOnDestroy(screen);
    }

    @Test
    public void withNoCustomerIn30sTheCallEndsWithAnApology() throws Exception {
        StartCallActivity call = launch(StartCallActivity.class, acceptedCall());
        // At 29 s the screen is still waiting. The timeout fires at the 30 s mark, and it ends
        // with a toast only: no charge screen is started.
        idle(29000);
        assertFalse(call.isFinishing());
        idle(1000);
        await(call::isFinishing);
        assertEquals("Sorry unable to connect call at this time", lastToast());
        assertNull(nextStarted(call));
    }

    @Test
    public void theEndIsReportedOnce() throws Exception {
        StartCallActivity call = callWithCustomer().get();
        call.findViewById(R.id.iv_start_call_end_now).performClick();
        // The second tap must not add a second end report; started(call) takes the one start, and
        // nextStarted must later find nothing more.
        call.findViewById(R.id.iv_start_call_end_now).performClick();
        started(call);
        idle(31000); // the session's own disconnect and the 30 s timer come by too
        settle();
        assertNull(nextStarted(call));
    }

    @Test
    public void thePreviewDragsAndTheBackgroundShowsAnOngoingCallUntilTheNetworkGoes() throws Exception {
        ActivityController<StartCallActivity> controller = callWithCustomer();
        StartCallActivity call = controller.get();
        View preview = call.findViewById(R.id.ll_start_call_publisher_view);
        // The starting margins are copied, because margins(preview) returns the live params
        // object, which later drags may change in place.
        RelativeLayout.LayoutParams corner = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) preview.getLayoutParams());
        drag(preview, corner.leftMargin, corner.topMargin, -100, -50);
        assertEquals(corner.leftMargin - 100, margins(preview).leftMargin);
        assertEquals(corner.topMargin - 50, margins(preview).topMargin);
        // A drag far past the bottom-right corner stops at the starting margins, so the starting
        // position is the right and bottom limit. The drag far to the left that follows stops at a
        // left margin of 0.
        drag(preview, corner.leftMargin - 100, corner.topMargin - 50, 5000, 5000);
        assertEquals(corner.leftMargin, margins(preview).leftMargin);
        assertEquals(corner.topMargin, margins(preview).topMargin);
        drag(preview, corner.leftMargin, corner.topMargin, -5000, -5000);
        assertEquals(0, margins(preview).leftMargin);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Going to the background must post notification 1403 and set the application's
        // ongoing-call flag. Coming back must clear both and keep the preview where it was.
        controller.pause().stop();
        assertNotNull(shadowOf(notifications).getNotification(1403));
        assertTrue(((BritevioPRO) call.getApplication()).getOnGoingCall());
        controller.restart().start().resume();
        assertNull(shadowOf(notifications).getNotification(1403));
        assertFalse(((BritevioPRO) call.getApplication()).getOnGoingCall());
        assertEquals(corner.leftMargin, margins(preview).leftMargin);
        assertEquals(corner.topMargin, margins(preview).topMargin);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network is marked disconnected and no active network is left. The connectivity
        // broadcast then has to make the screen toast and finish.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, network.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertEquals("Please check you internet connection.", lastToast());
        assertTrue(call.isFinishing());
    }

    @Test
    public void theSimpleCallScreenPublishesAndReportsTheEndOnDisconnect() throws Exception {
        acceptedCall();
        ActivityController<CallOActivity> screen = Robolectric.buildActivity(CallOActivity.class, new Intent(context, CallOActivity.class)).setup();
        CallOActivity call = screen.get();
        ViewGroup remote = call.findViewById(R.id.subscriberview);
        settle();
        // After settling, the remote container is still empty, so the screen does not place its
        // own published stream there.
        assertEquals("its own stream is not the customer's", 0, remote.getChildCount());
        customerJoins();
        await(() -> customer.streams.size() == 1);
        assertEquals("publisher", customer.streams.get(0).getName());
        await(() -> remote.getChildCount() == 1);
        // When the customer disconnects, their view goes away; when they rejoin, it comes back.
        customer.session.disconnect();
        await(() -> remote.getChildCount() == 0);
        customerJoins();
        await(() -> remote.getChildCount() == 1);

        assertOverHttps(() -> call.onDisconnected(null));
        call.onDisconnected(null); // the SDK reports the session lost
        JSONObject[] history = new JSONObject[1];
        // CallHistory is polled until its first record appears. The one-element array carries the
        // record out, because a lambda can only capture effectively final locals.
        await(() -> (history[0] = post(ACCOUNT + "CallHistory", login(EMAIL, PASSWORD).put("lastAccessTime", ""))
                .getJSONArray("CallHistory").optJSONObject(0)) != null);
        assertTrue("connected, so it lasted", history[0].getDouble("callDuration") > 0);
        // Destroying the screen must end its published stream on the customer's side.
        screen.destroy();
        await(() -> customer.streams.isEmpty());
    }

    /**
     * This returns the view's own params object, so reading it always shows the current margins.
     */
    private static RelativeLayout.LayoutParams margins(View view) {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    /** Drags the view by (dx, dy) from a touch at (x, y). */
    private static void drag(View view, int x, int y, int dx, int dy) {
        // All three events share downTime t, so they form one gesture. The move at +50 ms and the
        // up at +60 ms both land on (x + dx, y + dy).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
