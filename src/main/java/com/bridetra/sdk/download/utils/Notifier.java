/*
 * Keeps two summary notifications in step with Aria's stored download states, shows one
 * notification per installed package, and broadcasts state changes inside the app. Every
 * notification goes through notify, which cancels instead of posting when the count is zero.
 */
package com.bridetra.sdk.download.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;

/**
 * The download notifications, and the in-app broadcast of a changed download state.
 */
public class Notifier {
	public static final String ACTION_STATE_CHANGED = "com.bridetra.sdk.download.STATE_CHANGED";
	public static final int ID_FAILED = 1001;
	public static final int ID_FINISHED = 1002;

	private static void notify(Context context, int id, int count, String text) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Zero means there is nothing to report, so the notification under that id is removed.
		if (count == 0) {
			manager.cancel(id);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists changes nothing, so this runs on every call.
			manager.createNotificationChannel(new NotificationChannel("dk_download", "Downloads", NotificationManager.IMPORTANCE_LOW));
		}
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, "dk_download") : new Notification.Builder(context);
		manager.notify(id, builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(text).build());
	}

	/** The count of failed (7) or stopped (6) downloads; cancelled at zero. */
	public static void updateNotificationForFailedDownload(Context context) {
		// For example, two failed and one stopped download give 3.
		int count = Aria.download(context).getEntityByState(7).size() + Aria.download(context).getEntityByState(6).size();
		notify(context, ID_FAILED, count, count + " 个下载失败或已暂停");
	}

	/** The finished downloads (9) not yet installed; cancelled at zero. */
	public static void updateDownloadFinishedNotification(Context context) {
		int count = 0;
		for (DownloadEntity entity : Aria.download(context).getEntityByState(9)) {
			// Finished entries that are already installed are left out of the count.
			count += entity.isInstalled() ? 0 : 1;
		}
		notify(context, ID_FINISHED, count, count + " 个下载已完成，待安装");
	}

	public static void stateChangedCallback(DownloadEntity entity) {
		// setPackage keeps the broadcast inside this app, and AriaManager.APP supplies the
		// context, so no caller context is needed.
		AriaManager.APP.sendBroadcast(new Intent(ACTION_STATE_CHANGED).setPackage(AriaManager.APP.getPackageName())
				.putExtra("package", entity.getPackageName()).putExtra("state", entity.getState()));
	}

	public static void showInstalledNotification(Context context, DownloadEntity entity) {
		// The package name's hash is the id, so each package keeps its own notification and a
		// repeat replaces it.
		notify(context, entity.getPackageName().hashCode(), 1, entity.getFileName() + " 安装成功");
	}
}
