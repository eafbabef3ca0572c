/*
 * Names the textures of the omega UI pack. Each constant carries its resource name plus a mutable
 * size, length and private data, which are filled in through the Pack setters. Because enum
 * constants are single shared instances, a value set on one is seen by every user of that
 * constant.
 */
package com.fenrivo.mmo.client.omega;

import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.util.V2d;

public enum OmegaPack implements Pack {
    MAP_BORDER("map_border"),
    SLOTS_H("slots_h"),
    SLOTS_H2("slots_h2"),
    SLOTS_V("slots_v"),
    FILL("fill"),
    TOP("top"),
    BACKPACK_GRID("backpack_grid"),
    BACKGROUND("background"),
    FRAME("frame"),
    TAB_BUTTONS("tab_buttons"),
    TAB_ICONS("tab_icons"),
    BLACK("black"),
    CHARACTER_H("character_h"),
    BIG_FRAME_H("big_frame_h"),
    CHARACTER_V("character_v"),
    BIG_FRAME_V("big_frame_v"),
    BUTTONS("buttons"),
    ITEMS_BACKGROUND("items_background"),
    CRAFT_CATEGORIES("craft_categories"),
    PERK_CATEGORIES("perk_categories"),
    PERK_CATEGORIES_SEL("perk_categories_sel"),
    COOLDOWN("cooldown");

    private final String name;
    private final V2d size;
    private Object privateData;
    private int length;


    OmegaPack(String name) {
        this.name = name;
        // Size starts as an empty V2d and is overwritten in place by setSize, so callers holding
        // the V2d from getSize see later updates.
        size = new V2d();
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
    public float[] getColorMatrix() {
        return null;
    }

    @Override
    public int getLength() {
        return length;
    }
}
