/*
 * Holds one shared set of lists reloaded from AppDao: downloads, installed apps, and installed
 * apps that have a newer download. The lists are copy-on-write so readers can iterate while a
 * refresh refills them, and refreshes are synchronized against each other.
 */
package com.bridetra.platform.download.utils;

import android.content.Context;

import com.bridetra.platform.db.DbManager;
import com.bridetra.platform.download.mode.DownloadAppInfo;
import com.bridetra.platform.download.mode.InstalledAppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cached lists that the UI shows, reloaded from the records.
 */
public class AppCache {
	private static final AppCache instance = new AppCache();

	public final List<DownloadAppInfo> downloads = new CopyOnWriteArrayList<DownloadAppInfo>();
	public final List<InstalledAppInfo> installs = new CopyOnWriteArrayList<InstalledAppInfo>();
	public final List<InstalledAppInfo> updatables = new CopyOnWriteArrayList<InstalledAppInfo>();

	public static AppCache getInstance() {
		return instance;
	}

	public synchronized void refreshDownload(Context context) {
		replace(downloads, DbManager.getAppDbHandler().getDownloads());
	}

	public synchronized void refreshInstall(Context context) {
		replace(installs, DbManager.getAppDbHandler().getInstalled());
	}

	/** Installed apps whose download record has a higher versionInt. */
	public synchronized void refreshUpdatable(Context context) {
		List<InstalledAppInfo> found = new ArrayList<InstalledAppInfo>();
		List<DownloadAppInfo> records = DbManager.getAppDbHandler().getDownloads();
		for (InstalledAppInfo app : DbManager.getAppDbHandler().getInstalled()) {
			for (DownloadAppInfo d : records) {
				// The contains check adds an app once even when several newer records match;
				// installed versionInt 3 with records 4 and 5 adds it a single time.
				if (app.packageName.equals(d.getPackageName()) && d.getVersionInt() > app.versionInt && !found.contains(app)) {
					found.add(app);
				}
			}
		}
		replace(updatables, found);
	}

	private static <T> void replace(List<T> list, List<T> items) {
		// Refills the same list objects, so anyone holding the public final fields sees the new
		// contents.
		list.clear();
		list.addAll(items);
	}
}
