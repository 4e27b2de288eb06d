/*
 * Forwards debug and error messages to android.util.Log under the tag fixed when getLogger creates
 * the instance.
 */
package com.bridetra.platform.util;

import android.util.Log;

public class MyLogger {
	private final String tag;

	private MyLogger(String tag) {
		this.tag = tag;
	}

	public static MyLogger getLogger(String tag) {
		return new MyLogger(tag);
	}

	public void d(String msg) {
		Log.d(tag, msg);
	}

	public void e(String msg) {
		Log.e(tag, msg);
	}
}
