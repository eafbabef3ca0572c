/*
 * Plays the game world in a live client window against StandInServers, with one account logged in
 * by the tests and a second driven by a Peer. Tests are ordered and each starts from the client
 * state the last left: the wolf killed in test 3 drops the bandage picked up in 5 and used in 6,
 * and defeat, AFK and chat disconnects return to the login screen, after which the next step logs
 * in again. Helpers read the scenario's and GUI's fields and feed keys and taps through the libGDX
 * input processor on the render thread via act, call and waitFor. The last two tests only exercise
 * ClientItemManager and MMONetwork.PacketEffect.
 */
package com.fenrivo.mmo.screens;

import static com.fenrivo.mmo.screens.ClientWindow.act;
import static com.fenrivo.mmo.screens.ClientWindow.call;
import static com.fenrivo.mmo.screens.ClientWindow.chatShows;
import static com.fenrivo.mmo.screens.ClientWindow.entities;
import static com.fenrivo.mmo.screens.ClientWindow.field;
import static com.fenrivo.mmo.screens.ClientWindow.find;
import static com.fenrivo.mmo.screens.ClientWindow.game;
import static com.fenrivo.mmo.screens.ClientWindow.gui;
import static com.fenrivo.mmo.screens.ClientWindow.scenario;
import static com.fenrivo.mmo.screens.ClientWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.SimpleProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.windows.WorldMap;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;
import com.fenrivo.mmo.stubs.StandInServers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The game world's jobs in a real window against the stand-in servers: entities and other players,
 * combat, loot, HUD, toolbox, skills, world map, AFK check, map change, disconnect, screenshots, FPS.
 * Each test starts where the one before left the client.
 */
