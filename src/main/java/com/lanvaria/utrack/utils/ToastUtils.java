/*
 * Shows a toast built from the dailytracer_toast layout with the given text and duration.
 */
package com.lanvaria.utrack.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaria.utrack.R;

/**
 * 自定义样式的Toast，可在任意线程调用，显示工作交给主线程
 */
public class ToastUtils {

	public static void dailytracershow(final LayoutInflater inflater,
			final Context context, final String text, final int duration) {
		// All the work, including inflation, is posted to the main looper. The calling thread only
		// queues it, and the toast appears once the main thread runs it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// With a null root the layout's root layout params are dropped, and the inflated
				// view becomes the toast's whole content.
				View view = inflater.inflate(R.layout.dailytracer_toast, null);
				((TextView) view.findViewById(R.id.tv_toast)).setText(text);
				Toast toast = new Toast(context);
				toast.setView(view);
				toast.setDuration(duration);
				toast.show();
			}
		});
	}
}
