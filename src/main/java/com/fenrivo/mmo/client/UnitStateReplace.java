/*
 * Pairs a substitute unit state with a length; the loader stores -1 when no length is given.
 */
package com.fenrivo.mmo.client;

public class UnitStateReplace {
    public UnitState state;
    public int length;

    public UnitStateReplace(UnitState replace, int length) {
        state = replace;
        this.length = length;
    }
}
