/*
 * Drives the incoming-call screen that a pending backend call produces. The tests cover the
 * countdown and timed reject, accepting into the call screen, rejecting by hand, and the error
 * shown when the customer has already hung up. The countdown starts at one minute less the time
 * already waited, and reaching zero rejects the call on the backend.
 */
package com.britevio.professional;

import android.content.Intent;

import com.britevio.professional.opentok.OpenTokConfig;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IncomingCallTest extends CallFlow {

    @Test
    public void acceptingStoresTheSessionAndStartsTheCall() throws Exception {
        IncommingCallActivity incoming = incomingCall(0);
        assertEquals("Incoming Call for PLUMB Service.", textOf(incoming, R.id.tv_incomming_call_info));
        // With no wait, the countdown shows seconds within the first minute.
        assertTrue(textOf(incoming, R.id.tv_incomming_call_time).matches("00:[0-6]\\d"));

        incoming.findViewById(R.id.btn_incomming_call_accept).performClick();
        Intent next = started(incoming);
        assertEquals(StartCallActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(incoming.isFinishing());
        OpenTokConfig config = new OpenTokConfig(context);
        // Accepting stores the session id and a non-empty token in the OpenTok configuration for
        // the call screen to use.
        assertEquals(otSessionId, config.getOTSessionId());
        assertFalse(config.getOTToken().isEmpty());
        incomingScreen.destroy();
        // The idle runs past the full minute after the screen is destroyed, to show that the
        // accepted call's countdown no longer rejects it.
        idle(61000);
        settle();
        assertFalse("an accepted call is not rejected later", backend.rejected(callSessionId));
    }

    @Test
    public void theCountdownIsTheMinuteLessTheWaitAndRejectsAtZero() throws Exception {
        IncommingCallActivity incoming = incomingCall(3000);
        // The text has the form 00:ss, so characters from index 3 on are the seconds left.
        int left = Integer.parseInt(textOf(incoming, R.id.tv_incomming_call_time).substring(3));
        assertTrue("left " + left, left <= 57 && left > 40);

        // If 57 seconds are left, idling 56 s shows 00:01 and the screen is still open; two more
        // seconds reach 00:00, which rejects the call and closes the screen.
        idle((left - 1) * 1000L);
        assertEquals(String.format("00:%02d", 1), textOf(incoming, R.id.tv_incomming_call_time));
        assertFalse(incoming.isFinishing());
        idle(2000);
        assertEquals("00:00", textOf(incoming, R.id.tv_incomming_call_time));
        await(() -> backend.rejected(callSessionId) && incoming.isFinishing());
    }

    @Test
    public void rejectingReportsItAndCloses() throws Exception {
        IncommingCallActivity incoming = incomingCall(0);
        // A second screen on the same intent is used only to check that the reject request goes
        // over HTTPS.
        assertOverHttps(() -> launch(IncommingCallActivity.class, incoming.getIntent()));
        incoming.findViewById(R.id.btn_incomming_call_reject).performClick();
        await(() -> backend.rejected(callSessionId) && incoming.isFinishing());
    }

    @Test
    public void anErrorAnswerIsShownAndCloses() throws Exception {
        IncommingCallActivity incoming = incomingCall(0);
        // The backend ends the call before it is accepted, so accepting gets an error answer whose
        // message is shown as a toast.
        post("/mobileapp/apis/video/EndCall", new JSONObject().put("otSessionId", otSessionId));
        incoming.findViewById(R.id.btn_incomming_call_accept).performClick();
        await(incoming::isFinishing);
        assertEquals("The customer has ended this call", lastToast());
        assertEquals(null, nextStarted(incoming));
    }
}
