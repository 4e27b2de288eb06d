/*
 * Posts push notifications. getInstatnce lazily creates one shared helper from the application
 * context, and its constructor registers the dk_push channel on Android O and later. show builds a
 * notification from a PushBean, and a tap opens the bean's url or launches its package.
 */
package com.bridetra.platform.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

/**
 * Posts a pushed message as a notification; a tap opens its url, else launches its package.
 */
public class DkNotificationHelper {
	private static final String CHANNEL = "dk_push";
	private static DkNotificationHelper instance;
	private final NotificationManager manager;

	private DkNotificationHelper(Context context) {
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	public static synchronized DkNotificationHelper getInstatnce(Context context) {
		if (instance == null) {
			instance = new DkNotificationHelper(context.getApplicationContext());
		}
		return instance;
	}

	public void show(Context context, Bitmap icon, PushBean bean) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setLargeIcon(icon)
				.setContentTitle(bean.getTitle())
				.setContentText(bean.getContent())
				.setAutoCancel(true);
		// A non-empty url wins. Otherwise getLaunchIntentForPackage returns null when the package
		// has no launcher activity or is not installed, and the notification is posted without a
		// tap action.
		Intent open = !TextUtils.isEmpty(bean.getUrl())
				? new Intent(Intent.ACTION_VIEW, Uri.parse(bean.getUrl()))
				: context.getPackageManager().getLaunchIntentForPackage(bean.getPkgName());
		// The cast keeps the low 32 bits of the time. Posts made a millisecond apart therefore get
		// distinct notification ids and PendingIntent request codes, so a later notification does
		// not replace an earlier one.
		int id = (int) System.currentTimeMillis();
		if (open != null) {
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify(id, builder.build());
	}
}
