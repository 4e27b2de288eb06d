/*
 * Shares one instance that cancels a download's notification by its download id.
 */
package com.bridetra.platform.download.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.bridetra.platform.download.mode.DownloadAppInfo;

public class BackAppListener {
	private static final BackAppListener instance = new BackAppListener();

	public static BackAppListener getInstance() {
		return instance;
	}

	/** Cancels the download's notification, posted under its download id. */
	public void cancleNotification(DownloadAppInfo info) {
		NotificationManager manager = (NotificationManager) AppUtil.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The long id is narrowed to int for the notification id, keeping its low 32 bits.
		manager.cancel((int) info.getDownloadId());
	}
}
