/*
 * Keeps the latest chat lines on the HUD as a fixed set of seven text labels drawn over a frame
 * that resizes with the line count, and places the gravepack past that frame. Incoming text goes
 * from addMessage to addWrapMessage, which splits it to the screen width and appends lines to
 * msgs; updateChat then binds lines to labels, and updateBackground sizes the frame and moves the
 * gravepack. Each added line schedules a tick, and onEvent drops the oldest line at most once per
 * 20 seconds. setScreenSize must run before any message is shown, because it creates the labels
 * and sets the width used for wrapping. Tapping a label opens a pop-up that sends translate,
 * ignore or report commands for that message.
 */
package com.fenrivo.mmo.client.mmorts;

import com.fenrivo.mmo.client.ChatManager;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.Conversation;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.Message;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

/**
 * MMORPG chat manager.
 * Controls chat frame background and message labels.
 * A tap listener is created for each label.
 */
public class MMORTSChatManager extends Playable implements ChatManager {
    // last messages
    private final ArrayList<Message> msgs = new ArrayList<>(3);
    // Archive of chat messages
    private final ArrayList<Message> msgsArchive = new ArrayList<>(3);
    // Gravepack, positioned below the chat
    private final Gravepack gravepack;
    // cache all created labels
    private final ArrayList<TextLabel> labels = new ArrayList<>(3);
    // shown lines
    private final int linesCount = 7;
    /**
     * Added to the HUD at index 0 while any line is shown and removed when none are, so it is
     * listed before the labels.
     */
    private final Icon shadow; // chat frame
    /**
     * Stays null until setScreenSize runs; until then addMessage drops incoming messages without
     * archiving them.
     */
    private V2d screenSize;
    // time when last chat line was removed. Used to throttle line removal.
    private long lastRemovedChatTime = System.currentTimeMillis();
    // layout margin from the top of the screen
    private int margin;
    // callbacks for adding new dialogs and creating communication with the server
    private final EntityViewListener entityViewListener;
    private final UIWindowListener windowListener;

    /**
     * The frame icon is created here, but it joins the HUD only in setScreenSize or
     * updateBackground.
     */
    public MMORTSChatManager(GameContext ctx, Gravepack gravepack, EntityViewListener entityViewListener,
            UIWindowListener windowListener) {
        super(ctx);
        shadow = new Icon(ctx, new TextureInfo(MMORTSPack.CHAT_FRAME), ConstantV2d.V0);
        this.gravepack = gravepack;
        this.entityViewListener = entityViewListener;
        this.windowListener = windowListener;
    }

    @Override
    public void addMessage(String id, String msg, int color) {
        // In screenshot mode chat is ignored completely, so nothing is shown or archived.
        if (ClientGS.SCREENSHOTS) return;
        L.d("rcv messagefrom " + id + " msg: " + msg);
        if (screenSize == null) return;
        addWrapMessage(id, msg, color, msg);
        // The oldest entry is removed only once the archive already holds more than 10, so it
        // keeps at most 11 messages.
        if (msgsArchive.size() > 10) msgsArchive.remove(0);
        msgsArchive.add(new Message(msg, color, null, id));
    }

