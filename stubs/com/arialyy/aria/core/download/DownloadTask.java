package com.arialyy.aria.core.download;

import android.content.Intent;

import com.arialyy.aria.core.AriaManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the changed Aria download library, which no registry serves: downloads the entity's
 * url to its path on a thread and tells each state by an ACTION_STATE broadcast with "state" and
 * "entity": 2 started, 12 file complete, 4 error, 3 paused, 5 cancelled.
 */
public class DownloadTask {
	public static final String ACTION_STATE = "com.arialyy.aria.DOWNLOAD_STATE";

	private final DownloadEntity entity;
	private volatile Thread worker;

	public DownloadTask(DownloadEntity entity) {
		this.entity = entity;
	}

	public DownloadEntity getDownloadEntity() {
		return entity;
	}

	/** Tells the end of the task: 4 when the entity was marked failed (state 7), else 6 complete. */
	public void notifyDownloadStateChanged() {
		if (entity.getState() != 7) {
			entity.setState(9);
		}
		send(entity.getState() == 7 ? 4 : 6);
	}

	private void send(int state) {
		AriaManager.APP.sendBroadcast(new Intent(ACTION_STATE).setPackage(AriaManager.APP.getPackageName())
				.putExtra("state", state).putExtra("entity", entity));
	}

	void stop(int entityState, int event) {
		worker = null;
		entity.setState(entityState);
		entity.update();
		send(event);
	}

	void start() {
		entity.setState(2);
		entity.setErrCode(0);
		entity.update();
		send(2);
		worker = new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(entity.getDownloadUrl()).openConnection();
					entity.setErrCode(conn.getResponseCode());
					InputStream in = conn.getInputStream();
					entity.setFileSize(conn.getContentLengthLong());
					OutputStream out = new FileOutputStream(entity.getDownloadPath());
					byte[] buf = new byte[8192];
					long done = 0;
					for (int n; worker == this && (n = in.read(buf)) > 0; done += n) {
						out.write(buf, 0, n);
						entity.setCurrentProgress(done + n);
					}
					out.close();
					in.close();
					if (worker == this) {
						entity.setErrCode(0);
						send(12);
					}
				} catch (Exception e) {
					if (worker == this) {
						entity.setState(7);
						entity.update();
						send(4);
					}
				}
			}
		};
		worker.start();
	}
}
