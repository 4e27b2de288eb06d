/*
 * Reports a package's status for a query, broadcasts package status changes inside the app, and
 * removes a download from AppCache. An installed package is judged by version code; one that isn't
 * installed takes the status of its download record matched by url, or stays NONE.
 */
package com.bridetra.platform.download.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bridetra.platform.db.DbManager;
import com.bridetra.platform.download.PackageMode;
import com.bridetra.platform.download.mode.DownloadAppInfo;
import com.bridetra.platform.download.mode.QueryInput;

import java.util.HashMap;
import java.util.Map;

public class PackageHelper {
	public static final String ACTION_PACKAGE_STATUS_CHANGED = "com.bridetra.platform.download.STATUS_CHANGED";

	/** The package's status: installed, updatable, its download's status, or none. */
	public static Map<QueryInput, PackageMode> queryPackageStatus(QueryInput input) {
		PackageMode mode = new PackageMode();
		try {
			// Throws NameNotFoundException when the package isn't installed, which sends the
			// lookup to the download records.
			int installed = AppUtil.getApplicationContext().getPackageManager().getPackageInfo(input.packageName, 0).versionCode;
			// Installed 5 against asked 6 gives UPDATABLE; installed 6 or higher gives INSTALLED.
			mode.status = installed < input.versionInt ? PackageMode.UPDATABLE : PackageMode.INSTALLED;
		} catch (PackageManager.NameNotFoundException e) {
			for (DownloadAppInfo d : DbManager.getAppDbHandler().getDownloads()) {
				// When several records share the url, the last one read decides.
				if (d.getDownloadUrl().equals(input.downloadUrl)) {
					mode.status = d.getStatus();
				}
			}
		}
		// Returns a one-entry map keyed by the query itself.
		Map<QueryInput, PackageMode> result = new HashMap<QueryInput, PackageMode>();
		result.put(input, mode);
		return result;
	}

	public static void notifyPackageStatusChanged(String gameId, String url, String saveDest, String packageName,
			String name, String version, int versionInt, long downloadId, int status, String reason,
			Long currentBytes, Long totalBytes) {
		Context context = AppUtil.getApplicationContext();
		// setPackage keeps the broadcast inside this app; every argument travels as its own extra.
		context.sendBroadcast(new Intent(ACTION_PACKAGE_STATUS_CHANGED).setPackage(context.getPackageName())
				.putExtra("game_id", gameId).putExtra("url", url).putExtra("save_dest", saveDest)
				.putExtra("package", packageName).putExtra("name", name).putExtra("version", version)
				.putExtra("version_int", versionInt).putExtra("download_id", downloadId).putExtra("status", status)
				.putExtra("reason", reason).putExtra("current_bytes", currentBytes).putExtra("total_bytes", totalBytes));
	}

	/** Drops that download from AppCache's list. */
	public static void removeMergeGame(String gameId, String url, long downloadId) {
		// Removing inside the loop works because the list is copy-on-write and the loop walks a
		// snapshot.
		for (DownloadAppInfo d : AppCache.getInstance().downloads) {
			// Both the id and the url must match before the record is dropped.
			if (d.getDownloadId() == downloadId && url.equals(d.getDownloadUrl())) {
				AppCache.getInstance().downloads.remove(d);
			}
		}
	}
}
