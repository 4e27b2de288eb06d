/*
 * Describes one package status query and works as a HashMap key by comparing all five fields by
 * value.
 */
package com.bridetra.platform.download.mode;

import java.util.Arrays;

/**
 * What a package status is asked for; a map key.
 */
public class QueryInput {
	public final String packageName;
	public final String version;
	public final int versionInt;
	public final String downloadUrl;
	public final String gameId;

	public QueryInput(String packageName, String version, int versionInt, String downloadUrl, String gameId) {
		this.packageName = packageName;
		this.version = version;
		this.versionInt = versionInt;
		this.downloadUrl = downloadUrl;
		this.gameId = gameId;
	}

	/**
	 * equals and hashCode both use this one array, so they always agree; versionInt is boxed and
	 * compared by value.
	 */
	private Object[] fields() {
		return new Object[] {packageName, version, versionInt, downloadUrl, gameId};
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof QueryInput && Arrays.equals(fields(), ((QueryInput) o).fields());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(fields());
	}
}
