/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (play-services is not served here and
 * is a device service): only the members that the app calls. The status it answers is held here,
 * SUCCESS unless a test sets another.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
	/** The status that this device's Play services answer. */
	public static int status = ConnectionResult.SUCCESS;

	/**
	 * Ignores the context and returns status; the library checks the device.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return status;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String message;
		if (errorCode == ConnectionResult.SERVICE_MISSING) {
			message = "Google Play services is missing.";
		} else if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			message = "Google Play services must be updated.";
		} else if (errorCode == ConnectionResult.SERVICE_DISABLED) {
			message = "Google Play services is disabled.";
		} else {
			return null;
		}
		// Only an OK button that closes, unlike the library's dialog, which leads to a fix.
		return new AlertDialog.Builder(activity).setTitle("Google Play services")
				.setMessage(message).setPositiveButton(android.R.string.ok, null).create();
	}
}
