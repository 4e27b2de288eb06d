/*
 * Hands out one shared AppDao, rebuilt whenever the application context differs from the one it
 * was built with.
 */
package com.bridetra.platform.db;

import android.content.Context;

import com.bridetra.platform.download.utils.AppUtil;

public class DbManager {
	private static AppDao appDao;

	/** The records of the application that runs now. */
	public static synchronized AppDao getAppDbHandler() {
		Context context = AppUtil.getApplicationContext();
		if (appDao == null || appDao.context != context) {
			appDao = new AppDao(context);
		}
		return appDao;
	}
}
