/*
 * Runs a two-party trade window. The player's backpack appears as storage, and two frames show our
 * offer and the other player's offer. Every change to our offer sends the full item list and gold
 * amount over the kryonet client. A PacketMultiTrade from the server rebuilds both frames, clears
 * both accept flags and restarts a countdown driven by one-second TickEvent tasks. The accept
 * button appears only once that countdown ends. Accept packets update the check marks, and closing
 * the window sends a decline unless both sides have accepted.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.TextInputListener;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.event.EventReceiver;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.esotericsoftware.kryonet.Client;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as the EventReceiver for its own countdown ticks and as the PacketListener for trade and
 * accept packets.
 */
public class MultiTradeWindow extends GameWindow implements EventReceiver, PacketListener {
    private final GameContext ctx;
    private final Client client;
    private final String player;
    /**
     * Holds the list handed in by the constructor or by refresh, and adds and removes act on that
     * list directly. The whole list is sent on every change, so it must always mirror the full
     * offer.
     */
    private ArrayList<Integer> itemsOffer;
    private final Button acceptButton;
    private final com.fenrivo.mmo.client.ui.Number countNumber;
    private final Icon acceptIcon;
    private final EntityViewListener entityViewListener;
    private long goldOffer;
    private boolean playerAccepted;
    private boolean weAccepted;
    /**
     * Seconds left before the accept button appears. It is reset by resetCounter and counted down
     * in onEvent.
     */
    private int count;
    private final GoldCounter goldCounter;
    private final GoldCounter ourGoldCounter;
    private final GoldCounter playerGoldCounter;
    /**
     * Every ItemView placed in either frame, kept so refresh can take them all off before
     * rebuilding.
     */
    private final ArrayList<ItemView> items = new ArrayList<>();
    /**
     * Set only when both sides have accepted, so close skips sending a decline for a trade that is
     * going through.
     */
    private boolean acceptSent;
    private ArrayList<Integer> backpackItems;
    private long backpackGold;
    private final Icon ourFrame;
    private final Icon playerFrame;

