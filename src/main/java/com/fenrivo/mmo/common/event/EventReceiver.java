/*
 * Declares one callback, onEvent, which takes an Event and returns a boolean.
 */
package com.fenrivo.mmo.common.event;

public interface EventReceiver {
	public boolean onEvent(Event e);
}
