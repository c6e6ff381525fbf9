/*
 * Test base for call scenarios, where each helper builds on the one before: incomingCall,
 * acceptedCall, callWithCustomer, endedCall. Each one waits on the looper for the next started
 * intent or shown text rather than for fixed looper times. The fields keep the session ids, the
 * customer and the incoming-call controller for later assertions. callSetUp resets a static handle
 * and replaces AppTest's media provider before any of them runs.
 */
package com.britevio.professional;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The way to a call as the app goes: signed in, online, a customer asks, Home shows the incoming call. */
abstract class CallFlow extends AppTest {

    /**
     * One account shared by every call test, so the helpers can sign in and post without
     * parameters.
     */
    static final String EMAIL = "pat@example.com", PASSWORD = "secret1";

    /**
     * Session id returned by requestCall; customerJoins uses it with a token from the backend.
     */
    protected String otSessionId;
    /**
     * Read from the extras of the intent that Home starts.
     */
    protected String callSessionId;
    protected Customer customer;
    /**
     * Kept so tests can drive the incoming screen's lifecycle, such as destroying it.
     */
    protected ActivityController<IncommingCallActivity> incomingScreen;

    @Before
    public void callSetUp() {
        // Robolectric leaves an earlier test's screens undestroyed: their static handle would stop Home.
        IncommingCallActivity.activity = null;
        // Robolectric's player doubles its work on each loop of a looping sound: make a loop an hour.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** The incoming call screen that Home starts, the customer having waited waitedMs before. */
    protected IncommingCallActivity incomingCall(long waitedMs) throws Exception {
        signedIn(EMAIL, PASSWORD);
        // Camera and microphone are granted up front, so permission checks in the call screens
        // pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        // Sets the online flag to Y before the customer's request is made.
        post(ACCOUNT + "GoOnlineOffline", login(EMAIL, PASSWORD).put("onlineFlag", "Y"));
        otSessionId = backend.requestCall("Sam", "PLUMB");
        // A real sleep, because the time waited is wall-clock time, not looper time.
        Thread.sleep(waitedMs);
        // Home must start the incoming call screen by itself; started waits for that intent and
        // returns it.
        Intent next = started(launch(HomeActivity.class, new Intent(context, HomeActivity.class)));
        callSessionId = next.getStringExtra("CALLSESSIONID");
        incomingScreen = Robolectric.buildActivity(IncommingCallActivity.class, next).setup();
        IncommingCallActivity incoming = incomingScreen.get();
        // The screen counts as ready once its time view is shown.
        await(() -> incoming.findViewById(R.id.tv_incomming_call_time).isShown());
        return incoming;
    }

    /** Accepts the incoming call and returns the intent of the call screen that follows. */
    protected Intent acceptedCall() throws Exception {
        IncommingCallActivity incoming = incomingCall(0);
        incoming.findViewById(R.id.btn_incomming_call_accept).performClick();
        // Accepting makes the incoming screen start the call screen; its intent is returned
        // unbuilt.
        return started(incoming);
    }

    /** The customer joins the call's session and publishes. */
    protected void customerJoins() {
        // The customer's token comes from the backend for the same session id, so both sides join
        // one session.
        customer = new Customer(context, otSessionId, backend.customerToken(otSessionId));
    }

    /** The call screen with the customer in the call (name shown). */
    protected ActivityController<StartCallActivity> callWithCustomer() throws Exception {
        ActivityController<StartCallActivity> controller = Robolectric.buildActivity(StartCallActivity.class, acceptedCall()).setup();
        customerJoins();
        // The expected caller name appearing in the caller field shows that the call screen has
        // seen the customer.
        await(() -> "Sam Customer".equals(textOf(controller.get(), R.id.tv_start_call_from)));
        return controller;
    }

    /** Ends a call with the customer and returns the intent of the charge screen. */
    protected Intent endedCall() throws Exception {
        StartCallActivity call = callWithCustomer().get();
        call.findViewById(R.id.iv_start_call_end_now).performClick();
        // Ending the call starts the charge screen, whose intent is what the caller gets.
        return started(call);
    }

    /** Destroys the call screen and checks that its call clock stops with it. */
    protected static void assertClockStopsOnDestroy(ActivityController<? extends Activity> screen) throws Exception {
        screen.destroy();
        // The short sleep and idle let pending work land before the baseline is read.
        Thread.sleep(100);
        idle(0);
        String time = textOf(screen.get(), R.id.tv_start_call_time);
        // Waits more than one second of real time; an unchanged text then shows that no tick ran
        // after destroy.
        Thread.sleep(1100);
        idle(0);
        assertEquals(time, textOf(screen.get(), R.id.tv_start_call_time));
    }

    /** Waits for the activity to start the next one and returns its intent. */
    protected static Intent started(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand out the intent it found.
        await(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    protected static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
