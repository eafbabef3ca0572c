/*
 * Base view for static buildings. It starts the context menu at row 0, asks for the parent to be
 * drawn first, and returns the stored texture info whatever unit state is passed.
 */
package com.fenrivo.mmo.client.entities;

import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.UnitState;
import com.fenrivo.mmo.client.view.texture.TextureInfo;

/*
 * basic class for all buildings
 */
public class Building extends EntityView {

	public Building(GameContext ctx) {
		super(ctx);
		contextMenuStartRow = 0;
	}

	@Override
	public boolean drawParentFirst() {
		return true;
	}



	@Override
	public TextureInfo getTextureInfo(UnitState param) {
		return textureInfo;
	}
}
