package com.fenrivo.mmo.screens;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.stubs.StandInServers;

import de.calronex.gdxgameanalytics.DesktopGameAnalytics;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Test helper: the client in a real window (MMOGame under the LWJGL3 backend, built as DesktopLauncher
 * builds it), run from assets/ with its preferences in a fresh folder. Actions run on the render thread;
 * clicks and keys go through the input processor the screens installed.
 */
final class ClientWindow {
    static MMOGame game;
    static final List<String> openedUris = new ArrayList<>();
    private static Thread thread;

    private ClientWindow() {
    }

    static synchronized MMOGame start() throws Exception {
        if (thread != null && thread.isAlive()) {
            return game;
        }
        CompletableFuture<Void> created = new CompletableFuture<>();
        MMOGame newGame = new MMOGame(null, null, new DesktopGameAnalytics()) {
            @Override
            public void create() {
                Net net = Gdx.net;
                Gdx.net = (Net) Proxy.newProxyInstance(Net.class.getClassLoader(), new Class<?>[]{Net.class}, (proxy, method, args) -> {
                    if (method.getName().equals("openURI")) {
                        openedUris.add((String) args[0]);
                        return true;
                    }
                    return method.invoke(net, args);
                });
                super.create();
                created.complete(null);
            }
        };
        String prefs = java.nio.file.Files.createTempDirectory("prefs").toString();
        thread = new Thread(() -> {
            Lwjgl3ApplicationConfiguration conf = new Lwjgl3ApplicationConfiguration();
            conf.setWindowedMode(800, 1200);
            conf.setPreferencesConfig(prefs, Files.FileType.Absolute);
            new Lwjgl3Application(newGame, conf);
        });
        thread.setDaemon(true);
        thread.start();
        created.get(60, TimeUnit.SECONDS);
        game = newGame;
        return game;
    }

    static boolean running() {
        return thread != null && thread.isAlive();
    }

    static boolean stopped(float seconds) throws InterruptedException {
        thread.join((long) (seconds * 1000));
        return !thread.isAlive();
    }

    static <T> T call(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    static void run(Runnable action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }

    static boolean waitFor(Callable<Boolean> condition, float seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (!running() || call(condition)) {
                return running();
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The first visible actor of the stage of the given class that matches, or null. */
    static <T extends Actor> T find(Class<T> type, Predicate<T> matches) {
        return find(game.getStage().getRoot(), type, matches);
    }

    private static <T extends Actor> T find(Group group, Class<T> type, Predicate<T> matches) {
        for (Actor actor : group.getChildren()) {
            if (!actor.isVisible()) {
                continue;
            }
            if (type.isInstance(actor) && matches.test(type.cast(actor))) {
                return type.cast(actor);
            }
            if (actor instanceof Group) {
                T found = find((Group) actor, type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Notifications are modal dialogs that hide themselves after seconds; tests close them at once. */
    static void closeDialogs() throws Exception {
        run(() -> {
            for (Actor actor : game.getStage().getActors().toArray(Actor.class)) {
                if (actor instanceof Dialog) {
                    ((Dialog) actor).hide(null);
                }
            }
        });
    }

    static TextButton button(String textKey) {
        String text = game.getString(textKey);
        return find(TextButton.class, b -> b.getText().toString().equals(text));
    }

    static boolean showsText(String text) {
        return find(Label.class, l -> l.getText().toString().contains(text)) != null;
    }

    /** A press and release in the middle of the actor, through the screen's input processor. */
    static void click(Actor actor) throws Exception {
        run(() -> {
            for (int i = 0; i < 5; i++) {
                game.getStage().act(1f);
            }
            Vector2 p = actor.localToScreenCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
            Gdx.input.getInputProcessor().touchDown((int) p.x, (int) p.y, 0, 0);
            Gdx.input.getInputProcessor().touchUp((int) p.x, (int) p.y, 0, 0);
        });
    }

    static void key(int keycode) throws Exception {
        run(() -> {
            Gdx.input.getInputProcessor().keyDown(keycode);
            Gdx.input.getInputProcessor().keyUp(keycode);
        });
    }

    /** The game screen's Scenario (GameScreen keeps it private), or null on another screen. Render thread only. */
    static Scenario scenario() throws Exception {
        if (!(game.getScreen() instanceof GameScreen)) {
            return null;
        }
        Field field = GameScreen.class.getDeclaredField("scenario");
        field.setAccessible(true);
        return (Scenario) field.get(game.getScreen());
    }

    static <T> T gui() throws Exception {
        return field(scenario(), "gui");
    }

    /** The map's entity views by unique id. Render thread only. */
    static Map<Integer, EntityView> entities() throws Exception {
        return field(field(scenario(), "entitiesPacketsListener"), "entities");
    }

    /** Whether a chat line (the always layer's labels) holds the text. Render thread only. */
    static boolean chatShows(String text) throws Exception {
        for (Playable playable : scenario().getLayerManager().getAlwaysLayer().getContainedPlayables()) {
            if (playable instanceof TextLabel && String.valueOf(((TextLabel) playable).getText()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    static boolean inGame() throws Exception {
        Scenario scenario = scenario();
        return scenario != null && scenario.getHero() != null;
    }

    /** Sets the screen's text fields in their order. */
    static void fillFields(String... texts) throws Exception {
        run(() -> {
            for (int i = 0; i < texts.length; i++) {
                int[] seen = {0};
                int index = i;
                find(TextField.class, f -> seen[0]++ == index).setText(texts[i]);
            }
        });
    }

    /** Opens the login screen, logs in with an existing account and waits for the hero. */
    static boolean logIn(String login, String password) throws Exception {
        run(() -> game.setScreen(new LoginScreen(game, null)));
        fillFields(login, password);
        click(call(() -> button("login_button")));
        return waitFor(ClientWindow::inGame, 20);
    }

    /** Starts the stand-in servers with these accounts ("login=password" lines, or null), then the client. */
    static StandInServers startWithServers(String accounts) throws Exception {
        File file = null;
        if (accounts != null) {
            file = File.createTempFile("accounts", ".properties");
            file.deleteOnExit();
            java.nio.file.Files.writeString(file.toPath(), accounts);
        }
        StandInServers servers = new StandInServers(file, new File("config-files"));
        servers.start();
        start();
        return servers;
    }

    /** Exits the client, then stops the servers; true when the client has stopped. */
    static boolean stopWithServers(StandInServers servers) throws Exception {
        if (running()) {
            run(() -> Gdx.app.exit());
        }
        boolean stopped = stopped(10);
        servers.stop();
        return stopped;
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the render thread. */
    static void act(Action action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** A field of the object or of its superclasses (the client keeps its parts private). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
