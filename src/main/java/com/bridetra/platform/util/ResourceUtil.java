/*
 * Looks up resource ids by name at run time in the context's own package; Resources.getIdentifier
 * returns 0 when no resource has that name and type.
 */
package com.bridetra.platform.util;

import android.content.Context;

/**
 * Resource ids by name, in the context's package.
 */
public class ResourceUtil {

	/**
	 * Protected so that subclasses can add lookups for other resource types.
	 */
	protected static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}
}
