package com.arialyy.aria.core;

import android.content.Context;

/** Stand-in for the changed Aria download library, which no registry serves: Aria's start. */
public class AriaManager {
	/** The application context, set by the first Aria.download(context); null until then. */
	public static Context APP;
}
