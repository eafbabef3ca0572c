/*
 * Tracks the player's backpack during shop trading from packets delivered through PacketListener.
 * onReceivePacket checks the packet type in turn. Backpack refresh packets replace the item ids,
 * prices and gold. Shop refresh packets are handed to refreshShop. Backpack-size packets update
 * the free-space count. Objects of any other type fall through every branch and are ignored.
 */
package com.fenrivo.mmo.screens;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;

import java.util.ArrayList;

@SuppressWarnings("Duplicates")
public class NewShopView implements PacketListener {

    private ArrayList<Integer> backpackItemIds;
    private ArrayList<Integer> backpackPrices;
    private long gold;
    private int backpackFreeSpace;
    private GameContext ctx;
    private ClientItemManager itemManager;

    public NewShopView(final MMOGame game, final GameScreen gameScreen, GameContext ctx, EntityViewListener net, final UIWindowListener uiWindowListener, ClientItemManager itemManager, long shopGold, ArrayList<Integer> backpackItemIds, ArrayList<Integer> shopItemIds, ArrayList<Integer> backpackPrices, ArrayList<Integer> shopPrices, int backpackFreeSpace) {
    }

    private void buySellItem(Item item, boolean buy, int count) {
    }

    /**
     * Stores the packet's own lists rather than copies, so the ids and prices stay matched by
     * index exactly as the server sent them.
     */
    private void refreshBackpack(ArrayList<Integer> items, ArrayList<Integer> prices, long gold) {
        this.backpackItemIds = items;
        backpackPrices = prices;
        this.gold = gold;
    }

    public void refreshShop(ArrayList<Integer> items, ArrayList<Integer> prices) {
    }

    @Override
    public void onReceivePacket(Object object) {
        if (object instanceof MMONetwork.PacketItemValid) {

        } else if (object instanceof MMONetwork.PacketRefreshBackpackItemsV3) {
            final MMONetwork.PacketRefreshBackpackItemsV3 packet = (MMONetwork.PacketRefreshBackpackItemsV3) object;
            // Logs both list sizes, which lets a mismatch between item and price counts be
            // spotted.
            L.d("refresh backpack items=" + packet.items.size() + " prices=" + packet.prices.size());
            refreshBackpack(packet.items, packet.prices, packet.gold);
        } else if (object instanceof MMONetwork.PacketRefreshShopItems) {
            final MMONetwork.PacketRefreshShopItems packet = (MMONetwork.PacketRefreshShopItems) object;
            refreshShop(packet.items, packet.prices);
        } else if (object instanceof MMONetwork.PacketBackpackSize) {
            MMONetwork.PacketBackpackSize packet = (MMONetwork.PacketBackpackSize) object;
            // Only the free-slot count from the packet is kept.
            backpackFreeSpace = packet.freeSpace;
        }
    }

}