    public MultiTradeWindow(GameContext ctx, String player, Client client,
                            ClientItemManager itemManager, ArrayList<Integer> playerItems, long playerGold,
                            ArrayList<Integer> ourItems, long ourGold, ArrayList<Integer> backpackItems, long backpackGold,
                            UIWindowListener windowListener, EntityViewListener entityViewListener) {
        super(ctx, windowListener, itemManager);
        this.ctx = ctx;
        this.player = player;
        this.client = client;
        this.itemsOffer = ourItems;
        this.goldOffer = ourGold;
        this.entityViewListener = entityViewListener;
        this.backpackItems = backpackItems;
        this.backpackGold = backpackGold;

        // Both registrations are undone in close through unregisterPacketListener.
        entityViewListener.registerPacketListener(MMONetwork.PacketMultiTrade.class, this);
        entityViewListener.registerPacketListener(MMONetwork.PacketMultiTradeAccept.class, this);

        boolean vertical = ctx.getLayerManager().isVertical();

        addBackground();
        // Shows the backpack items through the inherited storage view, and clicks on them arrive
        // in itemClicked.
        setStorageItems(backpackItems, null, 0, -1);

        TextInfo ti = new TextInfo(TextUtil.wrapLine(ctx.getNotificationsManager().getString("your_offer"), 11), (int) (UIHelper.getIconSize().getX() * 0.35), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
        TextLabel caption = new TextLabel(ctx, ti);
        TextInfo ti2 = new TextInfo(player + ":", (int) (UIHelper.getIconSize().getX() * 0.35), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
        TextLabel caption2 = new TextLabel(ctx, ti2);

        // Shows the whole backpack gold, which is also the upper limit used when our gold offer is
        // entered.
        goldCounter = new GoldCounter(ctx, backpackGold, (int) (GS.isOmega() ? slotSize * (vertical ? 0.4 : 0.3) : slotSize * 0.85), false, GS.isOmega() ? FontType.OMEGA_BOLD : FontType.BLACK);
        addSpace(goldCounter, 0);

        // Read from goldCounter's position, so this must come after addSpace has placed the
        // counter.
        V2d tradePos = new V2d(getTradePos());
        if (GS.isOmega() && vertical)
            goldCounter.getSpriteModel().setPosition(V2d.add(goldCounter.getSpriteModel().getPosition(), new V2d(slotSize, slotSize * 0.32)));

        if (GS.isMMORTS()) {
            // The counter is only taken off screen; its position has already been used for
            // tradePos.
            remove(goldCounter);
        }

        // Our frame sits two slots right of tradePos and, for example, 1.5 slots above it on the
        // default layout.
        ourFrame = new Icon(ctx, new TextureInfo(GS.isOmega() ? OmegaPack.BIG_FRAME_H : GS.isMMORTS() ? CommonPack.FRAME_B : CommonPack.FRAME_NARROW_A),
                new V2d(tradePos.getX() + slotSize * 2, tradePos.getY() - slotSize * (GS.isOmega() ? vertical ? 1.36 : 1.78 : GS.isMMORTS() ? 1.3 : 1.5)), true);
        ourFrame.getSpriteModel().setRequestedSize(new V2d(slotSize * 5, slotSize * (vertical && GS.isOmega() ? 1.9 : 2.0)));
        add(ourFrame);

        ourGoldCounter = new GoldCounter(ctx, ourGold, (int) (GS.isOmega() ? slotSize * 0.4 : slotSize * 0.85), false, GS.isOmega() ? FontType.OMEGA_BOLD : FontType.BLACK);
        if (!GS.isMMORTS()) {
            ourFrame.add(ourGoldCounter);
        }
        // Set even when the counter is not shown, because playerGoldCounter copies this position.
        ourGoldCounter.setPosition(new V2d(slotSize * -0.5, slotSize * 0.5));

        caption.getSpriteModel().setPosition(new V2d(-slotSize * 2.4, slotSize * 0.85));
        ourFrame.add(caption);

        Button changeGoldButton;

        // On FT a separate button opens the gold input, and otherwise the gold counter itself is
        // clickable.
        if (GS.isFT()) {
            changeGoldButton = new Button(ctx,
                    GS.isOmega() ? new TextureInfo(CommonPack.UI_CONTROLLS, 3) : new TextureInfo(CommonPack.ACTION_BUTTONS, 1));
            changeGoldButton.setPosition(new V2d(goldCounter.getSpriteModel().getPosition().getX() + slotSize * 2.5, goldCounter.getSpriteModel().getPosition().getY()));
            changeGoldButton.setSize(new V2d((int) (slotSize * 0.8)));
            add(changeGoldButton);
        } else {
            changeGoldButton = goldCounter;
        }

        changeGoldButton.setOnClickListener(() -> {
            String label = ctx.getNotificationsManager().getString("offer_gold") + " ";
            ctx.getGameListener().showTextInput(TextInputType.NUMBER, new TextInputListener() {
                @Override
                public void onTextEntered(String text) {
                    try {
                        // Caps the offer at the backpack gold: with 500 in the backpack, an entry
                        // of 800 becomes 500. Text that does not parse is ignored and leaves the
                        // offer unchanged.
                        goldOffer = Math.min(Long.parseLong(text), MultiTradeWindow.this.backpackGold);
                        ourGoldCounter.setNumber(goldOffer);
                        updateOffer();
                    } catch (NumberFormatException ignored) {
                    }
                }
            }, label, "");
            return true;
        });


        // Not added to any frame here. resetCounter keeps it off, and onEvent adds it to ourFrame
        // when the countdown reaches zero.
        acceptButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, GS.isOmega() ? 2 : 18));
        acceptButton.setPosition(new V2d(
                slotSize * 2, slotSize * 0.5));
        acceptButton.setSize(new V2d((int) (slotSize * (GS.isMMORTS() ? 0.6 : 0.8))));

        // Placed at the accept button's position, so the countdown number takes the button's spot
        // until it finishes.
        countNumber = new com.fenrivo.mmo.client.ui.Number(ctx, acceptButton.getSpriteModel().getPosition().toV2d(), 0L, GS.isOmega() ? FontType.OMEGA_BOLD : FontType.BLACK, (int) (slotSize * 0.5), TextAlign.CENTER);

        // Shows the full confirmation time and removes the accept button. The ticking itself
        // starts only when a PacketMultiTrade arrives.
        resetCounter();

        acceptButton.setOnClickListener(() -> {
            // Only sends the request. The local button texture changes later, when an accept
            // packet for us comes back through setAccept.
            client.sendTCP(new MMONetwork.PacketMultiTradeAccept(player, true));
            return true;
        });


        V2d pos;

        // Other layouts put the other player's frame seven slots right of tradePos when
        // horizontal, or below our frame when vertical.
        if (GS.isOmega()) {
            pos = new V2d(tradePos.getX() + slotSize * 2, tradePos.getY() - slotSize * (vertical ? 3.2 : 3.83));
        } else {
            pos = new V2d(tradePos.getX() + slotSize * (vertical ? 2 : 7), tradePos.getY() - slotSize * (vertical ? 3.5 : GS.isMMORTS() ? 1.3 : 1.5));
        }

        playerFrame = new Icon(ctx, new TextureInfo(GS.isOmega() ? OmegaPack.BIG_FRAME_H : GS.isMMORTS() ? CommonPack.FRAME_B : CommonPack.FRAME_NARROW_A),
                pos, true);
        // Copies our frame's size, so ourFrame's setRequestedSize call above must run first.
        playerFrame.getSpriteModel().setRequestedSize(ourFrame.getSpriteModel().getRequestedSize());
        add(playerFrame);

        playerGoldCounter = new GoldCounter(ctx, playerGold, (int) (GS.isOmega() ? slotSize * 0.4 : slotSize * 0.85), false,
                GS.isOmega() ? FontType.OMEGA_BOLD : FontType.BLACK);
        if (!GS.isMMORTS()) {
            playerFrame.add(playerGoldCounter);
        }
        // Copies the offset set on ourGoldCounter, so both gold amounts line up inside their
        // frames.
        playerGoldCounter.setPosition(ourGoldCounter.getSpriteModel().getPosition());

        caption2.getSpriteModel().setPosition(caption.getSpriteModel().getPosition());
        playerFrame.add(caption2);

        acceptIcon = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, GS.isOmega() ? 2 : 17));
        acceptIcon.setPosition(new V2d(
                slotSize * 2, slotSize * 0.5));
        acceptIcon.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * (GS.isMMORTS() ? 0.6 : 0.8))));
        playerFrame.add(acceptIcon);


        // Builds the item views for both offers from itemsOffer and the other player's list.
        setTradeItems(playerItems);
    }

    /**
     * Called for each PacketMultiTrade. Both accept flags and both textures return to the
     * not-accepted state, because any change to the offer cancels earlier acceptance.
     */
    public void refresh(ArrayList<Integer> playerItems, long playerGold, ArrayList<Integer> ourItems, long ourGold,
                        ArrayList<Integer> backpackItems, long backpackGold) {
        this.backpackItems = backpackItems;
        this.backpackGold = backpackGold;
        acceptSent = false;
        playerAccepted = false;
        weAccepted = false;
        acceptButton.setTextureInfo(new TextureInfo(CommonPack.UI_CONTROLLS, GS.isOmega() ? 2 : 18));
        acceptIcon.setTexture(new TextureInfo(CommonPack.UI_CONTROLLS, GS.isOmega() ? 2 : 17));

        setStorageItems(backpackItems, null, 0, -1);

        goldCounter.setNumber(backpackGold);
        ourGoldCounter.setNumber(ourGold);
        playerGoldCounter.setNumber(playerGold);

        // Each view sits in only one frame, and removing it from both avoids tracking which one.
        for (ItemView itemView : items) {
            ourFrame.remove(itemView);
            playerFrame.remove(itemView);
        }
        items.clear();

        // The server's list replaces ours, so later clicks edit the list the server last sent.
        itemsOffer = ourItems;
        setTradeItems(playerItems);
    }

    /**
     * On Omega the trade area is offset from the gold counter (vertical) or fixed near the
     * top-left (horizontal). Elsewhere it starts exactly at the gold counter.
     */
    private V2d getTradePos() {
        V2d spacePos = goldCounter.getSpriteModel().getPosition().toV2d();

        boolean vertical = ctx.getLayerManager().isVertical();
        V2d tradePos;

        if (GS.isOmega()) {
            if (vertical) {
                tradePos = new V2d(spacePos.getX() - slotSize * 1.5,
                        spacePos.getY() + slotSize * 0.5);
            } else {
                tradePos = new V2d(
                        -slotSize * 0.15,
                        (int) (slotSize * 2.8));
            }
        } else {
            tradePos = new V2d(spacePos.getX(), spacePos.getY());
        }

        return tradePos;
    }

    /**
     * Lays items in one row per frame: item i sits at x = -2·slotSize + i·slotSize. For example,
     * with slotSize 64 and i 3, that is -128 + 192 = 64. MMORTS spaces them at 1.05 slots.
     */
    private void setTradeItems(ArrayList<Integer> playerItems) {
        for (int i = 0; i < itemsOffer.size(); i++) {
            final ItemView itemView = new ItemView(ctx, itemManager.createItemById(itemsOffer.get(i)), !GS.isOmega());
            ourFrame.add(itemView);

            items.add(itemView);
            itemView.setPosition(new V2d(-slotSize * 2 + slotSize * (GS.isMMORTS() ? 1.05 : 1.0) * i, -slotSize * 0.4));
            itemView.resize(new V2d(slotSize));
            // Clicking one of our offered items takes one copy out of the offer. Integer.valueOf
            // selects List.remove(Object), so the first matching id is removed rather than the
            // element at that index.
            itemView.setItemContainer(item -> {
                itemsOffer.remove(Integer.valueOf(item.getItem().getId()));
                updateOffer();
            });
        }

        for (int i = 0; i < playerItems.size(); i++) {
            final ItemView itemView = new ItemView(ctx, itemManager.createItemById(playerItems.get(i)), !GS.isOmega());
            playerFrame.add(itemView);

            items.add(itemView);
            itemView.setPosition(new V2d(-slotSize * 2 + slotSize * (GS.isMMORTS() ? 1.05 : 1.0) * i, -slotSize * 0.4));
            itemView.resize(new V2d(slotSize));
            itemView.setItemContainer(item -> {
                // The other player's items can only be inspected, which opens a description and
                // sends an INSPECT item action for that id.
                new ItemDescription(ctx, itemManager, itemView, true, true, true);
                entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.INSPECT.ordinal(), item.getItem().getId(), 0, 1));
            });
        }
    }

    /**
     * Opens a description for a backpack item with a button that offers one copy. A second button
     * that offers several copies is shown only when the backpack holds more than one item with
     * this id.
     */
    @Override
    public void itemClicked(final ItemView itemView, final int storageId) {

        final ItemDescription itemDescription = new ItemDescription(ctx, itemManager, itemView, true, true, true);

        Button multipleBuySellButton = null;
        // Counts matching ids in the backpack list. For example, [7, 7, 9] gives 2 for id 7, which
        // shows the multiple button.
        int itemsCount = Collections.frequency(backpackItems, itemView.getItem().getId());

        Button sellButton;
        if (GS.isOmega()) {
            // -16777216 is opaque black (0xFF000000)
            sellButton = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS), new TextInfo(ctx.getNotificationsManager().getString("sell"), UIHelper.getIconSize().getX() / 3, -16777216, ClientGS.settings.DEFAULT_BOLD_FONT));
            if (itemsCount > 1) {
                multipleBuySellButton = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS), new TextInfo(ctx.getNotificationsManager().getString("sell") + " X", UIHelper.getIconSize().getX() / 3, -16777216, ClientGS.settings.DEFAULT_BOLD_FONT));
            }
        } else {
            sellButton = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 1));
            if (itemsCount > 1) {
                multipleBuySellButton = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 9));
            }
        }

        // The single button takes slot 0 when there is no multiple button, otherwise slot 1,
        // leaving slot 2 for the multiple button.
        itemDescription.addButton(sellButton, multipleBuySellButton == null ? 1 : 0);

        if (multipleBuySellButton != null) {
            itemDescription.addButton(multipleBuySellButton, 2);

            multipleBuySellButton.setClickSound(null);
        }

        sellButton.setOnClickListener(() -> {
            addItemToOffer(itemView.getItem().getId(), 1);
            itemDescription.close();
            return true;
        });

        if (multipleBuySellButton != null) {
            multipleBuySellButton.setOnClickListener(() -> {
                String label = ctx.getNotificationsManager().getString("quantity") + ": ";
                // The input is prefilled with the full count. Entries above it are lowered to it,
                // so with 3 copies an entry of 10 offers 3.
                ctx.getGameListener().showTextInput(TextInputType.NUMBER, text -> {
                    try {
                        int enteredCount = Integer.parseInt(text);
                        if (enteredCount > itemsCount)
                            enteredCount = itemsCount;

                        addItemToOffer(itemView.getItem().getId(), enteredCount);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }, label, String.valueOf(itemsCount));
                // The description closes as soon as the input opens, not after a number is
                // entered.
                itemDescription.close();
                return true;
            });
        }
    }

    /**
     * Sends the whole current offer as one joined string of ids together with the gold amount, not
     * the change alone.
     */
    private void updateOffer() {
        MMONetwork.PacketMultiTradeOffer packet = new MMONetwork.PacketMultiTradeOffer(player, TextUtil.joinString(itemsOffer), goldOffer);
        client.sendTCP(packet);
    }

    /**
     * Appends count copies of the id and then sends a single offer update.
     */
    private void addItemToOffer(int itemId, int count) {
        for (int i = 0; i < count; i++) {
            itemsOffer.add(itemId);
        }
        updateOffer();
    }

    public String getPlayer() {
        return player;
    }

    /**
     * A false accept changes nothing here. An accept naming the other player marks their side, and
     * any other name is taken to be our own acceptance.
     */
    public void setAccept(String acceptPlayer, boolean accept) {
        if (accept) {
            if (player.equals(acceptPlayer)) {
                playerAccepted = true;
                acceptIcon.setTexture(new TextureInfo(CommonPack.UI_CONTROLLS, GS.isOmega() ? 0 : 16));
            } else {
                weAccepted = true;
                acceptButton.setTextureInfo(new TextureInfo(CommonPack.UI_CONTROLLS, GS.isMMORTS() ? 12 : 0));
            }
        }
    }

    /**
     * Becomes true once both setAccept branches have run since the last refresh.
     */
    public boolean isBothAccepted() {
        return playerAccepted && weAccepted;
    }

    /**
     * Removes any pending tick before restarting, so only one countdown chain runs at a time.
     * countNumber is removed before it is added so it is never attached twice. Taking off the
     * accept button keeps acceptance locked until the countdown ends again.
     */
    private void resetCounter() {
        ctx.getTaskExecutor().removeTask(this, GameEvent.TickEvent);
        ourFrame.remove(countNumber);
        count = ClientGS.settings.TRADE_CONFIRMATION_TIME;
        countNumber.setNumber(count);
        ourFrame.add(countNumber);
        ourFrame.remove(acceptButton);
    }

    /**
     * Only sends a decline, with no local close here. A later PacketMultiTradeAccept with accept
     * false closes the window through onReceivePacket.
     */
    @Override
    protected void closeButtonClicked() {
        client.sendTCP(new MMONetwork.PacketMultiTradeAccept(getPlayer(), false));
    }

    /**
     * Each tick lowers count and schedules the next tick one second later. With a confirmation
     * time of 5, the display shows 4, 3, 2 and 1, and on the fifth tick the number is replaced by
     * the accept button.
     */
    @Override
    public boolean onEvent(Event e) {
        if (--count > 0) {
            countNumber.setNumber(count);
            ctx.getTaskExecutor().addTask(this, GameEvent.TickEvent, 1000);
        } else {
            ourFrame.remove(countNumber);
            ourFrame.add(acceptButton);
        }
        return false;
    }

    /**
     * The no-argument refresh closes the window instead of redrawing it. Offer updates use the
     * six-argument refresh.
     */
    @Override
    public void refresh() {
        close();
    }

    /**
     * Sends a decline unless the trade completed, then stops packet delivery and pending ticks
     * before the inherited close runs.
     */
    @Override
    public void close() {
        if (!acceptSent) {
            client.sendTCP(new MMONetwork.PacketMultiTradeAccept(getPlayer(), false));
        }
        entityViewListener.unregisterPacketListener(this);
        ctx.getTaskExecutor().removeTask(this, GameEvent.TickEvent);
        super.close();
    }

    @Override
    public void onReceivePacket(Object object) {
        if (object instanceof MMONetwork.PacketMultiTrade) {
            MMONetwork.PacketMultiTrade packet = (MMONetwork.PacketMultiTrade) object;
            // Clears any running countdown before starting a new one, so each offer change makes
            // both players wait the full confirmation time again.
            resetCounter();
            ctx.getTaskExecutor().addTask(this, GameEvent.TickEvent, 1000);
            refresh(packet.playerItems, packet.playerGold, packet.ourItems, packet.ourGold, packet.backpackItems, packet.backpackGold);
        } else if (object instanceof MMONetwork.PacketMultiTradeAccept) {
            MMONetwork.PacketMultiTradeAccept packet = (MMONetwork.PacketMultiTradeAccept) object;
            // When the second acceptance arrives, acceptSent is set before close so close does not
            // send a decline. A false accept from either side closes the window.
            if (packet.accept) {
                setAccept(packet.player, true);
                if (isBothAccepted()) {
                    acceptSent = true;
                    close();
                }
            } else {
                close();
            }
        }
    }
}
