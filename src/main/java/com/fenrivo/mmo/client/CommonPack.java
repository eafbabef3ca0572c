/*
 * Lists the named texture packs of the common set and lets each constant carry the data a texture
 * loader fills in at runtime. Each constant stores its pack name, a size and length written
 * together through setSize, and an opaque privateData slot. Enum constants are single shared
 * instances, so these values are global to the client and the last write wins.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.util.V2d;

/**
 * The "common" texture pack.
 */
public enum CommonPack implements Pack {

    LIFE("life"),
    FRAME("frame"),
    UI_CONTROLLS("ui_controlls"),
    ITEMS1("items"),
    BACKPACK("backpack"),
    MAN_CHARACTER_ITEMS("man_character_items"),
    WOMAN_CHARACTER_ITEMS("woman_character_items"),
    ITEM_FRAME("item_frame"),
    CHAT_FRAME("chat_frame"),
    BRACKET("bracket"),
    BAR("bar"),
    SIMPLEST_BAR("simplest_bar"),
    SIMPLEST_BACK("simplest_back"),
    NULL("null"),
    ACTION_BUTTONS("action_buttons"),
    FACTORS("factors"),
    UI_ICONS("ui_icons"),
    QUEST_ICONS("quest_icons"),
    MANA("mana"),
    PAGE_BUTTONS("page_buttons"),
    SUPER_ITEMS("super_items"),
    TEXT_BUTTONS("text_buttons"),
    ITEMS_GRID_H("items_grid_h"),
    ITEMS_GRID_V("items_grid_v"),
    BACKGROUND("background"),
    UNIT_FRAME("unit_frame"),
    ARROWS("arrows"),
    FRAMES("frames"),
    TOWER_RANGE("tower_range"),
    COW("cow"),
    CONTEXT_BUTTONS("context_buttons"),
    SEPARATOR("separator"),
    VSEPARATOR("vseparator"),
    CLAN_TABS("clan_tabs"),
    LIST_ICONS("list_icons"),
    FRAME_B("frame_b"),
    CASH_WIDGET("cash_widget"),
    FRAME_NARROW_A("frame_narrow_a"),
    FRAME_NARROW_B("frame_narrow_b"),
    POINTS("points"),
    DEFEATED("defeated"),
    MAP_BORDER("map_border"),
    JOYSTICK_FIRE("joystick_fire"),
    DISCONNECTED("disconnected"),
    CLAN_BUILDINGS("clan_buildings"),
    RANKS("ranks"),
    SKILLS("skills"),
    SKILLS_ACTIVE("skills_active"),
    SKILLS2("skills2"),
    BUILD_FIELD("build_field"),
    MAIN_BUTTONS("main_buttons"),
    JOYSTICK("joystick"),
    SKILLS_ICONS("skills_icons"),
    TAB_BUTTONS("tab_buttons"),
    TAB_ICONS("tab_icons"),
    CLOUD("cloud"),;

    private final String name;
    /**
     * Created once per constant and changed in place by setSize, so a caller holding the V2d from
     * getSize sees later updates.
     */
    private final V2d size = new V2d();
    /**
     * Opaque slot that the Pack consumer stores and reads back; this enum never looks inside it.
     */
    private Object privateData;
    private int length;

    private CommonPack(String name) {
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
    public void setSize(int x, int y, int length) {
        size.setXY(x, y);
        // Size and length are always written together, so they describe the same load of the pack.
        this.length = length;
    }

    @Override
    public Object getPrivateData() {
        return privateData;
    }

    @Override
    public void setPrivateData(Object data) {
        privateData = data;
    }

    @Override
    public float[] getColorMatrix() {
        // No common pack has a color matrix, so every constant returns null here.
        return null;
    }

    @Override
    public int getLength() {
        return length;
    }
}
