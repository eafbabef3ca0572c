/*
 * Shows incoming chat as a few wrapped lines on the HUD, with a shaded background and the
 * gravepack pushed down below the visible lines. addMessage wraps text through addWrapMessage into
 * msgs, and updateChat copies msgs onto a fixed set of TextLabel objects built by createLabels.
 * Each added line schedules a timed tick, and onEvent uses it to drop the oldest line.
 * setScreenSize must run before any message is shown, because it creates the labels and stores the
 * size the wrapping needs. Tapping a line opens a popup to expand, translate, ignore or report it,
 * and expand switches between 4 and 10 lines by rebuilding the labels and replaying the archive.
 */
package com.fenrivo.mmo.client.ft;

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

public class FTChatManager extends Playable implements ChatManager {
    /**
     * Lines currently on screen, oldest first; never longer than linesCount, so each can get a
     * label of the same index.
     */
    private final ArrayList<Message> msgs = new ArrayList<>(3);
    /**
     * Unwrapped recent messages used to refill the chat after expand; addMessage trims it before
     * adding, so it holds at most 11.
     */
    private final ArrayList<Message> msgsArchive = new ArrayList<>(3);
    private final Gravepack gravepack;
    private final ArrayList<TextLabel> labels = new ArrayList<>(3);
    /**
     * Number of labels and visible lines: 4 normally and 10 when expanded.
     */
    private int linesCount = 4;
    /**
     * Background behind the chat lines; its texture changes with the expanded state.
     */
    private final Icon shadow;
    private V2d screenSize;
    /**
     * Time of the last timed removal, used to keep removals at least 20 seconds apart.
     */
    private long lastRemovedChatTime = System.currentTimeMillis();
    private int margin;
    private final EntityViewListener entityViewListener;
    private boolean expanded;
    private final UIWindowListener windowListener;

