/*
 * Kinds of visual effect that an EffectSpec can declare.
 */
package com.fenrivo.mmo.client;

public enum EffectType {
    image, animation, particles, direction8_animation, direction16
}
