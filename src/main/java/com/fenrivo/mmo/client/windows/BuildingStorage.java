/*
 * Shows a clan building's item storage next to the player's backpack and moves items between the
 * two. The constructor and each PacketClanBuildingItems packet feed updateContent, which replaces
 * both id lists and redraws both grids. Clicking an item opens a description with a take or store
 * button, which calls storeItem directly or after a typed quantity. storeItem edits the local
 * lists and the free-slot counter first, then redraws and reports the signed move to the server in
 * one STORE packet. The packet listener registered in the constructor is removed again in close.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;

import java.util.ArrayList;
import java.util.Collections;

public class BuildingStorage extends GameWindow implements PacketListener{
    private int buildingMaxStorage;
    /**
     * Free backpack slots, tracked locally: set in the constructor, lowered when a non-entity item
     * is taken and raised when one is stored; updateContent does not change it.
     */
    private int backpackFreeSpace;
    /**
     * Storage id of the backpack grid as returned by addSpace; storage id 0 is the building grid.
     */
    private int backpackStorageId;
    /**
     * Item ids held in the building, one entry per unit, so a stack of three is three equal ids;
     * the lists passed in are stored as they are and edited in place.
     */
    private ArrayList<Integer> buildingItemsIds;
    private ArrayList<Integer> backpackItemsIds;

    private final EntityViewListener entityViewListener;

    public BuildingStorage(GameContext ctx, ClientItemManager itemManager, EntityViewListener entityViewListener,  UIWindowListener uiWindowListener, ArrayList<Integer> buildingItemsIds,
                           ArrayList<Integer> backpackItemsIds, int buildingMaxStorage, int backpackFreeSpace) {
        super(ctx, uiWindowListener, itemManager);
        this.entityViewListener = entityViewListener;
        this.backpackFreeSpace = backpackFreeSpace;
        addBackground();
        updateContent(buildingItemsIds, backpackItemsIds, buildingMaxStorage);
        // From here on each PacketClanBuildingItems snapshot rebuilds both grids through
        // updateContent.
        entityViewListener.registerPacketListener(MMONetwork.PacketClanBuildingItems.class, this);
    }

    @Override
    public void close() {
        entityViewListener.unregisterPacketListener(this);
        super.close();
    }

    @Override
    public void onReceivePacket(Object object) {
        if(object instanceof MMONetwork.PacketClanBuildingItems) {
            MMONetwork.PacketClanBuildingItems packet = (MMONetwork.PacketClanBuildingItems) object;
            updateContent(packet.items, packet.backpackItems, packet.buildingMaxStorage);
        }
    }

    private void updateContent(ArrayList<Integer> buildingItemsIds, ArrayList<Integer> backpackItemsIds, int buildingMaxStorage){
        this.buildingItemsIds = buildingItemsIds;
        this.backpackItemsIds = backpackItemsIds;
        this.buildingMaxStorage = buildingMaxStorage;
        // The building grid gets capacity minus used as empty cells, e.g. capacity 20 with 17 ids
        // shows 3 empty cells.
        setStorageItems(buildingItemsIds, null, 0, buildingMaxStorage - buildingItemsIds.size());
        // The id returned by addSpace is kept so storeItem and setStorageItems address the
        // backpack grid.
        backpackStorageId = addSpace(null, 0);
        setStorageItems(backpackItemsIds, null, backpackStorageId, backpackFreeSpace);
    }

    /**
     * Moves up to count units of the clicked item: storageId 0 means it is taken from the building
     * into the backpack, any other id means it is stored from the backpack into the building.
     * changed ends negative for takes and positive for stores, e.g. taking 3 with 2 free slots
     * moves 2, shows BACKPACK_IS_FULL on the third and sends changed = -2. An idx of -1, or a
     * count of zero or less, moves nothing and sends nothing.
     */
    private void storeItem(ItemView itemView, int count, int storageId){
        Item item = itemView.getItem();
        int changed = 0;
        int idx = getItemIdx(itemView, storageId);
        if(idx != -1) {
            for (int i = 0; i < count; i++) {
                if (storageId == 0) {
                    //store to backpack
                    if (backpackFreeSpace <= 0 && !item.isEntity()) {
                        ctx.getNotificationsManager().showNotification("BACKPACK_IS_FULL", 0);
                        break;
                    }
                    L.d("store item=" + item.getId());
                    if (!item.isEntity()) {
                        backpackFreeSpace--;
                        backpackItemsIds.add(item.getId());
                    }
                    // Only the first unit is removed at the clicked index; later units have no
                    // known index, so the first entry with the same id is removed instead.
                    if (i == 0) {
                        if (idx < buildingItemsIds.size()) {
                            buildingItemsIds.remove(idx);
                        } else {
                            ctx.getAnalytics().trackError("warning", "invalid storage1 idx " + idx + " " + buildingItemsIds.size());
                        }
                    } else {
                        // The Integer cast selects remove(Object), which deletes by value; without
                        // it remove(int) would treat the id as an index.
                        buildingItemsIds.remove((Integer) item.getId());
                    }
                    changed--;
                } else {
                    // Storing stops as soon as the building list reaches its capacity.
                    if (buildingItemsIds.size() >= buildingMaxStorage) {
                        ctx.getNotificationsManager().showNotification("STORAGE_IS_FULL", 0);
                        break;
                    }
                    if (!item.isEntity()) {
                        backpackFreeSpace++;
                    }
                    if (i == 0) {
                        if (idx < backpackItemsIds.size()) {
                            backpackItemsIds.remove(idx);
                        } else {
                            ctx.getAnalytics().trackError("warning", "invalid storage2 idx " + idx + " " + backpackItemsIds.size());
                        }
                    } else {
                        backpackItemsIds.remove((Integer) item.getId());
                    }
                    buildingItemsIds.add(item.getId());
                    changed++;
                }
            }
            // Redraw and notify only when something moved; the packet carries the clicked index
            // and the signed count.
            if (changed != 0) {
                setStorageItems(buildingItemsIds, null, 0, buildingMaxStorage - buildingItemsIds.size());
                setStorageItems(backpackItemsIds, null, backpackStorageId, backpackFreeSpace);
                entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.STORE.ordinal(), item.getId(), idx, changed));
            }
        }
    }

    @Override
    public void itemClicked(ItemView itemView, int storageId) {
        ItemDescription itemDescription = new ItemDescription(ctx, itemManager, itemView, true, true, true);
        entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.INSPECT.ordinal(), itemView.getItem().getId(), 0, 1));
        // get is true when the item was clicked in the building grid, so the button takes rather
        // than stores.
        boolean get = storageId == 0;
        // count is how many units with this id the source list holds; it chooses between a direct
        // move and a quantity prompt and caps the typed amount.
        final int count = Collections.frequency(get ? buildingItemsIds : backpackItemsIds, itemView.getItem().getId());
        final Button storeButton;
        // Omega builds show a localized take or store text button; other builds use action button
        // frame 7 to take and 6 to store.
        if(GS.isOmega()){
            storeButton = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS), new TextInfo(ctx.getNotificationsManager().getString(storageId == 0 ? "take": "store"), UIHelper.getIconSize().getX() / 3,  0xFF000000, ClientGS.settings.DEFAULT_BOLD_FONT));
        }else {
            storeButton = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, get ? 7 : 6));
        }
        itemDescription.addButton(storeButton, 1);
        storeButton.setOnClickListener(() -> {
            if(count == 1) {
                storeItem(itemView, 1, storageId);
                itemDescription.close();
            }else {
                String label = ctx.getNotificationsManager().getString("quantity") + ": ";
                // The prompt is prefilled with count; a larger typed value is clamped to count,
                // zero or negative values move nothing, and non-numeric text is caught and only
                // printed.
                ctx.getGameListener().showTextInput(TextInputType.NUMBER, (String val)->{
                    try {
                        int enteredCount = Integer.parseInt(val);
                        if(enteredCount > count) {
                            enteredCount = count;
                        }
                        storeItem(itemView, enteredCount, storageId);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }, label, count > 0 ? String.valueOf(count):"");
                // The description closes right after the prompt opens, so the move runs later from
                // the input callback.
                itemDescription.close();
            }
            return true;
        });
    }
}
