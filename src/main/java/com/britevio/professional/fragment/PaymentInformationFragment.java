/*
 * Collects a bank routing number and account number and posts them, with the user's stored email
 * and password, to a payment verification endpoint. onCreateView captures the activity and then
 * runs initComponents before initListeners, because the listeners use the views and progress
 * dialog set up there. Both buttons send the same JSON shape, {email, password, paymentDetails:
 * {accountNumber, routingNumber}}. Skip sends "0" for both numbers, while activate sends the field
 * contents once isValid passes. On success, an InitialActivity host is switched to the
 * ACTIVATION_CODE fragment.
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
import android.widget.TextView;

import com.britevio.professional.InitialActivity;
import com.britevio.professional.R;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.Message;
import com.britevio.professional.util.SPUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user enter payment information during sign up.
 */
public class PaymentInformationFragment extends Fragment {

	/**
	 * Set in onCreateView and used for the dialog, AppBase, SPUser reads, the HTTP client and the
	 * host check in the success callbacks.
	 */
	private Activity activity;
	private AppBase base;
	private LayoutInflater inflater;
	private ProgressDialog progressDialog;

	private TextView tvHeading;
	private EditText etRoutingNumber;
	private EditText etBankAccount;
	
	private Button btnActiveAccount;
	private Button btnSkip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_payment_information,
				container, false);

		// The activity must be assigned before initComponents, since the ProgressDialog and
		// AppBase are built from it.
		activity = getActivity();
		this.inflater = inflater;
		initComponents(view);
		initListeners();
		return view;
	}

	private void initComponents(View view) {

		// The dialog cannot be cancelled, and the same instance is passed to every request made
		// from this screen.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("Loading ...");
		progressDialog.setCancelable(false);

		// View lookups go through AppBase, which wraps both the activity and the inflated root
		// view.
		base = new AppBase(activity, view);

		tvHeading = base.getBoldTextView(R.id.tv_payment_information_heading);
		etRoutingNumber = base
				.getEditText(R.id.et_payment_information_routing_number);
		etBankAccount = base
				.getEditText(R.id.et_payment_information_bank_account);
		btnActiveAccount = base
				.getButton(R.id.btn_payment_information_activate_account);
		btnSkip = base.getButton(R.id.btn_payment_information_skip_now);

		// Hide the soft keyboard when the background is touched
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Returning false leaves the touch unconsumed, so the view's own touch handling
				// still runs after the keyboard is hidden.
				return false;
			}
		});
	}

	private void initListeners() {
		
		btnSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Skipping sends zero values as payment details
				JSONObject jsonObject = new JSONObject();
				try {
					// The credentials come from SPUser under the keys "email" and "o_pass".
					jsonObject.put("email", SPUser.getString(activity, "email"));
					jsonObject.put("password", SPUser.getString(activity, "o_pass"));
					
					JSONObject paymentDetails = new JSONObject();
					paymentDetails.put("accountNumber", "0");
					paymentDetails.put("routingNumber", "0");
					
					jsonObject.put("paymentDetails", paymentDetails);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				CustomHttpClient client = new CustomHttpClient(activity);
				// Only a success callback is given; the following argument is null.
				client.executeHttp(
						"https://www.app.example/mobileapp/apis/professional/account/VerifyPayment", 
						jsonObject.toString(), 
						progressDialog,
						new CustomHttpClient.OnSuccess() {

							@Override
							public void onSucess(String result) {
								try {
									// If the host is not InitialActivity, a successful result is
									// ignored and this fragment stays on screen.
									if (activity instanceof InitialActivity) {
										((InitialActivity)activity).changeFragment(VFragment.ACTIVATION_CODE, null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, null, CustomHttpClient.Method.POST);
				
			}
		});
		
		btnActiveAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// When validation fails, isValid has already shown a message and no request is
				// sent.
				if (isValid()) {
					
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("email", SPUser.getString(activity, "email"));
						jsonObject.put("password", SPUser.getString(activity, "o_pass"));
						
						JSONObject paymentDetails = new JSONObject();
						// The field contents go in as they are; the only check made on them
						// beforehand is that they are not empty.
						paymentDetails.put("accountNumber", etBankAccount.getText());
						paymentDetails.put("routingNumber", etRoutingNumber.getText());
						
						jsonObject.put("paymentDetails", paymentDetails);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					CustomHttpClient client = new CustomHttpClient(activity);
					client.executeHttp(
							"https://www.app.example/mobileapp/apis/professional/account/VerifyPayment", 
							jsonObject.toString(), 
							progressDialog,
							new CustomHttpClient.OnSuccess() {

								@Override
								public void onSucess(String result) {
									try {
										if (activity instanceof InitialActivity) {
											((InitialActivity)activity).changeFragment(VFragment.ACTIVATION_CODE, null);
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
	 * The routing number is checked first, so with both fields empty only "Please enter Routing
	 * Number" appears and false is returned. Only the length is tested, so a field holding a
	 * single space passes.
	 */
	private boolean isValid() {

		boolean proceed = false;

		if (etRoutingNumber.getText().toString().length() == 0) {
			Message.show(activity, "Please enter Routing Number");
		} else if (etBankAccount.getText().toString().length() == 0) {
			Message.show(activity, "Please enter Bank Account Number");
		} else {
			proceed = true;
		}

		return proceed;
	}
}
