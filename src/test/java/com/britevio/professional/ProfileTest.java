/*
 * Exercises the side menu forms of HomeActivity against the test backend. screen() signs in, opens
 * the menu item and returns the activity; submit() types id and text pairs and returns the toast,
 * which the check tests compare with the expected message. Saves are confirmed twice: the form
 * hands over to DashboardFragment, and the new value shows both in SPUser or SPUserPayment and in
 * a fresh authenticate answer. Check loops type each edited field back, so every row starts from
 * the stored data.
 */
package com.britevio.professional;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.britevio.professional.fragment.ChangePasswordFragment;
import com.britevio.professional.fragment.DashboardFragment;
import com.britevio.professional.fragment.PaymentFragment;
import com.britevio.professional.fragment.ProfileFragment;
import com.britevio.professional.fragment.ReferFragment;
import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.SPUserPayment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forms of the side menu: Profile, Change password, Payment, Refer a friend. */
public class ProfileTest extends AppTest {

    /**
     * Credentials shared by every test; screen() registers them with signedIn and professional()
     * authenticates with them again.
     */
    private static final String EMAIL = "pat@example.com", PASS = "secret1";

    private HomeActivity screen(int item, Class<? extends Fragment> type) throws Exception {
        signedIn(EMAIL, PASS);
        HomeActivity home = home();
        // Profile and payment are opened through authenticating, the other forms directly; the
        // form type alone picks the branch.
        if (type == ProfileFragment.class || type == PaymentFragment.class) {
            authenticating(() -> open(home, item, type));
        } else {
            open(home, item, type);
        }
        return home;
    }

    /** Fills the fields (id, text pairs), presses the button and returns the toast. */
    private static String submit(HomeActivity home, int button, Object... fields) {
        // fields alternates id and text, so an odd length throws ArrayIndexOutOfBoundsException on
        // the last pair and a swapped pair fails the casts; for example (R.id.et_profile_city,
        // "Dallas") is one pair.
        for (int i = 0; i < fields.length; i += 2) {
            type(home, (Integer) fields[i], (String) fields[i + 1]);
        }
        find(home, button).performClick();
        return lastToast();
    }

    /**
     * Reads the Professional object from a new authenticate call, so it shows what the backend
     * stored rather than what the app keeps.
     */
    private JSONObject professional() throws Exception {
        return authenticate(EMAIL, PASS).getJSONObject("Professional");
    }

    @Test
    public void profileShowsTheStoredDataAndSavesAnEdit() throws Exception {
        HomeActivity home = screen(R.id.rb_sidebar_profile, ProfileFragment.class);
        // The form shows stored data in display form: the mobile number formatted, the state by
        // name and the skills by label.
        assertEquals("Pat", text(home, R.id.et_profile_first_name));
        assertEquals("+1(555)123-4567", text(home, R.id.et_profile_mobile));
        assertEquals("Texas", text(home, R.id.et_profile_state));
        assertEquals("Plumbing", text(home, R.id.et_profile_skills));
        // Changing one field and saving returns to DashboardFragment; the city must then be in
        // SPUser and on the backend.
        submit(home, R.id.btn_profile_profile, R.id.et_profile_city, "Dallas");
        await(() -> shown(home) instanceof DashboardFragment);
        assertEquals("Dallas", SPUser.getString(context, "city"));
        assertEquals("Dallas", professional().getString("city"));
    }

    @Test
    public void profileSendsNothingUnlessAFieldChanged() throws Exception {
        HomeActivity home = screen(R.id.rb_sidebar_profile, ProfileFragment.class);
        // Saving with nothing changed stays on ProfileFragment.
        find(home, R.id.btn_profile_profile).performClick();
        settle();
        assertTrue(shown(home) instanceof ProfileFragment);
        // After one edit the same button saves, and the backend zipcode matches.
        submit(home, R.id.btn_profile_profile, R.id.et_profile_zip_code, "73344");
        await(() -> shown(home) instanceof DashboardFragment);
        assertEquals("73344", professional().getString("zipcode"));
    }

