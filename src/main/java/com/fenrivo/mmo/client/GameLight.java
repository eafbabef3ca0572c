/*
 * Describes one light handed to GameListener.addLight and removeLight: a fixed position, reach
 * distance and color, plus an untyped lightObject slot, null until setLightObject, where the code
 * handling the light can keep its own handle.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.network.GameColor;
import com.fenrivo.mmo.common.util.V2f;

public class GameLight {
    private final float distance;
    private final GameColor color;
    private final V2f position;
    private Object lightObject = null;

    public GameLight(V2f position, float distance, GameColor color) {
        this.position = position;
        this.distance = distance;
        this.color = color;
    }

    public Object getLightObject() {
        return lightObject;
    }

    public void setLightObject(Object lightObject) {
        this.lightObject = lightObject;
    }

    public V2f getPosition() {
        return position;
    }

    public float getDistance() {
        return distance;
    }

    public GameColor getColor() {
        return color;
    }
}
