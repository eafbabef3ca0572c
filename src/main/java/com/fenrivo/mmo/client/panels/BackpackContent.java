/*
 * Shows the player's backpack as a paged five-column grid inside a tab, with a gold counter, page
 * arrows, a detail frame for the selected item and a set of action buttons. The item ids and gold
 * arrive in a PacketRefreshBackpackItemsV2 reply, which the constructor requests; show registers
 * for that packet and rebuilds every view from the stored list, and hide unregisters. Choosing an
 * item fills itemFrame and actionButtons, and the wear, use, drop and scavenge buttons send
 * packets that carry an absolute slot index built from the static page and the view's place in
 * items. Removing a view keeps items and backpackItems in step and calls refresh when the list was
 * longer than one page.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.Conversation;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemsContainer;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork.PacketItemAction;
import com.fenrivo.mmo.common.network.MMONetwork.PacketRefreshBackpackItemsV2;
import com.fenrivo.mmo.common.network.MMONetwork.PacketRequestInfo;
import com.fenrivo.mmo.common.network.MMONetwork.PacketScavengeItem;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class BackpackContent extends TabContent implements ItemsContainer, PacketListener {
    /**
     * Views of the current page only, in the same order as the matching slice of backpackItems;
     * getItemIdx depends on that order to turn a view back into a backpack slot.
     */
    private final ArrayList<ItemView> items = new ArrayList<>();
    private final ClientItemManager itemManager;
    private final EntityViewListener entityViewListener;
    /**
     * Buttons made for the currently selected item; hideActionButtons takes each one off the
     * window layer and empties the list, so a new selection never stacks buttons on old ones.
     */
    private final ArrayList<Button> actionButtons = new ArrayList<>();
    private final Gravepack gravepack;
    /**
     * Detail panel for the selected item; name and description labels are added to it, and
     * hideItemFrame empties it again before another item is shown.
     */
    private Icon itemFrame;
    private Icon buttonsFrame;
    /**
     * Item ids for the whole backpack across all pages, replaced as a whole by each refresh
     * packet; show creates views only for the current page's slice of it.
     */
    private ArrayList<Integer> backpackItems = new ArrayList<>();
    private long gold;
    /**
     * Static, so every instance shares it and it survives between shows: the tab reopens on the
     * last viewed page unless that page no longer exists.
     */
    private static int page;

    /**
     * Asks for the backpack contents at once; the listener for the reply is registered only in
     * show.
     */
    public BackpackContent(GameContext context, ClientItemManager itemManager,
                           EntityViewListener entityViewListener, Gravepack gravepack) {
        super(context);
        this.itemManager = itemManager;
        this.entityViewListener = entityViewListener;
        this.gravepack = gravepack;
        entityViewListener.sendPacket(new PacketRequestInfo(RequestType.GET_BACKPACK.ordinal()));
    }

    @Override
    public void hide() {
        super.hide();
        // After this the tab stops receiving backpack refreshes until the next show registers it
        // again.
        entityViewListener.unregisterPacketListener(this);
    }

    @Override
    public void show(int slotSize, int margin) {
        super.show(slotSize, margin);
        // Textures are scaled against a 64-pixel slot, so a slotSize of 96 gives a scale of 1.5.
        double scale = slotSize / 64.0;
        // Views from an earlier show are dropped from the list so that getItemIdx and
        // removeItemView only ever see the views built below.
        items.clear();
        entityViewListener.registerPacketListener(PacketRefreshBackpackItemsV2.class, this);

        // Ceil counts a partial last page as well. For example, a capacity of 60 with 25 per page
        // gives 3.
        int pagesCount = (int)Math.ceil((float)entityViewListener.getCapacity() /
                ClientGS.settings.BACKPACK_CAPACITY);

        // Happens when the capacity has shrunk since the page was chosen, for example page 2 with
        // only 2 pages; the view falls back to the first page.
        if (page >= pagesCount) {
            page = 0;
        }

        Icon backpackGrid = new Icon(ctx,
                new TextureInfo(OmegaPack.BACKPACK_GRID));
        backpackGrid.getSpriteModel().scale(scale);
        itemFrame = new Icon(ctx, new TextureInfo(OmegaPack.FRAME));
        itemFrame.getSpriteModel().scale(scale);

        buttonsFrame = new Icon(ctx, new TextureInfo(OmegaPack.FRAME));
        buttonsFrame.getSpriteModel().scale(scale);

        V2d screenSize = getScreenSize();
        // In vertical layout the grid is centred horizontally, with the item frame and the button
        // frame side by side below it. Otherwise the grid sits right of centre, with both frames
        // stacked in a column to its left.
        if (isVertical()) {
            backpackGrid.setPosition(new V2d(screenSize.getX() / 2,
                    (int) (screenSize.getY() - margin - slotSize * 3.9)));
            itemFrame.setPosition(new V2d((int)(screenSize.getX() / 2 - slotSize * 1.27),
                    (int)(screenSize.getY() - margin - slotSize * 0.94)));

            buttonsFrame.setPosition(new V2d((int)(screenSize.getX() / 2 + slotSize * 1.27),
                    (int)(screenSize.getY() - margin - slotSize * 0.94)));
        } else {
            backpackGrid.setPosition(new V2d(
                    (int) (screenSize.getX() / 2 + slotSize * 1.3),
                    (int) (screenSize.getY() - margin - slotSize * 2.1)));
            // The grid's position is read back from its sprite model, and both frames are placed
            // relative to it.
            V2d bpos = backpackGrid.getSpriteModel().getPosition().toV2d();
            itemFrame.setPosition(new V2d((int)(bpos.getX() - slotSize * 3.9),
                    (int)(bpos.getY() + slotSize * 1.18)));

            buttonsFrame.setPosition(new V2d((int)(bpos.getX() - slotSize * 3.9),
                    (int)(bpos.getY() - slotSize * 0.6)));
        }
        V2d bpos = backpackGrid.getSpriteModel().getPosition().toV2d();
        // Position of the first slot, 1.965 slots left of and 1.48 slots above the grid's
        // position; later rows are placed at lower y values.
        V2d firstPos =  new V2d((int) (bpos.getX() - 1.965 * slotSize),
                (int) (bpos.getY() + 1.48 * slotSize));


        add(itemFrame);
        add(buttonsFrame);
        add(backpackGrid);

        // i is an absolute backpack index, limited to the current page and to the ids actually
        // held. With 25 per page on page 1, i runs from 25 to at most 49, and i = 32 gives a local
        // index of 7, so column 2, row 1 of the five-wide grid.
        for (int i = page * ClientGS.settings.BACKPACK_CAPACITY; i < backpackItems.size() &&
                i < (page + 1) * ClientGS.settings.BACKPACK_CAPACITY; i++) {
            int x = (i - page * ClientGS.settings.BACKPACK_CAPACITY) % 5;
            int y = (i - page * ClientGS.settings.BACKPACK_CAPACITY) / 5;
            ItemView itemView = new ItemView(ctx, itemManager.createItemById(backpackItems.get(i)), false);
            itemView.resize(new V2d(slotSize));
            // Slots are spaced 0.985 of a slot apart, so neighbouring views overlap slightly.
            itemView.setPosition(
                    V2d.add(firstPos,
                            (int) (x * slotSize * 0.985),
                            (int) (-y * slotSize * 0.985)));
            add(itemView);
            itemView.setItemContainer(this);
            items.add(itemView);
        }

        // The gold label uses the gold value from the last refresh packet, or 0 before any packet
        // has arrived.
        GoldCounter goldLabel = new GoldCounter(ctx, gold,
                (int) (slotSize * 0.3), false, FontType.OMEGA_BOLD);
        if (isVertical()) {
            goldLabel.getSpriteModel().setPosition(
                    V2d.add(backpackGrid.getSpriteModel().getPosition(),
                            (int)(-2.3 * slotSize),
                            (int)(-2.3 * slotSize)
                    ));
        } else {
            goldLabel.getSpriteModel().setPosition(
                    V2d.add(backpackGrid.getSpriteModel().getPosition(),
                            (int)(-5.0 * slotSize),
                            (int)(-1.8 * slotSize)));
        }
        add(goldLabel);

        Button prevPage = new Button(ctx, new TextureInfo(CommonPack.ARROWS, 11));
        Button nextPage = new Button(ctx, new TextureInfo(CommonPack.ARROWS, 9));

        nextPage.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.4)));
        prevPage.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.4)));


        // In vertical layout the arrows sit at the grid's upper right; otherwise they sit on the
        // gold label's row, 2.3 slots to its right.
        if (isVertical()) {
            nextPage.setPosition(
                    V2d.add(backpackGrid.getSpriteModel().getPosition(),
                            (int)(2.3 * slotSize),
                            (int)(-2.3 * slotSize)
                    ));
        } else {
            nextPage.setPosition(
                    V2d.add(goldLabel.getSpriteModel().getPosition(),
                            (int)(2.3 * slotSize),
                            0)
            );
        }

        // The label shows the page 1-based, for example "2" of 3 when page is 1, and is placed
        // about half a slot left of the next arrow.
        PageLabel pageLabel = new PageLabel(ctx, (int) (slotSize * 0.3),
                page + 1, pagesCount,
                V2d.add(nextPage.getSpriteModel().getPosition(),
                        (int)(-slotSize * 0.48),
                        (int)(-slotSize * 0.0)));

        // The previous arrow is one full slot left of the next arrow, so the page label falls
        // between the two.
        prevPage.setPosition(V2d.add(nextPage.getSpriteModel().getPosition(),
                -slotSize, 0));

        add(prevPage);
        add(pageLabel);
        add(nextPage);

        // Paging by button stops at the first and last page rather than wrapping; refresh is still
        // called when the page did not change.
        prevPage.setOnClickListener(() -> {
            if (page > 0) {
                page--;
            }
            refresh();
            return true;
        });

        nextPage.setOnClickListener(() -> {
            if (page + 1< pagesCount) {
                page++;
            }
            refresh();
            return true;
        });

        // The first item on the page is selected by default, so the detail frame and buttons are
        // filled whenever the page has any item.
        if (items.size() > 0) {
            itemClicked(items.get(0));
        }
    }

    /**
     * Takes a view off the screen and out of both lists, then clears the selection UI. It is
     * called after a use or drop packet has been sent, so the packet's slot index must already
     * have been computed.
     */
    private void removeItemView(ItemView item) {
        final int itemId = item.getItem().getId();
        // The entry is removed by its position, taken before the view leaves items, so
        // backpackItems keeps the same order as the views. A view left over from before a refresh
        // is no longer in items and has no entry to remove.
        if (items.contains(item)) {
            backpackItems.remove(getItemIdx(item));
        }
        items.remove(item);
        ctx.getLayerManager().getWindowLayer().remove(item);
        hideActionButtons();
        hideItemFrame();
        // True when the list held more than one page before this removal; for example 30 ids with
        // 25 per page gives 29 + 1 > 25. A refresh then lets later items shift into the freed
        // slot. Below that, the remaining views keep their places and the emptied slot stays
        // blank.
        if (backpackItems.size() + 1 > ClientGS.settings.BACKPACK_CAPACITY) {
            refresh();
        }
    }

    /**
     * Builds the detail view for one item: borders are cleared from every view before the chosen
     * one is marked, and the old frame contents and buttons are removed before new ones are made.
     */
    @Override
    public void itemClicked(ItemView item) {
        for (ItemView view : items) {
            view.removeBorder();
        }
        item.addBorder(new TextureInfo(CommonPack.ITEM_FRAME));
        hideItemFrame();
        hideActionButtons();
        // Names are wrapped at 20 characters and drawn with tight line spacing at the top of the
        // frame.
        String wrapName = TextUtil.wrapText(item.getItem().getName(), 20);
        TextLabel nameLabel = new TextLabel(ctx, new TextInfo(wrapName,
                (int)(slotSize * 0.18),
                ClientGS.settings.DEFAULT_FONT_COLOR,
                ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.LEFT));
        nameLabel.getSpriteModel().setPosition(new V2d(-slotSize * 1.1,
                (int)(slotSize * 0.7)));
        nameLabel.getSpriteModel().getTextInfo().setSpaceBetweenLines(-0.2f);

        // Five empty labels are made, each 0.21 slots below the last; addDescription fills them
        // and returns how many it used, and only that many are attached to the frame.
        ArrayList<TextLabel> itemDescriptions = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            TextLabel label = new TextLabel(ctx,
                    new TextInfo("", (int) (slotSize * 0.17),
                            ClientGS.settings.DEFAULT_FONT_COLOR,
                            ClientGS.settings.DEFAULT_FONT));
            itemDescriptions.add(label);
            label.getSpriteModel().setPosition(
                    new V2d(-slotSize * 1.1, (int)(slotSize * 0.3 -i * slotSize * 0.21)));
        }

        ArrayList<String> printedParameters = ItemDescription.printItemParameters( item.getItem(),
                ctx.getNotificationsManager());
        int paramsCount = ItemDescription.addDescription(ctx, itemManager, itemDescriptions, printedParameters,
                item.getItem(), true, true, true);

        // When the item has no printable parameters, its free-text description is shown instead.
        // Text with wide characters wraps at 13 characters and other text at 26.
        if (paramsCount == 0) {
            if (item.getItem().hasParam(CommonItemParam.DESCRIPTION)) {
                boolean wideChar = ClientHelper.wideCharacters(
                        item.getItem().getParamValue(CommonItemParam.DESCRIPTION).toString());
                int wrapDescription = wideChar ? 13 : 26;
                String wrapDesc = TextUtil.wrapText(
                        item.getItem().getParamValue(CommonItemParam.DESCRIPTION).getText(),
                        wrapDescription);
                String[] lines = wrapDesc.split("\n");
                StringBuilder trimmedText = new StringBuilder();
                for (int i = 0; i < lines.length && i < 6 ; i++) {
                    if (i == 5 && lines.length > 6) {
                        trimmedText.append("[...]");
                    } else {
                        trimmedText.append(lines[i]).append("\n");
                    }
                }
                TextInfo ti = new TextInfo(
                        trimmedText.toString(),
                                (int)(slotSize * 0.17),
                                ClientGS.settings.DEFAULT_FONT_COLOR,
                                ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT);
                ti.setSpaceBetweenLines(-0.2f);
                TextLabel descLabel = new TextLabel(ctx, ti
                    );
                descLabel.getSpriteModel().setPosition(
                        new V2d((int)(-slotSize * 1.1),
                                (int)(slotSize * 0.3)));
                itemFrame.add(descLabel);
            }
        } else {
            for (int i = 0; i < paramsCount; i++) {
                itemFrame.add(itemDescriptions.get(i));
            }
        }

        // A separate view of the same item, which the look button hands to ItemDescription.
        ItemView itemView = new ItemView(ctx, item.getItem(), false);
        itemView.resize(new V2d(slotSize));
        itemView.setPosition(new V2d((int)(-slotSize * 0.8), -slotSize / 4));

        // Only items with a player slot whose level requirement is met get a wear button. An item
        // with SUBTYPE uses texture 8 instead of 0 and also gets a second button that wears it as
        // the second weapon.
        if (isPlayerItem(item.getItem())) {
            Button putOn = new Button(ctx,
                    new TextureInfo(OmegaPack.BUTTONS, item.getItem().hasParam(CommonItemParam.SUBTYPE) ? 8 : 0));
            putOn.setSize(new V2d((int)(slotSize * 0.5)));
            putOn.setPosition(
                    V2d.add(buttonsFrame.getSpriteModel().getPosition(),
                            (int)(-slotSize * 0.8),
                            (int)(slotSize * -0.35)));
            actionButtons.add(putOn);
            add(putOn);
            if (item.getItem().hasParam(CommonItemParam.SUBTYPE)) {
                Button putOn2 = new Button(ctx,
                        new TextureInfo(OmegaPack.BUTTONS, 9));
                putOn2.setSize(new V2d((int) (slotSize * 0.5)));
                putOn2.setPosition(
                        V2d.add(buttonsFrame.getSpriteModel().getPosition(),
                                (int) (-slotSize * 0.0),
                                (int) (slotSize * -0.35)));
                actionButtons.add(putOn2);
                add(putOn2);
                putOn2.setOnClickListener(() -> {
                    wearItem(item, true);
                    return true;
                });
            }
            putOn.setOnClickListener(() -> {
                wearItem(item, false);
                return true;
            });
        } else if (item.getItem().hasParam(CommonItemParam.CAN_USE)) {
            // The button texture is the CAN_USE value plus 10, so a CAN_USE of 1 picks texture 11.
            int iconId = item.getItem().getParam(CommonItemParam.CAN_USE) + 11 - 1;
            Button use = new Button(ctx, new TextureInfo(OmegaPack.BUTTONS, iconId));
            use.setSize(new V2d((int)(slotSize * 0.5)));
            use.setPosition(
                    V2d.add(buttonsFrame.getSpriteModel().getPosition(),
                            (int)(-slotSize * 0.8),
                            (int)(slotSize * -0.35)));
            actionButtons.add(use);
            add(use);
            use.setOnClickListener(() -> {
                int itemId = item.getItem().getId();
                // The slot index is computed while the packet is built, before removeItemView
                // takes the view out of items; afterwards indexOf would no longer find it.
                entityViewListener.sendPacket(
                        new PacketItemAction(
                                ItemAction.USE.ordinal(), itemId, getItemIdx(item), 1));
                removeItemView(item);
                return true;
            });
        }

        // Drop sends a TAKE action with a count of -1, records the id in the gravepack and removes
        // the view locally without waiting for a refresh.
        Button drop = new Button(ctx, new TextureInfo(OmegaPack.BUTTONS, 2));
        drop.setSize(new V2d((int)(slotSize * 0.5)));
        drop.setPosition(
                V2d.add(buttonsFrame.getSpriteModel().getPosition(),
                        (int)(-slotSize * 0.8),
                        (int)(slotSize * 0.35)));
        actionButtons.add(drop);
        add(drop);
        drop.setOnClickListener(() -> {
            int itemId = item.getItem().getId();
            entityViewListener.sendPacket(
                    new PacketItemAction(
                            ItemAction.TAKE.ordinal(), itemId, getItemIdx(item), -1));
            gravepack.addItem(itemId);
            removeItemView(item);
            return true;
        });

        Button look = new Button(ctx, new TextureInfo(OmegaPack.BUTTONS, 4));
        look.setSize(new V2d((int)(slotSize * 0.5)));
        look.setPosition(
                V2d.add(buttonsFrame.getSpriteModel().getPosition(),
                        0,
                        (int)(slotSize * 0.35)));
        actionButtons.add(look);
        add(look);

        // Opens the full description window. For usable items it adds a use button at position 1,
        // which sends the same USE packet as the small button, removes the view and closes the
        // window.
        look.setOnClickListener(() -> {
            ItemDescription itemDesc = new ItemDescription(ctx,
                    itemManager, itemView,
                    true,
                    true, true);
            if (item.getItem().hasParam(CommonItemParam.CAN_USE)) {
                Button useButton = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS),
                        new TextInfo(ctx.getNotificationsManager().getString("use"),
                                UIHelper.getIconSize().getX() / 3,
                                0xFF000000,
                                ClientGS.settings.DEFAULT_BOLD_FONT));
                itemDesc.addButton(useButton, 1);
                useButton.setOnClickListener(() -> {
                    int itemId = item.getItem().getId();
                    entityViewListener.sendPacket(
                            new PacketItemAction(
                                    ItemAction.USE.ordinal(), itemId,
                                    getItemIdx(item), 1));
                    removeItemView(item);
                    itemDesc.close();
                    return true;
                });
            }
            return true;
        });

        Button scavenge = new Button(ctx, new TextureInfo(OmegaPack.BUTTONS, 3));
        scavenge.setSize(new V2d((int)(slotSize * 0.5)));
        scavenge.setPosition(
                V2d.add(buttonsFrame.getSpriteModel().getPosition(),
                        (int)(slotSize * 0.8),
                        (int)(slotSize * 0.35)));
        actionButtons.add(scavenge);
        add(scavenge);

        // Scavenging waits for confirmation and sends only the item id, not a slot index. This
        // handler removes nothing locally, so the grid changes only when a refresh packet arrives.
        scavenge.setOnClickListener(() -> {
            new Conversation(ctx, "confirmation", accepted -> {
                if (accepted) {
                    entityViewListener.sendPacket(
                            new PacketScavengeItem(itemView.getItem().getId()));
                }
            });
            return true;
        });

        // The name label is added last, after any description labels have been attached to the
        // frame.
        itemFrame.add(nameLabel);
    }

    /**
     * Absolute slot = page × per-page count + position on the page; on page 1 with 25 per page,
     * the third view gives 27. A view that is not in items gives page × 25 - 1, so callers take
     * the index before removing the view.
     */
    private int getItemIdx(ItemView item) {
        return page * ClientGS.settings.BACKPACK_CAPACITY + items.indexOf(item);
    }

    /**
     * Clears the selection UI and sends WEAR, or WEAR2 for the second weapon, with the item's
     * slot. The view stays in the grid until a refresh arrives.
     */
    private void wearItem(ItemView item, boolean secondWeapon) {
        hideActionButtons();
        hideItemFrame();
        final int itemId = item.getItem().getId();
        if (item.getItem().hasParam(CommonItemParam.SUBTYPE)) {
            // Items with SUBTYPE also tell the listener about the weapon change, with slot 1 for
            // the second weapon and 0 otherwise.
            entityViewListener.onChangeWeapon(itemId, secondWeapon ? 1 : 0);
        }
        if (secondWeapon) {
            entityViewListener.sendPacket(
                    new PacketItemAction(
                            ItemAction.WEAR2.ordinal(), itemId,
                            getItemIdx(item), 1));
        } else {
            entityViewListener.sendPacket(
                    new PacketItemAction(
                            ItemAction.WEAR.ordinal(), itemId,
                            getItemIdx(item), 1));
        }
    }

    private void hideItemFrame() {
        // Clearing the frame's contained list removes the name and description labels attached by
        // itemClicked.
        itemFrame.getContainedPlayables().clear();
    }

    /**
     * True only for items with a player slot whose level requirement, if any, is at most the
     * player's level. A LEVEL of 10 for a level-9 player gives false, so no wear button is
     * offered.
     */
    private boolean isPlayerItem(Item item) {
        if (!item.hasParam(CommonItemParam.PLAYER_SLOT)) {
            return false;
        }
        return !item.hasParam(CommonItemParam.LEVEL) ||
                (item.getParam(CommonItemParam.LEVEL) <= entityViewListener.getLevel());
    }

    /**
     * Each button is removed from the window layer before the list is cleared; clearing the list
     * alone would leave the buttons on screen.
     */
    private void hideActionButtons() {
        for (Button actionButton : actionButtons) {
            ctx.getLayerManager().getWindowLayer().remove(actionButton);
        }
        actionButtons.clear();
    }

    @Override
    public void onReceivePacket(Object object) {
        if (object instanceof PacketRefreshBackpackItemsV2) {
            PacketRefreshBackpackItemsV2 packet =
                    (PacketRefreshBackpackItemsV2)object;
            // The list and gold are stored even while the tab is hidden, so the next show draws
            // the latest contents.
            this.backpackItems = packet.items;
            this.gold = packet.gold;
            // A refresh is run only while the tab is visible.
            if (isVisible()) {
                refresh();
            }
        }
    }

    @Override
    public void fling(V2d direction, V2d position) {
        L.d("direc=" + direction);
        // Only horizontal swipes longer than 80 units turn the page; a positive x goes back one
        // page and a negative x goes forward.
        if (Math.abs(direction.getX()) > 80) {
            int lastPage = (int)Math.ceil((float)entityViewListener.getCapacity()/
                    ClientGS.settings.BACKPACK_CAPACITY) - 1;
            if (lastPage > 0) {
                if (direction.getX() > 0) page--; else page++;
                // Unlike the arrow buttons, swiping wraps around. With a capacity of 60 and 25 per
                // page, lastPage is 2, so a forward swipe from page 2 goes to page 0 and a back
                // swipe from page 0 goes to page 2. With a single page nothing changes.
                if (page > lastPage) page = 0; else if (page < 0) page = lastPage;
                refresh();
            }
        }
    }


}
