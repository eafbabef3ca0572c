/*
 * Builds and shows an item-details popup, and formats the item's parameters as text lines. The
 * constructor puts a full-screen shadow on the popup layer and hangs a frame off it. It adds to
 * that frame a name label, a fixed pool of description labels, a close button, an enlarged copy of
 * the item view and up to four bonus icons. printItemParameters and addDescription fill the labels
 * in order, and the index that addDescription returns chooses the label for the free-text
 * description. Afterwards addButton can place extra buttons along the frame's bottom edge, and
 * close empties the whole popup layer.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.DisplayedParam;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.items.ItemParam;
import com.fenrivo.mmo.common.items.ItemValueType;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Layout depends on the game type in GS, so every size and offset below is a multiple of iconSize,
 * measured from the frame's centre.
 */
public class ItemDescription {
    /**
     * Parent of every element in the popup. addButton attaches later buttons here too.
     */
    private final Icon itemFrame;
    /**
     * One and a half times the UI icon width, truncated. For example, an icon width of 64 gives
     * 96.
     */
    private final int iconSize;
    private final GameContext ctx;
    private OnClickListener closeListener;
    /**
     * Centre slot for buttons in Omega only. The constructor sets it in each Omega layout branch,
     * and getBottomCenter reads it.
     */
    private V2d bottomPos;