    @Test
    public void profileFieldChecks() throws Exception {
        HomeActivity home = screen(R.id.rb_sidebar_profile, ProfileFragment.class);
        // Each row is field id, value and expected toast; 555123456 and 7330 are each one digit
        // shorter than the full values used elsewhere, 5551234567 and 73344.
        Object[][] cases = {
                {R.id.et_profile_first_name, "", "Please enter First Name."},
                {R.id.et_profile_last_name, "", "Please enter Last Name."},
                {R.id.et_profile_email, "", "Please enter Email."},
                {R.id.et_profile_email, "pat@example", "Please enter valid email."},
                {R.id.et_profile_mobile, "", "Please enter Mobile."},
                {R.id.et_profile_mobile, "555123456", "Please enter valid Mobile."},
                {R.id.et_profile_address, "", "Please enter Address."},
                {R.id.et_profile_city, "", "Please enter City."},
                {R.id.et_profile_state, "", "Please pick State."},
                {R.id.et_profile_zip_code, "", "Please enter Zipcode."},
                {R.id.et_profile_zip_code, "7330", "Please enter valid Zipcode."}};
        for (Object[] check : cases) {
            int field = (Integer) check[0];
            // The field text is saved first and typed back after the check, so each row fails only
            // on its own field while all others stay valid.
            String before = text(home, field);
            assertEquals(check[2], submit(home, R.id.btn_profile_profile, field, check[1]));
            type(home, field, before);
        }
        // Clicking the first row's checkbox leaves no skill selected, as both toasts below show;
        // the negative button confirms the picker.
        find(home, R.id.et_profile_skills).performClick();
        AlertDialog skills = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog view is a LinearLayout whose first child is the ListView; getView builds row
        // 0 from its adapter.
        ListView list = (ListView) ((LinearLayout) shadowOf(skills).getView()).getChildAt(0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.cb_row_multiple_check).performClick();
        skills.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        // Two messages differ: the picker warns when confirmed empty, and the form check warns
        // again on save and stays on ProfileFragment.
        assertEquals("Please Select Skill(s)", lastToast());
        assertEquals("Please select Skill(s).", submit(home, R.id.btn_profile_profile));
        settle();
        assertTrue(shown(home) instanceof ProfileFragment);
    }

    @Test
    public void changePasswordStoresTheNewOne() throws Exception {
        HomeActivity home = screen(R.id.rb_sidebar_change_password, ChangePasswordFragment.class);
        // The username field is prefilled with the signed-in email.
        assertEquals(EMAIL, text(home, R.id.et_change_password_username));
        // The first submit runs inside assertOverHttps; the click below repeats it with the text
        // already in the fields.
        assertOverHttps(() -> submit(home, R.id.btn_change_password_change_password, R.id.et_change_password_current_password, PASS,
                R.id.et_change_password_new_password, "secret22", R.id.et_change_password_confirm_password, "secret22"));
        find(home, R.id.btn_change_password_change_password).performClick();
        await(() -> shown(home) instanceof DashboardFragment);
        // o_pass keeps the plain password and follows the change.
        assertEquals("secret22", SPUser.getString(context, "o_pass"));
        // The backend accepts the new password, so the change reached it.
        assertEquals("success", authenticate(EMAIL, "secret22").getString("ResultCode"));
    }

