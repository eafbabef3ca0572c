/*
 * Shows a crafting panel with a row of category buttons, a paged 5-by-4 grid of craftable items
 * and a detail area for one recipe: its ingredients, chance, craft button and output item. The
 * constructor and the category buttons ask the server for a category's recipe list.
 * onReceivePacket stores that list and the backpack item ids, and show rebuilds the grid from
 * them. Clicking a grid item goes through itemClicked to openCraftItem, which replaces the detail
 * widgets. Category, page and selected item id are static, so a reopened panel returns to the same
 * category, page and recipe.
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
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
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

public class MMORTSCraftingContent extends PageTabContent implements ItemsContainer, PacketListener {
    /**
     * Selected category index, kept across instances so it outlives the panel; it is sent negated
     * in PacketOpenCraftV2.
     */
    private static int category = 0;

    private final EntityViewListener entityViewListener;
    private final ClientItemManager itemManager;
    private final ArrayList<ItemView> items = new ArrayList<>();
    /**
     * Maps each grid view back to its recipe so a click can be turned into a CraftedItem; it is
     * cleared and refilled with items on every show.
     */
    private final HashMap<ItemView, CraftedItem> itemToCrafted = new HashMap<>();
    /**
     * Null until the first PacketCraftList arrives; each packet replaces it wholesale.
     */
    private ArrayList<CraftedItem> craftedItems;
    /**
     * Holds every widget openCraftItem adds to the frame, not only the ingredient slots, so the
     * whole detail area can be removed before the next recipe is drawn.
     */
    private final ArrayList<Playable> ingredients = new ArrayList<>();
    /**
     * Page saved by hide and restored by the next show if it is still in range.
     */
    private static int lastPage = 0;
    /**
     * Item id of the last selected recipe, -1 before any selection; show selects the grid item
     * with this id again.
     */
    private static int lastCraftedItem = -1;
    /**
     * Item ids held in the backpack, counted per id with Collections.frequency to show how many of
     * an ingredient the player has.
     */
    private ArrayList<Integer> backpackItems;

    public MMORTSCraftingContent(GameContext ctx, EntityViewListener entityViewListener, ClientItemManager itemManager) {
        // Omega builds use arrow textures for the next and previous buttons; other builds use UI
        // control textures.
        super(ctx,
                new Button(ctx, GS.isOmega() ?
                        new TextureInfo(CommonPack.ARROWS, 5) :
                        new TextureInfo(CommonPack.UI_CONTROLLS, 4)),
                new Button(ctx, GS.isOmega() ?
                        new TextureInfo(CommonPack.ARROWS, 7) :
                        new TextureInfo(CommonPack.UI_CONTROLLS, 5))
        );
        this.entityViewListener = entityViewListener;
        this.itemManager = itemManager;
        // Asks for the remembered category's list at once; the reply reaches onReceivePacket
        // through the listener that show registers.
        entityViewListener.sendPacket(new MMONetwork.PacketOpenCraftV2(-category));
    }

    @Override
    public void hide() {
        super.hide();
        // Stops packets from reaching this panel while it is hidden and saves the page for the
        // next show.
        entityViewListener.unregisterPacketListener(this);
        lastPage = page;
    }

    @Override
    public void onReceivePacket(Object object) {
        if (object instanceof MMONetwork.PacketCraftList) {
            MMONetwork.PacketCraftList packet = (MMONetwork.PacketCraftList) object;
            craftedItems = packet.craftedItems;
            backpackItems = packet.backpackItems;
            // A hidden panel only keeps the data; it is drawn on its next show.
            if (isVisible()) {
                refresh();
            }
        }
    }

    @Override
    public void show(int slotSize, int margin) {
        // Page starts at 0 and takes lastPage only when that is still in range. With 45 items
        // (last index 2), a saved page 3 leaves page 0. With no list yet, the saved page is taken
        // unchecked.
        page = 0;

        entityViewListener.registerPacketListener(MMONetwork.PacketCraftList.class, this);

        this.slotSize = slotSize;
        this.margin = margin;
        addFrame();
        int amountItems = 20;

        if (craftedItems != null) {
            // 45 items give ceil(2.25) - 1 = 2, so pages 0..2. An empty list gives -1, which hides
            // both page buttons and disables fling.
            lastPageIndex = (int) (Math.ceil(((float) craftedItems.size()) / amountItems) - 1);
        }

        if (craftedItems == null || lastPage <= lastPageIndex) {
            page = lastPage;
        }

        // super.show places the page buttons and shows or hides them from page and lastPageIndex,
        // so both must be set before this call.
        super.show(slotSize, margin);

        V2d framePos = frame.getSpriteModel().getPosition().toV2d();

        for (int i = 0; i < ClientGS.settings.CRAFTING_CATEGORIES; i++) {
            // Texture position i + 16 marks the selected category. The click handler reads that
            // position back, so clicking the already selected button (position 16 or more) sends
            // nothing.
            Button categoryButton = new Button(ctx, new TextureInfo(OmegaPack.CRAFT_CATEGORIES, category == i ? i + 16 : i));
            if (isVertical()) {
                categoryButton.setSize(new V2d((int) (slotSize * 0.6)));
                categoryButton.setPosition(new V2d(-slotSize * 2.6 + i * slotSize * 0.7, 5.55 * slotSize));
            } else {
                categoryButton.setSize(new V2d((int) (slotSize * 0.5)));
                categoryButton.setPosition(new V2d(-slotSize * 6.32 + i * slotSize * 0.7, 2.18 * slotSize));
            }
            frame.add(categoryButton);
            categoryButton.setOnClickListener(() -> {
                int categoryIndex = categoryButton.getSpriteModel().getTextureInfo().getPosition();
                if (categoryIndex < 16) {
                    // Goes back to the first page and asks for the new category's list; the grid
                    // is redrawn when the reply arrives while the panel is visible.
                    page = 0;
                    category = categoryIndex;
                    entityViewListener.sendPacket(new MMONetwork.PacketOpenCraftV2(-category));
                }
                return true;
            });
        }

        items.clear();
        itemToCrafted.clear();
        // Copied before the loop because itemClicked overwrites lastCraftedItem; selecting the
        // page's first item would otherwise lose the remembered recipe.
        int lastItem = MMORTSCraftingContent.lastCraftedItem;

        // count is the craftedItems index for the current slot, so page 1 covers indexes 20 to 39.
        int count = page * amountItems;
        int addedItems = 0;
        // Rows run from y = 3 down to 0 with five columns each, 20 slots in all. Slots past the
        // end of the list get an empty frame icon so the grid keeps its shape.
        for (int y = 3; y >= 0; y--) {
            for (int x = 0; x < 5; x++) {
                V2d position = isVertical() ?
                        new V2d(-slotSize * 2 + slotSize * x, 0.8 * slotSize + slotSize * y) :
                        new V2d(-slotSize * 6.05 + slotSize * x, -1.85 * slotSize + slotSize * y);
                V2d size = new V2d((int) (slotSize * 0.95));
                if (craftedItems != null && count < craftedItems.size() && addedItems < amountItems) {
                    CraftedItem item = craftedItems.get(count);
                    ItemView itemView = new ItemView(ctx, itemManager.createItemById(item.id), new TextureInfo(CommonPack.ITEM_FRAME, 1));
                    itemToCrafted.put(itemView, item);
                    items.add(itemView);
                    itemView.resize(size);
                    itemView.setPosition(position);
                    itemView.setItemContainer(this);
                    frame.add(itemView);
                    // The page's first item is selected by default. A later match on the
                    // remembered id selects that item instead, because the last itemClicked call
                    // wins.
                    if (count == page * amountItems) {
                        itemClicked(itemView);
                    }
                    if (lastItem == item.id) {
                        itemClicked(itemView);
                    }
                    addedItems++;
                } else {
                    Icon slotIcon = new Icon(ctx, new TextureInfo(CommonPack.ITEM_FRAME, 1), position, true);
                    slotIcon.getSpriteModel().setRequestedSize(size);
                    frame.add(slotIcon);
                }
                count++;
            }
        }

        if (isVertical()) {
            // The next and previous buttons are placed relative to the frame's position, with
            // different offsets for the vertical and horizontal layouts.
            nextButton.setPosition(new V2d((int) (framePos.getX() + 2.2 * slotSize), framePos.getY() - slotSize * 0.75));
            prevButton.setPosition(new V2d((int) (framePos.getX() - 2.2 * slotSize), framePos.getY() - slotSize * 0.75));
        } else {
            nextButton.setPosition(new V2d((int) (framePos.getX() + 0.85 * slotSize), framePos.getY() - slotSize * 1.6));
            prevButton.setPosition(new V2d((int) (framePos.getX() - 0.85 * slotSize), framePos.getY() - slotSize * 1.6));
        }
        prevButton.setSize(new V2d(slotSize / 2));
        nextButton.setSize(new V2d(slotSize / 2));
    }

    @Override
    public void itemClicked(ItemView item) {
        // Clears the highlight from every grid item before marking the clicked one with frame
        // texture 2.
        for (ItemView itemView : items) {
            itemView.getSpriteModel().setTextureInfo(new TextureInfo(CommonPack.ITEM_FRAME, 1));
        }
        item.getSpriteModel().setTextureInfo(new TextureInfo(CommonPack.ITEM_FRAME, 2));
        // Stored statically so the next show can select this recipe again.
        lastCraftedItem = item.getItem().getId();
        openCraftItem(itemToCrafted.get(item));
    }

    private void openCraftItem(CraftedItem craftedItem) {
        // Removes the previous recipe's detail widgets before drawing this one.
        for (Playable ic : ingredients) {
            frame.remove(ic);
        }
        ingredients.clear();

        int count = 0;
        // Ingredient order follows the map's key set. There are five slots, so only the first five
        // ingredients are shown.
        ArrayList<Integer> ingredientIds = new ArrayList<>(craftedItem.elements.keySet());
        V2d size = new V2d((int) (slotSize * 0.95));
        for (int x = 0; x < 5; x++) {
            V2d position = isVertical() ?
                    new V2d(-slotSize * 2 + slotSize * count, -3.5 * slotSize) :
                    new V2d(slotSize * 0.2 + slotSize * count, -1.5 * slotSize);
            if (count < ingredientIds.size()) {
                int itemId = ingredientIds.get(count);
                int neededCount = craftedItem.elements.get(itemId);
                ItemView itemView = new ItemView(ctx, itemManager.createItemById(itemId), new TextureInfo(CommonPack.ITEM_FRAME, 1));
                itemView.resize(size);
                itemView.setPosition(position);
                // Clicking an ingredient opens its description window and sends an INSPECT item
                // action for its id.
                itemView.setItemContainer(clickedItem -> {
                    new ItemDescription(ctx, itemManager, clickedItem, true, true, true);
                    entityViewListener.sendPacket(
                            new MMONetwork.PacketItemAction(
                                    ItemAction.INSPECT.ordinal(),
                                    clickedItem.getItem().getId(),
                                    0,
                                    1
                            )
                    );
                });
                // Number of backpack entries with this id. The label shows it against the needed
                // count, e.g. 2 / 5 when two are held and five are needed.
                int frequency = Collections.frequency(backpackItems, itemId);
                itemView.addLabel(new PageLabel(ctx, (int) (slotSize * 0.25), frequency, neededCount, new V2d(0, -slotSize * 0.75)));
                frame.add(itemView);
                ingredients.add(itemView);
            } else {
                Icon slotIcon = new Icon(ctx, new TextureInfo(CommonPack.ITEM_FRAME, 1), position, true);
                slotIcon.getSpriteModel().setRequestedSize(size);
                frame.add(slotIcon);
                ingredients.add(slotIcon);
            }
            count++;
        }

        //input
        TextLabel inputLabel = new TextLabel(ctx, new TextInfo(
                ctx.getNotificationsManager().getString("input"),
                (int) (slotSize * 0.3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.LEFT
        ));
        inputLabel.getSpriteModel().setPosition(isVertical() ?
                new V2d(-slotSize * 2.4, -2.4 * slotSize) :
                new V2d(-slotSize * 0.25, -0.6 * slotSize));
        frame.add(inputLabel);
        ingredients.add(inputLabel);

        String chance;
        // Values above 10 are divided by 10. Smaller ones use a decimal division so they keep a
        // fraction: 5 shows as 0.5% and 10 as 1.0%.
        if (craftedItem.chance > 10) {
            chance = String.valueOf(craftedItem.chance / 10);
        } else {
            chance = String.valueOf(craftedItem.chance / 10.0);
        }
        TextLabel chanceLabel = new TextLabel(ctx, new TextInfo(
                chance + "%",
                (int) (slotSize * 0.3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT
        ));
        chanceLabel.getSpriteModel().setPosition(isVertical() ?
                new V2d(slotSize * 1.7, -2.4 * slotSize) :
                new V2d(slotSize * 5.65, 0.4 * slotSize));
        frame.add(chanceLabel);
        ingredients.add(chanceLabel);

        Button craftButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS));
        craftButton.setSize(new V2d(slotSize));
        craftButton.setPosition(isVertical() ?
                new V2d(slotSize * 2, -5 * slotSize) :
                new V2d(slotSize * 6, 1.1 * slotSize));
        frame.add(craftButton);
        ingredients.add(craftButton);
        craftButton.setOnClickListener(() -> {
            // The recipe's index is looked up in the current list at click time and sent with its
            // id.
            entityViewListener.sendPacket(new MMONetwork.PacketCraftItemV2(craftedItem.id, craftedItems.indexOf(craftedItem)));
            return true;
        });

        //output
        Item item = itemManager.createItemById(craftedItem.id);
        // The output item is drawn larger than the grid slots, 1.9 slot sizes, with its own slot
        // texture.
        ItemView itemView = new ItemView(ctx, item, new TextureInfo(MMORTSPack.SLOTS, 3));
        itemView.resize(new V2d((int) (slotSize * 1.9)));
        itemView.setPosition(isVertical() ?
                new V2d(-slotSize * 1.5, -0.9 * slotSize) :
                new V2d(slotSize * 0.7, 0.65 * slotSize));
        frame.add(itemView);
        ingredients.add(itemView);

        //name
        String name = ClientHelper.wrapText(30, item.getName());
        TextInfo nameInfo = new TextInfo(name, (int) (slotSize * 0.25), ClientGS.settings.DEFAULT_FONT_COLOR,
                ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.LEFT);
        nameInfo.setSpaceBetweenLines(-0.2f);
        TextLabel nameLabel = new TextLabel(ctx, nameInfo);
        nameLabel.getSpriteModel().setPosition(isVertical() ?
                new V2d(-slotSize * 0.2, 0.1 * slotSize) :
                new V2d(slotSize * 1.9, 1.6 * slotSize));
        frame.add(nameLabel);
        ingredients.add(nameLabel);

        ArrayList<TextLabel> itemDescriptions = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            V2d pos = isVertical() ?
                    new V2d(-slotSize * 0.2, -0.2 * slotSize - slotSize * 0.3 * i) :
                    new V2d(slotSize * 1.9, 1.3 * slotSize - slotSize * 0.3 * i);
            TextInfo descriptionInfo = new TextInfo("",
                    (int) (slotSize * 0.2),
                    ClientGS.settings.DEFAULT_FONT_COLOR,
                    ClientGS.settings.DEFAULT_FONT
            );
            descriptionInfo.setScaleX(0.9f);
            TextLabel label = new TextLabel(ctx, descriptionInfo);
            itemDescriptions.add(label);
            label.getSpriteModel().setPosition(pos);
            frame.add(label);
            ingredients.add(label);
        }
        ArrayList<String> printedParameters = ItemDescription.printItemParameters(item, ctx.getNotificationsManager());
        ItemDescription.addDescription(ctx, itemManager, itemDescriptions, printedParameters,
                item, true, true, true);
    }
}
