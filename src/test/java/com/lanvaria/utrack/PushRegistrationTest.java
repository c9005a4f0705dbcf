/*
 * Covers push registration run from SplashActivity and read back through the "SplashActivity"
 * preferences file. On success, the registration id, the device id and a "Y" flag are stored, and
 * the backend holds the id as that device's client key. On a recoverable Play services error, a
 * dialog is shown, empty ids are stored and nothing is sent.
 */
package com.lanvaria.utrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

public class PushRegistrationTest extends AppTestCase {

	private SharedPreferences prefs() {
		return app.getSharedPreferences("SplashActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void registersAndCommitsTheClientKey() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Registration runs in the background, so the test waits until registration_id is
		// non-empty. An empty value is mapped to null because waitFor keeps waiting only on null
		// or false.
		String regId = waitFor(() -> "".equals(prefs().getString("registration_id", ""))
				? null : prefs().getString("registration_id", ""));
		String deviceId = prefs().getString("device_id", "");
		// The device id is the name-based UUID of the ANDROID_ID bytes set in AppTestCase.
		assertEquals(UUID.nameUUIDFromBytes(ANDROID_ID.getBytes("utf8")).toString(), deviceId);
		assertEquals(regId, backend.clientKeys.get(deviceId));
		assertEquals("Y", prefs().getString("isRegistOwnServer", ""));
	}

	@Test
	public void recoverableErrorShowsTheDialogAndStoresEmptyIds() throws Exception {
		// AppTestCase resets this to SUCCESS after the test.
		GooglePlayServicesUtil.status = ConnectionResult.SERVICE_MISSING;
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Google Play services", shadowOf(dialog).getTitle());
		// A default of null shows that the empty strings were actually written, not merely absent.
		assertEquals("", prefs().getString("registration_id", null));
		assertEquals("", prefs().getString("device_id", null));
		assertTrue(backend.clientKeys.isEmpty());
	}
}
