/*
 * Keeps AppDao's installed-app and download records in step with the device: records non-system
 * apps, syncs stored download statuses with DownloadManager, drops finished downloads and
 * broadcasts app removal. Every method goes through DbManager, so getInstance builds a new
 * instance each call. refresh is the shared path: it reads every record, optionally limits them to
 * one package, and saves a record only when DownloadManager reports a different status.
 */
package com.bridetra.platform.download.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bridetra.platform.db.AppDao;
import com.bridetra.platform.db.DbManager;
import com.bridetra.platform.download.DownloadConfiguration.DownloadItemOutput;
import com.bridetra.platform.download.DownloadConfiguration.DownloadItemOutput.DownloadStatus;
import com.bridetra.platform.download.DownloadUtil;
import com.bridetra.platform.download.mode.DownloadAppInfo;
import com.bridetra.platform.download.mode.InstalledAppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed-app and download records. It holds no state of its own: the records are in AppDao.
 */
public class AppManager {
	public static final String ACTION_APP_REMOVED = "com.bridetra.platform.download.APP_REMOVED";

	private final Context context;

	private AppManager(Context context) {
		// Keeps the application context so a passed-in activity isn't held.
		this.context = context.getApplicationContext();
	}

	public static AppManager getInstance(Context context) {
		return new AppManager(context);
	}

	/** Records the installed apps that are not system apps. */
	public void init() {
		PackageManager pm = context.getPackageManager();
		for (PackageInfo p : pm.getInstalledPackages(0)) {
			InstalledAppInfo info = AppUtil.loadAppInfo(pm, p.packageName);
			// Boolean.FALSE.equals skips both system apps and packages that vanished, for which
			// isSystemPackage gives null.
			if (Boolean.FALSE.equals(AppUtil.isSystemPackage(pm, p.packageName)) && info != null) {
				addInstalledAppRecord(info);
			}
		}
	}

	public void addInstalledAppRecord(InstalledAppInfo info) {
		DbManager.getAppDbHandler().addInstalled(info);
	}

	public InstalledAppInfo removeInstallAppRecord(String pkg) {
		return DbManager.getAppDbHandler().removeInstalled(pkg);
	}

	/** The download records, each status refreshed where DownloadManager still knows the download. */
	public List<DownloadAppInfo> getAndCheckDownloadGames() {
		return refresh(null);
	}

	public void updateDownloadRecordIfNecessary(String pkg) {
		refresh(pkg);
	}

	private List<DownloadAppInfo> refresh(String pkg) {
		AppDao dao = DbManager.getAppDbHandler();
		List<DownloadAppInfo> list = new ArrayList<DownloadAppInfo>();
		for (DownloadAppInfo d : dao.getDownloads()) {
			// A null pkg means every record; other packages are skipped before any DownloadManager
			// query.
			if (pkg != null && !pkg.equals(d.getPackageName())) {
				continue;
			}
			DownloadItemOutput info = DownloadUtil.getDownloadInfo(DownloadTasks.instance(), d.getDownloadId());
			// Records DownloadManager no longer knows keep their stored status; only a changed
			// status is written back.
			if (info != null && info.status != d.getStatus()) {
				d.setStatus(info.status);
				dao.saveDownload(d);
			}
			list.add(d);
		}
		return list;
	}

	/** Drops the package's finished download records once it is installed. */
	public void removeDownloadRecordIfNecessary(String pkg) {
		// Statuses are refreshed first so a download that just finished counts as successful.
		for (DownloadAppInfo d : refresh(pkg)) {
			if (d.getStatus() == DownloadStatus.STATUS_SUCCESSFUL) {
				// Only the record goes; the downloaded file stays on disk.
				DbManager.getAppDbHandler().removeDownloadGame(false, d.getDownloadId());
			}
		}
	}

	/** Tells the app's listeners that the app is gone. */
	public void notifyForAppRemoved(InstalledAppInfo info) {
		// setPackage limits delivery to this app's own receivers.
		context.sendBroadcast(new Intent(ACTION_APP_REMOVED).setPackage(context.getPackageName())
				.putExtra("package", info.packageName));
	}
}
