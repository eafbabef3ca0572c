package com.fenrivo.mmo.screens;

import static com.fenrivo.mmo.screens.ClientWindow.button;
import static com.fenrivo.mmo.screens.ClientWindow.call;
import static com.fenrivo.mmo.screens.ClientWindow.click;
import static com.fenrivo.mmo.screens.ClientWindow.fillFields;
import static com.fenrivo.mmo.screens.ClientWindow.find;
import static com.fenrivo.mmo.screens.ClientWindow.game;
import static com.fenrivo.mmo.screens.ClientWindow.scenario;
import static com.fenrivo.mmo.screens.ClientWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.EntityView;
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
import java.lang.reflect.Field;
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
    static final int FIREBALL = 300, WOOD = 303;
    private static final String LOGIN = "f" + System.nanoTime() % 1_000_000_000L;
    private static StandInServers servers;

    /** Starts the stand-in for the variant and the client, then switches the client to it. */
    static StandInServers startVariant(String gameType, int backpackCapacity) throws Exception {
        StandInServers servers = new StandInServers(null, new File("config-files"), gameType);
        servers.start();
        ClientWindow.start();
        Thread.sleep(1500);
        assertTrue(waitFor(() -> find(Dialog.class, d -> true) == null, 15));
        act(() -> {
            ClientGS.settings.GAME_TYPE = gameType;
            ClientGS.settings.BACKPACK_CAPACITY = backpackCapacity;
            GS.gameType = GAME.valueOf(gameType);
        });
        return servers;
    }

    static void stop(StandInServers servers) throws Exception {
        if (ClientWindow.running()) {
            act(() -> Gdx.app.exit());
        }
        boolean stopped = ClientWindow.stopped(10);
        servers.stop();
        assertTrue(stopped);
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
    static <T> T get(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    static <T> T gui() throws Exception {
        return get(scenario(), "gui");
    }

    /** The map's entity views by unique id. */
    static Map<Integer, EntityView> entities() throws Exception {
        return get(get(scenario(), "entitiesPacketsListener"), "entities");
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
        click(call(() -> button("register_button")));
        click(call(() -> button("choose_class")));
        String hero = ClientGS.settings.HEROES.keySet().iterator().next();
        click(call(() -> find(ImageButton.class, b -> b.getStyle().imageUp == game.getSkin().getDrawable("hero_" + hero))));
        fillFields(LOGIN, "pw1234", "pw1234", LOGIN + "@example.com");
        act(() -> find(CheckBox.class, c -> true).setChecked(true));
        click(call(() -> button("register_button")));
        assertTrue(waitFor(ClientWindow::inGame, 20));
        assertTrue(call(() -> gui() instanceof FTGUI));
        assertTrue(waitFor(() -> LOGIN.equals(scenario().getHero().getSpecialCharacters()), 5));
        act(() -> ((FTGUI) gui()).openWindow("inventory"));
        assertTrue(waitFor(() -> ((List<?>) get(get(get(gui(), "backGUI"), "tabContent"), "backpackItems")).contains(WOOD), 5));
        act(() -> ((FTGUI) gui()).openWindow("inventory"));
    }

    @Test
    @Order(2)
    void holdingAndReleasingTheSpellCastsItForMana() throws Exception {
        assertTrue(waitFor(() -> !((List<?>) get(get(scenario(), "toolbox"), "buttons")).isEmpty(), 5));
        int mana = call(() -> get(gui(), "currentMana"));
        act(() -> {
            Button spell = ((List<Button>) get(get(scenario(), "toolbox"), "buttons")).get(0);
            V2d at = spell.getSpriteModel().getPosition().toV2d();
            spell.onEvent(new UIEvent(3, at, new V2d(0, 0)));
            spell.onEvent(new UIEvent(1, at, new V2d(0, 0)));
        });
        assertTrue(waitFor(() -> (int) get(gui(), "currentMana") < mana, 5));
    }

    @Test
    @Order(3)
    void theRankingTabListsThePlayers() throws Exception {
        act(() -> {
            ((FTGUI) gui()).openWindow("inventory");
            ((List<Button>) get(get(gui(), "backGUI"), "tabs")).get(1).click();
        });
        act(() -> ((List<Button>) get(get(get(gui(), "backGUI"), "tabContent"), "tabButtons")).get(1).click());
        assertTrue(waitFor(() -> ((List<?>) get(get(get(gui(), "backGUI"), "tabContent"), "friends")).contains(LOGIN), 5));
        act(() -> ((FTGUI) gui()).openWindow("inventory"));
    }

    @Test
    @Order(4)
    void managingTheShopPutsWoodUpForSaleAndWithdrawsIt() throws Exception {
        int house = call(() -> entities().values().stream().filter(e -> "house".equals(e.getSpec())).findFirst().get().getUniqueId());
        act(() -> scenario().sendPacket(new MMONetwork.PacketFollowerCommandV2(house, 9)));
        assertTrue(waitFor(() -> get(scenario(), "openedWindow") instanceof ManageShopWindow, 5));
        act(() -> scenario().sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_SELL.ordinal(), WOOD, 5, 2)));
        assertTrue(waitFor(() -> {
            List<ItemPriceCount> sell = get(get(scenario(), "openedWindow"), "sellItems");
            return sell.size() == 1 && sell.get(0).count == 2 && sell.get(0).price == 5;
        }, 5));
        act(() -> scenario().sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_SELL.ordinal(), WOOD, 0, -2)));
        assertTrue(waitFor(() -> ((List<?>) get(get(scenario(), "openedWindow"), "sellItems")).isEmpty(), 5));
    }
}
