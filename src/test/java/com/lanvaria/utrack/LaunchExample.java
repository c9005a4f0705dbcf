/*
 * Runs the app from its launcher entry under Robolectric and prints the visible texts of the first
 * screen and of the next activity it starts. It starts no backend itself and only points the proxy
 * properties at one that is already listening.
 */
package com.lanvaria.utrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app as a phone's launcher does, against the backend replacement started beforehand
 * (java stubs/backend/server/Backend.java PORT), and prints each screen it reaches. Not part of the
 * default test run: mvn test -Dtest=LaunchExample -Dbackend.port=PORT
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

	@Test
	public void launch() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Without -Dbackend.port, the port defaults to 8098.
		System.setProperty("http.proxyPort", System.getProperty("backend.port", "8098"));
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5f3c1a0e9b7d2c41");
		// The launcher intent names whatever activity the manifest marks as the launcher, so the
		// class is resolved at run time.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lanvaria.utrack");
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		print(activity);
		Intent next = null;
		// Polls up to 100 times until the first activity records a start. Each poll advances the
		// main looper 100 ms and sleeps 50 ms for background work.
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			next = shadowOf(activity).getNextStartedActivity();
		}
		print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get());
	}

	private static void print(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("Screen " + activity.getClass().getSimpleName() + ":" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		// GONE and INVISIBLE views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Texts are appended depth-first in child order, each as " [text]"; for example, a text
		// view showing 1.0 adds " [1.0]".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
