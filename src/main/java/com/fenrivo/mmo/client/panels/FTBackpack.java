/*
 * Shows the backpack tab: a character figure with equipped items, a paged 5×4 grid of backpack
 * items, attribute icons, HP and XP bars, gold, a purchase button and the hero name. The
 * constructor asks the server for backpack and character data. show() registers for the reply
 * packets, lays everything out from the screen size and fills the grid through refreshItems.
 * onReceivePacket stores each reply and redraws while visible. Clicking an item opens an
 * ItemDescription whose buttons lead to use, drop, wear or take-off requests sent through
 * entityViewListener.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.FactorIcon;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemsContainer;
import com.fenrivo.mmo.client.LevelPoints;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.ProgressBar;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class FTBackpack extends TabContent implements ItemsContainer, LevelPoints, PacketListener {

    private final ArrayList<FactorIcon> factorIcons = new ArrayList<>();
    /**
     * Holds views for the current page only: index i here is backpack index page *
     * BACKPACK_CAPACITY + i, and any ItemView not in this array counts as an equipped item.
     */
    private final ItemView[] items = new ItemView[ClientGS.settings.BACKPACK_CAPACITY];
    /**
     * Frame icons of the grid in fill order; show() writes 20 entries here, so BACKPACK_CAPACITY
     * must be at least 20.
     */
    private final Playable[] slots = new Playable[ClientGS.settings.BACKPACK_CAPACITY];
    private final GameContext ctx;
    private final ClientItemManager itemManager;
    private final Gravepack gravepack;
    private final String login;
    private final UIWindowListener uiWindowListener;
    private final EntityViewListener entityViewListener;
    private TextButton pageButton;
    private ItemView currentItemView;

    /**
     * Set while a PacketCheckItem is unanswered; itemClicked ignores clicks until PacketItemValid
     * clears it.
     */
    private boolean waitingForItemPacket;

    private ArrayList<Integer> backpackItems = new ArrayList<>();
    private ArrayList<Integer> unitItems = new ArrayList<>();
    private long gold;
    private int life;
    private int maxLife;
    private int xp;
    private int xpLevel;
    private int levelPoints;
    /**
     * Static, so the last layout's slot size is shared by every instance and reused by addItem
     * during paging.
     */
    private static int slotSize;
    private ArrayList<Integer> attributes = new ArrayList<>();
    /**
     * Total backpack slots across all pages, which can exceed the per-page BACKPACK_CAPACITY.
     */
    private final int capacity;
    /**
     * Static, so the chosen page survives hide and show; show() resets it to 0 when it is past the
     * last page.
     */
    private static int page;

    public FTBackpack(GameContext ctx, ClientItemManager itemManager,
                      UIWindowListener uiWindowListener,
                      EntityViewListener entityViewListener, Gravepack gravepack) {
        super(ctx);
        this.ctx = ctx;
        this.itemManager = itemManager;
        this.uiWindowListener = uiWindowListener;
        this.entityViewListener = entityViewListener;
        this.gravepack = gravepack;
        this.login = entityViewListener.getHero().getSpecialCharacters();
        this.capacity = entityViewListener.getCapacity();
        // Listeners are only registered in show(), so this request's replies are handled through
        // those registrations.
        entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(
                RequestType.GET_BACKPACK_AND_CHARACTER.ordinal()));
    }

    @Override
    public void onReceivePacket(Object object) {
        if (object instanceof MMONetwork.PacketItemValid) {
            waitingForItemPacket = false;
            MMONetwork.PacketItemValid packet = (MMONetwork.PacketItemValid) object;
            // The reply must carry three flags, in the order weapon, level and two-hand, and an
            // item must still be pending, or nothing opens.
            if (currentItemView == null || packet.valid.size() < 3) return;
            boolean weaponValid = packet.valid.get(0);
            boolean levelValid = packet.valid.get(1);
            boolean twoHandValid = packet.valid.get(2);
            openItem(currentItemView, weaponValid, levelValid, twoHandValid);
        } else if (object instanceof MMONetwork.PacketRefreshBackpackItemsV2) {
            MMONetwork.PacketRefreshBackpackItemsV2 packet = (MMONetwork.PacketRefreshBackpackItemsV2) object;
            backpackItems = packet.items;
            gold = packet.gold;
            if (isVisible()) refresh();
        } else if (object instanceof MMONetwork.PacketPlayerAttributes) {
            MMONetwork.PacketPlayerAttributes packet = (MMONetwork.PacketPlayerAttributes) object;
            attributes = packet.attributes;
            if (isVisible()) refresh();
        } else if (object instanceof MMONetwork.PacketPlayerItems) {
            MMONetwork.PacketPlayerItems packet = (MMONetwork.PacketPlayerItems) object;
            unitItems = packet.items;
            if (isVisible()) refresh();
        } else if (object instanceof MMONetwork.PacketPlayerStats) {
            MMONetwork.PacketPlayerStats packet = (MMONetwork.PacketPlayerStats) object;
            // Only indices 1 to 5 are read, so a stats list shorter than 6 leaves the previous
            // values in place; the refresh still runs.
            if (packet.stats.size() >= 6) {
                life = packet.stats.get(1);
                maxLife = packet.stats.get(2);
                xp = packet.stats.get(3);
                xpLevel = packet.stats.get(4);
                levelPoints = packet.stats.get(5);
            }
            if (isVisible()) refresh();
        }
    }

    /**
     * Returns the offset of equipped slot slotIdx from the character's centre, or null for any
     * index outside 0 to 8. With slotSize 100, slot 2 gives (0, 150) and slot 7 gives (-100, -50).
     */
    public static V2d setUnitItemPosition(int slotIdx, int slotSize) {
        switch (slotIdx) {
            case 0:
                return new V2d(-slotSize, (int)(0.5 * slotSize));
            case 1:
                return new V2d(slotSize, (int)(0.5 * slotSize));
            case 2:
                return new V2d(0, (int)(1.5 * slotSize));
            case 3:
                return new V2d(0, (int)(0.5 * slotSize));
            case 4:
                return new V2d(slotSize, (int)(1.5 * slotSize));
            case 5:
                return new V2d(0, (int)(-1.5 * slotSize));
            case 6:
                return new V2d(slotSize, (int)(-0.5 * slotSize));
            case 7:
                return new V2d(-slotSize, (int)(-0.5 * slotSize));
            case 8:
                return new V2d(0, (int)(-0.5 * slotSize));
        }
        return null;
    }

    @Override
    public void show(int size, int margin) {
        super.show(size, margin);
        entityViewListener.registerPacketListener(MMONetwork.PacketRefreshBackpackItemsV2.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketPlayerAttributes.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketPlayerItems.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketPlayerStats.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketItemValid.class, this);

        // Ceiling division gives the page count, e.g. capacity 45 with 20 per page gives (45 + 19)
        // / 20 = 3 pages, numbered 0 to 2.
        int pages = (capacity + ClientGS.settings.BACKPACK_CAPACITY - 1) / ClientGS.settings.BACKPACK_CAPACITY;
        if (page >= pages) page = 0;

        V2d screenSize = new V2d(ctx.getLayerManager().getScreenSize());
        // The margin is taken off the height before any layout, so every position below is
        // computed inside the reduced area.
        screenSize.setY(screenSize.getY() - margin);
        uiWindowListener.onWindowOpened();

        V2d center = V2d.div(screenSize, 2);

        Icon shadow = new Icon(ctx, new TextureInfo(CommonPack.BACKPACK), center, screenSize);
        add(shadow);

        // Portrait when narrower than tall; each branch then picks the largest slot size that fits
        // its grid.
        boolean vertical = screenSize.getX() < screenSize.getY();
        int marginX, marginY;
        V2d characterPos;
        if (vertical) {
            // Portrait: slotSize = min(width / 5, height / 8.1). For 500×900 that is min(100, 111)
            // = 100, so marginX = 0, marginY = (900 − 810) / 2 = 45 and the character sits at
            // (350, 655).
            slotSize = screenSize.getX() / 5;
            if (screenSize.getY() / 8.1 < slotSize) {
                slotSize = (int) (screenSize.getY() / 8.1);
            }
            marginX = (screenSize.getX() - 5 * slotSize) / 2;
            marginY = (int) ((screenSize.getY() - 8.1 * slotSize) / 2);
            characterPos = new V2d(marginX + (slotSize / 2) + 3 * slotSize,
                    (int)(marginY + 0.1 * slotSize + 6 * slotSize));
        } else {
            // Landscape: slotSize = min(height / 5.1, width / 8.2). For 1640×900 that is min(176,
            // 200) = 176, so marginX = 116 and marginY = (int)(2.4) / 2 = 1, because the cast
            // happens before the halving.
            slotSize = (int) (screenSize.getY() / 5.1);
            if (screenSize.getX() / 8.2 < slotSize) {
                slotSize = (int) (screenSize.getX() / 8.2);
            }
            marginX = (screenSize.getX() - 8 * slotSize) / 2;
            marginY = (int) (screenSize.getY() - 5.1 * slotSize) / 2;
            characterPos = new V2d(marginX / 2 + (int)(1.5 * slotSize), marginY + 3 * slotSize);
        }

        V2d characterSize = new V2d(slotSize * 3, slotSize * 4);
        Icon characterItems = new Icon(ctx, new TextureInfo(
                entityViewListener.getHero() != null && entityViewListener.getHero().isWoman() ?
                        CommonPack.WOMAN_CHARACTER_ITEMS : CommonPack.MAN_CHARACTER_ITEMS, 0), characterPos);
        characterItems.getSpriteModel().setRequestedSize(characterSize);
        add(characterItems);

        int pos = 0;
        // Rows run from y = 3 down to 0, so slots[0..4] is the row with the largest y offset. In
        // landscape the grid starts three slot widths right of marginX, beside the character.
        for (int y = 3; y >= 0; y--) {
            for (int x = 0; x < 5; x++) {
                V2d position;
                if (vertical) {
                    position = new V2d(marginX + (slotSize / 2) + x * slotSize,
                                     marginY + (slotSize / 2) + y * slotSize);
                } else {
                    position = new V2d(marginX + 3 * slotSize + (slotSize / 2) + x * slotSize,
                            (int)(marginY + 1.5 * slotSize + y * slotSize));
                }
                Icon slotIcon = new Icon(ctx, new TextureInfo(CommonPack.ITEM_FRAME), position);
                slotIcon.getSpriteModel().setRequestedSize(new V2d(slotSize));
                add(slotIcon);
                slots[pos++] = slotIcon;
            }
        }

        V2d pagePos = V2d.add(characterPos, new V2d(slotSize, (int)(-1.5 * slotSize)));
        pageButton = new TextButton(ctx, new TextureInfo(CommonPack.PAGE_BUTTONS),
                new TextInfo("", slotSize / 4, -1));
        pageButton.setPosition(pagePos);
        pageButton.setSize(new V2d((int)(slotSize*0.85)));

        // Fills the grid before the later widgets are added; it needs slots and pageButton already
        // built.
        refreshItems();

        ArrayList<V2d> factorPositions = new ArrayList<>();
        int paramX, paramY;
        if (vertical) {
            paramX = (int)(characterPos.getX() - 3.2 * slotSize);
            paramY = (int)(characterPos.getY() + 1.15 * slotSize);
            factorPositions.add(new V2d(paramX, paramY));
            factorPositions.add(new V2d(paramX, paramY - slotSize / 2));
            factorPositions.add(new V2d(paramX, paramY - slotSize));
            factorPositions.add(new V2d(paramX, (int)(paramY - 1.5 * slotSize)));
        } else {
            paramX = marginX + 3 * slotSize + (slotSize / 2) - slotSize / 7;
            paramY = (int)(marginY + 0.7 * slotSize);
            factorPositions.add(new V2d(paramX, paramY));
            factorPositions.add(new V2d(paramX, paramY - slotSize / 2));
            factorPositions.add(new V2d((int)(paramX + 1.9 * slotSize), paramY));
            factorPositions.add(new V2d((int)(paramX + 1.9 * slotSize), paramY - slotSize / 2));
        }

        // Attributes are indexed against the four positions and the four names, so more than four
        // attributes would overrun both.
        factorIcons.clear();
        String[] attributesNames = {"armor", "damage", "dexterity", "mana"};
        for (int i = 0; i < attributes.size(); i++) {
            V2d position = factorPositions.get(i);
            int value = attributes.get(i);
            FactorIcon factorIcon = new FactorIcon(ctx, i, value, slotSize, position, this);
            factorIcons.add(factorIcon);
            // A negative value hides the icon instead of showing it, but the icon stays in
            // factorIcons so spendLevelPoint still updates it.
            if (value >= 0) {
                add(factorIcon);
            } else
                factorIcon.hide();
            final int finalI = i;
            factorIcon.setOnClickListener(() -> {
                ctx.getNotificationsManager().showNotification(attributesNames[finalI], 0);
                return true;
            });
        }

        V2d hpBarPos, xpBarPos;
        if (vertical) {
            hpBarPos = new V2d((int)(characterPos.getX() - 2.1 * slotSize), (int)(characterPos.getY() - 1.3 * slotSize));
            xpBarPos = new V2d((int)(characterPos.getX() - 2.1 * slotSize), (int)(characterPos.getY() - 1.8 * slotSize));
        } else {
            hpBarPos = new V2d(characterPos.getX(), (int)(characterPos.getY() - 2.5 * slotSize));
            xpBarPos = new V2d(characterPos.getX(), (int)(characterPos.getY() - 2.8 * slotSize));
        }
        ProgressBar hpBar = new ProgressBar(ctx, (int) (slotSize / 2.3), hpBarPos, "bar");
        ProgressBar xpBar = new ProgressBar(ctx, (int) (slotSize / 2.3), xpBarPos, "bar2");

        add(hpBar);
        add(xpBar);
        V2d namePos;
        if (vertical) {
            namePos = new V2d((int)(characterPos.getX() - slotSize * 3.35),
                    (int)(characterPos.getY() + slotSize * 1.7));
        } else {
            namePos = new V2d(characterPos.getX(), (int)(characterPos.getY() - 2.17 * slotSize));
        }

        TextureInfo textureInfo = new TextureInfo(TexturePack.getTexture("items"), 576);
        Button purchaseIcon = new Button(ctx, textureInfo);
        purchaseIcon.setSize(new V2d(slotSize));
        purchaseIcon.setPosition(V2d.add(characterPos, new V2d(-slotSize, slotSize * (vertical ? 1.5 : -1.5))));
        add(purchaseIcon);
        purchaseIcon.setOnClickListener(() -> {
            entityViewListener.sendPacket(new MMONetwork.PacketCommand("open purchases"));
            return true;
        });

        // In portrait the login breaks onto a second line before each "(", to fit the narrower,
        // taller label.
        TextInfo textInfo = new TextInfo(vertical ? login.replace("(", "\n(") : login,
                (int) (slotSize * 0.21), -1);
        textInfo.setBorderColor(-16777216);
        if (vertical) {
            textInfo.setFont(FontType.BLACK.font);
        }
        TextButton nameLabel = new TextButton(ctx, new TextureInfo(CommonPack.NULL), textInfo);
        nameLabel.setPosition(namePos);
        if (vertical) {
            nameLabel.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 1.5), (int) (slotSize / 1.6)));
        } else {
            nameLabel.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 2.5), (int) (slotSize / 3.3)));
        }
        if (vertical) {
            textInfo.setAlign(TextAlign.LEFT);
        } else {
            textInfo.setAlign(TextAlign.CENTER);
            textInfo.setVCentered(true);
        }
        add(nameLabel);
        nameLabel.setOnClickListener(() -> {
            // Tapping the name opens message input already holding the "/motto " command.
            entityViewListener.openMessageInput("/motto ");
            return true;
        });

        GoldCounter goldCounter = new GoldCounter(ctx, gold,
                (int) (vertical ? (slotSize *0.6) : (slotSize *0.8)), !vertical, FontType.BLACK);
        if (vertical) {
            goldCounter.setPosition(new V2d((int)(characterPos.getX() - 3.1 * slotSize),
                    (int)(characterPos.getY() - 0.8 * slotSize)));
        } else {
            goldCounter.setPosition(new V2d((int)(paramX + 3.9 * slotSize), paramY));
        }

        add(goldCounter);
        if (capacity > ClientGS.settings.BACKPACK_CAPACITY) {
            add(pageButton);
        }
        // Cycles forward and wraps: with capacity 45 and 20 per page lastPage is 2, so the pages
        // go 0, 1, 2, 0.
        pageButton.setOnClickListener(() -> {
            int lastPage = (int)Math.ceil(((float)capacity / (float)ClientGS.settings.BACKPACK_CAPACITY)) - 1;
            if (page >= lastPage) {
                page = 0;
            } else
                page++;
            refreshItems();
            return true;
        });

        // An id of -1 marks an empty equipment slot. These views are added to the panel but not to
        // items, which is how isUnitItem later tells them apart.
        for (int i = 0; i < unitItems.size(); i++) {
            int itemId =  unitItems.get(i);
            if (itemId != -1) {
                V2d itemViewPos = setUnitItemPosition(i, slotSize);
                if (itemViewPos != null) {
                    Item item = itemManager.createItemById(itemId);
                    ItemView itemView = new ItemView(ctx, item, false);
                    itemView.resize(new V2d(slotSize));
                    itemView.setPosition(V2d.add(itemViewPos, characterPos));
                    itemView.setItemContainer(this);
                    add(itemView);
                }
            }
        }
        // Percent is computed in double: life 750 of maxLife 1000 gives 75. Before any stats
        // packet all values are 0, and 0/0 gives NaN, which the int cast turns into 0.
        hpBar.setProgress((int) ((((double) life * 100) / (double) maxLife)),
                ClientHelper.roundValue(life) + "/" + ClientHelper.roundValue(maxLife));
        xpBar.setProgress((int) ((((double) xp * 100) / (double) xpLevel)),
                ClientHelper.roundValue(xp) + "/" + ClientHelper.roundValue(xpLevel));

        // One formatter is captured by both click listeners, which show the full numbers with
        // grouping instead of the rounded bar labels.
        DecimalFormat formatter = new DecimalFormat("#,###");
        xpBar.setOnClickListener(() -> {
            ctx.getNotificationsManager().showNotification(ctx.getNotificationsManager().getString("xp") +
                            ": " + formatter.format(xp) + " / " + formatter.format(xpLevel), 0);
            return true;
        });
        hpBar.setOnClickListener(() -> {
            ctx.getNotificationsManager().showNotification(ctx.getNotificationsManager().getString("hp") +
                    ": " + formatter.format(life) + " / " + formatter.format(maxLife), 0);
            return true;
        });

        goldCounter.setNumber(gold);
    }

    /**
     * Removes every view of the previous page, then adds the backpackItems entries for this page
     * only: page 1 with 20 per page covers indices 20 to 39, stopping early at the end of the
     * list.
     */
    private void refreshItems() {
        for (int i = 0; i < ClientGS.settings.BACKPACK_CAPACITY; i++) {
            remove(items[i]);
            items[i] = null;
        }
        for (int i = page * ClientGS.settings.BACKPACK_CAPACITY; i < backpackItems.size()
                && i < (page + 1) * ClientGS.settings.BACKPACK_CAPACITY; i++) {
            addItem(itemManager.createItemById(backpackItems.get(i)), i);
        }
        if (capacity > ClientGS.settings.BACKPACK_CAPACITY) {
            updatePageButton();
            add(pageButton);
        } else
            remove(pageButton);
    }

    private void updatePageButton() {
        if (pageButton != null) {
            // Total page count, so with capacity 45 and 20 per page the second page shows "2/3".
            int lastPage = (int)Math.ceil(((float) capacity / (float) ClientGS.settings.BACKPACK_CAPACITY));
            String label = (page + 1) + "/" + lastPage;
            pageButton.setText(label);
        }
    }

    @Override
    public void remove(Playable playable) {
        // Removal goes straight to the window layer, where add() is assumed to place the views.
        ctx.getLayerManager().getWindowLayer().remove(playable);
    }

    @Override
    public void hide() {
        super.hide();
        entityViewListener.unregisterPacketListener(this);
        // The views are dropped from the array so that no stale view counts as a backpack item
        // after hiding.
        Arrays.fill(items, null);
    }

    @Override
    public void itemClicked(ItemView itemView) {
        if (!waitingForItemPacket) {
            currentItemView = itemView;
            // Items with a player slot need the server's wear checks first; the description opens
            // later from onReceivePacket. Other items open at once with every check treated as
            // passed.
            if (itemView.getItem().hasParam(CommonItemParam.PLAYER_SLOT)) {
                waitingForItemPacket = true;
                entityViewListener.sendPacket(new MMONetwork.PacketCheckItem(itemView.getItem().getId()));
            } else {
                openItem(itemView, true, true, true);
            }
        }
    }

    private void addItem(Item newItem, int pos) {
        // Turns the absolute backpack index into a page slot, e.g. index 43 on page 2 with 20 per
        // page gives slot 3; the view takes that slot's frame position.
        int idx = pos - page * ClientGS.settings.BACKPACK_CAPACITY;
        if (idx < ClientGS.settings.BACKPACK_CAPACITY) {
            ItemView itemView = new ItemView(ctx, newItem, false);
            items[idx] = itemView;
            itemView.setItemContainer(this);
            itemView.resize(new V2d(slotSize));
            itemView.setPosition(slots[idx].getSpriteModel().getPosition());
            add(itemView);
        }
    }

    private void use(ItemView currentItem) {
        int itemId = currentItem.getItem().getId();
        // Usable items send USE with their absolute index and count 1. Anything else toggles: a
        // backpack item is worn, an equipped one is taken off.
        if (currentItem.getItem().hasParam(CommonItemParam.CAN_USE)) {
            entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.USE.ordinal(), itemId, getItemIdx(currentItem), 1));
        } else {
            if (!isUnitItem(currentItem)) {
                putOnItem(currentItem);
            } else {
                takeOffItem(itemId);
            }
        }
    }

    private void putOnItem(ItemView item) {
        entityViewListener.sendPacket(new MMONetwork.PacketItemAction(
                ItemAction.WEAR.ordinal(), item.getItem().getId(), getItemIdx(item), 1));
        // Items with a SUBTYPE also switch the weapon shown on the hero.
        if (item.getItem().hasParam(CommonItemParam.SUBTYPE)) {
            entityViewListener.onChangeWeapon(item.getItem().getId(), 0);
        }
    }

    private void takeOffItem(int itemId) {
        Item item = itemManager.createItemById(itemId);
        // WEAR with index -1 requests a take-off; the Item is built from the id only to check
        // SUBTYPE, and -1 tells the hero view no weapon is held.
        entityViewListener.sendPacket(new MMONetwork.PacketItemAction(
                ItemAction.WEAR.ordinal(), itemId, -1, -1));
        if (item.hasParam(CommonItemParam.SUBTYPE)) {
            entityViewListener.onChangeWeapon(-1, 0);
        }
    }

    @Override
    public void spendLevelPoint(int type, int count) {
        // The local count drops before the icons update, so any getLevelPoints read during
        // updateLevelPoints already sees the new value; the server is told last.
        levelPoints -= count;
        for (FactorIcon factorIcon : factorIcons) {
            factorIcon.updateLevelPoints();
        }
        entityViewListener.sendPacket(new MMONetwork.PacketAddLevelPoints(type, count));
    }

    @Override
    public int getLevelPoints() {
        return levelPoints;
    }

    private void drop(ItemView currentItem) {
        int itemId = currentItem.getItem().getId();
        // The index is read before removeFromBackpack nulls the entry, since getItemIdx searches
        // the items array. Equipped items are not found there, so dropping them does nothing.
        int itemIdx = getItemIdx(currentItem);
        if (removeFromBackpack(currentItem)) {
            // The cast to Integer selects remove(Object), which removes the first entry equal to
            // this id rather than the entry at position itemId.
            backpackItems.remove((Integer) itemId);
            remove(currentItem);
            gravepack.addItem(itemId);
            entityViewListener.sendPacket(new MMONetwork.PacketItemAction(
                    ItemAction.TAKE.ordinal(), itemId, itemIdx, -1));
        }
    }

    private boolean isUnitItem(ItemView item) {
        // Uses identity, not equals, so two views of the same item id are still told apart.
        for (ItemView itemView : items) {
            if (itemView == item) return false;
        }
        return true;
    }

    private boolean removeFromBackpack(ItemView item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                items[i] = null;
                return true;
            }
        }
        return false;
    }

    private int getItemIdx(ItemView item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) {
                // Returns the absolute backpack index, page * BACKPACK_CAPACITY + i, or -1 when
                // the view is not on the current page.
                return page * ClientGS.settings.BACKPACK_CAPACITY + i;
            }
        }
        return -1;
    }


    private void openItem(ItemView itemView, boolean weaponValid, boolean levelValid, boolean twoHandValid) {
        Item item = itemView.getItem();
        ItemDescription itemDescription = new ItemDescription(ctx, itemManager, itemView, weaponValid, levelValid, twoHandValid);
        Button useItem = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 4));
        Button dropItem = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 3));
        // A usable item's button frame is its CAN_USE value + 3, so the value 1 gives frame 4;
        // drop goes at position 0 and use at position 2.
        if (item.hasParam(CommonItemParam.CAN_USE)) {
            useItem.setTextureInfo(new TextureInfo(CommonPack.ACTION_BUTTONS, item.
                    getParam(CommonItemParam.CAN_USE) + 4 - 1));
            itemDescription.addButton(dropItem, 0);
            itemDescription.addButton(useItem, 2);
        } else if (weaponValid && levelValid && twoHandValid &&
                item.hasParam(CommonItemParam.PLAYER_SLOT)) {
            // An equipped item gets only frame 5 at the middle position, as a take-off; a backpack
            // item gets drop plus the wear button on frame 4.
            if (isUnitItem(itemView)) {
                useItem.setTextureInfo(new TextureInfo(CommonPack.ACTION_BUTTONS, 5));
                itemDescription.addButton(useItem, 1);
            } else {
                useItem.setTextureInfo(new TextureInfo(CommonPack.ACTION_BUTTONS, 4));
                itemDescription.addButton(dropItem, 0);
                itemDescription.addButton(useItem, 2);
            }
        } else {
            // Items that fail a check, or have no player slot, get only a drop button at the
            // middle position.
            itemDescription.addButton(dropItem, 1);
        }
        // Both actions close the description after sending their request.
        useItem.setOnClickListener(() -> {
            use(itemView);
            itemDescription.close();
            return true;
        });
        dropItem.setOnClickListener(() -> {
            drop(itemView);
            itemDescription.close();
            return true;
        });
    }

    @Override
    public void fling(V2d direction, V2d position) {
        L.d("direc="+direction);
        // Only swipes wider than 80 units in x turn the page, and only when there is more than one
        // page. A positive x goes back a page and wraps: with lastPage 2, swiping right from page
        // 0 gives -1, which wraps to 2.
        if (Math.abs(direction.getX()) > 80) {
            int lastPage = (int)Math.ceil(((float)capacity / (float)ClientGS.settings.BACKPACK_CAPACITY)) - 1;
            if (lastPage > 0) {
                if (direction.getX() > 0) {
                    page--;
                } else {
                    page++;
                }
                if (page > lastPage) {
                    page = 0;
                } else if (page < 0) page = lastPage;
                refreshItems();
            }
        }
    }

}
