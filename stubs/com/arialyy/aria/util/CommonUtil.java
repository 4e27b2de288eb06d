package com.arialyy.aria.util;

import java.util.Locale;

/** Stand-in for the changed Aria download library, which no registry serves. */
public class CommonUtil {
	/** The size in B, KB, MB or GB, such as "1.50MB". */
	public static String formatFileSize(long size) {
		String[] units = {"B", "KB", "MB", "GB"};
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, unit == 0 ? "%.0f%s" : "%.2f%s", value, units[unit]);
	}
}
