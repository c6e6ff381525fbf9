/*
 * Collects a new professional's details, registers the account and then signs in straight away.
 * onCreateView inflates the layout; initComponents binds the fields and reads the device's short
 * time-zone name once, and initListeners wires the clicks. That time-zone name chooses between +91
 * and +1 phone formatting, both in the text watcher and in isValid. The state and skill pickers
 * reload their lists from asset JSON on each tap. They keep the chosen StatePojo in etState's tag
 * and the chosen category codes in alSelectedSkills, which the register request reads. A
 * successful registration stores the credentials, calls authenticate, copies the returned profile
 * and payment fields into SPUser and SPUserPayment, and moves to the payment screen.
 */
package com.britevio.professional.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.britevio.professional.InitialActivity;
import com.britevio.professional.Pojo.Skills;
import com.britevio.professional.Pojo.StatePojo;
import com.britevio.professional.R;
import com.britevio.professional.adapter.SkillAdapter;
import com.britevio.professional.adapter.StateAdapter;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.EmailValidator;
import com.britevio.professional.util.Message;
import com.britevio.professional.util.ReadJson;
import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.SPUserPayment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends Fragment implements View.OnTouchListener {

    private Activity activity;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private AppBase base;
    private TextView tvHeading, tvLogin, tvTerms;
    private EditText etFristName, etLastName, etEmail, etPassword, etMobile, etAddress, etCity, etState, etZipCode, etSkills;
    private CheckBox cbTerms;
    private Button btnSignUp;
    /**
     * Reparsed from category.json every time the skills field is tapped; selectSkills uses it both
     * for the adapter and for building the display text on Done.
     */
    private ArrayList<Skills> alSkills;
    /**
     * Replaced on every tap of the state field; the item click in selectState indexes into it by
     * list position.
     */
    private ArrayList<StatePojo> alState;
    /**
     * Holds category codes, not names. It outlives reloads of alSkills, so earlier choices stay
     * selected. Each code becomes one categoryCode entry in the register request.
     */
    private ArrayList<String> alSelectedSkills;
    /**
     * Only assigned in isValid, so the register request sends the value from the latest
     * validation. That value is the typed text with dashes and brackets removed but the country
     * prefix kept, for example "+15551234567".
     */
    private String mobile;
    /**
     * Short standard-time name of the default zone, read once in initComponents. "IST" or
     * "GMT+05:30" selects the +91 format; any other value selects the +1 format.
     */
    private String tz;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

        activity = getActivity();
        this.inflater = inflater;

        initComponents(view);
        initListeners();

        return view;
    }

    private void initComponents(View view) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        base = new AppBase(activity, view);

        tvHeading = base.getBoldTextView(R.id.tv_sign_up_create_account);
        etFristName = base.getEditText(R.id.et_sign_up_first_name);
        etLastName = base.getEditText(R.id.et_sign_up_last_name);
        etEmail = base.getEditText(R.id.et_sign_up_email);
        etPassword = base.getEditText(R.id.et_sign_up_password);
        etMobile = base.getEditText(R.id.et_sign_up_mobile);
        etAddress = base.getEditText(R.id.et_sign_up_address);
        etCity = base.getEditText(R.id.et_sign_up_city);
        etState = base.getEditText(R.id.et_sign_up_state);
        etZipCode = base.getEditText(R.id.et_sign_up_zip_code);
        etSkills = base.getEditText(R.id.et_sign_up_skills);
        cbTerms = base.getCheckBox(R.id.cb_sign_up_terms);
        btnSignUp = base.getButton(R.id.btn_sign_up_sign_up);
        tvLogin = base.getTextView(R.id.tv_sign_up_login);
        tvTerms = base.getTextView(R.id.tv_sign_up_terms);

        // getDisplayName(false, SHORT) asks for the non-daylight name, so the comparison does not
        // change with daylight saving.
        tz = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);

        // Created here so isValid, the skill adapter and the register loop never see null before
        // any skill is picked.
        alSelectedSkills = new ArrayList<>();
    }


    private void initListeners() {
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login link does not open a new screen; it goes back through
                // InitialActivity's back handling.
                if (activity instanceof InitialActivity) {
                    ((InitialActivity) activity).onBackPressed();
                }
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValid also refreshes the mobile field, so it must run before the request body
                // reads mobile.
                if (isValid()) {
                    JSONObject j = new JSONObject();
                    try {
                        j.put("password", etPassword.getText().toString());
                        j.put("lastName", etLastName.getText().toString());
                        j.put("firstName", etFristName.getText().toString());
                        j.put("email", etEmail.getText().toString());
                        // If no messaging token has been issued yet, getToken returns null, and
                        // org.json's put with a null value leaves the key out.
                        j.put("token", FirebaseInstanceId.getInstance().getToken());
                        j.put("deviceType","ANDROID");
                        // These fields are put as Editable objects; JSONObject writes them as
                        // their text when the body is serialised.
                        j.put("address", etAddress.getText());
                        j.put("city", etCity.getText());
                        j.put("zipcode", etZipCode.getText());
                        j.put("mobileNumber", mobile);

                        // The tag is set by selectState together with the visible text; isValid
                        // only checks that the text is non-empty.
                        j.put("state", ((StatePojo) etState.getTag()).getAbbreviation());

                        JSONArray jsonArray = new JSONArray();

                        // One object per selected code, in the order the codes sit in
                        // alSelectedSkills.
                        for (int i = 0; i < alSelectedSkills.size(); i++) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("categoryCode", alSelectedSkills.get(i));
                            jsonArray.put(jsonObject);
                        }
                        j.put("professionalCategories", jsonArray);

                    } catch (Exception e) {
                        // Any exception while building the body is only logged, and the request
                        // below still goes out with the fields added so far.
                        e.printStackTrace();
                    }

                    CustomHttpClient client = new CustomHttpClient(activity);
                    client.executeHttp("https://www.service.example/mobileapp/apis/professional/account/RegisterAccount", j.toString(), progressDialog, new CustomHttpClient.OnSuccess() {
                        @Override
                        public void onSucess(String result) {
                            try {
                                // The credentials are saved before signing in, so the authenticate
                                // body and later screens such as the referral form read them back
                                // from SPUser.
                                SPUser.setString(activity, "email", etEmail.getText().toString());
                                SPUser.setString(activity, "o_pass", etPassword.getText().toString());


                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("email", SPUser.getString(activity, "email"));
                                    jsonObject.put("password", SPUser.getString(activity, "o_pass"));
                                    jsonObject.put("token", FirebaseInstanceId.getInstance().getToken());
                                    jsonObject.put("deviceType", "ANDROID");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                CustomHttpClient client = new CustomHttpClient(activity);
                                // The sign-in call is nested inside the registration success
                                // callback, so it only runs after registration has succeeded. Both
                                // calls share the same progress dialog.
                                client.executeHttp("https://www.service.example/mobileapp/apis/professional/account/authenticate", jsonObject.toString(), progressDialog, new CustomHttpClient.OnSuccess() {
                                    @Override
                                    public void onSucess(String result) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);

                                            // Each field of the "Professional" object is stored as
                                            // a string under its own key. If that object is
                                            // absent, customer is null, keys() throws, and the
                                            // catch below logs it without navigating.
                                            JSONObject customer = jsonObject.optJSONObject("Professional");
                                            Iterator<String> iterator = customer.keys();
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                SPUser.setString(activity, key, customer.optString(key));
                                            }

                                            // The category array is kept as its JSON text under
                                            // "prof_cat"; if it is absent, toString on null throws
                                            // and lands in the same catch.
                                            SPUser.setString(activity, "prof_cat", jsonObject.optJSONArray("ProfessionalCategory").toString());

                                            // PaymentDetails is optional; an empty object is used
                                            // when it is missing, so the loop below runs zero
                                            // times.
                                            JSONObject paymentDetails = jsonObject.optJSONObject("PaymentDetails") != null ? jsonObject.optJSONObject("PaymentDetails") : new JSONObject();
                                            Iterator<String> paymentKeys = paymentDetails.keys();
                                            while (paymentKeys.hasNext()) {
                                                String key = paymentKeys.next();
                                                SPUserPayment.setString(activity, key, paymentDetails.optString(key));
                                            }

                                            // Navigation comes last, after every field is stored,
                                            // so the payment screen sees the complete data.
                                            if (activity instanceof InitialActivity) {
                                                ((InitialActivity) activity).changeFragment(VFragment.PAYMENT_INFROMATION, null);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new CustomHttpClient.OnFailure() {
                                    @Override
                                    public void onFailure(String result) {
                                        // On sign-in failure, both stores are wiped and
                                        // InitialActivity is started afresh while this one
                                        // finishes, so no partial session remains.
                                        SPUser.clear(activity);
                                        SPUserPayment.clear(activity);
                                        startActivity(new Intent(activity, InitialActivity.class));
                                        activity.finish();
                                    }
                                }, CustomHttpClient.Method.POST);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, null, CustomHttpClient.Method.POST);
                }
            }
        });

        etState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // states.json is parsed on every tap, so alState is set before selectState
                    // reads it; a parse or read error is only logged and no dialog opens.
                    alState = new Gson().fromJson(ReadJson.loadJSONFromAsset(activity, "states.json"), new TypeToken<List<StatePojo>>() {
                    }.getType());
                    selectState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        etSkills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    alSkills = new Gson().fromJson(ReadJson.loadJSONFromAsset(activity, "category.json"), new TypeToken<List<Skills>>() {
                    }.getType());
                    selectSkills();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The watcher rewrites the mobile field on every edit, so the text always has the
        // formatted shape that isValid expects.
        etMobile.addTextChangedListener(textWatcher);

        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms page opens in whatever app handles ACTION_VIEW for the address.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.service.example/professional/getTnM"));
                startActivity(i);
            }
        });
    }

    /**
     * Strips the country prefix, dashes and brackets from the current text, then rebuilds it digit
     * by digit into a bracketed area-code layout.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //This method is called to notify you that, within s,
            //the count characters beginning at start are about to be replaced by new text with length after.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Indian branch: the same layout as below, but with "+91(" as the lead.
            if (tz.equalsIgnoreCase("GMT+05:30") || tz.equalsIgnoreCase("IST")) {
                // The prefix is removed before the digits are counted, so its own digits are not
                // re-read as part of the number.
                String data = s.toString().replace("+91", "");
                String digits = data.replaceAll("-", "");
                digits = digits.replace("(", "");
                digits = digits.replace(")", "");
                String formatted = "";
                if (digits.length() > 0) {
                    for (int i = 0; i < digits.length(); i++) {
                        // Only positions 0 to 9 have cases, so any digit past the tenth is
                        // dropped; this caps the number at ten digits.
                        switch (i) {
                            case 0:
                                formatted = formatted + "+91(";
                                formatted = formatted + digits.charAt(0);
                                break;
                            case 1:
                                formatted = formatted + digits.charAt(1);
                                break;
                            case 2:
                                formatted = formatted + digits.charAt(2);
                                break;
                            case 3:
                                formatted = formatted + ")";
                                formatted = formatted + digits.charAt(3);
                                break;
                            case 4:
                                formatted = formatted + digits.charAt(4);
                                break;
                            case 5:
                                formatted = formatted + digits.charAt(5);
                                break;
                            case 6:
                                formatted = formatted + "-";
                                formatted = formatted + digits.charAt(6);
                                break;
                            case 7:
                                formatted = formatted + digits.charAt(7);
                                break;
                            case 8:
                                formatted = formatted + digits.charAt(8);
                                break;
                            case 9:
                                formatted = formatted + digits.charAt(9);
                                break;
                        }
                    }
                    // The listener is detached around setText; otherwise setText would call
                    // onTextChanged again and the watcher would re-enter itself.
                    etMobile.removeTextChangedListener(this);
                    if (formatted.equals("+91(") || formatted.equals("+91")) {
                        etMobile.setText("");
                    } else {
                        etMobile.setText(formatted);
                    }
                    // The whole text is replaced, so the cursor is moved to the end of the
                    // formatted value.
                    etMobile.setSelection(formatted.length());
                    etMobile.addTextChangedListener(this);
                } else {
                    etMobile.removeTextChangedListener(this);
                    etMobile.setText("");
                    etMobile.addTextChangedListener(this);
                }
            } else {
                // US-style branch. For example, typed "5551234567" becomes "+1(555)123-4567".
                // Positions 0 to 2 give "+1(555", position 3 adds ")1", positions 4 and 5 give
                // "+1(555)123", position 6 adds "-4", and positions 7 to 9 finish it.
                String data = s.toString().replace("+1", "");
                String digits = data.replaceAll("-", "");
                digits = digits.replace("(", "");
                digits = digits.replace(")", "");
                String formatted = "";
                if (digits.length() > 0) {
                    for (int i = 0; i < digits.length(); i++) {
                        switch (i) {
                            case 0:
                                formatted = formatted + "+1(";
                                formatted = formatted + digits.charAt(0);
                                break;
                            case 1:

                                formatted = formatted + digits.charAt(1);
                                break;
                            case 2:

                                formatted = formatted + digits.charAt(2);
                                break;
                            case 3:

                                formatted = formatted + ")";
                                formatted = formatted + digits.charAt(3);
                                break;
                            case 4:

                                formatted = formatted + digits.charAt(4);
                                break;
                            case 5:

                                formatted = formatted + digits.charAt(5);
                                break;
                            case 6:

                                formatted = formatted + "-";
                                formatted = formatted + digits.charAt(6);
                                break;
                            case 7:

                                formatted = formatted + digits.charAt(7);
                                break;
                            case 8:

                                formatted = formatted + digits.charAt(8);
                                break;
                            case 9:

                                formatted = formatted + digits.charAt(9);
                                break;
                        }
                    }
                    etMobile.removeTextChangedListener(this);
                    // A result that is only the prefix clears the field, so a lone country code is
                    // never left behind.
                    if (formatted.equals("+1(") || formatted.equals("+1")) {
                        etMobile.setText("");
                    } else {
                        etMobile.setText(formatted);
                    }
                    etMobile.setSelection(formatted.length());
                    etMobile.addTextChangedListener(this);
                } else {
                    etMobile.removeTextChangedListener(this);
                    etMobile.setText("");
                    etMobile.addTextChangedListener(this);
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            //This method is called to notify you that, somewhere within s, the text has been changed.


        }
    };

    /**
     * Shows SkillAdapter over alSkills inside a non-cancelable dialog, so Done is the only way
     * out. The shared alSelectedSkills list is handed to the adapter and read back when Done is
     * pressed.
     */
    private void selectSkills() {
        AlertDialog.Builder myDialog = new AlertDialog.Builder(activity);
        myDialog.setTitle("Select Skill(s)");
        myDialog.setCancelable(false);
        ListView listview = new ListView(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(listview);
        myDialog.setView(layout);
        SkillAdapter adapter = new SkillAdapter(activity, alSkills, alSelectedSkills);
        listview.setAdapter(adapter);
        listview.setScrollingCacheEnabled(false);
        myDialog.setNegativeButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    // If nothing is selected, the user sees a toast, the field is cleared and the
                    // selection starts over with a new list.
                    if (alSelectedSkills.size() == 0) {
                        Toast.makeText(activity, "Please Select Skill(s)", Toast.LENGTH_LONG).show();
                        etSkills.setText("");
                        alSelectedSkills = new ArrayList<>();
                    } else {

                        String skill = "";
                        boolean canAdd = false;
                        // Builds the display text in alSkills order, not selection order, and
                        // canAdd skips the separator before the first match. For example, with
                        // codes B then A selected and alSkills ordered A, B, the result is "nameA
                        // , nameB".
                        for (int i = 0; i < alSkills.size(); i++) {
                            if (alSelectedSkills.contains(alSkills.get(i).getCategoryCode())) {
                                skill = skill + (canAdd ? " , " : "") + alSkills.get(i).getCategoryName();
                                canAdd = true;
                            }
                        }

                        etSkills.setText(skill);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        myDialog.show();
    }

    /**
     * Shows the states in the custom dialog layout; picking a row fills etState and closes the
     * dialog.
     */
    private void selectState() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);

        TextView tvHeading = (TextView) dialog.findViewById(R.id.tv_custom_dialog_heading);
        tvHeading.setText("Select State");

        LinearLayout llView = (LinearLayout) dialog.findViewById(R.id.ll_custom_dialog_view);

        ListView listview = new ListView(activity);
        listview.setScrollingCacheEnabled(false);
        llView.addView(listview);

        StateAdapter stateAdapter = new StateAdapter(activity, alState);
        listview.setAdapter(stateAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Text and tag are set together, so the register request can read the StatePojo's
                // abbreviation from the tag.
                etState.setText(alState.get(position).getName());
                etState.setTag(alState.get(position));
                dialog.dismiss();
            }

        });

        dialog.show();
    }

    /**
     * Normalises mobile first, then checks the fields in screen order; the first failing check
     * shows its message and the result stays false.
     */
    private boolean isValid() {
        boolean valid = false;

        mobile = etMobile.getText().toString();

        // Both branches strip the same characters and keep the country prefix in mobile.
        if (tz.equalsIgnoreCase("GMT+05:30") || tz.equalsIgnoreCase("IST")) {
            mobile = mobile.replaceAll("-", "");
            mobile = mobile.replace("(", "");
            mobile = mobile.replace(")", "");
        } else {
            mobile = mobile.replaceAll("-", "");
            mobile = mobile.replace("(", "");
            mobile = mobile.replace(")", "");
        }

        if (etFristName.getText().toString().length() == 0) {
            Message.show(activity, "Please enter First Name.");
        } else if (etLastName.getText().toString().length() == 0) {
            Message.show(activity, "Please enter Last Name.");
        } else if (etEmail.getText().toString().length() == 0) {
            Message.show(activity, "Please enter Email.");
        } else if (!EmailValidator.isValid(etEmail.getText().toString())) {
            Message.show(activity, "Please enter valid email.");
        } else if (etPassword.getText().toString().length() == 0) {
            Message.show(activity, "Please enter Password.");
        } else if (etPassword.getText().toString().length() < 6) {
            Message.show(activity, "Please enter minimum six digit Password.");
        } else if (mobile.length() == 0) {
            Message.show(activity, "Please enter Mobile.");
        } else if (mobile.replace("+1", "").replace("+91", "").length() != 10) {
            Message.show(activity, "Please enter valid Mobile.");
        } else if (etAddress.getText().toString().length() == 0) {
            Message.show(activity, "Please enter Address.");
        } else if (etCity.getText().toString().length() == 0) {
            Message.show(activity, "Please enter City.");
        } else if (etState.getText().toString().length() == 0) {
            Message.show(activity, "Please pick State.");
        } else if (etZipCode.getText().toString().length() == 0) {
            Message.show(activity, "Please enter Zipcode.");
        } else if (etZipCode.getText().toString().length() < 5) {
            Message.show(activity, "Please enter valid Zipcode.");
        } else if (alSelectedSkills.size() == 0) {
            Message.show(activity, "Please select Skill(s).");
        } else if (!cbTerms.isChecked()) {
            Message.show(activity, "Please check Terms and Conditions.");
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputManager != null && activity.getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }

        return false;
    }
}
