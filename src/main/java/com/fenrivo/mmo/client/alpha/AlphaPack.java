/*
 * Describes fixed texture packs, each holding a name plus a size, a length and an opaque data
 * object set later through setSize and setPrivateData; since enum constants are singletons, this
 * state is shared by every user of a constant.
 */
package com.fenrivo.mmo.client.alpha;

import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.util.V2d;

public enum AlphaPack implements Pack{
    MAP_BORDER("map_border"), SLOTS("slots"), FILL("fill"), TOP("top"), BACKPACK_GRID("backpack_grid"), BACKGROUND("background"),FRAME("frame"),TAB_BUTTONS("tab_buttons"),TAB_ICONS("tab_icons")
    ,BLACK("black"),COOLDOWN("cooldown"),SMALL_BUTTONS("small_buttons"),PAGE_LABEL_FRAME("page_label_frame");
    private final String name;
    /**
     * getSize returns this same instance, so changes a caller makes to it alter the stored size.
     */
    private final V2d size = new V2d();
    /**
     * Stays null until setPrivateData is called.
     */
    private Object privateData;
    private int length;

    AlphaPack(String name) {
        this.name = name;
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
    public void setSize(int width, int height, int length) {
        // Length is kept apart from the size vector and read back only through getLength.
        size.setXY(width,height);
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
    public float[] getColorMatrix() {
        return null;
    }

    @Override
    public int getLength() {
        return length;
    }

}
