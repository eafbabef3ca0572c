/*
 * Walks the menu screens in a real window with no configuration or account server running, so the
 * configuration download fails first. The tests run in order on one client, and the last one exits
 * it from the main menu. The helpers find widgets by translated label text, by skin style or
 * drawable identity, or by their place in find's visiting order. Opened links are checked through
 * the last entry of ClientWindow.openedUris.
 */
package com.fenrivo.mmo.screens;

import static com.fenrivo.mmo.screens.ClientWindow.button;
import static com.fenrivo.mmo.screens.ClientWindow.call;
import static com.fenrivo.mmo.screens.ClientWindow.click;
import static com.fenrivo.mmo.screens.ClientWindow.find;
import static com.fenrivo.mmo.screens.ClientWindow.game;
import static com.fenrivo.mmo.screens.ClientWindow.key;
import static com.fenrivo.mmo.screens.ClientWindow.run;
import static com.fenrivo.mmo.screens.ClientWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.fenrivo.mmo.client.ClientGS;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The menu screens in a real window, with no configuration or account server on this machine.
 */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuScreensTest {

    @BeforeAll
    static void startClient() throws Exception {
        ClientWindow.start();
    }

    private static boolean showsText(String key) {
        // Whitespace is removed from both the text and the labels, and contains is used, so
        // wrapped or padded labels still match.
        String text = game.getString(key).replaceAll("\\s+", "");
        return find(Label.class, l -> l.getText().toString().replaceAll("\\s+", "").contains(text)) != null;
    }

    private static ImageButton imageButton(String style) throws Exception {
        // The style must be the very object the skin holds under that name.
        return call(() -> find(ImageButton.class, b -> b.getStyle() == game.getSkin().get(style, ImageButton.ImageButtonStyle.class)));
    }

    private static ImageButton imageButton(Drawable image) throws Exception {
        return call(() -> find(ImageButton.class, b -> b.getStyle().imageUp == image));
    }

    private static <T extends Actor> T nth(Class<T> type, int index) throws Exception {
        // The counter in a one-element array can be changed inside the lambda. It rises each time
        // the predicate is asked, so index 0 matches the first actor tested and index 1 the
        // second.
        int[] seen = {0};
        return call(() -> find(type, a -> seen[0]++ == index));
    }

    @Test
    @Order(1)
    void configurationDialogClosesWithDownloadFailed() throws Exception {
        // With no server running, the download gets up to 20 seconds to fail and show
        // download_failed.
        assertTrue(waitFor(() -> showsText("download_failed"), 20));
        Dialog dialog = call(() -> find(Dialog.class, d -> true));
        // The image button inside that dialog closes it; a null stage then means the dialog has
        // been removed.
        click(call(() -> find(ImageButton.class, b -> b.isDescendantOf(dialog))));
        assertTrue(waitFor(() -> dialog.getStage() == null, 5));
    }

    @Test
    @Order(2)
    void mainMenuOffersItsButtons() throws Exception {
        assertTrue(call(() -> game.getScreen() instanceof MainMenuScreen));
        for (String key : new String[]{"login_button", "register_button", "settings_language", "help", "credits"}) {
            // The key is the failure message, so a missing button is named.
            assertTrue(call(() -> button(key) != null), key);
        }
    }

    @Test
    @Order(3)
    void helpOpensTheHelpAddress() throws Exception {
        click(call(() -> button("help")));
        // The last opened URI must equal the translated help_url.
        assertEquals(game.getString("help_url"), ClientWindow.openedUris.get(ClientWindow.openedUris.size() - 1));
    }

    @Test
    @Order(4)
    void languageChangeRebuildsTheMenuInTheOtherLanguage() throws Exception {
        // The English text is kept so that switching back to English can be checked against it.
        String english = game.getString("login_button");
        click(call(() -> button("settings_language")));
        click(call(() -> find(TextButton.class, b -> b.getText().toString().equals("Deutsch"))));
        assertNotEquals(english, game.getString("login_button"));
        assertTrue(call(() -> button("login_button") != null));
        click(call(() -> button("settings_language")));
        click(call(() -> find(TextButton.class, b -> b.getText().toString().equals("English"))));
        assertEquals(english, game.getString("login_button"));
    }

    @Test
    @Order(5)
    void creditsAndBack() throws Exception {
        click(call(() -> button("credits")));
        assertTrue(call(() -> game.getScreen() instanceof CreditsScreen));
        // The credits screen's first image button found leads back to the main menu.
        click(nth(ImageButton.class, 0));
        assertTrue(call(() -> game.getScreen() instanceof MainMenuScreen));
    }

    @Test
    @Order(6)
    void loginScreenFieldsLinksAndServerDialog() throws Exception {
        click(call(() -> button("login_button")));
        assertTrue(call(() -> game.getScreen() instanceof LoginScreen));
        // The second text field is the password; after question2 it is no longer masked.
        TextField password = nth(TextField.class, 1);
        click(imageButton("question2"));
        assertFalse(password.isPasswordMode());
        click(imageButton("forum"));
        assertEquals(ClientGS.settings.FORUM_URL, ClientWindow.openedUris.get(ClientWindow.openedUris.size() - 1));
        click(imageButton("twitter"));
        assertEquals(ClientGS.settings.TWITTER_URL, ClientWindow.openedUris.get(ClientWindow.openedUris.size() - 1));

        // The saved login is read only by a newly built LoginScreen, so the screen is replaced
        // after saving it.
        run(() -> {
            game.getFileManager().saveSetting("login", "anna");
            game.setScreen(new LoginScreen(game, null));
        });
        click(imageButton("share_button"));
        // The share dialog's first button copies the desktop share URL with the saved login
        // appended.
        click(call(() -> find(Dialog.class, d -> true).getButtonTable().getChildren().first()));
        assertEquals(ClientGS.settings.SHARE_URL.get("desktop") + "anna", call(() -> Gdx.app.getClipboard().getContents()));

        // A password is set before the server dialog opens, which offers Localhost and the account
        // deletion.
        nth(TextField.class, 1).setText("secret");
        click(imageButton(game.getSkin().getDrawable("server")));
        assertTrue(call(() -> find(TextButton.class, b -> b.getText().toString().equals("Localhost")) != null));
        click(call(() -> button("delete_account")));
        assertTrue(waitFor(() -> showsText("remove_confirmation"), 2));
        ImageButton accept = imageButton(game.getSkin().getDrawable("erase_button"));
        click(accept);
        // After the erase is accepted, a label whose trimmed text is exactly "4" must exist.
        assertTrue(call(() -> find(Label.class, l -> l.getText().toString().trim().equals("4")) != null));
    }

    @Test
    @Order(7)
    void registerScreenChecksClassRulesAndEmail() throws Exception {
        // A fresh main menu leaves behind the dialogs that the login screen opened.
        run(() -> game.setScreen(new MainMenuScreen(game)));
        click(call(() -> button("register_button")));
        assertTrue(call(() -> game.getScreen() instanceof RegisterScreen));
        // Submitting with nothing chosen must first ask for a class.
        click(call(() -> button("register_button")));
        assertTrue(waitFor(() -> showsText("choose_class"), 2));
        ClientWindow.closeDialogs();

        click(call(() -> button("choose_class")));
        String hero = ClientGS.settings.HEROES.keySet().iterator().next();
        click(imageButton(game.getSkin().getDrawable("hero_" + hero)));
        click(call(() -> button("register_button")));
        assertTrue(waitFor(() -> showsText("please_accept_rules"), 2));
        ClientWindow.closeDialogs();

        run(() -> {
            find(CheckBox.class, c -> true).setChecked(true);
            // Each pass gets its own counter, so field i receives "anna"; the fourth field gets a
            // text that is not an address.
            for (int i = 0; i < 3; i++) {
                int index = i;
                int[] seen = {0};
                find(TextField.class, f -> seen[0]++ == index).setText("anna");
            }
            int[] seen = {0};
            find(TextField.class, f -> seen[0]++ == 3).setText("not-an-address");
        });
        click(call(() -> button("register_button")));
        assertTrue(waitFor(() -> showsText("invalid_email"), 2));
    }

    @Test
    @Order(8)
    void playlistWithNoTrackFilesLeavesTheClientRunning() throws Exception {
        // A playlist naming a missing track must not stop the client; the first soundtrack is
        // played again afterwards.
        run(() -> game.getEffectsManager().playMusic(java.util.List.of("no_such_track")));
        assertTrue(ClientWindow.running());
        run(() -> game.getEffectsManager().playMusic(ClientGS.settings.SOUNDTRACKS.get(0)));
    }

    @Test
    @Order(9)
    void escapeGoesBackAndExitsFromTheMainMenu() throws Exception {
        // From a fresh login screen, one Escape leads to the main menu and a second Escape exits,
        // which must finish within 10 seconds.
        run(() -> game.setScreen(new LoginScreen(game, null)));
        key(Input.Keys.ESCAPE);
        assertTrue(call(() -> game.getScreen() instanceof MainMenuScreen));
        key(Input.Keys.ESCAPE);
        assertTrue(ClientWindow.stopped(10));
    }
}