@Order(3)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldJobsTest {
    /**
     * nanoTime modulo one billion, e.g. 5_123_456_789 gives "w123456789".
     */
    private static final String LOGIN = "w" + System.nanoTime() % 1_000_000_000L;
    private static final String OTHER = LOGIN + "b";
    private static final String PASSWORD = "pw";
    private static StandInServers servers;

    @BeforeAll
    static void startServersAndClient() throws Exception {
        // Both accounts share the password; unlike the panel tests, the login happens in the first
        // test.
        servers = ClientWindow.startWithServers(LOGIN + "=" + PASSWORD + "\n" + OTHER + "=" + PASSWORD + "\n");
    }

    @AfterAll
    static void stopClientAndServers() throws Exception {
        assertTrue(ClientWindow.stopWithServers(servers));
    }

    /**
     * The first entity whose spec equals the given text, e.g. "wolf", or null.
     */
    private static EntityView entity(String spec) throws Exception {
        for (EntityView view : entities().values()) {
            if (spec.equals(view.getSpec())) {
                return view;
            }
        }
        return null;
    }

    private static List<ItemView> ground() throws Exception {
        // The items lying on the ground, held by the scenario's gravepack.
        return field(field(scenario(), "gravepack"), "items");
    }

    private static Map<Integer, Button> toolbox() throws Exception {
        // Toolbox buttons keyed by id: item ids such as 100, and skills at 100000 plus the skill
        // id.
        return field(field(scenario(), "toolbox"), "toolboxButtons");
    }

    private static int life() throws Exception {
        // The life bar's progress, 100 at full life after a fresh login.
        return ((SimpleProgressBar) field(gui(), "lifeBar")).getProgress();
    }

    /** The overlay button (disconnected or defeated) on the popup layer, or null. */
    private static Button overlay(CommonPack pack) throws Exception {
        for (Playable playable : scenario().getLayerManager().getPopupLayer().getContainedPlayables()) {
            // Only the popup layer's direct children are searched, and the pack is compared by
            // identity with the CommonPack constant.
            if (playable instanceof Button && playable.getSpriteModel().getTextureInfo().getPack() == pack) {
                return (Button) playable;
            }
        }
        return null;
    }

    /** A tap in the middle of the screen, where the overlays put their button. */
    private static void tapOverlay() throws Exception {
        act(() -> {
            // The screen centre, touched down and up for one tap.
            int x = Gdx.graphics.getWidth() / 2;
            int y = Gdx.graphics.getHeight() / 2;
            Gdx.input.getInputProcessor().touchDown(x, y, 0, Input.Buttons.LEFT);
            Gdx.input.getInputProcessor().touchUp(x, y, 0, Input.Buttons.LEFT);
        });
    }

    /** The text labels on the shown world map. */
    private static int labels(Object worldMap) throws Exception {
        // Counts the world map button's direct TextLabel children.
        return (int) ((Button) field(worldMap, "worldMap")).getContainedPlayables().stream().filter(p -> p instanceof TextLabel).count();
    }

    private static void typeInChat(String line) throws Exception {
        // The first Enter opens the chat, the characters go in on the render thread, and the
        // second Enter sends the line.
        ClientWindow.key(Input.Keys.ENTER);
        act(() -> {
            for (char c : line.toCharArray()) {
                Gdx.input.getInputProcessor().keyTyped(c);
            }
        });
        ClientWindow.key(Input.Keys.ENTER);
    }

    @Test
    @Order(1)
    void theWorldsEntitiesShowAndTheMinimapMarksTheMonster() throws Exception {
        assertTrue(ClientWindow.logIn(LOGIN, PASSWORD));
        // Waits up to 10 for the five specs to arrive; the minimap's points map must then hold the
        // wolf.
        assertTrue(waitFor(() -> entity("wolf") != null && entity("trader") != null && entity("chest") != null
                && entity("cow") != null && entity("house") != null, 10));
        Map<EntityView, ?> points = call(() -> field(field(gui(), "miniMap"), "points"));
        assertTrue(call(() -> points.containsKey(entity("wolf"))));
    }

    @Test
    @Order(2)
    void anotherPlayersHeroAppearsMovesAndLeaves() throws Exception {
        EntityView other;
        try (Peer peer = new Peer("localhost", StandInServers.GAME_PORT, OTHER, PASSWORD)) {
            // The other hero is found by its label, the second account's login.
            assertTrue(waitFor(() -> entities().values().stream().anyMatch(e -> OTHER.equals(e.getLabel())), 10));
            other = call(() -> entities().values().stream().filter(e -> OTHER.equals(e.getLabel())).findFirst().get());
            int x = call(() -> other.getPosition().getX());
            peer.send(new MMONetwork.PacketMoveHero(Direction.E));
            // After an east step the x coordinate grows.
            assertTrue(waitFor(() -> other.getPosition().getX() > x, 5));
            peer.send(new MMONetwork.PacketMoveHero(Direction.O));
            // Copied so the later check compares against a snapshot rather than the object
            // getPosition returns.
            V2d at = call(() -> new V2d(other.getPosition()));
            peer.send(new MMONetwork.PacketMoveHero(Direction.NE));
            assertTrue(waitFor(() -> !other.getPosition().equals(at), 5));
            peer.send(new MMONetwork.PacketMoveHero(Direction.O));
            // A diagonal step ends on its tile: the sprite reaches its target (its last frame may carry it a bit past).
            Thread.sleep(1000);
            V2d target = call(() -> field(other, "viewPosition"));
            V2f sprite = call(() -> other.getSpriteModel().getPosition());
            // Both sprite coordinates must be within one of the target tile's view position.
            assertTrue(sprite.getX() > target.getX() - 1 && sprite.getY() > target.getY() - 1);
            Map<EntityView, ?> points = call(() -> field(field(gui(), "miniMap"), "points"));
            assertTrue(call(() -> points.containsKey(other)));
        }
        // Closing the Peer logs the other player out, and its hero leaves the entity map.
        assertTrue(waitFor(() -> !entities().containsValue(other), 5));
    }

    @Test
    @Order(3)
    void attackingTheMonsterKillsItAndDropsLoot() throws Exception {
        EntityView wolf = call(() -> entity("wolf"));
        // Action 4 on the wolf; the loop then presses 'f' up to 60 times, 300 ms apart, stopping
        // once the wolf is gone.
        act(() -> scenario().execute(wolf, 4));
        // Walks up to it, then fires until it dies; it hits back meanwhile.
        for (int i = 0; i < 60 && call(() -> entities().containsValue(wolf)); i++) {
            act(() -> Gdx.input.getInputProcessor().keyTyped('f'));
            Thread.sleep(300);
        }
        // The wolf leaves two items, the first a Bandage, and its hits have lowered life below
        // 100.
        assertTrue(waitFor(() -> ground().size() == 2, 5));
        assertTrue(call(() -> ground().get(0).getItem().getName().equals("Bandage")));
        assertTrue(waitFor(() -> life() < 100, 5));
    }

    @Test
    @Order(4)
    void theHudShowsLifeGaugesWeaponsAndSwapsThem() throws Exception {
        List<SimpleProgressBar> gauges = call(() -> field(gui(), "lifeParamBars"));
        // The stand-in's sickness grows with the wounds: 10 per percent of life lost.
        assertTrue(waitFor(() -> gauges.get(2).getProgress() == (100 - life()) * 10, 3));
        assertTrue(call(() -> gauges.get(0).getProgress() > 0));
        // The Sword starts in hand; a swap gives the Bow with 20 arrows, and swapping back reports
        // -1 ammo.
        assertEquals("Sword", call(() -> ((ItemView) field(gui(), "currentWeapon")).getItem().getName()));
        Button swap = call(() -> field(gui(), "changeWeapon"));
        assertTrue(call(() -> scenario().getLayerManager().getHudLayer().getContainedPlayables().contains(swap)));
        act(swap::click);
        assertTrue(waitFor(() -> ((ItemView) field(gui(), "currentWeapon")).getItem().getName().equals("Bow")
                && (int) field(gui(), "ammoCount") == 20, 5));
        act(swap::click);
        assertTrue(waitFor(() -> (int) field(gui(), "ammoCount") == -1, 5));
    }

    @Test
    @Order(5)
    void pickingUpLootFillsTheBackpackAndSaysSoInTheChat() throws Exception {
        // Picks up the first ground item, the Bandage, which the chat announces and the toolbox
        // then lists as id 100.
        act(() -> ((com.fenrivo.mmo.client.Gravepack) field(scenario(), "gravepack")).itemClicked(ground().get(0)));
        assertTrue(waitFor(() -> chatShows("+1 Bandage"), 5));
        assertTrue(waitFor(() -> toolbox().containsKey(100), 5));
    }

    @Test
    @Order(6)
    void usingTheToolboxItemRaisesLife() throws Exception {
        int before = call(WorldJobsTest::life);
        // Using the bandage from the toolbox removes it and raises life.
        act(() -> toolbox().get(100).click());
        assertTrue(waitFor(() -> !toolbox().containsKey(100) && life() > before, 5));
    }

    @Test
    @Order(7)
    void theChestsLootShowsAndClearingEmptiesTheGround() throws Exception {
        // Action 5 on the chest puts three items on the ground; the clear button empties it at
        // once.
        act(() -> scenario().execute(entity("chest"), 5));
        assertTrue(waitFor(() -> ground().size() == 3, 5));
        act(() -> ((Button) field(field(scenario(), "gravepack"), "clearButton")).click());
        assertTrue(call(() -> ground().isEmpty()));
    }

    @Test
    @Order(8)
    void aSkillTogglesAndATimedSkillUsedByItsKeyWaitsForItsCooldown() throws Exception {
        // The list is read once and checked live as the toggles' updates arrive.
        List<Integer> active = call(() -> field(field(scenario(), "toolbox"), "activeSkills"));
        act(() -> toolbox().get(100030).click());
        assertTrue(waitFor(() -> active.contains(30), 5));
        act(() -> toolbox().get(100030).click());
        assertTrue(waitFor(() -> !active.contains(30), 5));
        // Key 2 uses the toolbox's second slot, skill 31; a click on it then finds the cooldown running.
        act(() -> Gdx.input.getInputProcessor().keyTyped('2'));
        Thread.sleep(500);
        act(() -> toolbox().get(100031).click());
        assertTrue(waitFor(() -> chatShows("wait "), 5));
    }

    @Test
    @Order(9)
    void theWorldMapShowsThePlayers() throws Exception {
        act(() -> Gdx.input.getInputProcessor().keyTyped('m'));
        Object worldMap = call(() -> field(scenario(), "worldMap"));
        // Waits for world map 0 and its points after 'm' opens it.
        assertTrue(waitFor(() -> (int) field(worldMap, "worldMapId") == 0 && !((List<?>) field(worldMap, "worldMapPoints")).isEmpty(), 5));
        // A clouded map off the world map (x of 100 or more) gets no cloud; the map is redrawn all the same.
        act(() -> ((List<Object>) field(scenario(), "packets")).add(new MMONetwork.PacketCloudedMaps(new ArrayList<>(List.of("100.0")))));
        assertTrue(waitFor(() -> ((List<?>) field(worldMap, "cloudedMaps")).contains("100.0") && ((WorldMap) worldMap).isVisible(), 5));
        act(() -> Gdx.input.getInputProcessor().keyTyped('m'));
        // Reopened with 'm', the map keeps one label point per label shown.
        for (int i = 0; i < 2; i++) {
            Object shown = call(() -> field(worldMap, "worldMap"));
            act(() -> Gdx.input.getInputProcessor().keyTyped('m'));
            // Each reopening builds a new map button; the test waits for it and for its labels.
            assertTrue(waitFor(() -> field(worldMap, "worldMap") != shown && labels(worldMap) > 0, 5));
            // The number of labels shown equals the number of world map points.
            assertEquals(call(() -> labels(worldMap)), call(() -> ((List<?>) field(worldMap, "worldMapPoints")).size()));
            act(() -> Gdx.input.getInputProcessor().keyTyped('m'));
        }
    }

    @Test
    @Order(10)
    void theMonstersHitsEndInTheDefeatedOverlayThatLeadsToTheLoginScreen() throws Exception {
        // Waits up to 15 for the wolf to return, then attacks until defeat shows, up to 30.
        assertTrue(waitFor(() -> entity("wolf") != null, 15));
        act(() -> scenario().execute(entity("wolf"), 4));
        assertTrue(waitFor(() -> overlay(CommonPack.DEFEATED) != null, 30));
        tapOverlay();
        assertTrue(waitFor(() -> game.getScreen() instanceof LoginScreen, 5));
    }

    @Test
    @Order(11)
    void walkingOntoThePortalChangesTheMapAndALaterLoginLandsThere() throws Exception {
        assertTrue(ClientWindow.logIn(LOGIN, PASSWORD));
        assertEquals(100, call(WorldJobsTest::life));
        // The two-second AFK period is set before the map change, so the check arrives on the new
        // map in the next test.
        servers.setAfkPeriod(2000);
        V2d portal = call(() -> new V2d(entity("portal").getPosition()));
        act(() -> scenario().sendPacket(new MMONetwork.PacketClickedMapPoint(portal)));
        // The map name becomes "1.2" once the client is back in the game.
        assertTrue(waitFor(() -> "1.2".equals(field(field(scenario(), "worldMap"), "mapName")) && ClientWindow.inGame(), 20));
    }

    @Test
    @Order(12)
    void theAfkCheckAnsweredKeepsThePlayerAndIgnoredDisconnects() throws Exception {
        assertTrue(waitFor(() -> field(scenario(), "conversation") != null, 5));
        act(() -> ((Button) field(field(scenario(), "conversation"), "buttonOk")).click());
        // Sleeping past the two-second period shows the answered check kept the player connected.
        Thread.sleep(2500);
        assertTrue(call(() -> overlay(CommonPack.DISCONNECTED) == null));
        // With the period at 0 the next check goes unanswered and the disconnect overlay appears.
        servers.setAfkPeriod(0);
        assertTrue(waitFor(() -> overlay(CommonPack.DISCONNECTED) != null, 10));
        tapOverlay();
        assertTrue(ClientWindow.logIn(LOGIN, PASSWORD));
        // After logging in again the player is still on map 1.2.
        assertEquals("1.2", call(() -> field(field(scenario(), "worldMap"), "mapName")));
    }

    @Test
    @Order(13)
    void chatDisconnectShowsTheDisconnectOverlay() throws Exception {
        typeInChat("/disconnect");
        assertTrue(waitFor(() -> overlay(CommonPack.DISCONNECTED) != null, 5));
        tapOverlay();
        assertTrue(ClientWindow.logIn(LOGIN, PASSWORD));
    }

    @Test
    @Order(14)
    void leftAltSavesTwoScreenshotsAfterSlashSs() throws Exception {
        FileHandle folder = call(() -> Gdx.files.external("screenshots"));
        // The files already present, so only new screenshots are counted and deleted.
        List<FileHandle> before = List.of(folder.list());
        typeInChat("/ss");
        ClientWindow.key(Input.Keys.ALT_LEFT);
        // Left Alt must add at least two files; the result is kept until after cleanup, so files
        // are deleted even when the check fails.
        boolean saved = waitFor(() -> folder.list().length >= before.size() + 2, 5);
        // The second /ss ends the screenshot mode before anything is asserted, so later tests see the chat.
        typeInChat("/ss");
        for (FileHandle file : folder.list()) {
            if (!before.contains(file)) {
                file.delete();
            }
        }
        assertTrue(saved);
    }

    @Test
    @Order(15)
    void theFpsCounterShowsOnceSwitchedOnInTheSettings() throws Exception {
        act(() -> ((GameScreen) game.getScreen()).openSettingsWindow());
        String text = game.getString("show_fps");
        // Newlines become spaces, since the checkbox's text may be wrapped.
        act(() -> find(CheckBox.class, c -> c.getText().toString().replace("\n", " ").contains(text)).setChecked(true));
        ClientWindow.closeDialogs();
        assertTrue(waitFor(() -> field(scenario(), "fps") != null, 5));
    }

    @Test
    @Order(16)
    void anItemDefinitionLineGivesTheNameIconAndParams() {
        ClientItemManager items = new ClientItemManager();
        // Fields are tab-separated: id, icon, a third field, name, then parameters or a
        // description.
        items.addItem("100\t5\t0\tBandage\tCAN_USE:1");
        items.addItem("101\t6\t0\tWolf pelt\tA grey pelt: soft.");
        assertEquals("Bandage", items.createItemById(100).getName());
        assertEquals("5", items.createItemById(100).getIcon());
        assertEquals(1, items.createItemById(100).getParam(CommonItemParam.CAN_USE));
        // The pelt's text is kept as a description, even though it holds a colon.
        assertTrue(items.createItemById(101).hasParam(CommonItemParam.DESCRIPTION));
    }

    @Test
    @Order(17)
    void anEffectPacketPacksStartMoveAndEndIntoOneLong() {
        // 1 lands in bits 32 to 47, 2 in bits 16 to 31 and 3 in bits 0 to 15, giving
        // 0x000100020003.
        assertEquals(0x000100020003L, new MMONetwork.PacketEffect(1, 2, 3, new V2d(5, -1), null, 0).effects);
    }
}
