/*
 * Decides the first screen on launch. A launcher start into a task that is already running just
 * closes. Otherwise it clears a pending notification, checks Play services, requests the Firebase
 * token and then routes. Without a stored email it waits 3 seconds and opens the sign-in flow or
 * home depending on a stored professionalId; offline it does the same at once. Online, it
 * re-authenticates with the stored credentials and token, refreshes the SPUser and SPUserPayment
 * stores from the reply, and opens an incoming call or, after 3 seconds, home, while a failed
 * authentication clears both stores and returns to sign-in.
 */
package com.britevio.professional;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.britevio.professional.util.Common;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.NetworkConnection;
import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.SPUserPayment;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

	private static final String TAG = "MainActivity";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
		    // Launched from the icon while the app's task is already running.
			Log.e("splash was called", "splash finished");
			   finish();
		} else {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1403);
			activity = this;
			setContentView(R.layout.activity_splash);

			// When Play services are missing, only a message is shown here; the routing below
			// still runs.
			if (checkPlayServices()) {
				// Request the Firebase token early.
				FirebaseInstanceId.getInstance().getToken();
			} else {
				Common.showMessage(this, "Please install gooogle play services");
			}

			if (SPUser.getString(activity, "email").isEmpty()) {
				// Only onFinish does anything, so this is a plain 3 second delay before routing.
				new CountDownTimer(3000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {

					}

					@Override
					public void onFinish() {
						// Reaching this branch means no email is stored, so a stored
						// professionalId alone still opens home.
						if (SPUser.getString(SplashActivity.this, "professionalId").isEmpty()) {
							startActivity(new Intent(SplashActivity.this, InitialActivity.class));
							finish();
						} else {
							startActivity(new Intent(SplashActivity.this, HomeActivity.class));
							finish();
						}
					}
				}.start();

			} else {

				if (NetworkConnection.getInstance(this).isOnline(this)) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("email", SPUser.getString(activity, "email"));
						jsonObject.put("password", SPUser.getString(activity, "o_pass"));
						jsonObject.put("token", FirebaseInstanceId.getInstance().getToken());

						jsonObject.put("deviceType", "ANDROID");

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					new CustomHttpClient(activity).executeHttp("https://www.service.example/mobileapp/apis/professional/account/authenticate", jsonObject.toString(), null, new CustomHttpClient.OnSuccess() {

						@Override
						public void onSucess(String result) {

							try {
								JSONObject jsonObject = new JSONObject(result);
								JSONObject customer = jsonObject.optJSONObject("Professional");
								// Every field of the Professional object is copied into SPUser
								// under its own key; if Professional or ProfessionalCategory is
								// missing, the exception lands in the catch below and no screen is
								// opened.
								Iterator<String> iterator = customer.keys();
								while (iterator.hasNext()) {
									String key = iterator.next();
									SPUser.setString(activity, key, customer.optString(key));
								}
								SPUser.setString(activity, "prof_cat", jsonObject.optJSONArray("ProfessionalCategory").toString());

								// PaymentDetails is optional; an empty object makes the loop below
								// copy nothing.
								JSONObject paymentDetails = jsonObject.optJSONObject("PaymentDetails") != null ? jsonObject.optJSONObject("PaymentDetails") : new JSONObject();
								iterator = paymentDetails.keys();
								while (iterator.hasNext()) {
									String key = iterator.next();
									SPUserPayment.setString(activity, key, paymentDetails.optString(key));
								}

								final JSONObject jObj = jsonObject.optJSONObject("NotificationData");

								if (jObj != null && !jObj.toString().equalsIgnoreCase("null")) {

									// The payload field holds JSON as a string, so it is parsed a
									// second time; TIME comes from elapseTime on the outer object
									// instead.
									JSONObject j = new JSONObject(jObj.optString("payload"));
									// The call screen opens only if none is showing and more than
									// 60000 ms have passed since last_call; a call 30 seconds
									// after the last one is skipped.
									if (IncommingCallActivity.activity == null && System.currentTimeMillis() - SPUser.getLongValue(activity, "last_call") > 60000) {
										startActivity(new Intent(SplashActivity.this, IncommingCallActivity.class).putExtra("THREADID", j.optString("THREADID")).putExtra("CATEGORYCODE", j.optString("CATEGORYCODE")).putExtra("CALLSESSIONID", j.optString("CALLSESSIONID")).putExtra("PROCOUNTER", j.optString("PROCOUNTER"))
												.putExtra("TIME", jObj.optInt("elapseTime")).putExtra("ACTION", j.optString("ACTION")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
									}
									// The splash closes whether or not the call screen was
									// started.
									finish();

								} else {
									new CountDownTimer(3000, 1000) {

										@Override
										public void onTick(long millisUntilFinished) {

										}

										@Override
										public void onFinish() {
											startActivity(new Intent(SplashActivity.this, HomeActivity.class));
											finish();
										}
									}.start();
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}, new CustomHttpClient.OnFailure() {

						@Override
						public void onFailure(String result) {
							// Any failure drops the stored account and payment data, which forces
							// a fresh sign-in.
							SPUser.clear(activity);
							SPUserPayment.clear(activity);

							startActivity(new Intent(SplashActivity.this, InitialActivity.class));
							finish();
						}
					}, CustomHttpClient.Method.POST);
				} else {
					// Offline, the stored professionalId alone picks the screen, with no delay.
					if (SPUser.getString(this, "professionalId").isEmpty()) {
						startActivity(new Intent(this, InitialActivity.class));
						finish();
					} else {
						startActivity(new Intent(this, HomeActivity.class));
						finish();
					}
				}

			}

		}

	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {

		// Any status other than SUCCESS returns false: resolvable ones show the Play services
		// dialog with PLAY_SERVICES_RESOLUTION_REQUEST, and others finish the activity. finish
		// only schedules closing, so onCreate keeps running afterwards.
		boolean flag = true;
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			flag = false;
		}

		return flag;
	}
}
