/*
 * Shows one item as a clickable tile. The constructor picks the item's texture. It then either
 * uses a frame as the tile's own sprite, with the item icon as a child, or uses the item texture
 * directly. Value and price labels are child Number playables placed and sized from the sprite's
 * requested width, so resize, scale, addBorder and removeBorder call updateValue again. A single
 * click inside the tile is reported to the ItemsContainer given to setItemContainer.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.Number;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

public class ItemView extends Playable implements Comparable<ItemView> {
    private final Item item;
    private ItemsContainer container;
    private Icon icon;
    private Number number;
    private Icon superIcon;
    private boolean border;
    private int fullPrice;
    private Number valueNumber;
    private boolean available = true;

    public ItemView(final GameContext ctx, final Item item) {
        this(ctx, item, true);
    }

    public ItemView(final GameContext ctx, final Item item, final boolean border) {
        this(ctx, item, (border) ? new TextureInfo(CommonPack.ITEM_FRAME) : null);
    }

    public ItemView(final GameContext ctx, final Item item, final TextureInfo frame) {
        super(ctx);
        this.item = item;
        border = frame != null;
        TextureInfo texture;
        if (item.isEntity()) {
            int entityId = item.getCoreId();
            texture = ctx.getEntityViewMaker().getTexture(entityId);
        } else {
            // An icon string starting with a digit is a frame index in the shared items pack, and
            // any other string names a pack under items/. A MATRIX parameter selects a separately
            // cached pack carrying that colour matrix.
            if (Character.isDigit(item.getIcon().charAt(0))) {
                TexturePack texturePack = TexturePack.getTexture("items",
                    item.hasParam(CommonItemParam.MATRIX) ? item.getParamValue(CommonItemParam.MATRIX).getMatrix() : null);
                texture = new TextureInfo(texturePack, Integer.parseInt(item.getIcon()));
            } else {
                texture = new TextureInfo(TexturePack.getTexture("items/" + item
                    .getIcon(), item.hasParam(CommonItemParam.MATRIX) ? item.getParamValue(CommonItemParam.MATRIX).getMatrix() : null));
            }
        }

        if (frame != null) {
            // In Omega mode the unknown item gets a fixed frame from CommonPack.FRAMES instead of
            // the one passed in.
            if (item.getId() == Item.UNKNOWN_ITEM_ID && GS.isOmega()) {
                spriteModel = new SpriteModel(new TextureInfo(CommonPack.FRAMES, 5));
            } else {
                spriteModel = new SpriteModel(frame);
            }

            icon = new Icon(ctx, texture);
            add(icon);
        } else {
            spriteModel = new SpriteModel(texture);
        }

        // Ids strictly between 10000 and 30000 get an overlay: 15000 uses frame 0, 25000 uses
        // frame 1, and 10000 or 30000 get none.
        if (item.getId() > 10000 && item.getId() < 30000) {
            superIcon = new Icon(ctx, new TextureInfo(CommonPack.SUPER_ITEMS, item.getId() < 20000 ? 0 : 1));
            add(superIcon);
        }

        updateValue();
    }

    /**
     * For ids at or above GS.ENTITY_ITEMS_END with a positive value1, COMBINE_VALUE shows
     * value1*100+value2, so 3 and 45 give 345. Without COMBINE_VALUE, value1 shows when
     * DISPLAY_VALUE is missing or 1. DISPLAY_VALUE 2 shows a positive value2 for any id and
     * replaces any number shown earlier.
     */
    private void updateValue() {
        if (item.getId() >= GS.ENTITY_ITEMS_END) {
            if (item.getValue1() > 0) {
                if (item.hasParam(CommonItemParam.COMBINE_VALUE)) {
                    displayValue(item.getValue1() * 100 + item.getValue2());
                } else if (!item.hasParam(CommonItemParam.DISPLAY_VALUE) || item.getParam(CommonItemParam.DISPLAY_VALUE) == 1) {
                    displayValue(item.getValue1());
                }
            }
        }
        if (item.getValue2() > 0 && item.hasParam(CommonItemParam.DISPLAY_VALUE) && item.getParam(CommonItemParam.DISPLAY_VALUE) == 2) {
            displayValue(item.getValue2());
        }
    }

    public void addBorder(final TextureInfo textureInfo) {
        border = true;
        icon = new Icon(ctx, textureInfo);
        icon.getSpriteModel().setRequestedSize(spriteModel.getRequestedSize());
        add(icon);
        updateValue();
    }

    public void addLabel(final TextLabel textLabel) {
        border = false;
        add(textLabel);
    }

    public void removeBorder() {
        // Removes every child, including the icon, overlay, value and price numbers; only the
        // value number is put back, by updateValue.
        playables.clear();
        border = false;
        updateValue();
    }

    public void resize(final V2d size) {
        getSpriteModel().setRequestedSize(size);
        if (icon != null) {
            icon.getSpriteModel().setRequestedSize(size);
        }
        if (superIcon != null) {
            superIcon.getSpriteModel().setRequestedSize(size);
        }
        // Only the value number is rebuilt for the new size; a price number keeps its old size and
        // position until setPrice runs again.
        updateValue();
    }

    public void scale(final double scale) {
        getSpriteModel().scale(scale);
        if (icon != null) {
            icon.getSpriteModel().scale(scale);
        }
        if (superIcon != null) {
            superIcon.getSpriteModel().scale(scale);
        }
        updateValue();
    }

    public void setItemContainer(final ItemsContainer parent) {
        container = parent;
    }

    public void setPosition(final V2d position) {
        spriteModel.setPosition(position);
    }

    public void setPosition(final V2f position) {
        spriteModel.setPosition(position);
    }

    @Override
    public boolean onEvent(final Event event) {
        if (event.getEventType() == Event.SINGLE_CLICK) {
            if (Calculator.contains(spriteModel.getPosition(), getSpriteModel().getRequestedSize(), ((UIEvent) event).getPosition())) {
                // A hit is consumed even without a container, but the click sound, vibration and
                // callback happen only when one is set.
                if (container != null) {
                    ctx.getEffectsManager().playSound(SoundDefinitions.CLICK.getName());
                    ctx.getEffectsManager().vibrate(ClientGS.settings.CLICK_VIBRATE_TIME);
                    container.itemClicked(this);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean drawParentFirst() {
        // In Omega mode the parent is drawn first when a price is shown or the view is unframed,
        // so a framed view without a price draws its children first; other modes always draw the
        // parent first.
        if (GS.isOmega()) {
            if (number != null) {
                return true;
            }
            return !border;
        } else {
            return true;
        }
    }

    public int getValue() {
        // Defaults to 1 when no value number is shown.
        return (valueNumber != null) ? (int) valueNumber.getNumber() : 1;
    }

    public void displayValue(final int value) {
        if (valueNumber != null) {
            playables.remove(valueNumber);
        }
        // For a width of 96 the font size is 22 in Omega mode and 32 otherwise, and the
        // default-mode offset is (-32, -32).
        int size = spriteModel.getRequestedSize().getX();
        V2d pos;
        if (GS.isFT()) {
            pos = new V2d(0, size / 3);
        } else if (GS.isOmega()) {
            pos = new V2d((int) (-size / 2.7), size / 2.8);
        } else {
            pos = new V2d(-size / 3, -size / 3);
        }
        valueNumber = new Number(ctx, pos, value, (GS.isOmega()) ? FontType.OMEGA_YELLOW_BOLD : FontType.BLACK, (int) (size /
            ((GS.isOmega()) ? 4.2 : 3.0)), GS.isOmega() ? TextAlign.LEFT : TextAlign.CENTER);
        add(valueNumber);
    }

    @Override
    public int compareTo(ItemView o) {
        return item.getId() - o.getItem().getId();
    }

    public Item getItem() {
        return item;
    }

    public int getPrice() {
        return fullPrice;
    }

    public void setPrice(int price) {
        // A negative price marks the item unavailable; its absolute value is stored and drawn in
        // red.
        available = true;
        if (price < 0) {
            price = -price;
            available = false;
        }
        fullPrice = price;
        Character unit = null;
        // Prices above 9999 are shortened by integer division: 25000 shows as 25k, 1500000 becomes
        // 1500 and then 1m, and 9999 is shown in full.
        if (price > 9999) {
            price = price / 1000;
            if (price > 999) {
                price = price / 1000;
                unit = 'm';
            } else {
                unit = 'k';
            }
        }
        if (number != null) {
            playables.remove(number);
        }
        int size = spriteModel.getRequestedSize().getX();
        FontType type = (GS.isOmega()) ? FontType.OMEGA_BOLD : FontType.WHITE;
        if (!available) {
            type = FontType.RED;
        }
        // In Omega mode the price sits at the opposite vertical offset from the value number;
        // otherwise it is centred horizontally.
        V2d pos = GS.isOmega() ? new V2d((int) (-size / 2.7), -size / 2.8) : new V2d(0, -size / 3);
        number = new Number(ctx, pos, price, type, (int) (size / ((GS.isOmega()) ? 4.2 : 3.0)), GS.isOmega() ? TextAlign.LEFT
            : TextAlign.CENTER, unit);
        number.getSpriteModel().getTextInfo().setShadow(new V2f(0, 0.1f));
        add(number);
    }

    public boolean isAvailable() {
        return available;
    }
}
