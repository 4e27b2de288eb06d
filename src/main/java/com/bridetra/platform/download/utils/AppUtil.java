/*
 * Holds the application context for the other helpers and answers package questions: system flag,
 * label and version, and whether this process is in front. It also asks an update server on a
 * background thread for a newer client and, when one exists, queues it through DownloadUtil. init
 * must run before any method that reads the context.
 */
package com.bridetra.platform.download.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import com.bridetra.platform.download.DownloadUtil;
import com.bridetra.platform.download.mode.DownloadAppInfo;
import com.bridetra.platform.download.mode.InstalledAppInfo;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class AppUtil {
	/** The update server: answers {"versionCode": n, "versionName": "...", "url": "apk url"}. */
	public static String UPDATE_URL = "http://localhost:8080/client/update";

	private static Context applicationContext;

	public static void init(Context context) {
		// Stores the application context so a passed-in activity isn't kept alive.
		applicationContext = context.getApplicationContext();
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	/** Whether the package is a system app; null when it isn't installed. */
	public static Boolean isSystemPackage(PackageManager pm, String pkg) {
		try {
			// FLAG_SYSTEM is one bit of flags; a nonzero AND means the bit is set.
			return (pm.getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static InstalledAppInfo loadAppInfo(PackageManager pm, String pkg) {
		try {
			PackageInfo info = pm.getPackageInfo(pkg, 0);
			// Falls back to the package name as label when there is no application info.
			String label = info.applicationInfo == null ? pkg : String.valueOf(pm.getApplicationLabel(info.applicationInfo));
			return new InstalledAppInfo(pkg, label, info.versionName, info.versionCode);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isAppForeground() {
		ActivityManager am = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
		if (am.getRunningAppProcesses() != null) {
			for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
				// Finds this process by pid; if it isn't in the list the answer is false.
				if (p.pid == Process.myPid()) {
					return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/** Asks the update server for the newest client; a newer one than this app is queued for download. */
	public static void checkClientUpdate() {
		final Context context = applicationContext;
		new Thread() {
			@Override
			public void run() {
				try {
					// The \\A delimiter makes next() return the whole reply as a single token.
					Scanner in = new Scanner(new URL(UPDATE_URL).openStream(), "UTF-8").useDelimiter("\\A");
					JSONObject reply = new JSONObject(in.next());
					in.close();
					InstalledAppInfo own = loadAppInfo(context.getPackageManager(), context.getPackageName());
					int newest = reply.getInt("versionCode");
					// Compares version codes: a reply of 12 against installed 11 queues a
					// download, while equal or lower does nothing.
					if (own != null && newest > own.versionInt) {
						// Id -1 marks a record not yet in DownloadManager; enqueue replaces it and
						// fills in destination and status.
						DownloadUtil.enqueue(context, new DownloadAppInfo(-1, own.packageName, own.name,
								reply.optString("versionName"), newest, reply.getString("url"), "", null, 0));
					}
				} catch (Exception e) {
					// Network, parsing and queueing errors are only logged, and the thread ends.
					Log.w("AppUtil", "client update check failed: " + e);
				}
			}
		}.start();
	}
}
