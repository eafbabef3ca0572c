/*
 * Composites tile layers. For each file in folder 0, the same-named image from folder 1 is loaded,
 * the folder-0 image is drawn over it at the origin, and the result is saved under that name in
 * folder 3.
 */
package com.fenrivo.mmo.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

class TilesMerge {
    public TilesMerge() {
        for (FileHandle fileHandle: Gdx.files.absolute("/home/user/tmp/tiles_layers_ft/0").list()) {
            Pixmap pixmapFore=new Pixmap(fileHandle);
            Pixmap pixmapGround=new Pixmap(Gdx.files.absolute("/home/user/tmp/tiles_layers_ft/1/"+fileHandle.name()));
            pixmapGround.drawPixmap(pixmapFore,0,0);
            PixmapIO.writePNG(Gdx.files.absolute("/home/user/tmp/tiles_layers_ft/3/"+fileHandle.name()), pixmapGround);
            pixmapFore.dispose();
            pixmapGround.dispose();
        }
    }
}
