/*
 * Holds an installed app's package name, label, version name and version code, as AppDao stores
 * them.
 */
package com.bridetra.platform.download.mode;

public class InstalledAppInfo {
	public final String packageName;
	public final String name;
	public final String version;
	public final int versionInt;

	public InstalledAppInfo(String packageName, String name, String version, int versionInt) {
		this.packageName = packageName;
		this.name = name;
		this.version = version;
		this.versionInt = versionInt;
	}
}
