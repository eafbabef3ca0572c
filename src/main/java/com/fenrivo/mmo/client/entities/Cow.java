/*
 * Cow view that picks one of four texture strips at random and animates at a random speed. It
 * keeps rescheduling a TICK event on itself, and on each tick it plays a moo sound if the hero is
 * near.
 */
package com.fenrivo.mmo.client.entities;

import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EffectsManager;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.SoundDefinitions;
import com.fenrivo.mmo.client.UnitState;
import com.fenrivo.mmo.client.view.model.modifiers.AnimationModifier;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.RandomGenerator;

public class Cow extends Building {

	private int variant;

	public Cow(GameContext ctx) {
		super(ctx);
	}

	@Override
	public TextureInfo getTextureInfo(UnitState param) {
		// Each variant is an 11-frame strip of the cow pack, starting at frame 0, 11, 22 or 33.
		// nextInt(4) yields 0 to 3, so the default case handles variant 3.
		switch (variant) {
		case 0:
			return new TextureInfo(CommonPack.COW, 0, 11);
		case 1:
			return new TextureInfo(CommonPack.COW, 11, 11);
		case 2:
			return new TextureInfo(CommonPack.COW, 22, 11);
		default:
			return new TextureInfo(CommonPack.COW, 33, 11);
		}
	}

	@Override
	public void init(EffectsManager effectsManager) {
		variant = RandomGenerator.nextInt(4);
		super.init(effectsManager);
		// The frame delay is 100 to 199, so cows created together do not animate in step.
		spriteModel.setAnimateModifier(new AnimationModifier(ctx, RandomGenerator.nextInt(100) + 100));
		nextMoo();
	}

	// schedules the next moo event (type 13)
	private void nextMoo() {
		// The delay is nextInt(100) times 1000, which gives 0 to 99000 in steps of 1000; for
		// example, 42 gives 42000.
		ctx.getTaskExecutor().addTask(this, new Event(Event.TICK), RandomGenerator.nextInt(100) * 1000);
	}

	@Override
	public boolean onEvent(Event event) {
		if (event.getEventType() == Event.TICK) {
			if (isNearHero(position)) {
				ctx.getEffectsManager().playSound(SoundDefinitions.COW.getName());
			}
			// The tick is rescheduled whether or not the sound played, so once init starts the
			// chain it keeps going.
			nextMoo();
			return true;
		}
		return false;
	}

}
