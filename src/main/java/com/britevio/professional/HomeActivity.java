/*
 * Shows the professional's home screen, swaps the content fragments chosen from the sliding menu,
 * re-authenticates with the server every time the screen resumes, and asks for camera and
 * microphone access at startup. `onCreate` wires the menu, shows the dashboard, then starts the
 * permission flow. `auth` copies the returned profile and payment fields into `SPUser` and
 * `SPUserPayment`. When the server reports a pending call, `auth` opens `IncommingCallActivity`,
 * using that activity's static instance and the stored "last_call" time to avoid opening it twice.
 * A failed authentication wipes both stores and returns to `InitialActivity`.
 */
package com.britevio.professional;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.britevio.professional.fragment.ActivationCodeFragment;
import com.britevio.professional.fragment.CallHistoryFragment;
import com.britevio.professional.fragment.ChangePasswordFragment;
import com.britevio.professional.fragment.DashboardFragment;
import com.britevio.professional.fragment.PaymentFragment;
import com.britevio.professional.fragment.ProfileFragment;
import com.britevio.professional.fragment.ReferFragment;
import com.britevio.professional.fragment.VFragment;
import com.britevio.professional.slidemenu.MenuSlider;
import com.britevio.professional.slidemenu.SlidingMenu;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.SPUserPayment;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    /**
     * The order matters: index 0 (camera) is also the key of the "already asked" flag in
     * `permissionStatus`, and `onRequestPermissionsResult` checks only the first result.
     */
    String[] permissionsRequired = new String[]{Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO};
    private SharedPreferences permissionStatus;
    /**
     * Set only when the app's system settings page is opened, so that `onPostResume` re-checks the
     * permissions only after such a trip.
     */
    private boolean sentToSettings =false;
    /**
     * The two request codes let `onRequestPermissionsResult` and `onActivityResult` pick out the
     * callbacks that belong to this permission flow.
     */
    private static final int PERMISSION_CALLBACK_CONSTANT = 1010;
    private static final int REQUEST_PERMISSION_SETTING = 1020;
    private Fragment fragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private SlidingMenu menu;
    public MenuSlider menuSlider;
    /**
     * The screen now shown; `changeFragment` compares against it so that picking the same menu
     * entry twice does not rebuild the fragment.
     */
    private VFragment currentFragment;
    /**
     * True for 3000 ms after the first BACK press; a second press inside that window exits.
     */
    private boolean doubleBackToExitPressedOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Must run before `changeFragment`, which relies on `fragmentManager` and `menuSlider` set
        // up here.
        initComponent();
        changeFragment(VFragment.DASHBOARD, null);
        permissions();
    }

    private void initComponent() {
        fragmentManager = getFragmentManager();
        menuSlider = new MenuSlider(this, this, menu);
        menu = menuSlider.slidemenu(this);
    }

    public void changeFragment(VFragment vFragment, Object values) {
        // A new fragment is built only when the target differs from the current one, or when
        // `values` is `Boolean.TRUE`, which forces a reload. Example: showing PROFILE and calling
        // `(PROFILE, null)` does nothing, while `(PROFILE, true)` rebuilds it.
        if (currentFragment != vFragment || (values instanceof Boolean) && (Boolean) values) {
            switch (vFragment) {
                case DASHBOARD:
                    currentFragment = VFragment.DASHBOARD;
                    fragment = new DashboardFragment();
                    break;
                case PROFILE:
                    currentFragment = VFragment.PROFILE;
                    fragment = new ProfileFragment();
                    break;
                case CHANGE_PASSWORD:
                    currentFragment = VFragment.CHANGE_PASSWORD;
                    fragment = new ChangePasswordFragment();
                    break;
                case PAYMENT:
                    currentFragment = VFragment.PAYMENT;
                    fragment = new PaymentFragment();
                    break;
                case CALL_HISTORY:
                    currentFragment = VFragment.CALL_HISTORY;
                    fragment = new CallHistoryFragment();
                    break;
                case REFER:
                    currentFragment = VFragment.REFER;
                    fragment = new ReferFragment();
                    break;
                case ACTIVATION_CODE:
                    currentFragment = VFragment.ACTIVATION_CODE;
                    fragment = new ActivationCodeFragment();
                    break;
                default:
                    currentFragment = VFragment.DASHBOARD;
                    fragment = new DashboardFragment();
                    break;
            }
            // Highlights the matching menu entry before the swap, so the menu agrees with the
            // fragment about to appear.
            menuSlider.updateSelection(currentFragment);
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out);
            // Replaces whatever is in the content area, and tags the fragment with the enum
            // constant's name (for example "PAYMENT") so it can be found by tag later.
            transaction.replace(R.id.fl_home_fragment_area, fragment, currentFragment.toString());
            transaction.commit();
            // Hides the keyboard left open by the previous screen. It is skipped when nothing has
            // focus, because there is no window token to pass.
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // First press: set the flag, show the toast and schedule `BackPraced` to clear the flag
        // after 3000 ms. A second press in that time reaches `super` and leaves the screen; after
        // that it counts as a first press again.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_LONG).show();
            new Handler().postDelayed(new BackPraced(), 3000);
        }
    }

    /**
     * Clears the double-back flag; posted with a delay by `onBackPressed`.
     */
    class BackPraced implements Runnable {
        @Override
        public void run() {
            doubleBackToExitPressedOnce = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps (down and up) are ignored. Any other touch action, such as a move, hides the soft
        // keyboard. Returning false leaves the event unconsumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                break;
        }
        return false;
    }

    /**
     * Called from outside this class to open or close the sliding menu, hiding the keyboard at the
     * same time so it does not cover the menu.
     */
    public void updateMenu() {
        menu.toggle();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after `onCreate`, so stored profile data
        // is refreshed and pending calls are picked up each time the screen returns.
        auth();
    }

    /**
     * Posts the stored email, the stored "o_pass" value, the Firebase token and the device type to
     * the authenticate endpoint. No progress dialog is passed, so the request runs without
     * blocking the UI.
     */
    void auth() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", SPUser.getString(HomeActivity.this, "email"));
            jsonObject.put("password", SPUser.getString(HomeActivity.this, "o_pass"));
            jsonObject.put("token", FirebaseInstanceId.getInstance().getToken());
            jsonObject.put("deviceType", "ANDROID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new CustomHttpClient(this).executeHttp("https://www.service.example/mobileapp/apis/professional/account/authenticate", jsonObject.toString(), null,
                new CustomHttpClient.OnSuccess() {
                    @Override
                    public void onSucess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject customer = jsonObject.optJSONObject("Professional");
                            // Every field of "Professional" is written to `SPUser` under its own
                            // key, so server-side field names become the preference keys read
                            // elsewhere.
                            Iterator<String> iterator = customer.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                SPUser.setString(HomeActivity.this, key, customer.optString(key));
                            }
                            // The category array is kept whole, as JSON text, under "prof_cat".
                            SPUser.setString(HomeActivity.this, "prof_cat", jsonObject.optJSONArray("ProfessionalCategory").toString());
                            // A missing "PaymentDetails" becomes an empty object, so nothing is
                            // written and older payment values stay.
                            JSONObject paymentDetails = jsonObject.optJSONObject("PaymentDetails") != null ? jsonObject.optJSONObject("PaymentDetails") : new JSONObject();
                            Iterator<String> paymentKeys = paymentDetails.keys();
                            while (paymentKeys.hasNext()) {
                                String key = paymentKeys.next();
                                SPUserPayment.setString(HomeActivity.this, key, paymentDetails.optString(key));
                            }
                           // Check if Call
                            JSONObject jObj = jsonObject.optJSONObject("NotificationData");
                            // The string comparison also skips a notification object whose text
                            // form is literally "null".
                            if (jObj != null && !jObj.toString().equalsIgnoreCase("null")) {
                                JSONObject j = new JSONObject(jObj.optString("payload"));
                                // Opens the call screen only if none exists (its static `activity`
                                // is null) and the last one opened more than 60,000 ms ago.
                                // Example: "last_call" set 30 s ago gives 30,000 ≤ 60,000, so no
                                // second ring screen.
                                if(IncommingCallActivity.activity==null && (System.currentTimeMillis()-SPUser.getLongValue(HomeActivity.this, "last_call"))>1000*60){
                                    startActivity(new Intent(HomeActivity.this, IncommingCallActivity.class)
                                            .putExtra("THREADID", j.optString("THREADID"))
                                            .putExtra("CATEGORYCODE", j.optString("CATEGORYCODE"))
                                            .putExtra("CALLSESSIONID", j.optString("CALLSESSIONID"))
                                            .putExtra("PROCOUNTER", j.optString("PROCOUNTER"))
                                            .putExtra("TIME", jObj.optInt("elapseTime"))
                                            .putExtra("ACTION", j.optString("ACTION"))
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    );
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new CustomHttpClient.OnFailure() {
            @Override
            public void onFailure(String result) {
                // A failed authentication logs the user out: both stores are cleared and the user
                // is sent back to the start screen. This screen finishes so BACK cannot return to
                // it.
                SPUser.clear(HomeActivity.this);
                SPUserPayment.clear(HomeActivity.this);
                startActivity(new Intent(HomeActivity.this, InitialActivity.class));
                finish();
            }
        }, CustomHttpClient.Method.POST);
    }

    private void permissions() {

        // Private store that remembers whether the permissions were requested before; that is what
        // tells a first request apart from a permanent refusal.
        permissionStatus = getSharedPreferences("permissionStatus",MODE_PRIVATE);

          if (ActivityCompat.checkSelfPermission(HomeActivity.this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(HomeActivity.this, permissionsRequired[1]) == PackageManager.PERMISSION_GRANTED) {
              proceedAfterPermission();
        } else {

            // If the system wants a rationale for either permission, the user denied before
            // without blocking further prompts, so the app simply asks again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, permissionsRequired[0]) || ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, permissionsRequired[1])) {
                ActivityCompat.requestPermissions(HomeActivity.this, permissionsRequired,PERMISSION_CALLBACK_CONSTANT);
            } else if (permissionStatus.getBoolean(permissionsRequired[0],false)) {
                sentToSettings = true;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                Toast.makeText(getBaseContext(),"Go to Permissions to Grant  Camera and Microphone",Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(HomeActivity.this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
            }

            // The flag is written after every branch, so any later denial without a rationale
            // takes the settings path.
            SharedPreferences.Editor editor = permissionStatus.edit();
            editor.putBoolean(permissionsRequired[0], true);
            editor.commit();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,  permissions,  grantResults);
        if (requestCode == PERMISSION_CALLBACK_CONSTANT){
            // Only the camera result decides success; the microphone result in index 1 is not
            // examined.
            if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
              proceedAfterPermission();

            } else {
                // While the system still offers a rationale, the same permissions are requested
                // again at once; otherwise the user only sees a toast.
                if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, permissions[0])) {
                    ActivityCompat.requestPermissions(HomeActivity.this, permissions,PERMISSION_CALLBACK_CONSTANT);
                }
                else{
                    Toast.makeText(getBaseContext(),"Unable to get Permission",Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the settings page the permissions are checked again, because the result
        // code says nothing about what the user changed there.
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                //Got Permission
                proceedAfterPermission();
            }
        }
    }

    private void proceedAfterPermission() {

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Also covers the return from settings, but only after a trip that `permissions` started.
        if (sentToSettings) {
            if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                //Got Permission
                proceedAfterPermission();
            }
        }
    }
}
