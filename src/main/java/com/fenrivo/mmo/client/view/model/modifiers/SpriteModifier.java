/*
 * Contract for per-frame sprite behaviours: attach one with setSpriteModel, then call update
 * repeatedly.
 */
package com.fenrivo.mmo.client.view.model.modifiers;

import com.fenrivo.mmo.client.view.model.SpriteModel;

public interface SpriteModifier {

	void update();

	void setSpriteModel(SpriteModel model);

}
