/*
 * Downloads an APK in the background and hands it to the system installer. onStartCommand reads
 * the "app_name" and "url" extras and starts a worker thread that calls download. download streams
 * the response into a file and reports progress through showNotification. On success the thread
 * posts a finished notification and starts the install screen; on IOException it posts a failure
 * notification. In both cases the service stops itself, and because all notifications share one
 * id, each replaces the previous one.
 */
package com.lanvaria.utrack.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载新版本：通知栏显示进度，下载完后打开安装界面，然后停止服务
 */
public class UpdateService extends Service {
	private static final int NOTIFICATION_ID = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String appName = intent.getStringExtra("app_name");
		final String url = intent.getStringExtra("url");
		new Thread() {
			@Override
			public void run() {
				// getExternalFilesDir returns null when external storage is unavailable, and the
				// APK then goes to the internal cache directory under the name of the app plus
				// ".apk".
				File dir = getExternalFilesDir(null);
				File file = new File(dir != null ? dir : getCacheDir(), appName + ".apk");
				try {
					download(url, file, appName);
					showNotification(appName, "Download finished", -1);
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(file),
							"application/vnd.android.package-archive");
					// The install screen is started from a service, which has no task of its own,
					// so FLAG_ACTIVITY_NEW_TASK is required.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch (IOException e) {
					e.printStackTrace();
					showNotification(appName, "Download failed", -1);
				}
				// Reached after both success and failure, so the service does not outlive its
				// thread.
				stopSelf();
			}
		}.start();
		// If the process is killed mid-download the service is not recreated, so the download is
		// not resumed automatically.
		return START_NOT_STICKY;
	}

	private void download(String url, File file, String appName) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status outside 200 to 299 fails. For example, a 404 reply throws IOException
			// "404 Not Found" before any file is written.
			if (conn.getResponseCode() / 100 != 2) {
				throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());
			}
			// This is -1 when the server sends no length, and then no progress notifications are
			// posted.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				int done = 0;
				// Starts at -1 so the first chunk always posts a notification, even at 0%.
				int percent = -1;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					// 进度变化时才更新通知
					if (total > 0 && done * 100L / total != percent) {
						percent = (int) (done * 100L / total);
						showNotification(appName, "Downloading " + percent + "%", percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * @param percent 下载进度，-1表示不显示进度条
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(String title, String text, int percent) {
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(percent < 0 ? android.R.drawable.stat_sys_download_done
						: android.R.drawable.stat_sys_download)
				.setContentTitle(title)
				.setContentText(text);
		if (percent >= 0) {
			builder.setProgress(100, percent, false);
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.notify(NOTIFICATION_ID, builder.build());
	}
}
