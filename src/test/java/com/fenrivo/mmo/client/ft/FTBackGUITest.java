/*
 * Checks that the tab chosen in the back GUI window survives closing and reopening it. The tab
 * buttons are found on the window layer by their TAB_BUTTONS texture.
 */
package com.fenrivo.mmo.client.ft;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.SpecificPack;
import com.fenrivo.mmo.client.TestGameContext;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FTBackGUITest {

    @AfterEach
    void resetGameType() {
        GS.gameType = null;
    }

    @Test
    void aClickedTabStaysOpenWhenTheWindowIsShownAgain() {
        GS.gameType = GAME.MMO;
        List<Object> log = new ArrayList<>();
        GameContext ctx = TestGameContext.create(log);
        Unit hero = new Unit(ctx);
        // Only getHero is answered with the real unit. Every other call is forwarded to a fresh
        // default stub that logs into the same list.
        EntityViewListener entityViewListener = (EntityViewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EntityViewListener.class},
                (proxy, method, args) -> method.getName().equals("getHero") ? hero : method.invoke(TestGameContext.stub(EntityViewListener.class, log), args));
        FTBackGUI backGUI = new FTBackGUI(ctx, TestGameContext.stub(UIWindowListener.class, log), entityViewListener, new ClientItemManager(), null, "hero");
        // Tab 4 is hidden while there is no information text, so the quest log (5) is the fifth
        // button and crafting (6) the sixth.
        backGUI.setCurrentTabNum(2);
        backGUI.show();
        assertEquals(2, selectedTab(ctx));
        // Clicking tab 5 must select it and also become the tab used on the next show. The close
        // and show pair proves the choice was kept.
        tabButton(ctx, 5).click();
        assertEquals(5, selectedTab(ctx));
        backGUI.close();
        backGUI.show();
        assertEquals(5, selectedTab(ctx));
    }

    private static Button tabButton(GameContext ctx, int tab) {
        for (Playable p : ctx.getLayerManager().getWindowLayer().getContainedPlayables()) {
            // The tab number is read from the frame of the button's first child. The button's own
            // frame only marks selection.
            if (p instanceof Button && isTab(p) && p.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPosition() == tab) {
                return (Button) p;
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /**
     * The selected tab has frame 0 (first tab) or 1; the others frame 2.
     */
    private static int selectedTab(GameContext ctx) {
        for (Playable p : ctx.getLayerManager().getWindowLayer().getContainedPlayables()) {
            // Returns the number of the first tab whose own frame is not 2, or -1 when no tab is
            // selected.
            if (p instanceof Button && isTab(p) && p.getSpriteModel().getTextureInfo().getPosition() != 2) {
                return p.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPosition();
            }
        }
        return -1;
    }

    private static boolean isTab(Playable p) {
        return p.getSpriteModel().getTextureInfo().getPack() == SpecificPack.TAB_BUTTONS;
    }
}
