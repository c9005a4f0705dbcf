/*
 * Base class for the Robolectric tests. Before each test it starts a Backend, routes plain-http
 * traffic to it and fixes the device's ANDROID_ID. After each test it stops the backend and
 * restores the Play services status. waitFor, toastText and home drive the main looper while the
 * app's worker threads run.
 */
package com.lanvaria.utrack;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Supplier;

import server.Backend;

/** The host's part for the tests: the backend replacement behind the proxy setting, and a device id. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * A fixed device id; the app derives its own device id from it, as PushRegistrationTest
	 * checks.
	 */
	protected static final String ANDROID_ID = "5f3c1a0e9b7d2c41";
	protected Application app;
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		app = RuntimeEnvironment.getApplication();
		backend = new Backend(0);
		// http.proxyHost and http.proxyPort apply to the whole JVM, so every HttpURLConnection
		// request in the test goes to this backend whatever host its URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(backend.port()));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
	}

	@After
	public void stopBackend() {
		backend.stop();
		// Tests such as the Play services error case change this shared static, and resetting it
		// keeps the next test on the success path.
		GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
	}

	/** Runs the main looper, 100 ms a step, while background threads work, until value is not null. */
	protected static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Each step advances the main looper by 100 ms of virtual time and then sleeps 50 ms
			// of real time for worker threads. The wait gives up after 100 steps, about 5 s of
			// real time plus the looper work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			T result = value.get();
			// Boolean.FALSE counts as not ready, so a supplier of a boolean condition works as
			// well as one that returns an object.
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(50);
		}
		fail("timed out");
		return null;
	}

	protected static String toastText() {
		// Idling first lets toasts that ToastUtils posted to the main looper be shown before the
		// latest one is read.
		shadowOf(Looper.getMainLooper()).idle();
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString();
	}

	protected static MainActivity home() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling runs the pending home fragment transaction so its views can be found.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}
}
