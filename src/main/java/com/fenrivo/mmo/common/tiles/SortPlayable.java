package com.fenrivo.mmo.common.tiles;

/**
 * Interface used by Depth sorting algorithm.
 * Implemented by Playable object.
 *
 */
public interface SortPlayable {
    /**
     * @return y position to sort object by
     */
    float getYPos();
}
