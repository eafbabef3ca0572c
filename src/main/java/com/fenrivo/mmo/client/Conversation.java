/*
 * Shows a popup dialog that steps through a list of sentences and replaces item tags in each
 * sentence with item icons. The constructors store the sentences and call screenResized. That
 * method builds the frame, text label and buttons, and wires OK to advance or close and Cancel to
 * close; both report the result to the optional listener. getSentenceText and updateIcons share
 * the itemViews list: the first swaps it for the current sentence, and the second attaches and
 * places the views inside the frame. visible and sentenceNr track progress, and once the dialog is
 * closed screenResized does nothing.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.Sentence;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.RandomGenerator;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dialog made of sentences. OK moves to the next sentence (or ends the dialog), CANCEL ends it. Item tags in the
 * text are shown as item icons.
 */
public class Conversation {
    /**
     * Item manager used to create the items shown in the text.
     */
    public static ClientItemManager itemManager;
    private final GameContext ctx;
    private final ArrayList<Sentence> sentences;
    private final ConversationListener conversationListener;
    /**
     * Index of the sentence on screen; either button sets it to -1 when it closes the dialog.
     */
    private int sentenceNr;
    private Icon shadow;
    private TextLabel text;
    private Button buttonOk, buttonCancel;
    /**
     * Cleared when the dialog closes; screenResized rebuilds the layout only while it is true.
     */
    private boolean visible = true;
    /**
     * Item icons for the current sentence; getSentenceText replaces the list and updateIcons
     * attaches it to shadow.
     */
    private ArrayList<ItemView> itemViews = new ArrayList<>();
    /**
     * Set by setRandomButtonPosition so that screenResized repeats the random layout after a
     * rebuild.
     */
    private boolean randomButtonPosition;
    /**
     * Held in a field so the lambda can unregister itself after its first packet.
     */
    private PacketListener translatePacketListener;

    public Conversation(GameContext ctx, ArrayList<Sentence> sentences, ConversationListener conversationListener) {
        this.ctx = ctx;
        this.sentences = sentences;
        this.conversationListener = conversationListener;
        sentenceNr = 0;
        // Builds the UI at once, so ctx and the sentences must be set before this call; sentenceNr
        // 0 selects the first sentence.
        screenResized(ctx.getLayerManager().getScreenSize());
    }

    /**
     * Dialog with a single sentence.
     *
     * @param text                 Key of the dialog text, looked up in the notifications manager.
     * @param conversationListener Listener that receives information about cancel/ok.
     */
    public Conversation(GameContext ctx, String text, ConversationListener conversationListener) {
        this.ctx = ctx;
        sentences = new ArrayList<>();
        // The key is resolved once here, and the single sentence is marked as not the player's
        // own, so it gets the default text color.
        sentences.add(new Sentence(false,
                ctx.getNotificationsManager().getString(text)));
        this.conversationListener = conversationListener;
        sentenceNr = 0;
        screenResized(ctx.getLayerManager().getScreenSize());
    }

    /**
     * Finds tags like "img:item_123" (optionally "img:item_123:5" with a count), removes them from the text and
     * creates item views for them.
     */
    public static ItemViewsAndTxt extractItemsFromText(GameContext ctx, String txt, boolean border) {
        ArrayList<ItemView> itemViews = new ArrayList<>();
        // Text without the prefix skips the regex and comes back unchanged with an empty icon
        // list.
        if (txt.contains("img:")) {
            // The lazy group ends at the first space, so a tag needs a trailing space to match; a
            // tag at the very end of the text stays in it.
            Pattern pattern = Pattern.compile("img:(.*?) ");
            Matcher matcher = pattern.matcher(txt);
            // The matcher scans the original string, so the replacements below do not shift the
            // remaining matches.
            while (matcher.find()) {
                String imgName = matcher.group(1);
                // Only the tag is removed, not the space after it, and replace removes every
                // occurrence of the same tag: "Take img:item_12:3 now" becomes "Take  now".
                txt = txt.replace("img:" + imgName, "");
                if (imgName.startsWith("item_")) {
                    String itemStr = imgName.replaceAll("item_", "");
                    int count = 0;
                    // A count suffix is split off, so "12:3" gives item id 12 and count 3; without
                    // a suffix count stays 0 and no number is drawn. A non-numeric id or count
                    // makes Integer.parseInt throw NumberFormatException out of this method.
                    if (itemStr.contains(":")) {
                        String nrStr[] = itemStr.split(":");
                        itemStr = nrStr[0];
                        count = Integer.parseInt(nrStr[1]);
                    }
                    int itemId = Integer.parseInt(itemStr);
                    // Uses the static itemManager, which must be assigned before any item tag is
                    // parsed; an id that yields null is dropped, while its tag is still removed
                    // from the text.
                    Item item = itemManager.createItemById(itemId);
                    if (item != null) {
                        ItemView itemView = new ItemView(ctx, item,
                                GS.isFT() && border ? new TextureInfo(CommonPack.FRAME_B) : null);
                        if (count > 0) {
                            itemView.displayValue(count);
                        }
                        itemViews.add(itemView);
                    }
                }
            }
        }
        ItemViewsAndTxt ret = new ItemViewsAndTxt();
        ret.itemViews = itemViews;
        ret.txt = txt;
        return ret;
    }

