/*
 * The base node of the view tree: an optional SpriteModel, a list of child playables and the
 * shared GameContext. By default it ignores events by returning false, which lets containers such
 * as Layer pass the event on.
 */
package com.fenrivo.mmo.client.view.model;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;

import java.util.ArrayList;

public abstract class Playable implements EventReceiver {
	protected SpriteModel spriteModel;
	protected final GameContext ctx;

	protected final ArrayList<Playable> playables = new ArrayList<Playable>();


	protected Playable(final GameContext ctx) {
		this.ctx = ctx;
	}

	public SpriteModel getSpriteModel() {
		return spriteModel;
	}
	
	public ArrayList<Playable> getContainedPlayables() {
		return playables;
	}

	public void add(Playable playable) {
		playables.add(playable);
	}
	
	@Override
	public boolean onEvent(final Event event) {
		return false;
	}
	
	/**
	 * True by default; subclasses may override it.
	 */
	public boolean drawParentFirst() {
		return true;
	}
}
