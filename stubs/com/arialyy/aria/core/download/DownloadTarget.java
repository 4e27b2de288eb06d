package com.arialyy.aria.core.download;

import com.arialyy.aria.core.queue.DownloadTaskQueue;

/** Stand-in for the changed Aria download library, which no registry serves: controls one download. */
public class DownloadTarget {
	private final DownloadEntity entity;

	public DownloadTarget(DownloadEntity entity) {
		this.entity = entity;
	}

	private DownloadTask task() {
		DownloadTask task = DownloadTaskQueue.getInstance().getTask(entity);
		return task != null ? task : DownloadTaskQueue.getInstance().createTask(null, new DownloadTaskEntity(entity), false);
	}

	public void start() {
		task().start();
	}

	public void pause() {
		task().stop(6, 3);
	}

	public void cancel() {
		task().stop(entity.getState(), 5);
	}
}
