package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.texture.TextureInfo;

public interface EntityViewMaker {
    /**
     * Looks up the texture of the entity with this id.
     */
    TextureInfo getTexture(int entityId);
}
