/*
 * Lets the signed-in user refer a friend by name and email. onCreateView inflates the layout and
 * then calls initComponents, which binds the widgets and sets up menu and keyboard handling. It
 * then calls initListeners, which wires the submit button and relies on btnSubmit already being
 * bound. On submit, isValid gates the request. The JSON body pairs the user's stored "email" and
 * "o_pass" values from SPUser with the friend's name and email. It goes out as a POST through
 * CustomHttpClient, and a successful reply returns a HomeActivity host to the dashboard.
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

import com.britevio.professional.HomeActivity;
import com.britevio.professional.R;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.EmailValidator;
import com.britevio.professional.util.Message;
import com.britevio.professional.util.SPUser;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferFragment extends Fragment {

    /**
     * Taken from getActivity in onCreateView; every listener below reads it, so it is only set
     * once onCreateView has run.
     */
    private Activity activity;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private AppBase base;
    private ImageView ivMenu;
    private EditText etName, etEmail;
    private Button btnSubmit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_refer, container, false);

        activity = getActivity();
        this.inflater = inflater;

        // initComponents must run first, because initListeners attaches to btnSubmit, which is
        // assigned there.
        initComponents(view);
        initListeners();

        return view;
    }

    private void initComponents(View view) {
        // The dialog is not cancellable, so the user cannot dismiss it by back press; it is handed
        // to executeHttp with the request.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        base = new AppBase(activity, view);

        ivMenu = (ImageView) view.findViewById(R.id.iv_home_menu);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu toggle only acts when the host is HomeActivity; under any other host
                // the tap does nothing.
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).updateMenu();
                }
            }
        });

        etName = base.getEditText(R.id.et_refer_name);
        etEmail = base.getEditText(R.id.et_refer_email);
        btnSubmit = base.getButton(R.id.btn_refer_submit);

        // Touching the root view hides the soft keyboard; returning false leaves the touch
        // unconsumed so normal handling continues.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }

    private void initListeners() {
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // The user's credentials come from SPUser under the keys "email" and
                        // "o_pass", which the sign-up flow writes after registering.
                        jsonObject.put("email", SPUser.getString(activity, "email"));
                        jsonObject.put("password", SPUser.getString(activity, "o_pass"));

                        jsonObject.put("friendFullName", etName.getText().toString());
                        jsonObject.put("friendEmail", etEmail.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    CustomHttpClient client = new CustomHttpClient(activity);
                    // No failure callback is passed; only the success path reacts, and it switches
                    // to DASHBOARD when hosted by HomeActivity.
                    client.executeHttp("https://www.service.example/mobileapp/apis/professional/account/ReferFriend", jsonObject.toString(), progressDialog, new CustomHttpClient.OnSuccess() {
                        @Override
                        public void onSucess(String result) {
                            if (activity instanceof HomeActivity) {
                                ((HomeActivity) activity).changeFragment(VFragment.DASHBOARD, null);
                            }
                        }
                    }, null, CustomHttpClient.Method.POST);
                }
            }
        });
    }

    /**
     * Checks run in order and only the first failure is shown. For example, with both fields
     * empty, only the name message appears. The email format goes through EmailValidator only once
     * the field is non-empty.
     */
    private boolean isValid() {
        boolean valid = false;
        if (etName.getText().toString().length() == 0) {
            Message.show(activity, "Please enter Friend name.");
        } else if (etEmail.getText().toString().length() == 0) {
            Message.show(activity, "Please enter Friend email.");
        } else if (!EmailValidator.isValid(etEmail.getText().toString())) {
            Message.show(activity, "Please enter valid email.");
        } else {
            valid = true;
        }
        return valid;
    }
}
