/*
 * Shows how long a finished call lasted and lets the professional rate it with stars and a
 * comment. initComponent builds the views and reads the "callduration" and "otSessionId" extras,
 * then initListeners wires the buttons. The stored session id is sent later with the rating.
 * Submitting posts the saved email and password, the session id, the comment and the rating
 * through CustomHttpClient, and closes the screen from the success callback. Later and the back
 * icon close it without sending anything.
 */
package com.britevio.professional;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.SPUser;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCallSummary extends Activity {
	private TextView tvHeadingInfo, tvCallDuration, tvdurationMin,
			tvRateHeading;
	private Button btnLater, btnSubmit;
	private Activity activity;
	private AppBase base;
	private ProgressDialog progressDialog;
	private String session;
	private EditText etRateComment;
	private RatingBar ratingBar;
	private ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_summary);

		// initComponent must run first because the click handlers read session, ratingBar and
		// etRateComment, which it assigns.
		initComponent();
		initListeners();

	}

	private void initComponent() {
		activity = this;

		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("Loading ...");
		progressDialog.setCancelable(false);

		base = new AppBase(activity, null);
		tvHeadingInfo = base.getTextView(R.id.tv_summary_call_info);
		tvCallDuration = base.getBoldTextView(R.id.tv_summary_call_info);
		tvdurationMin = base.getTextView(R.id.tv_summary_call_time);
		tvRateHeading = base.getTextView(R.id.tv_summary_rate_heading);

		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		etRateComment = base.getEditText(R.id.et_summary_comment);

		btnSubmit = base.getButton(R.id.btn_summary_submit);
		btnLater = base.getButton(R.id.btn_summary_later);
		ivBack = (ImageView) findViewById(R.id.iv_call_summery_back);
		
		try {
			// call duration arrives as fractional minutes
			double callDuration = Double.parseDouble(getIntent().getExtras()
					.getString("callduration"));
			int min = (int) Math.floor(callDuration);
			int sec = (int) ((callDuration - min) * 60);
			tvdurationMin.setText((min < 10 ? "0" + min : min) + ":"
					+ (sec < 10 ? "0" + sec : sec));

		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs outside the try, so the session id is still read when the duration fails to
		// parse.
		session = getIntent().getExtras().getString("otSessionId");
	}

	private void initListeners() {
		btnLater.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A JSONException from put is only logged, so the request goes out with whatever
				// fields were added before the failure.
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("email",
							SPUser.getString(activity, "email"));
					jsonObject.put("password",
							SPUser.getString(activity, "o_pass"));
					jsonObject.put("otSessionId", session);
					jsonObject.put("comment", etRateComment.getText()
							.toString());
					jsonObject.put("starRating", ratingBar.getRating());

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The progress dialog is handed to the client for the request, and finish is
				// called only from the OnSuccess callback, so this screen stays open unless that
				// callback runs.
				new CustomHttpClient(activity).executeHttp(
						"https://www.videocall.example/mobileapp/apis/professional/account/CallRating",
						jsonObject.toString(),
						progressDialog, new CustomHttpClient.OnSuccess() {

							@Override
							public void onSucess(String result) {

								finish();

							}
						}, null, CustomHttpClient.Method.POST);
			}
		});

		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

}
