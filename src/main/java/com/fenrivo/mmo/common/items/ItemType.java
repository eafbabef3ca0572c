/*
 * Enumerates item kinds and reports which ones can be worn: twelve kinds, such as WEAPON and RING,
 * return true, while every other kind, EMPTY included, returns false.
 */
package com.fenrivo.mmo.common.items;

public enum ItemType {
    EMPTY, WEAPON, ARROWS, GOLD, ARMOR, SHIELD, HELMET, RING, TROPHY, POTION, QUEST, 
    SPELL, AMULET, TOOL, ELEMENT, BEAST, BOOTS, GLOVES, PANTS, FOOD, TOP_CLOTH, 
    ARMLET_LEFT, ARMLET_RIGHT, AMMO, SUIT, SCRAP, VALUABLE, WATER, VEGE, RAW, MEAL, 
    DRUG, BROKEN, DRINK, BOOK, ELEMENT2, ALCO, CANNED, BUILD, PURCHASE;

    public boolean canWearIt() {
        // The grouped cases fall through to one return true; SUIT and ARROWS are not among them.
        switch (this) {
            case WEAPON:
            case ARMOR:
            case SHIELD:
            case HELMET:
            case AMULET:
            case BOOTS:
            case GLOVES:
            case RING:
            case PANTS:
            case TOP_CLOTH:
            case ARMLET_RIGHT:
            case ARMLET_LEFT:
                return true;
            default:
                return false;
        }
    }
}
