/*
 * Bootstraps the game and owns the one Stage that every screen except GameScreen draws on.
 * create() loads settings and configuration, starts audio, builds texts and skin, and opens the
 * main menu. It then downloads remote configuration on a background thread while a one-second
 * Timer task shows progress in a dialog; the result is applied back on the render thread through
 * postRunnable. setScreen clears the stage and routes input first to the stage and then to this
 * object, whose keyUp turns Back/Escape into "main menu" or "exit". resize scales the stage's
 * world size by the current screen's ratio, and pause/resume close and reopen the analytics
 * session.
 */
package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.fenrivo.mmo.GameSkin;
import com.fenrivo.mmo.GameStage;
import com.fenrivo.mmo.GdxEffectsManager;
import com.fenrivo.mmo.GdxFilesManager;
import com.fenrivo.mmo.GdxTextsManager;
import com.fenrivo.mmo.RemoteConfiguration;
import com.fenrivo.mmo.SystemFunctions;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.effects.EffectsManager;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import de.calronex.gdxgameanalytics.GameAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Also acts as the last InputProcessor in the multiplexer built in setScreen, so it only sees key
 * events the stage did not consume.
 */
public class MMOGame extends Game implements InputProcessor {
    private final PurchaseManager purchaseManager;
    private final GameAnalytics gameAnalytics;
    private final SystemFunctions systemFunctions;
    /**
     * Base world size in world units; resize multiplies both axes by the current screen's resize
     * ratio.
     */
    private final V2d viewSize = new V2d(1024, 729);

    private Skin skin;
    private GdxTextsManager texts;
    private GdxFilesManager filesManager;
    private Stage stage;
    private FastTextureAtlas hudAtlas;
    private GdxEffectsManager effectsManager;
    /**
     * Set by the progress task on its first tick, so that task shows the loading dialog at most
     * once.
     */
    private boolean loaded;

    public MMOGame(PurchaseManager purchaseManager, SystemFunctions systemFunctions, GameAnalytics gameAnalytics) {
        this.purchaseManager = purchaseManager;
        this.systemFunctions = systemFunctions;
        this.gameAnalytics = gameAnalytics;
    }

    @Override
    public void create() {
        L.d("CREATE");
        // init audio
        if (Gdx.app.getType() == Application.ApplicationType.iOS) {
            // On iOS the audio backend is swapped for the one from systemFunctions before any
            // sound or music is configured below.
            Gdx.audio = systemFunctions.getAudio();
        }

        // init file manager and pref
        filesManager = new GdxFilesManager();
        // ClientGS must be initialised before initGameAnalytics and the soundtrack lookup, because
        // both read ClientGS.settings.
        ClientGS.init(getFileManager());
        initGameAnalytics();

        // read run counter
        int runCounter = Integer.parseInt(filesManager.readSetting("run_counter", "0"));


        // system functions
        if (systemFunctions != null) {
            systemFunctions.init(getFileManager(), runCounter);
        }

        L.d("counter=" + runCounter);

        stage = new GameStage(new FillViewport(viewSize.getX(), viewSize.getY()));
        // Catching Back keeps the platform from handling it, so keyUp can map it to main-menu or
        // exit.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        //sounds, music, vibrate
        effectsManager = new GdxEffectsManager(gameAnalytics);

        //adjust sound volume
        effectsManager.setSounds(Float.parseFloat(filesManager.readSetting("sound_volume", "0.7")));

        //adjust music volume
        effectsManager.setMusic(Float.parseFloat(filesManager.readSetting("music_volume", "0.7")));

        // vibrate as default enabled only for android
        boolean vibrateDefault = Gdx.app.getType() == Application.ApplicationType.Android;
        // Vibration defaults on only for Android; parseBoolean yields false for any stored text
        // other than "true" (ignoring case).
        effectsManager.setVibrate(Boolean.parseBoolean(filesManager.readSetting("vibrate", String.valueOf(vibrateDefault))));

        // fullscreen
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            // The fullscreen (cut-out) setting defaults to false and is applied only on Android.
            getSystemFunctions().setCutOut(Boolean.parseBoolean(filesManager.readSetting("fullscreen", "false")));
        }

        // play music
        ArrayList<String> soundtrack = ClientGS.settings.SOUNDTRACKS.get(0);
        // Shuffling the first soundtrack list before playMusic makes the track order vary from
        // launch to launch.
        Collections.shuffle(soundtrack);
        effectsManager.playMusic(soundtrack);

