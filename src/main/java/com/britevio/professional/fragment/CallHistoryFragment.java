/*
 * Shows the professional's call history from a local database and syncs new entries from the
 * server. On creation, the list is loaded only from DBHolder. After the view is posted, and on
 * each swipe-down, getHistory posts the credentials together with the start time of the newest
 * cached call. Returned rows are stored through DBHolder.addHistory, and updateList then reloads
 * them, sorts them and shows either the list or the empty view. alhistory is shared between the
 * two methods: getHistory relies on updateList having sorted it so that index 0 is the newest
 * call.
 */
package com.britevio.professional.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.professional.HomeActivity;
import com.britevio.professional.Pojo.CallHistory;
import com.britevio.professional.R;
import com.britevio.professional.adapter.CallHistoryAdapter;
import com.britevio.professional.database.DBHolder;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.SPUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private Activity activity;
    private LayoutInflater inflater;
    private AppBase base;
    private CallHistoryAdapter adapter;

    /**
     * Reloaded from the database on every updateList call and sorted newest first there;
     * getHistory reads element 0 as the newest call.
     */
    private ArrayList<CallHistory> alhistory;
    private Cursor cursorHistory;
    private DBHolder dbHolder;

    private ImageView ivMenu;
    private ListView lvCallHistory;
    private TextView tvHistoryRefresh;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmptyListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_history, container, false);
        activity = getActivity();
        this.inflater = inflater;

        initComponents(view);
        initListeners();

        return view;
    }

    private void initComponents(View view) {
        dbHolder = new DBHolder(activity);
        base = new AppBase(activity, view);

        ivMenu = (ImageView) view.findViewById(R.id.iv_home_menu);
        tvEmptyListView = base.getTextView(R.id.tv_call_history_empty);

        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).updateMenu();
                }
            }
        });

        lvCallHistory = (ListView) view.findViewById(R.id.lv_call_history);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        tvHistoryRefresh = base.getTextView(R.id.tv_history_refresh);

        // Called with false, so this first load reads the database only; the first network fetch
        // is started from initListeners.
        updateList(false);
    }

    private void initListeners() {
        swipeRefreshLayout.setOnRefreshListener(this);
        // post queues getHistory on the UI thread to run after the current work finishes, so the
        // request starts after onCreateView has returned.
        swipeRefreshLayout.post(new Runnable() {

            @Override
            public void run() {
                getHistory();
            }

        });
    }

    private void getHistory() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", SPUser.getString(activity, "email"));
            jsonObject.put("password", SPUser.getString(activity, "o_pass"));

            // lastAccessTime is the callStartTime of the newest cached call, or "" when nothing is
            // cached, whether alhistory is null or empty.
            if (this.alhistory != null) {
                if (this.alhistory.size() > 0) {
                    jsonObject.put("lastAccessTime", this.alhistory.get(0).getCallStartTime());
                } else {
                    jsonObject.put("lastAccessTime", "");
                }
            } else {
                jsonObject.put("lastAccessTime", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String route = "https://api.service.example/mobileapp/apis/professional/account/CallHistory";
        CustomHttpClient client = new CustomHttpClient(activity);
        // No progress dialog is passed; the swipe layout's refresh indicator is the only feedback.
        client.executeHttp(route, jsonObject.toString(), null, new CustomHttpClient.OnSuccess() {
            @Override
            public void onSucess(String result) {
                try {

                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.optJSONArray("CallHistory");

                    // Missing fields become "" through optString. If CallHistory is absent,
                    // jsonArray is null and the exception path below still reloads the list.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jObject = jsonArray.optJSONObject(i);
                        String callstartTime = jObject.optString("callStartTime");
                        String customerName = jObject.optString("customerName");
                        String callDuration = jObject.optString("callDuration");
                        String categoryName = jObject.optString("categoryName");
                        String callLogid = jObject.optString("callLogId");
                        String callStarted = jObject.optString("callStarted");
                        String proRated = jObject.optString("proRated");
                        String otSessionId = jObject.optString("otSessionId");
                        String dateCreated = jObject.optString("dateCreated");
                        dbHolder.addHistory(customerName, callstartTime, callDuration, categoryName, callLogid, callStarted, proRated, otSessionId, dateCreated);

                    }

                    updateList(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The list is reloaded even after a parse error, so the refresh indicator
                    // stops and whatever is already stored is shown.
                    updateList(false);
                }
            }
        }, new CustomHttpClient.OnFailure() {
            @Override
            public void onFailure(String result) {
                // On failure the current list stays as it is; only the refresh indicator is
                // stopped.
                System.out.println(result);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, CustomHttpClient.Method.POST);
    }

    /**
     * Rereads everything from DBHolder, stops the refresh indicator, sorts, and then shows either
     * the list or the empty view. When callNow is true and nothing is stored, it also starts a
     * fetch; every call shown passes false.
     */
    private void updateList(boolean callNow) {
        try {
            alhistory = null;
            alhistory = dbHolder.GetAllHistory();
            swipeRefreshLayout.setRefreshing(false);
            if (alhistory != null) {
                if (alhistory.size() > 0) {
                    // newest call first
                    Collections.sort(alhistory, new Comparator<CallHistory>() {
                        @Override
                        public int compare(CallHistory p1, CallHistory p2) {
                            // Compares the two strings in reverse order, so for example "10:05"
                            // sorts before "09:30". This gives newest-first only as long as the
                            // stored time format sorts correctly as text.
                            return p2.getCallStartTime().compareTo(p1.getCallStartTime());
                        }

                    });
                    // A new adapter is built on every reload instead of updating the existing one.
                    adapter = new CallHistoryAdapter(activity, alhistory);
                    lvCallHistory.setAdapter(adapter);
                    tvHistoryRefresh.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    tvEmptyListView.setVisibility(View.GONE);
                } else {
                    if (callNow) {
                        getHistory();
                    }
                    noData();
                }
            } else {
                if (callNow) {
                    getHistory();
                }
                noData();
            }
        } catch (Exception e) {
            // Any database or sort failure falls back to the empty state.
            e.printStackTrace();
            noData();
        }
    }

    /**
     * Hides both the list and the refresh hint and shows the empty-list text.
     */
    private void noData() {
        swipeRefreshLayout.setVisibility(View.GONE);
        tvHistoryRefresh.setVisibility(View.GONE);
        tvEmptyListView.setVisibility(View.VISIBLE);
    }

    /**
     * The pull-to-refresh gesture runs the same incremental fetch as the initial load.
     */
    @Override
    public void onRefresh() {
        getHistory();
    }
}
