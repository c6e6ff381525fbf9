/*
 * Application-wide holder for one flag that records whether a call is in progress.
 */
package com.britevio.professional;

import android.app.Application;

public class BritevioPRO extends Application {
	private boolean onGoingCall;

	public boolean getOnGoingCall() {
		return onGoingCall;
	}

	public void setOnGoingCall(boolean onGoingCall) {
		this.onGoingCall = onGoingCall;
	}

}
