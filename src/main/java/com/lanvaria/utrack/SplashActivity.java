/*
 * Runs the launch screen: it plays a 2.2-second zoom animation on the root layout while a
 * background task gets a GCM registration ID, posts it with a hashed device ID to the backend and
 * caches both in private preferences. When the animation ends, onAnimationEnd decides whether to
 * ask the backend for a newer version. The answer either shows an update dialog or goes straight
 * to MainActivity and finishes. The fields regid, deviceid, isRegistOwnServer and gcm are shared
 * by onCreate, getRegistrationId and the registration task, so they are read and changed from both
 * the UI thread and a worker thread.
 */
package com.lanvaria.utrack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanvaria.utrack.update.UpdateService;
import com.lanvaria.utrack.utils.AppInfoUtils;
import com.lanvaria.utrack.utils.IntentUtils;
import com.lanvaria.utrack.utils.MyHttpUtils;
import com.lanvaria.utrack.utils.ToastUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;

/**
 * Listens to its own splash animation so that navigation happens only after the zoom completes.
 */
public class SplashActivity extends Activity implements Animation.AnimationListener {
	/**
	 * Kept as a field so onDestroy can dismiss the update dialog if the activity is destroyed
	 * while it is showing.
	 */
	public AlertDialog alert;
	private RelativeLayout rl_splash_root;
	private TextView tv_splash_version;
	public final static String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Preference key whose value is the string "Y" or "N", not a boolean, recording whether the
	 * stored regid reached the backend.
	 */
	private static final String REGIST_TO_OWNSERVER = "isRegistOwnServer";
	private static final String PROPERTY_DEVICE_ID = "device_id";
	public static final String BASE_URL = "http://www.app-backend.example";
	Context context;
	GoogleCloudMessaging gcm;
	String regid;
	/**
	 * Starts true so a fresh registration asks GCM for a regid. It becomes false when Play
	 * Services is unavailable, when a stored regid is flagged "N", or when the backend rejects a
	 * post.
	 */
	private boolean isRegistOwnServer = true;
	String deviceid;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Used only by onAnimationEnd for the "update" preferences; storeRegistrationId uses its own
	 * local editor.
	 */
	private SharedPreferences.Editor editor;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		// The application context, not the activity, is what the preference helpers and background
		// task receive.
		context = getApplicationContext();
		// 检查本机GooglePlayService是否可用，
		// 如果不可用，regid和设备id都存为空，否则读取或注册regid
		if (checkGooglePlayServicesAvailable()) {
			System.out.println("GooglePlayService可用。。。");
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);
			// getRegistrationId returns empty both when nothing is stored and when the stored
			// entry carries a different versionCode, so either case starts a fresh registration.
			if (regid.isEmpty()) {
				System.out.println("第一次打开，还没有regid");
				registerInBackground();
			}
		} else {
			System.out.println("GooglePlayService不可用。。。");
			// Without Play Services, an empty regid and device ID are stored with the flag "N",
			// together with the current version code.
			regid = "";
			isRegistOwnServer = false;
			deviceid = "";
			storeRegistrationId(context, regid, deviceid);
		}
		tv_splash_version = (TextView) findViewById(R.id.tv_splash_version);
		tv_splash_version.setText(AppInfoUtils.getAppVersionName(this));
		rl_splash_root = (RelativeLayout) findViewById(R.id.rl_splash_root);
		// Scales from 110% to 130% around the layout's centre. fillAfter keeps the final frame
		// instead of snapping back, and the listener's onAnimationEnd fires after 2200 ms.
		ScaleAnimation sa = new ScaleAnimation(1.1f, 1.3f, 1.1f, 1.3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		sa.setDuration(2200);
		AnimationSet as = new AnimationSet(false);
		as.addAnimation(sa);
		as.setFillAfter(true);
		as.setAnimationListener(this);
		rl_splash_root.startAnimation(as);
	}

	/**
	 * 检查是否有新版本，如果检查到有新版本，提示比需更新，否则直接进入主页面
	 */
	private void checkVersion() {
		// The version query runs on a worker thread. Any exception becomes the string "error",
		// which fails the "Y" test below and so leads straight to MainActivity.
		new AsyncTask(){
			@Override
			protected String doInBackground(Object... params) {
				String msg;
				try {
					msg = hasNewVersion();
					System.out.println(msg);
				} catch (Exception e) {
					msg = "error";
					e.printStackTrace();
				}
				return msg;
			}
			@Override
			protected void onPostExecute(final Object result) {
				// 返回格式为 "Y,下载地址"，Y表示有新版本
				String[] s = result.toString().split(",");
				// The reply is split on commas: "Y,<address>" gives s[0] "Y" and puts the address
				// in s[1] for the Download and Google play buttons. Any other first field, such as
				// "N" or "error", skips the dialog.
				if (s[0].equals("Y")) {
					try {
						// Not cancelable, so the user must pick one of the three buttons, and each
						// of them leads to MainActivity.
						alert = new AlertDialog.Builder(SplashActivity.this)
								.setTitle("Update check")
								.setCancelable(false)
								.setMessage("There is a higher version of TraceApp Which provide better services.")
								.setPositiveButton("Download",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												//下载工作==>后台服务
												Intent updateIntent = new Intent(SplashActivity.this,UpdateService.class);
												// UpdateService gets the app name and the download
												// address as the "app_name" and "url" extras. The
												// splash then moves on at once while the service
												// does the download.
												updateIntent.putExtra("app_name",getResources().getString(R.string.app_name));
												updateIntent.putExtra("url",s[1]);
												startService(updateIntent);
												dialog.dismiss();
												IntentUtils.startActivity(
														SplashActivity.this,
														MainActivity.class);
												overridePendingTransition(
														R.anim.enteralpha,
														R.anim.exitalpha);
												finish();
											}
										})
								.setNeutralButton(
										"Google play",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent();
												// Opens the address with whichever app handles a
												// VIEW intent; MainActivity follows after a 3000 ms
												// delay rather than at once.
												intent.setAction("android.intent.action.VIEW");
												Uri content_url = Uri.parse(s[1]);
												intent.setData(content_url);
												startActivity(intent);
												// 延迟进入主页面
												IntentUtils
														.startActivityForDelayAndFinish(
																SplashActivity.this,
																MainActivity.class,
																3000);

												dialog.dismiss();
											}
										})
								.setNegativeButton(
										"Cancel",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												IntentUtils.startActivity(
														SplashActivity.this,
														MainActivity.class);
												finish();
											}
										}).create();
						alert.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Any reply that does not start with "Y" enters MainActivity with the same
					// fade transition as the Download path.
					IntentUtils.startActivity(SplashActivity.this,
							MainActivity.class);
					overridePendingTransition(R.anim.enteralpha,
							R.anim.exitalpha);
					finish();
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * 向後台发送网络请求，验证这个版本号是不是最新的
	 * 
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	protected String hasNewVersion() throws ClientProtocolException, IOException {
		// Sends the installed versionCode as a query parameter, so versionCode 12 gives
		// "/support/appVersion?versionCode=12". The raw response body goes back for onPostExecute
		// to parse.
		return MyHttpUtils.get(BASE_URL
				+ "/support/appVersion?versionCode=" + getAppVersion(context));
	}

	/**
	 * 把得到的regid当作一个键值对存储在本地。存储的同时，存入deviceid,appVersion,本地AppVersionName
	 * 
	 * @param regId
	 *            为注册返回的regid
	 * @param deviceid
	 *            为android_ID加密算法获得
	 */
	private void storeRegistrationId(Context context, String regId,
			String deviceid) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		String appVersionName = getAppVersionName(context);
		System.out.println("把regid保存到本地。。。");
		SharedPreferences.Editor editor = prefs.edit();
		// Writes isRegistOwnServer as it is at call time, so call order matters: a store made
		// after sendRegistrationIdToBackend records whether that post succeeded.
		editor.putString(REGIST_TO_OWNSERVER, (isRegistOwnServer ? "Y" : "N"));
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putString(PROPERTY_DEVICE_ID, deviceid);
		// getRegistrationId later compares against this stored versionCode, which drops the regid
		// after the app's version code changes.
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.putString("versionName", appVersionName);
		// commit writes synchronously, and this method is called from both the UI thread and the
		// background task.
		editor.commit();
	}

	/**
	 * @return Application's version name from the {@code PackageManager}.
	 */
	private String getAppVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * 获取存储在包里面的版本号，不能获取到sharedPreference中的版本号
	 */
	private int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * 检查本地存储，并得到regid和isRegistToOwnServer,如果存在，也存储这两个变量
	 * 
	 * @param context
	 *            上下文，获取sharepreference值至关重要
	 * @return regid 如果为空，返回空
	 */
	@SuppressLint("NewApi")
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		String storedDeviceId = prefs.getString(PROPERTY_DEVICE_ID, "");
		String isRegistToOwnServer = prefs.getString(REGIST_TO_OWNSERVER, "");
		// An empty stored regid simply falls through; the version check below still runs but
		// cannot change an empty result.
		if (registrationId.isEmpty()) {
			// 如果没有读取到，regid和设备id都重新进行注册
			registrationId = "";
		} else if (!registrationId.isEmpty()) {
			// 如果在本地读取到了，但是这个regid没有被保存到服务器上，
			// 重新发送到服务器
			if (isRegistToOwnServer.equals("N")) {
				regid = registrationId;
				deviceid = storedDeviceId;
				isRegistOwnServer = false;
				registerInBackground();// 重新进行注册，把自己服务器上的regID刷新一边
			}
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			registrationId = "";
		}
		return registrationId;
	}

	/**
	 * 后台注册设备到GCM服务器，返回regid 然后再regid信息发送到我们自己的服务器上
	 */
	private void registerInBackground() {
		// doInBackground asks GCM for a new regid only when isRegistOwnServer is true. Otherwise
		// it reposts the regid and deviceid already held in the fields.
		new AsyncTask() {
			@Override
			protected String doInBackground(Object... params) {
				System.out.println("后台注册regid。。。。");
				String msg;
				try {
					if (isRegistOwnServer) {
						if (gcm == null) {
							System.out.println("gcm为空。。。。");
							gcm = GoogleCloudMessaging.getInstance(context);
						}
						System.out.println("gcm不为空。。。。");
						System.out.println("拿着SENDER_ID去google服务器注册。。。");
						// register blocks on the network, which is why it runs here. The device ID
						// is the UUID derived from ANDROID_ID.
						regid = gcm.register(SENDER_ID);
						deviceid = getDeviceUuid().toString();
						System.out.println("gcm注册成功，返回regid。。。");
						System.out.println("regID为：" + regid);
						System.out.println("deviceID为：" + deviceid);
					}
					// 上传注册信息到后台服务器
					sendRegistrationIdToBackend(regid);
					// 向SharedPreferences存入registrationId
					storeRegistrationId(context, regid, deviceid);
					// Reached only after a successful backend post. A rejected post throws, skips
					// the store above and leaves isRegistOwnServer false for onPostExecute.
					msg = "success";
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println("fuck,注册失败。。。");
					msg = "error";
				}
				return msg;
			}
			@SuppressLint("NewApi")
			@Override
			protected void onPostExecute(final Object result) {
				// On "error" with a regid in hand, the values are saved with the current
				// isRegistOwnServer. That flag is false when the backend post failed, so the next
				// launch sees "N" and retries the post.
				if (result.toString().equals("error")) {
					if (!regid.isEmpty()) {
						System.out.println("regid还是空吗？？？？？？不是的。。。。");
						// 注册失败但已有regid时，仍保存到本地
						storeRegistrationId(context, regid, deviceid);
					} else {
						System.out.println("不能访问gcm进行注册");
					}
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * 发送注册GCM上获取到的regid到自己服务器。
	 * 
	 * @param regid
	 */
	protected void sendRegistrationIdToBackend(String regid) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// The device ID is computed again from ANDROID_ID rather than read from the deviceid
		// field; both come from the same derivation.
		params.put("deviceId", getDeviceUuid().toString()); 
		params.put("clientKey", regid);
		System.out.println("把得到的regid发给我们自己的服务器保存。。。成clientKey");
		String result = MyHttpUtils.post(BASE_URL
				+ "/CommitClientKey/commitClientKey", params);
		// Only the exact body "success" counts. Anything else clears isRegistOwnServer and throws,
		// so the caller skips its normal store.
		if (!result.equals("success")) {
			System.out.println("ourserver上注册失败");
			isRegistOwnServer = false;			
			throw new Exception();
		}
		System.out.println("ourserver上注册成功");
		isRegistOwnServer = true;
	}

	/**
	 * Returns the private preferences file named after this class's simple name, which every
	 * registration read and write shares.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// This sample app persists the registration ID in shared preferences,
		// but
		// how you store the regID in your app is up to you.
		return getSharedPreferences(SplashActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * 由android_id生成基于名称的UUID作为设备ID
	 */
	private UUID getDeviceUuid() {
		String m_szAndroidID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		System.out.println("这是未加密的deviceID=" + m_szAndroidID);
		UUID m_deviceUuid = null;
		try {
			// nameUUIDFromBytes builds an MD5-based (version 3) UUID, so the same ANDROID_ID
			// always gives the same device ID on every launch.
			m_deviceUuid = UUID.nameUUIDFromBytes(m_szAndroidID.getBytes("utf8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.out.println("这是加密的deviceID=" + m_deviceUuid.toString());
		return m_deviceUuid;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	boolean checkGooglePlayServicesAvailable() {
		int connectionStatusCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		Log.i("DEBUG",
				"checkGooglePlayServicesAvailable, connectionStatusCode="
						+ connectionStatusCode);
		SharedPreferences preferences = getApplication().getSharedPreferences(
				"gcm_error_time", MODE_PRIVATE);
		// Counts, in a separate "gcm_error_time" file, how many times the recoverable-error dialog
		// has been shown across launches.
		int times = preferences.getInt("times", 0);
		// While times is 0 to 3, a recoverable error shows the dialog, increments the count and
		// returns false. From the fifth failing launch the dialog is skipped and the check below
		// returns false, because the code is not SUCCESS.
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)
				&& times < 4) {
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
			times++;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("times", times);
			editor.commit();
			return false;
		}
		return connectionStatusCode == ConnectionResult.SUCCESS;
	}

	void showGooglePlayServicesAvailabilityErrorDialog(
			final int connectionStatusCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
						connectionStatusCode, SplashActivity.this,
						PLAY_SERVICES_RESOLUTION_REQUEST);
				// When getErrorDialog gives no dialog for the code, a long toast is shown instead.
				if (dialog == null) {
					Log.e("DEBUG",
							"couldn't get GooglePlayServicesUtil.getErrorDialog");
					Toast.makeText(SplashActivity.this,
							"incompatible version of Google Play Services",
							Toast.LENGTH_LONG).show();
				} else {
					dialog.show();
				}
			}
		});
	}

	/**
	 * dialog释放
	 */
	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		if (alert != null) {
			alert.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// With a network and "updatetimes" true (the default), the version check runs and the flag
		// becomes false. Otherwise the flag is reset to true and MainActivity opens at once, so
		// with steady connectivity the check runs on every second launch.
		SharedPreferences sp_update = getApplication().getSharedPreferences(
				"update", MODE_PRIVATE);
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Without a network only a toast is shown, and the else branch below still continues to
		// MainActivity.
		if (ni == null) {
			ToastUtils.dailytracershow(getLayoutInflater(), this,
					"no network", 3);
		}
		editor=sp_update.edit();
		if (ni != null && sp_update.getBoolean("updatetimes", true)) {
			checkVersion();
			editor.putBoolean("updatetimes", false);
			editor.commit();
		} else {
			editor.putBoolean("updatetimes", true);
			editor.commit();
			IntentUtils.startActivity(SplashActivity.this, MainActivity.class);
			overridePendingTransition(R.anim.enteralpha, R.anim.exitalpha);
			finish();
		}
	}

	/**
	 * Both remaining listener callbacks do nothing; only the end of the animation drives
	 * navigation.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
