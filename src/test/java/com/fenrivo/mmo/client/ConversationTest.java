/*
 * Checks how Conversation.extractItemsFromText turns item image tags in a line into item views. It
 * uses the Omega game type and an item manager that knows two items.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConversationTest {

    @AfterEach
    void resetGameType() {
        GS.gameType = null;
    }

    @Test
    void itemTagsFollowedByASpaceBecomeIconsWithTheirCount() {
        GS.gameType = GAME.OMEGA;
        GameContext ctx = TestGameContext.create(new ArrayList<>());
        Conversation.itemManager = new ClientItemManager();
        Conversation.itemManager.addItem("150\t1\tx\therb");
        Conversation.itemManager.addItem("151\t2\tx\tbread");
        // A second colon adds a count, so img:item_151:3 gives value 3. Each converted tag is cut
        // out of the text and the spaces around it stay, which is why the expected text has double
        // spaces.
        ItemViewsAndTxt parsed = Conversation.extractItemsFromText(ctx, "Take img:item_150 and img:item_151:3 now img:item_152", false);
        // A tag at the very end has no space after it and stays text.
        assertEquals("Take  and  now img:item_152", parsed.txt);
        assertEquals(2, parsed.itemViews.size());
        assertEquals(151, parsed.itemViews.get(1).getItem().getId());
        assertEquals(3, parsed.itemViews.get(1).getValue());
    }
}
