package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.event.Event;

/**
 * Removes a playable (e.g. a corpse) from its layer.
 */
public class RemovePlayableEvent extends Event{
	private final Playable playable;

	public RemovePlayableEvent(Playable playable) {
		super(REMOVE_PLAYABLE);
		this.playable = playable;
	}

	public Playable getPlayable() {
		return playable;
	}
}
