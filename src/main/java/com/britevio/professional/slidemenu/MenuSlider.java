/*
 * Builds a left-hand sliding sidebar over the host activity and handles taps on its radio buttons.
 * The constructor calls slidemenu(), which creates the SlidingMenu, inflates the sidebar, shows
 * the stored user name and registers this object as the click listener for every item. Navigation
 * taps close the menu and ask HomeActivity to swap its fragment, while updateSelection() lets the
 * host mark the screen it is showing. Logout posts an offline status and, only on success, wipes
 * stored user data and returns to InitialActivity.
 */
package com.britevio.professional.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.professional.HomeActivity;
import com.britevio.professional.InitialActivity;
import com.britevio.professional.R;
import com.britevio.professional.database.DBHolder;
import com.britevio.professional.fragment.VFragment;
import com.britevio.professional.util.AppBase;
import com.britevio.professional.util.CustomHttpClient;
import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.SPUserPayment;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuSlider implements View.OnClickListener{
	private final AppBase base;
	private RadioButton rbDashBoard;
	private Activity activity;
	private SlidingMenu menu;
	public Context mContext;
	private RadioGroup rgMenu;
	private TextView tvName;
	private RadioButton rbProfile;
	private RadioButton rbPayment;
	private RadioButton rbRefer;
	private RadioButton rbCallHistory;
	private RadioButton rbLogout,rbChangePassword;

	public MenuSlider(Activity _activity, Context _context, SlidingMenu _menu) {
		this. mContext = _context;
		this. menu = _menu;
		this.activity =  _activity;
		// Created before slidemenu() runs, because every sidebar view is looked up through base.
		base = new AppBase(activity, menu);
		slidemenu(mContext);
	}

	/**
	 * Builds a new SlidingMenu from mContext, replacing whatever menu the constructor received.
	 * _context is only cast to attach the menu, so it must be an Activity or a ClassCastException
	 * follows.
	 */
	public SlidingMenu slidemenu(Context _context) {
		menu = new SlidingMenu(mContext);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindOffset(50);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		// This resource offset replaces the 50 set just above.
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity((Activity) _context, SlidingMenu.SLIDING_CONTENT);
		// setMenu inflates the sidebar layout, so every lookup below must follow it.
		menu.setMenu(R.layout.sidebar);
		rgMenu = (RadioGroup) menu.findViewById(R.id.rg_sidebar);
		
		tvName = base.getTextView(R.id.tv_sidebar_name);
		// The name is read once here; later changes to the stored first or last name appear only
		// when the menu is rebuilt.
		tvName.setText(SPUser.getString(activity, "firstName")+" "+SPUser.getString(activity, "lastName"));
		rbDashBoard = base.getRadioButton(R.id.rb_sidebar_home);
		rbDashBoard.setChecked(true);
		rbPayment = base.getRadioButton(R.id.rb_sidebar_payment);
		rbProfile = base.getRadioButton(R.id.rb_sidebar_profile);
		rbChangePassword = base.getRadioButton(R.id.rb_sidebar_change_password);
		rbCallHistory = base.getRadioButton(R.id.rb_sidebar_call_history);
		rbRefer = base.getRadioButton(R.id.rb_sidebar_refer);
		rbLogout = base.getRadioButton(R.id.rb_sidebar_logout);

		rbDashBoard.setOnClickListener(this);
		rbPayment.setOnClickListener(this);
		rbProfile.setOnClickListener(this);
		rbChangePassword.setOnClickListener(this);
		rbCallHistory.setOnClickListener(this);
		rbRefer.setOnClickListener(this);
		rbLogout.setOnClickListener(this);

		return menu;
	}

	/**
	 * Moves the check to the button for the given screen and closes the menu without animation;
	 * values with no button, such as LOGIN or SIGN_UP, fall back to the dashboard.
	 */
	public void updateSelection(VFragment id) {
		switch (id) {
		case DASHBOARD:
			rbDashBoard.setChecked(true);
			break;
		case PROFILE:
			rbProfile.setChecked(true);
			break;
		case CHANGE_PASSWORD:
			rbChangePassword.setChecked(true);
			break;
		case PAYMENT:
			rbPayment.setChecked(true);
			break;
		case CALL_HISTORY:
			rbCallHistory.setChecked(true);
			break;
		case REFER:
			rbRefer.setChecked(true);
			break;
		default:
			rbDashBoard.setChecked(true);
			break;
		}

		menu.showContent(false);
	}

	@Override
	public void onClick(View v) {
		// Each navigation case toggles the menu first, then swaps the fragment with a null second
		// argument only when the host is HomeActivity; any other host just gets a toast and stays
		// where it is.
		switch (v.getId()) {
		case R.id.rb_sidebar_home:
			menu.toggle();
			if (activity instanceof HomeActivity) {
				((HomeActivity) activity).changeFragment(VFragment.DASHBOARD,
						null);
			} else {
				Toast.makeText(activity, "Comming Soon..!!", Toast.LENGTH_LONG).show();
			}

			break;

		case R.id.rb_sidebar_profile:
			menu.toggle();
			if (activity instanceof HomeActivity) {
				((HomeActivity) activity).changeFragment(VFragment.PROFILE,
						null);
			} else {
				Toast.makeText(activity, "Comming Soon..!!", Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.rb_sidebar_change_password:
			menu.toggle();
			if (activity instanceof HomeActivity) {
				((HomeActivity) activity).changeFragment(VFragment.CHANGE_PASSWORD,
						null);
			} else {
				Toast.makeText(activity, "Comming Soon..!!", Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.rb_sidebar_payment:
			menu.toggle();
			if (activity instanceof HomeActivity) {
				((HomeActivity) activity).changeFragment(VFragment.PAYMENT, null);
			} else {
				Toast.makeText(activity, "Comming Soon..!!", Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.rb_sidebar_call_history:
			menu.toggle();
			if (activity instanceof HomeActivity) {
				((HomeActivity) activity).changeFragment(VFragment.CALL_HISTORY, null);
			} else {
				Toast.makeText(activity, "Comming Soon..!!", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rb_sidebar_refer:
			menu.toggle();
			if (activity instanceof HomeActivity) {
				((HomeActivity) activity).changeFragment(VFragment.REFER, null);
			} else {
				Toast.makeText(activity, "Comming Soon..!!", Toast.LENGTH_LONG).show();
			}

			break;

		case R.id.rb_sidebar_logout:
			// Mark the professional offline, then clear local session data
			JSONObject jsonObject=new JSONObject();
			try {
				jsonObject.put("email",SPUser.getString(activity, "email"));
				jsonObject.put("password",SPUser.getString(activity, "o_pass"));
				// The stored email and password identify the account, and onlineFlag N asks the
				// server to mark it offline.
				jsonObject.put("onlineFlag","N");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Local data is cleared only inside the success callback, so nothing is wiped unless
			// the request succeeds.
			new CustomHttpClient(activity).executeHttp("https://www.app-backend.example/mobileapp/apis/professional/account/GoOnlineOffline", jsonObject.toString(), null, new CustomHttpClient.OnSuccess() {

				@Override
				public void onSucess(String result) {
					try {
						menu.toggle();
						// User and payment preferences and the local database are wiped before
						// InitialActivity starts; finish() then drops this activity so Back cannot
						// return to the logged-in screen.
						SPUser.clear(activity);
						SPUserPayment.clear(activity);
						new  DBHolder(activity).deleteAll();
						activity.startActivity(new Intent(activity, InitialActivity.class));
						activity.finish();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}, null, CustomHttpClient.Method.POST);

			break;

		}
	}
}
