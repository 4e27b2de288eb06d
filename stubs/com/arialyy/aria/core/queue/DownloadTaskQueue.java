package com.arialyy.aria.core.queue;

import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.core.download.DownloadTaskEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the changed Aria download library, which no registry serves: the tasks by package. */
public class DownloadTaskQueue {
	private static final DownloadTaskQueue instance = new DownloadTaskQueue();
	private final Map<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();

	public static DownloadTaskQueue getInstance() {
		return instance;
	}

	public DownloadTask getTask(DownloadEntity entity) {
		return tasks.get(entity.getPackageName());
	}

	public DownloadTask createTask(String targetName, DownloadTaskEntity taskEntity, boolean start) {
		DownloadTask task = new DownloadTask(taskEntity.entity);
		tasks.put(task.getDownloadEntity().getPackageName(), task);
		return task;
	}
}
