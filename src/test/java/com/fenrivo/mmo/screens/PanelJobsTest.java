/*
 * Drives the client's back-GUI tabs in a live window against StandInServers, reaching the game's
 * own widgets through ClientWindow.field and clicking them as a player would. The helpers walk the
 * window and popup layers to find buttons by the texture pack and frame they are drawn from, or
 * labels by their text, and most of them read widget state, so tests run them through call, act,
 * run or waitFor. The tests are ordered and share one logged-in player, so each relies on the
 * backpack, worn items, points and password the earlier ones left; running one alone or reordering
 * them changes what it should expect.
 */
package com.fenrivo.mmo.screens;

import static com.fenrivo.mmo.screens.ClientWindow.act;
import static com.fenrivo.mmo.screens.ClientWindow.call;
import static com.fenrivo.mmo.screens.ClientWindow.field;
import static com.fenrivo.mmo.screens.ClientWindow.run;
import static com.fenrivo.mmo.screens.ClientWindow.scenario;
import static com.fenrivo.mmo.screens.ClientWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.panels.TabContent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.stubs.StandInServers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The OMEGA back GUI's tabs in a real window against the stand-in: each test starts where the one
 * before left the client and the player's state. The new player starts at level 10 with 22 items.
 */
@Order(6)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PanelJobsTest {
    /**
     * Item ids compared with ItemView.getItem().getId() and with the boxed ids in the contents'
     * item lists and recipe borders.
     */
    static final int KNIFE = 200, CAP = 201, AXE = 202, APPLE = 203, STICK = 204, STONE = 205, CLOTH = 206, SPEAR = 207, BANDAGE = 208;
    /**
     * The login takes nanoTime modulo one million, e.g. 5_123_456_789 gives "p456789", so
     * successive runs mostly get a fresh name.
     */
    private static final String LOGIN = "p" + System.nanoTime() % 1_000_000L;
    /**
     * The friend's login is the player's with "f" appended, so both accounts go into the one
     * accounts string given to the servers.
     */
    private static final String FRIEND = LOGIN + "f";
    /**
     * Started once for the whole class in startServersAndClient and stopped in
     * stopClientAndServers; every test talks to the same instance.
     */
    private static StandInServers servers;

    @BeforeAll
    static void startServersAndClient() throws Exception {
        // Accounts are "login=password" lines; the second account is the one the Peer logs in with
        // in the friends test.
        servers = ClientWindow.startWithServers(LOGIN + "=pw1\n" + FRIEND + "=pw2\n");
        // The only login before the tests; from here on each test inherits this session until the
        // settings test logs in again with the changed password.
        assertTrue(ClientWindow.logIn(LOGIN, "pw1"));
    }

    @AfterAll
    static void stopClientAndServers() throws Exception {
        assertTrue(ClientWindow.stopWithServers(servers));
    }

    // ---- helpers: the game's own widgets, reached through the back GUI ----

    /** Opens the back GUI with the HUD button if it is closed, then clicks tab i; returns its content. */
    static TabContent tab(int i) throws Exception {
        // Runs on the render thread through call, since it reads widget fields and performs
        // clicks.
        return call(() -> {
            Object gui = ClientWindow.gui();
            Object backGui = field(gui, "backGUI");
            List<?> tabs = (List<?>) field(backGui, "tabs");
            // An empty tab list, or a first tab button missing from the layers, is taken to mean
            // the back GUI is closed, and the HUD's settings button opens it.
            if (tabs.isEmpty() || !layers().contains((Button) tabs.get(0))) {
                ((Button) field(gui, "settingsButton")).click();
                // The list is read again after the click, because the code expects opening the
                // back GUI to fill the tabs field.
                tabs = (List<?>) field(backGui, "tabs");
            }
            ((Button) tabs.get(i)).click();
            // Returns whatever tabContent holds right after the click, so tests fetch the content
            // again with tab after anything that may replace it.
            return (TabContent) field(backGui, "tabContent");
        });
    }

    /** Every playable of the window and popup layers, depth first. Render thread only. */
    static List<Playable> layers() throws Exception {
        // Window layer first, then popup layer, so a popup's playables come after the window's in
        // the list and count as newest.
        LayerManager layers = scenario().getLayerManager();
        List<Playable> all = new ArrayList<>();
        collect(layers.getWindowLayer(), all);
        collect(layers.getPopupLayer(), all);
        return all;
    }

    static void collect(Playable playable, List<Playable> all) {
        all.add(playable);
        // Walks a copy of the children, so a change to the child list during the walk cannot
        // disturb the iteration.
        for (Playable child : new ArrayList<>(playable.getContainedPlayables())) {
            collect(child, all);
        }
    }

    static boolean shows(TextureInfo info, String pack, int frame) {
        // Matches the pack by its name, ignoring case, and the frame by position; a null texture
        // or pack yields false instead of a NullPointerException.
        return info != null && info.getPack() != null && info.getPack().toString().equalsIgnoreCase(pack) && info.getPosition() == frame;
    }

    /** The buttons drawn from the pack's frame, the newest last. Render thread only. */
    static List<Button> buttons(String pack, int frame) throws Exception {
        List<Button> found = new ArrayList<>();
        for (Playable playable : layers()) {
            // The Button check comes first so only buttons have their sprite model queried.
            if (playable instanceof Button && shows(playable.getSpriteModel().getTextureInfo(), pack, frame)) {
                found.add((Button) playable);
            }
        }
        return found;
    }

    /** The newest button drawn from the pack's frame, or null. Render thread only. */
    static Button button(String pack, int frame) throws Exception {
        List<Button> found = buttons(pack, frame);
        // Takes the last match in depth-first order, which puts a popup's button ahead of a window
        // button drawn from the same frame.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    static void click(String pack, int frame) throws Exception {
        assertTrue(call(() -> {
            Button button = button(pack, frame);
            // A missing button gives false, so the assertion fails with the pack and frame as its
            // message.
            return button != null && button.click();
        }), pack + " " + frame);
    }

    /** The button labelled with the name (a friend is drawn with the skin of its hero). Render thread only. */
    static Button named(String name) throws Exception {
        for (Playable playable : layers()) {
            for (Playable child : playable.getContainedPlayables()) {
                // Matches a button whose direct child label holds exactly the name; the first such
                // button in layer order is returned.
                if (playable instanceof Button && child instanceof TextLabel && name.equals(((TextLabel) child).getText())) {
                    return (Button) playable;
                }
            }
        }
        return null;
    }

    static boolean showsText(Predicate<String> text) throws Exception {
        for (Playable playable : layers()) {
            // True on the first label whose text passes the predicate; the text is handed to the
            // predicate as it is.
            if (playable instanceof TextLabel && text.test(((TextLabel) playable).getText())) {
                return true;
            }
        }
        return false;
    }

    /** Types a line into the game's text input (or the chat) and presses Enter. */
    static void type(String line) throws Exception {
        // Characters are fed to the current input processor on the render thread; Enter is pressed
        // afterwards through ClientWindow.key.
        run(() -> {
            for (char c : line.toCharArray()) {
                Gdx.input.getInputProcessor().keyTyped(c);
            }
        });
        ClientWindow.key(Input.Keys.ENTER);
    }

    static void chat(String line) throws Exception {
        // The first Enter opens the chat input, so the typed line and its Enter go into the chat.
        ClientWindow.key(Input.Keys.ENTER);
        type(line);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object object, String name) throws Exception {
        // The cast is unchecked: T comes from the caller's expected type, and a mismatch only
        // fails where the value is used.
        return call(() -> (T) field(object, name));
    }

    /** Selects the first view of the item in the content's "items". */
    private static void select(TabContent content, int itemId) throws Exception {
        // A null pack means the item is only selected and no action button is clicked.
        select(content, itemId, null, 0);
    }

    /** Selects the item and, in the same frame (before a refresh can select another), clicks the pack's frame. */
    private static void select(TabContent content, int itemId, String pack, int frame) throws Exception {
        // waitFor repeats the whole selection with limit 5 until it returns true, so a list still
        // loading is retried rather than failing at once.
        assertTrue(waitFor(() -> {
            for (ItemView view : (List<ItemView>) field(content, "items")) {
                if (view.getItem().getId() == itemId) {
                    ((com.fenrivo.mmo.client.ItemsContainer) content).itemClicked(view);
                    // The result of the click is returned, so a refused click makes waitFor try
                    // again; the action button is looked up in the same attempt as the selection.
                    return pack == null || button(pack, frame).click();
                }
            }
            // No view with the id on the shown page yet: report false and let waitFor retry.
            return false;
        }, 5), "a view of " + itemId + " in " + call(() -> field(content, "backpackItems")));
    }

    /** How often the content's list holds the item. Render thread only. */
    private static int count(TabContent content, String list, int itemId) throws Exception {
        // Counts boxed ids with Collections.frequency, e.g. five cloths in backpackItems give 5.
        return Collections.frequency((List<?>) field(content, list), itemId);
    }

    /** Opens the backpack and waits for the stand-in's list. */
    private static TabContent backpack() throws Exception {
        TabContent backpack = tab(0);
        // The item list arrives from the server after the tab opens, so the test waits for it to
        // be non-empty before selecting.
        assertTrue(waitFor(() -> !((List<?>) field(backpack, "items")).isEmpty(), 5));
        return backpack;
    }

    // ---- the jobs ----

    @Test
    @Order(1)
    void theBackpackWearsItemsOfTheHerosLevelOnlyAndInEitherHand() throws Exception {
        TabContent backpack = backpack();
        // The new player's 22 items, all in backpackItems before anything is worn.
        assertEquals(22, (int) call(() -> ((List<?>) field(backpack, "backpackItems")).size()));
        // After the axe is selected no frame-8 button is shown, while the spear gets a frame-9
        // one; the test name ties this to the hero's level.
        select(backpack, AXE);
        assertNull(call(() -> button("buttons", 8)));
        select(backpack, SPEAR);
        assertNotNull(call(() -> button("buttons", 9)));
        // The spear is worn through frame 9 and the knife through frame 8, after which neither id
        // is left in backpackItems.
        select(backpack, SPEAR, "buttons", 9);
        select(backpack, KNIFE, "buttons", 8);
        assertTrue(waitFor(() -> count(backpack, "backpackItems", KNIFE) == 0 && count(backpack, "backpackItems", SPEAR) == 0, 5));
    }

    @Test
    @Order(2)
    void theBackpackUsesDropsAndScavengesItems() throws Exception {
        TabContent backpack = backpack();
        // Apple, bandage and cap are each acted on through their own frame; the cap's action needs
        // the confirmation button clicked next.
        select(backpack, APPLE, "buttons", 11);
        select(backpack, BANDAGE, "buttons", 2);
        select(backpack, CAP, "buttons", 3);
        click("text_buttons", 0);
        // The cap is gone and five cloths are in its place; the apple still has one left and the
        // bandage none.
        assertTrue(waitFor(() -> count(backpack, "backpackItems", CAP) == 0 && count(backpack, "backpackItems", CLOTH) == 5, 5));
        assertEquals(1, (int) call(() -> count(backpack, "backpackItems", APPLE)));
        assertEquals(0, (int) call(() -> count(backpack, "backpackItems", BANDAGE)));
    }

    @Test
    @Order(3)
    void theBackpackShowsTwoPagesOfTwentyAndDescribesAnItem() throws Exception {
        TabContent backpack = backpack();
        // 21 items (the sword and the bow worn at the start came off for the knife and the spear),
        // capacity 40: two pages of 20; the arrows stop at the ends.
        assertEquals(20, (int) call(() -> ((List<?>) field(backpack, "items")).size()));
        // Two clicks on the forward arrow from page 0 leave the page at 1, showing the arrow stops
        // at the last page, which holds the one remaining item (21 minus 20).
        click("arrows", 9);
        click("arrows", 9);
        assertEquals(1, (int) call(() -> ((List<?>) field(backpack, "items")).size()));
        assertEquals(1, (int) get(backpack, "page"));
        // Likewise two backward clicks stop at page 0.
        click("arrows", 11);
        click("arrows", 11);
        assertEquals(0, (int) get(backpack, "page"));
        // Frame 4 on the stick opens a description popup holding its text.
        select(backpack, STICK, "buttons", 4);
        assertTrue(call(() -> showsText(t -> t.contains("A dry stick"))));
        // Clears the popup so its buttons do not shadow the page's buttons in later lookups.
        act(() -> scenario().getLayerManager().getPopupLayer().clear());
        // Dropping the later of two cloths (the scavenged one, last on the page) takes its own entry.
        assertTrue(call(() -> {
            List<ItemView> views = field(backpack, "items");
            List<Integer> left = new ArrayList<>((List<Integer>) field(backpack, "backpackItems"));
            // The index of the last cloth among the shown views, e.g. cloths at 12 and 18 on the
            // page give 18.
            int last = left.subList(0, views.size()).lastIndexOf(CLOTH);
            ((com.fenrivo.mmo.client.ItemsContainer) backpack).itemClicked(views.get(last));
            // remove takes an int here, so it drops the entry at that index, not the first element
            // equal to it.
            left.remove(last);
            // The list is compared right after the click, inside the same call, so the content
            // must update backpackItems without waiting for the server.
            return button("buttons", 2).click() && left.equals(field(backpack, "backpackItems"));
        }));
    }

    @Test
    @Order(4)
    void theCharacterSpendsALevelPoint() throws Exception {
        TabContent character = tab(1);
        // Waits for the character tab's data: three unspent level points at the start.
        assertTrue(waitFor(() -> (int) field(character, "levelPoints") == 3, 5));
        click("buttons", 5);
        // The popup's first row, combat.
        assertTrue(call(() -> buttons("buttons", 5).get(1).click()));
        assertTrue(waitFor(() -> (int) field(character, "levelPoints") == 2, 5));
        // The first attribute is 11 after the point is spent.
        assertTrue(call(() -> ((List<?>) field(character, "attributes")).get(0).equals(11)));
        act(() -> scenario().getLayerManager().getPopupLayer().clear());
        // The worn spear is dropped from its slot.
        assertTrue(call(() -> {
            // Finds the worn spear's view anywhere in the layers and selects it in the character
            // content, then drops it with frame 2.
            for (Playable playable : layers()) {
                if (playable instanceof ItemView && ((ItemView) playable).getItem().getId() == SPEAR) {
                    ((com.fenrivo.mmo.client.ItemsContainer) character).itemClicked((ItemView) playable);
                    Button drop = button("buttons", 2);
                    return drop != null && drop.click();
                }
            }
            return false;
        }));
        // The spear leaves unitItems once the server's update arrives.
        assertTrue(waitFor(() -> !((List<?>) field(character, "unitItems")).contains(SPEAR), 5));
    }

    @Test
    @Order(5)
    void perksAreLearnedAndShownInTheToolbox() throws Exception {
        TabContent perks = tab(2);
        assertTrue(waitFor(() -> field(perks, "availablePerks") != null && field(perks, "attributes") != null, 5));
        // Each perk is picked by its skill frame and confirmed; the loop waits until it appears
        // among availablePerks before the next.
        for (int perk : new int[]{1, 2}) {
            click("skills", perk);
            click("text_buttons", 0);
            assertTrue(waitFor(() -> ((List<?>) field(perks, "availablePerks")).contains(perk), 5));
        }
        // Gives the last update time to arrive before perkPoints is checked; on failure the
        // message shows the perks and attributes.
        Thread.sleep(500);
        assertEquals(0, (int) get(perks, "perkPoints"), String.valueOf((Object) get(perks, "availablePerks")) + get(perks, "attributes"));
        // The active skill 2 is placed in the toolbox through the ui_icons button, and the
        // toolbox's skills list must then hold 2.
        click("skills_active", 2);
        click("ui_icons", 2);
        assertTrue(waitFor(() -> ((List<?>) field(field(scenario(), "toolbox"), "skills")).contains(2), 5));
        act(() -> scenario().getLayerManager().getPopupLayer().clear());
    }

    @Test
    @Order(6)
    void theOtherPerksPageShowsTheSkillsLevels() throws Exception {
        TabContent perks = tab(2);
        assertTrue(waitFor(() -> button("perk_categories", 3) != null, 5));
        click("perk_categories", 3);
        // Switching category swaps the tab's content, so the content is fetched again before its
        // skills are read.
        TabContent other = tab(2);
        assertTrue(waitFor(() -> field(other, "skills") != null && showsText(t -> t.startsWith("Crafting")), 5));
        // The other category lists six skills; frame 0 then returns to the first category for the
        // later tests.
        assertEquals(6, ((Map<?, ?>) get(other, "skills")).size());
        click("perk_categories", 0);
        assertNotNull(perks);
    }

    /** The ingredient views of the selected recipe: item id -> frame of its border (1 enough, 2 short, 3 enough tool). */
    private static Map<Integer, Integer> borders(TabContent crafting) throws Exception {
        // Maps each ingredient view under frameIn to the position of its item_frame border; the
        // frame argument to shows is the child's own position, so any item_frame icon matches.
        return call(() -> {
            Map<Integer, Integer> borders = new java.util.HashMap<>();
            for (Playable view : ((Icon) field(crafting, "frameIn")).getContainedPlayables()) {
                for (Playable child : view.getContainedPlayables()) {
                    if (child instanceof Icon && shows(child.getSpriteModel().getTextureInfo(), "item_frame",
                            child.getSpriteModel().getTextureInfo().getPosition())) {
                        // Keyed by item id; a second border on the same view would overwrite the
                        // first.
                        borders.put(((ItemView) view).getItem().getId(), child.getSpriteModel().getTextureInfo().getPosition());
                    }
                }
            }
            return borders;
        });
    }

    @Test
    @Order(7)
    void craftingRefusesWithoutIngredientsAndMakesAKnife() throws Exception {
        TabContent crafting = tab(4);
        assertTrue(waitFor(() -> field(crafting, "craftedItems") != null, 5));
        // The spear needs the knife, which the hero wears.
        select(crafting, SPEAR);
        // The spear's recipe marks the stick as enough and the worn knife as short, e.g. {STICK=1,
        // KNIFE=2}.
        assertEquals(Map.of(STICK, 1, KNIFE, 2), borders(crafting));
        // Crafting with a short ingredient is refused: after a pause the sticks are still eight.
        click("frames", 2);
        Thread.sleep(500);
        assertEquals(8, (int) call(() -> count(crafting, "backpackItems", STICK)));
        // The crafting content is fetched again before the knife recipe is selected.
        TabContent knife = tab(4);
        select(knife, KNIFE);
        assertTrue(waitFor(() -> field(knife, "backpackItems") != null, 5));
        // The knife recipe marks the stick as enough and the stone as an enough tool.
        assertEquals(Map.of(STICK, 1, STONE, 3), borders(knife));
        click("frames", 2);
        // One knife is made; sticks drop from eight to six and four stones are left.
        assertTrue(waitFor(() -> count(knife, "backpackItems", KNIFE) == 1, 5));
        assertEquals(6, (int) call(() -> count(knife, "backpackItems", STICK)));
        assertEquals(4, (int) call(() -> count(knife, "backpackItems", STONE)));
    }

    @Test
    @Order(8)
    void aFriendIsAddedFromTheContextMenuMessagedAndRemoved() throws Exception {
        // The friend's client is closed when the try block ends, so it is offline afterwards.
        try (Peer friend = new Peer("localhost", StandInServers.GAME_PORT, FRIEND, "pw2")) {
            // Waits for the create-entity packet of the friend's own hero, which carries its
            // unique id.
            MMONetwork.PacketCreateEntityV3 hero = friend.await(MMONetwork.PacketCreateEntityV3.class, p -> FRIEND.equals(p.label), 5);
            assertTrue(waitFor(() -> entity(hero.uniqueId) != null, 5));
            // Asks the server for the hero's context menu directly; its buttons appear on the
            // entity view.
            act(() -> scenario().sendPacket(new MMONetwork.PacketGetContextMenu(hero.uniqueId)));
            assertTrue(waitFor(() -> contextButton(hero.uniqueId, 10) != null, 5));
            call(() -> contextButton(hero.uniqueId, 10).click());
            TabContent friends = tab(5);
            // The friends list must hold exactly one status, "1", after the context-menu action.
            assertTrue(waitFor(() -> field(friends, "playersList") != null
                    && ((MMONetwork.PacketPlayersList) field(friends, "playersList")).status.equals(List.of("1")), 5));
            assertTrue(call(() -> named(FRIEND).click()));
            // Clicking the friend's name opens a context menu; its frame-10 button starts a
            // message, and the typed line reaches the friend as a chat packet.
            assertTrue(waitFor(() -> button("context_buttons", 10) != null, 5));
            click("context_buttons", 10);
            type("hello");
            assertNotNull(friend.await(MMONetwork.PacketChatMsg.class, p -> p.msg.contains("hello"), 5));
            assertTrue(call(() -> named(FRIEND).click()));
            assertTrue(waitFor(() -> button("context_buttons", 3) != null, 5));
            // Frame 3, confirmed, removes the friend; the next players list is empty.
            click("context_buttons", 3);
            click("text_buttons", 0);
            TabContent none = tab(5);
            assertTrue(waitFor(() -> field(none, "playersList") != null
                    && ((MMONetwork.PacketPlayersList) field(none, "playersList")).players.isEmpty(), 5));
        }
    }

    /** The map entity of the unique id, or null. Render thread only. */
    static com.fenrivo.mmo.client.EntityView entity(int uniqueId) throws Exception {
        // Looks the entity up by unique id in ClientWindow.entities; absent ids give null.
        return ClientWindow.entities().get(uniqueId);
    }

    static Button contextButton(int uniqueId, int action) throws Exception {
        // Returns the first of the entity's context buttons drawn from the context_buttons frame
        // given by action, or null.
        for (Playable playable : entity(uniqueId).getContextButtons()) {
            if (playable instanceof Button && shows(playable.getSpriteModel().getTextureInfo(), "context_buttons", action)) {
                return (Button) playable;
            }
        }
        return null;
    }

    @Test
    @Order(9)
    void theQuestLogShowsTheQuestTakenFromTheTraderAndTheInformationThePlayersState() throws Exception {
        TabContent none = tab(6);
        // A new player has no quests yet; Escape then closes the back GUI before the trader is
        // found.
        assertTrue(waitFor(() -> ((List<?>) field(none, "quests")).isEmpty(), 5));
        ClientWindow.key(Input.Keys.ESCAPE);
        // The trader's talk, finished, gives the quest.
        int trader = call(() -> {
            for (Map.Entry<Integer, com.fenrivo.mmo.client.EntityView> entry : ClientWindow.entities().entrySet()) {
                if ("Trader".equals(entry.getValue().getUId())) {
                    // The static flag is cleared before the menu is asked for.
                    com.fenrivo.mmo.client.EntityView.contextMenuShown = false;
                    scenario().getContextMenu(entry.getValue());
                    return entry.getKey();
                }
            }
            return -1;
        });
        assertTrue(waitFor(() -> contextButton(trader, 1) != null, 5));
        call(() -> contextButton(trader, 1).click());
        // Each waitFor checks the line is shown and clicks the first text button in the same
        // attempt, so the dialog advances only after its text appears.
        assertTrue(waitFor(() -> showsText(t -> t.contains("Good day")) && buttons("text_buttons", 0).get(0).click(), 5));
        assertTrue(waitFor(() -> showsText(t -> t.contains("I will bring it")) && buttons("text_buttons", 0).get(0).click(), 5));
        TabContent quests = tab(6);
        // On failure the message holds the quest list as it stands.
        assertTrue(waitFor(() -> String.valueOf((Object) field(quests, "quests")).contains("backpack: 1 / 1"), 5), String.valueOf((Object) get(quests, "quests")));
        act(() -> {
            for (Playable playable : layers()) {
                // Each entity item shown in the quest log is selected, which brings up its
                // description.
                if (playable instanceof ItemView && ((ItemView) playable).getItem().isEntity()) {
                    ((com.fenrivo.mmo.client.ItemsContainer) quests).itemClicked((ItemView) playable);
                }
            }
        });
        assertTrue(waitFor(() -> showsText(t -> t.contains("A grey wolf")), 5));
        act(() -> scenario().getLayerManager().getPopupLayer().clear());
        TabContent info = tab(7);
        // The information text starts with the player's name and level 10, and one player is
        // online once the friend has left.
        assertTrue(waitFor(() -> String.valueOf((Object) field(info, "informationText")).contains("Name: " + LOGIN + "\nLevel: 10"), 5));
        assertTrue(call(() -> showsText(t -> t.contains("Players online: 1"))));
    }

    /** Opens the in-game settings from the information tab. */
    private static void settings() throws Exception {
        // Open dialogs are closed before the information tab is opened again.
        ClientWindow.closeDialogs();
        tab(7);
        // Frame 2 on the information tab opens the settings; the change_password button shows they
        // are open.
        click("frames", 2);
        assertTrue(waitFor(() -> ClientWindow.button("change_password") != null, 5));
    }

    /** Types the new password and its confirmation into the change dialog and presses its button. */
    private static void changePassword(String password, String confirmation) throws Exception {
        ClientWindow.click(call(() -> ClientWindow.button("change_password")));
        ClientWindow.fillFields(password, confirmation);
        ClientWindow.click(call(() -> {
            // The last Dialog among the stage root's children is taken as the change dialog, and
            // the first button of its table is pressed.
            Dialog[] dialogs = ClientWindow.game.getStage().getRoot().getChildren().toArray(Dialog.class);
            return dialogs[dialogs.length - 1].getButtonTable().getChildren().first();
        }));
    }

    @Test
    @Order(10)
    void settingsAreKeptAndThePasswordChangesTwiceButNotOnAMismatch() throws Exception {
        settings();
        run(() -> {
            // The checkbox is found by its localized label; the slider is the first one found.
            ClientWindow.find(CheckBox.class, c -> c.getText().toString().equals(ClientWindow.game.getString("show_fps"))).setChecked(true);
            ClientWindow.find(Slider.class, s -> true).setValue(0.3f);
        });
        // Reopening the settings shows whether the checkbox and slider kept their values.
        settings();
        assertTrue(call(() -> ClientWindow.find(CheckBox.class, c -> c.getText().toString().equals(ClientWindow.game.getString("show_fps"))).isChecked()));
        assertEquals(0.3f, (float) call(() -> ClientWindow.find(Slider.class, s -> true).getValue()), 0.01f);
        // Mismatched entries bring the passwords_dont_match message.
        changePassword("new1", "new2");
        assertTrue(waitFor(() -> ClientWindow.showsText(ClientWindow.game.getString("passwords_dont_match")), 5));
        // The password is changed to pw3 and then pw4, each confirmed by the password_changed
        // message.
        for (String password : new String[]{"pw3", "pw4"}) {
            settings();
            changePassword(password, password);
            assertTrue(waitFor(() -> ClientWindow.showsText(ClientWindow.game.getString("password_changed")), 5));
        }
        // Back to the defaults for the tests that follow.
        settings();
        run(() -> {
            ClientWindow.find(CheckBox.class, c -> c.getText().toString().equals(ClientWindow.game.getString("show_fps"))).setChecked(false);
            ClientWindow.find(Slider.class, s -> true).setValue(0.7f);
        });
        ClientWindow.closeDialogs();
        // Logging in with pw4 proves the last change took.
        assertTrue(ClientWindow.logIn(LOGIN, "pw4"));
    }
}
