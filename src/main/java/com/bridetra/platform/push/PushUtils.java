/*
 * Holds the push log as one mutable static string shared across the process.
 */
package com.bridetra.platform.push;

public class PushUtils {
	/** The push log, a time-stamped line per event. */
	public static String logStringCache = "";
}
