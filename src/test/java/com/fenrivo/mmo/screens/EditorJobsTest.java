package com.fenrivo.mmo.screens;

import static com.fenrivo.mmo.screens.ClientWindow.call;
import static com.fenrivo.mmo.screens.ClientWindow.click;
import static com.fenrivo.mmo.screens.ClientWindow.find;
import static com.fenrivo.mmo.screens.ClientWindow.game;
import static com.fenrivo.mmo.screens.ClientWindow.key;
import static com.fenrivo.mmo.screens.ClientWindow.run;
import static com.fenrivo.mmo.screens.ClientWindow.scenario;
import static com.fenrivo.mmo.screens.ClientWindow.showsText;
import static com.fenrivo.mmo.screens.ClientWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.fenrivo.mmo.UnitDrawable;
import com.fenrivo.mmo.client.EditMode;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.panels.TabContent;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.tiles.BigTile;
import com.fenrivo.mmo.common.tiles.Tile;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.stubs.Entity;
import com.fenrivo.mmo.stubs.StandInServers;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The editors and the purchases window in a real window against the stand-in servers, with a second
 * player beside the hero; each test starts where the one before left the client.
 */
@Order(8)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EditorJobsTest {
    private static final String LOGIN = "editor";
    private static final String PEER = "viewer";
    /**
     * The value stored in the "orders" setting before login; test 1 expects it to be unchanged
     * afterwards.
     */
    private static final String ORDER = "[{class:com.fenrivo.mmo.screens.GameScreen$PurchaseData,signedData:order1,signature:sig1}]";
    private static StandInServers servers;
    private static Peer peer;

    @BeforeAll
    static void startServersAndClient() throws Exception {
        // Both accounts are registered here, but nobody logs in yet, so test 1 can store the order
        // before logging in.
        servers = ClientWindow.startWithServers(LOGIN + "=pw1\n" + PEER + "=pw2\n");
    }

    @AfterAll
    static void stopClientAndServers() throws Exception {
        // peer stays null if test 3 never ran.
        if (peer != null) {
            peer.close();
        }
        assertTrue(ClientWindow.stopWithServers(servers));
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // Looks the field up on the given type rather than on the owner's runtime class, so the
        // caller must name the class that declares the field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object window() throws Exception {
        // Tests treat the null value here as "no editor open".
        return field(game.getScreen(), GameScreen.class, "window");
    }

    /**
     * Calls execute on every Keeper on the units layer, all on the render thread; it returns null
     * only because call needs a Callable.
     */
    private static void keeper(int action) throws Exception {
        call(() -> {
            for (Playable playable : scenario().getLayerManager().getUnitsLayer().getContainedPlayables()) {
                if (playable instanceof EntityView && "Keeper".equals(((EntityView) playable).getUId())) {
                    scenario().execute((EntityView) playable, action);
                }
            }
            return null;
        });
    }

    private static ImageButton imageButton(String drawable) throws Exception {
        // Matches by identity against the skin's drawable of that name.
        return call(() -> find(ImageButton.class, b -> b.getStyle().imageUp == game.getSkin().getDrawable(drawable)));
    }

    /**
     * Taking a Callable means the slider is looked up on the render thread, just before its value
     * is set.
     */
    private static void slide(Callable<Slider> slider, float value) throws Exception {
        run(() -> {
            try {
                slider.call().setValue(value);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Screen coordinates (y down) of the actor's middle. */
    private static Vector2 middle(Actor actor) throws Exception {
        return call(() -> {
            // Five stage steps of one unit let pending actions and layout finish, so the measured
            // position is where the actor has come to rest.
            for (int i = 0; i < 5; i++) {
                game.getStage().act(1f);
            }
            return actor.localToScreenCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        });
    }

    /** Drags the actor to the screen point in steps, as a finger does. */
    private static void drag(Actor actor, int x, int y) throws Exception {
        // The finger moves in ten even steps and lifts at the exact target; for example, from
        // (100, 100) to (400, 800), step 5 is at (250, 450).
        Vector2 from = middle(actor);
        run(() -> Gdx.input.getInputProcessor().touchDown((int) from.x, (int) from.y, 0, 0));
        for (int i = 1; i <= 10; i++) {
            int step = i;
            run(() -> Gdx.input.getInputProcessor().touchDragged((int) (from.x + (x - from.x) * step / 10), (int) (from.y + (y - from.y) * step / 10), 0));
        }
        run(() -> Gdx.input.getInputProcessor().touchUp(x, y, 0, 0));
    }

    private static void tap(int x, int y) throws Exception {
        run(() -> {
            // Lets a dialog that is hiding finish first.
            for (int i = 0; i < 5; i++) {
                game.getStage().act(1f);
            }
            Gdx.input.getInputProcessor().touchDown(x, y, 0, Input.Buttons.LEFT);
            Gdx.input.getInputProcessor().touchUp(x, y, 0, Input.Buttons.LEFT);
        });
    }

    /** The client's tiles at the editor's position, which its last click or drop set. Render thread only. */
    private static Tile[] tilesAtEditPosition() throws Exception {
        // editPosition divided by 32 gives tile coordinates, which divide by 16 into big-tile
        // indexes and leave a remainder as the place inside that big tile; for example, tile (37,
        // 5) is in big tile (2, 0) at (5, 5).
        V2d at = V2d.div((V2d) field(field(game.getScreen(), GameScreen.class, "mapEditor"), BuiltInMapEditor.class, "editPosition"), 32);
        BigTile bigTile = ((TiledBackground) field(scenario(), scenario().getClass(), "tiledBackground")).getBigTile(at.getX() / 16, at.getY() / 16);
        // An empty array means no tile lies at that place.
        return bigTile.getTiles().stream().filter(t -> t.getPosition().equals(new V2d(at.getX() % 16, at.getY() % 16))).toArray(Tile[]::new);
    }

    /** Render thread only. */
    private static long tilesOfTerrain(int terrain) throws Exception {
        // Counts matching tiles over every big tile of the map.
        TiledBackground map = ((TiledBackground) field(scenario(), scenario().getClass(), "tiledBackground"));
        long count = 0;
        for (int x = 0; x < map.getMapTilesSize().getX(); x++) {
            for (int y = 0; y < map.getMapTilesSize().getY(); y++) {
                count += map.getBigTile(x, y).getTiles().stream().filter(t -> t.getTerrain() == terrain).count();
            }
        }
        return count;
    }

    @Test
    @Order(1)
    void aStoredOrderIsSentAtLoginAndStaysUnpaid() throws Exception {
        // The order is saved before login so that logging in picks it up and sends it.
        run(() -> game.getFileManager().saveSetting("orders", ORDER));
        assertTrue(ClientWindow.logIn(LOGIN, "pw1"));
        // A fixed pause, not a wait on a condition, gives the login's order exchange time to
        // finish.
        Thread.sleep(1000);
        // The stored order must still be present, and no connection-problem text may show.
        assertEquals(ORDER, call(() -> game.getFileManager().readSetting("orders", "")));
        assertTrue(call(() -> !showsText(game.getString("server_connection_problem"))));
    }

    @Test
    @Order(2)
    void thePurchasesWindowListsTheItemsAndBuysNothing() throws Exception {
        // Uses PanelJobsTest's helpers to open tab 1 and press its context button with frame 4.
        PanelJobsTest.tab(1);
        PanelJobsTest.click("context_buttons", 4);
        assertTrue(waitFor(() -> showsText("Gold pouch") && showsText("Premium month") && showsText("Fox"), 5));
        // The first image button drawn from a texture region opens a detail dialog, given a short
        // pause.
        click(call(() -> find(ImageButton.class, b -> b.getStyle().imageUp instanceof TextureRegionDrawable)));
        Thread.sleep(300);
        assertTrue(call(() -> find(Dialog.class, d -> true) != null && showsText("Gold pouch")));
        ClientWindow.closeDialogs();
        closeBackGui();
    }

    @Test
    @Order(3)
    void theHeroColoursAreSeenByASecondClient() throws Exception {
        peer = new Peer(StandInServers.HOST, StandInServers.GAME_PORT, PEER, "pw2");
        int hero = call(() -> scenario().getHero().getUniqueId());
        // Test 3 first waits until the peer has seen the hero created, so the outfit packet it
        // awaits can refer to a known unit.
        assertNotNull(peer.await(MMONetwork.PacketCreateEntityV3.class, p -> p.uniqueId == hero, 5));
        keeper(Entity.COLORS);
        assertTrue(waitFor(() -> window() instanceof ColorMatrixEditor, 5));
        slide(() -> find(Slider.class, s -> true), 0.5f);
        click(imageButton("tiles_button"));
        MMONetwork.PacketOutfit outfit = peer.await(MMONetwork.PacketOutfit.class, p -> p.uniqueId == hero, 5);
        assertNotNull(outfit);
        // Only the parsed matrix size of 25 is checked, after the first character of the outfit
        // string.
        assertEquals(25, TextUtil.parseMatrix(outfit.outfit.substring(1)).length);
        assertTrue(waitFor(() -> window() == null, 5));
    }

    @Test
    @Order(4)
    void aRecolouredItemKeepsItsColourInTheBackpack() throws Exception {
        keeper(Entity.RECOLOR_ITEM);
        assertTrue(waitFor(() -> window() instanceof ItemMatrixEditor, 5));
        slide(() -> find(Slider.class, s -> true), 90);
        click(imageButton("fill_button"));
        // The recoloured copy is the item manager's first item with a MATRIX parameter.
        assertTrue(waitFor(() -> !scenario().getItemManager().getItems(CommonItemParam.MATRIX).isEmpty(), 5));
        Item item = call(() -> scenario().getItemManager().getItems(CommonItemParam.MATRIX).iterator().next());
        // The backpack tab shows the recoloured copy in the item's place, drawn with its matrix.
        TabContent backpack = PanelJobsTest.tab(0);
        assertTrue(waitFor(() -> view(backpack, item.getId()) != null, 5));
        // The backpack view's texture pack must carry the same matrix as the item's parameter.
        assertArrayEquals(item.getParamValue(CommonItemParam.MATRIX).getMatrix(),
                call(() -> view(backpack, item.getId()).getSpriteModel().getTextureInfo().getPack().getColorMatrix()));
        closeBackGui();
    }

    /** The HUD button that opened the back GUI closes it. */
    private static void closeBackGui() throws Exception {
        // click reports success as a boolean, which is asserted.
        assertTrue(call(() -> ((com.fenrivo.mmo.client.ui.Button) ClientWindow.field(ClientWindow.gui(), "settingsButton")).click()));
    }

    /** The backpack's view of the item, or null. Render thread only. */
    private static ItemView view(TabContent backpack, int itemId) throws Exception {
        // The private items list of the tab is cast without a check.
        for (ItemView view : (List<ItemView>) ClientWindow.field(backpack, "items")) {
            if (view.getItem().getId() == itemId) {
                return view;
            }
        }
        return null;
    }

    @Test
    @Order(5)
    void theNameColourShowsOnTheLabel() throws Exception {
        keeper(Entity.RECOLOR_NAME);
        assertTrue(waitFor(() -> window() instanceof ColorNameEditor, 5));
        // Only the red slider is moved, to 255, and the peer and the hero's label must then both
        // start with the "[#FF0000]" prefix.
        slide(() -> find(Slider.class, s -> s.getStyle() == game.getSkin().get("red_slider", Slider.SliderStyle.class)), 255);
        click(imageButton("tiles_button"));
        int hero = call(() -> scenario().getHero().getUniqueId());
        assertNotNull(peer.await(MMONetwork.PacketSpecialCharactersEntityV2.class, p -> p.uniqueId == hero && p.specialCharacters.startsWith("[#FF0000]"), 5));
        // The label check also requires the login's first character right after the prefix.
        assertTrue(call(() -> scenario().getHero().getLabel().startsWith("[#FF0000]" + LOGIN.charAt(0))));
    }

    @Test
    @Order(6)
    void theMapEditorChangesTheMapPlacesAUnitAndCloses() throws Exception {
        // Typing "/e" through the chat opens the map editor, which must start in Tiles mode.
        key(Input.Keys.ENTER);
        run(() -> "/e".chars().forEach(c -> Gdx.input.getInputProcessor().keyTyped((char) c)));
        key(Input.Keys.ENTER);
        assertTrue(waitFor(() -> window() instanceof BuiltInMapEditor && ((BuiltInMapEditor) window()).getEditMode() == EditMode.Tiles, 5));
        int x = 400;
        int y = 800;

        // Grounds: the palette lists grounds/0 to grounds/2; a ground dropped on the map is drawn.
        click(call(() -> find(ImageButton.class, b -> b.getStyle().imageUp instanceof TextureRegionDrawable
                && ((TextureRegionDrawable) b.getStyle().imageUp).getRegion().getRegionWidth() == 256)));
        drag(call(() -> find(ImageButton.class, b -> b.getStyle().imageUp instanceof TextureRegionDrawable)), x, y);
        // The wait accepts ground type 0 in any of the listed big tiles.
        assertTrue(waitFor(() -> {
            TiledBackground map = ((TiledBackground) field(scenario(), scenario().getClass(), "tiledBackground"));
            return map.getBigTile(0, 0).getGroundType() == 0 || map.getBigTile(1, 1).getGroundType() == 0
                    || map.getBigTile(1, 2).getGroundType() == 0 || map.getBigTile(2, 1).getGroundType() == 0 || map.getBigTile(2, 2).getGroundType() == 0;
        }, 5));

        // A tile: added, rotated, undone; added again and cleared; then a fill around a tapped tile.
        click(imageButton("tiles_button"));
        // In tiles mode, the palette button whose region is 32 wide is chosen before a tile is
        // dragged onto the map.
        click(call(() -> find(ImageButton.class, b -> b.getStyle().imageUp instanceof TextureRegionDrawable
                && ((TextureRegionDrawable) b.getStyle().imageUp).getRegion().getRegionWidth() == 32)));
        drag(call(() -> find(ImageButton.class, b -> b.getStyle().imageUp instanceof TextureRegionDrawable)), x, y);
        // The drop sets editPosition, so tilesAtEditPosition looks at the dropped tile, which must
        // have terrain 2.
        assertTrue(waitFor(() -> tilesAtEditPosition().length == 1 && tilesAtEditPosition()[0].getTerrain() == 2, 5));
        click(imageButton("rotate_button"));
        assertTrue(waitFor(() -> tilesAtEditPosition().length == 1 && tilesAtEditPosition()[0].getTransformation() == 1, 5));
        click(imageButton("undo_button"));
        assertTrue(waitFor(() -> tilesAtEditPosition().length == 0, 5));
        drag(call(() -> find(ImageButton.class, b -> b.getStyle().imageUp instanceof TextureRegionDrawable)), x, y);
        assertTrue(waitFor(() -> tilesAtEditPosition().length == 1, 5));
        click(imageButton("clear_button"));
        assertTrue(waitFor(() -> tilesAtEditPosition().length == 0, 5));
        // Fill mode together with the "add" button makes the tap spread terrain 2 to at least five
        // tiles.
        click(imageButton("fill_button"));
        click(call(() -> find(TextButton.class, b -> b.getText().toString().equals("add"))));
        tap(x, y);
        assertTrue(waitFor(() -> tilesOfTerrain(2) >= 5, 5));

        // A unit dropped on the map is placed there, and a tap on it in Units mode tells what it is.
        click(imageButton("units_button"));
        click(call(() -> find(TextButton.class, b -> b.getText().toString().equals("monsters"))));
        // The unit count before the drop; it must rise by exactly one.
        int units = call(() -> scenario().getLayerManager().getUnitsLayer().getContainedPlayables().size());
        drag(call(() -> find(ImageButton.class, b -> b.getStyle().imageUp instanceof UnitDrawable)), x, y);
        assertTrue(waitFor(() -> scenario().getLayerManager().getUnitsLayer().getContainedPlayables().size() == units + 1, 5));
        // Tapping the placed unit in Units mode opens a dialog with "(ID: " in it, which is then
        // closed.
        tap(x, y);
        assertTrue(waitFor(() -> showsText("(ID: "), 5));
        ClientWindow.closeDialogs();

        // The image button with the skin's default style closes the editor, after which the window
        // is null, the hero is back and the edit mode is None.
        click(call(() -> find(ImageButton.class, b -> b.getStyle() == game.getSkin().get(ImageButton.ImageButtonStyle.class))));
        assertTrue(waitFor(() -> window() == null && scenario().getHero() != null
                && ((BuiltInMapEditor) field(game.getScreen(), GameScreen.class, "mapEditor")).getEditMode() == EditMode.None, 5));
    }
}
