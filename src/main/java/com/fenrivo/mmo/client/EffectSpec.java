/*
 * Holds the loaded description of one visual effect: ids, source file and path, type, offset,
 * frame timing, sound, background flag, an attached effect id and an optional color matrix. The
 * constructor sets every value once. Only matrix is non-final, and other classes in this package
 * can read the package-private fields directly.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.V2d;

/**
 * Specification of a visual effect: its type, animation frame time, sound, whether it is drawn in the background,
 * and an optional color matrix.
 */

public class EffectSpec {

    final int id;
    final String file, name;
    final EffectType type;
    final V2d position;
    final int frameTime, timeOrSpeed;
    final String sound;
    final boolean background;
    final String path;
    final int attachedEffect;
    float[] matrix;

    public EffectSpec(int id, String file, String name, EffectType type,
                      V2d position, int frameTime, String sound,
                      int timeOrSpeed, boolean background, String path, int attachedEffect, float[] matrix) {
        this.id = id;
        this.file = file;
        this.name = name;
        this.type = type;
        this.position = position;
        this.frameTime = frameTime;
        this.sound = sound;
        this.timeOrSpeed = timeOrSpeed;
        this.background = background;
        this.path = path;
        this.attachedEffect = attachedEffect;
        this.matrix = matrix;
    }

    public EffectType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getFile() {
        return file;
    }

    public int getFrameTime() {
        return frameTime;
    }

    /**
     * Returns the stored V2d itself, so a caller that changes it changes this spec.
     */
    public V2d getPosition() {
        return position;
    }

    public String getSound() {
        return sound;
    }

    public int getTimeOrSpeed() {
        return timeOrSpeed;
    }

    public boolean isBackground() {
        return background;
    }

    public String getPath() {
        return path;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the array itself without copying, so changes to it affect this spec.
     */
    public float[] getMatrix() {
        return matrix;
    }
}
