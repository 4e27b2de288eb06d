/*
 * Reports download events as GET requests. Each doAnalytics overload appends its values as query
 * parameters to ANALYTICS_URL, and send fetches that url on a new thread without reading the
 * reply.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.net.URL;

/**
 * Sends download events to the analytics server, on a background thread.
 */
public class DownloadAnalyticsRequest {
	/** The analytics server; it points at this machine by default. */
	public static String ANALYTICS_URL = "http://localhost:8080/download/analytics";

	public static void doAnalytics(Context context, String action, String packageName, String size) {
		// For example, action start, package com.a and size 10 give
		// ...analytics?action=start&package=com.a&size=10, with the values encoded by Uri.Builder.
		send(Uri.parse(ANALYTICS_URL).buildUpon().appendQueryParameter("action", action)
				.appendQueryParameter("package", packageName).appendQueryParameter("size", size));
	}

	public static void doAnalytics(Context context, String action, String packageName, int errCode, String size) {
		send(Uri.parse(ANALYTICS_URL).buildUpon().appendQueryParameter("action", action)
				.appendQueryParameter("package", packageName).appendQueryParameter("code", String.valueOf(errCode))
				.appendQueryParameter("size", size));
	}

	private static void send(final Uri.Builder url) {
		new Thread() {
			@Override
			public void run() {
				try {
					new URL(url.build().toString()).openStream().close();
				} catch (Exception e) {
					// A failed send is only logged; nothing retries it.
					Log.w("DownloadAnalytics", "not sent: " + e);
				}
			}
		}.start();
	}
}
