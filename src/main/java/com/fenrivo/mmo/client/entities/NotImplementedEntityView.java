/*
 * Placeholder view for entity types that have no dedicated class. It draws the pack's NULL texture
 * at the entity's position, and its init replaces the base init without calling it.
 */
package com.fenrivo.mmo.client.entities;

import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EffectsManager;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.UnitState;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextureInfo;

public class NotImplementedEntityView extends EntityView {

	public NotImplementedEntityView(GameContext ctx) {
		super(ctx);
	}

	@Override
	public TextureInfo getTextureInfo(UnitState param) {
		// The texture info is created on first use and cached, so later calls return the same
		// object.
		if (textureInfo == null)
			textureInfo = new TextureInfo(CommonPack.NULL);
		return textureInfo;
	}

	@Override
	public void init(EffectsManager effectsManager) {
		viewPosition = SpriteModel.toSpriteModelPosition(position);
		spriteModel = new SpriteModel(new TextureInfo(CommonPack.NULL), viewPosition);
	}
}
