/*
 * Holds one download record as AppDao's columns map it; only downloadId, saveDest and status
 * change after construction, through enqueue and status refreshes.
 */
package com.bridetra.platform.download.mode;

/**
 * A download record: what is downloaded, where to, and DownloadManager's id and status for it.
 */
public class DownloadAppInfo {
	/**
	 * Key of the record in AppDao and its id in DownloadManager; AppUtil starts new records at -1
	 * until enqueue assigns one.
	 */
	private long downloadId;
	private final String packageName;
	private final String name;
	private final String version;
	private final int versionInt;
	private final String downloadUrl;
	private final String gameId;
	private String saveDest;
	/**
	 * A DownloadManager STATUS_* value; enqueue sets pending and AppManager copies
	 * DownloadManager's current value.
	 */
	private int status;

	public DownloadAppInfo(long downloadId, String packageName, String name, String version, int versionInt,
			String downloadUrl, String gameId, String saveDest, int status) {
		this.downloadId = downloadId;
		this.packageName = packageName;
		this.name = name;
		this.version = version;
		this.versionInt = versionInt;
		this.downloadUrl = downloadUrl;
		this.gameId = gameId;
		this.saveDest = saveDest;
		this.status = status;
	}

	public long getDownloadId() {
		return downloadId;
	}

	/**
	 * Changing the id changes the record's database key; a row saved under the old id stays until
	 * removed.
	 */
	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public int getVersionInt() {
		return versionInt;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getGameId() {
		return gameId;
	}

	public String getSaveDest() {
		return saveDest;
	}

	public void setSaveDest(String saveDest) {
		this.saveDest = saveDest;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
