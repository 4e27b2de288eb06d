package com.arialyy.aria.core.download;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the changed Aria download library, which no registry serves: one download.
 * States: 1 waiting, 2 running, 6 stopped, 7 failed, 9 complete; the app adds 5 installed and 8 reset.
 */
public class DownloadEntity implements Serializable {
	public static final Map<String, DownloadEntity> STORE = new ConcurrentHashMap<String, DownloadEntity>();

	private String packageName, downloadPath, iconUrl, gameID, fileName, downloadUrl;
	private String md5 = "", orignalUrl = "";
	private int versionCode, state, failNum, errCode;
	private long fileSize, currentProgress;
	private boolean manualPause, installed;

	/** Stores the entity under its package name. */
	public void update() {
		STORE.put(packageName, this);
	}

	public String getPackageName() { return packageName; }
	public void setPackageName(String v) { packageName = v; }
	public String getDownloadPath() { return downloadPath; }
	public void setDownloadPath(String v) { downloadPath = v; }
	public String getIconUrl() { return iconUrl; }
	public void setIconUrl(String v) { iconUrl = v; }
	public String getGameID() { return gameID; }
	public void setGameID(String v) { gameID = v; }
	public String getFileName() { return fileName; }
	public void setFileName(String v) { fileName = v; }
	public String getDownloadUrl() { return downloadUrl; }
	public void setDownloadUrl(String v) { downloadUrl = v; }
	public String getMd5() { return md5; }
	public void setMd5(String v) { md5 = v; }
	public String getOrignalUrl() { return orignalUrl; }
	public void setOrignalUrl(String v) { orignalUrl = v; }
	public int getVersionCode() { return versionCode; }
	public void setVersionCode(int v) { versionCode = v; }
	public int getState() { return state; }
	public void setState(int v) { state = v; }
	public int getFailNum() { return failNum; }
	public void setFailNum(int v) { failNum = v; }
	public int getErrCode() { return errCode; }
	public void setErrCode(int v) { errCode = v; }
	public long getFileSize() { return fileSize; }
	public void setFileSize(long v) { fileSize = v; }
	public long getCurrentProgress() { return currentProgress; }
	public void setCurrentProgress(long v) { currentProgress = v; }
	public boolean isManualPause() { return manualPause; }
	public void setManualPause(boolean v) { manualPause = v; }
	public boolean isInstalled() { return installed; }
	public void setInstalled(boolean v) { installed = v; }
}
