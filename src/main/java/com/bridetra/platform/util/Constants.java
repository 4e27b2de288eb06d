/*
 * Process-wide flags, kept in mutable static fields that any code may change.
 */
package com.bridetra.platform.util;

public class Constants {
	/** 1: the container follows a landscape screen; else it stays portrait. */
	public static int screen_landscape_flag = 1;

	public static boolean DEBUG = false;
}
