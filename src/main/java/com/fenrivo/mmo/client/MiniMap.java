/*
 * Draws a minimap inside a button: an optional map image plus one coloured marker per tracked
 * entity view. init and setSize compute ratio, the world pixels per minimap pixel, from the map
 * size in tiles and the inner area left inside the border. Callers report entity creation,
 * movement and removal, and update repositions all markers.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.HashMap;

@SuppressWarnings({ "WeakerAccess", "ConstantConditions" })
public class MiniMap extends Button {
    private final HashMap<EntityView, MapPoint> points;
    private V2f ratio;
    private Icon map;
    private V2d sizeInTiles;
    private V2f internalSize;

    public MiniMap(final GameContext ctx, final TextureInfo texture) {
        super(ctx, texture);
        points = new HashMap<>();
        ratio = new V2f(1, 1);
    }

    public void init(final V2d sizeInTiles, final String mapName, final boolean isMap, final int borderSize) {
        // Removes every child, including markers already added.
        playables.clear();
        this.sizeInTiles = sizeInTiles;
        // The inner area is the requested size minus the border on both sides.
        internalSize = V2f.sub(getSpriteModel().getRequestedSize(), borderSize * 2);

        try {
            if (isMap) {
                map = new Icon(ctx, new TextureInfo(TexturePack.getTexture("maps/" + mapName + "_map")));
                map.getSpriteModel().setRequestedSize(internalSize.toV2d());
                add(map);
            }

            // Example: 64 tiles of 32 pixels over a 256-pixel inner area give a ratio of 8. Any
            // exception here is swallowed, leaving the previous ratio in place.
            ratio = V2f.div(V2f.mul(sizeInTiles, ClientGS.settings.TILE_SIZE), internalSize);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setPosition(final V2d position) {
        spriteModel.setPosition(position);
    }

    public void onEntityPositionChanged(final EntityView entityView) {
        MapPoint point = points.get(entityView);
        if (point != null) {
            // The world position is divided by ratio, then shifted by half the inner area. With
            // ratio 8 on a 256-pixel area, (1024, 512) becomes (128, 64) and then (0, -64).
            V2f pos = V2f.div(entityView.getSpriteModel().getPosition(), ratio);
            pos.sub(V2f.div(internalSize, 2.0F));
            point.getSpriteModel().setPosition(pos);
            // Each move also resets the marker to a tenth of the scaled icon size, replacing the
            // twelfth set at creation.
            point.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.1));
        }
    }

    public void onEntityRemoved(final EntityView entityView) {
        Playable p = points.remove(entityView);
        if (p != null) {
            playables.remove(p);
        }
    }

    public void onEntityCreated(final EntityView entityView, final int color) {
        MapPoint point = new MapPoint(ctx, color);
        add(point);
        points.put(entityView, point);
        // Positions the new marker at once.
        onEntityPositionChanged(entityView);
    }

    public void update() {
        for (EntityView entityView : points.keySet()) {
            onEntityPositionChanged(entityView);
        }
    }

    public void setSize(V2d size, int borderSize) {
        spriteModel.setRequestedSize(size);
        internalSize = V2f.sub(getSpriteModel().getRequestedSize(), borderSize * 2);
        if (map != null) {
            map.getSpriteModel().setRequestedSize(internalSize.toV2d());
        }
        if (sizeInTiles != null) {
            // The ratio is only recomputed once init has supplied the map size in tiles.
            ratio = V2f.div(V2f.mul(sizeInTiles, ClientGS.settings.TILE_SIZE), internalSize);
        }
    }

    public V2d getSize() {
        return spriteModel.getRequestedSize();
    }

    private static class MapPoint extends Playable {
        private MapPoint(final GameContext ctx, final int color) {
            super(ctx);
            spriteModel = new SpriteModel(new TextureInfo(CommonPack.POINTS, color));
            spriteModel.setRequestedSize(UIHelper.getScaledIconSize(1.0 / 12.0));
        }
    }
}
