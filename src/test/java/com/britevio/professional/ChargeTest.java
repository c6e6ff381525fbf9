/*
 * Drives the charge screen that follows an ended call, and then the call summary screen that
 * follows charging. The tests check four things: a charge reaches the backend, the summary rating
 * is stored on the backend, declining the charge stops the 30-second countdown from charging, and
 * fractional minutes are shown as mm:ss. Each chargeIntent call registers a new backend call and
 * overwrites otSessionId, so later backend checks refer to the most recent screen.
 */
package com.britevio.professional;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChargeTest extends CallFlow {

    @Test
    public void chargingTheCallOpensItsSummary() throws Exception {
        Intent ended = endedCall();
        ChargeActivity charge = launch(ChargeActivity.class, ended);
        // The elapsed-call time is shown as mm:ss and is still under ten seconds when the screen
        // opens.
        assertTrue(textOf(charge, R.id.tv_charge_info_time).matches("00:0\\d"));
        // The countdown starts at 30 seconds and may already have ticked once when this is read.
        assertTrue(textOf(charge, R.id.tv_charge_time).matches("(30|29) sec"));

        charge.findViewById(R.id.btn_charge_call).performClick();
        Intent summary = started(charge);
        assertEquals(ActivityCallSummary.class.getName(), summary.getComponent().getClassName());
        assertEquals(otSessionId, summary.getStringExtra("otSessionId"));
        // The duration extra changes key on the way through, from CallDuration to callduration.
        assertEquals(ended.getStringExtra("CallDuration"), summary.getStringExtra("callduration"));
        assertTrue(backend.charged(otSessionId));
    }

    @Test
    public void theSummaryRatesTheCustomerOrLetsItWait() throws Exception {
        ChargeActivity charge = launch(ChargeActivity.class, endedCall());
        charge.findViewById(R.id.btn_charge_call).performClick();
        Intent next = started(charge);

        // The same intent is launched twice: the first screen is only used to leave with "later",
        // and the second screen rates the call.
        ActivityCallSummary later = launch(ActivityCallSummary.class, next);
        later.findViewById(R.id.btn_summary_later).performClick();
        assertTrue(later.isFinishing());

        ActivityCallSummary summary = launch(ActivityCallSummary.class, next);
        assertTrue(textOf(summary, R.id.tv_summary_call_time).matches("00:0\\d"));
        ((RatingBar) summary.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) summary.findViewById(R.id.et_summary_comment)).setText("Polite");
        summary.findViewById(R.id.btn_summary_submit).performClick();
        await(summary::isFinishing);
        // The rating is read back from the backend and not from the screen: the first CallHistory
        // entry gives a callLogId, and CallDetails for that id returns the stored CallRating.
        JSONObject call = post(ACCOUNT + "CallHistory", login(EMAIL, PASSWORD).put("lastAccessTime", "")).getJSONArray("CallHistory").getJSONObject(0);
        JSONObject rating = post(ACCOUNT + "CallDetails", new JSONObject().put("callLogId", call.getString("callLogId"))).getJSONObject("CallRating");
        assertEquals("4", rating.getString("starRating"));
        assertEquals("Polite", rating.getString("comment"));
    }

    @Test
    public void notChargingIsSentOnceAndTheCountdownDoesNotChargeAfter() throws Exception {
        // This throwaway screen, with its own backend call, only serves the HTTPS check on the
        // charge click. The behaviour below uses a fresh screen.
        assertOverHttps(chargeScreen("2.5").findViewById(R.id.btn_charge_call)::performClick);
        ChargeActivity charge = chargeScreen("2.5");
        charge.findViewById(R.id.btn_donot_charge_call).performClick();
        charge.findViewById(R.id.btn_charge_call).performClick();
        // This consumes the one screen that the two clicks started, so the check after the
        // countdown sees only later starts.
        started(charge);
        idle(31000);
        settle();
        assertNull(nextStarted(charge));
        assertFalse(backend.charged(otSessionId));
    }

    @Test
    public void theCountdownChargesByItselfAfter30s() throws Exception {
        // The screen is destroyed at once, so its countdown must not charge even after the full 30
        // seconds have passed.
        Robolectric.buildActivity(ChargeActivity.class, chargeIntent("2.5")).setup().destroy();
        idle(31000);
        settle();
        assertFalse("a closed screen charges nothing", backend.charged(otSessionId));
        // chargeScreen replaces otSessionId here, so the earlier assertion referred to the
        // destroyed screen's call.
        ChargeActivity charge = chargeScreen("2.5");
        // At 29 seconds nothing has happened yet; one more second reaches 30, and the screen
        // charges and moves on by itself.
        idle(29000);
        settle();
        assertNull(nextStarted(charge));
        idle(1000);
        started(charge);
        assertTrue(backend.charged(otSessionId));
    }

    @Test
    public void durationsShowAsMinutesAndSeconds() throws Exception {
        // Durations are in minutes, and the fraction is turned into seconds: 12.5 gives 12 min
        // plus 0.5×60 = 30 s, and 0.05 gives 0.05×60 = 3 s.
        assertEquals("12:30", textOf(chargeScreen("12.5"), R.id.tv_charge_info_time));
        assertEquals("00:03", textOf(chargeScreen("0.05"), R.id.tv_charge_info_time));
        Intent summary = new Intent(context, ActivityCallSummary.class).putExtra("otSessionId", "s").putExtra("callduration", "12.5");
        assertEquals("12:30", textOf(launch(ActivityCallSummary.class, summary), R.id.tv_summary_call_time));
    }

    /** The charge screen for a call that the backend knows, as the call screen opens it. */
    private ChargeActivity chargeScreen(String callDuration) {
        return launch(ChargeActivity.class, chargeIntent(callDuration));
    }

    /**
     * This has a side effect: it requests a new backend call and stores its session id in the
     * shared otSessionId field.
     */
    private Intent chargeIntent(String callDuration) {
        otSessionId = backend.requestCall("Sam", "PLUMB");
        return new Intent(context, ChargeActivity.class).putExtra("otSessionId", otSessionId).putExtra("CallDuration", callDuration);
    }
}
