package com.arialyy.aria.core.download;

/** Stand-in for the changed Aria download library, which no registry serves: what a task downloads. */
public class DownloadTaskEntity {
	public final DownloadEntity entity;

	public DownloadTaskEntity(DownloadEntity entity) {
		this.entity = entity;
	}
}
