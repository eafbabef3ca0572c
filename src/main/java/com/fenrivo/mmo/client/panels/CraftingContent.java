/*
 * Builds a crafting panel. The panel lists recipes in pages of four, and shows the ingredients and
 * the result of the selected recipe. The constructor, and each click on a category, asks the
 * server for the recipe list of a category. A PacketCraftList reply is stored, and the panel
 * refreshes only while it is visible. show builds the three frames, the category buttons and the
 * recipe grid, and it selects a recipe. That selection runs through itemClicked into
 * openCraftItem, which fills frameIn and frameOut. The category, the list page and the last
 * selected recipe are static, so they carry over to the next time the panel opens.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemsContainer;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.CraftedItem;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Listens for PacketCraftList only between show, which registers it, and hide, which unregisters
 * it.
 */
public class CraftingContent extends PageTabContent implements ItemsContainer, PacketListener {

    private final EntityViewListener entityViewListener;
    /**
     * Builds a fresh Item from an id for every recipe, ingredient and result view.
     */
    private final ClientItemManager itemManager;
    private final ArrayList<ItemView> items = new ArrayList<>();
    /**
     * Maps each recipe view on the current page to its recipe, so a click can find what to open.
     * It is cleared and rebuilt together with items on every show.
     */
    private final HashMap<ItemView, CraftedItem> itemToCrafted = new HashMap<>();
    /**
     * The category index is shared by all instances, so a newly constructed panel requests the
     * category that was last chosen.
     */
    private static int category = 0;
    /**
     * Holds the latest list from the server. It stays null until the first PacketCraftList
     * arrives.
     */
    private ArrayList<CraftedItem> craftedItems;
    /**
     * These are created in show, so openCraftItem must not run before show.
     */
    private Icon frameOut, frameIn;
    /**
     * The ingredient page of the open recipe, three ingredients per page. It resets to 0 on every
     * recipe selection and on every category change.
     */
    private int ingredientsPage = 0;
    /**
     * Holds the list page when the panel was last hidden. show restores it and then clamps it to
     * the current list.
     */
    private static int lastPage = 0;
    /**
     * Holds the id of the most recently selected recipe, or -1 before any selection. show uses it
     * to reselect that recipe if it is on the shown page.
     */
    private static int lastCraftedItem = -1;
    /**
     * Each occurrence of an id in this list counts as one held unit when openCraftItem checks
     * ingredients.
     */
    private ArrayList<Integer> backpackItems;

