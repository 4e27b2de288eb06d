/*
 * Restarts downloads whose DownloadManager entry is gone or has stopped: each stored record that
 * isn't successful is queued again unless DownloadManager still has it pending, running or paused.
 */
package com.bridetra.platform.download.work;

import com.bridetra.platform.db.DbManager;
import com.bridetra.platform.download.DownloadConfiguration.DownloadItemOutput;
import com.bridetra.platform.download.DownloadConfiguration.DownloadItemOutput.DownloadStatus;
import com.bridetra.platform.download.DownloadUtil;
import com.bridetra.platform.download.mode.DownloadAppInfo;
import com.bridetra.platform.download.utils.AppUtil;
import com.bridetra.platform.download.utils.DownloadTasks;

public class FutureTaskManager {
	private static final FutureTaskManager instance = new FutureTaskManager();

	public static FutureTaskManager getInstance() {
		return instance;
	}

	/** Queues again each unfinished download that DownloadManager no longer runs. */
	public synchronized void submitIncompleteIfNecessary() {
		for (DownloadAppInfo d : DbManager.getAppDbHandler().getDownloads()) {
			// Finished records are left alone and cost no DownloadManager query.
			if (d.getStatus() == DownloadStatus.STATUS_SUCCESSFUL) {
				continue;
			}
			DownloadItemOutput info = DownloadUtil.getDownloadInfo(DownloadTasks.instance(), d.getDownloadId());
			// A null info means DownloadManager no longer knows the id; any status other than
			// pending, running or paused also queues again.
			if (info == null || (info.status != DownloadStatus.STATUS_PENDING
					&& info.status != DownloadStatus.STATUS_RUNNING && info.status != DownloadStatus.STATUS_PAUSED)) {
				// enqueue gives the record a new id and swaps its row, so each record is queued at
				// most once per pass.
				DownloadUtil.enqueue(AppUtil.getApplicationContext(), d);
			}
		}
	}
}
