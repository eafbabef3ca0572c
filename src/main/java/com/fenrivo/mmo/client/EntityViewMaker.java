package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.texture.TextureInfo;

public interface EntityViewMaker {
    /**
     * Looks up a texture by its number.
     */
    TextureInfo getTexture(int textureNumber);
}
