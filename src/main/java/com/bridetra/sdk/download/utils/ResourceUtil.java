/*
 * Adds style-id lookup to the platform ResourceUtil through its protected getIdentifier; an
 * unknown name gives 0.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;

/**
 * Resource ids by name, in the context's package.
 */
public class ResourceUtil extends com.bridetra.platform.util.ResourceUtil {
	public static int getStyleId(Context context, String name) {
		return getIdentifier(context, name, "style");
	}
}
