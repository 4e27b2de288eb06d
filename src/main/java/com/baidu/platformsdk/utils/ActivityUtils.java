/*
 * Pins an activity to its current landscape or portrait orientation so the screen stops following
 * the device's rotation.
 */
package com.baidu.platformsdk.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class ActivityUtils {

	/** Locks the activity to the orientation that the screen has now. */
	public static void requestOrientation(Activity activity) {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			// Any orientation that isn't landscape, undefined included, is treated as portrait.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
