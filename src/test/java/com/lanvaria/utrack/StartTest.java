/*
 * Covers the launch path from SplashActivity to MainActivity. The version is shown, the backend is
 * asked for a newer version, and an update dialog is offered when one exists. A missing network is
 * reported with a toast, and accepting the update downloads the APK through UpdateService and
 * opens it for install. Every path still starts MainActivity.
 */
package com.lanvaria.utrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.lanvaria.utrack.update.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StartTest extends AppTestCase {

	private SplashActivity launch() {
		// Launches with the same intent a phone's launcher would send.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
	}

	/** Launches with a newer version on the backend and presses button in the "Update check" dialog. */
	private SplashActivity answerUpdate(int button) throws InterruptedException {
		// 2 is newer than version code 1, which the app sends, so the dialog appears.
		backend.latestVersion = 2;
		SplashActivity splash = launch();
		// The check runs in the background, so the test waits until the latest dialog is titled
		// "Update check".
		waitFor(() -> {
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && "Update check".equals(shadowOf(dialog).getTitle()) ? dialog : null;
		}).getButton(button).performClick();
		// Idling runs whatever the click posted, after which MainActivity must have been started
		// whichever button was pressed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		return splash;
	}

	@Test
	public void launchShowsVersionAndGoesOnToHome() throws Exception {
		SplashActivity splash = launch();
		// The app's versionName.
		assertEquals("1.0", ((TextView) splash.findViewById(R.id.tv_splash_version)).getText().toString());
		Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The app sends its version code as a query parameter, and requests records the paths the
		// backend received.
		assertTrue(backend.requests.contains("/support/appVersion?versionCode=1"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.editText1).isShown());
		assertTrue(main.findViewById(R.id.track).isShown());
	}

	@Test
	public void newerVersionOffersUpdateAndCancelGoesOn() throws Exception {
		// Cancelling still continues to home and finishes the splash.
		assertTrue(answerUpdate(AlertDialog.BUTTON_NEGATIVE).isFinishing());
	}

	@Test
	public void withoutNetworkToastsAndGoesOnToHome() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		SplashActivity splash = launch();
		Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("no network", toastText());
		// No version request was made without a network.
		assertFalse(backend.requests.contains("/support/appVersion?versionCode=1"));
	}

	@Test
	public void downloadFetchesTheNewVersionAndOffersItForInstall() throws Exception {
		Intent update = shadowOf(answerUpdate(AlertDialog.BUTTON_POSITIVE)).getNextStartedService();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		assertEquals("http://www.app-backend.example/update.apk", update.getStringExtra("url"));

		// Robolectric only records startService calls, so the service is created and started by
		// hand.
		Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		// UpdateService starts the install screen through its own context, which Robolectric
		// records on the application. The download runs on the service's thread, hence the wait.
		Intent install = waitFor(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must match the backend's data file byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/data/update.apk")),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}