        // ui
        UIHelper.init(filesManager, new V2d(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()), systemFunctions != null ? systemFunctions.getSafeInsets() : null);

        // texts
        texts = new GdxTextsManager(filesManager);

        // skin
        reloadSkin();
        // The toasts need the skin, and reloadSkin above needs texts to already exist for the
        // language characters.
        texts.initToasts(skin);

        // main menu
        setScreen(new MainMenuScreen(this));

        // dialog

        final Dialog dialog = new Dialog("", skin);
        // The loading dialog has a close button, hidden until an error, above a 300-unit-high
        // scroll pane that holds one label.
        final ImageButton closeButton = new ImageButton(skin);
        dialog.getContentTable().add(closeButton).align(Align.right);
        dialog.getContentTable().row();
        Table stable = new Table();
        ScrollPane scrollPane = new ScrollPane(stable, skin);
        scrollPane.setVariableSizeKnobs(false);
        scrollPane.setScrollbarsVisible(true);
        scrollPane.setFadeScrollBars(false);
        dialog.getContentTable().add(scrollPane).height(300).prefWidth(300);
        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                dialog.hide();
            }
        });

        final String waitingText = getString("loading_wait");
        final Label label = new Label(waitingText, skin);
        stable.add(label);
        // While the download runs the dialog cannot be dismissed; only the error branch reveals
        // the button.
        closeButton.setVisible(false);

        final RemoteConfiguration remoteConfiguration = new RemoteConfiguration(filesManager);
        Timer.Task progressTask = new Timer.Task() {
            @Override
            public void run() {
                // The first tick comes one second after scheduling. So the dialog appears only if
                // the download is still running then, or, in the error branch, when it fails.
                if (!loaded) {
                    loaded = true;
                    L.d("show!");
                    dialog.show(stage);
                }
                // Rewritten every tick, e.g. a progress of 45 gives the waiting text followed by "
                // 45%", wrapped at width 20.
                label.setText(TextUtil.wrapText(waitingText + " " + remoteConfiguration.getProgress() + "%", 20));
            }
        };
        // Delay 1 s, then repeats every 1 s until cancelled in the posted runnable.
        Timer.schedule(progressTask, 1, 1);

        // downloader thread
        Thread thread = new Thread(() -> {
            // Runs off the render thread. The returned list holds text keys of problems, and an
            // empty list means the download succeeded.
            final ArrayList<String> messages = remoteConfiguration.downloadConfig(gameAnalytics);

            // UI changes and the config reload are posted so they run on the render thread.
            Gdx.app.postRunnable(() -> {
                // Cancelled first so a late tick cannot overwrite the error text or show the
                // dialog again.
                progressTask.cancel();
                if (remoteConfiguration.reloadNeeded()) {
                    // Re-running init makes ClientGS pick up the freshly downloaded configuration
                    // files.
                    ClientGS.init(getFileManager()); // reload configs
                }

                if (messages.size() == 0) {
                    // success!
                    dialog.hide();

                    // adverts
                    if (runCounter > 3 && ClientGS.MARKET.equals(ClientGS.Market.OFFICIAL)) {
                        showGamesAdverts();
                    }
                } else {
                    StringBuilder message = new StringBuilder();
                    // Each message is a text key, translated and wrapped at width 20, and the
                    // pieces are joined with no separator.
                    for (String msg : messages) {
                        message.append(TextUtil.wrapText(getString(msg), 20));
                    }
                    label.setText(message.toString());
                    closeButton.setVisible(true);
                    // Pack resizes the dialog to the new label and the now-visible close button
                    // before it is shown.
                    dialog.pack();
                    dialog.show(stage);
                }
            });

        });
        thread.start();
    }

    /**
     * GameSkin.characters is set from the current language before the skin is built; a local
     * skin/skin.json wins over the bundled one.
     */
    void reloadSkin() {
        GameSkin.characters = texts.getString("language_characters");
        skin = new GameSkin(Gdx.files.local("skin/skin.json").exists() ? Gdx.files.local("skin/skin.json") : Gdx.files.internal("skin/skin.json"));
    }

    /**
     * Shows at most one promo per call: the first advertised game not yet listed in the
     * space-separated "displayed_promo" setting. Example: adverts "a urlA b urlB" and setting " a"
     * give names ["", "a"]. Game a is skipped, b is shown, and the setting becomes " a b".
     */
    private void showGamesAdverts() {
        final String displayedStr = filesManager.readSetting("displayed_promo", "");
        List<String> displayedPromo = Arrays.asList(displayedStr.split(" "));
        // Looked up by the lowercased application type, e.g. Android becomes "android";
        // Locale.ENGLISH keeps lowercasing the same on every device locale.
        String advertsString = ClientGS.settings.GAMES_ADVERT.get(Gdx.app.getType().name().toLowerCase(Locale.ENGLISH));
        if (advertsString != null) {
            String[] adverts = advertsString.split(" ");
            // entries come in pairs: game name, url
            for (int i = 0; i < adverts.length; i += 2) {
                String gameName = adverts[i];
                if (!displayedPromo.contains(gameName)) {
                    // show
                    String currentDisplayed = displayedStr + " " + gameName;
                    // Recorded before the dialog is shown, so a promo counts as displayed even if
                    // the user just closes it.
                    filesManager.saveSetting("displayed_promo", currentDisplayed);

                    // set button/image
                    boolean vertical = Gdx.graphics.getWidth() < Gdx.graphics.getHeight();
                    // Portrait screens (width smaller than height) load the "_v.jpg" variant; a
                    // local file takes precedence over the bundled one.
                    String promoPath = gameName + "_promo" + (vertical ? "_v.jpg" : ".jpg");
                    final Texture myTexture = new Texture(Gdx.files.local(promoPath).exists() ? Gdx.files.local(promoPath) : Gdx.files.internal(promoPath));

                    final Dialog dialog = new Dialog("", skin) {
                        @Override
                        protected void setStage(Stage newStage) {
                            super.setStage(newStage);
                            // The promo image is released once the dialog leaves the stage.
                            if (newStage == null) {
                                myTexture.dispose();
                            }
                        }
                    };
                    final ImageButton closeButton = new ImageButton(skin);
                    // The close button sits on its own row at the right, above the text and the
                    // image.
                    dialog.getContentTable().add(closeButton).align(Align.right).maxWidth(340);
                    dialog.getContentTable().row();
                    // Wraps at 70 characters in landscape and 25 in portrait.
                    dialog.text(TextUtil.wrapText(getString("check_other_game"), Gdx.graphics.getWidth() > Gdx.graphics.getHeight() ? 70 : 25));
                    dialog.getContentTable().row();

                    final TextureRegion myTextureRegion = new TextureRegion(myTexture);
                    final TextureRegionDrawable myTexRegionDrawable = new TextureRegionDrawable(myTextureRegion);
                    final Button advButton = new Button(myTexRegionDrawable);
                    dialog.getContentTable().add(advButton);

                    dialog.pack();
                    dialog.show(stage);

                    // The URL is the entry right after the game name in the pair.
                    final String url = adverts[i + 1];
                    closeButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            dialog.hide();
                        }
                    });
                    advButton.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            // Opens the game's URL, then hides the dialog, which also frees its
                            // texture once it leaves the stage.
                            Gdx.net.openURI(url);
                            dialog.hide();
                        }
                    });
                    // Stops after the first unseen game, so only one promo is shown.
                    break;
                }
            }
        }
    }

    SystemFunctions getSystemFunctions() {
        return systemFunctions;
    }

    @Override
    public void render() {
        // super.render draws the current screen; texts.render then runs for every screen,
        // GameScreen included.
        super.render();
        texts.render();
        // GameScreen does its own drawing; every other screen shows the shared stage on a black
        // clear.
        if (!(getScreen() instanceof GameScreen)) {
            // background color
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            // Delta is capped at 1/30 s, so after a 0.5 s stall the stage advances only about
            // 0.033 s.
            stage.act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
            stage.draw();
        }
    }

    @Override
    public void dispose() {
        // Input is detached before anything is disposed, so the multiplexer stops routing events
        // to the stage.
        Gdx.input.setInputProcessor(null);
        // Game.dispose hides the current screen before the shared resources below are released.
        super.dispose();
        L.d("GAME END");
        gameAnalytics.closeSession();
        stage.dispose();
        skin.dispose();
        // The HUD atlas exists only if getHudAtlas was called, so it may still be null.
        if (hudAtlas != null) {
            hudAtlas.dispose();
            hudAtlas = null;
        }
        texts.dispose();
        effectsManager.dispose();
        if (purchaseManager != null) {
            purchaseManager.dispose();
        }
    }

    public Skin getSkin() {
        return skin;
    }

    public String getString(String name) {
        return texts.getString(name);
    }

    PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    FilesManager getFileManager() {
        return filesManager;
    }

    /**
     * Reads ClientGS.settings, so it must run after ClientGS.init. An IllegalStateException is
     * only logged, and startup continues without analytics.
     */
    private void initGameAnalytics() {
        try {
            gameAnalytics.setGameBuildNumber(ClientGS.VERSION);
            gameAnalytics.setPrefs(Gdx.app.getPreferences(ClientGS.settings.GAME_PACKAGE));
            gameAnalytics.setGameKey(ClientGS.settings.ANALYTICS_KEY);
            gameAnalytics.setGameSecretKey(ClientGS.settings.ANALYTICS_SKEY);
            gameAnalytics.startSession();
            gameAnalytics.flushQueueImmediately();
        } catch (IllegalStateException e) {
            L.error("analytics initialization", e);
        }
    }

    GdxTextsManager getNotificationManager() {
        return texts;
    }

    @Override
    public void resize(int width, int height) {
        UIHelper.init(filesManager, new V2d(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()), systemFunctions != null ? systemFunctions.getSafeInsets() : null);
        L.d("RESIZE");
        // The current screen must implement CustomSizeScreen or this cast throws. Landscape uses
        // the horizontal ratio, e.g. 1.5 gives a world of 1536 × 1093.5, and portrait uses the
        // vertical ratio.
        CustomSizeScreen customSizeScreen = (CustomSizeScreen) getScreen();
        if (width > height) {
            stage.getViewport().setWorldSize(viewSize.getX() * customSizeScreen.getHorizontalResizeRatio(), viewSize.getY() * customSizeScreen.getHorizontalResizeRatio());
        } else {
            stage.getViewport().setWorldSize(viewSize.getX() * customSizeScreen.getVerticalResizeRatio(), viewSize.getY() * customSizeScreen.getVerticalResizeRatio());
        }
        super.resize(width, height);
        // Updates the viewport after the screen's own resize, with the camera centred on the new
        // world size.
        stage.getViewport().update(width, height, true);
        texts.resize();
    }

    Stage getStage() {
        return stage;
    }

    @Override
    public void setScreen(Screen screen) {
        // The previous screen is paused here; super.setScreen then hides it and shows the new one.
        final Screen prevScreen = getScreen();
        if (prevScreen != null) {
            prevScreen.pause();
        }
        L.d("SET SCREEN");
        // Each screen starts with an empty stage whose root is fully opaque.
        stage.clear();
        stage.getRoot().getColor().a = 1;

        super.setScreen(screen);
        // Non-game screens get a fresh FillViewport and a multiplexer: the stage handles input
        // first, then this object. The resize call then applies the new screen's ratio.
        if (!(screen instanceof GameScreen)) {
            stage.setViewport(new FillViewport(viewSize.getX(), viewSize.getY()));
            InputMultiplexer multiplexer = new InputMultiplexer();
            multiplexer.addProcessor(stage);
            multiplexer.addProcessor(this);
            Gdx.input.setInputProcessor(multiplexer);
            resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
    }

    /**
     * Loaded lazily on first request and cached until dispose.
     */
    FastTextureAtlas getHudAtlas() {
        if (hudAtlas == null) {
            hudAtlas = new FastTextureAtlas("atlases/gui.atlas", ClientGS.settings.ANTIALIASING);
        }
        return hudAtlas;
    }

    EffectsManager getEffectsManager() {
        return effectsManager;
    }

    GameAnalytics getAnalytics() {
        return gameAnalytics;
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    /**
     * Back or Escape exits on the main menu and returns to the main menu anywhere else; only these
     * keys are reported as consumed.
     */
    @Override
    public boolean keyUp(int keycode) {
        boolean consumed = false;
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            if (getScreen() != null && getScreen() instanceof MainMenuScreen) {
                L.d("exit!");
                Gdx.app.exit();
            } else {
                L.d("main menu!");
                setScreen(new MainMenuScreen(this));
            }
            consumed = true;
        }
        return consumed;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public void pause() {
        // The analytics session is closed before the screen is paused.
        gameAnalytics.closeSession();
        super.pause();
    }

    @Override
    public void resume() {
        // A failed restart is only logged, so super.resume still reaches the screen.
        try {
            gameAnalytics.startSession();
        } catch (IllegalStateException e) {
            L.error("analytics initialization", e);
        }
        super.resume();
    }
}
