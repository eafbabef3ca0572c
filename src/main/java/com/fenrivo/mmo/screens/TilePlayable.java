/*
 * Wraps one atlas tile at a given position as a playable sprite, keeps an optional color matrix
 * and a transformation code, and gives the depth sort its y key.
 */
package com.fenrivo.mmo.screens;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.tiles.SortPlayable;
import com.fenrivo.mmo.common.util.V2d;

public class TilePlayable extends Playable implements SortPlayable {
    private FastTextureAtlas.FastAtlasRegion atlasRegion;
    private float[] colorMatrix;

    /**
     * A null offset makes getYPos use half the region height.
     */
    final private Integer yPos;

    final private int transformation;// 0=00,1=01,2=10,3=11

    public TilePlayable(GameContext ctx, FastTextureAtlas.FastAtlasRegion atlasRegion,
                        V2d pos, Integer yPos, int transformation) {
        super(ctx);
        this.spriteModel = new SpriteModel(pos);

        this.atlasRegion = atlasRegion;
        this.yPos = yPos;
        this.transformation = transformation;
    }

    public FastTextureAtlas.FastAtlasRegion getAtlasRegion() {
        return atlasRegion;
    }

    @Override
    public float getYPos() {
        // Example: sprite y 100 with a region height of 64 and no offset gives 100 + 32 = 132; an
        // offset of 10 gives 110.
        return spriteModel.getPosition().getY() +
                (yPos == null ? (atlasRegion.getRegionHeight() / 2) : yPos);
    }

    public float[] getColorMatrix() {
        return colorMatrix;
    }

    public void setColorMatrix(float[] matrix) {
        this.colorMatrix = matrix;
    }

    public int getTransformation() {
        return transformation;
    }


}