    public FTChatManager(GameContext ctx, Gravepack gravepack, EntityViewListener entityViewListener, UIWindowListener windowListener) {
        super(ctx);
        shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 15), ConstantV2d.V0);
        this.gravepack = gravepack;
        this.entityViewListener = entityViewListener;
        this.windowListener = windowListener;
    }

    @Override
    public void addMessage(String id, String msg, int color) {
        // Incoming chat is ignored while the screenshot flag is set, and before the first screen
        // size is known, since wrapping needs the width.
        if (ClientGS.SCREENSHOTS)
            return;
        L.d("rcv messagefrom " + id + " msg: " + msg);
        if (screenSize == null)
            return;
        addWrapMessage(id, msg, color, msg);
        // The archive keeps the raw text with no whole message; expand later passes that text as
        // both line and whole message.
        if (msgsArchive.size() > 10)
            msgsArchive.remove(0);
        msgsArchive.add(new Message(msg, color, null, id));
    }

    /**
     * Splits "id: msg" into lines that fit the width and calls itself on both halves until each
     * fits. Each piece gets the id prefix again, and wholeMessage is carried along so report and
     * translate send the full text. Every line kept schedules its own 30-second tick.
     */
    private void addWrapMessage(String id, String msg, int color, String wholeMessage) {
        String line = id + ": " + msg;
        int iconSize = UIHelper.getIconSize().getX();
        // Usable width is the screen width less 3.7 icons in landscape, or less 2.7 icons in
        // portrait.
        int width = (int) (screenSize.getX() > screenSize.getY() ? screenSize.getX() - iconSize * 3.7 : screenSize.getX() - iconSize * 2.7);
        int i;
        // Trims characters from the end until the measured width is below the limit, so i ends as
        // the number of characters that do not fit.
        for (i = 0; i < line.length(); i++) {
            String submsg = line.substring(0, line.length() - i);
            int textWidth = (int) ctx.getGameListener().measureText(submsg, ClientGS.settings.DEFAULT_FONT, iconSize / 3).getX();
            if (textWidth < width)
                break;
        }
        // Example: "Bob: hello world" has 16 characters; if only 10 fit, chopIdx is 10 and the
        // split below falls at 10 - 3 - 2 = 5, giving "hello" and " world".
        int chopIdx = line.length() - i;
        // A line where fewer than 5 characters fit is dropped, and so is a line where nothing fits
        // (chopIdx 0).
        if (chopIdx < 5)
            return;
        if (line.length() > chopIdx) {
            int idx = chopIdx - id.length() - 2;   //"id: " prefix takes id length + 2
            // If the cut falls inside the prefix, nothing is added, because the message part
            // cannot be split.
            if (idx > 0) {
                addWrapMessage(id, msg.substring(0, idx), color, wholeMessage);
                addWrapMessage(id, msg.substring(idx), color, wholeMessage);
            }
            return;
        }
        // A full chat drops its oldest line to make room.
        if (msgs.size() == linesCount) {
            msgs.remove(0);
        }
        msgs.add(new Message(line, color, wholeMessage, id));
        updateChat();
        updateBackground();
        // Each added line adds its own tick, which onEvent uses to remove one line later.
        ctx.getTaskExecutor().addTask(this, GameEvent.TickEvent, 30_000L);
    }

    /**
     * Shows the background only while lines exist and moves it with the line count, then moves the
     * gravepack to match.
     */
    private void updateBackground() {
        int iconSize = UIHelper.getIconSize().getX();
        if (msgs.size() > 0) {
            // Inserting at index 0 puts the background before every other HUD playable; the check
            // keeps it from being added twice.
            if (!ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(shadow))
                ctx.getLayerManager().getHudLayer().getContainedPlayables().add(0, shadow);
            shadow.setPosition(new V2d((int) (screenSize.getX() / 2 + iconSize * 1.5), (int) (screenSize.getY() - iconSize / 3 * msgs.size() + iconSize * 1.85 - margin - UIHelper.getTopMargin())));
        } else {
            ctx.getLayerManager().getHudLayer().remove(shadow);
        }
        updateGravepack();
    }

    /**
     * Places the gravepack next to the minimap width and below the chat; for example, with
     * iconSize 96 and 3 lines, it sits 96 + 16 + margin + top margin down.
     */
    private void updateGravepack() {
        int iconSize = UIHelper.getIconSize().getX();
        int miniMapWidth = (int) (UIHelper.getIconSize().getX() * 1.5);
        if (msgs.size() > 0) {
            gravepack.setPosition(new V2d(miniMapWidth + UIHelper.getLeftMargin(), msgs.size() * iconSize / 3 + iconSize / 6 + margin + UIHelper.getTopMargin()));
        } else {
            gravepack.setPosition(new V2d(miniMapWidth + UIHelper.getLeftMargin(), margin + UIHelper.getTopMargin()));
        }
    }

    /**
     * Blanks every label first so labels for removed lines go empty, then gives line i to label i
     * and records the label on the message so click handlers can find it.
     */
    private void updateChat() {
        for (TextLabel label : labels) {
            label.setText(null);
        }
        for (int i = 0; i < msgs.size(); i++) {
            labels.get(i).setText(msgs.get(i).text, msgs.get(i).color);
            msgs.get(i).label = labels.get(i);
        }
    }

    /**
     * Lays out the background and labels for a new screen size; the first call also inserts the
     * background and creates the labels.
     */
    @Override
    public void setScreenSize(V2d screenSize) {
        this.screenSize = screenSize;
        int iconSize = UIHelper.getIconSize().getX();
        int x = (int) (iconSize * 1.6);
        int y = screenSize.getY();
        int vspace = iconSize / 3;
        if (labels.size() == 0) {
            ctx.getLayerManager().getHudLayer().getContainedPlayables().add(0, shadow);
            createLabels();
        }
        // The background spans the screen width plus 4 pixels and is four icons high.
        shadow.getSpriteModel().setRequestedSize(new V2d(screenSize.getX() + 4, iconSize * 4));

        updateBackground();
        // Label i sits one third of an icon below label i - 1, starting near the given screen Y
        // less the margins.
        for (int i = 0; i < linesCount; i++) {
            labels.get(i).getSpriteModel().setPosition(new V2d(x, y - i * vspace - margin - iconSize * 0.1 - UIHelper.getTopMargin()));
            labels.get(i).getSpriteModel().getTextInfo().setPrivateData(null); //reset cached text data
        }
        updateGravepack();
    }

    /**
     * Handles the timed tick: if the last removal was under 20 seconds ago, it reschedules itself
     * 15 seconds later; otherwise it drops the oldest line and does not reschedule.
     */
    @Override
    public boolean onEvent(Event event) {
        if (event.getEventType() == Event.TICK) {
            if (System.currentTimeMillis() - lastRemovedChatTime < 20_000) {
                ctx.getTaskExecutor().addTask(this, GameEvent.TickEvent, 15_000L);
            } else if (!msgs.isEmpty()) {
                lastRemovedChatTime = System.currentTimeMillis();
                msgs.remove(0);
                updateChat();
                updateBackground();
            }
            return true;
        }
        return false;
    }

    /**
     * Empties only the visible lines; the archive is kept, so expand can show them again.
     */
    @Override
    public void clear() {
        msgs.clear();
        updateChat();
        updateBackground();
    }

    /**
     * Layout is redone only once a layer manager exists; before that, the margin is just stored
     * for the next setScreenSize.
     */
    public void setMargin(int margin) {
        this.margin = margin;
        if (ctx.getLayerManager() != null)
            setScreenSize(ctx.getLayerManager().getScreenSize());
    }

    /**
     * Replaces all labels with linesCount new ones. msgs is cleared with them because messages
     * still point at the old labels.
     */
    private void createLabels() {
        for (TextLabel label : labels) {
            ctx.getLayerManager().getHudLayer().remove(label);
        }
        labels.clear();
        msgs.clear();
        int iconSize = UIHelper.getIconSize().getX();
        for (int i = 0; i < linesCount; i++) {
            TextInfo ti = new TextInfo(null, iconSize / 3, -1);
            final TextLabel textLabel = new TextLabel(ctx, ti);
            ctx.getLayerManager().getHudLayer().addPlayable(textLabel);
            labels.add(textLabel);
            // Tap handler: finds the message on this label and opens a full-screen popup with its
            // actions.
            textLabel.onClickListener(() -> {
                for (Message msg : msgs) {
                    if (msg.label == textLabel) {
                        windowListener.onWindowOpened();
                        V2d screenSize = ctx.getLayerManager().getScreenSize();
                        V2d center = V2d.div(screenSize, 2);
                        // This popup backdrop is a local Icon, separate from the chat background
                        // field.
                        Icon shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4));
                        ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
                        // Buttons are placed on the backdrop from top to bottom in this index
                        // order, and their captions are localized.
                        TextButton expandButton = addButton("expand", iconSize, 0);
                        TextButton translateButton = addButton("translate", iconSize, 1);
                        TextButton ignoreButton = addButton("ignore", iconSize, 2);
                        TextButton reportButton = addButton("report", iconSize, 3);
                        shadow.add(expandButton);
                        // Translate, ignore and report are offered only when the hero is known and
                        // the message was not sent by the hero; otherwise only expand and close
                        // are shown.
                        if (entityViewListener.getHero() != null && !msg.id.equals(entityViewListener.getHero().getUId())) {
                            shadow.add(reportButton);
                            shadow.add(ignoreButton);
                            shadow.add(translateButton);
                        }

                        // Report closes the popup and asks for confirmation before sending
                        // anything.
                        reportButton.setOnClickListener(() -> {
                            ctx.getLayerManager().getPopupLayer().clear();
                            windowListener.onWindowClosed();
                            new Conversation(ctx, "confirmation", accepted -> {
                                if (accepted) {
                                    // Spaces in the sender id become '+' so the command's first
                                    // space-separated word is the whole id, followed by the full
                                    // unwrapped message.
                                    entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/report " +
                                            msg.id.replaceAll(" ", "+") + " " + msg.wholeMessage));
                                }
                                ctx.getLayerManager().getPopupLayer().clear();
                            });
                            return true;
                        });

                        // Translate sends the command at once with no confirmation.
                        translateButton.setOnClickListener(() -> {
                            entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " +
                                    msg.id.replaceAll(" ", "+") + " " + msg.wholeMessage));
                            ctx.getLayerManager().getPopupLayer().clear();
                            windowListener.onWindowClosed();
                            return true;
                        });

                        // Ignore also needs confirmation, and it sends the id without replacing
                        // spaces.
                        ignoreButton.setOnClickListener(() -> {
                            ctx.getLayerManager().getPopupLayer().clear();
                            windowListener.onWindowClosed();
                            new Conversation(ctx, "confirmation", accepted -> {
                                if (accepted) {
                                    entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/ignore " + msg.id));
                                }
                                ctx.getLayerManager().getPopupLayer().clear();
                            });
                            return true;
                        });

                        // Expand rebuilds the chat first and then closes the popup.
                        expandButton.setOnClickListener(() -> {
                            expand();
                            ctx.getLayerManager().getPopupLayer().clear();
                            windowListener.onWindowClosed();
                            return true;
                        });

                        // Close button sits two icons above the backdrop centre, as one square
                        // icon.
                        Button closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11));
                        closeButton.setPosition(new V2d(0, 2 * iconSize));
                        closeButton.setSize(new V2d(iconSize));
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
            // A long press skips the popup and asks at once for a translation of the pressed line.
            textLabel.setOnLongClickListener(() -> {
                for (Message msg : msgs) {
                    if (msg.label == textLabel) {
                        entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " +
                                msg.id.replaceAll(" ", "+") + " " + msg.wholeMessage));
                    }
                }
                return true;
            });

        }
    }

    /**
     * Makes a popup button six icons wide; idx 0 to 3 give Y offsets of +1, 0, -1 and -2 icon
     * sizes.
     */
    private TextButton addButton(String label, int iconSize, int idx) {
        TextButton button = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS),
                new TextInfo(ctx.getNotificationsManager().getString(label),
                        iconSize / 3, -1, ClientGS.settings.DEFAULT_BOLD_FONT));
        button.setPosition(new V2d(0, -(idx - 1) * iconSize));
        button.getSpriteModel().setRequestedSize(new V2d(iconSize * 6, iconSize));
        return button;
    }

    /**
     * Toggles between 4 and 10 lines. The order matters: linesCount is set before createLabels so
     * the right number of labels is made, and setScreenSize then places them.
     */
    public void expand() {
        expanded = !expanded;
        // Drops the pending removal tick, since createLabels is about to clear the lines anyway.
        ctx.getTaskExecutor().removeTask(this, Event.TICK);
        if (expanded) {
            linesCount = 10;
            shadow.setTexture(new TextureInfo(CommonPack.UI_CONTROLLS, 7));
        } else {
            linesCount = 4;
            shadow.setTexture(new TextureInfo(CommonPack.UI_CONTROLLS, 15));
        }
        createLabels();
        // The labels list is no longer empty here, so setScreenSize lays out the new labels
        // without inserting the background again.
        setScreenSize(ctx.getLayerManager().getScreenSize());
        //show last msgs
        for (Message m : msgsArchive) {
            // Replaying every archived message wraps it for the new width and schedules new
            // removal ticks.
            addWrapMessage(m.id, m.text, m.color, m.text);
        }
    }

}