    private boolean isVertical() {
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        // A square screen counts as landscape.
        return screenSize.getX() < screenSize.getY();
    }

    /**
     * Wraps the sentence text; text with wide characters is wrapped with a shorter line length.
     */
    private String getSentenceText(Sentence sentence) {
        String txt = sentence.getText();
        // Detaches the previous sentence's icons before the list is replaced, so shadow must
        // already exist; the new icons are attached only when updateIcons runs.
        removeItemViews();
        ItemViewsAndTxt itemsAndTxt = extractItemsFromText(ctx, txt, true);
        itemViews = itemsAndTxt.itemViews;
        txt = itemsAndTxt.txt;
        boolean wideChar = ClientHelper.wideCharacters(txt);
        // Line length in characters: 16 with wide characters, 33 otherwise.
        int count = wideChar ? 16 : 33;
        if (GS.isOmega() && !isVertical()) {
            // The compound assignment truncates back to int, so on a landscape screen 33 becomes
            // 56 and 16 becomes 27.
            count *= 1.7;
        }
        if (wideChar) {
            // Wide-character text is cut at the line length even inside words.
            return TextUtil.wrapTextCuttingWords(txt, count);
        } else {
            return ClientHelper.wrapText(count, txt);
        }
    }

    private void removeItemViews() {
        for (ItemView itemView : itemViews) {
            shadow.remove(itemView);
        }
    }

    /**
     * Update item views within the chat window.
     */
    private void updateIcons() {
        for (int i = 0; i < itemViews.size(); i++) {
            ItemView itemView = itemViews.get(i);
            // Because of the containment check, repeated calls add each view only once;
            // screenResized calls this method twice.
            if (!shadow.getContainedPlayables().contains(itemView)) {
                shadow.add(itemView);
            }
            int iconSize = UIHelper.getIconSize().getX();
            itemView.resize(new V2d(iconSize));
            // Icons sit in a row one icon size below the frame center, starting two icons to the
            // left; with iconSize 64, icon 0 is at (-128,-64) and icon 1 at (-64,-64).
            itemView.setPosition(new V2d(-iconSize * 2 + iconSize * i, -iconSize));
            itemView.setItemContainer(item -> {

            });
        }
    }

