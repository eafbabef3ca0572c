/*
 * Runs the character tab of the game client. It shows the hero's portrait, login, level, an XP
 * bar, perk-category values and attribute lines, plus eight equipment slots. The constructor asks
 * the server for character data, and show registers for four packet types before building the
 * layout in a vertical or horizontal arrangement; hide unregisters them. Each incoming packet
 * replaces the cached lists or stats and calls refresh while the tab is visible. Clicking an
 * equipped item highlights its slot and opens take-off, look and drop buttons, which send
 * item-action packets.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemsContainer;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.UnitStateDefinitions;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.SimpleProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.client.windows.LevelPointsPopup;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the item container for its own item views, so clicks on equipped items come back to
 * itemClicked, and as the packet listener for the player data packets.
 */
public class CharacterContent extends TabContent implements ItemsContainer, PacketListener {

    private final EntityViewListener entityViewListener;
    private final ClientItemManager itemManager;
    /**
     * Take-off, drop and look buttons for the currently selected item; hideActionButtons removes
     * them from the window layer and empties this list.
     */
    private final ArrayList<Button> actionButtons = new ArrayList<>();
    private final Gravepack gravepack;
    /**
     * Slot frames indexed by equipment slot, 0 to 7; the same index is used for unitItems, for the
     * shadow texture frame and, through position matching, for clicked items.
     */
    private final ArrayList<Icon> itemSlots = new ArrayList<>();
    /**
     * params holds the perk-category name labels, and values holds the matching numbers filled
     * from attributes; labels holds one line per attribute name filled from parameters.
     */
    private final ArrayList<TextLabel> params = new ArrayList<>();
    private final ArrayList<TextLabel> values = new ArrayList<>();
    private final ArrayList<TextLabel> labels = new ArrayList<>();
    /**
     * Anchor for the slot grid and the action buttons; show sets it, so itemClicked relies on show
     * having run.
     */
    private V2d firstPos;
    private TextLabel levelLabel;
    private TextLabel xpLabel;
    private SimpleProgressBar xpProgressBar;
    private LevelPointsPopup levelPointsPopup;
    /**
     * Item id per slot index, where -1 marks an empty slot.
     */
    private ArrayList<Integer> unitItems = new ArrayList<>();
    private int xp;
    /**
     * Starts at 1 so the percentage division in updateParameters has a nonzero divisor before any
     * stats packet arrives.
     */
    private int xpLevel = 1;
    private int levelPoints;
    private int maxLife;
    private ArrayList<Integer> attributes = new ArrayList<>();
    private ArrayList<Integer> parameters = new ArrayList<>();
    private final String login;

