/*
 * Stores installed apps and download records in two SQLite tables of one database file, created on
 * first open. Installed rows are keyed by package name and download rows by DownloadManager's
 * download id, so each write replaces any row with the same key. DbManager builds the instance,
 * and the download classes reach it only through DbManager.
 */
package com.bridetra.platform.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bridetra.platform.download.mode.DownloadAppInfo;
import com.bridetra.platform.download.mode.InstalledAppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps and the download records, in SQLite.
 */
public class AppDao extends SQLiteOpenHelper {
	/**
	 * The context this helper was built with; DbManager compares it to decide whether to rebuild.
	 */
	final Context context;

	/**
	 * Package-private so DbManager is the only place instances come from; schema version is 1.
	 */
	AppDao(Context context) {
		super(context, "dk_apps.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// package_name is the key, so recording a known package again overwrites its row.
		db.execSQL("CREATE TABLE installed (package_name TEXT PRIMARY KEY, name TEXT, version TEXT, version_int INTEGER)");
		db.execSQL("CREATE TABLE download (download_id INTEGER PRIMARY KEY, package_name TEXT, name TEXT, version TEXT,"
				+ " version_int INTEGER, download_url TEXT, game_id TEXT, save_dest TEXT, status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addInstalled(InstalledAppInfo info) {
		ContentValues values = new ContentValues();
		values.put("package_name", info.packageName);
		values.put("name", info.name);
		values.put("version", info.version);
		values.put("version_int", info.versionInt);
		// replace deletes any row with the same package_name and inserts, so repeated calls keep
		// one row per package.
		getWritableDatabase().replace("installed", null, values);
	}

	/** Removes the package's record; gives it back, or null when there was none. */
	public InstalledAppInfo removeInstalled(String packageName) {
		// Looks the record up before deleting so the caller still gets its data; stays null when
		// no row has that package name.
		InstalledAppInfo found = null;
		for (InstalledAppInfo info : getInstalled()) {
			if (info.packageName.equals(packageName)) {
				found = info;
			}
		}
		// Runs even when nothing matched; deleting zero rows changes nothing.
		getWritableDatabase().delete("installed", "package_name = ?", new String[] {packageName});
		return found;
	}

	public List<InstalledAppInfo> getInstalled() {
		List<InstalledAppInfo> list = new ArrayList<InstalledAppInfo>();
		Cursor c = getReadableDatabase().rawQuery("SELECT package_name, name, version, version_int FROM installed", null);
		// Columns are read by position, matching the order of the SELECT list.
		while (c.moveToNext()) {
			list.add(new InstalledAppInfo(c.getString(0), c.getString(1), c.getString(2), c.getInt(3)));
		}
		c.close();
		return list;
	}

	/** Inserts the download record, or replaces the one with its download id. */
	public void saveDownload(DownloadAppInfo d) {
		ContentValues values = new ContentValues();
		// download_id is the key, so saving after DownloadManager hands out a new id writes a new
		// row; DownloadUtil.enqueue removes the old row first.
		values.put("download_id", d.getDownloadId());
		values.put("package_name", d.getPackageName());
		values.put("name", d.getName());
		values.put("version", d.getVersion());
		values.put("version_int", d.getVersionInt());
		values.put("download_url", d.getDownloadUrl());
		values.put("game_id", d.getGameId());
		values.put("save_dest", d.getSaveDest());
		values.put("status", d.getStatus());
		getWritableDatabase().replace("download", null, values);
	}

	public List<DownloadAppInfo> getDownloads() {
		List<DownloadAppInfo> list = new ArrayList<DownloadAppInfo>();
		Cursor c = getReadableDatabase().rawQuery("SELECT download_id, package_name, name, version, version_int,"
				+ " download_url, game_id, save_dest, status FROM download", null);
		while (c.moveToNext()) {
			// Positions 0 to 8 follow the SELECT list, the same order as the DownloadAppInfo
			// constructor's parameters.
			list.add(new DownloadAppInfo(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4),
					c.getString(5), c.getString(6), c.getString(7), c.getInt(8)));
		}
		c.close();
		return list;
	}

	/** Drops the download record, and with deleteFile its saved file too. */
	public void removeDownloadGame(boolean deleteFile, long downloadId) {
		String[] id = {String.valueOf(downloadId)};
		if (deleteFile) {
			// The file location is read before the row is deleted, since that row is the only
			// record of it.
			Cursor c = getReadableDatabase().rawQuery("SELECT save_dest FROM download WHERE download_id = ?", id);
			if (c.moveToFirst() && c.getString(0) != null) {
				// save_dest is stored as a file URI string, so it is parsed down to its path
				// before deleting.
				new File(Uri.parse(c.getString(0)).getPath()).delete();
			}
			c.close();
		}
		// The row is deleted whether or not a file was found or removed.
		getWritableDatabase().delete("download", "download_id = ?", id);
	}
}
