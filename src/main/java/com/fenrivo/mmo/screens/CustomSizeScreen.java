/*
 * Screen base whose horizontal and vertical resize ratios default to 1.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Screen;

abstract class CustomSizeScreen implements Screen {
    float getHorizontalResizeRatio() {
        return 1f;
    }

    float getVerticalResizeRatio() {
        return 1f;
    }
}
