/*
 * Runs the sign-in flow in one container. changeFragment swaps the login, sign-up, payment and
 * activation-code fragments with slide animations and tags each one with its enum name, and
 * onCreate starts on login. onBackPressed reads the currentFragment that changeFragment keeps, and
 * uses it to choose between going back to login, popping the back stack, or a two-press exit whose
 * flag BackPraced clears.
 */
package com.britevio.professional;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.britevio.professional.fragment.ActivationCodeFragment;
import com.britevio.professional.fragment.LoginFragment;
import com.britevio.professional.fragment.PaymentInformationFragment;
import com.britevio.professional.fragment.SignUpFragment;
import com.britevio.professional.fragment.VFragment;

public class InitialActivity extends AppCompatActivity {

	/**
	 * onBackPressed relies on this, so every branch of changeFragment must set it.
	 */
	private VFragment currentFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private Fragment fragment;
	/**
	 * True for the 3 seconds after a first back press at the root; a second press in that window
	 * finishes the activity.
	 */
	private boolean doubleBackToExitPressedOnce;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initial);

		initComponent();

		changeFragment(VFragment.LOGIN, null);
	}

	private void initComponent() {
		fragmentManager = this.getFragmentManager();
	}

	public void changeFragment(VFragment vFragment, Object values) {
		transaction = fragmentManager.beginTransaction();

		transaction.setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out);

		switch (vFragment) {
		case LOGIN:
			currentFragment = VFragment.LOGIN;
			fragment = new LoginFragment();
			// The entry is added only when the stack is empty, so going back to login from sign-up
			// does not pile up login entries.
			if (fragmentManager.getBackStackEntryCount() == 0) {
				transaction.addToBackStack(currentFragment.toString());
			}
			break;

		case SIGN_UP:
			currentFragment = VFragment.SIGN_UP;
			fragment = new SignUpFragment();
			break;

		case PAYMENT_INFROMATION:
			currentFragment = VFragment.PAYMENT_INFROMATION;
			fragment = new PaymentInformationFragment();
			break;

		case ACTIVATION_CODE:
			currentFragment = VFragment.ACTIVATION_CODE;
			fragment = new ActivationCodeFragment();
			break;

		// Any other value falls back to login without touching the back stack.
		default:
			currentFragment = VFragment.LOGIN;
			fragment = new LoginFragment();
			break;
		}

		transaction.replace(R.id.fl_initial_main, fragment, currentFragment.toString());
		transaction.commit();
	}

	@Override
	public void onBackPressed() {

		if (currentFragment == VFragment.SIGN_UP) {
			changeFragment(VFragment.LOGIN, null);
		} else {

			// With one entry left, popping would only remove the login entry, so the press is
			// treated as an exit attempt instead.
			if (fragmentManager.getBackStackEntryCount() > 1) {
				fragmentManager.popBackStackImmediate();
			} else {

				if (doubleBackToExitPressedOnce) {
					finish();
				} else {

					doubleBackToExitPressedOnce = true;
					Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_LONG).show();
					transaction.setCustomAnimations(R.animator.slide_in_new_left, R.animator.slide_out_new_left,
							R.animator.slide_in_new_right, R.animator.slide_in_new_right);
					Handler handler = new Handler();
					// BackPraced clears the flag after 3000 ms, so a second press after that
					// starts the cycle again.
					handler.postDelayed(new BackPraced(), 3000);

				}

			}

		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// Taps pass through untouched; other actions, such as moves, hide the keyboard of
		// whichever view has focus, and the event is never consumed.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			break;
		default: {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = getCurrentFocus();
			if (imm != null && view != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			break;
		}
		}
		return false;
	}

	class BackPraced implements Runnable {

		@Override
		public void run() {
			doubleBackToExitPressedOnce = false;
		}

	}

}
