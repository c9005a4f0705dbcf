/*
 * Reads the versionName of the calling app's own package from the package manager.
 */
package com.lanvaria.utrack.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用信息工具类
 */
public class AppInfoUtils {

	/**
	 * @return the versionName of this package from the {@code PackageManager}.
	 */
	public static String getAppVersionName(Context context) {
		try {
			// Flag 0 requests no extra package details. The package is always the caller's own, so
			// a lookup failure is rethrown as an unchecked exception rather than passed on as a
			// checked one.
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
