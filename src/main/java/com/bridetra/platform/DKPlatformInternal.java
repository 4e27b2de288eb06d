/*
 * Lazily creates one shared instance that holds the ControllerManager and reports whether the
 * screen is landscape.
 */
package com.bridetra.platform;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.bridetra.platform.controllermanager.ControllerManager;

/**
 * The platform's shared state: the screen and the controller that routes UI commands.
 */
public class DKPlatformInternal {
	private static DKPlatformInternal instance;

	private final ControllerManager controllerManager = new ControllerManager();

	/**
	 * Synchronized so two threads calling first at the same moment can't build two instances, each
	 * with its own ControllerManager.
	 */
	public static synchronized DKPlatformInternal getInstance() {
		if (instance == null) {
			instance = new DKPlatformInternal();
		}
		return instance;
	}

	/** True when the screen is landscape now. */
	public boolean isHorizontalScreen() {
		// Reads the system Resources, so it reflects the device configuration rather than any one
		// activity's.
		return Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public ControllerManager getControllerManager() {
		return controllerManager;
	}
}
