/*
 * Loads one texture and a binary table of named regions on that texture. Region lookup by name
 * then needs no parsing at runtime. The constructor picks the texture and .bin files from the
 * .atlas path, preferring local copies over internal ones. It then reads every record into a map
 * from name to a list of FastAtlasRegion. The find methods read that map, and dispose empties it
 * and frees the texture.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.fenrivo.mmo.common.GS;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * Texture atlas loaded from a texture file and a binary region description (.bin).
 */
public class FastTextureAtlas {

    private final Texture texture;
    /**
     * Each name maps to every region stored under it, in file order.
     */
    private final HashMap<String, Array<FastAtlasRegion>> allRegions = new HashMap<>();
    private final String fileName;


    public FastTextureAtlas(String internalPackFile, boolean linearFilter) {

        FileHandle textureFile;
        // Only the MMORTS objects atlas uses a PNG texture. Every other atlas loads a .zktx
        // texture.
        if (GS.isMMORTS() && internalPackFile.equals("atlases/objects.atlas")) {
            // A local file, when present, takes precedence over the internal one.
            textureFile = Gdx.files.local(internalPackFile.replaceAll(".atlas", ".png"));

            if (!textureFile.exists()) {
                textureFile = Gdx.files.internal(internalPackFile.replaceAll(".atlas", ".png"));
            }
        } else {
            textureFile = Gdx.files.local(internalPackFile.replaceAll(".atlas", ".zktx"));
            if (!textureFile.exists()) {
                textureFile = Gdx.files.internal(internalPackFile.replaceAll(".atlas", ".zktx"));
            }
        }

        // The region table follows the same local-before-internal order.
        FileHandle atlasFile = Gdx.files.local(internalPackFile.replaceAll(".atlas", ".bin"));
        if (!atlasFile.exists()) {
            atlasFile = Gdx.files.internal(internalPackFile.replaceAll(".atlas", ".bin"));
        }
        fileName = internalPackFile;

        texture = new Texture(textureFile, Pixmap.Format.RGBA8888, false);
        // The same filter is used for minification and magnification: Linear when asked, otherwise
        // Nearest.
        texture.setFilter(linearFilter ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest, linearFilter ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest);
        texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

        FastAtlasRegion tempRegion;

        // The 131072-byte buffer lets the many short reads come from memory.
        try (DataInputStream fileStream = new DataInputStream(new BufferedInputStream(atlasFile.read(), 131072))) {
            int count;
            String textureName;

            // Each record holds a UTF name, a short count and then count groups of eight signed
            // shorts. Reading stops when available reports no bytes left.
            while (fileStream.available() > 0) {
                textureName = fileStream.readUTF();
                count = fileStream.readShort();

                Array<FastAtlasRegion> regions = new Array<FastAtlasRegion>(count);
                for (int i = 0; i < count; i++) {
                    int originalWidth = fileStream.readShort();
                    int originalHeight = fileStream.readShort();
                    int x = fileStream.readShort(); //X
                    int y = fileStream.readShort(); //Y
                    int packedWidth = fileStream.readShort(); //Packed width
                    int packedHeight = fileStream.readShort(); //Packed height
                    // Offsets are stored as whole shorts and widened to float.
                    float offsetX = fileStream.readShort();
                    float offsetY = fileStream.readShort();
                    tempRegion = new FastAtlasRegion(texture, x, y, originalWidth, originalHeight, packedWidth, packedHeight, offsetX, offsetY);
                    regions.add(tempRegion);
                }
                allRegions.put(textureName, regions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void dispose() {
        // Clears the map and disposes the texture.
        allRegions.clear();
        texture.dispose();
    }

    public Array<FastAtlasRegion> findRegions(String name) {
        return allRegions.get(name);
    }

    /**
     * Returns the first region found with the specified name.
     */
    public FastAtlasRegion findRegion(String name) {
        // Expects the name to be present.
        return allRegions.get(name).get(0);
    }

    public Set<String> getRegions() {
        return allRegions.keySet();
    }

    public FastAtlasRegion findRegion(String name, int index) {
        Array<FastAtlasRegion> regions = findRegions(name);
        // Returns null for an unknown name, and the index must be below that name's region count.
        return regions != null ? regions.get(index) : null;
    }

    /**
     * Atlas region that keeps its packed and original sizes and its offsets alongside the texture
     * coordinates.
     */
    public static class FastAtlasRegion extends TextureRegion {

        /**
         * Offsets as read from the .bin file.
         */
        public final float offsetX;
        public final float offsetY;

        /**
         * The width of the region in the packed texture.
         */
        public final int packedWidth;

        /**
         * The height of the region in the packed texture.
         */
        public final int packedHeight;

        /**
         * The width of the region in it's original raw size.
         */
        public final int originalWidth;

        /**
         * The height of the region in it's original raw size.
         */
        public final int originalHeight;

        FastAtlasRegion(Texture texture, int x, int y, int originalWidth, int originalHeight, int packedWidth, int packedHeight, float offsetX, float offsetY) {
            // The texture area is the packed size at x, y. The original size is stored only in the
            // fields below.
            super(texture, x, y, packedWidth,
                    packedHeight);
            this.originalWidth = originalWidth;
            this.originalHeight = originalHeight;
            this.packedWidth = packedWidth;
            this.packedHeight = packedHeight;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        /**
         * Copy constructor that takes the texture coordinates and all six extra fields from
         * another region.
         */
        public FastAtlasRegion(FastAtlasRegion region) {
            super();
            setRegion(region);
            this.offsetX = region.offsetX;
            this.offsetY = region.offsetY;
            this.packedWidth = region.packedWidth;
            this.packedHeight = region.packedHeight;
            this.originalWidth = region.originalWidth;
            this.originalHeight = region.originalHeight;
        }

    }
}
