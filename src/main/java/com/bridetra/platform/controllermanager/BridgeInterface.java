/*
 * Callbacks a container activity implements so ControllerManager can set up views, update them and
 * report their errors.
 */
package com.bridetra.platform.controllermanager;

/**
 * What a container activity does for the ControllerManager.
 */
public interface BridgeInterface {
	void onUICommand(ViewType viewType, EventType eType, Object uidata, int viewid);

	void initView(ViewType viewType, Object data);

	void updateView(EventType eType, Object uidata, int viewId);

	void onError(EventType eType, int errCode, int viewId);
}
