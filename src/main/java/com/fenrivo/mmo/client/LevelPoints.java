/*
 * Contract for something holding spendable level points that can also add and remove playables.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.model.Playable;

public interface LevelPoints {
    int getLevelPoints();

    void spendLevelPoint(int factorIdx, int count);

    void add(final Playable playable);

    void remove(final Playable playable);
}
