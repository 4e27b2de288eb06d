/*
 * Holds one process-wide download switch in a mutable static field.
 */
package com.bridetra.sdk.download;

public class DKDownloadPlatform {
	/** True: downloads pause when the network changes to mobile data. */
	public static boolean mDownloadFlag = true;
}