    public CraftingContent(GameContext ctx, EntityViewListener entityViewListener, ClientItemManager itemManager) {
        super(ctx, new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 5) : new TextureInfo(CommonPack.UI_CONTROLLS, 4)), new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 7) : new TextureInfo(CommonPack.UI_CONTROLLS, 5)));
        this.entityViewListener = entityViewListener;
        this.itemManager = itemManager;
        // The request is sent at construction time with the negated category. The reply is handled
        // only after show has registered the listener.
        entityViewListener.sendPacket(new MMONetwork.PacketOpenCraftV2(-category));
    }

    @Override
    public void hide() {
        super.hide();
        // Unregistering stops later list packets from reaching a hidden panel.
        entityViewListener.unregisterPacketListener(this);
        // The page is saved in the static field so the next show opens on the same page.
        lastPage = page;
    }

    @Override
    public void onReceivePacket(Object object) {
        if (object instanceof MMONetwork.PacketCraftList) {
            MMONetwork.PacketCraftList packet = (MMONetwork.PacketCraftList) object;
            craftedItems = packet.craftedItems;
            backpackItems = packet.backpackItems;
            // A stored list that arrives while the panel is hidden is used on the next show.
            if (isVisible()) {
                refresh();
            }
        }
    }

    @Override
    public void show(int slotSize, int margin) {
        // The saved page is restored first, so that the clamp below can pull it back when the new
        // list is shorter.
        page = lastPage;
        entityViewListener.registerPacketListener(MMONetwork.PacketCraftList.class, this);
        this.slotSize = slotSize;
        this.margin = margin;
        V2d screenSize = getScreenSize();
        // Omega uses the same large frame for all three frames. Otherwise the list frame takes its
        // narrow texture from the orientation.
        Icon frameList = new Icon(ctx, GS.isOmega() ? new TextureInfo(OmegaPack.BIG_FRAME_H, 0) : new TextureInfo(isVertical() ? CommonPack.FRAME_NARROW_A : CommonPack.FRAME_NARROW_B));
        add(frameList);
        frameOut = new Icon(ctx, GS.isOmega() ? new TextureInfo(OmegaPack.BIG_FRAME_H, 0) : new TextureInfo(CommonPack.FRAME_NARROW_A));
        add(frameOut);
        frameIn = new Icon(ctx, GS.isOmega() ? new TextureInfo(OmegaPack.BIG_FRAME_H, 0) : new TextureInfo(CommonPack.FRAME_NARROW_A));
        add(frameIn);
        frameOut.getSpriteModel().setRequestedSize(new V2d(slotSize * 5, slotSize * 2));
        frameIn.getSpriteModel().setRequestedSize(new V2d(slotSize * 5, slotSize * 2));
        // In the vertical layout the list, output and input frames are stacked upward from the
        // bottom edge. In the horizontal layout the list is on the left and the output and input
        // frames are stacked on the right.
        if (isVertical()) {
            frameList.getSpriteModel().setRequestedSize(new V2d(slotSize * 5, slotSize * 2));
            frameList.setPosition(new V2d(screenSize.getX() / 2, screenSize.getY() - margin - slotSize * 1.2));
            frameOut.setPosition(new V2d(screenSize.getX() / 2, screenSize.getY() - margin - slotSize * 3.35));
            frameIn.setPosition(new V2d(screenSize.getX() / 2, screenSize.getY() - margin - slotSize * 5.5));
        } else {
            frameList.getSpriteModel().setRequestedSize(new V2d(slotSize * 2.5, slotSize * 4.12));
            frameList.setPosition(new V2d(screenSize.getX() / 2.f - slotSize * 2.6, screenSize.getY() - margin - slotSize * 2.15));
            frameOut.setPosition(new V2d(screenSize.getX() / 2.f + slotSize * 1.4, screenSize.getY() - margin - slotSize * 1.1));
            frameIn.setPosition(new V2d(screenSize.getX() / 2.f + slotSize * 1.4, screenSize.getY() - margin - slotSize * 3.2));
        }
        int visibleCount = 4;
        // Vertical shows the four recipes in one row of four. Horizontal shows them in two rows of
        // two.
        int maxCol = isVertical() ? 4 : 2;
        if (craftedItems != null) {
            // 9 items give ceil(2.25) - 1 = 2, pages 0 to 2, and an empty list gives -1. It keeps
            // its old value while no list has arrived.
            lastPageIndex = (int) (Math.ceil((float) craftedItems.size() / visibleCount) - 1);
        }
        // The page is clamped to the new last page, and never below 0. For example, a saved page 3
        // with 9 recipes becomes page 2, and any page with an empty list becomes page 0.
        if (craftedItems != null && page > lastPageIndex) {
            page = Math.max(0, lastPageIndex);
        }
        super.show(slotSize, margin);
        for (int i = 0; i < ClientGS.settings.CRAFTING_CATEGORIES; i++) {
            // A texture position of 16 plus the index marks the current category. The click
            // handler reads that position back, so the texture doubles as the category state.
            final Button categoryButton = new Button(ctx, new TextureInfo(OmegaPack.CRAFT_CATEGORIES, category == i ? 16 + i : i));
            categoryButton.setSize(new V2d((int) (slotSize * 0.36)));
            if (isVertical()) {
                categoryButton.setPosition(new V2d(-slotSize * 2.2 + i * slotSize * 0.4, slotSize * 0.7));
            } else {
                // In the horizontal layout, buttons 0 to 5 form the upper row at 1.75 slots. Later
                // buttons restart from the left in a lower row at 1.32 slots, each 0.4 slots
                // apart.
                if (i < 6) {
                    categoryButton.setPosition(new V2d(-slotSize * 1 + i * slotSize * 0.4, slotSize * 1.75));
                } else {
                    categoryButton.setPosition(new V2d(-slotSize * 1 + (i - 6) * slotSize * 0.4, slotSize * 1.32));
                }
            }
            frameList.add(categoryButton);
            categoryButton.setOnClickListener(() -> {
                int c = categoryButton.getSpriteModel().getTextureInfo().getPosition();
                // Clicking the current category (position 16 or more) does nothing. Any other
                // category resets both pages and requests the new list, which is redrawn when the
                // PacketCraftList reply arrives.
                if (c < 16) {
                    page = 0;
                    ingredientsPage = 0;
                    category = c;
                    entityViewListener.sendPacket(new MMONetwork.PacketOpenCraftV2(-category));
                }
                return true;
            });
        }
        int col = 0, row = 0, c = 0;
        items.clear();
        itemToCrafted.clear();
        // The id is copied first because the itemClicked call on the first entry overwrites
        // lastCraftedItem. Without the copy, only the first recipe could ever match.
        int lastItem = lastCraftedItem;
        if (craftedItems != null) {
            // The loop starts at the first recipe of the page: page 2 starts at index 8. It stops
            // after four views or at the end of the list.
            for (int i = page * visibleCount; i < craftedItems.size(); i++) {
                final CraftedItem item = craftedItems.get(i);
                final ItemView itemView = new ItemView(ctx, itemManager.createItemById(item.id), false);
                itemToCrafted.put(itemView, item);
                items.add(itemView);
                // With a slot of 100, vertical columns sit at x -165, -55, 55 and 165. Horizontal
                // columns sit at -54 and 56, and rows step down by 105.
                int x = (int) ((isVertical() ? -1.65 : -0.54) * slotSize + col * slotSize * 1.1);
                int y = (int) (isVertical() ? slotSize * -0.15 : slotSize * 0.25 - slotSize * 1.05 * row);
                itemView.resize(new V2d(slotSize));
                itemView.setPosition(new V2d(x, y));
                itemView.setItemContainer(this);
                itemView.addBorder(new TextureInfo(CommonPack.ITEM_FRAME, 1));
                frameList.add(itemView);
                col++;
                c++;
                if (col == maxCol) {
                    col = 0;
                    row++;
                }
                // The first recipe on the page is always selected. If the remembered recipe is
                // also on this page, the later click selects it instead.
                if (i == page * visibleCount) {
                    itemClicked(itemView);
                }
                if (lastItem == item.id) {
                    itemClicked(itemView);
                }
                if (c == visibleCount) {
                    break;
                }
            }
        }
        // The paging buttons are placed around the list frame, with their offsets chosen by
        // orientation and pack.
        V2d framePos = frameList.getSpriteModel().getPosition().toV2d();
        if (isVertical()) {
            if (GS.isOmega()) {
                nextButton.setPosition(new V2d((int) (framePos.getX() + 2.3 * slotSize), framePos.getY() - slotSize * 0.8));
                prevButton.setPosition(new V2d((int) (framePos.getX() - 2.3 * slotSize), framePos.getY() - slotSize * 0.8));
            } else {
                nextButton.setPosition(new V2d((int) (framePos.getX() + 2.2 * slotSize), framePos.getY() - slotSize * 0.75));
                prevButton.setPosition(new V2d((int) (framePos.getX() - 2.2 * slotSize), framePos.getY() - slotSize * 0.75));
            }
        } else {
            if (GS.isOmega()) {
                nextButton.setPosition(new V2d((int) (framePos.getX() + 0.9 * slotSize), framePos.getY() - slotSize * 1.8));
                prevButton.setPosition(new V2d((int) (framePos.getX() - 0.9 * slotSize), framePos.getY() - slotSize * 1.8));
            } else {
                nextButton.setPosition(new V2d((int) (framePos.getX() + 0.85 * slotSize), framePos.getY() - slotSize * 1.6));
                prevButton.setPosition(new V2d((int) (framePos.getX() - 0.85 * slotSize), framePos.getY() - slotSize * 1.6));
            }
        }
        // The label shows the page as one-based against the page count. With an empty list it
        // reads page 1 of 0.
        PageLabel pageLabel = new PageLabel(ctx, (int) (slotSize * 0.25), page + 1, lastPageIndex + 1, new V2d(0, isVertical() ? -slotSize * (GS.isOmega() ? 0.85 : 0.82) : -slotSize * (GS.isOmega() ? 1.85 : 1.62)));
        frameList.add(pageLabel);
        prevButton.setSize(new V2d(slotSize / 2));
        nextButton.setSize(new V2d(slotSize / 2));
    }

    @Override
    public void itemClicked(ItemView item) {
        // All borders are removed before new ones are added, so each view ends with exactly one
        // border. The clicked view gets the default frame and the others get frame 1.
        for (ItemView view : items) {
            view.removeBorder();
        }
        item.addBorder(new TextureInfo(CommonPack.ITEM_FRAME));
        for (ItemView itemView : items) {
            if (itemView != item) {
                itemView.addBorder(new TextureInfo(CommonPack.ITEM_FRAME, 1));
            }
        }
        ingredientsPage = 0;
        lastCraftedItem = item.getItem().getId();
        // The view must come from the current items list. Any other view has no entry in
        // itemToCrafted, so openCraftItem would receive null.
        openCraftItem(itemToCrafted.get(item));
    }

    private void openCraftItem(CraftedItem craftedItem) {
        // Both frames are emptied first, because paging through the ingredients calls this method
        // again on the same frames.
        frameIn.getContainedPlayables().clear();
        frameOut.getContainedPlayables().clear();
        int c = 0;
        ArrayList<Integer> ingr = new ArrayList<>(craftedItem.elements.keySet());
        int visibleCount = 3;
        // The loop shows up to three ingredients, starting at three times the ingredient page. For
        // example, page 1 of seven ingredients shows indices 3 to 5.
        for (int i = ingredientsPage * visibleCount; i < ingr.size(); i++) {
            int itemId = ingr.get(i);
            int neededCount = craftedItem.elements.get(itemId);
            boolean reuse = false;
            // a negative count marks an ingredient that is not consumed
            if (neededCount < 0) {
                neededCount = -neededCount;
                reuse = true;
            }
            ItemView itemView = new ItemView(ctx, itemManager.createItemById(itemId), false);
            int x = (int) (-1.8 * slotSize + c * slotSize * 1.1);
            int y = 0;
            itemView.resize(new V2d(slotSize));
            itemView.setPosition(new V2d(x, y));
            // Clicking an ingredient opens its description window and also sends an INSPECT action
            // for that item id to the server.
            itemView.setItemContainer((clicked) -> {
                new ItemDescription(ctx, itemManager, clicked, true, true, true);
                entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.INSPECT.ordinal(), clicked.getItem().getId(), 0, 1));
            });
            int count = Collections.frequency(backpackItems, itemId);
            boolean enough = count >= neededCount;
            // Border 2 marks too few held units. When there are enough, border 3 marks a reused
            // ingredient and border 1 a consumed one.
            itemView.addBorder(new TextureInfo(CommonPack.ITEM_FRAME, enough ? (reuse ? 3 : 1) : 2));
            // The held count is shown against the needed count, which is positive even for reused
            // ingredients.
            itemView.addLabel(new PageLabel(ctx, (int) (slotSize * 0.25), count, neededCount, new V2d(0, -slotSize * 0.75)));
            frameIn.add(itemView);
            c++;
            if (c == visibleCount) {
                break;
            }
        }
        // The arrows are built only when there are more than three ingredients. Each arrow is
        // added only when a page exists in its direction.
        if (ingr.size() > visibleCount) {
            Button next = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 6) : new TextureInfo(CommonPack.UI_CONTROLLS, 23));
            Button prev = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 4) : new TextureInfo(CommonPack.UI_CONTROLLS, 24));
            next.setSize(new V2d(slotSize / 2));
            next.setPosition(new V2d((GS.isOmega() ? 1.1 : 1.16) * slotSize, -slotSize * (GS.isOmega() ? 0.4 : 0.33)));
            // The local variable shadows the static lastPage field. Seven ingredients give
            // ceil(7/3) - 1 = 2, so next appears on pages 0 and 1 and prev appears on pages 1 and
            // 2.
            int lastPage = (int) (Math.ceil((float) ingr.size() / visibleCount) - 1);
            if (ingredientsPage < lastPage) {
                frameIn.add(next);
            }
            prev.setSize(new V2d(slotSize / 2));
            prev.setPosition(new V2d((GS.isOmega() ? 1.1 : 1.16) * slotSize, slotSize * (GS.isOmega() ? 0.4 : 0.33)));
            if (ingredientsPage > 0) {
                frameIn.add(prev);
            }
            next.setOnClickListener(() -> {
                // The arrow changes the page and rebuilds both frames from the same recipe
                // captured in the closure.
                ingredientsPage++;
                openCraftItem(craftedItem);
                return true;
            });
            prev.setOnClickListener(() -> {
                ingredientsPage--;
                openCraftItem(craftedItem);
                return true;
            });
        }
        TextLabel inputLabel = new TextLabel(ctx, new TextInfo(ctx.getNotificationsManager().getString("input"), (int) (slotSize * 0.2), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.LEFT));
        inputLabel.getSpriteModel().setPosition(new V2d(-2.3 * slotSize, slotSize * 0.9));
        frameIn.add(inputLabel);
        TextLabel chanceLabel = new TextLabel(ctx, new TextInfo(ctx.getNotificationsManager().getString("chance"), (int) (slotSize * 0.2), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT));
        chanceLabel.getSpriteModel().setPosition(new V2d(1.3 * slotSize, slotSize));
        frameIn.add(chanceLabel);
        String chance;
        // The chance is divided by 10 for display. Values of 10 and below use 10.0, so 5 shows as
        // 0.5% and 10 shows as 1.0%.
        if (craftedItem.chance > 10) {
            chance = String.valueOf(craftedItem.chance / 10);
        } else {
            chance = String.valueOf(craftedItem.chance / 10.0);
        }
        TextLabel percentageLabel = new TextLabel(ctx, new TextInfo(chance + "%", (int) (slotSize * 0.25), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.LEFT));
        percentageLabel.getSpriteModel().setPosition(new V2d(1.3 * slotSize, slotSize * 0.8));
        frameIn.add(percentageLabel);
        Button craftButton = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.FRAMES, 2) : new TextureInfo(CommonPack.ACTION_BUTTONS, 2));
        craftButton.setSize(new V2d(slotSize));
        craftButton.setPosition(new V2d(1.8 * slotSize, -slotSize / 4));
        frameIn.add(craftButton);
        craftButton.setOnClickListener(() -> {
            // The index is looked up in craftedItems at click time. If a newer list has replaced
            // the field and holds no equal entry, indexOf gives -1.
            entityViewListener.sendPacket(new MMONetwork.PacketCraftItemV2(craftedItem.id, craftedItems.indexOf(craftedItem)));
            return true;
        });
        TextLabel outputLabel = new TextLabel(ctx, new TextInfo(ctx.getNotificationsManager().getString("output"), (int) (slotSize * 0.2), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.LEFT));
        outputLabel.getSpriteModel().setPosition(new V2d(-2.3 * slotSize, slotSize * 0.9));
        frameOut.add(outputLabel);
        ItemView itemView = new ItemView(ctx, itemManager.createItemById(craftedItem.id), false);
        itemView.resize(new V2d(slotSize));
        itemView.setPosition(new V2d((int) (-1.8 * slotSize), 0));
        itemView.addBorder(new TextureInfo(CommonPack.ITEM_FRAME, 1));
        frameOut.add(itemView);
        Item item = itemManager.createItemById(craftedItem.id);
        // The result name is wrapped at 30, and the line spacing is tightened so that wrapped
        // lines fit above the parameter labels.
        String name = ClientHelper.wrapText(30, item.getName());
        TextInfo ti = new TextInfo(name, (int) (slotSize * 0.25), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.LEFT);
        ti.setSpaceBetweenLines(-0.2f);
        TextLabel nameLabel = new TextLabel(ctx, ti);
        nameLabel.getSpriteModel().setPosition(new V2d(-1.2 * slotSize, slotSize * 0.8));
        frameOut.add(nameLabel);
        ArrayList<TextLabel> itemDescriptions = new ArrayList<>();
        int col = 0;
        int row = 0;
        // Eight empty labels are laid out in two columns of four rows. With a slot of 100, the x
        // positions are -120 and 60, and the y positions step 40, 10, -20, -50.
        for (int i = 0; i < 8; i++) {
            V2d pos = new V2d(-1.2 * slotSize + slotSize * 1.8 * col, slotSize * 0.4 - slotSize * 0.3 * row);
            TextInfo txi = new TextInfo("", (int) (slotSize * 0.2), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
            txi.setScaleX(0.9f);
            TextLabel label = new TextLabel(ctx, txi);
            itemDescriptions.add(label);
            label.getSpriteModel().setPosition(pos);
            row++;
            if (row == 4) {
                row = 0;
                col++;
            }
        }
        ArrayList<String> printedParameters = ItemDescription.printItemParameters(item, ctx.getNotificationsManager());
        // The empty labels and the printed parameter strings are passed to addDescription. Only
        // after that call are all eight labels added to frameOut.
        ItemDescription.addDescription(ctx, itemManager, itemDescriptions, printedParameters, item, true, true, true);
        for (TextLabel itemDescription : itemDescriptions) {
            frameOut.add(itemDescription);
        }
    }
}
