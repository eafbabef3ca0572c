/*
 * Loads a particle effect description from the assets and binds each emitter's image names to
 * regions of a shared texture atlas instead of separate image files.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Array;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.screens.FastTextureAtlas;

import java.io.InputStream;

public class GameParticleEffect extends ParticleEffect {

    public void load(FilesManager filesManager, String fileName, FastTextureAtlas atlas) {
        // The stream is wrapped so loadEmitters can read it as a file handle, and it is closed
        // once the emitters are parsed.
        InputStream is = filesManager.openAssetsInputStream("effects/" + fileName + ".txt");
        loadEmitters(new GdxFileHandle(is));
        IOUtil.closeQuietly(is);

        for (ParticleEmitter emitter : getEmitters()) {
            // Emitters that list no image paths keep their current sprites.
            if (emitter.getImagePaths().size == 0) {
                continue;
            }
            Array<Sprite> sprites = new Array<>();
            for (String imagePathString : emitter.getImagePaths()) {
                String imageName = imagePathString;
                // Atlas regions are named without the extension, so a path such as fire.png is
                // looked up as fire.
                int dotIndex = imageName.lastIndexOf('.');
                if (dotIndex != -1) {
                    imageName = imageName.substring(0, dotIndex);
                }

                try {
                    FastTextureAtlas.FastAtlasRegion region = atlas.findRegion(imageName);
                    // A missing region is skipped, so an emitter can end up with fewer sprites
                    // than paths, or none.
                    if (region != null) {
                        Sprite sprite = new Sprite(region);
                        sprites.add(sprite);
                    }
                } catch (Exception e) {
                    L.error("effect loading failed", e);
                }
            }
            emitter.setSprites(sprites);
        }
    }
}
