/*
 * Runs a shop window with two storage rows: the shop's items at storage id 0, and the player's
 * backpack in a row added below a gold counter. A click on an item records the item and its
 * storage id and sends PacketCheckItem. The PacketItemValid reply then opens an ItemDescription
 * with a buy button for storage 0 and a sell button otherwise. That button runs buySellItem, which
 * updates local gold and backpack space before sending a buy or sell packet. The window registers
 * for PacketItemValid when built and unregisters in close.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.Backpack;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.RpgPack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.SoundDefinitions;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;

import java.util.ArrayList;

public class ShopView extends GameWindow implements PacketListener {

    /**
     * Local count of free backpack slots, seeded from backpackSpace and changed by buys and sells
     * here.
     */
    private final Backpack backpack = new Backpack();
    /**
     * Storage id of the backpack row, returned by addSpace; any id other than 0 means sell.
     */
    private final int backpackRow;
    private EntityViewListener entityViewListener;
    private ArrayList<Integer> backpackItemIds;
    private long gold;
    private final GoldCounter goldCounter;
    private final ArrayList<Integer> shopPrices;
    private ArrayList<Integer> backpackPrices;
    /**
     * Set by itemClicked and read by the reply handler and the buy/sell button, so the button acts
     * on whichever item was clicked last.
     */
    private ItemView currentItemView;
    private int currentStorageId;

    public ShopView(GameContext ctx, EntityViewListener entityViewListener, UIWindowListener uiWindowListener,
                    ClientItemManager itemManager, long gold, ArrayList<Integer> backpackItemIds, ArrayList<Integer> shopItemIds,
                    ArrayList<Integer> backpackPrices, ArrayList<Integer> shopPrices, int backpackSpace) {
        super(ctx, uiWindowListener, itemManager);
        this.entityViewListener = entityViewListener;
        this.backpackPrices = backpackPrices;
        this.shopPrices = shopPrices;
        this.gold = gold;
        this.backpackItemIds = backpackItemIds;
        backpack.setFreeSpace(backpackSpace);
        // Registered before any item can be clicked, so the first PacketCheckItem reply is
        // delivered.
        entityViewListener.registerPacketListener(MMONetwork.PacketItemValid.class, this);
        addBackground();
        // The shop row goes in at storage id 0, which the reply handler treats as buy.
        setStorageItems(shopItemIds, shopPrices, 0, -1);
        //show player items in separate row
        goldCounter = new GoldCounter(ctx, gold, (int) (GS.isAlphaOrOmega() ? slotSize * 0.3 : slotSize * 0.85), false,
                GS.gameType == GAME.OMEGA ? FontType.OMEGA_BOLD : FontType.BLACK);
        backpackRow = addSpace(goldCounter, 0);
        setStorageItems(backpackItemIds, backpackPrices, backpackRow, backpack.getFreeSpace());
    }

    @Override
    public void itemClicked(ItemView itemView, int storageId) {
        currentItemView = itemView;
        currentStorageId = storageId;
        // Only the item id is sent; the result arrives later in onReceivePacket.
        entityViewListener.sendPacket(new MMONetwork.PacketCheckItem(itemView.getItem().getId()));
    }

    @Override
    public void close() {
        entityViewListener.unregisterPacketListener(this);
        super.close();
    }

    /**
     * A buy changes only gold and free space, while a sell also removes the item from both lists
     * and redraws the backpack.
     */
    private void buySellItem(ItemView itemView, boolean buy) {
        Item item = itemView.getItem();
        int price = itemView.getPrice();
        if (buy) {
            // A buy needs a positive price that the local gold covers. Gold is reduced here before
            // the server sees the request. Entity items skip the backpack space check.
            if (price > 0 && gold >= price) {
                // For example, with 100 gold and a price of 40, an entity item leaves 60 gold and
                // uses no slot.
                if (item.isEntity()) {
                    gold -= price;
                    ctx.getEffectsManager().playSound(SoundDefinitions.SELL.getName());
                    buyItem(item.getId());
                } else {
                    // A non-entity item takes one free slot; without one, nothing is charged or
                    // sent.
                    if (backpack.hasFreeSpace()) {
                        backpack.decreaseFreeSpace();
                        gold -= price;
                        ctx.getEffectsManager().playSound(SoundDefinitions.SELL.getName());
                        buyItem(item.getId());
                    } else {
                        ctx.getNotificationsManager().showNotification("BACKPACK_IS_FULL", 0);
                    }

                }
            } else {
                ctx.getNotificationsManager().showNotification("NOT_ENOUGH_MONEY", 0);
            }
        } else {
            // Selling frees a slot and adds the price without checking its value.
            backpack.increaseFreeSpace();
            gold += price;
            sellItem(item.getId());
            // Ids and prices are parallel lists, so the price is removed at the index of the id's
            // first match. The Integer cast makes remove match by value, not by position.
            int idx = backpackItemIds.indexOf(item.getId());
            if (idx != -1) {
                backpackItemIds.remove((Integer) item.getId());
                backpackPrices.remove(idx);
            }
            L.d("sell item");
            ctx.getEffectsManager().playSound(SoundDefinitions.SELL.getName());
            // Redraws the backpack row and the gold counter from the updated state.
            refreshBackpack(backpackItemIds, gold, backpackPrices);
        }
    }

    private void sellItem(int id) {
        entityViewListener.sendPacket(new MMONetwork.PacketSellItem(id));
    }

    private void buyItem(int id) {
        entityViewListener.sendPacket(new MMONetwork.PacketBuyItem(id));
    }

    /**
     * Replaces the held lists and gold, then redraws the backpack row with the current local free
     * space.
     */
    public void refreshBackpack(ArrayList<Integer> backpackItemIds, long gold, ArrayList<Integer> prices) {
        this.backpackItemIds = backpackItemIds;
        backpackPrices = prices;
        this.gold = gold;
        setStorageItems(backpackItemIds, backpackPrices, backpackRow, backpack.getFreeSpace());
        goldCounter.setNumber(gold);
    }

    public void refresh() {
        refreshBackpack(backpackItemIds, gold, backpackPrices);
    }

    /**
     * Redraws the shop row with the prices given at construction.
     */
    public void refreshShop(ArrayList<Integer> shopItemIds) {
        setStorageItems(shopItemIds, shopPrices, 0, 0);
    }

    @Override
    public void onReceivePacket(Object object) {
        MMONetwork.PacketItemValid packet = (MMONetwork.PacketItemValid) object;
        // Ignores replies when no item is selected or the reply has fewer than the three flags
        // read below.
        if (currentItemView == null || packet.valid.size() < 3) {
            return;
        }
        boolean weaponValid = packet.valid.get(0);
        boolean levelValid = packet.valid.get(1);
        boolean twoHandValid = packet.valid.get(2);
        final ItemDescription itemDescription = new ItemDescription(ctx, itemManager,
                currentItemView, weaponValid, levelValid, twoHandValid);
        // Storage 0 is the shop row, so it means buy.
        final boolean buy = currentStorageId == 0;
        final Button buySellButton;
        if (GS.isAlphaOrOmega()) {
            buySellButton = new TextButton(ctx, new TextureInfo(RpgPack.TEXT_BUTTONS, 0),
                    new TextInfo(ctx.getNotificationsManager().getString(buy ? "buy" : "sell"),
                            UIHelper.getIconSize().getX() / 3, -16777216, ClientHelper.getDefaultBoldFont()));
        } else {
            buySellButton = new Button(ctx, new TextureInfo(RpgPack.ACTION_BUTTONS, buy ? 0 : 1));
        }
        itemDescription.addButton(buySellButton, 1);
        // Muted because buySellItem plays the sell sound itself, and only when a trade goes ahead.
        buySellButton.setClickSound(null);
        buySellButton.setOnClickListener(new OnClickListener() {
            @Override
            public boolean onClick() {
                buySellItem(currentItemView, buy);
                itemDescription.close();
                return true;
            }
        });
        if (!GS.isAlphaOrOmega()) {
            if (buy) {
                buySellButton.setTextureInfo(new TextureInfo(RpgPack.ACTION_BUTTONS, 0));
            } else {
                buySellButton.setTextureInfo(new TextureInfo(RpgPack.ACTION_BUTTONS, 1));
            }
        }
    }
}
