/*
 * Returns one shared instance, and finds entities in DownloadEntity.STORE by package name, state
 * or URL, wrapping them in new DownloadTargets.
 */
package com.arialyy.aria.core;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTarget;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the changed Aria download library, which no registry serves: the entry point. */
public class Aria {
	private static final Aria instance = new Aria();

	public static Aria download(Context context) {
		if (AriaManager.APP == null) {
			AriaManager.APP = context.getApplicationContext();
		}
		return instance;
	}

	public DownloadEntity getEntity(String packageName) {
		return DownloadEntity.STORE.get(packageName);
	}

	public List<DownloadEntity> getEntityByState(int state) {
		List<DownloadEntity> list = new ArrayList<DownloadEntity>();
		for (DownloadEntity entity : DownloadEntity.STORE.values()) {
			if (entity.getState() == state) {
				list.add(entity);
			}
		}
		return list;
	}

	public DownloadTarget load(DownloadEntity entity) {
		return new DownloadTarget(entity);
	}

	public DownloadTarget load(String url) {
		for (DownloadEntity entity : DownloadEntity.STORE.values()) {
			if (url.equals(entity.getDownloadUrl())) {
				return new DownloadTarget(entity);
			}
		}
		DownloadEntity entity = new DownloadEntity();
		entity.setDownloadUrl(url);
		return new DownloadTarget(entity);
	}
}
