/*
 * Stores the application context in AppUtil at process start, before DbManager, downloads and
 * toasts need it.
 */
package com.bridetra.platform;

import android.app.Application;

import com.bridetra.platform.download.utils.AppUtil;

/**
 * The app's start: hands the application context to the helpers that read it.
 */
public class DKApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AppUtil.init(this);
	}
}
