/*
 * Checks and installs apk files through the package manager.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class PackageUtil {
	/** True when the package manager can read the file as an apk. */
	public static boolean isApkValid(Context context, String path) {
		// A null path gives false without asking the package manager; getPackageArchiveInfo
		// returns null for a file it cannot parse.
		return path != null && context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
	}

	/** Starts the system installer on the apk. */
	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// Needed when the context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
