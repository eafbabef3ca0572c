package com.fenrivo.mmo.screens;

import static com.fenrivo.mmo.screens.ClientWindow.button;
import static com.fenrivo.mmo.screens.ClientWindow.call;
import static com.fenrivo.mmo.screens.ClientWindow.click;
import static com.fenrivo.mmo.screens.ClientWindow.fillFields;
import static com.fenrivo.mmo.screens.ClientWindow.find;
import static com.fenrivo.mmo.screens.ClientWindow.game;
import static com.fenrivo.mmo.screens.ClientWindow.scenario;
import static com.fenrivo.mmo.screens.ClientWindow.waitFor;
import static com.fenrivo.mmo.screens.ClientWindow.act;
import static com.fenrivo.mmo.screens.ClientWindow.entities;
import static com.fenrivo.mmo.screens.ClientWindow.field;
import static com.fenrivo.mmo.screens.ClientWindow.gui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.mmorts.MMORTSBackGUI;
import com.fenrivo.mmo.client.mmorts.MMORTSGUI;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.stubs.StandInServers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The MMORTS variant against the stand-in serving it, switched as in FtJobsTest. */
@Order(10)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MmortsJobsTest {
    private static final int SWORD = 102, BOW = 103, STICK = 204, KNIFE = 200;
    /**
     * nanoTime modulo one million: a value ending in 0654321 gives "m654321".
     */
    private static final String LOGIN = "m" + System.nanoTime() % 1_000_000L;
    private static StandInServers servers;

    @BeforeAll
    static void startServersAndClient() throws Exception {
        servers = FtJobsTest.startVariant("MMORTS", 30);
    }

    @AfterAll
    static void stopClientAndServers() throws Exception {
        FtJobsTest.stop(servers);
    }

    private static void openTab(int tab) throws Exception {
        act(() -> {
            // The inventory is opened only while the back GUI is hidden, because openWindow would
            // close a visible one.
            if (!((MMORTSBackGUI) field(gui(), "backGUI")).isVisible()) {
                ((MMORTSGUI) gui()).openWindow("inventory");
            }
            ((List<Button>) field(field(gui(), "backGUI"), "tabs")).get(tab).click();
        });
    }

    private static Object tabContent() throws Exception {
        return field(field(gui(), "backGUI"), "tabContent");
    }

    /** The playables of the popup layer and all they hold. */
    private static List<Playable> popups() throws Exception {
        // The list grows while it is walked by index, so children appended at the end are walked
        // too and every nesting depth is reached.
        List<Playable> all = new ArrayList<>(scenario().getLayerManager().getPopupLayer().getContainedPlayables());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getContainedPlayables() != null) {
                all.addAll(all.get(i).getContainedPlayables());
            }
        }
        return all;
    }

    @Test
    @Order(1)
    void registeringWithARaceEntersTheGameAndKeepsTheGeneratedPassword() throws Exception {
        click(call(() -> button("register_button")));
        assertTrue(waitFor(() -> game.getScreen() instanceof MMORTSRegisterScreen, 5));
        // The characters field stays null until the race data has arrived, and it gets up to 10
        // seconds.
        assertTrue(waitFor(() -> field(game.getScreen(), "characters") != null, 10));
        click(call(() -> find(ImageButton.class, b -> b.getStyle() == game.getSkin().get("choose_class", ImageButton.ImageButtonStyle.class))));
        assertTrue(waitFor(() -> find(Dialog.class, d -> true) != null, 5));
        click(call(() -> find(ImageButton.class, b -> "units/hero/stop".equals(b.getName()))));
        // Only the login is filled; the password is generated, and the client keeps it as an
        // 8-character setting.
        fillFields(LOGIN);
        act(() -> find(CheckBox.class, c -> true).setChecked(true));
        click(call(() -> button("register_button")));
        assertTrue(waitFor(ClientWindow::inGame, 20));
        assertTrue(call(() -> gui() instanceof MMORTSGUI));
        assertEquals(8, call(() -> game.getFileManager().readSetting("password", "")).length());
        openTab(0);
        assertTrue(waitFor(() -> ((List<?>) field(tabContent(), "backpackItems")).contains(STICK), 5));
    }

    @Test
    @Order(2)
    void theSwapButtonSwapsTheWeapons() throws Exception {
        assertTrue(waitFor(() -> scenario().getLayerManager().getHudLayer().getContainedPlayables().contains(field(gui(), "changeWeapon")), 5));
        // The sword must be the current weapon before the swap.
        assertEquals(SWORD, (int) call(() -> ((ItemView) field(gui(), "currentWeapon")).getItem().getId()));
        // As by hand: i closes the back GUI, then a tap at the button's centre (the HUD's y runs up).
        act(() -> {
            Gdx.input.getInputProcessor().keyTyped('i');
            V2d p = ((Button) field(gui(), "changeWeapon")).getSpriteModel().getPosition().toV2d();
            // In a window 600 pixels high, a button at HUD y 100 is touched at screen y 500.
            Gdx.input.getInputProcessor().touchDown(p.getX(), Gdx.graphics.getHeight() - p.getY(), 0, Input.Buttons.LEFT);
            Gdx.input.getInputProcessor().touchUp(p.getX(), Gdx.graphics.getHeight() - p.getY(), 0, Input.Buttons.LEFT);
        });
        assertTrue(waitFor(() -> ((ItemView) field(gui(), "currentWeapon")).getItem().getId() == BOW, 5));
    }

    @Test
    @Order(3)
    void aClanBuildingIsPlacedFromTheBuildViewAndUpgraded() throws Exception {
        // The first pass places the building, and the second pass opens the same window again for
        // the upgrade.
        for (int level = 1; level <= 2; level++) {
            openTab(1);
            assertTrue(waitFor(() -> ((List<?>) field(tabContent(), "icons")).stream().anyMatch(p -> p instanceof Button), 5));
            // The first Button among the build tab's icons opens the building's window.
            act(() -> ((List<?>) field(tabContent(), "icons")).stream().filter(p -> p instanceof Button).findFirst()
                    .map(p -> ((Button) p).click()));
            assertTrue(waitFor(() -> popups().stream().anyMatch(p -> p instanceof Button), 5));
            // The window's action button: placement first, then the upgrade.
            act(() -> popups().stream().filter(p -> p instanceof Button).reduce((a, b) -> b).map(p -> ((Button) p).click()));
            if (level == 1) {
                // Not where the hero stands: a tap on the map two tiles left and five up checks there.
                assertTrue(waitFor(() -> field(scenario(), "buildField") != null, 5));
                act(() -> {
                    // The target tile is the hero's tile moved by -2 and +5; 64 and 160 are those
                    // tiles at 32 pixels each. A hero at tile 10, 10 gives tile 8, 15, whose
                    // centre is at 272, 496.
                    V2d tile = V2d.add(SpriteModel.fromSpriteModelPosition(scenario().getHero().getSpriteModel().getPosition().toV2d()), -2, 5);
                    V2d screen = V2d.add(V2d.div(scenario().getLayerManager().getScreenSize(), 2), -64, 160);
                    scenario().onEvent(new UIEvent(0, screen, V2d.add(V2d.mul(tile, 32), 16, 16)));
                });
                // The OK button exists only once the checked place has been accepted; clicking it
                // places the tower.
                assertTrue(waitFor(() -> field(scenario(), "okButton") != null, 5));
                act(() -> ((Button) field(scenario(), "okButton")).click());
                assertTrue(waitFor(() -> entities().values().stream().anyMatch(e -> "tower".equals(e.getSpec())), 5));
            }
        }
        // After the upgrade, a popup label must read Tower(2).
        assertTrue(waitFor(() -> popups().stream().anyMatch(p -> p instanceof TextLabel
                && String.valueOf(((TextLabel) p).getText()).contains("Tower(2)")), 5));
        // Clearing the popup layer keeps these popups out of later searches.
        act(() -> scenario().getLayerManager().getPopupLayer().clear());
    }

    @Test
    @Order(4)
    void craftingAKnifeUsesTwoSticks() throws Exception {
        openTab(3);
        // The crafting list arrives from the server, so the test waits until it is non-null and
        // non-empty.
        assertTrue(waitFor(() -> field(tabContent(), "craftedItems") != null && !((List<?>) field(tabContent(), "craftedItems")).isEmpty(), 5));
        act(() -> {
            Object content = tabContent();
            // openCraftItem is private, so it is called by reflection with the first recipe. The
            // first Button among the ingredients then starts the craft.
            Method open = content.getClass().getDeclaredMethod("openCraftItem", com.fenrivo.mmo.common.CraftedItem.class);
            open.setAccessible(true);
            open.invoke(content, ((List<?>) field(content, "craftedItems")).get(0));
            ((List<?>) field(content, "ingredients")).stream().filter(p -> p instanceof Button).findFirst().map(p -> ((Button) p).click());
        });
        assertTrue(waitFor(() -> ((List<?>) field(tabContent(), "backpackItems")).contains(KNIFE), 5));
    }

    @Test
    @Order(5)
    void theCloseButtonClosesTheBackWindow() throws Exception {
        openTab(0);
        // The close button is recognised only by its texture, position 11 of the UI_CONTROLLS
        // pack, on the window layer.
        act(() -> scenario().getLayerManager().getWindowLayer().getContainedPlayables().stream().filter(p -> p instanceof Button
                && p.getSpriteModel().getTextureInfo().getPack() == CommonPack.UI_CONTROLLS && p.getSpriteModel().getTextureInfo().getPosition() == 11)
                .findFirst().map(p -> ((Button) p).click()));
        assertTrue(waitFor(() -> !((MMORTSBackGUI) field(gui(), "backGUI")).isVisible(), 5));
    }
}
