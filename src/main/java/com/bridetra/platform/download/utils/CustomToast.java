/*
 * Posts a short toast to the main looper so callers on any thread can show text.
 */
package com.bridetra.platform.download.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class CustomToast {
	/** Shows the text on the main thread. */
	public static void showToast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Uses the application context, so AppUtil.init must have run first.
				Toast.makeText(AppUtil.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
