/*
 * Holds a process-wide application internal name, set to a default in a static initializer and
 * replaceable through initialize, and reads the installed package's version name.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApplicationHelper {
	private static String mApplicationInternalName;

	static {
		mApplicationInternalName = "com.sampleauthor.Common";
	}
	
	public static void initialize(String ApplicationInternalName) {
		mApplicationInternalName = ApplicationInternalName;
	}
	
	public static String getApplicationInternalName() {
		return mApplicationInternalName;
	}
	
	public static String getVersion(Context context) {
		// Returned unchanged if the package manager cannot find this app's own package.
		String version = "n/a";
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		
		return version;
	}
}
