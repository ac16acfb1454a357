/*
 * Reads the installed version name from the package manager and returns an empty string if looking
 * up the app's own package fails.
 */
package r001.edu.client.dao;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public class UtilDao {

	/** 已安装的版本名称 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
