/*
 * Sound constants paired with the names passed to the effects manager, as ItemView does with
 * CLICK.
 */
package com.fenrivo.mmo.client;

public enum SoundDefinitions {
    CLICK("click"), SHOT1("shot1"), SELL("sell"), OPEN("open"), COW("cow"), PUNCH("punch");

    private final String name;

    SoundDefinitions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
