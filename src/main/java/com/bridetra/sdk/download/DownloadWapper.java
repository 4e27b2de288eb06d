/*
 * Starts game downloads through Aria, creating or refreshing the stored entity for the package
 * before starting it.
 */
package com.bridetra.sdk.download;

import android.content.Context;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadEntity;

/**
 * Starts game downloads through Aria.
 */
public class DownloadWapper {

	/** Starts the download; an orignalUrl marks it as a patch to the installed app. */
	public static void startDown(Context context, String packageName, String path, String iconUrl, String gameId,
			String fileName, String url, int versionCode, String md5, String orignalUrl) {
		// Looks up the stored entity by package name; when none exists, a new one is made for that
		// package.
		DownloadEntity entity = Aria.download(context).getEntity(packageName);
		if (entity == null) {
			entity = new DownloadEntity();
			entity.setPackageName(packageName);
		}
		entity.setDownloadPath(path);
		entity.setIconUrl(iconUrl);
		entity.setGameID(gameId);
		entity.setFileName(fileName);
		entity.setDownloadUrl(url);
		entity.setVersionCode(versionCode);
		// Null md5 and orignalUrl are stored as empty strings, which JarDeltaDiff treats as having
		// no md5 to check.
		entity.setMd5(md5 == null ? "" : md5);
		entity.setOrignalUrl(orignalUrl == null ? "" : orignalUrl);
		// Clears any earlier manual pause; update saves the fields before the download starts.
		entity.setManualPause(false);
		entity.update();
		Aria.download(context).load(entity).start();
	}

	public static void reStartDownLoad(Context context, DownloadEntity entity) {
		Aria.download(context).load(entity).start();
	}
}
