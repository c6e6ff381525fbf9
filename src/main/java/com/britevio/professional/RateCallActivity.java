/*
 * Shows a finished call's caller, category, time and duration from intent extras and lets the
 * professional rate it. On creation, setData posts the call log id to CallDetails. If the reply
 * carries a CallRating, its comment and stars are shown read-only and the submit button is hidden.
 * Otherwise the button checks that a star is selected, posts the stored credentials, the
 * otSessionId extra, the comment and the rating to CallRating, and closes the screen on success.
 * Touches on the screen or its scroll view hide the keyboard.
 */
package com.britevio.professional;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.Message;
import com.britevio.professional.util.SPUser;

import org.json.JSONException;
import org.json.JSONObject;

public class RateCallActivity extends Activity {

	private Activity activity;
	private Button btnRateCall;
	private EditText etRateComment;
	private RatingBar ratingBar;

	private TextView tvName, tvprofessionName, tvLastCallHeading, tvLastCallDesc;
	private TextView tvDurationHeading, tvDurationDesc, tvRateHeading;
	private ImageView ivBack;
	private ProgressDialog progressDialog;
	private AppBase base;
	String otSessionId = "";
	String callLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_call);
		initComponent();
		initListeners();
		overridePendingTransition(R.anim.slide_out, R.anim.slide_in);

	}

	String customerRated;

	private void initComponent() {
		activity = this;

		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("Loading ...");
		progressDialog.setCancelable(false);

		base = new AppBase(activity, null);
		tvName = base.getTextView(R.id.tv_rate_name);
		tvprofessionName = base.getTextView(R.id.tv_rate_profession_name);
		tvLastCallHeading = base.getTextView(R.id.tv_rate_last_call);
		tvLastCallDesc = base.getTextView(R.id.tv_rate_call_time);
		tvDurationHeading = base.getTextView(R.id.tv_rate_call_duration);
		tvDurationDesc = base.getTextView(R.id.tv_rate_call_duration_time);
		tvRateHeading = base.getTextView(R.id.tv_rate_call_heading);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		etRateComment = base.getEditText(R.id.et_rate_call_comment);
		btnRateCall = base.getButton(R.id.btn_rate_call);
		ivBack = (ImageView) findViewById(R.id.iv_rate_back);

		try {
			// call duration arrives as fractional minutes
			double callDuration = Double.parseDouble(getIntent().getExtras().getString("callduration"));

			// Whole minutes come from the floor and the fraction is scaled to seconds: 2.5 gives 2
			// and 30, shown as 02:30 mins, and 12.25 gives 12:15 mins.
			int mins = (int) Math.floor(callDuration);
			int secs = (int) ((callDuration - mins) * 60);
			tvDurationDesc.setText((mins < 10 ? "0" + mins : mins) + ":" + (secs < 10 ? "0" + secs : secs) + " mins");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		tvLastCallDesc.setText(getIntent().getExtras().getString("lastcall"));
		tvName.setText(getIntent().getExtras().getString("title"));
		tvprofessionName.setText(getIntent().getExtras().getString("category"));
		customerRated = getIntent().getExtras().getString("rated");
		// setData sends this identifier to CallDetails, so it must be read before that call.
		callLog = getIntent().getExtras().getString("calllog");
		setData();

		final ScrollView sv = (ScrollView) findViewById(R.id.sv_rate_call_parent);
		sv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return false;
			}
		});

	}

	private void setData() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("callLogId", callLog);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This request passes null for both the dialog and the failure callback, so only a
		// successful reply changes the screen.
		new CustomHttpClient(activity).executeHttp("https://www.service.example/mobileapp/apis/professional/account/CallDetails", jsonObject.toString(), null, new CustomHttpClient.OnSuccess() {

			@Override
			public void onSucess(String result) {
				try {
					Log.e("result===", result);
					JSONObject jObj=new JSONObject(result);
					JSONObject jObject=jObj.optJSONObject("CallRating");
				   // A reply without a CallRating object means the call is unrated, and the form
				   // stays editable.
				   if(jObject != null){

						// An empty stored comment is written as three spaces rather than an empty
						// string.
						if (jObject.optString("comment").equals("")) {
							etRateComment.setText("   ");
						} else {
							etRateComment.setText(jObject.optString("comment"));
						}
						
						etRateComment.setEnabled(false);
						etRateComment.setFocusable(false);
						// starRating must parse as an integer; otherwise the exception is caught
						// below after the comment is already locked, and the button stays visible.
						ratingBar.setRating(Integer.parseInt(jObject.optString("starRating")));
						ratingBar.setIsIndicator(true);
						btnRateCall.setVisibility(View.GONE);
				}} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}, null, CustomHttpClient.Method.POST);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// When nothing has focus, getCurrentFocus returns null and the exception is swallowed,
			// so the touch still reaches the superclass.
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
		return super.onTouchEvent(event);
	}

	private void initListeners() {

		btnRateCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A rating of 0 means no star was chosen, so nothing is sent.
				if (ratingBar.getRating() == 0) {
					Message.showAsAlert(activity, "Please select star ratting");
				} else {

					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("email", SPUser.getString(activity, "email"));
						jsonObject.put("password", SPUser.getString(activity, "o_pass"));
						jsonObject.put("otSessionId", getIntent().getExtras().getString("otSessionId"));
						jsonObject.put("comment", etRateComment.getText().toString());
						jsonObject.put("starRating", ratingBar.getRating());

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Unlike the details lookup, this request gets progressDialog, and the
					// activity closes as soon as the rating request succeeds; no failure callback
					// is given.
					new CustomHttpClient(activity).executeHttp("https://www.service.example/mobileapp/apis/professional/account/CallRating", jsonObject.toString(), progressDialog, new CustomHttpClient.OnSuccess() {

						@Override
						public void onSucess(String result) {

							finish();
						}
					}, null, CustomHttpClient.Method.POST);

				}

			}
		});

		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	@Override
	public void onBackPressed() {

		finish();
		// Plays the same transition pair used on creation.
		overridePendingTransition(R.anim.slide_out, R.anim.slide_in);
	}
}
