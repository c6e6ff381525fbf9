/*
 * Drives the dashboard's single action button, which lets a professional switch between online and
 * offline. onCreateView inflates the layout, wires the menu icon and the button, then styles the
 * button from the stored "isActivated" and "online" values. A click checks stored flags in order:
 * a pending activation opens the activation-code screen, and a pending payment check offers the
 * payment screen. Otherwise it posts the requested online state, and on success updateData
 * re-authenticates, copies the reply into SPUser and SPUserPayment, and reloads the dashboard. If
 * re-authentication fails, both stores are cleared and the user goes back to InitialActivity.
 */
package com.britevio.professional.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.britevio.professional.HomeActivity;
import com.britevio.professional.InitialActivity;
import com.britevio.professional.R;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.SPUserPayment;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    /**
     * Host activity captured in onCreateView; every preference read, dialog and callback goes
     * through it, so it must be set before initComponents and initListeners run.
     */
    private Activity activity;
    private ProgressDialog progressDialog;
    private AppBase base;
    private LayoutInflater inflater;
    private ImageView ivMenu;
    private Button btnActivateAccount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        this.activity = getActivity();
        this.inflater = inflater;
        // initComponents must run first because initListeners attaches its handler to
        // btnActivateAccount, which only initComponents looks up.
        this.initComponents(view);
        this.initListeners();
        // While activation is pending ("P" in any case) the button keeps its layout-defined look.
        // Otherwise it is styled as a toggle: a stored "online" of "true" gives Go Offline on
        // black with the icon on the left, and any other value gives Go Online with the bordered
        // background and the icon on the right.
        if (!SPUser.getString(activity, "isActivated").equalsIgnoreCase("P")) {
            if (SPUser.getString(activity, "online").equalsIgnoreCase("true")) {
                btnActivateAccount.setText("Go Offline");
                btnActivateAccount.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.rev_payment_btn_icon, 0, 0, 0);
                btnActivateAccount.setBackgroundColor(Color.BLACK);
                btnActivateAccount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                btnActivateAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.payment_btn_icon, 0);
                btnActivateAccount.setText("Go Online");
                btnActivateAccount.setBackgroundResource(R.drawable.button_border);
                btnActivateAccount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        }
        return view;
    }

    private void initComponents(View v) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        this.base = new AppBase(activity, v);

        ivMenu = (ImageView) v.findViewById(R.id.iv_home_menu);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instanceof check means a tap does nothing when the fragment sits in any host
                // other than HomeActivity.
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).updateMenu();
                }
            }
        });
        btnActivateAccount = base.getButton(R.id.btn_dashboard_activate_account);
    }

    private void initListeners() {
        btnActivateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order is the priority: activation is checked before payment verification, and
                // only when neither flag is "P" does the click send an online/offline request.
                if (SPUser.getString(activity, "isActivated").equalsIgnoreCase("P")) {
                    ((HomeActivity) activity).changeFragment(VFragment.ACTIVATION_CODE, null);
                } else if (SPUser.getString(activity, "isPaymentVerified").equalsIgnoreCase("P")) {
                    //Showing alert for filling out payment information
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("payment Info");
                    builder.setMessage("Sorry your payment Information not fill yet!");
                    // Set up the buttons
                    builder.setNegativeButton("Fill Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Fill Later only dismisses; nothing is stored, so the next click
                            // shows the same dialog while "isPaymentVerified" stays "P".
                            dialog.cancel();
                        }
                    });
                    builder.setPositiveButton("Fill Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity instanceof HomeActivity) {
                                ((HomeActivity) activity).changeFragment(VFragment.PAYMENT, null);
                            }
                        }
                    });
                    builder.show();
                } else {
                    // The request carries the stored email and the "o_pass" copy of the password
                    // saved at login, not values typed on this screen.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("email", SPUser.getString(activity, "email"));
                        jsonObject.put("password", SPUser.getString(activity, "o_pass"));
                        // onlineFlag is the requested new state, the inverse of the stored one: a
                        // stored "true" sends "N", anything else sends "Y". The stored "online"
                        // value is not touched here; only updateData refreshes it from the server.
                        jsonObject.put("onlineFlag", SPUser.getString(activity, "online").equalsIgnoreCase("true") ? "N" : "Y");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // No progress dialog and no failure callback are supplied, so only a
                    // successful reply leads on to updateData.
                    new CustomHttpClient(activity).executeHttp("https://www.pro-app.example/mobileapp/apis/professional/account/GoOnlineOffline", jsonObject.toString(), null, new CustomHttpClient.OnSuccess() {
                        @Override
                        public void onSucess(String s) {
                            try {
                                updateData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, null, CustomHttpClient.Method.POST);

                }
            }
        });
    }

    /**
     * Re-authenticates with the stored credentials and the current push token so the server
     * returns the full, current profile; the reply is handled the same way as in LoginFragment and
     * PaymentFragment.
     */
    void updateData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", SPUser.getString(activity, "email"));
            jsonObject.put("password", SPUser.getString(activity, "o_pass"));
            // getToken returns null until Firebase has issued a token, and org.json's put with a
            // null value leaves the key out of the body.
            jsonObject.put("token", FirebaseInstanceId.getInstance().getToken());
            jsonObject.put("deviceType", "ANDROID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new CustomHttpClient(activity).executeHttp("https://www.pro-app.example/mobileapp/apis/professional/account/authenticate", jsonObject.toString(), null, new CustomHttpClient.OnSuccess() {
            @Override
            public void onSucess(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);

                    // Every field of the Professional object is stored as a string under its own
                    // key; this is how "isActivated", "online" and "isPaymentVerified" get
                    // refreshed. Keys missing from the reply keep their old values because nothing
                    // is cleared first.
                    JSONObject customer = jsonObject.optJSONObject("Professional");
                    Iterator<String> keys = customer.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        SPUser.setString(activity, key, customer.optString(key));
                    }
                    SPUser.setString(activity, "prof_cat", jsonObject.optJSONArray("ProfessionalCategory").toString());

                    // A missing PaymentDetails object becomes an empty one, so the loop writes
                    // nothing and earlier payment values stay.
                    JSONObject paymentDetails = jsonObject.optJSONObject("PaymentDetails") != null ? jsonObject.optJSONObject("PaymentDetails") : new JSONObject();
                    Iterator<String> paymentKeys = paymentDetails.keys();
                    while (paymentKeys.hasNext()) {
                        String key = paymentKeys.next();
                        SPUserPayment.setString(activity, key, paymentDetails.optString(key));
                    }
                    // Swapping in a fresh dashboard reruns onCreateView, which is what restyles
                    // the button from the newly stored "online" value.
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).changeFragment(VFragment.DASHBOARD, true);
                    }
                } catch (Exception e) {
                    // Any parse error, including a missing Professional object or category array,
                    // is only printed, and the dashboard is then not reloaded.
                    e.printStackTrace();
                }
            }
        }, new CustomHttpClient.OnFailure() {
            @Override
            public void onFailure(String s) {
                // A failed re-authentication treats the stored session as invalid: both stores are
                // wiped before InitialActivity starts. Finishing the host keeps the back button
                // from returning here.
                SPUser.clear(activity);
                SPUserPayment.clear(activity);
                startActivity(new Intent(activity, InitialActivity.class));
                activity.finish();
            }
        }, CustomHttpClient.Method.POST);
    }
}
