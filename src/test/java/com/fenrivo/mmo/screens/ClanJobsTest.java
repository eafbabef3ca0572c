package com.fenrivo.mmo.screens;

import static com.fenrivo.mmo.screens.ClientWindow.act;
import static com.fenrivo.mmo.screens.ClientWindow.call;
import static com.fenrivo.mmo.screens.ClientWindow.chatShows;
import static com.fenrivo.mmo.screens.ClientWindow.entities;
import static com.fenrivo.mmo.screens.ClientWindow.field;
import static com.fenrivo.mmo.screens.ClientWindow.run;
import static com.fenrivo.mmo.screens.ClientWindow.waitFor;
import static com.fenrivo.mmo.screens.PanelJobsTest.button;
import static com.fenrivo.mmo.screens.PanelJobsTest.click;
import static com.fenrivo.mmo.screens.PanelJobsTest.get;
import static com.fenrivo.mmo.screens.PanelJobsTest.tab;
import static com.fenrivo.mmo.screens.PanelJobsTest.type;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.ItemView;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.panels.TabContent;
import com.fenrivo.mmo.client.windows.BuildingStorage;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2f;
import com.fenrivo.mmo.stubs.StandInServers;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The clan tab in a real window against the stand-in; a second player joins as a Peer. */
@Order(7)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClanJobsTest {
    /**
     * The definition id that building() compares against EntityView.getId to find the storehouse.
     */
    private static final int STOREHOUSE = 61;
    /**
     * The nanosecond clock modulo a million gives account names that differ between runs. MEMBER
     * is the same name with "m" added.
     */
    private static final String LOGIN = "c" + System.nanoTime() % 1_000_000L;
    private static final String MEMBER = LOGIN + "m";
    private static StandInServers servers;
    /**
     * Opened by the order-2 test and reused by the order-5 test. It is closed at teardown only if
     * it was created.
     */
    private static Peer member;

    @BeforeAll
    static void startServersAndClient() throws Exception {
        // Two "login=password" lines: the leader who plays in the window, and the member used by
        // the Peer.
        servers = ClientWindow.startWithServers(LOGIN + "=pw1\n" + MEMBER + "=pw2\n");
        // Every test needs the hero in game, so a failed login fails the whole class.
        assertTrue(ClientWindow.logIn(LOGIN, "pw1"));
    }

    @AfterAll
    static void stopClientAndServers() throws Exception {
        if (member != null) {
            member.close();
        }
        assertTrue(ClientWindow.stopWithServers(servers));
    }

    /**
     * Reads the private clanInfo.members list, which is null until the server has sent clan data.
     */
    private static List<?> members(TabContent clan) throws Exception {
        return (List<?>) field(field(clan, "clanInfo"), "members");
    }

    /**
     * Tab 3 is the clan tab. Waiting for member data first means the tabButtons list is in place
     * before view picks a sub-tab by its position.
     */
    private static TabContent clanView(int view) throws Exception {
        TabContent clan = tab(3);
        assertTrue(waitFor(() -> members(clan) != null, 5));
        run(() -> {
            try {
                ((List<Button>) field(clan, "tabButtons")).get(view).click();
            } catch (Exception e) {
                // Checked reflection exceptions are wrapped so the Runnable can throw them, and
                // call hands them back to the test thread.
                throw new IllegalStateException(e);
            }
        });
        return clan;
    }

    @Test
    @Order(1)
    void aClanIsCreatedAfterATooLongShortNameIsAskedAgain() throws Exception {
        TabContent clan = tab(3);
        // The first text button starts creation. The short name "LONGER" is refused and asked for
        // again, then "ABC" and the full name "Alphabet" are accepted.
        click("text_buttons", 0);
        type("LONGER");
        type("ABC");
        type("Alphabet");
        // The clan exists once its member list holds only this login.
        assertTrue(waitFor(() -> members(clan) != null && members(clan).equals(List.of(LOGIN)), 5));
    }

    @Test
    @Order(2)
    void theLeaderPromotesAndRemovesAMemberButMayNotRankHimself() throws Exception {
        // The member logs in over the game port as a separate client with no window.
        member = new Peer("localhost", StandInServers.GAME_PORT, MEMBER, "pw2");
        assertNotNull(member.await(MMONetwork.PacketLogged.class, p -> true, 5));
        // Joins through a chat command. Waiting until two members are listed confirms that the
        // server handled it.
        member.send(new MMONetwork.PacketChatMsg("/join ABC"));
        assertNotNull(member.await(MMONetwork.PacketClanMembers.class, p -> p.members.size() == 2, 5));
        TabContent clan = clanView(0);
        assertTrue(waitFor(() -> members(clan).size() == 2 && button("ranks", 2) != null, 5));
        // The leader's own popup: remove only, no rank buttons.
        click("ranks", 0);
        // The leader's popup shows its remove button (context index 3), while rank button 1 must
        // stay absent.
        assertTrue(waitFor(() -> button("context_buttons", 3) != null, 5));
        assertNull(call(() -> button("ranks", 1)));
        // The popup is cleared so that the buttons found next belong to the member's popup.
        act(() -> ClientWindow.scenario().getLayerManager().getPopupLayer().clear());
        click("ranks", 2);
        assertTrue(waitFor(() -> button("ranks", 1) != null, 5));
        click("ranks", 1);
        // Pressing rank button 1 must set the member's rank to 1, giving the ranks list [0, 1].
        assertNotNull(member.await(MMONetwork.PacketClanMembers.class, p -> p.ranks.equals(List.of(0, 1)), 5));
        TabContent again = clanView(0);
        assertTrue(waitFor(() -> button("ranks", 1) != null, 5));
        click("ranks", 1);
        assertTrue(waitFor(() -> button("context_buttons", 3) != null, 5));
        // Remove, then confirm. The member is notified and the leader's list shrinks to one.
        click("context_buttons", 3);
        click("text_buttons", 0);
        assertNotNull(member.await(MMONetwork.PacketNotification.class, p -> p.notification.contains("left the clan"), 5));
        assertTrue(waitFor(() -> members(again).size() == 1, 5));
    }

    @Test
    @Order(3)
    void goldAndTheAnnouncementGoToTheClan() throws Exception {
        TabContent clan = clanView(1);
        assertTrue(waitFor(() -> button("context_buttons", 14) != null, 5));
        // Context button 14 asks for an amount, and the typed 40 must appear as clanGold.gold.
        click("context_buttons", 14);
        type("40");
        assertTrue(waitFor(() -> ((Number) field(field(clan, "clanGold"), "gold")).longValue() == 40, 5));
        // Button 23 sets the announcement. Button 10 sends a clan chat line, which shows with the
        // clan tag as "login: [ABC] hello clan".
        click("context_buttons", 23);
        type("Meet at noon");
        assertTrue(waitFor(() -> ((TextLabel) field(clan, "announcementLabel")).getText().contains("Meet at noon"), 5));
        click("context_buttons", 10);
        type("hello clan");
        assertTrue(waitFor(() -> chatShows(LOGIN + ": [ABC] hello clan"), 5));
    }

    @Test
    @Order(5)
    void anAllianceIsMadeInTheChatAndEndedFromTheAlliesView() throws Exception {
        // The member, removed in order 2, founds a second clan, DEF, for the leader to ally with.
        member.send(new MMONetwork.PacketClanCreate("DEF", "Defenders"));
        assertNotNull(member.await(MMONetwork.PacketClanMembers.class, p -> "DEF".equals(p.clanName), 5));
        TabContent allies = clanView(3);
        act(() -> ClientWindow.scenario().sendPacket(new MMONetwork.PacketChatMsg("/ally DEF")));
        // The alliance is requested through a chat command. It is in place once friends is exactly
        // ["DEF"], and the current value is printed if the wait fails.
        assertTrue(waitFor(() -> List.of("DEF").equals(field(allies, "friends")) && button("list_icons", 1) != null, 5),
                String.valueOf((Object) get(allies, "friends")));
        // List icon 1 ends the alliance and the first text button confirms, after which friends
        // must be empty.
        click("list_icons", 1);
        click("text_buttons", 0);
        assertTrue(waitFor(() -> ((List<?>) field(allies, "friends")).isEmpty(), 5));
    }

    /** The map entity of the definition id, or null. Render thread only. */
    private static com.fenrivo.mmo.client.EntityView building(int definitionId) throws Exception {
        // Matches the definition id, not the unique id, and returns the first entity of that kind.
        for (com.fenrivo.mmo.client.EntityView view : entities().values()) {
            if (view.getId() == definitionId) {
                return view;
            }
        }
        return null;
    }

    /** Taps the item in the open storage window, in the building or the backpack part, and its take or store button. */
    private static void move(boolean fromBuilding, int itemId) throws Exception {
        // The whole search is retried inside waitFor, because the window and its items arrive from
        // the server over time.
        assertTrue(waitFor(() -> {
            Object window = field(ClientWindow.scenario(), "openedWindow");
            if (!(window instanceof BuildingStorage)) {
                return false;
            }
            // Storage id 0 holds the building's items, while the backpack's storage id is read
            // from the window.
            int storageId = fromBuilding ? 0 : (int) field(window, "backpackStorageId");
            for (ItemView view : ((Map<Integer, List<ItemView>>) field(window, "storageItems")).getOrDefault(storageId, List.of())) {
                if (view.getItem().getId() == itemId) {
                    ((BuildingStorage) window).itemClicked(view, storageId);
                    // Selecting the item brings up the take or store button, and that click's
                    // boolean result becomes the waitFor condition.
                    return button("text_buttons", 0).click();
                }
            }
            // The item is not shown yet, so returning false lets waitFor poll again.
            return false;
        }, 5));
    }

    @Test
    @Order(6)
    void aBuildingIsPlacedUpgradedAndStoresItems() throws Exception {
        clanView(1);
        // Another 60 gold goes to the clan before the building sub-tab is opened.
        click("context_buttons", 14);
        type("60");
        TabContent clan = clanView(2);
        // The storehouse, the last of the stand-in's buildings.
        assertTrue(call(() -> ((List<Button>) field(clan, "icons")).get(((List<?>) field(clan, "icons")).size() - 1).click()));
        assertTrue(waitFor(() -> button("text_buttons", 0) != null, 5));
        click("text_buttons", 0);
        // The hero's own tile is taken: no OK button until the map is tapped beside it.
        assertTrue(waitFor(() -> field(ClientWindow.scenario(), "buildField") != null, 5));
        assertNull(get(ClientWindow.scenario(), "okButton"));
        run(() -> {
            // Screen pixels 150 right of and 150 below the window centre, with y counted from the
            // top as touch input expects.
            int x = Gdx.graphics.getWidth() / 2 + 150;
            int y = Gdx.graphics.getHeight() / 2 + 150;
            Gdx.input.getInputProcessor().touchDown(x, y, 0, Input.Buttons.LEFT);
            Gdx.input.getInputProcessor().touchUp(x, y, 0, Input.Buttons.LEFT);
        });
        assertTrue(waitFor(() -> field(ClientWindow.scenario(), "okButton") != null, 5));
        // A tap on the OK button where it stands on the map, through the screen's input as a player's tap goes.
        act(() -> {
            V2f ok = ((Button) field(ClientWindow.scenario(), "okButton")).getSpriteModel().getPosition();
            OrthographicCamera cam = (OrthographicCamera) field(ClientWindow.game.getScreen(), "cam");
            OrthographicCamera hudCam = (OrthographicCamera) field(ClientWindow.game.getScreen(), "hudCam");
            // World to screen: the offset from the camera's left edge is scaled from the world
            // viewport to the HUD viewport. For example, an OK button exactly at the camera
            // position gives half of hudCam's width.
            int x = (int) ((ok.getX() - cam.position.x + cam.viewportWidth / 2) * hudCam.viewportWidth / cam.viewportWidth);
            // Touch y counts from the top while camera y counts from the bottom, so the scaled
            // value is subtracted from the window height.
            int y = Gdx.graphics.getHeight() - (int) ((ok.getY() - cam.position.y + cam.viewportHeight / 2) * hudCam.viewportHeight / cam.viewportHeight);
            Gdx.input.getInputProcessor().touchDown(x, y, 0, Input.Buttons.LEFT);
            Gdx.input.getInputProcessor().touchUp(x, y, 0, Input.Buttons.LEFT);
        });
        // The placed storehouse shows up as a map entity once the server confirms the placement.
        assertTrue(waitFor(() -> building(STOREHOUSE) != null, 5));
        EntityView storehouse = call(() -> building(STOREHOUSE));
        act(() -> ClientWindow.scenario().getContextMenu(storehouse));
        assertTrue(waitFor(() -> PanelJobsTest.contextButton(storehouse.getUniqueId(), 2) != null, 5));
        // Context button 2 of the storehouse, once confirmed, must relabel it "Storehouse(2)".
        call(() -> PanelJobsTest.contextButton(storehouse.getUniqueId(), 2).click());
        assertTrue(waitFor(() -> button("text_buttons", 0) != null, 5));
        click("text_buttons", 0);
        assertTrue(waitFor(() -> PanelJobsTest.showsText(t -> t.equals("Storehouse(2)")), 5));
        act(() -> ClientWindow.scenario().getLayerManager().getPopupLayer().clear());
        // Storing the knife and taking it back.
        act(() -> ClientWindow.scenario().getContextMenu(storehouse));
        // Context button 11 opens the storage window that move() works in.
        assertTrue(waitFor(() -> PanelJobsTest.contextButton(storehouse.getUniqueId(), 11) != null, 5));
        call(() -> PanelJobsTest.contextButton(storehouse.getUniqueId(), 11).click());
        // The knife goes from the backpack into the building, then back again.
        move(false, PanelJobsTest.KNIFE);
        assertTrue(waitFor(() -> ((List<?>) field(field(ClientWindow.scenario(), "openedWindow"), "buildingItemsIds")).equals(List.of(PanelJobsTest.KNIFE)), 5));
        move(true, PanelJobsTest.KNIFE);
        assertTrue(waitFor(() -> ((List<?>) field(field(ClientWindow.scenario(), "openedWindow"), "buildingItemsIds")).isEmpty()
                && ((List<?>) field(field(ClientWindow.scenario(), "openedWindow"), "backpackItemsIds")).contains(PanelJobsTest.KNIFE), 5));
    }

    @Test
    @Order(7)
    void aNewPlayerBelowTheClanLevelIsRefusedByTheClient() throws Exception {
        // Escape closes the storage window and whatever else stands in front, one at a time, then leaves the game.
        for (int i = 0; i < 6 && !waitFor(() -> ClientWindow.game.getScreen() instanceof LoginScreen, 1); i++) {
            ClientWindow.key(Input.Keys.ESCAPE);
        }
        assertTrue(waitFor(() -> ClientWindow.game.getScreen() instanceof LoginScreen, 5));
        // One more Escape on the login screen must lead to the register button.
        ClientWindow.key(Input.Keys.ESCAPE);
        assertTrue(waitFor(() -> ClientWindow.button("register_button") != null, 5));
        ClientWindow.click(call(() -> ClientWindow.button("register_button")));
        ClientWindow.click(call(() -> ClientWindow.button("choose_class")));
        // The first hero in the settings. Its button is found by the drawable "hero_" plus that
        // name.
        String hero = ClientGS.settings.HEROES.keySet().iterator().next();
        ClientWindow.click(call(() -> ClientWindow.find(ImageButton.class, b -> b.getStyle().imageUp == ClientWindow.game.getSkin().getDrawable("hero_" + hero))));
        // Login, the password twice and the email fill the form's text fields in the order they
        // appear.
        ClientWindow.fillFields(LOGIN + "n", "pw3", "pw3", LOGIN + "n@example.com");
        // The first visible check box of the form is ticked before registering.
        run(() -> ClientWindow.find(CheckBox.class, c -> true).setChecked(true));
        ClientWindow.click(call(() -> ClientWindow.button("register_button")));
        assertTrue(waitFor(ClientWindow::inGame, 20));
        // The new hero starts at level 1, which is below what clan creation needs.
        assertTrue(waitFor(() -> (int) field(ClientWindow.scenario(), "playerLevel") == 1, 5));
        tab(3);
        click("text_buttons", 0);
        Thread.sleep(300);
        // After the same creation button and a short pause, the text input must not have opened.
        assertFalse((boolean) get(ClientWindow.game.getScreen(), "textInputVisible"));
    }
}
