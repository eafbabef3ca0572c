/*
 * Shows a mana gauge as one of frames 0 to MAX_LEVEL, chosen from the current mana's share of
 * maxMana.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;

@SuppressWarnings("ConstantConditions")
class ManaBar extends Playable {
    private static final int MAX_LEVEL = 7;
    private int maxMana;

    public ManaBar(final GameContext ctx, int maxMana) {
        super(ctx);
        this.maxMana = maxMana;
        spriteModel = new SpriteModel(new TextureInfo(CommonPack.MANA));
        setMana(maxMana);
    }

    public void setMana(final int mana) {
        if (mana > 0) {
            // Rounds the mana share to a frame: 13 of 40 mana gives 7*13/40 = 2.275, so frame 2.
            // Mana of zero or below leaves the current frame unchanged.
            int level = Math.round((float) MAX_LEVEL * mana / maxMana);
            level = Math.max(level, 0);
            level = Math.min(level, MAX_LEVEL);
            spriteModel.setTextureNumber(level);
        }
    }

    public void setMaxMana(final int maxMana) {
        // Takes effect at the next setMana call.
        this.maxMana = maxMana;
    }

    public void setPosition(final V2d point) {
        spriteModel.setPosition(point);
    }
}
