/*
 * Global constants, plus the mutable gameType that every is* helper compares against. Until
 * gameType is assigned it is null, so all of these helpers return false.
 */
package com.fenrivo.mmo.common;

/**
 * General Settings
 */
public final class GS {
    public static final boolean SHOW_DEBUG_MESSAGES = false;
    public static final int TILE_SIZE = 32;
    public static final int BIG_TILE_SIZE = 16;
    public static final String ITEMS_LIST_FILE = "items.list";
    public static final String SKILLS_LIST_FILE = "skills.list";
    /**
     * Entity ids for items fall between these two bounds.
     */
    public static final int ENTITY_ITEMS_START = 1000000000;
    public static final int ENTITY_ITEMS_END = 2000000000;
    public static final String ENCODING = "UTF-8";
    public static GAME gameType;

    public static boolean isAlphaOrOmega() {
        return gameType == GAME.OMEGA || gameType == GAME.ALPHA;
    }

    public static boolean isOmega() {
        return gameType == GAME.OMEGA;
    }

    public static boolean isAlpha() {
        return gameType == GAME.ALPHA;
    }

    /**
     * Returns true for GAME.MMO.
     */
    public static boolean isFT() {
        return gameType == GAME.MMO;
    }

    public static boolean isMMORTS() {
        return gameType == GAME.MMORTS;
    }
}
