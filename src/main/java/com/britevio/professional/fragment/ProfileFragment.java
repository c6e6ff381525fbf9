/*
 * Shows the signed-in professional's stored profile in editable fields, refreshes it from the
 * server, and sends edits back. On creation it loads the state and skill catalogues from bundled
 * JSON assets and fills the form from SPUser. It then re-authenticates with the stored email and
 * password, so the server's copy overwrites SPUser and the form is filled again. Saving goes
 * through isValid, posts an update, stores the new email, re-authenticates to refresh SPUser and
 * SPUserPayment, and then switches HomeActivity to the dashboard. Any failed authentication clears
 * both stores and returns to InitialActivity. The state and skill pickers write into etState's tag
 * and alSelectedSkills, which the save path reads.
 */
package com.britevio.professional.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.britevio.professional.HomeActivity;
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

public class ProfileFragment extends Fragment {

    /**
     * Host activity captured in onCreateView; every dialog, preference read or write and
     * navigation below goes through it.
     */
    private Activity activity;
    private LayoutInflater inflater;

    private AppBase base;
    /**
     * Non-cancelable loading dialog handed to the save request and its follow-up authentication.
     */
    private ProgressDialog progressDialog;

    private ImageView ivMenu;
    private TextView tvHeading;
    private EditText etFristName, etLastName, etEmail, etMobile, etAddress, etCity, etState, etZipCode, etSkills;
    private Button btnSignUp, btnActive;

    /**
     * State catalogue parsed from states.json; each entry supplies the display name shown in
     * etState and the abbreviation that is stored and sent.
     */
    private ArrayList<StatePojo> alState;
    /**
     * Skill catalogue parsed from category.json; its order decides the order of names in the
     * skills field, not the order the user picked them.
     */
    private ArrayList<Skills> alSkills;
    /**
     * Category codes currently chosen. Several places assign a new list instead of clearing this
     * one, so anything still holding the old object, such as an earlier SkillAdapter, keeps the
     * old contents.
     */
    private ArrayList<String> alSelectedSkills;

    /**
     * Mobile number with dashes and brackets stripped, set by isValid and then read by the save
     * handler, so isValid must run before the request body is built.
     */
    private String mobile;
    /**
     * Short standard-time zone name; "GMT+05:30" or "IST" switches mobile formatting to the +91
     * layout, and anything else uses +1.
     */
    private String tz;
    /**
     * Skills text as last filled from SPUser; isValid compares the field against it to detect a
     * change in skills.
     */
    private String userSkills = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        activity = getActivity();
        this.inflater = inflater;

        // initComponents must run before initListeners because the listeners attach to views it
        // looks up, including btnActive and etMobile.
        initComponents(view);
        initListeners();

