package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the push service's client (the push server can't be had here). It keeps the tags
 * and answers through the receiver's onSetTags.
 */
public class PushManager {
	private static final List<String> tags = new ArrayList<String>();

	public static void setTags(Context context, List<String> newTags) {
		tags.addAll(newTags);
		Intent answer = new Intent(PushMessageReceiver.ACTION);
		answer.setPackage(context.getPackageName());
		answer.putExtra("method", "set_tags");
		answer.putStringArrayListExtra("tags", new ArrayList<String>(newTags));
		answer.putStringArrayListExtra("fail_tags", new ArrayList<String>());
		context.sendBroadcast(answer);
	}
}
