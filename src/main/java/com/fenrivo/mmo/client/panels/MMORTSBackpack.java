/*
 * Shows the player's backpack as one page of item frames at a time, plus six equipment slots, a
 * stats panel with the player's name, and an optional level-points button. The constructor asks
 * the server for backpack and character data. `onReceivePacket` stores each reply in fields and
 * redraws only while the tab is visible. `show` builds the layout and registers this class for six
 * packet types, and `hide` unregisters it. Clicking an item may first need a server validity check
 * before its description window opens. Use, wear and drop actions are sent as `PacketItemAction`
 * packets.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.FactorIcon;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.ItemsContainer;
import com.fenrivo.mmo.client.LevelPoints;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.client.windows.LevelPointsPopup;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MMORTSBackpack extends TabContent implements ItemsContainer, LevelPoints, PacketListener {
	private final GameContext ctx;
	private final ArrayList<FactorIcon> factorIcons = new ArrayList<>();
	/**
	 * Views of the current page only, indexed by slot within the page. An item views null in an
	 * empty slot.
	 */
	private final ItemView[] items = new ItemView[ClientGS.settings.BACKPACK_CAPACITY];
	/**
	 * Frame icons that give each page slot its position; they are filled during `show`.
	 */
	private final Playable[] slots = new Playable[ClientGS.settings.BACKPACK_CAPACITY];
	private final ClientItemManager itemManager;
	private final Gravepack gravepack;
	private final String login;
	private final UIWindowListener uiWindowListener;
	private final EntityViewListener entityViewListener;
	/**
	 * Total backpack size across all pages, as reported by the listener; it decides how many pages
	 * there are.
	 */
	private final int capacity;
	private final ArrayList<TextLabel> values = new ArrayList<>();
	private final ArrayList<TextLabel> labels = new ArrayList<>();
	private final ArrayList<Icon> characterSlots = new ArrayList<>();
	/**
	 * Static, so the selected page is shared by every instance and kept between `show` calls.
	 */
	private static int page;
	private TextButton pageButton;
	private ItemView currentItemView;
	/**
	 * Set while a `PacketCheckItem` reply is pending; further clicks are ignored until
	 * `PacketItemValid` clears it.
	 */
	private boolean waitingForItemPacket;
	private LevelPointsPopup levelPointsPopup;
	/**
	 * Item ids for the whole backpack, indexed globally across pages.
	 */
	private ArrayList<Integer> backpackItems = new ArrayList<>();
	/**
	 * Equipped item ids, one per character slot; -1 marks an empty slot.
	 */
	private ArrayList<Integer> unitItems = new ArrayList<>();
	private int maxLife;
	private int levelPoints;
	private ArrayList<Integer> attributes = new ArrayList<>();
	private ArrayList<Integer> parameters = new ArrayList<>();

	public MMORTSBackpack(GameContext ctx, ClientItemManager itemManager, UIWindowListener uiWindowListener, EntityViewListener entityViewListener, Gravepack gravepack, String login) {
		super(ctx);
		this.ctx = ctx;
		this.itemManager = itemManager;
		this.uiWindowListener = uiWindowListener;
		this.entityViewListener = entityViewListener;
		this.gravepack = gravepack;
		this.login = login;
		capacity = entityViewListener.getCapacity();

		// Data arrives through `onReceivePacket`, but only after `show` has registered the
		// listeners.
		entityViewListener.sendPacket(new MMONetwork.PacketRequestInfo(RequestType.GET_BACKPACK_AND_CHARACTER.ordinal()));
	}

	@Override
	public void onReceivePacket(Object object) {
		if (object instanceof MMONetwork.PacketItemValid) {
			// Cleared even when the reply has fewer than three flags, in which case no window
			// opens and clicks are accepted again.
			waitingForItemPacket = false;
			MMONetwork.PacketItemValid packet = (MMONetwork.PacketItemValid) object;
			if (currentItemView != null && packet.valid.size() >= 3) {
				boolean weaponValid = packet.valid.get(0);
				boolean levelValid = packet.valid.get(1);
				boolean twoHandValid = packet.valid.get(2);
				openItem(currentItemView, weaponValid, levelValid, twoHandValid);
			}
		} else if (object instanceof MMONetwork.PacketRefreshBackpackItemsV2) {
			MMONetwork.PacketRefreshBackpackItemsV2 packet = (MMONetwork.PacketRefreshBackpackItemsV2) object;
			backpackItems = packet.items;
			if (isVisible()) refresh();
		} else if (object instanceof MMONetwork.PacketPlayerAttributes) {
			MMONetwork.PacketPlayerAttributes packet = (MMONetwork.PacketPlayerAttributes) object;
			attributes = packet.attributes;
			L.d("attributes=" + packet.attributes);
			if (isVisible()) refresh();
		} else if (object instanceof MMONetwork.PacketPlayerItems) {
			MMONetwork.PacketPlayerItems packet = (MMONetwork.PacketPlayerItems) object;
			unitItems = packet.items;
			if (isVisible()) refresh();
		} else if (object instanceof MMONetwork.PacketPlayerStats) {
			MMONetwork.PacketPlayerStats packet = (MMONetwork.PacketPlayerStats) object;
			// Stats are positional: index 2 is max life and index 5 is the level-point count, so
			// shorter lists are ignored.
			if (packet.stats.size() >= 6) {
				maxLife = packet.stats.get(2);
				levelPoints = packet.stats.get(5);
			}
			if (isVisible()) refresh();
			// The popup, if one is open, is updated even when the tab is hidden, so it stays
			// consistent after points are spent.
			if (levelPointsPopup != null) levelPointsPopup.updateParameters(attributes, maxLife, levelPoints);
		} else if (object instanceof MMONetwork.PacketPlayerParameters) {
			MMONetwork.PacketPlayerParameters packet = (MMONetwork.PacketPlayerParameters) object;
			parameters = packet.parameters;
			L.d("parameters=" + packet.parameters);
			if (isVisible()) refresh();
		}
	}

	@Override
	public void show(int size, int bottomScreenArea) {
		super.show(size, bottomScreenArea);

		entityViewListener.registerPacketListener(MMONetwork.PacketRefreshBackpackItemsV2.class, this);
		entityViewListener.registerPacketListener(MMONetwork.PacketPlayerAttributes.class, this);
		entityViewListener.registerPacketListener(MMONetwork.PacketPlayerItems.class, this);
		entityViewListener.registerPacketListener(MMONetwork.PacketPlayerStats.class, this);
		entityViewListener.registerPacketListener(MMONetwork.PacketItemValid.class, this);
		entityViewListener.registerPacketListener(MMONetwork.PacketPlayerParameters.class, this);

		// Rounds up. With capacity 60 and BACKPACK_CAPACITY 30 there are 2 pages, and
		// a stored page of 2 or more resets to 0.
		int pagesCount = (int) Math.ceil((float) capacity / ClientGS.settings.BACKPACK_CAPACITY);
		if (page >= pagesCount) page = 0;

		final V2d screenSize = new V2d(ctx.getLayerManager().getScreenSize());
		screenSize.setY(screenSize.getY() - bottomScreenArea);
		uiWindowListener.onWindowOpened();
		values.clear();
		labels.clear();
		characterSlots.clear();
		// Portrait screens (width smaller than height) get the full view with a 6×5 grid.
		// Landscape screens get a 15×2 strip. Both give 30 frames.
		boolean fullView = ctx.getLayerManager().getScreenSize().getX() < ctx.getLayerManager().getScreenSize().getY();

		int marginX = 0;
		int marginY = (int) (screenSize.getY() - bottomScreenArea - size*0.85);
		V2d characterPos = new V2d();
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 2; y++) {
				// Both rows of a column share texture frame x. In landscape the negative factor
				// shifts the slots to the right of centre, at screen centre + 2.08×size.
				Icon slot = new Icon(ctx, new TextureInfo(MMORTSPack.SLOTS, x), new V2d(screenSize.getX()* 0.5 - size*(fullView ? 2.02 : -2.08) + x*size*(fullView ? 2.02 : 1.88), marginY + size*(fullView ? 3.5 : 7.43) - y*size*(fullView ? 2.02 : 1.88)));
				slot.getSpriteModel().setRequestedSize(new V2d((int) ((fullView ? 1.9 : 1.8) *size)));
				// Added column by column, so `characterSlots` index i is column i/2 and row i%2.
				// This order is what maps `unitItems` onto the slots below.
				characterSlots.add(slot);
				add(slot);
			}
		}
		Icon parameters = new Icon(ctx, new TextureInfo(MMORTSPack.PARAMETERS), new V2d(fullView ? screenSize.getX()*0.5 : screenSize.getX()*0.5 - size*3.75, marginY + size*5.98));
		parameters.getSpriteModel().setRequestedSize(new V2d(5.95*size, 2.6*size));
		add(parameters);

		int pos = 0;
		if (fullView) {
			// Frames are numbered from the row with the largest y offset downward, so slot 0 is in
			// that row's first column.
			for (int y = 4; y >= 0; y--) {
				for (int x = 0; x < 6; x++) {
					V2d position = new V2d((int) (screenSize.getX() / 2 - size * 2.5 + size * x), marginY - size*4.1 + y * size);
					Icon slot = new Icon(ctx, new TextureInfo(CommonPack.ITEM_FRAME), position);
					slot.getSpriteModel().setRequestedSize(new V2d((int) (size * 0.95)));
					add(slot);
					slots[pos++] = slot;
				}
			}
		} else {
			for (int y = 1; y >= 0; y--) {
				for (int x = 0; x < 15; x++) {
					V2d position = new V2d(marginX + size*0.74 + x * size*0.9, (int) (marginY + size*3 + y * size*0.9));
					Icon slot = new Icon(ctx, new TextureInfo(CommonPack.ITEM_FRAME), position);
					slot.getSpriteModel().setRequestedSize(new V2d((int) (size * 0.85)));
					add(slot);
					slots[pos++] = slot;
				}
			}
		}

		V2d pagePos = V2d.add(characterPos, new V2d(size, (int) (-1.5*size)));
		pageButton = new TextButton(ctx, new TextureInfo(CommonPack.PAGE_BUTTONS), new TextInfo("", size/4, -1));
		pageButton.setPosition(pagePos);
		pageButton.setSize(new V2d((int) (size*0.85)));
		add(pageButton);

		// Runs before the stats labels exist. It places page items and either labels the page
		// button or removes it when everything fits on one page.
		refreshItems();

		int parametersX = (int) parameters.getSpriteModel().getPosition().getX();
		int parametersY = (int) parameters.getSpriteModel().getPosition().getY();

		factorIcons.clear();
		int row = 0;
		List<String> parametersNames = ClientGS.settings.PERK_CATEGORIES;
		for (String str : parametersNames) {
			String labelStr = ctx.getNotificationsManager().getString(str);
			labelStr += ": ";
			// The per-category `values` labels are filled from `attributes` in `updateParameters`.
			TextLabel label = createLabel(labelStr);
			TextLabel value = createLabel("");
			values.add(value);
			value.getSpriteModel().getTextInfo().setAlign(TextAlign.RIGHT);
			label.getSpriteModel().setPosition(new V2d(parametersX - size * 2.8, parametersY + size * 1.0 - row * size * 0.35));
			value.getSpriteModel().setPosition(new V2d(parametersX - size * 0.4, parametersY + size * 1.0 - row * size * 0.35));
			add(label);
			add(value);
			row++;
		}
		row = 0;
		for (int i = 0; i < ClientGS.settings.ATTRIBUTES_NAMES.size(); i++) {
			String labelStr = ctx.getNotificationsManager().getString(ClientGS.settings.ATTRIBUTES_NAMES.get(i)).toUpperCase();
			labelStr += ": ";
			TextLabel label = createLabel(labelStr);
			TextLabel value = createLabel("");
			value.getSpriteModel().getTextInfo().setAlign(TextAlign.RIGHT);
			label.getSpriteModel().setPosition(new V2d(parametersX + size*0.4, parametersY + size * 1.0 - row * size * 0.35));
			value.getSpriteModel().setPosition(new V2d(parametersX + size*2.8, parametersY + size * 1.0 - row * size * 0.35));
			// The right-aligned value label, not the name label, is kept in `labels`, so
			// `updateParameters` can rewrite it.
			labels.add(value);
			add(label);
			add(value);
			row++;
		}

		TextLabel name = new TextLabel(ctx, new TextInfo(login, (int) (size*(fullView ? 0.25 : 0.2)), -1), V2d.add(parameters.getSpriteModel().getPosition(), new V2d(-size*2.8, -size*1.0)));
		name.getSpriteModel().getTextInfo().setVCentered(true);
		add(name);

		pageButton.setOnClickListener(() -> {
			// Wraps to the first page after the last. For example, with capacity 45 and a page
			// size of 30 there are ceil(1.5) = 2 pages, so lastPage is 1, and clicking on page 1
			// goes back to page 0.
			int lastPage = (int) Math.ceil((float) capacity / ClientGS.settings.BACKPACK_CAPACITY) - 1;
			if (page >= lastPage)
				page = 0;
			else
				page++;
			refreshItems();
			return true;
		});

		// Equipped views are not stored in `items`, which is how `isUnitItem` tells them apart
		// from backpack views.
		for (int i = 0; i < unitItems.size(); i++) {
			int itemId = unitItems.get(i);
			if (itemId != -1) {
				Item item = itemManager.createItemById(itemId);
				ItemView itemView = new ItemView(ctx, item, false);
				itemView.resize(characterSlots.get(i).getSpriteModel().getRequestedSize());
				itemView.setPosition(characterSlots.get(i).getSpriteModel().getPosition());
				itemView.setItemContainer(this);
				add(itemView);
			}
		}
		updateParameters();

		// The button exists only if points were known when `show` ran; points that arrive later do
		// not add it until the next `show`.
		if (levelPoints > 0) {
			Button levelPointsButton = new Button(ctx, new TextureInfo(CommonPack.UI_ICONS));
			levelPointsButton.setSize(new V2d((int) (size*0.5)));
			V2d lpBtnPos = V2d.add(parameters.getSpriteModel().getPosition(), new V2d(size*-0.4, -size*1.0));
			levelPointsButton.setPosition(lpBtnPos);
			add(levelPointsButton);
			levelPointsButton.setOnClickListener(() -> {
				openLevelPointsPopup();
				return true;
			});
		}
	}

	private void openLevelPointsPopup() {
		// Only one popup is kept: the popup layer is cleared before a new one replaces the old
		// reference.
		if (levelPointsPopup != null) {
			ctx.getLayerManager().getPopupLayer().clear();
		}
		levelPointsPopup = new LevelPointsPopup(ctx, entityViewListener);
		levelPointsPopup.updateParameters(attributes, maxLife, levelPoints);
	}

	private void refreshItems() {
		for (int i = 0; i < ClientGS.settings.BACKPACK_CAPACITY; i++) {
			// Every view of the previous page leaves the window layer before the new page is
			// drawn.
			remove(items[i]);
			items[i] = null;
		}
		// Covers global indices page×B up to (page+1)×B−1, bounded by the list size. For example,
		// with B = 30, page 1 and 45 items, indices 30 to 44 fill slots 0 to 14.
		for (int i = page * ClientGS.settings.BACKPACK_CAPACITY; i < backpackItems.size() && i < (page + 1) * ClientGS.settings.BACKPACK_CAPACITY; i++) {
			addItem(itemManager.createItemById(backpackItems.get(i)), i);
		}
		if (capacity > ClientGS.settings.BACKPACK_CAPACITY) {
			updatePageButton();
		} else remove(pageButton);
	}

	private void updatePageButton() {
		if (pageButton != null) {
			int maxPage = (int) Math.ceil((float) capacity / ClientGS.settings.BACKPACK_CAPACITY);
			// Shown one-based, for example "1/2" on the first of two pages.
			String label = (page + 1) + "/" + maxPage;
			pageButton.setText(label);
		}
	}

	@Override
	public void remove(Playable drawable) {
		ctx.getLayerManager().getWindowLayer().remove(drawable);
	}

	@Override
	public void hide() {
		super.hide();
		entityViewListener.unregisterPacketListener(this);
		Arrays.fill(items, null);
	}

	@Override
	public void itemClicked(ItemView itemView) {
		if (!waitingForItemPacket) {
			currentItemView = itemView;
			// Only slot items need the server check; the three flags in the reply decide which
			// buttons the window offers.
			if (itemView.getItem().hasParam(CommonItemParam.PLAYER_SLOT)) {
				waitingForItemPacket = true;
				entityViewListener.sendPacket(new MMONetwork.PacketCheckItem(itemView.getItem().getId()));
			} else openItem(itemView, true, true, true);
		}
	}

	private void addItem(Item newItem, int pos) {
		// Converts the global backpack index to a slot on the current page; positions outside this
		// page are skipped by the bound check.
		int idx = pos - page * ClientGS.settings.BACKPACK_CAPACITY;
		if (idx < ClientGS.settings.BACKPACK_CAPACITY) {
			ItemView itemView = new ItemView(ctx, newItem, false);
			items[idx] = itemView;
			itemView.setItemContainer(this);
			itemView.resize(new V2d((int) (slotSize * (isVertical() ? 0.95 : 0.85))));
			itemView.setPosition(slots[idx].getSpriteModel().getPosition());
			add(itemView);
		}
	}

	private void use(ItemView currentItem) {
		int itemId = currentItem.getItem().getId();
		if (currentItem.getItem().hasParam(CommonItemParam.CAN_USE)) {
			// The index is global across pages, and the trailing 1 is the quantity.
			entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.USE.ordinal(), itemId, getItemIdx(currentItem), 1));
		} else if (!isUnitItem(currentItem)) {
			putOnItem(currentItem);
		} else {
			takeOffItem(itemId);
		}
	}

	private void putOnItem(ItemView item) {
		entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.WEAR.ordinal(), item.getItem().getId(), getItemIdx(item), 1));
		// Items with a subtype also tell the listener about the new weapon; -1 in `takeOffItem`
		// reports that no weapon is held.
		if (item.getItem().hasParam(CommonItemParam.SUBTYPE)) entityViewListener.onChangeWeapon(item.getItem().getId(), 0);
	}

	private void takeOffItem(int itemId) {
		Item item = itemManager.createItemById(itemId);
		// -1 in place of a backpack index and count marks a take-off rather than a put-on.
		entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.WEAR.ordinal(), itemId, -1, -1));
		if (item.hasParam(CommonItemParam.SUBTYPE)) entityViewListener.onChangeWeapon(-1, 0);
	}

	@Override
	public void spendLevelPoint(int statId, int value) {
		// Lowers the local count at once, without waiting for the server to confirm the spend.
		levelPoints -= value;
		for (FactorIcon factorIcon : factorIcons) {
			factorIcon.updateLevelPoints();
		}
		entityViewListener.sendPacket(new MMONetwork.PacketAddLevelPoints(statId, value));
	}

	@Override
	public int getLevelPoints() {
		return levelPoints;
	}

	private void drop(ItemView currentItem) {
		int itemId = currentItem.getItem().getId();
		// The index is read before `removeFromBackpack` clears the slot; read afterwards,
		// `getItemIdx` would return -1.
		int itemIdx = getItemIdx(currentItem);
		// Equipped items are not in `items`, so dropping one does nothing.
		if (removeFromBackpack(currentItem)) {
			// The cast selects `remove(Object)`, so the first occurrence of this id is removed
			// rather than the element at index `itemId`.
			backpackItems.remove((Integer) itemId);
			remove(currentItem);
			gravepack.addItem(itemId);
			entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.TAKE.ordinal(), itemId, itemIdx, -1));
		}
	}

	private boolean isUnitItem(ItemView item) {
		for (ItemView itemView : items) {
			// Checks identity, not item id, and only against the current page; any view not shown
			// on this page counts as equipped.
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
			// Returns the global index, page×B + i. For example, slot 4 on page 1 with B = 30
			// gives 34.
			if (items[i] == item) return page * ClientGS.settings.BACKPACK_CAPACITY + i;
		}
		return -1;
	}

	private void openItem(ItemView itemView, boolean canWear, boolean ownsAmmo, boolean ownsLeftHand) {
		Item item = itemView.getItem();
		ItemDescription itemDescription = new ItemDescription(ctx, itemManager, itemView, canWear, ownsAmmo, ownsLeftHand);
		Button useItem = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 4));
		Button dropItem = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 3));
		if (item.hasParam(CommonItemParam.CAN_USE)) {
			// The texture index is the item's use parameter + 3; a value of 1 gives index 4, the
			// same as the default use button.
			useItem.setTextureInfo(new TextureInfo(CommonPack.ACTION_BUTTONS, item.getParam(CommonItemParam.CAN_USE) + 4 - 1));
			itemDescription.addButton(dropItem, 0);
			itemDescription.addButton(useItem, 1);
		} else if (canWear && ownsAmmo && ownsLeftHand && item.hasParam(CommonItemParam.PLAYER_SLOT)) {
			if (isUnitItem(itemView)) {
				useItem.setTextureInfo(new TextureInfo(CommonPack.ACTION_BUTTONS, 5));
				itemDescription.addButton(useItem, 1);
			} else {
				useItem.setTextureInfo(new TextureInfo(CommonPack.ACTION_BUTTONS, 4));
				itemDescription.addButton(dropItem, 0);
				itemDescription.addButton(useItem, 1);
			}
		} else {
			// Otherwise only drop is offered, placed in button position 1; buttons that are not
			// added still get listeners but are never shown.
			itemDescription.addButton(dropItem, 1);
		}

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
		L.d("direc=" + direction);
		final int FLING_SPEED = 80;
		// Only swipes faster than 80 units along x turn the page. A positive x goes back, and the
		// page wraps at both ends; for example, with lastPage 2, page 0 becomes 2.
		if (Math.abs(direction.getX()) > FLING_SPEED) {
			int lastPage = (int) Math.ceil((float) capacity / ClientGS.settings.BACKPACK_CAPACITY) - 1;
			if (lastPage > 0) {
				if (direction.getX() > 0) page--;
				else page++;

				if (page > lastPage) page = 0;
				else if (page < 0) page = lastPage;
				refreshItems();
			}
		}
	}

	private void updateParameters() {
		// Both lists must have arrived, and `attributes` needs at least as many entries as
		// `values` has labels.
		if (attributes.size() > 0 && parameters.size() > 0) {
			for (int i = 0; i < values.size(); i++) {
				values.get(i).setText(String.valueOf(attributes.get(i)));
			}

			for (int i = 0; i < parameters.size(); i++) {
				// Each attribute reads the localized template for "<name>_value" and puts the
				// parameter value in place of "%1".
				String valueLabels = ctx.getNotificationsManager().getString(ClientGS.settings.ATTRIBUTES_NAMES.get(i) + "_value").toUpperCase();
				labels.get(i).setText(valueLabels.replace("%1", String.valueOf(parameters.get(i))));
			}
		}
	}

	private TextLabel createLabel(String str) {
		// Uses the default font and colour, with text a quarter of `slotSize`.
		TextInfo ti = new TextInfo(str, slotSize / 4, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
		return new TextLabel(ctx, ti);
	}

}
