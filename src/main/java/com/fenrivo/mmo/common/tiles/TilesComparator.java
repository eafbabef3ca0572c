/*
 * Orders SortPlayable objects by descending y position, so a larger y sorts first.
 */
package com.fenrivo.mmo.common.tiles;

import java.util.Comparator;

public class TilesComparator implements Comparator<Object> {
    @Override
    public int compare(Object playable1, Object playable2) {
        // Any argument that is not a SortPlayable throws ClassCastException here.
        SortPlayable p1 = (SortPlayable) playable1;
        SortPlayable p2 = (SortPlayable) playable2;

        return Float.compare(p2.getYPos(), p1.getYPos());
    }
}
