/*
 * Stores strings in the private dk_platform preferences file through one shared instance, created
 * on the first getInstance call.
 */
package com.bridetra.platform.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored strings.
 */
public class SharePreferenceUtil {
	private static SharePreferenceUtil instance;
	private final SharedPreferences preferences;

	private SharePreferenceUtil(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("dk_platform", Context.MODE_PRIVATE);
	}

	public static synchronized SharePreferenceUtil getInstance(Context context) {
		if (instance == null) {
			instance = new SharePreferenceUtil(context);
		}
		return instance;
	}

	public void saveString(String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// getString right afterwards already sees the new value.
		preferences.edit().putString(key, value).apply();
	}

	/** The stored string, or "" when there is none. */
	public String getString(String key) {
		return preferences.getString(key, "");
	}
}
