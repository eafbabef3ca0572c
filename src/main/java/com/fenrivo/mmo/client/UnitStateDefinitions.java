/*
 * Fixed set of unit states with their string names; ATTACK's name is chosen from GS.isOmega()
 * once, when the enum initializes.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.GS;

public enum UnitStateDefinitions implements UnitState {
    STOP("stop"),
    WALK("walk"),
    ATTACK(GS.isOmega() ? "punch" : "attack"),
    DEATH("death"),
    SPELL("spell"),
    WALK2("walk2"),
    ATTACK2("attack2");

    private final String name;

    UnitStateDefinitions(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