    /**
     * Builds the dialog layout for the given screen size; also called from the constructors.
     */
    public void screenResized(V2d screenSize) {
        if (visible) {
            V2d center = V2d.div(screenSize, 2);
            // On screens shorter than 500 pixels the dialog is shifted 40 pixels along y.
            if (screenSize.getY() < 500) {
                center.add(0, 40);
            }
            int iconSize = UIHelper.getIconSize().getX();
            // -1 equals 0xffffffff; the color for the player's own sentences differs from it only
            // outside the Omega layout.
            int textColor = GS.isOmega() ? 0xff6a914e : -1;
            int myTextColor = GS.isOmega() ? 0xff6a914e : 0xff8eb8b6;
            if (GS.isOmega()) {
                // The Omega frame spans the whole screen plus 4 pixels; the other layout uses a
                // fixed box of 6 by 4 icons.
                shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7),
                        center, V2d.add(screenSize, 4)
                );
            } else {
                shadow = new Icon(ctx, new TextureInfo(CommonPack.CHAT_FRAME), center,
                        new V2d(6 * iconSize, 4 * iconSize));
            }
            ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
            // Calling getSentenceText here also fills itemViews for the first sentence, which
            // updateIcons then attaches.
            TextInfo ti = new TextInfo(getSentenceText(sentences.get(sentenceNr)),
                    iconSize / 3,
                    sentences.get(sentenceNr).isMy() ? myTextColor : textColor,
                    GS.isOmega() ? ClientGS.settings.DEFAULT_BOLD_FONT : ClientGS.settings.DEFAULT_FONT);
            text = new TextLabel(ctx, ti);
            shadow.add(text);
            if (GS.isOmega()) {
                buttonOk = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS),
                        new TextInfo(ctx.getNotificationsManager().getString("accept"),
                                iconSize / 3, 0xff000000, ClientGS.settings.DEFAULT_BOLD_FONT));
                buttonCancel = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS, 1),
                        new TextInfo(ctx.getNotificationsManager().getString("decline"),
                                iconSize / 3, 0xff000000, ClientGS.settings.DEFAULT_BOLD_FONT));
            } else {
                buttonOk = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 0));
                buttonCancel = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 1));
            }
            shadow.add(buttonOk);
            shadow.add(buttonCancel);
            updateIcons();
            buttonOk.setOnClickListener(() -> {
                // With two sentences, the first click moves sentenceNr to 1 and shows the second
                // sentence; the next click makes it 2, equal to the size, and the dialog closes
                // with ok true.
                if (++sentenceNr < sentences.size()) {
                    text.setText(getSentenceText(sentences.get(sentenceNr)),
                            sentences.get(sentenceNr).isMy() ? myTextColor : textColor
                            );
                    updateIcons();
                } else {
                    // Marks the dialog closed, removes the frame and icons, and hides it before
                    // notifying the listener, which may be null.
                    sentenceNr = -1;
                    ctx.getLayerManager().getPopupLayer().remove(shadow);
                    removeItemViews();
                    visible = false;
                    if (conversationListener != null) {
                        conversationListener.onConversationEnd(true);
                    }
                }
                return true;
            });
            // Cancel closes the dialog at once from any sentence and reports false.
            buttonCancel.setOnClickListener(() -> {
                sentenceNr = -1;
                ctx.getLayerManager().getPopupLayer().remove(shadow);
                removeItemViews();
                visible = false;
                if (conversationListener != null) {
                    conversationListener.onConversationEnd(false);
                }
                return true;
            });
            if (GS.isOmega()) {
                buttonOk.getSpriteModel().setRequestedSize(new V2d(iconSize * 2, iconSize));
                buttonCancel.getSpriteModel().setRequestedSize(new V2d(iconSize * 2, iconSize));
            } else {
                buttonOk.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
                buttonCancel.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
            }
            if (GS.isOmega()) {
                text.getSpriteModel().setPosition(new V2d((int) (-(isVertical() ? 2.8 : 4.4) * iconSize), (int) (2.6 * iconSize)));
            } else {
                text.getSpriteModel().setPosition(new V2d((int) (-2.8 * iconSize), (int) (1.8 * iconSize)));
            }
            updateIcons();
            // Horizontal button offset in icon sizes: 2.0 for Omega landscape, 1.5 for Omega
            // portrait, 1.0 otherwise. With iconSize 64 outside Omega, OK lands at (64,-128) and
            // Cancel at (-64,-128).
            float ratio = GS.isOmega() ? screenSize.getX() > screenSize.getY() ? 2.0f : 1.5f : 1.0f;
            int buttonYPos = -2 * iconSize;
            if (GS.isOmega() && isVertical()) {
                buttonYPos = -3 * iconSize;
            }
            buttonOk.setPosition(new V2d((int) (ratio * iconSize), buttonYPos));
            // Cancel is centered at x 0 only when shadow does not report buttonOk among its
            // contents.
            if (!shadow.getContainedPlayables().contains(buttonOk)) {
                buttonCancel.setPosition(new V2d(0, buttonYPos));
            } else {
                buttonCancel.setPosition(new V2d((int) (-ratio * iconSize), buttonYPos));
            }
            // Reapplies the random layout after a rebuild, which also removes Cancel again.
            if (randomButtonPosition) {
                setRandomButtonPosition();
            }
        }
    }

    public void setEntityViewListener(EntityViewListener entityViewListener) {
        // Reads the sentence shown at call time, so this must run after the constructor has built
        // shadow and before the dialog closes; with sentenceNr -1 the list lookup throws.
        String txt = sentences.get(sentenceNr).getText();
        // Only text in the form "name: message" gets a translate button.
        if (txt.contains(": ")) {
            int iconSize = UIHelper.getIconSize().getX();
            Button translateButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 22));
            translateButton.getSpriteModel().setRequestedSize(new V2d((int) (iconSize * (GS.isOmega() ? 0.8 : 0.5))));
            translateButton.setPosition(new V2d(iconSize * 2.5, -iconSize * (GS.isOmega() ? 1.0 : 1.5)));
            shadow.add(translateButton);
            translateButton.setOnClickListener(() -> {
                // The button removes itself, so one click sends one translate request.
                shadow.remove(translateButton);
                // Splits at the first ": " only, so "Red Fox: hi: there" gives player "Red Fox"
                // and message "hi: there", sent as "/translate Red+Fox hi: there".
                String str[] = txt.split(": ", 2);
                String player = str[0];
                String msg = str[1];
                entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " + player.replaceAll(" ", "+") + " " + msg));
                //add listener
                translatePacketListener = object -> {
                    if (object instanceof MMONetwork.PacketChatMsgColored) {
                        MMONetwork.PacketChatMsgColored packet = (MMONetwork.PacketChatMsgColored) object;
                        text.setText(packet.msg, packet.color);
                    }
                    entityViewListener.unregisterPacketListener(translatePacketListener);
                };
                entityViewListener.registerPacketListener(MMONetwork.PacketChatMsgColored.class, translatePacketListener);
                return true;
            });
        }
    }

    public boolean isClosed() {
        return !visible;
    }

    public void setRandomButtonPosition() {
        randomButtonPosition = true;
        V2f buttonPos = buttonOk.getSpriteModel().getPosition();
        // Moves OK from its current spot by (-3 + nextInt(5)) icon sizes across and nextInt(4)
        // icon sizes vertically; Cancel is then removed, so OK is the only way to close.
        buttonOk.getSpriteModel().setPosition(new V2d(buttonPos.getX() + (-3 + RandomGenerator.nextInt(5)) * UIHelper.getIconSize().getX(),
                buttonPos.getY() + RandomGenerator.nextInt(4) * UIHelper.getIconSize().getX()));
        shadow.remove(buttonCancel);
    }

}
