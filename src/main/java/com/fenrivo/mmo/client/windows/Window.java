package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.common.util.V2d;

/**
 * A window the scenario keeps open over the game.
 */
public interface Window {

    void refresh();

    void close();

    void fling(V2d direction, V2d position);
}
