/*
 * Holds a snapshot of one DownloadManager download, with status constants copied from
 * DownloadManager so callers compare against the same values.
 */
package com.bridetra.platform.download;

import android.app.DownloadManager;

public class DownloadConfiguration {

	/** One download as DownloadManager reports it. */
	public static class DownloadItemOutput {
		public long id;
		public int status;
		/**
		 * File URI as DownloadManager reports it; callers check it for null before use.
		 */
		public String localUri;

		public static class DownloadStatus {
			public static final int STATUS_PENDING = DownloadManager.STATUS_PENDING;
			public static final int STATUS_RUNNING = DownloadManager.STATUS_RUNNING;
			public static final int STATUS_PAUSED = DownloadManager.STATUS_PAUSED;
			public static final int STATUS_SUCCESSFUL = DownloadManager.STATUS_SUCCESSFUL;
		}
	}
}