        return view;
    }

    private void initComponents(View view) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);

        // AppBase wraps the root view, and the getEditText, getButton and getBoldTextView lookups
        // below go through it.
        base = new AppBase(activity, view);

        ivMenu = (ImageView) view.findViewById(R.id.iv_home_menu);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu toggling works only when hosted by HomeActivity; in any other host the tap
                // does nothing.
                if (activity instanceof HomeActivity)
                    ((HomeActivity) activity).updateMenu();
            }
        });

        tvHeading = base.getBoldTextView(R.id.tv_profile_create_account);

        etFristName = base.getEditText(R.id.et_profile_first_name);
        etLastName = base.getEditText(R.id.et_profile_last_name);
        etEmail = base.getEditText(R.id.et_profile_email);
        etMobile = base.getEditText(R.id.et_profile_mobile);
        etAddress = base.getEditText(R.id.et_profile_address);
        etCity = base.getEditText(R.id.et_profile_city);
        etState = base.getEditText(R.id.et_profile_state);
        etZipCode = base.getEditText(R.id.et_profile_zip_code);
        etSkills = base.getEditText(R.id.et_profile_skills);

        btnSignUp = base.getButton(R.id.btn_profile_profile);

        // Passing false asks for the standard-time name, so the value does not shift with daylight
        // saving.
        tz = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);

        alSelectedSkills = new ArrayList<>();

        // If either asset fails to load or parse, the exception is only printed and that list
        // stays null.
        try {
            Gson gson = new Gson();
            String jsonFileString = ReadJson.loadJSONFromAsset(activity, "states.json");
            alState = gson.fromJson(jsonFileString, new TypeToken<List<StatePojo>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Gson gson = new Gson();
            String jsonFileString = ReadJson.loadJSONFromAsset(activity, "category.json");
            alSkills = gson.fromJson(jsonFileString, new TypeToken<List<Skills>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must follow the two catalogue blocks above, since it walks both alState and alSkills.
        setDataOnView();

        btnActive = base.getButton(R.id.btn_profile_activate_now);
        // The activate button shows only when the stored isActivated value is "P", compared
        // without regard to case.
        if (SPUser.getString(activity, "isActivated").equalsIgnoreCase("P"))
            btnActive.setVisibility(View.VISIBLE);
        else
            btnActive.setVisibility(View.GONE);

        // Refreshes from the server while the form already shows the stored values written by
        // setDataOnView above.
        getUpdatedData();

        ScrollView sv_profile_parent = (ScrollView) view.findViewById(R.id.sv_profile_parent);
        // Any touch on the scroll view hides the soft keyboard; returning false lets the scroll
        // view still handle the touch and scroll.
        sv_profile_parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * Sends the stored email and password, the device's Firebase token and the device type to the
     * authenticate endpoint, then mirrors the reply into local storage and refills the form.
     */
    private void getUpdatedData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", SPUser.getString(activity, "email"));
            jsonObject.put("password", SPUser.getString(activity, "o_pass"));
            jsonObject.put("token", FirebaseInstanceId.getInstance().getToken());
            jsonObject.put("deviceType", "ANDROID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new CustomHttpClient(activity).executeHttp("https://www.service.example/mobileapp/apis/professional/account/authenticate", jsonObject.toString(), null, new CustomHttpClient.OnSuccess() {
            @Override
            public void onSucess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // Every key of the Professional object is copied into SPUser as a string, so
                    // any field the server returns becomes readable by key; optString turns
                    // numbers and booleans into text.
                    JSONObject customer = jsonObject.optJSONObject("Professional");
                    Iterator<String> customerKeys = customer.keys();
                    while (customerKeys.hasNext()) {
                        String key = customerKeys.next();
                        SPUser.setString(activity, key, customer.optString(key));
                    }

                    // The category array is kept as JSON text under prof_cat; setDataOnView parses
                    // it back into alSelectedSkills.
                    SPUser.setString(activity, "prof_cat", jsonObject.optJSONArray("ProfessionalCategory").toString());

                    // A missing PaymentDetails object is treated as an empty one, so the loop
                    // copies nothing rather than stopping the handler.
                    JSONObject paymentDetails = jsonObject.optJSONObject("PaymentDetails") != null ? jsonObject.optJSONObject("PaymentDetails") : new JSONObject();
                    Iterator<String> paymentDetailsKeys = paymentDetails.keys();
                    while (paymentDetailsKeys.hasNext()) {
                        String key = paymentDetailsKeys.next();
                        SPUserPayment.setString(activity, key, paymentDetails.optString(key));
                    }

                    // Refills the form from the values just written, including the parsed skills
                    // and state.
                    setDataOnView();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new CustomHttpClient.OnFailure() {
            @Override
            public void onFailure(String result) {
                // An authentication failure logs the user out: both stores are wiped before
                // returning to InitialActivity, and finish removes the host activity.
                SPUser.clear(activity);
                SPUserPayment.clear(activity);
                startActivity(new Intent(activity, InitialActivity.class));
                activity.finish();
            }
        }, CustomHttpClient.Method.POST);
    }

    /**
     * Fills every field from SPUser. It runs once at start and again after each refresh; once
     * initListeners has attached the watcher, setting etMobile also reformats the number through
     * textChanged.
     */
    private void setDataOnView() {
        etFristName.setText(SPUser.getString(activity, "firstName"));
        etLastName.setText(SPUser.getString(activity, "lastName"));
        etAddress.setText(SPUser.getString(activity, "address"));
        etCity.setText(SPUser.getString(activity, "city"));
        etEmail.setText(SPUser.getString(activity, "email"));
        etMobile.setText(SPUser.getString(activity, "mobileNumber"));
        etZipCode.setText(SPUser.getString(activity, "zipcode"));

        try {
            // prof_cat holds a JSON array of category codes; if it does not parse as an array, the
            // exception is printed and the previous alSelectedSkills is kept.
            JSONArray jsonSkill = new JSONArray(SPUser.getString(activity, "prof_cat"));
            alSelectedSkills = new ArrayList<>();
            for (int i = 0; i < jsonSkill.length(); i++) {
                alSelectedSkills.add(jsonSkill.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // There is no break, so if several states share the stored abbreviation the last one wins;
        // if none matches, etState keeps its earlier text and tag. The tag carries the StatePojo
        // that isValid and the save handler read.
        for (int i = 0; i < alState.size(); i++) {
            if (alState.get(i).getAbbreviation().equals(SPUser.getString(activity, "state"))) {
                etState.setText(alState.get(i).getName());
                etState.setTag(alState.get(i));
            }
        }

        // Names are collected in catalogue order and joined by " , ", and selected codes absent
        // from the catalogue are dropped. For example, a catalogue A Plumbing, B Painting, C
        // Roofing with selected codes [C, A] gives "Plumbing , Roofing".
        if (alSelectedSkills.size() == 0) {
            etSkills.setText("");
            alSelectedSkills = new ArrayList<>();
        } else {
            String skill = "";
            boolean canAdd = false;
            for (int i = 0; i < alSkills.size(); i++) {
                if (alSelectedSkills.contains(alSkills.get(i).getCategoryCode())) {
                    // canAdd is false only until the first match, so the separator never appears
                    // before the first name.
                    skill += (canAdd ? " , " : "");
                    skill += alSkills.get(i).getCategoryName();
                    canAdd = true;
                }
            }
            etSkills.setText(skill);
        }

        // Taken after filling, so isValid sees no change in skills until the user picks a
        // different set.
        userSkills = etSkills.getText().toString();
    }

    private void initListeners() {
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValid also sets mobile, which is read below. A false result, either invalid or
                // unchanged input, sends nothing.
                if (isValid()) {
                    JSONObject j = new JSONObject();
                    try {
                        j.put("lastName", etLastName.getText().toString());
                        j.put("firstName", etFristName.getText().toString());
                        j.put("email", etEmail.getText().toString());
                        j.put("password", SPUser.getString(activity, "o_pass"));
                        j.put("address", etAddress.getText());
                        j.put("city", etCity.getText());
                        j.put("zipcode", etZipCode.getText());
                        j.put("mobileNumber", mobile);
                        // Relies on etState carrying a StatePojo tag, set either by setDataOnView
                        // or by selectState.
                        j.put("state", ((StatePojo) etState.getTag()).getAbbreviation());

                        // Each selected code is wrapped as an object; for example, [A, C] becomes
                        // [{"categoryCode":"A"},{"categoryCode":"C"}].
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < alSelectedSkills.size(); i++) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("categoryCode", alSelectedSkills.get(i));
                            jsonArray.put(jsonObject);
                        }
                        j.put("professionalCategories", jsonArray);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The calls are nested, so re-authentication starts only after the update
                    // request succeeds.
                    new CustomHttpClient(activity).executeHttp("https://www.service.example/mobileapp/apis/professional/account/UpdateProfile", j.toString(), progressDialog, new CustomHttpClient.OnSuccess() {
                        @Override
                        public void onSucess(String result) {
                            try {
                                // The new email is stored before re-authenticating because the
                                // authenticate body reads email from SPUser; otherwise a changed
                                // email would be sent as the old one.
                                SPUser.setString(activity, "email", etEmail.getText().toString());

                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("email", SPUser.getString(activity, "email"));
                                    jsonObject.put("password", SPUser.getString(activity, "o_pass"));
                                    jsonObject.put("token", FirebaseInstanceId.getInstance().getToken());
                                    jsonObject.put("deviceType", "ANDROID");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Same mirroring as getUpdatedData's success path, but it ends by
                                // opening the dashboard instead of refilling the form.
                                new CustomHttpClient(activity).executeHttp("https://www.service.example/mobileapp/apis/professional/account/authenticate", jsonObject.toString(), progressDialog, new CustomHttpClient.OnSuccess() {
                                    @Override
                                    public void onSucess(String result) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);

                                            JSONObject customer = jsonObject.optJSONObject("Professional");
                                            Iterator<String> customerKeys = customer.keys();
                                            while (customerKeys.hasNext()) {
                                                String key = customerKeys.next();
                                                SPUser.setString(activity, key, customer.optString(key));
                                            }

                                            SPUser.setString(activity, "prof_cat", jsonObject.optJSONArray("ProfessionalCategory").toString());

                                            JSONObject paymentDetails = jsonObject.optJSONObject("PaymentDetails") != null ? jsonObject.optJSONObject("PaymentDetails") : new JSONObject();
                                            Iterator<String> paymentDetailsKeys = paymentDetails.keys();
                                            while (paymentDetailsKeys.hasNext()) {
                                                String key = paymentDetailsKeys.next();
                                                SPUserPayment.setString(activity, key, paymentDetails.optString(key));
                                            }

                                            // Navigates only when hosted by HomeActivity;
                                            // otherwise the refreshed data is stored and the
                                            // screen stays.
                                            if (activity instanceof HomeActivity)
                                                ((HomeActivity) activity).changeFragment(VFragment.DASHBOARD, null);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new CustomHttpClient.OnFailure() {
                                    @Override
                                    public void onFailure(String result) {
                                        // Same logout path as getUpdatedData: clear both stores,
                                        // open InitialActivity, finish the host.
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
        // Tapping the state or skills field opens its picker dialog, which then writes the field's
        // text.
        etState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectState();
            }
        });
        etSkills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSkills();
            }
        });

        // Every edit of the mobile field is passed through textChanged for reformatting.
        etMobile.addTextChangedListener(textWatcher);

        btnActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activation screen is reached only through HomeActivity.
                if (activity instanceof HomeActivity)
                    ((HomeActivity) activity).changeFragment(VFragment.ACTIVATION_CODE, null);
            }
        });
    }

    /**
     * Builds a non-cancelable dialog, so Done is the only way to close it; the list shows alSkills
     * alongside the current selection.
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

        // The adapter receives the alSelectedSkills object current at this moment. Done reads the
        // field, so it sees the adapter's changes only while the field still refers to that same
        // object.
        final SkillAdapter adapter = new SkillAdapter(activity, alSkills, alSelectedSkills);
        listview.setAdapter(adapter);

        listview.setScrollingCacheEnabled(false);

        myDialog.setNegativeButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    // An empty selection shows a toast and clears the field; otherwise the names
                    // are joined in catalogue order as in setDataOnView.
                    if (alSelectedSkills.size() == 0) {
                        Toast.makeText(activity, "Please Select Skill(s)", Toast.LENGTH_LONG).show();
                        etSkills.setText("");
                        alSelectedSkills = new ArrayList<>();
                    } else {
                        String skill = "";
                        boolean canAdd = false;
                        for (int i = 0; i < alSkills.size(); i++) {
                            if (alSelectedSkills.contains(alSkills.get(i).getCategoryCode())) {
                                skill += (canAdd ? " , " : "");
                                skill += alSkills.get(i).getCategoryName();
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
     * Only onTextChanged acts. The watcher is a field so that textChanged can detach and reattach
     * this exact instance.
     */
    TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            textChanged(s.toString());
        }

        public void afterTextChanged(Editable s) {
        }
    };

    // Formats the mobile number as +91(XXX)XXX-XXXX in Indian time zones, otherwise as +1(XXX)XXX-XXXX
    void textChanged(String text) {
        // Rebuilds the whole field from its digits on each change, rather than patching the spot
        // that was edited.
        int i = 0;
        if (tz.equalsIgnoreCase("GMT+05:30") || tz.equalsIgnoreCase("IST")) {
            // Removes the country code and punctuation so only the typed characters remain;
            // replace removes every occurrence of "+91", not just a leading one.
            String s = text.replace("+91", "");
            s = s.replaceAll("-", "");
            s = s.replace("(", "");
            s = s.replace(")", "");

            String formate = "";

            if (s.length() > 0) {
                // Position i emits its character, with "+91(" before the first, ")" before the
                // fourth and "-" before the seventh; positions past 9 fall to default, so input is
                // capped at ten characters. For example, "9876543210" becomes "+91(987)654-3210".
                for (i = 0; i < s.length(); i++) {

                    switch (i) {
                        case 0:
                            formate += "+91(" + s.charAt(0);
                            break;
                        case 1:
                            formate += s.charAt(1);
                            break;
                        case 2:
                            formate += s.charAt(2);
                            break;
                        case 3:
                            formate += ")" + s.charAt(3);
                            break;
                        case 4:
                            formate += s.charAt(4);
                            break;
                        case 5:
                            formate += s.charAt(5);
                            break;
                        case 6:
                            formate += "-" + s.charAt(6);
                            break;
                        case 7:
                            formate += s.charAt(7);
                            break;
                        case 8:
                            formate += s.charAt(8);
                            break;
                        case 9:
                            formate += s.charAt(9);
                            break;
                        default:
                            break;
                    }
                }

                // The watcher is detached around setText because setText fires onTextChanged
                // again; without this, textChanged would run on its own output.
                etMobile.removeTextChangedListener(textWatcher);
                if (formate.equals("+91(") || formate.equals("+91"))
                    etMobile.setText("");
                else
                    etMobile.setText(formate);
                // Puts the cursor at the end of the rebuilt text.
                etMobile.setSelection(formate.length());
                etMobile.addTextChangedListener(textWatcher);
            } else {
                // Empty input clears the field, again with the watcher detached so the clear does
                // not re-enter textChanged.
                etMobile.removeTextChangedListener(textWatcher);
                etMobile.setText("");
                etMobile.addTextChangedListener(textWatcher);
            }
        } else {
            // Same layout with a +1 prefix; typing "5551234567" builds "+1(555)123-4567", and an
            // eleventh digit is dropped.
            String s = text.replace("+1", "");
            s = s.replaceAll("-", "");
            s = s.replace("(", "");
            s = s.replace(")", "");

            String formate = "";

            if (s.length() > 0) {
                for (i = 0; i < s.length(); i++) {

                    switch (i) {
                        case 0:
                            formate += "+1(" + s.charAt(0);
                            break;
                        case 1:
                            formate += s.charAt(1);
                            break;
                        case 2:
                            formate += s.charAt(2);
                            break;
                        case 3:
                            formate += ")" + s.charAt(3);
                            break;
                        case 4:
                            formate += s.charAt(4);
                            break;
                        case 5:
                            formate += s.charAt(5);
                            break;
                        case 6:
                            formate += "-" + s.charAt(6);
                            break;
                        case 7:
                            formate += s.charAt(7);
                            break;
                        case 8:
                            formate += s.charAt(8);
                            break;
                        case 9:
                            formate += s.charAt(9);
                            break;
                        default:
                            break;
                    }
                }

                etMobile.removeTextChangedListener(textWatcher);
                if (formate.equals("+1(") || formate.equals("+1"))
                    etMobile.setText("");
                else
                    etMobile.setText(formate);
                etMobile.setSelection(formate.length());
                etMobile.addTextChangedListener(textWatcher);
            } else {
                etMobile.removeTextChangedListener(textWatcher);
                etMobile.setText("");
                etMobile.addTextChangedListener(textWatcher);
            }
        }
    }

    /**
     * Opens an untitled custom dialog listing alState; tapping a row sets both the visible name
     * and the StatePojo tag, then closes the dialog.
     */
    private void selectState() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);

        ((TextView) dialog.findViewById(R.id.tv_custom_dialog_heading)).setText("Select State");

        LinearLayout llView = (LinearLayout) dialog.findViewById(R.id.ll_custom_dialog_view);

        ListView listview = new ListView(activity);
        listview.setScrollingCacheEnabled(false);

        llView.addView(listview);

        StateAdapter stateAdapter = new StateAdapter(activity, alState);
        listview.setAdapter(stateAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes alState directly because the same list was given to
                // StateAdapter.
                etState.setText(alState.get(position).getName());
                etState.setTag(alState.get(position));
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // Returns true only when all fields are valid and at least one of them differs from the stored profile
    private boolean isValid() {
        // Strips dashes and brackets but keeps the plus prefix, so "+1(555)123-4567" becomes
        // "+15551234567"; the save handler sends this value.
        mobile = etMobile.getText().toString();
        if (tz.equalsIgnoreCase("GMT+05:30") || tz.equalsIgnoreCase("IST"))
            mobile = mobile.replaceAll("-", "").replace("(", "").replace(")", "");
        else
            mobile = mobile.replaceAll("-", "").replace("(", "").replace(")", "");

        // Checks run in order, and only the first failing one shows a message.
        if (etFristName.getText().toString().length() == 0) {
            Message.show(activity, "Please enter First Name.");
        } else if (etLastName.getText().toString().length() == 0) {
            Message.show(activity, "Please enter Last Name.");
        } else if (etEmail.getText().toString().length() == 0) {
            Message.show(activity, "Please enter Email.");
        } else if (!EmailValidator.isValid(etEmail.getText().toString())) {
            Message.show(activity, "Please enter valid email.");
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
        } else {
            // Valid but unchanged input returns false with no message, so saving without edits
            // sends nothing. The mobile is compared in its stripped form, the state by the tag's
            // abbreviation, and skills by the displayed text against userSkills.
            return (!etFristName.getText().toString().equals(SPUser.getString(activity, "firstName")) || !etLastName.getText().toString().equals(SPUser.getString(activity, "lastName")) || !etEmail.getText().toString().equals(SPUser.getString(activity, "email"))
                    || !mobile.equals(SPUser.getString(activity, "mobileNumber"))
                    || !etAddress.getText().toString().equals(SPUser.getString(activity, "address"))
                    || !etCity.getText().toString().equals(SPUser.getString(activity, "city"))
                    || !etZipCode.getText().toString().equals(SPUser.getString(activity, "zipcode"))
                    || !((StatePojo) etState.getTag()).getAbbreviation().equals(SPUser.getString(activity, "state"))
                    || !etSkills.getText().toString().equals(userSkills));
        }
        return false;
    }
}
