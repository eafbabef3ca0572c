/*
 * Keeps a static cache of texture packs keyed by name, optional atlas and colour matrix. The
 * static getTexture methods return the cached pack or create one holding only its name and matrix.
 * Size, length and private data are filled in afterwards through the Pack setters. The same name
 * under different matrices gives distinct packs that share the name but keep their own matrix.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.util.Arrays;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class TexturePack implements Pack {
    /**
     * Keys are the name alone, the name plus Arrays.toString of the matrix, or either form
     * prefixed with an atlas name.
     */
    private static final HashMap<String, TexturePack> textures = new HashMap<>();
    private final String name;
    private final V2d size = new V2d();
    private Object privateData;
    private float[] colorMatrix = null;
    private int length;

    private TexturePack(final String name) {
        this.name = name;
    }

    @Override
    public void setSize(int x, int y, int length) {
        // Stores the pack's size and length; length stays 0 until this is called.
        size.setXY(x, y);
        this.length = length;
    }

    public static TexturePack getTexture(final String name) {
        TexturePack texture = textures.get(name);
        if (texture == null) {
            texture = new TexturePack(name);
            textures.put(name, texture);
        }
        return texture;
    }

    public static TexturePack getTexture(final String name, final String matrix) {
        // Parses the matrix text with TextUtil and defers to the float-array lookup.
        return getTexture(name, TextUtil.parseMatrix(matrix));
    }

    public static TexturePack getTexture(final String name, final float[] matrix) {
        // With a matrix, the key is name plus the matrix values, and the pack keeps that matrix.
        // Null falls back to the plain-name lookup.
        if (matrix != null) {
            String sMatrix = Arrays.toString(matrix);
            TexturePack texture = textures.get(name + sMatrix);
            if (texture == null) {
                texture = new TexturePack(name);
                texture.setColorMatrix(matrix);
                textures.put(name + sMatrix, texture);
            }
            return texture;
        } else {
            return getTexture(name);
        }
    }

    public static TexturePack getTexture(final String name, final float[] matrix, final String atlas) {
        // A null atlas adds no prefix, so the keys match the two-argument lookups. Atlas ui with
        // name items gives the key uiitems, while a null atlas gives items and returns the same
        // pack as getTexture(items).
        String save = atlas != null ? atlas : "";
        if (matrix != null) {
            String sMatrix = Arrays.toString(matrix);
            save += name + sMatrix;
            TexturePack texture = textures.get(save);
            if (texture == null) {
                texture = new TexturePack(name);
                texture.setColorMatrix(matrix);
                textures.put(save, texture);
            }
            return texture;
        } else {
            save += name;
            TexturePack texture = textures.get(save);
            if (texture == null) {
                texture = new TexturePack(name);
                textures.put(save, texture);
            }
            return texture;
        }
    }

    @SuppressWarnings("unused")
    public static void release() {
        // Empties the cache; packs already held elsewhere stay in use, but later lookups create
        // fresh ones.
        textures.clear();
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public V2d getSize() {
        return size;
    }

    @Override
    public Object getPrivateData() {
        return privateData;
    }

    @Override
    public void setPrivateData(Object privateData) {
        this.privateData = privateData;
    }

    @Override
    public float[] getColorMatrix() {
        return colorMatrix;
    }

    @Override
    public int getLength() {
        return length;
    }

    public void setColorMatrix(final float[] colorMatrix) {
        this.colorMatrix = colorMatrix;
    }
}
