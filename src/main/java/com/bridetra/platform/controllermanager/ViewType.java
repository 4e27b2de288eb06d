/*
 * View kinds with int ids that TempActivity sends as sdk_view_id.
 */
package com.bridetra.platform.controllermanager;

public enum ViewType {
	VT_FloatView(1);

	private final int value;

	ViewType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
