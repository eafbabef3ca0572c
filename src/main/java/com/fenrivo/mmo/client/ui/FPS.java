/*
 * Number widget that shows frames per second when countFPS is called once per frame.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.common.util.V2d;

public class FPS extends Number {
    private int framesCount;
    private long lastTime;

    public FPS(GameContext gameContext, V2d position) {
        super(gameContext, position, 0L, FontType.BLACK, UIHelper.getIconSize().getX() / 2, TextAlign.LEFT);
        getSpriteModel().setContainsRelativePositioning(false);
    }

    public void countFPS() {
        long actualTime = System.currentTimeMillis();
        framesCount++;
        // lastTime starts at 0, so the first call shows 1. After that it shows the frames counted
        // over each span longer than a second.
        if (actualTime - lastTime > 1000) {
            lastTime = actualTime;
            setNumber(framesCount);
            framesCount = 0;
        }
    }

}
