/*
 * Client-side gravepack that, instead of changing items locally, sends TCP packets through the
 * listener's client to add an item to the backpack or clear the gravepack.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.items.ItemManager;
import com.fenrivo.mmo.common.network.MMONetwork;

public class ClientGravepack extends Gravepack {

    private final EntityViewListener entityViewListener;

    public ClientGravepack(GameContext ctx, ItemManager itemManager, Backpack backpack, EntityViewListener entityViewListener) {
        super(ctx, itemManager, backpack);
        this.entityViewListener = entityViewListener;
    }

    @Override
    protected void addItemToBackpack(int itemId) {
        // Sends only the item id; this override does not change the local backpack passed to the
        // constructor.
        entityViewListener.getClient().sendTCP(new MMONetwork.PacketAddToBackpack(itemId));
    }

    @Override
    protected void removeAll() {
        entityViewListener.getClient().sendTCP(new MMONetwork.PacketClearGravepack());
    }
}
