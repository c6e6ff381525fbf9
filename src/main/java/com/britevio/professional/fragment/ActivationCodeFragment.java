/*
 * Shows an activation-code screen in one of two layouts, chosen by the host activity, and sends
 * the entered code with the stored credentials to the activation endpoint. Under InitialActivity,
 * a successful activation records the account as activated and moves on to HomeActivity. Under
 * HomeActivity, the screen requests a code as soon as it opens. After activation it calls auth(),
 * which re-authenticates, copies the returned profile and payment fields into SPUser and
 * SPUserPayment, and then shows the dashboard. The Skip button leaves without activating.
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

public class ActivationCodeFragment extends Fragment {

    /**
     * Host activity, captured in onCreateView before anything else runs; every listener and
     * request branches on its type, so it decides which flow is used.
     */
    private Activity activity;
    private LayoutInflater inflater;
    private AppBase base;
    private TextView tvHeading;
    private EditText etPin;
    private Button btnActiveAccount, btnSkip;
    /**
     * Built non-cancelable and passed to the activation and authentication requests; getCode
     * passes no dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // InitialActivity gets one layout and every other host gets the home variant; both must
        // contain the same view ids that initComponents looks up.
        View view = null;
        activity = getActivity();
        if (activity instanceof InitialActivity) {
            view = inflater.inflate(R.layout.fragment_activation_code, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_activation_code_home, container, false);
        }
        this.inflater = inflater;

        // initComponents must run first, because initListeners attaches handlers to buttons that
        // initComponents creates.
        initComponents(view);
        initListeners();

        // Only the home flow asks for a code when the screen opens; the InitialActivity flow sends
        // no request here.
        if (activity instanceof HomeActivity) {
            getCode();
        }

        return view;
    }

    /**
     * Posts the stored email and o_pass to GetActivationCode with no dialog, success or failure
     * callback, so nothing in this fragment reacts to the reply.
     */
    private void getCode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", SPUser.getString(activity, "email"));
            jsonObject.put("password", SPUser.getString(activity, "o_pass"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String route = "https://api.service.example/mobileapp/apis/professional/account/GetActivationCode";
        new CustomHttpClient(activity).executeHttp(route, jsonObject.toString(), null, null, null, CustomHttpClient.Method.POST);

    }

    private void initComponents(View view) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);

        base = new AppBase(activity, view);
        tvHeading = base.getBoldTextView(R.id.tv_activation_code_heading);
        etPin = base.getEditText(R.id.et_activation_code_pin);
        btnActiveAccount = base.getButton(R.id.btn_activation_code_activate_account);
        btnSkip = base.getButton(R.id.btn_activation_code_skip_now);

        // Hides the soft keyboard on any touch of the root view; returning false leaves the event
        // unconsumed so normal touch handling still happens.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }

    private void initListeners() {
        // In InitialActivity this starts HomeActivity and finishes the current activity, so Back
        // does not return here; inside HomeActivity it only swaps in the dashboard fragment.
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof InitialActivity) {
                    activity.startActivity(new Intent(activity, HomeActivity.class));
                    activity.finish();
                } else {
                    ((HomeActivity) activity).changeFragment(VFragment.DASHBOARD, null);
                }
            }
        });


        btnActiveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // isValid only rejects an empty field; the code's format is left to the server.
                if (isValid()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("email", SPUser.getString(activity, "email"));
                        jsonObject.put("password", SPUser.getString(activity, "o_pass"));

                        // The code is nested one level down, e.g. {"email": ..., "password": ...,
                        // "phoneVerification": {"verificationCode": "4821"}}.
                        JSONObject j = new JSONObject();
                        j.put("verificationCode", etPin.getText().toString());
                        jsonObject.put("phoneVerification", j);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String route = "https://api.service.example/mobileapp/apis/professional/account/ActivateAccount";
                    // The failure callback is null, so a rejected code leaves the screen as it is
                    // and the user can try again.
                    new CustomHttpClient(activity).executeHttp(route, jsonObject.toString(), progressDialog, new CustomHttpClient.OnSuccess() {
                        @Override
                        public void onSucess(String result) {
                            try {

                                if (activity instanceof InitialActivity) {
                                    // Records activation locally under isActivated before leaving
                                    // for HomeActivity, which replaces the current activity.
                                    SPUser.setString(activity, "isActivated", "V");
                                    activity.startActivity(new Intent(activity, HomeActivity.class));
                                    activity.finish();
                                } else {
                                    // Inside HomeActivity, the stored profile is refreshed through
                                    // auth() rather than restarting the activity.
                                    auth();
                                }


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
     * Re-authenticates with the stored email and o_pass plus the Firebase instance token and the
     * device type "ANDROID". On success the response overwrites the locally stored profile. On
     * failure the user is signed out.
     */
    private void auth() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", SPUser.getString(activity, "email"));
            jsonObject.put("password", SPUser.getString(activity, "o_pass"));
            jsonObject.put("token", FirebaseInstanceId.getInstance().getToken());
            jsonObject.put("deviceType", "ANDROID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String route = "https://api.service.example/mobileapp/apis/professional/account/authenticate";
        CustomHttpClient client = new CustomHttpClient(activity);
        client.executeHttp(route, jsonObject.toString(), progressDialog, new CustomHttpClient.OnSuccess() {
            @Override
            public void onSucess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // Each field of the Professional object is stored as a string in SPUser under
                    // the same key, and nested values are stored as their JSON text. If
                    // Professional or ProfessionalCategory is missing, an exception is thrown and
                    // caught below, so the dashboard switch is skipped.
                    JSONObject customer = jsonObject.optJSONObject("Professional");
                    Iterator<String> keys = customer.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        SPUser.setString(activity, key, customer.optString(key));
                    }
                    // The category list is kept as JSON array text under prof_cat.
                    SPUser.setString(activity, "prof_cat", jsonObject.optJSONArray("ProfessionalCategory").toString());

                    // PaymentDetails is optional; substituting an empty object makes the loop
                    // below write nothing instead of failing.
                    JSONObject paymentDetails = jsonObject.optJSONObject("PaymentDetails") != null ? jsonObject.optJSONObject("PaymentDetails") : new JSONObject();
                    Iterator<String> paymentKeys = paymentDetails.keys();
                    while (paymentKeys.hasNext()) {
                        String key = paymentKeys.next();
                        SPUserPayment.setString(activity, key, paymentDetails.optString(key));
                    }

                    // The dashboard switch only applies inside HomeActivity, which is the only
                    // host that reaches auth().
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).changeFragment(VFragment.DASHBOARD, null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new CustomHttpClient.OnFailure() {
            @Override
            public void onFailure(String result) {
                // Both preference stores are cleared before returning to InitialActivity, so the
                // next start begins signed out.
                SPUser.clear(activity);
                SPUserPayment.clear(activity);
                startActivity(new Intent(activity, InitialActivity.class));
                activity.finish();
            }
        }, CustomHttpClient.Method.POST);
    }


    /**
     * Shows a message and returns false only when the code field is empty; any non-empty text
     * passes.
     */
    private boolean isValid() {
        boolean isValid = true;

        if (etPin.getText().toString().length()==0) {
            isValid = false;
            Message.show(activity, "Please enter activation code");
        }

        return isValid;
    }
}
