/*
 * Shows the last few chat and notification lines as clickable text labels near the top of the
 * screen, and attaches a row of action buttons to a tapped line. Incoming text goes through
 * addMessage into addWrapMessage, which splits it to fit the width and keeps a bounded message
 * list; updateChat then copies that list onto the labels. The labels only exist after
 * setScreenSize, which builds them once and repositions them on every call, so messages that
 * arrive before the first setScreenSize are dropped. The constructor installs this object as the
 * context's notifications manager and forwards string lookups to the manager it replaced.
 */
package com.fenrivo.mmo.client.omega;

import com.fenrivo.mmo.client.ChatManager;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Message;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class OmegaChatManager extends Playable implements ChatManager, NotificationsManager {
    /**
     * Messages currently on screen, oldest first; addWrapMessage keeps this list at most
     * linesCount long.
     */
    private final ArrayList<Message> msgs = new ArrayList<>(30);
    /**
     * Four lines normally, or six when the small_chat_font setting is true; the value is fixed
     * once construction finishes.
     */
    private int linesCount = 4;
    private final ArrayList<TextLabel> labels = new ArrayList<>(linesCount / 2);
    private final Icon top;
    /**
     * The notifications manager installed before this one; getString forwards to it.
     */
    private final NotificationsManager parentNotificationsManager;
    private final boolean smallFont;
    private V2d screenSize;
    private final Icon notchCover;
    private final ArrayList<Playable> buttonsOnTop;
    private final EntityViewListener entityViewListener;
    private final OmegaGUI omegaGUI;

    public OmegaChatManager(GameContext ctx, Icon top, ArrayList<Playable> buttonsOnTop, EntityViewListener entityViewListener, OmegaGUI omegaGUI) {
        super(ctx);
        this.top = top;
        this.buttonsOnTop = buttonsOnTop;
        this.entityViewListener = entityViewListener;
        this.omegaGUI = omegaGUI;
        smallFont = Boolean.parseBoolean(ctx.getFilesManager().readSetting("small_chat_font", "false"));
        if (smallFont) linesCount = 6;
        parentNotificationsManager = ctx.getNotificationsManager();
        // The previous manager is read first, so notifications posted through the context now land
        // in this chat while text lookups still reach the old manager.
        ctx.setNotificationsManager(this);
        notchCover = new Icon(ctx, new TextureInfo(OmegaPack.TOP));
    }

    @Override
    public void addMessage(String id, String msg, int color) {
        if (ClientGS.SCREENSHOTS) return;
        L.d("rcv messagefrom " + id + " msg: " + msg);
        // No labels exist until setScreenSize has run, so earlier messages are discarded rather
        // than queued.
        if (screenSize == null) return;
        addWrapMessage(id, msg, color, msg);
    }

    public void addWrapMessage(String id, String msg, int color, String wholeMessage) {
        // A colour of -1 asks for the default font colour.
        if (color == -1) color = ClientGS.settings.DEFAULT_FONT_COLOR;
        L.d("rcv messagefrom " + id + " msg: " + msg);
        String line = msg;
        if (id.length() > 0) line = id + ": " + msg;
        int iconSize = UIHelper.getIconSize().getX();
        // The usable width is the screen width less 5.4 icons in landscape, or less 2 icons in
        // portrait.
        int width = screenSize.getX() > screenSize.getY() ? (int) (screenSize.getX() - iconSize * 5.4) : screenSize.getX() - iconSize * 2;
        int i;
        // Shortens the line one character at a time from the end until the measured prefix fits;
        // chopIdx is then the length of the longest fitting prefix, or 0 if nothing fits.
        for (i = 0; i < line.length(); i++) {
            String submsg = line.substring(0, line.length() - i);
            int textWidth = (int) ctx.getGameListener().measureText(submsg, ClientGS.settings.DEFAULT_FONT, (int) (iconSize / (smallFont ? 4.0 : 2.6))).getX();
            if (textWidth < width) {
                break;
            }

        }
        int chopIdx = line.length() - i;
        if (line.length() > chopIdx) {
            // Converts the fitting length of the whole line back to a position in msg by removing
            // id.length() + 2 characters for the name prefix. For example, id "Bob" and chopIdx 20
            // give idx 15. Each half is then wrapped again with the prefix added back. If idx is
            // not positive, the message is dropped.
            int idx = chopIdx - id.length() - 2;
            if (idx > 0) {
                addWrapMessage(id, msg.substring(0, idx), color, wholeMessage);
                addWrapMessage(id, msg.substring(idx), color, wholeMessage);
            }

            return;
        }
        // Keeps only the newest linesCount pieces, so a message that wraps into more pieces than
        // that pushes out its own first pieces.
        if (msgs.size() >= linesCount) {
            msgs.remove(0);
        }
        // The stored text gets a "> " marker, while wholeMessage keeps the unsplit text for the
        // translate and report commands.
        msgs.add(new Message("> " + line, color, wholeMessage, id));
        updateChat();
    }

    private void updateChat() {
        // Blanks every label first, so labels without a message show nothing.
        for (TextLabel label : labels) {
            label.setText(null);
        }
        // Fills the labels from the last one backwards: the newest message goes to
        // labels[linesCount - 1], the next older one to the label before it. Each message records
        // its label so the click handlers can find which message was tapped.
        for (int i = 0; i < linesCount && i < msgs.size(); i++) {
            int pos = msgs.size() - i - 1;
            labels.get(linesCount - i - 1).setText(msgs.get(pos).text, msgs.get(pos).color);
            msgs.get(pos).label = labels.get(linesCount - i - 1);
        }
    }

    private final ArrayList<Button> chatButtons = new ArrayList<>();

    /**
     * Places one chat action button at slot pos just below the top bar, with slots 2.55 icons
     * apart. Text buttons start one icon from the left, and the icon-only close button (null
     * label) starts at 0.13 icons. In portrait, slots above 2 wrap to a second row 0.75 icons
     * lower, so pos 4 lands in column 1 of that row. Label keys are translated through getString.
     */
    private Button addChatButton(String label, int pos) {
        boolean horizontal = screenSize.getX() > screenSize.getY();
        int iconSize = UIHelper.getIconSize().getX();
        int buttonY = (int) (screenSize.getY() - (top.getSpriteModel().getRequestedSize().getY() + UIHelper.getTopMargin()) - iconSize * 0.34);
        Button button;
        if (label == null) {
            button = new Button(ctx, new TextureInfo(OmegaPack.BUTTONS, 16));
            if (!horizontal && pos > 2) {
                button.setPosition(new V2d(iconSize * 0.13 + iconSize * 2.55 * (pos - 3), buttonY - iconSize * 0.75));
            } else {
                button.setPosition(new V2d(iconSize * 0.13 + iconSize * 2.55 * pos, buttonY));
            }
            button.getSpriteModel().setRequestedSize(new V2d(iconSize * 0.8, iconSize * 0.8));
        } else
        {
            button = new TextButton(ctx, new TextureInfo(OmegaPack.BLACK),
                    new TextInfo(ctx.getNotificationsManager().getString(label), iconSize / 3, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT));
            if (!horizontal && pos > 2) {
                button.setPosition(new V2d(iconSize + iconSize * 2.55 * (pos - 3), buttonY - iconSize * 0.75));
            } else {
                button.setPosition(new V2d(iconSize + iconSize * 2.55 * pos, buttonY));
            }
            button.getSpriteModel().setRequestedSize(new V2d(iconSize * 2.6, iconSize * 0.8));
        }
        // Tracked in chatButtons so removeChatButtons can take every action button off the layer
        // at once.
        ctx.getLayerManager().getAlwaysLayer().addPlayable(button);
        chatButtons.add(button);
        return button;
    }

    private void removeChatButtons() {
        for (Button button : chatButtons) {
            ctx.getLayerManager().getAlwaysLayer().remove(button);
        }
        chatButtons.clear();
    }

    @Override
    public void setScreenSize(V2d screenSize) {
        this.screenSize = screenSize;
        int iconSize = UIHelper.getIconSize().getX();
        int x = iconSize / 8;
        // Sets the text baseline near the top edge; it moves one icon further when the top bar is
        // shorter than 1.5 icons, and 0.2 icons further otherwise.
        int y = (int) (screenSize.getY() - iconSize * (smallFont ? 0.2 : 0.28));
        if (top.getSpriteModel().getRequestedSize().getY() < iconSize * 1.5) {
            y += iconSize;
        } else {
            y = (int) (y + iconSize * 0.2);
        }
        // Line spacing; each following label sits vspace lower in y.
        int vspace = (int) (iconSize / (smallFont ? 3.4 : 2.5));

        // Action buttons were placed for the old size, so they are removed rather than moved.
        removeChatButtons();

        // Labels are created only on the first call; later calls just reposition them.
        if (labels.size() == 0) {
            for (int i = 0; i < linesCount; i++) {
                TextInfo ti = new TextInfo("", (int) (iconSize / (smallFont ? 4.0 : 2.6)), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
                TextLabel textLabel = new TextLabel(ctx, ti);
                ctx.getLayerManager().getAlwaysLayer().addPlayable(textLabel);
                labels.add(textLabel);
                textLabel.onClickListener(() -> {
                    // Each tap clears earlier buttons and resets any red highlight before building
                    // buttons for the message shown in this label. Tapping a label with no message
                    // only clears.
                    removeChatButtons();
                    for (Message msg : msgs) {
                        // -65536 (opaque red) marks the currently selected message
                        if (msg.color == -65536) msg.color = ClientGS.settings.DEFAULT_FONT_COLOR;
                        if (msg.label == textLabel) {
                            int buttonPos = 0;
                            addChatButton(omegaGUI.isTopExpanded() ? "collapse" : "expand", buttonPos++).setOnClickListener(() -> {
                                omegaGUI.expandChat();
                                removeChatButtons();
                                return true;
                            });
                            addChatButton("chat", buttonPos++).setOnClickListener(() -> {
                                entityViewListener.openMessageInput(null);
                                removeChatButtons();
                                return true;
                            });
                            // Translate, ignore and report appear only for messages from another
                            // player, meaning a non-empty id that is not the hero's uid;
                            // notifications carry an empty id.
                            if (entityViewListener.getHero() != null && !msg.id.isEmpty() && !msg.id.equals(entityViewListener.getHero().getUId())) {
                                msg.color = -65536;
                                addChatButton("translate", buttonPos++).setOnClickListener(() -> {
                                    // Spaces in the id become '+' so the id stays one word in the
                                    // command text; /ignore sends the id unchanged.
                                    entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " + msg.id.replaceAll(" ", "+") + " " + msg.wholeMessage));
                                    removeChatButtons();
                                    return true;
                                });
                                addChatButton("ignore", buttonPos++).setOnClickListener(() -> {
                                    entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/ignore " + msg.id));
                                    removeChatButtons();
                                    return true;
                                });
                                addChatButton("report", buttonPos++).setOnClickListener(() -> {
                                    entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/report " + msg.id.replaceAll(" ", "+") + " " + msg.wholeMessage));
                                    removeChatButtons();
                                    return true;
                                });
                            }
                            // The close button takes the next free slot: 2 without moderation
                            // buttons, or 5 with them, which in portrait is column 2 of the second
                            // row.
                            addChatButton(null, buttonPos).setOnClickListener(() -> {
                                removeChatButtons();
                                return true;
                            });

                        }
                    }
                    // Applies the colour changes made above to the labels.
                    updateChat();
                    return true;
                });
                // A long press sends a translate request directly, without the other-player check.
                textLabel.setOnLongClickListener(() -> {
                    for (Message msg : msgs) {
                        if (msg.label == textLabel) {
                            entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " + msg.id.replaceAll(" ", "+") + " " + msg.wholeMessage));
                        }
                    }
                    return true;
                });
            }
        }
        for (int i = 0; i < linesCount; i++) {
            // Label i sits i line spacings below the baseline, shifted further by the top margin.
            labels.get(i).getSpriteModel().setPosition(new V2d(x, y - i * vspace - UIHelper.getTopMargin()));
            labels.get(i).getSpriteModel().getTextInfo().setPrivateData(null);
        }
        // Removed before being re-added so repeated resizes don't stack copies; it covers a strip
        // as wide as the screen and as tall as the top margin along the top edge.
        ctx.getLayerManager().getAlwaysLayer().remove(notchCover);
        notchCover.getSpriteModel().setRequestedSize(new V2d(screenSize.getX(), UIHelper.getTopMargin()));
        notchCover.setPosition(new V2d(screenSize.getX() / 2, screenSize.getY() - UIHelper.getTopMargin() / 2));
        ctx.getLayerManager().getAlwaysLayer().addPlayable(notchCover);
        updateMenuButtons();
    }

    @Override
    public void clear() {
    }

    @Override
    public void showNotification(String message, int duration) {
        // The duration is ignored, and the translated text becomes an unnamed chat line. It is
        // therefore dropped before the first setScreenSize and gets no moderation buttons.
        addMessage("", getString(message), ClientGS.settings.DEFAULT_FONT_COLOR);
    }

    @Override
    public String getString(String text) {
        return parentNotificationsManager.getString(text);
    }

    private void updateMenuButtons() {
        // Takes the top buttons off and adds them back, so they come after the labels and the
        // notch cover in the always layer.
        for (Playable button : buttonsOnTop) {
            ctx.getLayerManager().getAlwaysLayer().remove(button);
        }
        for (Playable button : buttonsOnTop) {
            ctx.getLayerManager().getAlwaysLayer().addPlayable(button);
        }
    }
}
