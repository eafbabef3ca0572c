package com.fenrivo.mmo.client.event;

/**
 * One step of a perk cooldown: the perk and the seconds left.
 */
public class CooldownPerkEvent extends GameEvent{

    private final int perkId;
    private final int time;

    public CooldownPerkEvent(int perkId, int time) {
        super(COOLDOWN_PERK);
        this.perkId = perkId;
        this.time = time;
    }

    public int getPerkId() {
        return perkId;
    }

    public int getTime() {
        return time;
    }
}
