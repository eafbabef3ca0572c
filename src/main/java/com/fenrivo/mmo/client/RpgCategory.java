/*
 * Integer indices named for UI textures and actions. Values repeat across the sets and, in places,
 * within the first set, so each constant means something only with the texture or list it indexes;
 * PageTab uses NEXT_PAGE and PREVIOUS_PAGE as frames of CommonPack.UI_CONTROLLS.
 */
package com.fenrivo.mmo.client;

public interface RpgCategory {
    int OK = 0;
    int CANCEL = 1;
    int NEXT = 2;
    int ARROW_LEFT = 3;
    int NEXT_PAGE = 4;
    int COOLDOWN_SHADOW = 5;
    int PREVIOUS_PAGE = 5;
    int LIGHT_SHADOW = 6;
    int SHADOW = 7;
    int ZOOM_IN = 8;
    int ZOOM_OUT = 9;
    int DARK_SHADOW = 11;
    int CLOSE = 11;
    int BACKPACK = 12;
    int STORAGE = 13;
    int CLEAR = 14;
    int MEDIUM_SHADOW = 15;
    int TRANSLATE = 22;
    int BUY_ITEM = 0;
    int SELL_ITEM = 1;
    int CRAFT_ITEM = 2;
    int DROP_ITEM = 3;
    int EQUIP_ITEM = 4;
    int UNEQUIP_ITEM = 5;
    int STORE_ITEM = 6;
    int TAKE_ITEM = 7;
    int MULTIPLE_BUY_ITEM = 8;
    int MULTIPLE_SELL_ITEM = 9;
    int ARM_ICON = 0;
    int STR_ICON = 1;
    int DEX_ICON = 2;
    int MAN_ICON = 3;
    int UPGRADE_AVAILABLE = 0;
    int SPELL_READY = 1;
    int QUESTION = 0;
    int EXCLAMATION = 1;
    int CLEAR_DROPS = 8;
    int TARGET = 20;
}