    @Test
    public void changePasswordChecks() throws Exception {
        HomeActivity home = screen(R.id.rb_sidebar_change_password, ChangePasswordFragment.class);
        // Rows are current, new, confirm and expected toast, in the order the form checks them:
        // secret2 differs from PASS, and abc12 has five characters, below the six needed.
        String[][] cases = {
                {"", "", "", "Please enter Current Password!"},
                {"secret2", "", "", "Current Password is wrong!"},
                {PASS, "", "", "Please enter New Password!"},
                {PASS, "abc12", "abc12", "Password needs to be al least 6 characters in length!"},
                {PASS, "secret22", "", "Please enter Confirm Password!"},
                {PASS, "secret22", "secret23", "New password and Confirm password should be same!"}};
        for (String[] check : cases) {
            assertEquals(check[3], submit(home, R.id.btn_change_password_change_password,
                    R.id.et_change_password_current_password, check[0],
                    R.id.et_change_password_new_password, check[1], R.id.et_change_password_confirm_password, check[2]));
        }
        settle();
        // None of the failing submits changed the stored password.
        assertEquals(PASS, SPUser.getString(context, "o_pass"));
    }

    @Test
    public void paymentShowsAndUpdatesTheBankDetails() throws Exception {
        HomeActivity home = screen(R.id.rb_sidebar_payment, PaymentFragment.class);
        // Bank details are prefilled from the stored payment data.
        assertEquals("021000021", text(home, R.id.et_payment_routing_number));
        assertEquals("12345678", text(home, R.id.et_payment_bank_account));
        // The first submit runs inside assertOverHttps; the click below sends the same field text
        // again.
        assertOverHttps(() -> submit(home, R.id.btn_payment_activate_account, R.id.et_payment_routing_number, "111000025",
                R.id.et_payment_bank_account, "99887766"));
        find(home, R.id.btn_payment_activate_account).performClick();
        await(() -> shown(home) instanceof DashboardFragment);
        assertEquals("99887766", SPUserPayment.getString(context, "accountNumber"));
        // The new routing number is read back from PaymentDetails of a fresh authenticate.
        assertEquals("111000025", authenticate(EMAIL, PASS).getJSONObject("PaymentDetails").getString("routingNumber"));
    }

    @Test
    public void paymentChecks() throws Exception {
        HomeActivity home = screen(R.id.rb_sidebar_payment, PaymentFragment.class);
        assertEquals("Please enter Routing Number", submit(home, R.id.btn_payment_activate_account,
                R.id.et_payment_routing_number, "", R.id.et_payment_bank_account, "99887766"));
        assertEquals("Please enter Bank Account Number", submit(home, R.id.btn_payment_activate_account,
                R.id.et_payment_routing_number, "111000025", R.id.et_payment_bank_account, ""));
    }

    @Test
    public void referAFriend() throws Exception {
        HomeActivity home = screen(R.id.rb_sidebar_refer, ReferFragment.class);
        // The first submit runs inside assertOverHttps, and the click below repeats it.
        assertOverHttps(() -> submit(home, R.id.btn_refer_submit, R.id.et_refer_name, "Kim Doe", R.id.et_refer_email, "kim@example.com"));
        find(home, R.id.btn_refer_submit).performClick();
        await(() -> shown(home) instanceof DashboardFragment);
        // A direct ReferFriend post for the same email is refused even with a different name,
        // showing the app's submit was stored.
        JSONObject again = post(ACCOUNT + "ReferFriend", login(EMAIL, PASS).put("friendFullName", "Kim").put("friendEmail", "kim@example.com"));
        assertEquals("This friend has already been referred", again.getString("Message"));
    }

    @Test
    public void referChecks() throws Exception {
        HomeActivity home = screen(R.id.rb_sidebar_refer, ReferFragment.class);
        // Rows are name, email and expected toast; each submit sets both fields, so rows do not
        // depend on each other.
        String[][] cases = {
                {"", "kim@example.com", "Please enter Friend name."},
                {"Kim Doe", "", "Please enter Friend email."},
                {"Kim Doe", "kim@example", "Please enter valid email."}};
        for (String[] check : cases) {
            assertEquals(check[2], submit(home, R.id.btn_refer_submit, R.id.et_refer_name, check[0], R.id.et_refer_email, check[1]));
        }
    }
}
