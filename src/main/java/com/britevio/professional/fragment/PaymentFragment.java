/*
 * Lets a professional view and update the bank routing and account numbers used for payment.
 * initComponents fills both fields from SPUserPayment straight away, then calls updateData(false)
 * to re-authenticate quietly and overwrite them with the server's current values. The activate
 * button validates the fields and posts them with the stored email and "o_pass" password. On
 * success it calls updateData(true), which refreshes SPUser and SPUserPayment behind a progress
 * dialog and returns to the dashboard. Any re-authentication failure clears both stores and sends
 * the user back to InitialActivity.
 */
package com.britevio.professional.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.britevio.professional.HomeActivity;
import com.britevio.professional.InitialActivity;
import com.britevio.professional.R;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.Message;
import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.SPUserPayment;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFragment extends Fragment {

    private Activity activity;
    private ProgressDialog progressDialog;
    private AppBase base;
    private LayoutInflater inflater;
    private EditText etRoutingNumber, etBankAccount;
    private TextView tvHeading;
    private Button btnActiveAccount;
    private ImageView ivMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment, container, false);
        this.activity = getActivity();
        this.inflater = inflater;
        this.initComponents(view);
        this.initListeners();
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
                // The tap does nothing unless the host is HomeActivity.
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).updateMenu();
                }
            }
        });

        tvHeading = base.getBoldTextView(R.id.tv_payment_heading);
        etRoutingNumber = base.getEditText(R.id.et_payment_routing_number);
        etBankAccount = base.getEditText(R.id.et_payment_bank_account);
        btnActiveAccount = base.getButton(R.id.btn_payment_activate_account);
        // Cached values are shown at once so the form is not blank while the refresh started by
        // updateData(false) is in flight.
        etRoutingNumber.setText(SPUserPayment.getString(activity, "routingNumber"));
        etBankAccount.setText(SPUserPayment.getString(activity, "accountNumber"));
        // The reply callback writes into etRoutingNumber and etBankAccount, so both must be bound
        // before this call.
        updateData(false);
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch reaching the root view hides the keyboard; returning false lets the
                // touch continue normally.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }

    private void initListeners() {
        btnActiveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isValid()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("email", SPUser.getString(activity, "email"));
                        jsonObject.put("password", SPUser.getString(activity, "o_pass"));
                        JSONObject j = new JSONObject();
                        // put receives the Editable itself rather than a String; org.json writes
                        // it out as its text when the body is serialized.
                        j.put("accountNumber", etBankAccount.getText());
                        j.put("routingNumber", etRoutingNumber.getText());
                        // The payment fields are nested under lower-case "paymentDetails", while
                        // the authenticate reply reads them back from "PaymentDetails".
                        jsonObject.put("paymentDetails", j);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // No failure callback is given, so a rejected update leaves the form as it is
                    // and does not re-authenticate.
                    new CustomHttpClient(activity).executeHttp("https://www.pro-app.example/mobileapp/apis/professional/account/UpdatePaymentProfile", jsonObject.toString(), progressDialog, new CustomHttpClient.OnSuccess() {
                        @Override
                        public void onSucess(String s) {
                            // Success triggers a full re-authentication so flags such as
                            // "isPaymentVerified" are current before the dashboard reads them.
                            updateData(true);
                        }
                    }, null, CustomHttpClient.Method.POST);
                }
            }
        });
    }

    /**
     * Only emptiness is checked, routing number first; the first empty field's message is the only
     * one shown.
     */
    private boolean isValid() {
        if (etRoutingNumber.getText().toString().length() == 0) {
            Message.show(activity, "Please enter Routing Number");
        } else if (etBankAccount.getText().toString().length() == 0) {
            Message.show(activity, "Please enter Bank Account Number");
        } else {
            return true;
        }
        return false;
    }

    /**
     * next selects between two modes. false is the initial load: no progress dialog, and the
     * refreshed numbers are written back into the fields. true follows a save: the progress dialog
     * is shown and the dashboard replaces this screen.
     */
    void updateData(boolean next) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", SPUser.getString(activity, "email"));
            jsonObject.put("password", SPUser.getString(activity, "o_pass"));
            jsonObject.put("token", FirebaseInstanceId.getInstance().getToken());
            jsonObject.put("deviceType", "ANDROID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new CustomHttpClient(activity).executeHttp("https://www.pro-app.example/mobileapp/apis/professional/account/authenticate", jsonObject.toString(), next ? progressDialog : null, new CustomHttpClient.OnSuccess() {
            @Override
            public void onSucess(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);

                    JSONObject customer = jsonObject.optJSONObject("Professional");
                    Iterator<String> keys = customer.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Every Professional field overwrites its SPUser key; keys absent from the
                        // reply keep their earlier values.
                        SPUser.setString(activity, key, customer.optString(key));
                    }
                    SPUser.setString(activity, "prof_cat", jsonObject.optJSONArray("ProfessionalCategory").toString());

                    // A missing PaymentDetails object becomes an empty one, so the loop writes
                    // nothing and the cached numbers stay.
                    JSONObject paymentDetails = jsonObject.optJSONObject("PaymentDetails") != null ? jsonObject.optJSONObject("PaymentDetails") : new JSONObject();
                    Iterator<String> paymentKeys = paymentDetails.keys();
                    while (paymentKeys.hasNext()) {
                        String key = paymentKeys.next();
                        SPUserPayment.setString(activity, key, paymentDetails.optString(key));
                    }

                    if (next) {
                        if (activity instanceof HomeActivity) {
                            ((HomeActivity) activity).changeFragment(VFragment.DASHBOARD, null);
                        }
                    } else {
                        // The fields are read back from SPUserPayment just after the loop, so a
                        // number missing from the reply still shows its previously cached value.
                        etRoutingNumber.setText(SPUserPayment.getString(activity, "routingNumber"));
                        etBankAccount.setText(SPUserPayment.getString(activity, "accountNumber"));
                    }
                } catch (Exception e) {
                    // Parse errors are only printed; when next is true the dashboard is then not
                    // opened and the screen stays as it is.
                    e.printStackTrace();
                }
            }
        }, new CustomHttpClient.OnFailure() {
            @Override
            public void onFailure(String s) {
                // Failure treats the stored session as invalid: both stores are cleared,
                // InitialActivity starts, and the host finishes so back does not return here.
                SPUser.clear(activity);
                SPUserPayment.clear(activity);
                startActivity(new Intent(activity, InitialActivity.class));
                activity.finish();
            }
        }, CustomHttpClient.Method.POST);
    }
}
