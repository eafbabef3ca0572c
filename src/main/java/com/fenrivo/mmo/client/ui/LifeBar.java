/*
 * Life bar sprite whose texture frame, from 0 to MAX_LEVEL, shows life as a share of maxLife.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

public class LifeBar extends Playable {
    public static final int MAX_LEVEL = 7;

    private int maxLife;
    private int life;

    public LifeBar(GameContext gameContext, int maxLife) {
        super(gameContext);
        this.maxLife = maxLife;
        this.life = maxLife;
        spriteModel = new SpriteModel(new TextureInfo(CommonPack.LIFE));
        setLife(maxLife);
    }

    public void setPosition(V2f position) {
        spriteModel.setPosition(position);
    }

    public void setPosition(V2d position) {
        spriteModel.setPosition(position);
    }

    public int getLife() {
        return life;
    }

    public void setLife(int life) {
        // Negative life or a non-positive maxLife is ignored, and the bar keeps its previous
        // state.
        if (life < 0 || maxLife <= 0) {
            return;
        }
        this.life = life;
        // Float math, then rounding: life 50 of 100 gives 3.5, shown as frame 4. Life above
        // maxLife is capped at frame 7.
        int v = Math.round((float) MAX_LEVEL * life / maxLife);
        v = Math.max(v, 0);
        v = Math.min(v, MAX_LEVEL);
        spriteModel.setTextureNumber(v);
    }
}
