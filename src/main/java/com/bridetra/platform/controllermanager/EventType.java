/*
 * Event kinds for UI commands; only going back to the last view.
 */
package com.bridetra.platform.controllermanager;

public enum EventType {
	ET_BackToLastView
}
