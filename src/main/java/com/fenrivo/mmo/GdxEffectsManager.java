/*
 * Plays sound effects, background music and vibration through libGDX, following the volume and
 * vibrate settings. Sounds are loaded on first request and cached by name until dispose. Music
 * cycles through the list given to playMusic one track at a time, starts the next track when one
 * completes, and skips names whose file is missing. Only the first playback or loading failure is
 * reported to analytics as a warning; later ones are only logged.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.fenrivo.mmo.client.effects.EffectsManager;
import com.fenrivo.mmo.common.util.L;

import de.calronex.gdxgameanalytics.GameAnalytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

public class GdxEffectsManager implements EffectsManager {
    /**
     * Cached sounds by name; once loaded, an entry is reused and never reloaded.
     */
    private final HashMap<String, Sound> soundPoolMap = new HashMap<>();
    private final GameAnalytics gameAnalytics;
    private boolean vibrate = true;
    private float soundsVolume = 1.0f;
    private float musicVolume = 1.0f;
    private String currentTrackName = null;
    private List<String> soundtracks;
    /**
     * Index of the current track. It starts at 0 and is incremented before the first play, so with
     * several tracks the first one played is index 1.
     */
    private int counter = 0;
    /**
     * Counts consecutive missing tracks so the search stops after one full pass over the list.
     */
    private int skippedTracks = 0;
    private Music player;
    private boolean exceptionSent;

    public GdxEffectsManager(GameAnalytics gameAnalytics) {
        this.gameAnalytics = gameAnalytics;
    }

    public void setSounds(float sounds) {
        this.soundsVolume = sounds;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * The new volume applies to a running track at once. If no player exists but a list was given,
     * for example after starting with volume 0, music starts now.
     */
    public void setMusic(float music) {
        this.musicVolume = music;
        if (player != null) {
            player.setVolume(music);
        } else if (soundtracks != null) {
            initMusic();
        }
    }

    @Override
    public void vibrate(int duration) {
        if (vibrate) {
            try {
                Gdx.input.vibrate(duration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays a sound, loading and caching it on first use.
     */
    @Override
    public void playSound(String soundName) {
        // A null name or the literal string null plays nothing.
        if (soundName == null || soundName.equals("null"))
            return;
        try {
            // With a sound volume of 0, nothing is loaded or played.
            if (soundsVolume > 0 && Gdx.audio != null) {
                if (!soundPoolMap.containsKey(soundName)) {
                    String soundFileName = CoreGS.SOUNDS_DIR + soundName + CoreGS.SOUND_TYPE;
                    // A local copy of the file wins over the bundled internal asset at the same
                    // path.
                    Sound player = Gdx.audio.newSound(Gdx.files.local(soundFileName).exists() ? Gdx.files.local(soundFileName) : Gdx.files.internal(soundFileName));
                    soundPoolMap.put(soundName, player);
                }
                Sound sound = soundPoolMap.get(soundName);
                sound.play(soundsVolume);
            }
        } catch (Exception e) {
            e.printStackTrace();
            L.error("Exception while playing sound.mp3", e);
            // exceptionSent is shared with music loading, so this manager sends at most one
            // warning in total.
            if (!exceptionSent) {
                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                gameAnalytics.submitErrorEvent(GameAnalytics.ErrorType.warning, sw.toString());
                exceptionSent = true;
            }
        }
    }

    @Override
    public void playMusic(List<String> soundtracks) {
        this.soundtracks = soundtracks;
        initMusic();
    }

    private void initMusic() {
        if (musicVolume > 0 && Gdx.audio != null) {
            try {
                // A new track starts if nothing has played yet, the current track is not in the
                // new list, or the player has stopped. Otherwise the running track continues.
                if (currentTrackName == null || !soundtracks.contains(currentTrackName) || (player != null && !player.isPlaying())) {
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }
                    playNextTrack();
                }
                if (player != null) {
                    // playNextTrack replaces the player object, so the listener registers itself
                    // again on each new player.
                    player.setOnCompletionListener(new Music.OnCompletionListener() {
                        @Override
                        public void onCompletion(Music music) {
                            playNextTrack();
                            if (player != null) {
                                player.setOnCompletionListener(this);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                L.error("Exception while loading music.mp3", e);
                if (!exceptionSent) {
                    final StringWriter sw = new StringWriter();
                    final PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    gameAnalytics.submitErrorEvent(GameAnalytics.ErrorType.warning, sw.toString());
                    exceptionSent = true;
                }
            }
        }
    }

    private void playNextTrack() {
        // The previous track is released before the next is created, so at most one Music is open
        // at a time.
        if (player != null) {
            player.dispose();
            player = null;
        }
        // Advances and wraps: with three tracks the index goes 1, 2, 0, 1.
        counter += 1;
        if (counter >= soundtracks.size()) {
            counter = 0;
        }
        currentTrackName = soundtracks.get(counter);
        String soundFileName = CoreGS.SOUNDS_DIR + currentTrackName + CoreGS.SOUND_TYPE;
        // Missing files are skipped by recursion. With three tracks all missing, two more calls
        // are made, then skippedTracks resets and no player is left.
        if (!(Gdx.files.local(soundFileName).exists() || Gdx.files.internal(soundFileName).exists())) {
            if (++skippedTracks < soundtracks.size()) {
                playNextTrack();
            }
            skippedTracks = 0;
            return;
        }
        skippedTracks = 0;
        player = Gdx.audio.newMusic(Gdx.files.local(soundFileName).exists() ? Gdx.files.local(soundFileName)
                : Gdx.files.internal(soundFileName));
        player.setVolume(musicVolume);
        player.play();
    }

    /**
     * Pauses and frees every cached sound and the current music player.
     */
    public void dispose() {
        for (Sound sound : soundPoolMap.values()) {
            sound.pause();
            sound.dispose();
        }
        if (player != null) {
            player.pause();
            player.dispose();
        }
    }
}