    /**
     * Splits message into several lines, to fit it all in chat window.
     * Calls itself twice for each subsequent half of already cut string.
     *
     * @param color message color
     * @param msg   message string
     * @param id    author name
     */
    private void addWrapMessage(String id, String msg, int color, String wholeMessage) {
        // Each wrapped piece gets its own "id: " prefix, so every displayed line names its author.
        String line = id + ": " + msg;
        int iconSize = UIHelper.getIconSize().getX();
        // leave 1.5 icon sizes of margin
        int width = (int) (screenSize.getX() - iconSize * 1.5);
        // Shortens the candidate by one character per pass until the measured width is below the
        // limit; if nothing fits, i ends at line.length() and chopIdx becomes 0.
        int i;
        for (i = 0; i < line.length(); i++) {
            String submsg = line.substring(0, line.length() - i);
            int textWidth = (int) ctx.getGameListener()
                    .measureText(submsg, ClientGS.settings.DEFAULT_FONT, iconSize / 4).getX();
            if (textWidth < width) break;
        }
        int chopIdx = line.length() - i;
        // This also drops text when nothing fits at all (chopIdx 0); for a long message the drop
        // affects only the failing piece.
        if (chopIdx < 5) return; // too little fits on a line, drop the message
        // Example: for id "Bob", line "Bob: hello world" and chopIdx 10, idx = 10 - 3 - 2 = 5,
        // giving the pieces "hello" and " world", each wrapped again.
        if (line.length() > chopIdx) {
            int idx = chopIdx - id.length() - 2;
            // If the author prefix alone uses the fitting width (idx of zero or less), no piece of
            // the message is added.
            if (idx > 0) {
                addWrapMessage(id, msg.substring(0, idx), color, wholeMessage);
                addWrapMessage(id, msg.substring(idx), color, wholeMessage);
            }
            return;
        }
        // Holds msgs to linesCount (7) entries by dropping the oldest before adding.
        if (msgs.size() == linesCount) msgs.remove(0);
        // wholeMessage keeps the unwrapped text, so the report and translate commands send the
        // full message rather than this piece.
        msgs.add(new Message(line, color, wholeMessage, id));
        updateChat();
        updateBackground();
        // schedule removal of a line in 30 seconds
        ctx.getTaskExecutor().addTask(this, GameEvent.TickEvent, 30000L);
    }

    /**
     * The frame height is iconSize / h * lines, with h growing with the line count. Example: an
     * icon size of 100 and 3 lines gives 100 / 2.4 * 3 = 125.
     */
    private void updateBackground() {
        int iconSize = UIHelper.getIconSize().getX();
        if (msgs.size() > 0) {
            // The contains check keeps the frame from being added twice when lines arrive while it
            // is already shown.
            if (!ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(shadow)) {
                ctx.getLayerManager().getHudLayer().getContainedPlayables().add(0, shadow);
            }
            float h = 0;
            // Covers 1 to 7 lines, which is all msgs can hold; h would stay 0 only for a count
            // outside that range.
            switch (msgs.size()) {
                case 1:
                    h = 1.75F;
                    break;
                case 2:
                    h = 2.1F;
                    break;
                case 3:
                    h = 2.4F;
                    break;
                case 4:
                    h = 2.5F;
                    break;
                case 5:
                    h = 2.6F;
                    break;
                case 6:
                    h = 2.65F;
                    break;
                case 7:
                    h = 2.75F;
                    break;
            }
            shadow.getSpriteModel().setRequestedSize(new V2d(screenSize.getX() - 1.4 * iconSize, iconSize / h * msgs.size()));
            // Centring the frame at its height / 2 below the top edge keeps that edge fixed while
            // the height changes with the line count.
            shadow.setPosition(new V2d((int) (screenSize.getX() / 2 - iconSize * 0.6), (int) (screenSize.getY() - shadow.getSpriteModel().getRequestedSize().getY() / 2 - iconSize * 0.2 - margin - UIHelper.getTopMargin())));
        } else {
            // With no lines the frame is taken off the HUD, and the gravepack moves up to the
            // smaller offset.
            ctx.getLayerManager().getHudLayer().remove(shadow);
        }
        updateGravepack();
    }

    /**
     * update gravepack pos
     */
    private void updateGravepack() {
        int iconSize = UIHelper.getIconSize().getX();
        int miniMapWidth = (int) (UIHelper.getIconSize().getX() * 0.2);
        // The gravepack offset includes the frame height plus 0.4 icon, so it moves each time
        // lines are added or removed.
        if (msgs.size() > 0)
            gravepack.setPosition(new V2d(miniMapWidth + UIHelper.getLeftMargin(), margin + UIHelper.getTopMargin() + shadow.getSpriteModel().getRequestedSize().getY() + iconSize * 0.4));
        else
            gravepack.setPosition(new V2d(miniMapWidth + UIHelper.getLeftMargin(), margin + UIHelper.getTopMargin() + iconSize * 0.2));
    }

