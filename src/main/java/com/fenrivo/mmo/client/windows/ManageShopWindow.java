/*
 * Window for managing a player's shop: the first row lists items on sale (storage 0) and a row at
 * buyRow lists items the shop buys, with a gold counter between them. Four buttons sit beside the
 * counter: deposit gold, withdraw gold, start adding sell entries and start adding buy entries. A
 * small state machine switches the rows. In NORMAL they show the current offers. MODIFY_SELL
 * replaces row 0 with the raw storage items and MODIFY_BUY replaces the buy row with the available
 * items. Clicking an item opens an ItemDescription whose button either removes an offer (NORMAL)
 * or asks for a quantity and price and sends a new offer. The window registers for PacketItemValid
 * in the constructor and unregisters in close.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.ItemPriceCount;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Collections;

public class ManageShopWindow extends GameWindow implements PacketListener {
	/**
	 * NORMAL shows offers; each MODIFY state shows items that can be picked to create an offer.
	 */
	enum State {NORMAL, MODIFY_SELL, MODIFY_BUY}
	private final int						buyRow;
	private final ArrayList<Integer>		storageItems;
	private final int freeSpace;
	private final EntityViewListener		entityViewListener;
	private ItemView		currentItemView;

	private State			state	= State.NORMAL;
	private final ArrayList<ItemPriceCount>	sellItems;
	private final ArrayList<ItemPriceCount>	buyItems;
	private final Button					addSellButton;
	private final Button					addBuyButton;

	public ManageShopWindow(GameContext gameContext, EntityViewListener entityViewListener, UIWindowListener uiWindowListener, ClientItemManager itemManager, ArrayList<Integer> availableItems,
			ArrayList<Integer> storageItems, int freeSpace, long gold, ArrayList<ItemPriceCount> sellItems, ArrayList<ItemPriceCount> buyItems) {
		super(gameContext, uiWindowListener, itemManager);
		this.entityViewListener = entityViewListener;
		this.storageItems = storageItems;
		this.freeSpace = freeSpace;
		this.sellItems = sellItems;
		this.buyItems = buyItems;
		entityViewListener.registerPacketListener(MMONetwork.PacketItemValid.class, this);
		addBackground();
		// The sell list is laid out in row 0 before addSpace places the gold counter. buyRow is
		// then the row index addSpace returns, and the buy list is drawn there.
		updateItems(sellItems, 0);
		boolean vertical = ctx.getLayerManager().isVertical();
		// The counter's size is 0.3 of a slot in Omega and 0.7 otherwise.
		GoldCounter goldCounter = new GoldCounter(gameContext, gold, (int) (GS.isOmega()? slotSize * 0.3 : slotSize * 0.7), false, GS.gameType == GAME.OMEGA? FontType.OMEGA_BOLD:FontType.BLACK);
		buyRow = addSpace(goldCounter, vertical ? 4 : 2);
		updateItems(buyItems, buyRow);
		// The four buttons are spaced 0.7 slots apart, leftward from the close button's x. With
		// slotSize 100 their x offsets are -210, -140, -70 and 0, each raised 0.2 slots above the
		// counter.
		V2d pos0 = new V2d(closeButton.getSpriteModel().getPosition().getX() - slotSize * 2.1, goldCounter.getSpriteModel().getPosition().getY() + slotSize * 0.2);
		Button addGoldButton = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 9), pos0, true);
		addGoldButton.setSize(new V2d((int) (slotSize * 0.7)));
		add(addGoldButton);
		V2d pos1 = new V2d(closeButton.getSpriteModel().getPosition().getX() - slotSize * 1.4, goldCounter.getSpriteModel().getPosition().getY() + slotSize * 0.2);
		Button takeGoldButton = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 8), pos1, true);
		takeGoldButton.setSize(new V2d((int) (slotSize * 0.7)));
		add(takeGoldButton);
		V2d pos2 = new V2d(closeButton.getSpriteModel().getPosition().getX() - slotSize * 0.7, goldCounter.getSpriteModel().getPosition().getY() + slotSize * 0.2);
		addSellButton = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 7), pos2, true);
		addSellButton.setSize(new V2d((int) (slotSize * 0.7)));
		add(addSellButton);
		V2d pos3 = new V2d(closeButton.getSpriteModel().getPosition().getX(), goldCounter.getSpriteModel().getPosition().getY() + slotSize * 0.2);
		addBuyButton = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 6), pos3, true);
		addBuyButton.setSize(new V2d((int) (slotSize * 0.7)));
		add(addBuyButton);
		// The counter is raised by the same 0.2 slots so it stays level with the buttons.
		goldCounter.getSpriteModel().getPosition().add(new V2d(0, slotSize * 0.2));

		// From NORMAL, this shows storage items without prices in row 0, swaps to the cancel icon
		// and hides the buy button so only one modify mode is active. Pressed again in either
		// modify state, it returns to NORMAL.
		addSellButton.setOnClickListener(() -> {
			if(state == State.NORMAL) {
				setStorageItems(storageItems, null, 0, 0);
				state = State.MODIFY_SELL;
				addSellButton.setTextureInfo(new TextureInfo(CommonPack.UI_CONTROLLS, 1));
				remove(addBuyButton);
			}
			else {
				switchNormal();
			}
			return true;
		});

		// Acts only in NORMAL. The way back from MODIFY_BUY is the sell button, which now shows
		// the cancel icon.
		addBuyButton.setOnClickListener(() -> {
			if(state == State.NORMAL) {
				addSellButton.setTextureInfo(new TextureInfo(CommonPack.UI_CONTROLLS, 1));
				remove(addBuyButton);
				setStorageItems(availableItems,null, buyRow, 0);
				state = State.MODIFY_BUY;
				remove(addBuyButton);
			}
			return true;
		});
		// Empty or non-numeric input sends nothing; a valid amount is sent as a positive deposit.
		addGoldButton.setOnClickListener(()->{
			ctx.getGameListener().showTextInput(TextInputType.NUMBER, text -> {
				if (!text.isEmpty()) {
					try {
						entityViewListener.sendPacket(new MMONetwork.PacketHouseGold(Long.parseLong(text)));
					} catch (NumberFormatException e) {}
				}
			}, ctx.getNotificationsManager().getString("add_gold"), "");
			return true;
		});
		takeGoldButton.setOnClickListener(()->{
			ctx.getGameListener().showTextInput(TextInputType.NUMBER, text -> {
				if (!text.isEmpty()) {
					try {
						// A withdrawal uses the same packet with the amount negated, so typing 50
						// sends -50.
						entityViewListener.sendPacket(new MMONetwork.PacketHouseGold(-Long.parseLong(text)));
					} catch (Exception e) {}
				}
			}, ctx.getNotificationsManager().getString("take_gold"), "");
			return true;
		});
	}

	/**
	 * Splits the offers into three parallel lists (ids, prices, counts) where index i in each
	 * describes the same offer. An empty list draws an empty row.
	 */
	private void updateItems(ArrayList<ItemPriceCount> items, int row) {
		ArrayList<Integer> ids = new ArrayList<>();
		ArrayList<Integer> prices = new ArrayList<>();
		ArrayList<Integer> values = new ArrayList<>();
		for(ItemPriceCount ipc: items) {
			ids.add(ipc.itemId);
			prices.add(ipc.price);
			values.add(ipc.count);
		}
		setStorageItems(ids, prices, row, 0, values);
	}

	/**
	 * Restores the sell icon and the buy button, then redraws both rows from the sellItems and
	 * buyItems lists given to the constructor.
	 */
	private void switchNormal() {
		addSellButton.setTextureInfo(new TextureInfo(CommonPack.ACTION_BUTTONS, 7));
		add(addBuyButton);
		state = State.NORMAL;
		updateItems(sellItems, 0);
		updateItems(buyItems, buyRow);
	}

	@Override
	public void close() {
		entityViewListener.unregisterPacketListener(this);
		super.close();
	}

	/**
	 * Any pending text prompt is hidden first so an old callback cannot run against this item. The
	 * description button shows icon 7 in NORMAL and 6 in either modify state.
	 */
	@Override
	public void itemClicked(ItemView itemView, int storageId) {
		int itemId = itemView.getItem().getId();
		int idx = getItemIdx(itemView, storageId);
		currentItemView = itemView;
		ctx.getGameListener().hideTextInput();
		int coreItemId = itemView.getItem().getCoreId();
		ItemDescription itemDescription = new ItemDescription(ctx, itemManager, currentItemView, true, true, true);
		Button button = new Button(ctx,
				new TextureInfo(CommonPack.ACTION_BUTTONS, state == State.NORMAL ? 7 : 6));
		itemDescription.addButton(button, 1);
		if(state == State.NORMAL) {
			if(storageId == 0) {

				// Removing a sell offer: for a stack, the player is asked how many, with the full
				// count as default. The description closes right away, and the prompt's callback
				// runs later.
				button.setOnClickListener(() -> {
					int count = itemView.getValue();
					if(count > 1) {
						String label = ctx.getNotificationsManager().getString("quantity") + ": ";
						ctx.getGameListener().showTextInput(TextInputType.NUMBER, text -> {
							try {
								int enteredCount = Integer.parseInt(text);
								if(enteredCount > count) {
									enteredCount = count;
								}
								// The amount is capped by both the stack and freeSpace. For
								// example, a stack of 10, freeSpace 4 and input 8 sends -4.
								if(enteredCount > freeSpace) {
									enteredCount = freeSpace;
								}
								if(enteredCount > 0) {
									// Here the third packet field is the item's index in the row
									// and the count is negative.
									entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_SELL.ordinal(), coreItemId, idx, -enteredCount));
								}
							} catch(NumberFormatException e) {
								e.printStackTrace();
							}
						}, label, String.valueOf(count));
					}
					else {
						entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_SELL.ordinal(), coreItemId, idx, -1));
					}
					itemDescription.close();
					return true;
				});
			} else {
				button.setOnClickListener(() -> {
					itemDescription.close();
					// Removing a buy offer sends the whole listed quantity without asking.
					entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.ADD_BUY.ordinal(), coreItemId, idx, -currentItemView.getValue()));
					return true;
				});
			}

		}
		else {
			boolean sell = storageId == 0;
			// When selling, the quantity is how many times the item id appears in storageItems, so
			// storage [5, 5, 7] gives 2 for item 5. Buy quantities are capped at 999.
			int count = sell ? Collections.frequency(storageItems, itemId) : 999;
			button.setOnClickListener(() -> {
				itemDescription.close();
				if(count > 1) {
					setCount(itemId, count, sell);
				}
				else {
					// A single item skips the quantity prompt and goes straight to asking its
					// price.
					setPrice(itemId, 1, true);
				}
				return true;
			});
		}
	}

	/**
	 * The first of two chained prompts: the quantity is capped at count, and zero, negative or
	 * unparsable input stops the chain. Selling pre-fills the maximum; buying starts empty.
	 */
	private void setCount(int itemId, int count, boolean sell) {
		String label = ctx.getNotificationsManager().getString("quantity") + ": ";
		ctx.getGameListener().showTextInput(TextInputType.NUMBER, text -> {
			try {
				int enteredCount = Integer.parseInt(text);
				if(enteredCount > count) {
					enteredCount = count;
				}
				if(enteredCount > 0) {
					setPrice(itemId, enteredCount, sell);
				}
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}, label, sell ? String.valueOf(count) : "");
	}

	/**
	 * The second prompt: only a positive price sends the offer. Here the third packet field
	 * carries the price and the fourth the quantity.
	 */
	private void setPrice(int itemId, int count, boolean sell) {
		String label = ctx.getNotificationsManager().getString("set_price") + ": ";
		ctx.getGameListener().showTextInput(TextInputType.NUMBER, text -> {
			try {
				int price = Integer.parseInt(text);
				if(price > 0) {
					entityViewListener.sendPacket(new MMONetwork.PacketItemAction(sell ? ItemAction.ADD_SELL.ordinal() : ItemAction.ADD_BUY.ordinal(), itemId, price, count));
				}
			} catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}, label, "");
	}

	@Override
	public void onReceivePacket(Object object) {
	}

}
