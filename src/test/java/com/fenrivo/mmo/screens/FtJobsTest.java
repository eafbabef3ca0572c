package com.fenrivo.mmo.screens;

import static com.fenrivo.mmo.screens.ClientWindow.button;
import static com.fenrivo.mmo.screens.ClientWindow.act;
import static com.fenrivo.mmo.screens.ClientWindow.call;
import static com.fenrivo.mmo.screens.ClientWindow.field;
import static com.fenrivo.mmo.screens.ClientWindow.click;
import static com.fenrivo.mmo.screens.ClientWindow.entities;
import static com.fenrivo.mmo.screens.ClientWindow.fillFields;
import static com.fenrivo.mmo.screens.ClientWindow.find;
import static com.fenrivo.mmo.screens.ClientWindow.game;
import static com.fenrivo.mmo.screens.ClientWindow.gui;
import static com.fenrivo.mmo.screens.ClientWindow.scenario;
import static com.fenrivo.mmo.screens.ClientWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemsContainer;
import com.fenrivo.mmo.client.ft.FTGUI;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.windows.ManageShopWindow;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.ItemPriceCount;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.stubs.StandInServers;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The MMO (FT) variant against the stand-in serving it: the client's settings are switched to MMO in
 * memory once the configuration download has ended, the shipped settings.json stays OMEGA.
 */
