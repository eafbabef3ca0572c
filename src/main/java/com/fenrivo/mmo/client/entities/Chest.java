/*
 * Chest view that changes its look by moving the sprite's texture number forward. Opening it also
 * plays the open sound.
 */
package com.fenrivo.mmo.client.entities;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.SoundDefinitions;

public class Chest extends Building {

	public Chest(GameContext ctx) {
		super(ctx);
	}

	public void setOpened() {
		spriteModel.setTextureNumber(spriteModel.getTextureNumber() + 1);
		ctx.getEffectsManager().playSound(SoundDefinitions.OPEN.getName());
	}

	@Override
	public void changeLife(int newLifeLevel) {
		// Adds the level to the current frame instead of setting it, so calls add up: two calls
		// with 1 leave the frame 2 ahead.
		spriteModel.setTextureNumber(spriteModel.getTextureNumber() + newLifeLevel);
	}

}
