package com.fenrivo.mmo.screens;

import static com.fenrivo.mmo.screens.ClientWindow.call;
import static com.fenrivo.mmo.screens.ClientWindow.chatShows;
import static com.fenrivo.mmo.screens.ClientWindow.field;
import static com.fenrivo.mmo.screens.ClientWindow.gui;
import static com.fenrivo.mmo.screens.ClientWindow.key;
import static com.fenrivo.mmo.screens.ClientWindow.run;
import static com.fenrivo.mmo.screens.ClientWindow.scenario;
import static com.fenrivo.mmo.screens.ClientWindow.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemsContainer;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.MMONetwork.PacketMultiTradeAccept;
import com.fenrivo.mmo.stubs.StandInServers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Talking and dealing in a real window against the stand-in: context menus, the trader's talk,
 * descriptions, inspecting and trading with a second player (a Peer), the shop, pet skins and the
 * chat commands. Each test starts where the one before left the client.
 */
@Order(5)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DealingJobsTest {
    /**
     * Each name is a prefix plus up to nine digits of nanoTime, so the two names differ from each
     * other and are unlikely to repeat between runs.
     */
    private static final String LOGIN = "d" + System.nanoTime() % 1_000_000_000L;
    private static final String PEER = "p" + System.nanoTime() % 1_000_000_000L;
    private static final String PASSWORD = "pw";
    // Item and entity definition ids of the stand-in's world.
    private static final int HERB = 150, TUNIC = 151, BREAD = 152, LANTERN = 154, CAT = 8;
    /**
     * Kept so that stopClientAndServers can shut the same servers down.
     */
    private static StandInServers servers;
    /**
     * The second player's own connection: it sends packets and keeps the ones it receives so that
     * await can match them.
     */
    private static Peer peer;

    @BeforeAll
    static void startServersClientAndPeer() throws Exception {
        // The accounts text holds one login=password line per player, so the peer can log in as
        // well as the client.
        servers = ClientWindow.startWithServers(LOGIN + "=" + PASSWORD + "\n" + PEER + "=" + PASSWORD + "\n");
        assertTrue(ClientWindow.logIn(LOGIN, PASSWORD));
        // The peer connects only after the client has logged in, so the client is already on the
        // map when the peer appears.
        peer = new Peer("localhost", StandInServers.GAME_PORT, PEER, PASSWORD);
        // Waiting here lets later menu(PEER) and act(PEER, ...) calls find the peer's entity
        // instead of getting null.
        assertTrue(waitFor(() -> entity(PEER) != null, 10));
    }

    @AfterAll
    static void stopClientAndServers() throws Exception {
        // The peer is closed before the servers stop.
        peer.close();
        assertTrue(ClientWindow.stopWithServers(servers));
    }

    /** The game screen's Scenario, render thread. */
    private static Scenario sc() {
        // Turns the checked exception into an unchecked one so that sc can be used inside lambdas
        // and predicates that may not throw.
        try {
            return scenario();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity on the map with the label (another player's login), render thread. */
    private static EntityView entity(String label) {
        // Scans the units layer in order and compares getUId with the label; if nothing matches it
        // gives null, so a caller that uses the result directly fails when the entity is absent.
        for (Playable playable : sc().getLayerManager().getUnitsLayer().getContainedPlayables()) {
            if (playable instanceof EntityView && label.equals(((EntityView) playable).getUId())) {
                return (EntityView) playable;
            }
        }
        return null;
    }

    /** Asks for the entity's context menu as a tap does and gives the actions it shows. */
    private static List<Integer> menu(String label) throws Exception {
        run(() -> {
            // Clearing the flag and the old buttons first means the wait below only succeeds on
            // buttons from this new request, not on a menu left over from an earlier one.
            EntityView.contextMenuShown = false;
            entity(label).getContextButtons().clear();
            sc().getContextMenu(entity(label));
        });
        assertTrue(waitFor(() -> !entity(label).getContextButtons().isEmpty(), 5));
        // Each button's texture frame position serves as its action number, in menu order; for
        // example, the Trader's menu gives [1, 2, 3].
        return call(() -> {
            List<Integer> actions = new ArrayList<>();
            for (Playable button : entity(label).getContextButtons()) {
                actions.add(button.getSpriteModel().getTextureInfo().getPosition());
            }
            return actions;
        });
    }

    /** Presses the action's button in the entity's context menu. */
    private static void act(String label, int action) throws Exception {
        // If the menu lacks the action, indexOf gives -1 and get(-1) throws on the render thread.
        int index = menu(label).indexOf(action);
        run(() -> ((Button) entity(label).getContextButtons().get(index)).click());
    }

    /** Playables of the window and popup layers (and inside them) that match, render thread. */
    private static <T extends Playable> List<T> shown(Class<T> type, Predicate<T> matches) {
        List<T> found = new ArrayList<>();
        // Copies the window layer's children and then adds the popup layer's children, so removing
        // items from open leaves the layers themselves untouched.
        List<Playable> open = new ArrayList<>(sc().getLayerManager().getWindowLayer().getContainedPlayables());
        open.addAll(sc().getLayerManager().getPopupLayer().getContainedPlayables());
        while (!open.isEmpty()) {
            // This is a breadth-first walk: it takes the front item and appends its children, so
            // parents come before the playables nested in them and the result follows on-screen
            // nesting.
            Playable playable = open.remove(0);
            if (type.isInstance(playable) && matches.test(type.cast(playable))) {
                found.add(type.cast(playable));
            }
            open.addAll(playable.getContainedPlayables());
        }
        return found;
    }

    private static Predicate<Button> texture(String pack, int frame) {
        // A button matches only when both the pack name and the frame position agree.
        return b -> b.getSpriteModel().getTextureInfo().getPack().getName().equals(pack)
                && b.getSpriteModel().getTextureInfo().getPosition() == frame;
    }

    /** Clicks the first shown button with the texture, once it shows. */
    private static void press(String pack, int frame) throws Exception {
        assertTrue(waitFor(() -> !shown(Button.class, texture(pack, frame)).isEmpty(), 10));
        // Searches again on the render thread, because the list seen by the wait may already be
        // stale, and then clicks the first match in walk order.
        run(() -> shown(Button.class, texture(pack, frame)).get(0).click());
    }

    private static List<Integer> itemsShown() {
        // Ids follow the walk order and keep duplicates, so comparing two lists checks both the
        // order and how many of each item there are.
        List<Integer> ids = new ArrayList<>();
        for (ItemView view : shown(ItemView.class, v -> true)) {
            ids.add(view.getItem().getId());
        }
        return ids;
    }

    private static void assertShown(List<Integer> items) throws Exception {
        // The wait's result is ignored; if it times out, the assertEquals that follows reports the
        // expected and actual lists.
        waitFor(() -> itemsShown().equals(items), 5);
        assertEquals(items, call(DealingJobsTest::itemsShown));
    }

    /** Turns the open window's backpack grid from its first page back to its last, where new items go. */
    private static void lastPage() throws Exception {
        press("arrows", 11);
    }

    /** Waits for the window to open anew (none of the views seen before), then turns to its last page. */
    private static void reopenedAtLastPage(List<ItemView> before) throws Exception {
        // ItemView objects are compared as objects, so an empty overlap means the window was
        // rebuilt; paging before that would turn the old window's grid.
        assertTrue(waitFor(() -> Collections.disjoint(before, shown(ItemView.class, v -> true)), 5));
        lastPage();
    }

    /** Clicks the index-th shown view of the item, as a tap on it does. */
    private static void clickItem(int id, int index) throws Exception {
        run(() -> {
            // index picks among several views of the same item in walk order; for example,
            // clickItem(BREAD, 2) takes the third bread view shown.
            ItemView view = shown(ItemView.class, v -> v.getItem().getId() == id).get(index);
            try {
                // itemClicked is reached through the private container field, the same route a tap
                // on the view takes.
                Field container = ItemView.class.getDeclaredField("container");
                container.setAccessible(true);
                ((ItemsContainer) container.get(view)).itemClicked(view);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static boolean popupShowsText(String text) {
        // String.valueOf turns null text into the string "null", so contains never throws.
        return !shown(TextLabel.class, l -> String.valueOf(l.getText()).contains(text)).isEmpty();
    }

    private static boolean windowOpen() {
        // Counts as open when either layer holds anything, which covers windows and popups alike.
        return !sc().getLayerManager().getWindowLayer().getContainedPlayables().isEmpty()
                || !sc().getLayerManager().getPopupLayer().getContainedPlayables().isEmpty();
    }

    /** Escape closes what is open (with nothing open it would log out). */
    private static void closeWindow() throws Exception {
        // Checking first guarantees that the Escape below closes a window and never reaches the
        // logout behaviour.
        assertTrue(call(DealingJobsTest::windowOpen));
        key(Input.Keys.ESCAPE);
        assertTrue(waitFor(() -> !windowOpen(), 5));
    }

    /** The unread-messages count on the HUD's settings button. Render thread only. */
    private static int unread() throws Exception {
        // The helper reads the private settingsButton field of the HUD's gui by reflection.
        return ((CountButton) field(gui(), "settingsButton")).getCount();
    }

    private static void say(String line) throws Exception {
        // The first ENTER opens chat input; the characters are fed to the current input processor
        // on the render thread, and the second ENTER sends the line.
        key(Input.Keys.ENTER);
        run(() -> {
            for (char c : line.toCharArray()) {
                Gdx.input.getInputProcessor().keyTyped(c);
            }
        });
        key(Input.Keys.ENTER);
    }

    @Test
    @Order(1)
    void eachKindOfEntityHasItsContextMenu() throws Exception {
        // The Trader's menu must match exactly, while the other menus only need to contain the
        // listed actions.
        assertEquals(Arrays.asList(1, 2, 3), menu("Trader"));
        assertTrue(menu("Wolf").contains(2));
        assertTrue(menu(PEER).containsAll(Arrays.asList(6, 7)));
        assertTrue(menu("Keeper").contains(8));
    }

    @Test
    @Order(2)
    void finishingTheTradersTalkPutsTheHerbInTheBackpack() throws Exception {
        act("Trader", 1);
        // The talk popup names the player by login and offers the herb.
        assertTrue(waitFor(() -> popupShowsText(LOGIN) && itemsShown().contains(HERB), 5));
        // The herb is one icon under the text, not a view stretched over the window.
        assertEquals(UIHelper.getIconSize(), call(() -> shown(ItemView.class, v -> v.getItem().getId() == HERB)
                .get(0).getSpriteModel().getRequestedSize()));
        press("text_buttons", 0);
        assertTrue(waitFor(() -> popupShowsText("I will bring it"), 5));
        press("text_buttons", 0);
        assertTrue(waitFor(() -> chatShows("+1 Healing herb"), 5));
    }

    @Test
    @Order(3)
    void cancellingTheTalkGivesNothing() throws Exception {
        act("Trader", 1);
        // The second text button leaves the talk, and that must close everything.
        press("text_buttons", 1);
        assertTrue(waitFor(() -> !windowOpen(), 5));
        // Action 3 opens the trader's shop, whose row includes bread; the backpack's last page is
        // then checked for herbs.
        act("Trader", 3);
        assertTrue(waitFor(() -> itemsShown().contains(BREAD), 5));
        lastPage();
        assertTrue(waitFor(() -> itemsShown().contains(HERB), 5));
        // Keeping only herb ids must leave exactly one herb, the one from the finished talk, so
        // the cancelled talk added none.
        assertEquals(Arrays.asList(HERB), call(() -> {
            List<Integer> ids = itemsShown();
            ids.removeIf(id -> id != HERB);
            return ids;
        }));
        closeWindow();
    }

    @Test
    @Order(4)
    void theWolfsDescriptionShows() throws Exception {
        act("Wolf", 2);
        assertTrue(waitFor(() -> popupShowsText("grey wolf"), 5));
        closeWindow();
    }

    @Test
    @Order(5)
    void inspectingTheOtherPlayerShowsWhatHeWears() throws Exception {
        act(PEER, 6);
        assertTrue(waitFor(() -> popupShowsText(PEER) && itemsShown().contains(TUNIC), 5));
        closeWindow();
    }

    @Test
    @Order(6)
    void anAcceptedTradeSwapsItemsAndGold() throws Exception {
        // The peer buys bread so it has something to offer; the shop packet listing bread in its
        // backpack confirms the purchase.
        peer.send(new MMONetwork.PacketBuyItem(BREAD));
        assertNotNull(peer.await(MMONetwork.PacketEnterShopV3.class, p -> p.backpackItems.contains(BREAD), 5));
        act(PEER, 7);
        // opened holds the peer's backpack and gold before the trade; the final checks compare
        // against them.
        MMONetwork.PacketMultiTrade opened = peer.await(MMONetwork.PacketMultiTrade.class, p -> p.player.equals(LOGIN), 5);
        assertNotNull(opened);
        lastPage();
        assertTrue(waitFor(() -> itemsShown().contains(HERB), 5));
        // Clicking the herb and then the first text button puts it in the trade, and the peer must
        // then see it among playerItems.
        clickItem(HERB, 0);
        press("text_buttons", 0);
        assertNotNull(peer.await(MMONetwork.PacketMultiTrade.class, p -> p.playerItems.contains(HERB), 5));
        peer.send(new MMONetwork.PacketMultiTradeOffer(LOGIN, String.valueOf(BREAD), 5));
        assertTrue(waitFor(() -> itemsShown().contains(BREAD), 5));
        // The client accepts first and the peer accepts second; only after both does the trade
        // finish and the window close.
        press("ui_controlls", 2);
        peer.send(new PacketMultiTradeAccept(LOGIN, true));
        assertTrue(waitFor(() -> chatShows("done") && !windowOpen(), 5));
        // The peer's backpack lost the bread and the 5 gold it offered and gained the herb.
        List<Integer> expected = new ArrayList<>(opened.backpackItems);
        // The cast selects remove(Object), so the first bread is removed by value rather than the
        // element at index 152.
        expected.remove((Integer) BREAD);
        expected.add(HERB);
        // The herb is expected at the end of the peer's list, after the items it already had.
        MMONetwork.PacketRefreshBackpackItemsV2 peerBackpack = peer.await(MMONetwork.PacketRefreshBackpackItemsV2.class, p -> p.items.contains(HERB), 5);
        assertEquals(expected, peerBackpack.items);
        assertEquals(opened.backpackGold - 5, peerBackpack.gold);
    }

    @Test
    @Order(7)
    void aRefusedTradeClosesTheWindow() throws Exception {
        // Clearing the received packets keeps the match-anything await below from picking up a
        // trade packet from the previous test.
        peer.received.clear();
        act(PEER, 7);
        assertNotNull(peer.await(MMONetwork.PacketMultiTrade.class, p -> true, 5));
        assertTrue(waitFor(DealingJobsTest::windowOpen, 5));
        peer.send(new PacketMultiTradeAccept(LOGIN, false));
        assertTrue(waitFor(() -> !windowOpen(), 5));
    }

    @Test
    @Order(8)
    void buyingAndSellingInTheShopChangeGoldAndBackpack() throws Exception {
        act("Trader", 3);
        // The shop's row, then the backpack's last page, which ends with the bread from the trade.
        assertTrue(waitFor(() -> itemsShown().contains(LANTERN), 5));
        lastPage();
        // lastIndexOf > 0 holds once a bread shows after the first shown item, that is, on the
        // backpack page and not only in the shop row.
        assertTrue(waitFor(() -> itemsShown().lastIndexOf(BREAD) > 0, 5));
        List<Integer> start = call(DealingJobsTest::itemsShown);
        // A purchase is expected to leave the shown list as before with one bread appended, since
        // new items go to the last page.
        List<Integer> bought = new ArrayList<>(start);
        bought.add(BREAD);
        List<ItemView> before = call(() -> shown(ItemView.class, v -> true));
        // Index 0 is the shop row's bread, which comes first in walk order, so this is a purchase.
        clickItem(BREAD, 0);
        press("text_buttons", 0);
        // The stand-in's answer opens the shop anew.
        reopenedAtLastPage(before);
        assertShown(bought);
        // Selling updates the window at once; the stand-in's answer then opens it anew.
        List<ItemView> beforeSale = call(() -> shown(ItemView.class, v -> true));
        // After the purchase, the bread views are the shop's, the traded one and the bought one,
        // so index 2 is a backpack bread and this is a sale.
        clickItem(BREAD, 2);
        press("text_buttons", 0);
        reopenedAtLastPage(beforeSale);
        assertShown(start);
    }

    @Test
    @Order(9)
    void aPurchaseBeyondTheGoldIsRefused() throws Exception {
        // 100 + 5 from the trade - 10 + 5 = 100 gold, less than the lantern's 150.
        List<Integer> before = call(DealingJobsTest::itemsShown);
        // Index 0 is the lantern in the shop row.
        clickItem(LANTERN, 0);
        press("text_buttons", 0);
        // The expected text comes from the game's own string table, so the test does not hard-code
        // the translation.
        assertTrue(waitFor(() -> chatShows(ClientWindow.game.getString("NOT_ENOUGH_MONEY")), 5));
        // The refused purchase must leave the shown items unchanged.
        assertShown(before);
        closeWindow();
    }

    @Test
    @Order(10)
    void choosingAPetSkinMorphsTheHeroForEveryone() throws Exception {
        // The unique id must survive the morph while the definition id changes to CAT; the peer
        // must receive a create-entity packet that carries both.
        int hero = call(() -> scenario().getHero().getUniqueId());
        act("Keeper", 8);
        // The skins in order: the hero's own look, the cat, the fox.
        assertTrue(waitFor(() -> shown(Button.class, texture("frames", 0)).size() == 3, 5));
        run(() -> shown(Button.class, texture("frames", 0)).get(1).click());
        // After a skin is picked, the ui_controlls button with frame 0 confirms the choice.
        press("ui_controlls", 0);
        // The null check covers the moment while the hero is being replaced by the morphed one.
        assertTrue(waitFor(() -> scenario().getHero() != null && scenario().getHero().getId() == CAT, 5));
        assertEquals(hero, (int) call(() -> scenario().getHero().getUniqueId()));
        assertNotNull(peer.await(MMONetwork.PacketCreateEntityV3.class, p -> p.uniqueId == hero && p.entityId == CAT, 5));
    }

    @Test
    @Order(11)
    void chatCommandsReachTheirTargets() throws Exception {
        // The /translate line shows only in the client's own chat, while /msg must reach the peer
        // with the client's login as id.
        say("/translate " + PEER + " hallo");
        assertTrue(waitFor(() -> chatShows(PEER + ": [t] hallo"), 5));
        say("/msg " + PEER + " psst");
        assertNotNull(peer.await(MMONetwork.PacketChatMsg.class, p -> LOGIN.equals(p.id) && "psst".equals(p.msg), 5));
        say("/report " + PEER + " spam");
        assertTrue(waitFor(() -> chatShows("Your report"), 5));
        // The HUD counts the peer's line, until the peer is ignored.
        int unread = call(DealingJobsTest::unread);
        peer.send(new MMONetwork.PacketChatMsg("heard"));
        assertTrue(waitFor(() -> unread() == unread + 1, 5));
        say("/ignore " + PEER);
        assertTrue(waitFor(() -> chatShows("You no longer see"), 5));
        peer.send(new MMONetwork.PacketChatMsg("unseen"));
        // The peer receives its own ignored line back, which shows the server has relayed it.
        assertNotNull(peer.await(MMONetwork.PacketChatMsg.class, p -> "unseen".equals(p.msg), 5));
        // Waiting for a later line of the client's own makes the absence check follow the ignored
        // message.
        say("seen");
        assertTrue(waitFor(() -> chatShows(LOGIN + ": seen"), 5));
        assertFalse(call(() -> chatShows("unseen")));
        // Neither the ignored line nor the client's own lines change the unread count.
        assertEquals(unread + 1, (int) call(DealingJobsTest::unread));
    }
}
