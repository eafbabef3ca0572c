/*
 * Game variants that the shared code compares against through GS.gameType.
 */
package com.fenrivo.mmo.common;

public enum GAME {
    MMO,
    RPG,
    OMEGA,
    MMORTS,
    ALPHA
}
