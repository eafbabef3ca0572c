package com.fenrivo.mmo.common;

public final class GS {
    public static final boolean SHOW_DEBUG_MESSAGES = false;
    public static final String SKILLS_LIST_FILE = "skills.list";
    public static final int ENTITY_ITEMS_START = 1000000000;
    public static final int ENTITY_ITEMS_END = 2000000000;
    public static final String ENCODING = "UTF-8";
    /**
     * Stays null until assigned, and until then every isX() check returns false.
     */
    public static GAME gameType;

    public static boolean isOmega() {
        return gameType == GAME.OMEGA;
    }

    /**
     * True for the MMO variant.
     */
    public static boolean isFT() {
        return gameType == GAME.MMO;
    }

    public static boolean isMMORTS() {
        return gameType == GAME.MMORTS;
    }
}