    // update labels with new chat messages
    private void updateChat() {
        // All labels are blanked first so that slots past the current line count show nothing
        // after a removal.
        for (TextLabel label : labels) {
            label.setText(null);
        }
        // Line i always goes to label i, so after the oldest line is removed each remaining line
        // moves up one label.
        for (int i = 0; i < msgs.size(); i++) {
            labels.get(i).setText(msgs.get(i).text, msgs.get(i).color);
            // this way we can find chat message by label
            msgs.get(i).label = labels.get(i);
        }
    }

    @Override
    public void setScreenSize(V2d screenSize) {
        this.screenSize = screenSize;
        int iconSize = UIHelper.getIconSize().getX();
        int x = (int) (UIHelper.getIconSize().getX() * 0.2);
        int y = screenSize.getY();
        int vspace = iconSize / 3;
        // Labels are built only on the first call; later calls only move them, so existing lines
        // survive a resize.
        if (labels.size() == 0) {
            ctx.getLayerManager().getHudLayer().getContainedPlayables().add(0, shadow);
            createLabels();
        }
        // The background runs before the label loop; with no lines yet, it removes the frame that
        // was just added.
        updateBackground();
        for (int i = 0; i < linesCount; i++) {
            labels.get(i).getSpriteModel().setPosition(new V2d(x, y - i * vspace - margin - iconSize * 0.4 - UIHelper.getTopMargin()));
            labels.get(i).getSpriteModel().getTextInfo().setPrivateData(null);
        }
        updateGravepack();
    }

