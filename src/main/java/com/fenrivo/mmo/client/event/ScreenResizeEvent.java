/*
 * Event of type SCREEN_RESIZED, inherited from Event, that carries the new screen size and a flag
 * telling whether only the minimap is affected.
 */
package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;

public class ScreenResizeEvent extends Event{
	private final V2d 	size;
	private boolean miniMapOnly;
	
	public ScreenResizeEvent(V2d size) {
		super(SCREEN_RESIZED);
		this.size = size;
	}

	/**
	 * The one-argument constructor leaves miniMapOnly false; this one sets it.
	 */
	public ScreenResizeEvent(V2d size, boolean miniMapOnly) {
		// Delegates first so the final size is assigned, then overrides the default false flag.
		this(size);
		this.miniMapOnly = miniMapOnly;
	}

	public V2d getSize() {
		return size;
	}

	public boolean isMiniMapOnly() {
		return miniMapOnly;
	}

}
