/*
 * Helpers that start an activity by class, either at once or after a delay on the main thread
 * followed by finishing the current activity.
 */
package com.lanvaria.utrack.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * 页面跳转工具类
 */
public class IntentUtils {

	public static void startActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	/**
	 * 延迟ms毫秒后在主线程跳转，并关闭当前页面
	 */
	public static void startActivityForDelayAndFinish(final Activity activity,
			final Class<?> cls, long ms) {
		// Posting to the main looper lets callers use this from any thread. The activity stays
		// referenced until the delay runs, and even a delay of 0 runs later rather than inside
		// this call.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(activity, cls);
				activity.finish();
			}
		}, ms);
	}
}