    /**
     * Each tick removes at most one line. If the last removal was under 20 s ago, the tick is
     * rescheduled 15 s later and no line is removed.
     */
    @Override
    public boolean onEvent(Event event) {
        if (event.getEventType() == Event.TICK) {
            if ((System.currentTimeMillis() - lastRemovedChatTime) < 20000) {
                ctx.getTaskExecutor().addTask(this, GameEvent.TickEvent, 15000L);
            } else {
                // remove one line of chat
                if (!msgs.isEmpty()) {
                    // The timestamp is updated only when a line is actually removed, so a tick on
                    // an empty chat does not delay the next removal.
                    lastRemovedChatTime = System.currentTimeMillis();
                    msgs.remove(0);
                    updateChat();
                    updateBackground();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * clears all chat from screen
     */
    @Override
    public void clear() {
        // Only visible lines are cleared; msgsArchive stays as it is.
        msgs.clear();
        updateChat();
        updateBackground();
    }

    /**
     * Layout is reapplied only when a layer manager exists; otherwise the margin takes effect on
     * the next setScreenSize.
     */
    public void setMargin(int margin) {
        this.margin = margin;
        if (ctx.getLayerManager() != null)
            setScreenSize(ctx.getLayerManager().getScreenSize());
    }

    /**
     * Creates the chat labels. Each message remembers the label showing it, so a tapped
     * label leads back to its message. Tapping a label opens a pop-up menu for that message.
     */
    private void createLabels() {
        // Old labels are taken off the HUD and msgs is emptied, because messages still point at
        // the labels being replaced.
        for (TextLabel label : labels) {
            ctx.getLayerManager().getHudLayer().remove(label);
        }
        labels.clear();
        msgs.clear();
        int iconSize = UIHelper.getIconSize().getX();
        L.d("icon=" + iconSize);
        for (int i = 0; i < linesCount; i++) {
            // The font size is a quarter icon, the same size addWrapMessage uses to measure lines,
            // so wrapped lines fit the labels.
            TextInfo ti = new TextInfo(null, (int) (iconSize / 4.0), -1);
            final TextLabel textLabel = new TextLabel(ctx, ti);
            ctx.getLayerManager().getHudLayer().addPlayable(textLabel);
            labels.add(textLabel);
            textLabel.onClickListener(() -> {
                // The tapped message is found by matching the label each message recorded in
                // updateChat; a blank label matches nothing, so the tap does nothing.
                for (final Message msg : msgs) {
                    // user tapped on this chat message, found it
                    if (msg.label == textLabel) {
                        // With no hero, or on the user's own line, no pop-up opens.
                        if (entityViewListener.getHero() == null) continue;
                        // own messages get no menu
                        if (msg.id.equals(entityViewListener.getHero().getUId())) continue;
                        windowListener.onWindowOpened();
                        // centered on screen
                        V2d screenSize = ctx.getLayerManager().getScreenSize();
                        V2d center = V2d.div(screenSize, 2);
                        // This local pop-up frame hides the chat frame field inside the listener;
                        // it is 4 x 4 icons centred on the screen.
                        final Icon shadow = new Icon(ctx, new TextureInfo(CommonPack.FRAME_B), center, new V2d(iconSize * 4, iconSize * 4));
                        ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
                        // Index 1 to 3 places the buttons top to bottom, from translate down to
                        // report.
                        final TextButton translateButton = addButton("translate", iconSize, 1);
                        final TextButton ignoreButton = addButton("ignore", iconSize, 2);
                        final TextButton reportButton = addButton("report", iconSize, 3);
                        shadow.add(reportButton);
                        shadow.add(ignoreButton);
                        shadow.add(translateButton);
                        // Reporting first closes the pop-up, then sends only after confirmation;
                        // the author's spaces become + characters and the whole original message
                        // is added.
                        reportButton.setOnClickListener(() -> {
                            ctx.getLayerManager().getPopupLayer().clear();
                            windowListener.onWindowClosed();
                            new Conversation(ctx, "confirmation", accepted -> {
                                if (accepted) {
                                    // spaces in the name are replaced with + characters
                                    entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/report " + msg.id.replaceAll(" ", "+") + " " + msg.wholeMessage));
                                }
                                ctx.getLayerManager().getPopupLayer().clear();
                            });
                            return true;
                        });
                        // Translation is sent at once, without confirmation, and then the pop-up
                        // closes.
                        translateButton.setOnClickListener(() -> {
                            // spaces in the name are replaced with + characters
                            entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " + msg.id.replaceAll(" ", "+") + " " + msg.wholeMessage));
                            ctx.getLayerManager().getPopupLayer().clear();
                            windowListener.onWindowClosed();
                            return true;
                        });
                        ignoreButton.setOnClickListener(() -> {
                            ctx.getLayerManager().getPopupLayer().clear();
                            windowListener.onWindowClosed();
                            new Conversation(ctx, "confirmation", accepted -> {
                                if (accepted) {
                                    // Unlike report and translate, the ignore command sends the
                                    // author's id without replacing spaces.
                                    entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/ignore " + msg.id));
                                }
                                ctx.getLayerManager().getPopupLayer().clear();
                            });
                            return true;
                        });
                        Button closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11));
                        // The close button sits at an offset of 1.44 icons on both axes and is
                        // 0.75 icon in size.
                        closeButton.setPosition(new V2d(1.44 * iconSize, 1.44 * iconSize));
                        closeButton.setSize(new V2d((int) (iconSize * 0.75)));
                        shadow.add(closeButton);
                        closeButton.setOnClickListener(() -> {
                            ctx.getLayerManager().getPopupLayer().clear();
                            windowListener.onWindowClosed();
                            return true;
                        });
                    }
                }
                return true;
            });
        }
    }

    /**
     * The label is a key resolved through the notifications manager's getString. The button is 3 x
     * 1 icons, at y = 1.55 * iconSize - idx * iconSize; for idx 1 to 3 that is 0.55, -0.45 and
     * -1.45 icons.
     */
    private TextButton addButton(String label, int iconSize, int idx) {
        final TextButton button = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS), new TextInfo(ctx.getNotificationsManager().getString(label), (int) (iconSize / 3.0), -1, ClientGS.settings.DEFAULT_BOLD_FONT));
        button.setPosition(new V2d(0, 1.55 * iconSize - idx * iconSize));
        button.getSpriteModel().setRequestedSize(new V2d(iconSize * 3, iconSize));
        return button;
    }
}
