/*
 * Recolors PNGs in one fixed directory through a 4x5 color matrix, doing all work in the
 * constructor. Each file whose name starts with the item prefix is decoded to a Pixmap, rewritten
 * by applyColorMatrix and saved beside the original under a prefixed name. Any exception ends the
 * run and is only printed.
 */
package com.fenrivo.mmo.tools;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.fenrivo.mmo.GdxFileHandle;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class ColorizeTextures {
    Color color = new Color();

    public ColorizeTextures() {
        try {
            String name = "carapace";
            String item = "left_";
            // 4x5 color matrix, row-major: luminance-weighted grayscale
            String matrixStr = "0.213,0.708,0.071,0,0," +
                    "0.213,0.708,0.071,0,0," +
                    "0.213,0.708,0.071,0,0," +
                    "0,0,0,1,0";
            float[] matrix = new float[20];
            String[] parts = matrixStr.split(",");
            for (int i = 0; i < parts.length; i++) {
                matrix[i] = Float.parseFloat(parts[i]);
            }
            File initialFile = new File("/home/user/tmp/omega_units/" + name);
            if (initialFile.exists()) {
                File[] files = initialFile.listFiles();
                for (File file : files) {
                    // Skipping names with "clr" stops earlier outputs from being colorized again
                    // on a later run, since they carry the clr2_ prefix and sit in the same
                    // folder.
                    if (file.getName().startsWith(item) && !file.getName().contains("clr") && !file.getName().contains("clr2")) {
                        System.out.println("colorizing: " + file.getAbsolutePath());
                        // replaceFirst edits the whole absolute path at its first match, so
                        // .../carapace/left_arm.png becomes .../carapace/left_clr2_arm.png.
                        File outputFile = new File(file.getAbsolutePath().replaceFirst(item, item + "clr2_"));
                        InputStream is = new FileInputStream(file.getAbsolutePath());
                        try {
                            // Nested finally blocks dispose the pixmap and close the stream even
                            // when the matrix step or the PNG write throws.
                            Pixmap pixmap = new Pixmap(new GdxFileHandle(is));
                            try {
                                applyColorMatrix(pixmap, matrix);
                                PixmapIO.writePNG(new FileHandle(outputFile), pixmap);
                            } finally {
                                pixmap.dispose();
                            }
                        } finally {
                            IOUtil.closeQuietly(is);
                        }
                    }
                }
            } else {
                L.d("!!! NO FILE=" + name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Apply a 4x5 color matrix to every RGBA8888 pixel, clamping each channel to 0..255.
     */
    private void applyColorMatrix(Pixmap pixmap, float[] m) {

        int w = pixmap.getWidth();
        int h = pixmap.getHeight();

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {

                int p = pixmap.getPixel(x, y);

                // getPixel packs RGBA8888 with red in the top byte; the unsigned shifts give each
                // channel as 0..255.
                int pr = (p & 0xff000000) >>> 24;
                int pg = (p & 0x00ff0000) >>> 16;
                int pb = (p & 0x0000ff00) >>> 8;
                int pa = (p & 0x000000ff);

                // Each output channel is its matrix row dotted with r,g,b,a, plus the fifth entry
                // times 255, so offsets are given in 0..1 units. The grayscale row turns
                // r=200,g=100,b=50 into 42.6+70.8+3.55=116.95.
                float nr = m[0] * pr + m[1] * pg + m[2] * pb + m[3] * pa + m[4] * 255;
                float ng = m[5] * pr + m[6] * pg + m[7] * pb + m[8] * pa + m[9] * 255;
                float nb = m[10] * pr + m[11] * pg + m[12] * pb + m[13] * pa + m[14] * 255;
                float na = m[15] * pr + m[16] * pg + m[17] * pb + m[18] * pa + m[19] * 255;

                int npr;
                int npg;
                int npb;
                int npa;
                // Clamping keeps each channel inside one byte so it cannot spill into its
                // neighbours when repacked; the cast then truncates, storing 116.95 as 116.
                if (nr < 0) npr = 0;
                else if (nr > 255) npr = 255;
                else npr = (int) nr;
                if (ng < 0) npg = 0;
                else if (ng > 255) npg = 255;
                else npg = (int) ng;
                if (nb < 0) npb = 0;
                else if (nb > 255) npb = 255;
                else npb = (int) nb;
                if (na < 0) npa = 0;
                else if (na > 255) npa = 255;
                else npa = (int) na;


                int np = (npr << 24 | npg << 16 | npb << 8 | npa);
                pixmap.drawPixel(x, y, np);
            }
        }
    }
}
