package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.client.ui.Icon;

/**
 * Removes a spell animation once its time is over.
 */
public class SpellEndEvent extends GameEvent{

    private final Icon animation;

    public SpellEndEvent(Icon animation) {
        super(SPELL_END);
        this.animation = animation;
    }

    public Icon getAnimation() {
        return animation;
    }
}
