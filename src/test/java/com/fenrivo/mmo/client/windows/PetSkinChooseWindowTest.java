/*
 * Checks that the pet skin window shows its skins a page at a time, 32 per page. A fling turns to
 * the next page, and clicking a skin asks the server about it.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.RpgPack;
import com.fenrivo.mmo.client.TestGameContext;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PetSkinChooseWindowTest {

    @AfterEach
    void resetGameType() {
        GS.gameType = null;
    }

    @Test
    void refreshShowsAPageOfSkinsAndAFlingTurnsToTheNextOne() {
        GS.gameType = GAME.MMO;
        ArrayList<Object> sent = new ArrayList<>();
        GameContext ctx = TestGameContext.create(sent);
        ArrayList<Integer> skinIds = new ArrayList<>();
        // 40 skins give a full first page of 32 and 8 on the second.
        for (int i = 1; i <= 40; i++) {
            skinIds.add(i);
        }
        // Scenario keeps the window as a Window and shows it through refresh().
        Window window = new PetSkinChooseWindow(ctx, TestGameContext.stub(UIWindowListener.class, sent), skinIds,
                TestGameContext.sender(sent));
        window.refresh();
        assertEquals(32, skinButtons(ctx).size());
        // A fling with negative x velocity, from the middle of the 1280 by 720 screen, should turn
        // to page two.
        window.fling(new V2d(-100, 0), new V2d(640, 360));
        assertEquals(8, skinButtons(ctx).size());
        skinButtons(ctx).get(0).click();
        // The first skin on page two has id 33, and the info request carries it negated as its
        // unique id.
        assertEquals(-33, ((MMONetwork.PacketGetInfoV2) sent.get(0)).uniqueId);
        window.close();
        // Closing is expected to remove every playable the window put on the window layer.
        assertEquals(0, ctx.getLayerManager().getWindowLayer().getContainedPlayables().size());
    }

    private static ArrayList<Button> skinButtons(GameContext ctx) {
        ArrayList<Button> buttons = new ArrayList<>();
        for (Playable p : ctx.getLayerManager().getWindowLayer().getContainedPlayables()) {
            if (p instanceof Button && p.getSpriteModel().getTextureInfo().getPack() == RpgPack.ITEM_FRAME) {
                buttons.add((Button) p);
            }
        }
        return buttons;
    }
}
