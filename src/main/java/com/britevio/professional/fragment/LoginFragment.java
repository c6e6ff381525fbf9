/*
 * Signs a professional in and offers sign-up and password-reset entry points. initComponents binds
 * the views, prefills email and password from SPRemember when remember-me was set, and hides the
 * keyboard on background touches; initListeners then wires the three actions. Login validates the
 * fields, posts the credentials and push token to the authenticate endpoint, and copies the
 * reply's Professional and PaymentDetails objects into SPUser and SPUserPayment. It also keeps the
 * typed password as "o_pass", which DashboardFragment and PaymentFragment later use to
 * re-authenticate, before moving to HomeActivity. Password reset posts an email address entered in
 * a dialog and confirms with an alert.
 */
package com.britevio.professional.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.britevio.professional.HomeActivity;
import com.britevio.professional.InitialActivity;
import com.britevio.professional.R;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.EmailValidator;
import com.britevio.professional.util.Message;
import com.britevio.professional.util.SPRemember;
import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.SPUserPayment;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    private Activity activity;
    private ProgressDialog progressDialog;
    private AppBase base;
    private LayoutInflater inflater;
    private EditText etUserName, etPassword;
    private CheckBox cbRememberMe;
    private TextView tvForgetPwd, tvSignUp;
    private Button btnLogin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        this.activity = getActivity();
        this.inflater = inflater;
        // initComponents must run first because every listener set in initListeners is attached to
        // a view it binds.
        this.initComponents(view);
        this.initListeners();
        return view;
    }

    private void initComponents(View v) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        this.base = new AppBase(activity, v);
        etUserName = base.getEditText(R.id.et_login_username);
        etPassword = base.getEditText(R.id.et_login_password);
        cbRememberMe = base.getCheckBox(R.id.cb_login_rememner_me);
        tvForgetPwd = base.getTextView(R.id.tv_login_forget_pwd);
        btnLogin = base.getButton(R.id.btn_login_login);
        tvSignUp = base.getTextView(R.id.tv_login_signup);
        // Remember-me restores the email and password saved by the last successful login made with
        // the box ticked. The box is re-ticked, so logging in again keeps them stored.
        if (SPRemember.getBooleanValue(activity, "remember_me")) {
            etUserName.setText(SPRemember.getString(activity, "email"));
            etPassword.setText(SPRemember.getString(activity, "password"));
            cbRememberMe.setChecked(true);
        }
        // Touches that reach the root view close the soft keyboard; returning false leaves the
        // event unconsumed, so normal touch handling continues.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }

    private void initListeners() {
        tvSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-up is reachable only when the host is InitialActivity; in any other host
                // the link does nothing.
                if (activity instanceof InitialActivity) {
                    ((InitialActivity) activity).changeFragment(VFragment.SIGN_UP, null);
                }
            }
        });
        tvForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Showing alert for forget password
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Enter your email address to receive new password!");
                // Set up the input
                final EditText input = new EditText(activity);
                // Specify the type of input expected: an email address
                input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                builder.setView(input);
                // Set up the buttons
                builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The address is checked with EmailValidator before any request. An
                        // invalid one only shows a toast, and the dialog still closes because
                        // AlertDialog buttons dismiss on click.
                        if (!EmailValidator.isValid(input.getText().toString())) {
                            Toast.makeText(activity, "Please enter valid username", Toast.LENGTH_LONG).show();
                        } else {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("email", input.getText().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The shared progressDialog is handed to CustomHttpClient with no
                            // failure callback, so only a successful reply produces the
                            // confirmation alert.
                            new CustomHttpClient(activity).executeHttp("https://www.pro-app.example/mobileapp/apis/professional/account/ForgotPassword", jsonObject.toString(), progressDialog, new CustomHttpClient.OnSuccess() {
                                @Override
                                public void onSucess(String s) {
                                    try {
                                        Message.showAsAlert(activity, "New Password is sent to your email, please follow instruction in Email");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, null, CustomHttpClient.Method.POST);

                        }
                    }
                });
                builder.show();
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isValid()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // The fields are sent exactly as typed, without trimming; the same
                        // password text is what becomes "o_pass".
                        jsonObject.put("email", etUserName.getText().toString());
                        jsonObject.put("password", etPassword.getText().toString());
                        // getToken returns null before Firebase has issued a token, and put with
                        // null omits the key.
                        jsonObject.put("token", FirebaseInstanceId.getInstance().getToken());
                        jsonObject.put("deviceType", "ANDROID");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new CustomHttpClient(activity).executeHttp("https://www.pro-app.example/mobileapp/apis/professional/account/authenticate", jsonObject.toString(), progressDialog, new CustomHttpClient.OnSuccess() {
                        @Override
                        public void onSucess(String s) {
                            try {
                                // "o_pass" is written before the reply is parsed, so it is saved
                                // even if parsing later fails.
                                SPUser.setString(activity, "o_pass", etPassword.getText().toString());
                                JSONObject jsonObject = new JSONObject(s);

                                JSONObject customer = jsonObject.optJSONObject("Professional");
                                Iterator<String> keys = customer.keys();
                                // Remember-me is decided only after a successful reply. If the box
                                // is ticked, the flag, email and password go into SPRemember; if
                                // not, SPRemember is wiped so nothing is prefilled next time.
                                if (cbRememberMe.isChecked()) {
                                    SPRemember.setBooleanValue(activity, "remember_me", cbRememberMe.isChecked());
                                    SPRemember.setString(activity, "email", etUserName.getText().toString());
                                    SPRemember.setString(activity, "password", etPassword.getText().toString());
                                } else {
                                    SPRemember.clear(activity);
                                }
                                // The category array is stored as its JSON text. The Professional
                                // loop runs afterwards, so a field of the same name inside
                                // Professional would overwrite it.
                                SPUser.setString(activity, "prof_cat", jsonObject.optJSONArray("ProfessionalCategory").toString());
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    // Each Professional field becomes an SPUser string under its
                                    // own key; these are the flags DashboardFragment later reads,
                                    // such as "isActivated", "online" and "isPaymentVerified".
                                    SPUser.setString(activity, key, customer.optString(key));
                                }
                                // A missing PaymentDetails object becomes an empty one, leaving
                                // any earlier payment values in SPUserPayment as they were.
                                JSONObject paymentDetails = jsonObject.optJSONObject("PaymentDetails") != null ? jsonObject.optJSONObject("PaymentDetails") : new JSONObject();
                                Iterator<String> paymentKeys = paymentDetails.keys();
                                while (paymentKeys.hasNext()) {
                                    String key = paymentKeys.next();
                                    SPUserPayment.setString(activity, key, paymentDetails.optString(key));
                                }

                            } catch (Exception e) {
                                // Parse errors, such as a missing Professional object, are only
                                // printed. Because the navigation below sits outside the try, the
                                // app still opens HomeActivity even if nothing was stored.
                                e.printStackTrace();
                            }
                            activity.startActivity(new Intent(activity, HomeActivity.class));
                            // Finishing the host removes the login screen, so back from
                            // HomeActivity does not return to it.
                            activity.finish();
                        }
                    }, null, CustomHttpClient.Method.POST);
                }
            }
        });
    }

    /**
     * Checks run in order and only the first failure is reported: empty email, then an email
     * EmailValidator rejects, then an empty password. For example, with both fields empty only
     * "Please enter username" appears.
     */
    private boolean isValid() {
        if (etUserName.getText().toString().length() == 0) {
            Message.show(activity, "Please enter username");
        } else if (!EmailValidator.isValid(etUserName.getText().toString())) {
            Message.show(activity, "Please enter valid username");
        } else if (etPassword.getText().toString().length() == 0) {
            Message.show(activity, "Please enter Password");
        } else {
            return true;
        }
        return false;
    }
}
