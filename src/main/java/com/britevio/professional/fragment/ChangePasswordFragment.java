/*
 * Lets a signed-in professional change their password. The username field is prefilled from the
 * stored email. When the button is pressed, isValid checks the fields locally, including comparing
 * the current password against the stored o_pass. If they pass, the email, current password and
 * new password are posted to ChangePassword. On success the new password is written to o_pass, so
 * later requests send it, and HomeActivity shows the dashboard.
 */
package com.britevio.professional.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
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

import com.britevio.professional.HomeActivity;
import com.britevio.professional.R;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.Message;
import com.britevio.professional.util.SPUser;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {

    private Activity activity;
    private LayoutInflater inflater;
    private AppBase base;
    /**
     * Tapping the menu icon delegates to HomeActivity.updateMenu when hosted there and does
     * nothing in any other activity.
     */
    private ImageView ivMenu;
    private TextView tvHeading;
    private EditText etUserName, etCurrentPassword, etNewPassword, etConfirmPassword;
    private Button btnChangePwd;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_pwd, container, false);
        activity = getActivity();
        this.inflater = inflater;

        initComponents(view);
        initListeners();

        return view;
    }

    private void initComponents(View view) {
        ivMenu = (ImageView) view.findViewById(R.id.iv_home_menu);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).updateMenu();
                }
            }
        });
        // Built non-cancelable and handed to the ChangePassword request.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);

        base = new AppBase(activity, view);
        tvHeading = base.getBoldTextView(R.id.tv_change_password_heading);
        etUserName = base.getEditText(R.id.et_change_password_username);
        etCurrentPassword = base.getEditText(R.id.et_change_password_current_password);
        etNewPassword = base.getEditText(R.id.et_change_password_new_password);
        etConfirmPassword = base.getEditText(R.id.et_change_password_confirm_password);
        btnChangePwd = base.getButton(R.id.btn_change_password_change_password);

        // Display only: the request sends the stored email, not whatever is typed in this field.
        etUserName.setText(SPUser.getString(activity, "email"));

        // Hides the soft keyboard on any touch of the root view; returning false lets normal touch
        // handling continue.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }

    private void initListeners() {
        btnChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isValid()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("email", SPUser.getString(activity, "email"));
                        // By this point isValid has confirmed that this text equals the stored
                        // o_pass.
                        jsonObject.put("password", etCurrentPassword.getText().toString());
                        jsonObject.put("newPassword", etNewPassword.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String route = "https://api.service.example/mobileapp/apis/professional/account/ChangePassword";
                    new CustomHttpClient(activity).executeHttp(route, jsonObject.toString(), progressDialog, new CustomHttpClient.OnSuccess() {
                        @Override
                        public void onSucess(String result) {
                            try {
                                // Other fragments send o_pass as the credential, so it must be
                                // updated to the new password; otherwise their later requests
                                // would use the old one.
                                SPUser.setString(activity, "o_pass", etNewPassword.getText().toString());

                                if (activity instanceof HomeActivity) {
                                    ((HomeActivity) activity).changeFragment(VFragment.DASHBOARD, null);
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
     * Checks run in order and stop at the first failure, showing one message. Example: with a
     * correct current password and the new value "abc12", the length is 5, which is below 6, so
     * only the length message appears and the confirm field is not checked.
     */
    private boolean isValid() {
        boolean isValid = true;

        if (etCurrentPassword.getText().toString().length()==0) {
            isValid = false;
            Message.show(activity, "Please enter Current Password!");
        } else if (!etCurrentPassword.getText().toString().equals(SPUser.getString(activity, "o_pass"))) {
            isValid = false;
            Message.show(activity, "Current Password is wrong!");
        } else if (etNewPassword.getText().toString().length()==0) {
            isValid = false;
            Message.show(activity, "Please enter New Password!");
        } else if (etNewPassword.getText().toString().length()<6) {
            isValid = false;
            Message.show(activity, "Password needs to be al least 6 characters in length!");
        } else if (etConfirmPassword.getText().toString().length()==0) {
            isValid = false;
            Message.show(activity, "Please enter Confirm Password!");
        } else if (!etNewPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
            isValid = false;
            Message.show(activity, "New password and Confirm password should be same!");
        }

        return isValid;
    }
}