@Order(9)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FtJobsTest {
    static final int FIREBALL = 300, STICK = 204, KNIFE = 200;
    /**
     * A login fresh for each run: nanoTime 123456789012345 gives 789012345 after the modulo, so
     * the login is "f789012345".
     */
    private static final String LOGIN = "f" + System.nanoTime() % 1_000_000_000L;
    private static StandInServers servers;

    /** Starts the stand-in for the variant and the client, then switches the client to it. */
    static StandInServers startVariant(String gameType, int backpackCapacity) throws Exception {
        StandInServers servers = new StandInServers(null, new File("config-files"), gameType);
        servers.start();
        ClientWindow.start();
        // The waiting dialog can only show a moment after start, so checking at once could pass
        // before it ever appeared; after the sleep the dialog gets up to 15 seconds to close.
        Thread.sleep(1500);
        assertTrue(waitFor(() -> find(Dialog.class, d -> true) == null, 15));
        // The settings are changed only after the dialog has gone, as the class comment requires.
        // GAME.valueOf needs gameType to name a GAME constant exactly, or it throws
        // IllegalArgumentException.
        act(() -> {
            ClientGS.settings.GAME_TYPE = gameType;
            ClientGS.settings.BACKPACK_CAPACITY = backpackCapacity;
            GS.gameType = GAME.valueOf(gameType);
        });
        return servers;
    }

    static void stop(StandInServers servers) throws Exception {
        // Asserting the result makes a client or servers that fail to stop fail the teardown.
        assertTrue(ClientWindow.stopWithServers(servers));
    }

    @BeforeAll
    static void startServersAndClient() throws Exception {
        servers = startVariant("MMO", 20);
    }

    @AfterAll
    static void stopClientAndServers() throws Exception {
        stop(servers);
    }

    @Test
    @Order(1)
    void registeringWithAClassEntersTheGameAndTheBackpackShowsTheHeroAndItems() throws Exception {
        // The first register_button leads to the register form, and the second one, after the form
        // is filled, submits it.
        click(call(() -> button("register_button")));
        click(call(() -> button("choose_class")));
        // Takes the first hero key in HEROES' iteration order. The button is matched by comparing
        // its drawable by identity with the skin's "hero_" + key drawable.
        String hero = ClientGS.settings.HEROES.keySet().iterator().next();
        click(call(() -> find(ImageButton.class, b -> b.getStyle().imageUp == game.getSkin().getDrawable("hero_" + hero))));
        fillFields(LOGIN, "pw1234", "pw1234", LOGIN + "@example.com");
        // The first check box found gets ticked; without it the form stops at please_accept_rules,
        // as MenuScreensTest checks.
        act(() -> find(CheckBox.class, c -> true).setChecked(true));
        click(call(() -> button("register_button")));
        assertTrue(waitFor(ClientWindow::inGame, 20));
        assertTrue(call(() -> gui() instanceof FTGUI));
        assertTrue(waitFor(() -> LOGIN.equals(scenario().getHero().getSpecialCharacters()), 5));
        // The first openWindow call opens the inventory and the second one closes it again, so the
        // next test finds the back GUI in the state it found it.
        act(() -> ((FTGUI) gui()).openWindow("inventory"));
        assertTrue(waitFor(() -> ((List<?>) field(field(field(gui(), "backGUI"), "tabContent"), "backpackItems")).contains(STICK), 5));
        act(() -> ((FTGUI) gui()).openWindow("inventory"));
    }

    @Test
    @Order(2)
    void holdingAndReleasingTheSpellCastsItForMana() throws Exception {
        // The fireball's toolbox button arrives with the server's data, so the test waits for it
        // before reading the mana to compare against.
        assertTrue(waitFor(() -> ((Map<?, ?>) field(field(scenario(), "toolbox"), "toolboxButtons")).containsKey(FIREBALL), 5));
        int mana = call(() -> field(gui(), "currentMana"));
        act(() -> {
            // Two events go straight to the button at its own sprite position, type 3 first and
            // type 1 second, with no screen input in between.
            Button spell = ((Map<Integer, Button>) field(field(scenario(), "toolbox"), "toolboxButtons")).get(FIREBALL);
            V2d at = spell.getSpriteModel().getPosition().toV2d();
            spell.onEvent(new UIEvent(3, at, new V2d(0, 0)));
            spell.onEvent(new UIEvent(1, at, new V2d(0, 0)));
        });
        // Passes only when the mana falls below the value read before the cast.
        assertTrue(waitFor(() -> (int) field(gui(), "currentMana") < mana, 5));
    }

    @Test
    @Order(3)
    void theRankingTabListsThePlayers() throws Exception {
        // Tab 1 of the back GUI, then button 1 inside its content, leads to the player list read
        // below.
        act(() -> {
            ((FTGUI) gui()).openWindow("inventory");
            ((List<Button>) field(field(gui(), "backGUI"), "tabs")).get(1).click();
        });
        act(() -> ((List<Button>) field(field(field(gui(), "backGUI"), "tabContent"), "tabButtons")).get(1).click());
        assertTrue(waitFor(() -> ((List<?>) field(field(field(gui(), "backGUI"), "tabContent"), "friends")).contains(LOGIN), 5));
        // Under the name stands the level the client was told, which the spell's xp raised.
        int level = call(() -> field(scenario(), "playerLevel"));
        // The level is read once, so the label must show exactly the login, a newline and that
        // level.
        assertTrue(waitFor(() -> PanelJobsTest.showsText((LOGIN + "\n" + level)::equals), 5));
        act(() -> ((FTGUI) gui()).openWindow("inventory"));
    }

    @Test
    @Order(4)
    void theSkillsTabShowsTheSkillsLevels() throws Exception {
        // Tab 3 is the skills tab; its skills field stays null until the data has arrived.
        act(() -> {
            ((FTGUI) gui()).openWindow("inventory");
            ((List<Button>) field(field(gui(), "backGUI"), "tabs")).get(3).click();
        });
        assertTrue(waitFor(() -> field(field(field(gui(), "backGUI"), "tabContent"), "skills") != null, 5));
        act(() -> ((FTGUI) gui()).openWindow("inventory"));
    }

    @Test
    @Order(5)
    void theEditButtonOpensTheMapEditor() throws Exception {
        // The edit button appears on the HUD layer only after the GUI is built, so clicking before
        // this wait could miss it.
        assertTrue(waitFor(() -> scenario().getLayerManager().getHudLayer().getContainedPlayables().contains(field(gui(), "editButton")), 5));
        act(() -> ((Button) field(gui(), "editButton")).click());
        assertTrue(waitFor(() -> field(game.getScreen(), "window") instanceof BuiltInMapEditor, 5));
        // The editor's image button with the skin's default ImageButtonStyle closes it, after
        // which the screen's window field returns to null.
        click(call(() -> find(ImageButton.class, b -> b.getStyle() == game.getSkin().get(ImageButton.ImageButtonStyle.class))));
        assertTrue(waitFor(() -> field(game.getScreen(), "window") == null, 5));
    }

    /** The shop window's gold, shown by its counter. */
    private static long shopGold() throws Exception {
        // Takes the first GoldCounter among the layers' playables; get() throws
        // NoSuchElementException if the window shows none.
        return (long) field(PanelJobsTest.layers().stream().filter(p -> p instanceof GoldCounter).findFirst().get(), "gold");
    }

    private static List<ItemPriceCount> offers() throws Exception {
        return field(field(scenario(), "openedWindow"), "sellItems");
    }

    /** Taps the window's item view of the item, then the button of its description. */
    private static void offer(int itemId, int descriptionButton) throws Exception {
        act(() -> {
            ItemView view = (ItemView) PanelJobsTest.layers().stream().filter(p -> p instanceof ItemView
                    && ((ItemView) p).getItem().getId() == itemId).findFirst().get();
            ((ItemsContainer) field(view, "container")).itemClicked(view);
        });
        PanelJobsTest.click("action_buttons", descriptionButton);
    }

    @Test
    @Order(6)
    void managingTheShopMovesGoldAndPutsSticksUpForSaleAndWithdrawsThem() throws Exception {
        // The first entity whose spec is "house"; its unique id addresses the command packet.
        int house = call(() -> entities().values().stream().filter(e -> "house".equals(e.getSpec())).findFirst().get().getUniqueId());
        // Command 9 for that house is sent directly; the next line checks that the answer opens
        // ManageShopWindow.
        act(() -> scenario().sendPacket(new MMONetwork.PacketFollowerCommandV2(house, 9)));
        assertTrue(waitFor(() -> field(scenario(), "openedWindow") instanceof ManageShopWindow, 5));
        // Action button 9 with 30 typed raises the shop's gold from 0 to 30; action button 8 with
        // 10 then lowers it to 20.
        PanelJobsTest.click("action_buttons", 9);
        PanelJobsTest.type("30");
        assertTrue(waitFor(() -> shopGold() == 30, 5));
        PanelJobsTest.click("action_buttons", 8);
        PanelJobsTest.type("10");
        assertTrue(waitFor(() -> shopGold() == 20, 5));
        // Sell mode lists the backpack: a stick, two of them, at 5 gold.
        PanelJobsTest.click("action_buttons", 7);
        offer(STICK, 6);
        // The count asked starts at all the sticks held.
        ClientWindow.key(Input.Keys.DEL);
        PanelJobsTest.type("2");
        PanelJobsTest.type("5");
        // Exactly one offer of two sticks at 5 gold must result, not a second entry.
        assertTrue(waitFor(() -> offers().size() == 1 && offers().get(0).count == 2 && offers().get(0).price == 5, 5));
        // Description button 7 on the offered stick, answered with an empty input, leaves the sell
        // list empty.
        offer(STICK, 7);
        PanelJobsTest.type("");
        assertTrue(waitFor(() -> offers().isEmpty(), 5));
    }

    /** Opens the inventory on the backpack tab. */
    private static void openBackpack() throws Exception {
        act(() -> {
            ((FTGUI) gui()).openWindow("inventory");
            ((List<Button>) field(field(gui(), "backGUI"), "tabs")).get(0).click();
        });
    }

    private static List<Integer> backpack() throws Exception {
        return field(field(field(gui(), "backGUI"), "tabContent"), "backpackItems");
    }

    /** A long press on the HUD's close button, which hides the HUD or brings it back. */
    private static void longPressClose() throws Exception {
        act(() -> {
            Button close = field(gui(), "closeButton");
            // A type 2 event at the button's own position stands for the long press.
            close.onEvent(new UIEvent(2, close.getSpriteModel().getPosition().toV2d(), new V2d(0, 0)));
        });
    }

    @Test
    @Order(7)
    void aSecondWeaponWornWhileTheHudIsHiddenLeavesTheGameRunning() throws Exception {
        openBackpack();
        assertTrue(waitFor(() -> backpack().contains(KNIFE), 5));
        // The knife's index in the backpack list is sent as the slot of the item action.
        int knife = call(() -> backpack().indexOf(KNIFE));
        // The inventory is closed before the HUD is hidden, so the worn weapon's answer arrives
        // while the HUD is hidden.
        act(() -> ((FTGUI) gui()).openWindow("inventory"));
        longPressClose();
        // The knife goes to the second hand beside the sword; the reopened tab's answer comes after.
        act(() -> scenario().sendPacket(new MMONetwork.PacketItemAction(ItemAction.WEAR2.ordinal(), KNIFE, knife, 1)));
        openBackpack();
        // Non-empty attributes and a backpack without the knife show that the reopened tab holds
        // the answer to the wear packet.
        assertTrue(waitFor(() -> !((List<?>) field(field(field(gui(), "backGUI"), "tabContent"), "attributes")).isEmpty()
                && !backpack().contains(KNIFE), 5));
        act(() -> ((FTGUI) gui()).openWindow("inventory"));
        longPressClose();
        // After the HUD is shown again, the client must still be in game, the HUD layer must hold
        // no null entry, and the fire button must be back.
        assertTrue(call(() -> ClientWindow.inGame() && !scenario().getLayerManager().getHudLayer().getContainedPlayables().contains(null)
                && scenario().getLayerManager().getHudLayer().getContainedPlayables().contains(field(gui(), "fireButton"))));
    }
}
