/*
 * Lists the texture entries used by this game mode, each with a fixed name. Size, length and
 * private data stay unset until the setters run, and each constant holds them for everyone who
 * uses it. No color matrix is applied.
 */
package com.fenrivo.mmo.client.mmorts;

import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.util.V2d;

public enum MMORTSPack implements Pack {
    WEAPON_CHANGE("weapon_change"),
    BACK("back"),
    SLOTS("slots"),
    CHAT_FRAME("chat_frame"),
    PARAMETERS("parameters"),
    VERTICAL_BAR("vertical_bar"),
    VERTICAL_BACK("vertical_back");

    private final String name;
    /**
     * The same instance is returned by getSize and updated in place by setSize, so callers see
     * later changes.
     */
    private final V2d size = new V2d();
    private int length;
    private Object privateData;

    MMORTSPack(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public float[] getColorMatrix() {
        return null;
    }

    @Override
    public V2d getSize() {
        return size;
    }

    @Override
    public void setSize(int width, int height, int length) {
        size.setXY(width, height);
        this.length = length;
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
    public int getLength() {
        return length;
    }
}
