/*
 * Receives NetManager's results, which NetManager posts to the main thread; an upload ends in one
 * call, onNetResponse on success or onNetResponseErr on failure.
 */
package com.bridetra.platform.net;

import com.bridetra.platform.netresponse.BaseResult;

/**
 * Gets the answers of NetManager's requests on the main thread.
 */
public interface INetListener {

	enum DownLoadStatus {
		START, FINISH, FAIL
	}

	void onNetResponse(int requestTag, BaseResult resultMsg, int requestId);

	void onDownLoadStatus(DownLoadStatus downLoadStatus, int requestTag);

	void onDownLoadProgressCurSize(long curSize, long totalSize, int requestTag);

	void onNetResponseErr(int requestTag, int resultCode, int requestCode, String errorString);
}
