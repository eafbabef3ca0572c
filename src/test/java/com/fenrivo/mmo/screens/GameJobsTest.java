package com.fenrivo.mmo.screens;

import static com.fenrivo.mmo.screens.ClientWindow.button;
import static com.fenrivo.mmo.screens.ClientWindow.call;
import static com.fenrivo.mmo.screens.ClientWindow.click;
import static com.fenrivo.mmo.screens.ClientWindow.fillFields;
import static com.fenrivo.mmo.screens.ClientWindow.find;
import static com.fenrivo.mmo.screens.ClientWindow.game;
import static com.fenrivo.mmo.screens.ClientWindow.key;
import static com.fenrivo.mmo.screens.ClientWindow.run;
import static com.fenrivo.mmo.screens.ClientWindow.scenario;
import static com.fenrivo.mmo.screens.ClientWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.stubs.StandInServers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The game's jobs in a real window against the stand-in servers on this machine: each test starts
 * where the one before left the client.
 */
@Order(2)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameJobsTest {
    /**
     * The downloaded copy is compared byte for byte with config-files/news.txt.
     */
    private static final File NEWS = new File("news.txt");
    private static final String LOGIN = "u" + System.nanoTime() % 1_000_000_000L;
    /**
     * Reads the clock a second time; 1234560042 % 10000 is 42, which gives "pw42".
     */
    private static final String PASSWORD = "pw" + System.nanoTime() % 10_000L;
    private static StandInServers servers;

    @BeforeAll
    static void startServersAndClient() throws Exception {
        NEWS.delete();
        servers = ClientWindow.startWithServers(null);
    }

    @AfterAll
    static void stopClientAndServers() throws Exception {
        // The stop result is kept first, so news.txt is deleted even when stopping failed, and the
        // assertion comes last.
        boolean stopped = ClientWindow.stopWithServers(servers);
        NEWS.delete();
        assertTrue(stopped);
    }

    private static V2d heroPosition() throws Exception {
        return call(() -> new V2d(scenario().getHero().getPosition()));
    }

    private static boolean showsText(String key) {
        // The key is translated with game.getString, so the check follows the current language.
        return ClientWindow.showsText(game.getString(key));
    }

    @Test
    @Order(1)
    void configurationIsDownloadedAndTheLoadingDialogClosesByItself() throws Exception {
        assertTrue(waitFor(NEWS::exists, 15));
        // The waiting dialog shows one second after start unless the download has ended by then.
        Thread.sleep(1500);
        assertTrue(waitFor(() -> find(Dialog.class, d -> true) == null, 5));
        assertFalse(call(() -> showsText("download_failed")));
        assertArrayEquals(Files.readAllBytes(new File("config-files/news.txt").toPath()), Files.readAllBytes(NEWS.toPath()));
    }

    @Test
    @Order(2)
    void registeringANewAccountLandsInTheGame() throws Exception {
        click(call(() -> button("register_button")));
        click(call(() -> button("choose_class")));
        String hero = ClientGS.settings.HEROES.keySet().iterator().next();
        click(call(() -> find(ImageButton.class, b -> b.getStyle().imageUp == game.getSkin().getDrawable("hero_" + hero))));
        fillFields(LOGIN, PASSWORD, PASSWORD, LOGIN + "@example.com");
        run(() -> find(CheckBox.class, c -> true).setChecked(true));
        click(call(() -> button("register_button")));
        assertTrue(waitFor(ClientWindow::inGame, 20));
    }

    @Test
    @Order(3)
    void escapeReturnsToTheLoginScreen() throws Exception {
        // From the game, Escape leads back to LoginScreen, where the next test logs in.
        key(Input.Keys.ESCAPE);
        assertTrue(waitFor(() -> game.getScreen() instanceof LoginScreen, 5));
    }

    @Test
    @Order(4)
    void aWrongPasswordReturnsToTheLoginScreenWithPasswordRecovery() throws Exception {
        // The wrong password is the right one with "x" appended.
        fillFields(LOGIN, PASSWORD + "x");
        click(call(() -> button("login_button")));
        assertTrue(waitFor(() -> game.getScreen() instanceof LoginScreen && showsText("password_recovery_msg"), 15));
        // Closing the recovery dialog frees the login fields for the next test.
        ClientWindow.closeDialogs();
    }

    @Test
    @Order(5)
    void loggingInShowsTheMapAndTheHero() throws Exception {
        fillFields(LOGIN, PASSWORD);
        click(call(() -> button("login_button")));
        assertTrue(waitFor(ClientWindow::inGame, 20));
        TiledBackground map = TiledBackground.readTiledBackground(new FileInputStream("maps/" + StandInServers.MAP_NAME + ".tileset"),
                ClientGS.settings.TILE_SIZE, ClientGS.settings.BIG_TILE_SIZE);
        assertEquals(map.getMapPixelSize(), call(() -> scenario().getMapPixelSize()));
        assertEquals(LOGIN, call(() -> scenario().getHero().getUId()));
    }

    @Test
    @Order(6)
    void theHeroMovesWithTheArrowKeysAndByTappingTheMap() throws Exception {
        V2d start = heroPosition();
        // keyDown goes straight to the input processor. keyUp follows only once the hero has
        // moved, so it stops before the tap.
        run(() -> Gdx.input.getInputProcessor().keyDown(Input.Keys.RIGHT));
        assertTrue(waitFor(() -> scenario().getHero().getPosition().getX() > start.getX(), 5));
        run(() -> Gdx.input.getInputProcessor().keyUp(Input.Keys.RIGHT));

        V2d moved = heroPosition();
        // Left of the hero, clear of the buttons along the screen's left edge.
        run(() -> {
            // A quarter of the width at half the height; in an 800 by 600 window the tap lands at
            // 200, 300.
            int x = Gdx.graphics.getWidth() / 4;
            int y = Gdx.graphics.getHeight() / 2;
            Gdx.input.getInputProcessor().touchDown(x, y, 0, Input.Buttons.LEFT);
            Gdx.input.getInputProcessor().touchUp(x, y, 0, Input.Buttons.LEFT);
        });
        assertTrue(waitFor(() -> scenario().getHero().getPosition().getX() < moved.getX(), 5));
    }

    @Test
    @Order(7)
    void aChatLineSentShowsInTheChat() throws Exception {
        String line = "hi";
        // The first Enter opens the chat input, keyTyped enters the characters one by one, and the
        // second Enter sends the line, which must then show as "login: hi".
        key(Input.Keys.ENTER);
        run(() -> {
            for (char c : line.toCharArray()) {
                Gdx.input.getInputProcessor().keyTyped(c);
            }
        });
        key(Input.Keys.ENTER);
        assertTrue(waitFor(() -> ClientWindow.chatShows(LOGIN + ": " + line), 5));
    }
}
