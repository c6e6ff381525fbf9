/*
 * Covers the call-history screen and its local database. A backend call is played through to its
 * end, and its history row must open the rating screen with the call's details. Reopening the
 * screen must not duplicate stored rows. Rows inserted straight into the database must be listed
 * newest first with formatted dates and durations. A database upgrade must drop the stored
 * history, and a rating, once submitted, must reopen read-only.
 */
package com.britevio.professional;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.britevio.professional.Pojo.CallHistory;
import com.britevio.professional.database.DBHolder;
import com.britevio.professional.database.MySQLiteHelper;
import com.britevio.professional.fragment.CallHistoryFragment;
import com.britevio.professional.fragment.DashboardFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTest {

    private static final String EMAIL = "pat@example.com", PASS = "secret1";
    private static final String VIDEO = "/mobileapp/apis/video/";

    /** A customer's call, taken by the professional, played through the backend; returns its session id. */
    private String playCall(String customer) throws Exception {
        // The steps follow the backend's call lifecycle in order: request, go online, authenticate
        // to fetch the offer, accept, connect, end. Accepting needs the thread and call-session
        // ids that only the offer carries.
        String session = backend.requestCall(customer, "PLUMB");
        post(ACCOUNT + "GoOnlineOffline", login(EMAIL, PASS).put("onlineFlag", "Y"));
        JSONObject answer = authenticate(EMAIL, PASS);
        // The offer's payload is a JSON string nested inside the answer, so it is parsed a second
        // time.
        JSONObject offer = new JSONObject(answer.getJSONObject("NotificationData").getString("payload"));
        post(VIDEO + "CallAccepted", new JSONObject().put("THREADID", offer.get("THREADID"))
                .put("PROID", answer.getJSONObject("Professional").get("professionalId")).put("CALLSESSIONID", offer.get("CALLSESSIONID")));
        post(VIDEO + "ProfessionalConnected", new JSONObject().put("otSessionId", session));
        post(VIDEO + "EndCall", new JSONObject().put("otSessionId", session));
        return session;
    }

    /**
     * Going to the dashboard first forces a new history fragment, so the list is loaded again
     * rather than reused.
     */
    private static ListView reopenHistory(HomeActivity home) throws Exception {
        open(home, R.id.rb_sidebar_home, DashboardFragment.class);
        open(home, R.id.rb_sidebar_call_history, CallHistoryFragment.class);
        return find(home, R.id.lv_call_history);
    }

    private static String row(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row, so the text is read from the
        // bound data rather than from a recycled view.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Opens the history with one played call and clicks its row; returns the intent that the row started. */
    private Intent clickedRow(HomeActivity home) throws Exception {
        open(home, R.id.rb_sidebar_call_history, CallHistoryFragment.class);
        ListView list = find(home, R.id.lv_call_history);
        // The adapter is attached asynchronously after the history loads, so the row can be
        // clicked only once it exists.
        await(() -> list.getAdapter() != null);
        list.getAdapter().getView(0, null, list).performClick();
        return nextStarted(home);
    }

    @Test
    public void historyStoresTheBackendsCallsAndOpensTheRating() throws Exception {
        signedIn(EMAIL, PASS);
        String session = playCall("Sam");
        HomeActivity home = home();
        Intent rate = clickedRow(home);
        ArrayList<CallHistory> stored = new DBHolder(context).GetAllHistory();
        assertEquals(1, stored.size());
        assertEquals(RateCallActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals("Sam", rate.getStringExtra("title"));
        // The category code PLUMB is shown to the user as its display name.
        assertEquals("Plumbing", rate.getStringExtra("category"));
        assertEquals(session, rate.getStringExtra("otSessionId"));
        assertEquals("N", rate.getStringExtra("rated"));
        assertEquals(stored.get(0).getCallLogId(), rate.getStringExtra("calllog"));
        assertEquals(stored.get(0).getCallDuration(), rate.getStringExtra("callduration"));
        ListView list = reopenHistory(home);
        settle();
        assertEquals(1, list.getAdapter().getCount());
        // Loading the same backend calls a second time leaves one row both in the list and in the
        // database.
        assertEquals(1, new DBHolder(context).GetAllHistory().size());
    }

    @Test
    public void historyIsEmptyThenNewestFirstWithFormattedDateAndDuration() throws Exception {
        signedIn(EMAIL, PASS);
        HomeActivity home = home();
        // The first opening only checks that its request goes over HTTPS; the second opening is
        // the one asserted.
        assertOverHttps(() -> open(home, R.id.rb_sidebar_call_history, CallHistoryFragment.class));
        open(home, R.id.rb_sidebar_call_history, CallHistoryFragment.class);
        settle();
        assertEquals(View.VISIBLE, find(home, R.id.tv_call_history_empty).getVisibility());
        assertEquals(View.GONE, find(home, R.id.swipe_refresh_layout).getVisibility());
        DBHolder db = new DBHolder(context);
        // The rows are inserted out of date order so that the sorting can be seen.
        db.addHistory("Ann", "2024-03-05 09:07:00", "2.1", "PLUMB", "CL1", "Y", "N", "S1", "2024-03-05 09:06:00");
        db.addHistory("Cy", "2023-12-31 23:59:00", "0.5", "PLUMB", "CL2", "Y", "N", "S2", "2023-12-31 23:58:00");
        db.addHistory("Bob", "2024-03-05 12:30:00", "12.5", "ELECT", "CL3", "Y", "Y", "S3", "2024-03-05 12:29:00");
        ListView list = reopenHistory(home);
        assertEquals(View.GONE, find(home, R.id.tv_call_history_empty).getVisibility());
        // The rows are sorted newest first and the dates are shown as MM/dd/yyyy hh:mm a.
        // Durations use minutes plus the fraction times 60: 2.1 gives 2 min and 6 s, so "02:06",
        // and 0.5 gives "00:30".
        String[][] rows = {
                {"Bob", "03/05/2024 12:30 PM", "Call Duration: 12:30 mins"},
                {"Ann", "03/05/2024 09:07 AM", "Call Duration: 02:06 mins"},
                {"Cy", "12/31/2023 11:59 PM", "Call Duration: 00:30 mins"}};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], row(list, i, R.id.tv_row_call_history_title));
            assertEquals(rows[i][1], row(list, i, R.id.tv_row_call_history_time));
            assertEquals(rows[i][2], row(list, i, R.id.tv_row_call_history_duration));
        }
        settle();
    }

    @Test
    public void anUpgradeDropsTheStoredHistory() {
        DBHolder db = new DBHolder(context);
        db.addHistory("Ann", "2024-03-05 09:07:00", "2.1", "PLUMB", "CL1", "Y", "N", "S1", "2024-03-05 09:06:00");
        MySQLiteHelper helper = new MySQLiteHelper(context);
        // An upgrade from version 1 to 2 empties the table, and the emptiness is seen through a
        // DBHolder created before the upgrade.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertTrue(db.GetAllHistory().isEmpty());
    }

    @Test
    public void ratingAPastCall() throws Exception {
        signedIn(EMAIL, PASS);
        playCall("Sam");
        Intent row = clickedRow(home());
        RateCallActivity rate = launch(RateCallActivity.class, row);
        settle();
        View submit = rate.findViewById(R.id.btn_rate_call);
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();
        // Submitting with no stars set shows this alert; the message text is compared exactly as
        // the app spells it.
        assertEquals("Please select star ratting", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) rate.findViewById(R.id.et_rate_call_comment)).setText("Quick fix");
        assertOverHttps(submit::performClick);
        submit.performClick();
        await(rate::isFinishing);

        // The reused intent was built before the rating was sent, and the screen is awaited until
        // its submit button disappears, after which the stars and comment are read-only.
        RateCallActivity again = launch(RateCallActivity.class, row);
        await(() -> again.findViewById(R.id.btn_rate_call).getVisibility() == View.GONE);
        RatingBar stars = again.findViewById(R.id.ratingBar);
        assertEquals(4, stars.getRating(), 0);
        assertTrue(stars.isIndicator());
        EditText comment = again.findViewById(R.id.et_rate_call_comment);
        assertEquals("Quick fix", comment.getText().toString());
        assertFalse(comment.isEnabled());
    }
}
