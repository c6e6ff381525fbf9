/*
 * Walks the sign-up path of InitialActivity against the test backend: the form, the state and
 * skill pickers, the payment step and the activation step. signUp() fills every field and reaches
 * PaymentInformationFragment, and later tests go on from there, checking both SPUser and a fresh
 * authenticate answer. initial holds the activity from the latest signUpScreen() call, and shown()
 * reads the fragment in fl_initial_main after idling, so fragment changes started by a click are
 * visible.
 */
package com.britevio.professional;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.britevio.professional.Pojo.StatePojo;
import com.britevio.professional.fragment.ActivationCodeFragment;
import com.britevio.professional.fragment.PaymentInformationFragment;
import com.britevio.professional.fragment.SignUpFragment;
import com.britevio.professional.util.SPUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Scanner;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTest {

    private static final String EMAIL = "pat@example.com";
    private InitialActivity initial;

    /**
     * Launches InitialActivity, clicks the signup link of the login layout and checks the swap
     * before returning the new fragment's view.
     */
    private View signUpScreen() {
        initial = launch(InitialActivity.class, new Intent(context, InitialActivity.class));
        initial.findViewById(R.id.tv_login_signup).performClick();
        assertTrue(shown() instanceof SignUpFragment);
        return shown().getView();
    }

    private Fragment shown() {
        idle(0);
        return initial.getFragmentManager().findFragmentById(R.id.fl_initial_main);
    }

    private static EditText field(View screen, int id) {
        return (EditText) screen.findViewById(id);
    }

    /**
     * Appends one character at a time so a watcher on the field runs after each character, as it
     * would for typing; the mobile field filled this way comes back formatted.
     */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /**
     * Opens the state dialog, checks the list has one row per entry of assets/states.json, clicks
     * the row whose StatePojo name matches and checks the field shows that name; no match leaves
     * the field unchanged and the last assertion fails. The Scanner with delimiter \A reads the
     * whole asset as one token.
     */
    private void pickState(View screen, String name) throws Exception {
        screen.findViewById(R.id.et_sign_up_state).performClick();
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_custom_dialog_view)).getChildAt(0);
        JSONArray states = new JSONArray(new Scanner(context.getAssets().open("states.json"), "UTF-8").useDelimiter("\\A").next());
        assertEquals(states.length(), list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            if (((StatePojo) list.getItemAtPosition(i)).getName().equals(name)) {
                shadowOf(list).performItemClick(i);
            }
        }
        assertEquals(name, field(screen, R.id.et_sign_up_state).getText().toString());
    }

    /**
     * Picks a skill by its checkbox text. Rows are counted with getChildCount after idle(0), so
     * only rows the list has laid out are searched; the negative button confirms the choice.
     */
    private void pickSkill(View screen, String name) {
        screen.findViewById(R.id.et_sign_up_skills).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        idle(0);
        ListView list = (ListView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox row = (CheckBox) list.getChildAt(i).findViewById(R.id.cb_row_multiple_check);
            if (row.getText().toString().equals(name)) {
                row.performClick();
            }
        }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(name, field(screen, R.id.et_sign_up_skills).getText().toString());
    }

    /**
     * The sign-up click runs once inside assertOverHttps and again directly; the second one is
     * awaited until PaymentInformationFragment shows, and its view is returned.
     */
    private View signUp() throws Exception {
        View screen = signUpScreen();
        fillAllButSkillsAndTerms(screen);
        pickSkill(screen, "Plumbing");
        ((CheckBox) screen.findViewById(R.id.cb_sign_up_terms)).setChecked(true);
        assertOverHttps(screen.findViewById(R.id.btn_sign_up_sign_up)::performClick);
        screen.findViewById(R.id.btn_sign_up_sign_up).performClick();
        await(() -> shown() instanceof PaymentInformationFragment);
        return shown().getView();
    }

    private void fillAllButSkillsAndTerms(View screen) throws Exception {
        field(screen, R.id.et_sign_up_first_name).setText("Pat");
        field(screen, R.id.et_sign_up_last_name).setText("Lee");
        field(screen, R.id.et_sign_up_email).setText(EMAIL);
        field(screen, R.id.et_sign_up_password).setText("secret1");
        // Typed rather than set, so the formatting watcher applies.
        type(field(screen, R.id.et_sign_up_mobile), "5551234567");
        field(screen, R.id.et_sign_up_address).setText("1 Main St");
        field(screen, R.id.et_sign_up_city).setText("Austin");
        // The field shows the name Texas while SPUser later holds TX, so the state goes through
        // the picker.
        pickState(screen, "Texas");
        field(screen, R.id.et_sign_up_zip_code).setText("73301");
    }

    /**
     * Authenticates directly against the backend, so tests see the server's record and not the
     * app's copy.
     */
    private JSONObject account(String password) throws Exception {
        return post("/mobileapp/apis/professional/account/authenticate",
                new JSONObject().put("email", EMAIL).put("password", password));
    }

    @Test
    public void signUpRegistersLogsInAndAsksForPayment() throws Exception {
        signUp();
        assertEquals(EMAIL, SPUser.getString(context, "email"));
        assertEquals("secret1", SPUser.getString(context, "o_pass"));
        assertTrue(SPUser.getString(context, "professionalId").startsWith("PRO"));
        // State and mobile are stored in another form than shown: the code TX and the digits with
        // a + prefix.
        assertEquals("TX", SPUser.getString(context, "state"));
        assertEquals("+15551234567", SPUser.getString(context, "mobileNumber"));
        assertEquals("[\"PLUMB\"]", SPUser.getString(context, "prof_cat"));
        // isActivated is P after sign-up; the activation test below shows it turn to V.
        assertEquals("P", SPUser.getString(context, "isActivated"));
    }

    @Test
    public void signUpChecksItsFieldsInOrder() throws Exception {
        View screen = signUpScreen();
        // Each row is: click, expect its toast, then set its field. The value often fails the next
        // click on the same field; for example pat@example leads to the valid-email toast and
        // 12345 to the six-character one. The row with the terms id picks a skill instead of
        // setting text, and the row with 0 only clicks, so terms stay unchecked.
        Object[][] steps = {
                {R.id.et_sign_up_first_name, "Pat", "Please enter First Name."},
                {R.id.et_sign_up_last_name, "Lee", "Please enter Last Name."},
                {R.id.et_sign_up_email, "pat@example", "Please enter Email."},
                {R.id.et_sign_up_email, EMAIL, "Please enter valid email."},
                {R.id.et_sign_up_password, "12345", "Please enter Password."},
                {R.id.et_sign_up_password, "secret1", "Please enter minimum six digit Password."},
                {R.id.et_sign_up_mobile, "555123456", "Please enter Mobile."},
                {R.id.et_sign_up_mobile, "5551234567", "Please enter valid Mobile."},
                {R.id.et_sign_up_address, "1 Main St", "Please enter Address."},
                {R.id.et_sign_up_city, "Austin", "Please enter City."},
                {R.id.et_sign_up_state, "Texas", "Please pick State."},
                {R.id.et_sign_up_zip_code, "7330", "Please enter Zipcode."},
                {R.id.et_sign_up_zip_code, "73301", "Please enter valid Zipcode."},
                {R.id.cb_sign_up_terms, "", "Please select Skill(s)."},
                {0, "", "Please check Terms and Conditions."}};
        for (Object[] step : steps) {
            screen.findViewById(R.id.btn_sign_up_sign_up).performClick();
            assertEquals(step[2], lastToast());
            if (step[0].equals(R.id.cb_sign_up_terms)) {
                pickSkill(screen, "Plumbing");
            } else if (!step[0].equals(0)) {
                field(screen, (Integer) step[0]).setText((String) step[1]);
            }
        }
        settle();
        // With terms never checked the form stays on SignUpFragment.
        assertTrue(shown() instanceof SignUpFragment);
    }

    @Test
    public void mobileNumberIsFormattedForTheTimeZone() {
        EditText mobile = field(signUpScreen(), R.id.et_sign_up_mobile);
        type(mobile, "5551234567");
        // The country prefix follows the default TimeZone: +1 here, and +91 on a new screen after
        // switching to Asia/Kolkata.
        assertEquals("+1(555)123-4567", mobile.getText().toString());
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        mobile = field(signUpScreen(), R.id.et_sign_up_mobile);
        type(mobile, "5551234567");
        assertEquals("+91(555)123-4567", mobile.getText().toString());
    }

    @Test
    public void paymentVerifiedThenActivationSkipped() throws Exception {
        View payment = signUp();
        // Rows fail in form order; the routing value set by the second row stays in its field for
        // the final submit.
        String[][] cases = {{"", "", "Please enter Routing Number"}, {"021000021", "", "Please enter Bank Account Number"}};
        for (String[] c : cases) {
            field(payment, R.id.et_payment_information_routing_number).setText(c[0]);
            field(payment, R.id.et_payment_information_bank_account).setText(c[1]);
            payment.findViewById(R.id.btn_payment_information_activate_account).performClick();
            assertEquals(c[2], lastToast());
        }
        field(payment, R.id.et_payment_information_bank_account).setText("12345678");
        payment.findViewById(R.id.btn_payment_information_activate_account).performClick();
        // A verified payment moves on to ActivationCodeFragment, and the backend marks
        // isPaymentVerified as V.
        await(() -> shown() instanceof ActivationCodeFragment);
        assertEquals("V", account("secret1").getJSONObject("Professional").getString("isPaymentVerified"));
        assertEquals("12345678", account("secret1").getJSONObject("PaymentDetails").getString("accountNumber"));

        // Skipping activation starts HomeActivity while isActivated stays P.
        shown().getView().findViewById(R.id.btn_activation_code_skip_now).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(initial).getComponent().getClassName());
        assertEquals("P", SPUser.getString(context, "isActivated"));
    }

    @Test
    public void paymentSkippedThenAccountActivatedWithTheMailedCode() throws Exception {
        // Skipping payment also reaches activation, but the backend keeps isPaymentVerified at P.
        signUp().findViewById(R.id.btn_payment_information_skip_now).performClick();
        await(() -> shown() instanceof ActivationCodeFragment);
        assertEquals("P", account("secret1").getJSONObject("Professional").getString("isPaymentVerified"));

        View activation = shown().getView();
        // Reads the mailed code from the backend; the pins tried are empty, a wrong one and the
        // real one, in that order.
        String code = backend.activationCode(EMAIL);
        for (String pin : new String[]{"", "12345", code}) {
            field(activation, R.id.et_activation_code_pin).setText(pin);
            activation.findViewById(R.id.btn_activation_code_activate_account).performClick();
            settle();
            // Wrong pins must toast and start nothing; only the real code goes on.
            if (!pin.equals(code)) {
                assertEquals(pin.isEmpty() ? "Please enter activation code" : "Invalid activation code", lastToast());
                assertNull(nextStarted(initial));
            }
        }
        // The right code finishes InitialActivity, starts HomeActivity and sets isActivated to V
        // both locally and on the backend.
        await(initial::isFinishing);
        assertEquals(HomeActivity.class.getName(), nextStarted(initial).getComponent().getClassName());
        assertEquals("V", SPUser.getString(context, "isActivated"));
        assertEquals("V", account("secret1").getJSONObject("Professional").getString("isActivated"));
    }
}
