/*
 * Holds one package status; INSTALLED and UPDATABLE sit above DownloadManager's STATUS_* values,
 * so the two never collide.
 */
package com.bridetra.platform.download;

/**
 * A package's status: NONE, INSTALLED, UPDATABLE, or its download's DownloadManager STATUS_* value.
 */
public class PackageMode {
	public static final int NONE = 0;
	public static final int INSTALLED = 100;
	public static final int UPDATABLE = 101;

	public int status = NONE;
}
