/*
 * A placeholder ItemView for an item with the unknown-item id, a shared empty parameter map and no
 * playables.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.items.ItemParam;
import com.fenrivo.mmo.common.items.ItemValue;

import java.util.HashMap;

public class EmptyItem extends ItemView {
    public static final HashMap<ItemParam, ItemValue> params = new HashMap<>();

    public EmptyItem(GameContext gameContext) {
        super(gameContext, new Item(Item.UNKNOWN_ITEM_ID, "0", "", params), true);
        // Drops playables added by the ItemView constructor.
        playables.clear();
    }

}