    /**
     * The item shown is a new ItemView of the same item, so the caller's orgItemView is not moved
     * or resized. Each flag set to false draws its matching line (subtype and name, level and
     * ammo, two-handed) in the colour -65536 instead of the default colour.
     */
    public ItemDescription
            (GameContext ctx, ClientItemManager itemManager, ItemView orgItemView, boolean weaponValid, boolean levelValid,
                    boolean twoHandValid) {
        this.ctx = ctx;
        ItemView itemView;
        if (GS.isFT()) {
            itemView = new ItemView(ctx, orgItemView.getItem(), true);
        } else
        if (GS.isOmega()) {
            itemView = new ItemView(ctx, orgItemView.getItem(), false);
            itemView.addBorder(new TextureInfo(CommonPack.FRAMES, 6));
        } else {
            itemView = new ItemView(ctx, orgItemView.getItem(), new TextureInfo(MMORTSPack.SLOTS, 3));
        }

        Item item = itemView.getItem();
        V2d screenSize = ctx.getLayerManager().getScreenSize();

        iconSize = (int) (UIHelper.getIconSize().getX() * 1.5);

        // Omega keeps the origin here and moves the name later, in its own layout branch.
        V2d namePos = ConstantV2d.V0;
        if (GS.isMMORTS()) {
            itemView.setPosition(new V2d(iconSize * 1.24, (int) (iconSize * -0.06)));
            namePos = new V2d(-2 * iconSize, (int) (iconSize * 1.74));
            itemView.resize(new V2d((int) (iconSize * 1.6)));
        } else
            if (GS.isFT()) {
                itemView.setPosition(new V2d(iconSize , (int) (iconSize * 0.10)));
                namePos = new V2d((int) (-1.7 * iconSize), (int) (iconSize * 1.3));
                itemView.resize(new V2d((int) (iconSize * 1.5)));
            }
        // Centred on the screen and 4 units larger than it, so the shadow covers the whole screen
        // behind the frame.
        Icon shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), V2d.div(screenSize, 2),
                V2d.add(screenSize, 4));

        // Stays 0 for any game type not listed in the switch.
        int labelFontSize = 0;
        switch (GS.gameType) {
            case MMO:
                labelFontSize = (int) (iconSize / 2.8);
                break;
            case OMEGA:
                labelFontSize = iconSize / 3;
                break;
            case MMORTS:
                labelFontSize = iconSize / 4;
                break;
        }
        // Wide characters get half the wrap width (7 instead of 14), since each takes roughly
        // twice the room.
        boolean wideChar = ClientHelper.wideCharacters(item.getName());
        String name = TextUtil.wrapText(item.getName(), ClientHelper.wideCharacters(item.getName()) ?
                7 :
                14);
        String[] nameParts = name.split("\n");
        // A name that still needs three or more lines is wrapped again at a wider width with a
        // smaller font. For example, with iconSize 96 in MMO the font drops from 34 to 24.
        if (nameParts.length > 2) {
            name = TextUtil.wrapText(item.getName(), wideChar ? 11 : 22);
            labelFontSize = iconSize / 4;
            // smaller font and wrap size
        }
        TextInfo textInfo = new TextInfo("", labelFontSize, ClientGS.settings.DEFAULT_FONT_COLOR,
                ClientGS.settings.DEFAULT_BOLD_FONT);
        textInfo.setSpaceBetweenLines(-0.3f);
        TextLabel itemName = new TextLabel(ctx, textInfo, namePos);
        // The name, the description lines and the close button are placed from the frame's
        // centre, so they are drawn (and the button tapped) inside it.
        itemName.getSpriteModel().setContainsRelativePositioning(true);

        // Shared font size for every description label. It can shrink below when parameter lines
        // or the description text are long.
        int paramFontSize = (int) (iconSize / 4.5);
        int wrapDescription = GS.isOmega() ? 28 : 15;

        String description = item.hasParam(CommonItemParam.DESCRIPTION)
                ? item.getParamValue(CommonItemParam.DESCRIPTION).getText()
                : "";

        // These lines are formatted once and used twice: to choose the font size and, in
        // addDescription, to fill the labels.
        ArrayList<String> printedParameters = printItemParameters(item, ctx.getNotificationsManager());
        // Omega has wider frames and a wrap width of 28, so it skips these reductions.
        if (!GS.isOmega()) {
            for (String printedParam : printedParameters) {
                if (printedParam.length() > 15) {
                    paramFontSize = iconSize / 5;
                    break;
                }
            }

            if (description.length() > 45) {
                paramFontSize = iconSize / 5;
                wrapDescription = 20;
            }
        }
        // The wrap width is halved for wide characters. For example, 15 becomes 7 and 20 becomes
        // 10.
        wideChar = ClientHelper.wideCharacters(description);
        if (wideChar) {
            wrapDescription = (int) (wrapDescription * 1.0 / 2);
        }

        itemName.setText(name, weaponValid ? ClientGS.settings.DEFAULT_FONT_COLOR : -65536);

        // A fixed pool of labels. Any line that doesn't fit into it is dropped by addDescription.
        int linesCount = GS.isOmega() ? 15 : 7;
        ArrayList<TextLabel> itemDescriptions = new ArrayList<>();
        for (int i = 0; i < linesCount; i++) {
            V2d pos = ConstantV2d.V0;
            if (GS.isFT()) {
                // In FT the first line starts lower when the name wrapped into two lines, and each
                // later line steps down by 0.27 iconSize. For example, with iconSize 100 and a
                // one-line name, the lines sit at y 80, 53, 26 and so on.
                int y = (int) (nameParts.length > 1 ? 0.5 * iconSize : 0.8 * iconSize);
                pos = new V2d((int) (-1.7 * iconSize), (int) (y - i * iconSize * 0.27));
            } else if (GS.isMMORTS()) {
                int y = (int) (1.4 * iconSize);
                pos = new V2d(-2 * iconSize, (int) (y - i * iconSize * 0.27));
            }

            itemDescriptions.add(new TextLabel(ctx, new TextInfo("", paramFontSize, ClientGS.settings.DEFAULT_FONT_COLOR,
                    ClientGS.settings.DEFAULT_FONT), pos));
            itemDescriptions.get(itemDescriptions.size() - 1).getSpriteModel().setContainsRelativePositioning(true);
        }

        itemFrame = new Icon(ctx, new TextureInfo(
                GS.isOmega() ? CommonPack.UNIT_FRAME :
                        (GS.isFT() ? CommonPack.FRAME : CommonPack.FRAME_B)));

        // Returns the index of the first unused label, which then holds the description.
        int descriptionPos = addDescription(ctx, itemManager, itemDescriptions, printedParameters, item, weaponValid,
                levelValid, twoHandValid);

        // The description appears only if it is non-empty and a free label is left after the
        // parameter lines.
        if (itemDescriptions.size() > descriptionPos && !description.equals("")) {
            // Long descriptions that start near the top get a smaller font and a wider wrap. The
            // compound assignments truncate to int. For example, a font of 21 × 0.75 becomes 15,
            // and a wrap of 15 × 1.4 becomes 21.
            if (descriptionPos < 2 && description.length() > 60) {
                if (description.length() > 100) {
                    paramFontSize *= 0.75;
                    wrapDescription *= 1.4;
                } else {
                    paramFontSize *= 0.85;
                    wrapDescription *= 1.2;
                }
                itemDescriptions.get(descriptionPos).getSpriteModel().setTextInfo(new TextInfo("", paramFontSize,
                        ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT));
            }
            itemDescriptions.get(descriptionPos).setText(TextUtil.wrapText(description, wrapDescription),
                    ClientGS.settings.DEFAULT_FONT_COLOR);
        }

        V2d closeButtonPos;

        // Omega picks one of three frame layouts. One is for an item with description lines on a
        // portrait screen, one is for the same item on a landscape screen, and one is for an item
        // with no lines before the description.
        if (GS.isOmega()) {
            itemView.resize(new V2d((int) (iconSize * 1.3)));
            if (descriptionPos > 0) {
                if (screenSize.getX() < screenSize.getY()) {
                    itemFrame.getSpriteModel().setRequestedSize(new V2d(iconSize * 3.5, iconSize * 5));
                    itemName.getSpriteModel().setPosition(new V2d(-iconSize * 1.5, iconSize * 2.4));
                    itemView.setPosition(new V2d(-iconSize * 0.85, iconSize));
                    itemDescriptions.get(descriptionPos).getSpriteModel().setPosition(new V2d(iconSize, iconSize));
                    closeButtonPos = new V2d((int) (1.5 * iconSize), 2.2 * iconSize);

                    // Stacks every label downward in steps of 0.26 iconSize, starting at 0.3
                    // iconSize. This also repositions the description label placed just above.
                    for (int i = 0; i < itemDescriptions.size(); i++) {
                        V2d pos = new V2d(-iconSize * 1.5, iconSize * 0.3 - iconSize * 0.26 * i);
                        itemDescriptions.get(i).getSpriteModel().setPosition(pos);
                    }

                    bottomPos = new V2d(0, -iconSize * 3);
                } else {
                    itemFrame.getSpriteModel().setRequestedSize(new V2d(iconSize * 5, iconSize * 3.5));
                    itemName.getSpriteModel().setPosition(new V2d(-iconSize * 2.3, iconSize * 1.65));
                    itemView.setPosition(new V2d(-iconSize * 1.5, 0));

                    closeButtonPos = new V2d((int) (2.2 * iconSize), 1.5 * iconSize);

                    for (int i = 0; i < itemDescriptions.size(); i++) {
                        V2d pos = new V2d(-iconSize * 0.6, iconSize * 1.0 - iconSize * 0.26 * i);
                        itemDescriptions.get(i).getSpriteModel().setPosition(pos);
                    }

                    bottomPos = new V2d(0, -iconSize * 2.2);
                }
            } else {
                itemFrame.getSpriteModel().setRequestedSize(new V2d(iconSize * 3.5, iconSize * 3.5));
                itemName.getSpriteModel().setPosition(new V2d(-iconSize * 1.5, iconSize * 1.7));
                itemView.setPosition(new V2d(0, iconSize * 0.3));
                // Only the first label gets a position here, because with no earlier lines it
                // holds the description.
                itemDescriptions.get(descriptionPos).getSpriteModel().setPosition(new V2d(-iconSize * 1.5,
                        -iconSize * 0.4));
                closeButtonPos = new V2d((int) (1.5 * iconSize), 1.5 * iconSize);
                bottomPos = new V2d(0, -iconSize * 2.2);
            }
        } else {
            // FT and MMORTS use the frame sizes set below and keep the label positions computed in
            // the constructor's loop.
            closeButtonPos = new V2d((int) (1.6 * iconSize), 1.12 * iconSize);
            itemFrame.getSpriteModel().setRequestedSize(new V2d(iconSize * (GS.isMMORTS() ? 4.5 : 4),
                    iconSize * (GS.isMMORTS() ? 4 : 3)));
        }

        Button closeButton = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 12) :
                (new TextureInfo(CommonPack.UI_CONTROLLS, 11)), closeButtonPos, true);
        switch (GS.gameType) {
            case MMO:
                closeButton.setSize(UIHelper.getScaledIconSize(0.7));
                break;
            case OMEGA:
                closeButton.setSize(UIHelper.getScaledIconSize(0.5));
                break;
            case MMORTS:
                closeButton.setSize(new V2d((int) (iconSize * 0.8)));
                // MMORTS moves the button from its initial position to a corner of its larger
                // frame.
                closeButton.setPosition(new V2d((int) (1.7 * iconSize), 1.44 * iconSize));
                break;
        }
        // Returning true from the listener, after the popup is closed.
        closeButton.setOnClickListener(() -> {
            close();
            return true;
        });

        // The shadow goes onto the popup layer and everything else is nested under the frame. That
        // lets close() remove the whole popup by clearing that layer.
        ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
        shadow.add(itemFrame);
        itemFrame.add(itemName);
        itemFrame.add(closeButton);
        itemFrame.add(itemView);

        // Shows each bonus modifier as a category icon plus a signed percentage, for example
        // "+12%" for 12, "-5%" for -5 and "0%" for 0. The modifiers go two to a row, and the loop
        // stops once row reaches 2, so at most four are shown.
        if (item.hasParam(CommonItemParam.BONUS)) {
            HashMap<String, Integer> modifiers = item.getParamValue(CommonItemParam.BONUS).getModifiers();
            int row = 0;
            int col = 0;
            for (String modifier : modifiers.keySet()) {
                int val = modifiers.get(modifier);
                String valStr = (val > 0 ? "+" : "") + val + "%";
                V2d catPos = GS.isFT()
                        ? new V2d(iconSize * 0.4 + col * iconSize * 0.85, -iconSize * 0.84 - row * iconSize * 0.35)
                        : new V2d(iconSize * -2.1 + col * iconSize * 0.85, -iconSize * 0.84 - row * iconSize * 0.35);
                V2d p = new V2d(catPos);
                // In portrait Omega the frame is taller, so the bonus grid is shifted up and to
                // the right.
                if (GS.isOmega() && screenSize.getX() < screenSize.getY()) {
                    p.add(new V2d(iconSize * 2.1, 2.3 * iconSize));
                }
                Icon categoryIcon = new Icon(ctx, new TextureInfo(
                        TexturePack.getTexture("category_" + modifier)), p,
                        new V2d((int) (iconSize * 0.3)));
                TextLabel categoryBonus = new TextLabel(ctx, new TextInfo(valStr, (int) (iconSize * 0.15),
                        ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT),
                        V2d.add(p, new V2d(iconSize * 0.2, iconSize * 0.07)));
                itemFrame.add(categoryIcon);
                itemFrame.add(categoryBonus);

                if (col == 1) {
                    row++;
                    col = 0;
                } else {
                    col++;
                }

                if (row == 2) break;
            }
        }
        // The description labels are attached last, including those left empty.
        for (TextLabel itemDescription : itemDescriptions) {
            itemFrame.add(itemDescription);
        }
    }

    /**
     * Produces one line for each parameter that has an entry in DISPLAYED_PARAMS, in the order of
     * the item's parameter key set. A boolean parameter gives only its localized name, and only
     * when true. A numeric parameter gives "name: value" with an optional postfix, and gets a "+"
     * only when its prefix is "+-" and the value is above zero. For example, 5 becomes "+5", while
     * 0 and -3 print as they are. A string parameter gives "name: text". Any other value type is
     * skipped.
     */
    public static ArrayList<String> printItemParameters(Item item, NotificationsManager nm) {
        ArrayList<String> lines = new ArrayList<String>();
        for (ItemParam itemParam : item.getParams().keySet()) {
            DisplayedParam displayedParam = ClientGS.settings.DISPLAYED_PARAMS.get(itemParam.getName());
            if (displayedParam != null) {
                if (itemParam.getValueType() == ItemValueType.BOOLEAN) {
                    if (item.getParamValue(itemParam).isTrue()) {
                        lines.add(nm.getString(itemParam.getName().toLowerCase(Locale.ENGLISH)));
                    }
                } else if (itemParam.getValueType() == ItemValueType.INTEGER
                        || itemParam.getValueType() == ItemValueType.LONG) {
                    // INTEGER values come through getParam and LONG values through getLong, so
                    // both types share one formatting path.
                    long value = itemParam.getValueType() == ItemValueType.INTEGER
                            ? item.getParam(itemParam)
                            : item.getParamValue(itemParam).getLong();
                    String prefix = "";
                    if (displayedParam.prefix != null
                            && displayedParam.prefix.equals("+-") && value > 0) {
                        prefix = "+";
                    }
                    String txt = nm.getString(itemParam.getName().toLowerCase(Locale.ENGLISH)) + ": " + prefix + value +
                            (displayedParam.postfix != null ? displayedParam.postfix : "");
                    lines.add(txt);
                } else if (itemParam.getValueType() == ItemValueType.STRING) {
                    String txt = nm.getString(itemParam.getName().toLowerCase(Locale.ENGLISH)) + ": " +
                            item.getParamValue(itemParam).getText();
                    lines.add(txt);
                }
            }
        }
        return lines;
    }

    /**
     * Fills the labels in a fixed order: subtype (not in Omega), the formatted parameters, level,
     * the name of a matching ammo item, and two-handed. It checks the size before each write, so
     * lines that don't fit are dropped. It returns the index of the next unused label. For
     * example, an item with a subtype and three displayed parameters in a pool of 7 labels returns
     * 4.
     */
    public static int addDescription(GameContext ctx, ClientItemManager itemManager, ArrayList<TextLabel> itemDescriptions,
                                     ArrayList<String> printedParameters, Item item, boolean weaponValid,
                                     boolean levelValid, boolean twoHandValid) {
        NotificationsManager nm = ctx.getNotificationsManager();
        int descPos = 0;

        if (!GS.isOmega() && item.hasParam(CommonItemParam.SUBTYPE) && itemDescriptions.size() >
                descPos) {
            itemDescriptions.get(descPos++).setText(nm.getString("type") + ": " + nm.getString(item
                            .getParamValue(CommonItemParam.SUBTYPE).getText()),
                    weaponValid ? ClientGS.settings.DEFAULT_FONT_COLOR : -65536);
        }

        // Stops at the first line that has no free label, so later parameters are not shown.
        for (String line : printedParameters) {
            if (itemDescriptions.size() > descPos) {
                itemDescriptions.get(descPos++).setText(line, ClientGS.settings.DEFAULT_FONT_COLOR);
            } else {
                break;
            }
        }

        if (item.hasParam(CommonItemParam.LEVEL)) {
            int lvl = item.getParam(CommonItemParam.LEVEL);
            if (itemDescriptions.size() > descPos) {
                itemDescriptions.get(descPos++).setText(nm.getString("level") + ": " + lvl,
                        (levelValid ? ClientGS.settings.DEFAULT_FONT_COLOR : -65536));
            }
        }

        if (item.hasParam(CommonItemParam.AMMO_TYPE)) {
            int ammoType = item.getParam(CommonItemParam.AMMO_TYPE);
            if (itemDescriptions.size() > descPos) {
                // Uses the first stackable item known to the item manager that has the same
                // AMMO_TYPE. If none matches, no line is added and descPos is unchanged.
                ArrayList<Item> ammos = itemManager.getItems(CommonItemParam.STACKABLE);
                for (Item ammoItem : ammos) {
                    if (ammoItem.hasParam(CommonItemParam.AMMO_TYPE) &&
                            ammoItem.getParam(CommonItemParam.AMMO_TYPE) == ammoType) {
                        // The ammo line uses the levelValid flag for its colour.
                        itemDescriptions.get(descPos++).setText(ammoItem.getName(),
                                (levelValid ? ClientGS.settings.DEFAULT_FONT_COLOR : -65536));
                        break;
                    }
                }
            }
        }

        // Adds the line whenever the parameter is present, whatever its value.
        if (item.hasParam(CommonItemParam.TWOHAND) && itemDescriptions.size() > descPos) {
            itemDescriptions.get(descPos++).setText(nm.getString("two_handed"),
                    (twoHandValid ? ClientGS.settings.DEFAULT_FONT_COLOR : -65536));
        }
        return descPos;
    }

    public void setOnClose(OnClickListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Clears everything on the popup layer, not only this popup, and then notifies the listener
     * set by setOnClose, if there is one.
     */
    public void close() {
        ctx.getLayerManager().getPopupLayer().clear();
        if (closeListener != null) {
            closeListener.onClick();
        }
    }

    private V2d getBottomRight() {
        return new V2d(iconSize, getBottom());
    }

    private V2d getBottomLeft() {
        return new V2d(-iconSize, getBottom());
    }

    /**
     * The button row's y offset from the frame centre. It sits higher in MMORTS and lower in
     * vertical Omega, where the frame is taller.
     */
    private int getBottom() {
        if (GS.isMMORTS()) {
            return (int) (iconSize * -1.38);
        } else if (GS.isOmega() && ctx.getLayerManager().isVertical()) {
            return (int) (-2.8 * iconSize);
        }
        return -2 * iconSize;
    }

    /**
     * Omega returns the position the constructor stored for its chosen layout. The other game
     * types centre the button on the common bottom line.
     */
    private V2d getBottomCenter() {
        if (GS.isOmega()) {
            return bottomPos;
        }
        return new V2d(0, getBottom());
    }

    /**
     * pos 0, 1 and 2 mean left, centre and right. Any other value keeps the button's current
     * position, but the button is still attached and resized.
     */
    public void addButton(Button button, int pos) {
        if (pos == 0) {
            button.setPosition(getBottomLeft());
        } else if (pos == 1) {
            button.setPosition(getBottomCenter());
        } else if (pos == 2) {
            button.setPosition(getBottomRight());
        }
        itemFrame.add(button);

        // Omega buttons are wide and short: 1.3 × 0.5 iconSize. MMORTS then moves them to its own
        // offsets, so its centre slot sits left of centre, at -0.78 iconSize.
        if (GS.isOmega()) {
            button.setSize(new V2d(iconSize * 1.3, iconSize / 2));
        } else if (GS.isMMORTS()) {
            button.setSize(new V2d((int) (iconSize * 0.8)));
            if (pos == 0) {
                button.setPosition(new V2d(iconSize * -1.66, getBottom()));
            } else if (pos == 1) {
                button.setPosition(new V2d(iconSize * -0.78, getBottom()));
            } else if (pos == 2) {
                button.setPosition(new V2d(iconSize * 1.66, getBottom()));
            }
        } else {
            button.setSize(new V2d(iconSize));
        }
    }
}
