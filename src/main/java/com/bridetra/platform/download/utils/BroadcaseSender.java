/*
 * Sends broadcasts limited to this app's own package, either forwarding a package intent's data
 * and action under a new action or announcing a download change for a package. Each getInstance
 * call builds a new sender around the application context.
 */
package com.bridetra.platform.download.utils;

import android.content.Context;
import android.content.Intent;

/**
 * In-app broadcasts of the download and package changes.
 */
public class BroadcaseSender {
	public static final String ACTION_DOWNLOAD_COMPLETE = "com.bridetra.platform.download.COMPLETE";
	public static final String ACTION_DOWNLOAD_PAUSE = "com.bridetra.platform.download.PAUSE";
	public static final String ACTION_DOWNLOAD_PAUSE_BY_USER = "com.bridetra.platform.download.PAUSE_BY_USER";
	public static final String ACTION_DOWNLOAD_START = "com.bridetra.platform.download.START";
	public static final String ACTION_DOWNLOAD_CANCLE = "com.bridetra.platform.download.CANCLE";
	public static final String ACTION_PACKAGE_PRE = "com.bridetra.platform.download.PACKAGE_PRE";
	public static final String ACTION_PACKAGE_ADDED = "com.bridetra.platform.download.PACKAGE_ADDED";
	public static final String ACTION_PACKAGE_REMOVED = "com.bridetra.platform.download.PACKAGE_REMOVED";
	public static final String ACTION_DOWNLOAD_CHANGED = "com.bridetra.platform.download.CHANGED";

	private final Context context;

	private BroadcaseSender(Context context) {
		this.context = context.getApplicationContext();
	}

	public static BroadcaseSender getInstance(Context context) {
		return new BroadcaseSender(context);
	}

	/**
	 * Copies the source intent's data and puts its original action into an "action" extra, so
	 * receivers can still tell which event it was.
	 */
	private void send(String action, Intent from) {
		// setPackage keeps the broadcast inside this app.
		Intent intent = new Intent(action).setPackage(context.getPackageName());
		// With a null source the broadcast carries only its action.
		if (from != null) {
			intent.setData(from.getData()).putExtra("action", from.getAction());
		}
		context.sendBroadcast(intent);
	}

	public void sendPreBroadcast(Intent intent) {
		send(ACTION_PACKAGE_PRE, intent);
	}

	public void notifyPackageAdded(Intent intent) {
		send(ACTION_PACKAGE_ADDED, intent);
	}

	public void notifyPackageRemoved(Intent intent) {
		send(ACTION_PACKAGE_REMOVED, intent);
	}

	public void notifyDownloadChanged(boolean added, String pkg) {
		// Tells receivers whether a download was added and for which package.
		context.sendBroadcast(new Intent(ACTION_DOWNLOAD_CHANGED).setPackage(context.getPackageName())
				.putExtra("added", added).putExtra("package", pkg));
	}
}
