/*
 * Holds one container and forwards each UI command to its updateView.
 */
package com.bridetra.platform.controllermanager;

/**
 * Hands UI commands to the container activity that is showing now.
 */
public class ControllerManager {
	private BridgeInterface container;

	public void setActivityContainer(BridgeInterface container) {
		this.container = container;
	}

	public void onUICommand(ViewType viewType, EventType eType, Object uidata, int viewid) {
		// With no container set, the command is dropped; viewType is not passed on.
		if (container != null) {
			container.updateView(eType, uidata, viewid);
		}
	}
}
