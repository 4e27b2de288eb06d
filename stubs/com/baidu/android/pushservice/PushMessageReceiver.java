package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the push service's receiver (the push server can't be had here). The stand-in
 * service sends ACTION with a "method" extra; onReceive turns it into the matching callback.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.baidu.android.pushservice.action.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String method = intent.getStringExtra("method");
		int errorCode = intent.getIntExtra("error_code", 0);
		String requestId = intent.getStringExtra("request_id");
		List<String> tags = intent.getStringArrayListExtra("tags");
		List<String> failTags = intent.getStringArrayListExtra("fail_tags");
		String title = intent.getStringExtra("title");
		String description = intent.getStringExtra("description");
		String customContent = intent.getStringExtra("custom_content");
		if ("bind".equals(method)) {
			onBind(context, errorCode, intent.getStringExtra("app_id"), intent.getStringExtra("user_id"),
					intent.getStringExtra("channel_id"), requestId);
		} else if ("unbind".equals(method)) {
			onUnbind(context, errorCode, requestId);
		} else if ("set_tags".equals(method)) {
			onSetTags(context, errorCode, tags, failTags, requestId);
		} else if ("del_tags".equals(method)) {
			onDelTags(context, errorCode, tags, failTags, requestId);
		} else if ("list_tags".equals(method)) {
			onListTags(context, errorCode, tags, requestId);
		} else if ("message".equals(method)) {
			onMessage(context, intent.getStringExtra("message"), customContent);
		} else if ("notification_clicked".equals(method)) {
			onNotificationClicked(context, title, description, customContent);
		} else if ("notification_arrived".equals(method)) {
			onNotificationArrived(context, title, description, customContent);
		}
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);

	public abstract void onNotificationArrived(Context context, String title, String content,
			String customContent);
}
