/*
 * Gives the system DownloadManager from the application context, fetched anew on each call.
 */
package com.bridetra.platform.download.utils;

import android.app.DownloadManager;
import android.content.Context;

/**
 * The download engine: Android's DownloadManager.
 */
public class DownloadTasks {
	public static DownloadManager instance() {
		return (DownloadManager) AppUtil.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
	}
}
