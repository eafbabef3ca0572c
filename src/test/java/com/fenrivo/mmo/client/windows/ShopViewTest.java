/*
 * Checks the shop window's gold and backpack-space rules by driving whole trades. Each trade
 * clicks an item view, replies to the server's check and presses the action button in the popup.
 * The test then compares an ordered log of buy and sell packets and shown notifications.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.RpgPack;
import com.fenrivo.mmo.client.TestGameContext;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ShopViewTest {

    /**
     * Sent buy and sell packets and shown notifications, in order.
     */
    private final ArrayList<Object> log = new ArrayList<>();
    /**
     * Set by openShop, which each test must call before trade.
     */
    private GameContext ctx;
    private final ClientItemManager itemManager = new ClientItemManager();

    @AfterEach
    void resetGameType() {
        GS.gameType = null;
    }

    @Test
    void buyingNeedsThePriceInGoldAndAFreeSlotExceptForEntities() {
        // Starts with 150 gold and one free slot. The first sword at 100 leaves 50 gold and no
        // slot. A second sword then lacks money, and the 10-gold apple lacks space. Id 1000000001,
        // which the test name treats as an entity, is bought without a slot.
        ShopView shop = openShop(150, 1, new ArrayList<>(), new ArrayList<>());
        trade(shop, 5, 100, 0);
        trade(shop, 5, 100, 0);
        trade(shop, 7, 10, 0);
        trade(shop, 1000000001, 10, 0);
        assertEquals("[buy 5, NOT_ENOUGH_MONEY, BACKPACK_IS_FULL, buy 1000000001]", log.toString());
    }

    @Test
    void sellingFreesTheSlotAndAddsThePriceToTheGold() {
        ShopView shop = openShop(0, 0, new ArrayList<>(Arrays.asList(6)), new ArrayList<>(Arrays.asList(30)));
        // Selling the shield from storage 1 frees a slot and raises gold from 0 to 30. That is
        // just enough for the apple, priced at 30 here.
        trade(shop, 6, 30, 1);
        trade(shop, 7, 30, 0);
        assertEquals("[sell 6, buy 7]", log.toString());
    }

    private ShopView openShop(long gold, int backpackSpace, ArrayList<Integer> backpackItems, ArrayList<Integer> backpackPrices) {
        GS.gameType = GAME.MMO;
        ctx = TestGameContext.create(log);
        itemManager.addItem("5\t1\tx\tsword");
        itemManager.addItem("6\t1\tx\tshield");
        itemManager.addItem("7\t1\tx\tapple");
        // The sender proxy adds each packet to this list. Overriding add turns buy and sell
        // packets into log lines in sending order and drops any other packet.
        ArrayList<Object> sent = new ArrayList<Object>() {
            @Override
            public boolean add(Object packet) {
                if (packet instanceof MMONetwork.PacketBuyItem) log.add("buy " + ((MMONetwork.PacketBuyItem) packet).itemId);
                if (packet instanceof MMONetwork.PacketSellItem) log.add("sell " + ((MMONetwork.PacketSellItem) packet).itemId);
                return true;
            }
        };
        return new ShopView(ctx, TestGameContext.sender(sent), TestGameContext.stub(UIWindowListener.class, log), itemManager, gold,
                backpackItems, new ArrayList<>(Arrays.asList(5, 7)), backpackPrices, new ArrayList<>(Arrays.asList(100, 10)), backpackSpace);
    }

    /**
     * Clicks the item, answers the server's check and presses the buy or sell button.
     */
    private void trade(ShopView shop, int itemId, int price, int storageId) {
        ItemView itemView = new ItemView(ctx, itemManager.createItemById(itemId), true);
        itemView.setPrice(price);
        shop.itemClicked(itemView, storageId);
        // Every flag of the validity reply is true, so in these tests the result comes from the
        // shop's gold and space checks.
        shop.onReceivePacket(new MMONetwork.PacketItemValid(itemId, new ArrayList<>(Arrays.asList(true, true, true))));
        findButton(ctx.getLayerManager().getPopupLayer()).click();
    }

    private static Button findButton(Playable parent) {
        // Each child is checked itself and then searched inside before the next sibling, so the
        // first match in depth-first order is returned.
        for (Playable p : parent.getContainedPlayables()) {
            if (p instanceof Button && p.getSpriteModel().getTextureInfo().getPack() == RpgPack.ACTION_BUTTONS) {
                return (Button) p;
            }
            Button inner = findButton(p);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
