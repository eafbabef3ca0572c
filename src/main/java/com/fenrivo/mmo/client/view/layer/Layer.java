/*
 * A container with no sprite of its own that holds child playables. It offers each event to the
 * children in insertion order and stops at the first that consumes it. release and clear both
 * empty the list, and isVisible means it has at least one child.
 */
package com.fenrivo.mmo.client.view.layer;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.event.Event;

import java.util.ArrayList;

public class Layer extends Playable {
	
	public Layer(GameContext ctx) {
		super(ctx);
	}

	public void addPlayable(Playable playable) {
		playables.add(playable);
	}
	
	@Override
	public SpriteModel getSpriteModel() {
		return null;
	}
	
	@Override
	public ArrayList<Playable> getContainedPlayables() {
		return playables;
	}
	
	@Override
	public boolean onEvent(Event event) {
		for (Playable playable : playables) {
			if (playable.onEvent(event)) {
				return true;	
			}
		}
		return false;
	}

	public void release() {
		playables.clear();
	}

	public void remove(Playable playable) {
		playables.remove(playable);
	}
	
	
	public void clear() {
		playables.clear();
	}

	public boolean isVisible() {
		return playables.size() > 0;
	}
	
}
