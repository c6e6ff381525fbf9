/*
 * Asks the professional whether to charge for a finished call, showing its length and a 30-second
 * countdown. initComponent fixes the deadline and reads the "CallDuration" and "otSessionId"
 * extras. onResume restarts the timer from the time left, and onDestroy cancels it. Either button,
 * or the timer running out, calls chargeCall, which sends the choice once. When the server
 * replies, chargeCall opens ActivityCallSummary with the same session id and duration, then closes
 * itself.
 */
package com.britevio.professional;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.britevio.professional.opentok.OpenTokConfig;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.VideoHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeActivity extends Activity
{
	private TextView tvChargeHeading,
			tvTotalTime,
			tvTotalTimeMin,
			tvTime;
	private Button btnChargeCall,
			btnDoNotchargeCall;
	private Activity activity;
	private AppBase base;
	private ProgressDialog progressDialog;
	private CountDownTimer countDown;
	private String otSession;
	/**
	 * This is an absolute deadline in epoch milliseconds, so time spent paused still counts
	 * against the window.
	 */
	private long maxTime;
	/**
	 * The first of the two buttons or the timer wins; later calls send nothing. The flag is set
	 * before the request, so a failed request is not repeated from here.
	 */
	private boolean charged;
	private OpenTokConfig config;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge);
		initComponent();
		initListeners();
	}

	private void initComponent()
	{
		// the call is charged automatically once this 30 second window runs out
		maxTime = System.currentTimeMillis() + 30000;

		activity = this;

		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("Loading ...");
		progressDialog.setCancelable(false);

		base = new AppBase(activity, null);
		tvTotalTime = base.getBoldTextView(R.id.tv_charge_info_time);
		tvTotalTimeMin = base.getTextView(R.id.tv_charge_info_min);

		btnChargeCall = base.getButton(R.id.btn_charge_call);
		btnDoNotchargeCall = base.getButton(R.id.btn_donot_charge_call);
		tvTime = base.getTextView(R.id.tv_charge_time);
		tvChargeHeading = base.getBoldTextView(R.id.tv_charge_heading);

		try
		{
			// Same conversion as the summary screen: 0.75 becomes "00:45", and a bad value is only
			// logged.
			double callDuration = Double.parseDouble(getIntent().getStringExtra(
					"CallDuration"));
			int min = (int) Math.floor(callDuration);
			int sec = (int) ((callDuration - min) * 60);
			tvTotalTime.setText((min < 10 ? "0" + min : min) + ":"
					+ (sec < 10 ? "0" + sec : sec));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		otSession = getIntent().getStringExtra("otSessionId");

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateCountDown();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (countDown != null)
		{
			countDown.cancel();
		}
	}

	private void updateCountDown()
	{

		if (countDown != null)
		{
			countDown.cancel();
		}
		// Each resume cancels the old timer and starts one for the time left; resuming 12 s after
		// creation gives 18000 ms. If the deadline passed while paused, the length is zero or
		// negative and CountDownTimer calls onFinish at once, which charges the call.
		countDown = new CountDownTimer(maxTime - System.currentTimeMillis(),
				1000)
		{

			@Override
			public void onTick(long mills)
			{
				// Integer division truncates, so 17400 ms shows "17 sec".
				long i = mills / 1000;
				tvTime.setText((i < 10 ? "0" + i : i) + " sec");
			}

			@Override
			public void onFinish()
			{
				tvTime.setText("00 sec");
				// When the window expires, the call is charged with "Y", the same as pressing the
				// charge button.
				chargeCall("Y");

			}

		};
		countDown.start();
	}

	private void initListeners()
	{
		btnChargeCall.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				chargeCall("Y");
			}
		});

		btnDoNotchargeCall.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// "N" tells the server not to charge; it still leads to the summary once the reply
				// arrives.
				chargeCall("N");

			}
		});

	}

	void chargeCall(String doCharge)
	{
		if (!charged)
		{
			charged = true;

			JSONObject jsonObject = new JSONObject();
			try
			{
				jsonObject.put("otSessionId", otSession);
				jsonObject.put("doCharge", doCharge);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// A JSONException from put is only logged, so the request may go out missing a field.
			new VideoHttpClient(activity).executeHttp(
					"https://www.videocall.example/mobileapp/apis/video/ChargeCall",
					jsonObject.toString(), progressDialog,
					new VideoHttpClient.OnResponse()
					{

						@Override
						public void onResponse(String result)
						{
							try
							{
								// The summary opens on any reply, whatever it contains. The
								// duration is forwarded as the raw string so both screens parse
								// the same value, but under the key "callduration" that
								// ActivityCallSummary reads.
								Intent intent = new Intent(activity,
										ActivityCallSummary.class);
								intent.putExtra("otSessionId", otSession);
								intent.putExtra("callduration", getIntent()
										.getStringExtra("CallDuration"));
								startActivity(intent);
								finish();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

						}
					}, VideoHttpClient.Method.POST);
		}
	}

}
