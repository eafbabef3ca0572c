/*
 * Interface for vibration, playing single sounds and starting a music playlist.
 */
package com.fenrivo.mmo.client.effects;

import java.util.List;

public interface EffectsManager {
    void vibrate(int time);

    void playSound(String sound);

    void playMusic(List<String> playlist);
}
