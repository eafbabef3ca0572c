/*
 * Slices texture atlases into separate tile PNGs. Every pack from the two enums is mapped to a
 * .png or .jpg file under a fixed textures folder and decoded. Each image is cut left to right,
 * then top to bottom, into tiles of the pack's size, and each tile is written to external storage
 * as name_index.png.
 */
package com.fenrivo.mmo.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.fenrivo.mmo.GdxFileHandle;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PackExtractorTool {
    public PackExtractorTool() {
        try {
            List<Pack> packs = new ArrayList<Pack>();
            packs.addAll(Arrays.asList(CommonPack.values()));
            packs.addAll(Arrays.asList(OmegaPack.values()));

            String path = "/home/user/git/mmo/Omega/assets/textures/";

            for (Pack pack : packs) {
                String ext = ".png";
                String name = pack.getName();
                // Names carrying .jpg have it removed and the extension switched, so output file
                // names never include the source extension.
                if (name.contains(".jpg")) {
                    name = name.replaceAll(".jpg", "");
                    ext = ".jpg";
                }
                L.d("aa=" + name);
                File initialFile = new File(path + name + ext);
                if (initialFile.exists()) {
                    InputStream is = new FileInputStream(initialFile);

                    V2d size = pack.getSize();
                    Pixmap pixmap;
                    try {
                        // The stream can be closed right after construction because the Pixmap
                        // already holds the decoded pixels.
                        pixmap = new Pixmap(new GdxFileHandle(is));
                    } finally {
                        IOUtil.closeQuietly(is);
                    }
                    L.d("wtf=" + initialFile.getAbsolutePath() + " width=" + pixmap.getWidth() + " size=" + size.getX());
                    // An image narrower than one tile would make correctPackWidth zero, and the
                    // modulo below would divide by zero, so such an image is skipped.
                    if (pixmap.getWidth() < size.getX()) {
                        L.d("fucked!");
                        pixmap.dispose();
                        continue;
                    }
                    // Rounds the width down to a whole number of tiles: a 130-pixel image with
                    // 32-pixel tiles gives 128, which is four tiles per row.
                    int correctPackWidth = size.getX() * (pixmap.getWidth() / size.getX());

                    for (int i = 0; i < 100; i++) {
                        // Maps the tile index to a grid position. With 32x48 tiles and a width of
                        // 128, i=5 gives x=160%128=32 and row 160/128=1, read from source y=48.
                        int x = size.getX() * i % correctPackWidth;
                        int y = size.getX() * i / correctPackWidth;

                        // At most 100 tiles are cut; rows start at multiples of the tile height and
                        // stop once they pass the image height.
                        if (size.getY() * y < pixmap.getHeight()) {
                            String out = "tmp/omega_gui/" + name + "_" + i + ".png";
                            Pixmap pix = new Pixmap(size.getX(), size.getY(), Pixmap.Format.RGBA8888);
                            pix.drawPixmap(pixmap, 0, 0, x, size.getY() * y, size.getX(), size.getY());
                            PixmapIO.writePNG(Gdx.files.external(out), pix);
                            pix.dispose();
                        }
                    }
                    pixmap.dispose();
                } else {
                    L.d("!!! NO FILE=" + name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
