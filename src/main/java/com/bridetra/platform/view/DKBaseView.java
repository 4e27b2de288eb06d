/*
 * Base for the views a container shows. Subclasses supply the Android view, its type and its start
 * data, and override only the lifecycle callbacks they need, since the defaults do nothing.
 */
package com.bridetra.platform.view;

import android.view.View;

import com.bridetra.platform.controllermanager.EventType;
import com.bridetra.platform.controllermanager.ViewType;

/**
 * A view that DKContainerActivity shows and forwards its lifecycle to.
 */
public abstract class DKBaseView {

	public abstract View getView();

	public abstract ViewType getViewType();

	public abstract void initWithData(Object data);

	public void updateWithData(EventType eType, Object data) {
	}

	/** The container finds a view by this id. */
	public int getViewId() {
		return hashCode();
	}

	public void onStart() {
	}

	public void onRestart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}
}