    public CharacterContent(GameContext ctx, EntityViewListener entityViewListener, ClientItemManager itemManager, Gravepack gravepack, String login) {
        super(ctx);
        this.entityViewListener = entityViewListener;
        this.itemManager = itemManager;
        this.gravepack = gravepack;
        this.login = login;
        // The request goes out at construction, but replies reach this panel only through
        // listeners that show registers.
        entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_CHARACTER.ordinal()));
    }

    /**
     * Font size is a fifth of a slot. Relative positioning makes later setPosition values offsets
     * from the parent they are added to, mostly characterView.
     */
    private TextLabel createLabel(String labelStr) {
        TextInfo ti = new TextInfo(labelStr, slotSize / 5, -9397678, ClientGS.settings.DEFAULT_FONT);
        TextLabel label = new TextLabel(ctx, ti) ;
        label.getSpriteModel().setContainsRelativePositioning(true);
        return label;
    }

    /**
     * Does nothing until both attributes and parameters are non-empty, so partial data never
     * leaves labels half filled.
     */
    private void updateParameters() {
        if(attributes.size()>0 && parameters.size() > 0) {
            String levelStr = ctx.getNotificationsManager().getString("level")+": ";
            levelLabel.setText(levelStr + entityViewListener.getLevel());
            String xpStr = ctx.getNotificationsManager().getString("xp");
            xpLabel.setText(xpStr+ ": " + xp);
            // Integer percent: xp 250 with xpLevel 1000 gives 25000 / 1000 = 25.
            int progress = xp * 100 / xpLevel;
            xpProgressBar.setProgress(progress);
            // Walks values by index into attributes, so attributes needs at least one entry per
            // perk category.
            for (int i = 0; i < values.size(); i++) {
                values.get(i).setText(String.valueOf(attributes.get(i)));
            }

            for (int i = 0; i < ClientGS.settings.ATTRIBUTES_NAMES.size(); i++) {
                String str = ctx.getNotificationsManager().getString(ClientGS.settings.ATTRIBUTES_NAMES.get(i)).toUpperCase();

                // A localized string may hold a %1 placeholder for the number; otherwise the
                // number is appended, so "strength" with 12 becomes "STRENGTH 12" and then
                // "strength 12" after lowercasing.
                if(str.contains("%1")) {
                    str = str.replace("%1", String.valueOf(parameters.get(i)));
                } else {
                    str = str+" "+parameters.get(i);
                }
                str = str.toLowerCase();
                labels.get(i).setText(str);
            }
        }
    }

    @Override
    public void hide() {
        super.hide();
        // The panel stops receiving player packets while hidden; data sent meanwhile is not cached
        // here.
        entityViewListener.unregisterPacketListener(this);
    }

    @Override
    public void show(int slotSize, int margin) {
        // Listeners are registered before the widgets are built. A packet handled during the build
        // only stores data, because refresh runs only while visible.
        entityViewListener.registerPacketListener(MMONetwork.PacketPlayerParameters.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketPlayerAttributes.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketPlayerStats.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketPlayerItems.class, this);

        super.show(slotSize, margin);
        // Textures match 64-pixel slots, so a slotSize of 96 scales them by 1.5.
        double scale = slotSize / 64.0;
        boolean vertical = isVertical();
        V2d screenSize = getScreenSize();

        Icon frame = new Icon(ctx, new TextureInfo(vertical ? OmegaPack.BIG_FRAME_V : OmegaPack.BIG_FRAME_H), ConstantV2d.V0);
        frame.getSpriteModel().scale(scale);
        Icon characterView = new Icon(ctx, new TextureInfo(vertical ? OmegaPack.CHARACTER_V : OmegaPack.CHARACTER_H), ConstantV2d.V0);
        characterView.getSpriteModel().scale(scale);

        int loginLabelSize = slotSize / 4;

        xpProgressBar = new SimpleProgressBar(ctx, 100,3);

        TextLabel loginLabel = new TextLabel(ctx, new TextInfo(login, loginLabelSize, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT));
        loginLabel.getSpriteModel().setContainsRelativePositioning(true);

        levelLabel = createLabel("");
        xpLabel = createLabel("");
        // show rebuilds every label, so the old ones are dropped first to keep list sizes equal to
        // the settings lists on repeated shows.
        values.clear();
        params.clear();
        labels.clear();

        List<String> paramNames = ClientGS.settings.PERK_CATEGORIES;
        for (String param : paramNames) {
            String lab = ctx.getNotificationsManager().getString(param);
            // In portrait layout, names over 12 characters are cut to 10 plus a dot, so a
            // 14-character name becomes 11 characters.
            if(vertical && lab.length() > 12) lab = lab.substring(0, 10)+".";
            String str = lab + ": ";
            params.add(createLabel(str));
            values.add(createLabel(""));
        }
        for (int i = 0; i < ClientGS.settings.ATTRIBUTES_NAMES.size(); i++) {
            TextLabel lab = createLabel("");
            lab.getSpriteModel().getTextInfo().setScaleX(0.9f);
            labels.add(lab);
        }

        // The preview uses a fresh unit with its own copy of the hero's composition list, so
        // setting it on the copy does not share the hero's list.
        Unit heroCopy = (Unit)entityViewListener.getHero().create();
        if(entityViewListener.getHero().getComposition() != null) {
            heroCopy.setComposition(new ArrayList<>(entityViewListener.getHero().getComposition()));
        }

        TextureInfo textureInfo = heroCopy.getTextureInfo(UnitStateDefinitions.STOP, Direction.SW);
        Icon heroView = new Icon(ctx, textureInfo);

        // Every texture pack of the standing south-west pose is loaded so the portrait can draw.
        for (Pack pack: textureInfo.getPacks()) {
            ctx.getGameListener().loadEntityPack(heroCopy, pack);
        }

        heroView.getSpriteModel().setContainsRelativePositioning(true);

        V2d labelsStartPos;


        // Positions below are in slot units, and most are offsets inside characterView because of
        // relative positioning.
        if (vertical) {
            //VERTICALS
            frame.setPosition(new V2d(screenSize.getX()/2, (int) (screenSize.getY() - margin - 3.34 * slotSize)));
            characterView.setPosition(new V2d(screenSize.getX()/2, (int) (screenSize.getY() - margin - 3.34 * slotSize)));

            heroView.setPosition(new V2d((int) (0.1 * slotSize), (int)(slotSize*-1.96)));
            loginLabel.getSpriteModel().setPosition(new V2d((int)(-2.3*slotSize), (int) (slotSize * -0.8)));

            xpProgressBar.resize(new V2d(slotSize*1.55, slotSize / 10), V2d.add(characterView.getSpriteModel().getPosition(), new V2d((int) (-1.53 * slotSize), (int) (slotSize * -1.1))));

            xpLabel.getSpriteModel().setPosition(new V2d((int)(-2.3*slotSize), (int) (slotSize * -1.2)));
            levelLabel.getSpriteModel().setPosition(new V2d((int)(-2.3*slotSize), (int) (slotSize * -1.45)));
            labelsStartPos = new V2d(-slotSize*2.4, slotSize*0.65);
            int xPos = (int) (-2.3 * slotSize);
            for (int i = 0; i < params.size(); i++) {
                // Rows are a quarter slot apart with integer division: slotSize 64 and i = 2 give
                // (int)(-115.2 - 32) = -147.
                int yPos = (int) (slotSize * -1.8 - (i * slotSize / 4));
                params.get(i).getSpriteModel().setPosition(new V2d(xPos, yPos));
                values.get(i).getSpriteModel().setPosition(new V2d(xPos + 1.25 * slotSize, yPos));
            }

        } else {
            //HORIZONTALS
            frame.setPosition(new V2d(screenSize.getX()/2, (int) (screenSize.getY() - margin - 2.0 * slotSize)));
            characterView.setPosition(new V2d(screenSize.getX()/2, (int) (screenSize.getY() - margin - 2.0 * slotSize)));

            heroView.setPosition(new V2d((int) (-2.9 * slotSize), (int)(slotSize*0.7)));
            loginLabel.getSpriteModel().setPosition(new V2d((int)(-3.7*slotSize), (int) (slotSize * -0.6)));
            xpLabel.getSpriteModel().setPosition(new V2d((int)(-3.7*slotSize), slotSize * -1));
            levelLabel.getSpriteModel().setPosition(new V2d((int)(-3.7*slotSize), (int) (slotSize * -1.25)));

            xpProgressBar.resize(new V2d(slotSize*1.5, slotSize / 10), V2d.add(characterView.getSpriteModel().getPosition(), new V2d((int) (-2.95 * slotSize), (int) (slotSize * -0.9))));

            int xPos = (int) (-2.1 * slotSize);
            for (int i = 0; i < params.size(); i++) {
                int yPos = (int) (-slotSize*0.6 + (-i * slotSize / 4));
                params.get(i).getSpriteModel().setPosition(new V2d(xPos, yPos));
                values.get(i).getSpriteModel().setPosition(new V2d(xPos + 1.5*slotSize, yPos));
            }

            labelsStartPos = new V2d(-slotSize*0.4, -slotSize*0.45);
        }

        // Attribute lines form two columns of five. Index 5 and up move 1.7 slots right and
        // restart at the top, so with slotSize 64 index 6 sits at x 130.1, y -25.6 past
        // labelsStartPos.
        for (int i = 0; i < labels.size(); i++) {
            V2d pos;
            if(i < 5) {
                pos = new V2d(slotSize/3, -i * (float) slotSize / 4 - slotSize * 0.15);
            } else {
                pos = new V2d((float) slotSize/3 + slotSize*1.7, -(i-5) * (float) slotSize / 4 - slotSize * 0.15);
            }
            labels.get(i).getSpriteModel().setPosition(V2d.add(labelsStartPos, pos));
            characterView.add(labels.get(i));
        }

        heroView.getSpriteModel().scale(scale * 4f);
        characterView.add(heroView);
        characterView.add(loginLabel);
        characterView.add(levelLabel);
        characterView.add(xpLabel);
        characterView.add(xpProgressBar);
        for (int i = 0; i < params.size(); i++) {
            characterView.add(params.get(i));
            characterView.add(values.get(i));
        }

        // The level-up button exists only if unspent points were known when show ran; a later
        // stats packet shows it through refresh.
        if(levelPoints > 0) {
            Button increaseParams = new Button(ctx, new TextureInfo(OmegaPack.BUTTONS, 5));
            increaseParams.setSize(new V2d((int) (slotSize * 0.5)));
            increaseParams.setPosition(new V2d((slotSize * 0.5), 0.7 * slotSize));
            heroView.add(increaseParams);
            increaseParams.setOnClickListener(() -> {
                openLevelPointsPopup();
                return true;
            });
        }

        add(frame);
        add(characterView);

        // Runs after all labels and the progress bar are created, since it writes into them.
        updateParameters();

        if (vertical) {
            firstPos = V2d.add(frame.getSpriteModel().getPosition(), (int)(slotSize*-1.6), (int) (2.4 * slotSize));
        } else {
            firstPos = V2d.add(frame.getSpriteModel().getPosition(), (int)(-0.05 * slotSize), (int) (1.24 * slotSize));
        }

        // Slot icons from an earlier show are taken off the window layer before new ones are made.
        for (Icon slot: itemSlots) {
            ctx.getLayerManager().getWindowLayer().remove(slot);
        }
        itemSlots.clear();

        // x runs -1..2 across the first row and wraps to -1 on row y = 1 after four slots, so
        // slots 0 to 3 are the top row and 4 to 7 the second.
        int x = -1;
        int y = 0;

        for (int i = 0; i < 8; i++) {
            Icon itemSlot = new Icon(ctx, new TextureInfo(CommonPack.FRAMES));
            itemSlot.getSpriteModel().setRequestedSize(new V2d(slotSize));
            // In portrait layout slots 0 and 4 are moved to a side column as weapon slots, with
            // slot 4 1.1 slots lower; x still advances for them.
            if(vertical && (i == 0 || i == 4)) {
                V2d weaponPos = V2d.add(firstPos, (int)(3.3*slotSize), (int) (-slotSize*3.8 - ( i == 4 ? slotSize*1.1 : 0)));
                itemSlot.getSpriteModel().setPosition(weaponPos);
            } else {
                itemSlot.getSpriteModel().setPosition(V2d.add(firstPos, new V2d((int) (x * slotSize * 1.2), (int) (y * -slotSize * 1.1))));
            }

            add(itemSlot);
            itemSlots.add(itemSlot);
            addItemShadow(i);
            x++;
            if (x == 3) {
                x = -1;
                y = 1;
            }
        }

        // Each known item id is placed on the slot with its index; -1 leaves the shadow in place.
        for (int i = 0; i < unitItems.size(); i++) {
            int itemId = unitItems.get(i);
            if (itemId != -1) {
                addItemView(itemId, i);
            }
        }

        // Placed one slot right and 1.25 slots up from slot 3; it asks the server to open
        // purchases with a text command.
        Button purchaseIcon = new Button(ctx, new TextureInfo(CommonPack.CONTEXT_BUTTONS, 4));
        purchaseIcon.setSize(new V2d((int) (slotSize * 0.6)));
        purchaseIcon.setPosition(V2d.add(itemSlots.get(3).getSpriteModel().getPosition(), new V2d(slotSize*1.0, slotSize*-1.25)));
        add(purchaseIcon);
        purchaseIcon.setOnClickListener(() -> {
            entityViewListener.sendPacket(new MMONetwork.PacketCommand("open purchases"));
            return true;
        }) ;
    }

    /**
     * The view is added at its slot's position, and that position is how itemClicked later finds
     * the slot.
     */
    private void addItemView(int itemId, int slotIdx) {
        ItemView itemView = new ItemView(ctx, itemManager.createItemById(itemId), false);
        itemView.getSpriteModel().setPosition(itemSlots.get(slotIdx).getSpriteModel().getPosition());
        itemView.resize(new V2d(slotSize));
        add(itemView);
        itemView.setItemContainer(this);
        // Clears the slot's contained playables, such as the shadow added by addItemShadow, so
        // only the item shows there.
        itemSlots.get(slotIdx).getContainedPlayables().clear();
    }

    /**
     * Clearing the popup layer first keeps just one popup open. The field keeps the new popup so
     * stats packets can update it.
     */
    private void openLevelPointsPopup() {
        if(levelPointsPopup != null) {
            ctx.getLayerManager().getPopupLayer().clear();
        }
        levelPointsPopup = new LevelPointsPopup(ctx, entityViewListener);
        levelPointsPopup.updateParameters(this.attributes, this.maxLife, this.levelPoints);
    }

    /**
     * The texture frame equals the slot index, so each slot gets its own empty-slot image; it runs
     * at build time and after an item is removed.
     */
    private void addItemShadow(int idx) {
        Icon itemShadow = new Icon(ctx, new TextureInfo(OmegaPack.ITEMS_BACKGROUND, idx));
        itemShadow.getSpriteModel().setRequestedSize(new V2d(slotSize));
        itemSlots.get(idx).add(itemShadow);
    }

    @Override
    public void itemClicked(ItemView item) {
        // Slot 4 is the second weapon slot, found by matching the item's position against it.
        boolean secondWeapon = itemSlots.get(4).getSpriteModel().getPosition().equals(item.getSpriteModel().getPosition());
        int itemPos = 0;
        // Slots are matched by position: the matching slot gets frame 1 as a highlight and the
        // others frame 0. If nothing matches, itemPos stays 0.
        for (int i = 0; i < 8; i++) {
            final boolean current = itemSlots.get(i).getSpriteModel().getPosition().equals(item.getSpriteModel().getPosition());
            if(current) {
                itemPos = i;
            }
            itemSlots.get(i).setTexture(new TextureInfo(CommonPack.FRAMES, current?1:0));
        }


        final int itemP = itemPos;

        // Clears buttons from an earlier click so only one set exists.
        hideActionButtons();

        // The three buttons stack in a column 3.4 slots right of firstPos: take-off at +0.2, look
        // at -0.55 and drop at -1.3 slots.
        Button takeOff = new Button(ctx, new TextureInfo(OmegaPack.BUTTONS, 1));
        takeOff.setSize(new V2d((int) (slotSize * 0.5)));
        takeOff.setPosition(V2d.add(firstPos, (int) (slotSize * 3.4), (int) (slotSize * 0.2)));
        actionButtons.add(takeOff);
        add(takeOff);

        Button drop = new Button(ctx, new TextureInfo(OmegaPack.BUTTONS, 2));
        drop.setSize(new V2d((int) (slotSize * 0.5)));
        drop.setPosition(V2d.add(firstPos, (int) (slotSize * 3.4), (int) (-slotSize * 1.3)));
        actionButtons.add(drop);
        add(drop);

        Button look = new Button(ctx, new TextureInfo(OmegaPack.BUTTONS, 4));
        look.setSize(new V2d((int) (slotSize * 0.5)));
        look.setPosition(V2d.add(firstPos, (int) (slotSize * 3.4), (int) (-slotSize * 0.55)));
        actionButtons.add(look);
        add(look);
        look.setOnClickListener(() -> {
            new ItemDescription(ctx, itemManager, item, true, true, true);
            return true;
        });

        // Removes the view at once and sends the wear action for the worn id. The second weapon
        // uses WEAR2 and weapon hand 1; other items update hand 0 only when they carry a SUBTYPE
        // param.
        takeOff.setOnClickListener(() -> {
            int itemId = item.getItem().getId();
            ctx.getLayerManager().getWindowLayer().remove(item);
            if(secondWeapon) {
                entityViewListener.onChangeWeapon(-1, 1);
                entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.WEAR2.ordinal(), itemId, -1, -1));
            } else {
                if(item.getItem().hasParam(CommonItemParam.SUBTYPE)) {
                    entityViewListener.onChangeWeapon(-1, 0);
                }
                entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.WEAR.ordinal(), itemId, -1, -1));
            }
            hideActionButtons();
            // Restores the empty-slot look of the chosen slot and its unhighlighted frame.
            addItemShadow(itemP);
            itemSlots.get(itemP).setTexture(new TextureInfo(CommonPack.FRAMES));
            return true;
        });

        // Records the item in the gravepack, sends the same wear action as take-off, then sends
        // TAKE for the id.
        drop.setOnClickListener(() -> {
            int itemId = item.getItem().getId();
            gravepack.addItem(itemId);
            if(secondWeapon) {
                entityViewListener.onChangeWeapon(-1, 1);
                entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.WEAR2.ordinal(), itemId, -1, -1));
            } else {
                if(item.getItem().hasParam(CommonItemParam.SUBTYPE)) {
                    entityViewListener.onChangeWeapon(-1, 0);
                }
                entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.WEAR.ordinal(), itemId, -1, -1));
            }
            entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.TAKE.ordinal(), itemId, -1, -1));
            hideActionButtons();
            addItemShadow(itemP);
            itemSlots.get(itemP).setTexture(new TextureInfo(CommonPack.FRAMES));
            return true;
        });
    }

    private void hideActionButtons() {
        for (Button actionButton : actionButtons) {
            ctx.getLayerManager().getWindowLayer().remove(actionButton);
        }
        // Emptying the list after removal keeps later calls from removing the same buttons again.
        actionButtons.clear();
    }

    @Override
    public void onReceivePacket(Object object) {
        // Each list packet replaces the stored list with the packet's own list object and redraws
        // only when visible.
        if(object instanceof MMONetwork.PacketPlayerParameters) {
            MMONetwork.PacketPlayerParameters packet = (MMONetwork.PacketPlayerParameters)object;
            this.parameters = packet.parameters;
            if(this.isVisible()) this.refresh();
        } else if(object instanceof MMONetwork.PacketPlayerAttributes) {
            MMONetwork.PacketPlayerAttributes packet = (MMONetwork.PacketPlayerAttributes)object;
            this.attributes = packet.attributes;
            if(this.isVisible()) this.refresh();
        } else if(object instanceof MMONetwork.PacketPlayerItems) {
            MMONetwork.PacketPlayerItems packet = (MMONetwork.PacketPlayerItems)object;
            this.unitItems = packet.items;
            if(this.isVisible()) this.refresh();
        } else if(object instanceof MMONetwork.PacketPlayerStats) {
            MMONetwork.PacketPlayerStats packet = (MMONetwork.PacketPlayerStats)object;
            // Stats at indexes 2 to 5 are max life, xp, xp per level and level points; a shorter
            // list changes nothing, but refresh still runs.
            if(packet.stats.size() >= 6) {
                this.maxLife = packet.stats.get(2);
                this.xp = packet.stats.get(3);
                this.xpLevel = packet.stats.get(4);
                this.levelPoints = packet.stats.get(5);
                // An open level-points popup is updated even when the tab is hidden, using the
                // attributes cached at that moment.
                if(this.levelPointsPopup!=null) {
                    this.levelPointsPopup.updateParameters(this.attributes, this.maxLife, this.levelPoints);
                }
            }
            if(this.isVisible()) this.refresh();
        }
    }
}
