/*
 * Builds and lays out the game client's on-screen controls: the minimap, a fire button showing the
 * current weapon and ammo, a right-hand column of buttons, life, hunger and follower bars, the
 * joystick geometry, and a popup listing another player's equipped items. The constructor creates
 * the widgets, puts most of them on the HUD layer, wires their taps to scenario actions or
 * outgoing packets, and registers for incoming packets. resize derives every position and size
 * from the icon size, the screen size and the mirror_ui flip flag. It runs again whenever a bar is
 * added or settings change. The hud list holds the widgets hidden by a long press on the close
 * button; while it is non-empty the joystick parameters are reported as null.
 */
package com.fenrivo.mmo.client.mmorts;

import com.fenrivo.mmo.client.ChatManager;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GUI;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.MiniMap;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.Toolbox;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.ft.FTToolbox;
import com.fenrivo.mmo.client.panels.FTBackpack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.SimplestProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the client's GUI and as a packet listener, although onReceivePacket only acts on
 * PacketLifeParameters.
 */
public class MMORTSGUI implements GUI,
		PacketListener {

	/**
	 * Index 0 holds the joystick diameter and indexes 1 to 8 hold points around a centre, rebuilt
	 * by each resize; getJoystickParameters hands out this same list object.
	 */
	private final ArrayList<V2d> joystickParameters = new ArrayList<V2d>();
	private final MiniMap miniMap;
	private final Button fireButton;
	private final Button backpackButton, editButton;
	private final LayerManager layerManager;
	private final Button closeButton;
	private final Button chatButton;
	private final CountButton notifyButton;
	private final Gravepack gravepack;
	private final MMORTSChatManager chatManager;
	private final FTToolbox toolbox;
	private final GameContext ctx;
	private final ClientItemManager itemManager;
	private final UIWindowListener windowListener;
	private final EntityViewListener entityViewListener;
	/**
	 * Non-null exactly while the player-view popup is open; close() uses it to decide what to
	 * close.
	 */
	private Icon characterItems;
	private final MMORTSBackGUI backGUI;
	private final SimplestProgressBar lifeBar, hungerBar;
	/**
	 * The position in this list is the follower index passed to updateFollowerLife, and each entry
	 * adds one row below the life bar in resize.
	 */
	private final ArrayList<SimplestProgressBar> followersLifeBar = new ArrayList<SimplestProgressBar>();
	private TextLabel ammoCountLabel;
	/**
	 * -1 shows an empty label; kept so a label created later in onChangeWeapon starts with the
	 * latest count.
	 */
	private int ammoCount = -1;
	private boolean showHpOverHero;
	private final Icon lifeBarsBack;
	private boolean editButtonVisible;
	private final Button changeWeapon;
	private ItemView currentWeapon;
	/**
	 * Widgets stashed by the close button's long press; a non-empty list means the HUD is hidden.
	 */
	private final ArrayList<Playable> hud = new ArrayList<Playable>();
	/**
	 * Kept in a field because a lambda cannot refer to itself through a local variable, and this
	 * listener has to unregister itself.
	 */
	private PacketListener translatePacketListener = null;
	/**
	 * Mirrors the layout from the mirror_ui setting; read here and again in updateSettings.
	 */
	private boolean flip;

	public MMORTSGUI(final GameContext ctx,
			final LayerManager layerManager,
			final Scenario scenario,
			String login) {
		this.layerManager = layerManager;
		this.ctx = ctx;
		this.itemManager = scenario.getItemManager();
		this.windowListener = scenario;
		this.entityViewListener = scenario;
		// Only the exact string "true" turns the option on; any other stored value counts as off.
		this.showHpOverHero = ctx.getFilesManager().readSetting("show_hp_over_hero", "false").equals("true");
		flip = ctx.getFilesManager().readSetting("mirror_ui", "false").equals("true");

		lifeBar = new SimplestProgressBar(ctx, 7, 0);
		// updateHunger sets this bar to 1000 minus the received value, the same 1000 given here.
		hungerBar = new SimplestProgressBar(ctx, 1000, 1);
		miniMap = new MiniMap(ctx, new TextureInfo(CommonPack.MAP_BORDER));
		fireButton = new Button(ctx, new TextureInfo(CommonPack.JOYSTICK_FIRE));
		backpackButton = new Button(ctx,
				new TextureInfo(CommonPack.MAIN_BUTTONS, 0));
		editButton = new Button(ctx,
				new TextureInfo(CommonPack.MAIN_BUTTONS, 6));
		closeButton = new Button(ctx,
				new TextureInfo(CommonPack.MAIN_BUTTONS, 5));
		chatButton = new Button(ctx,
				new TextureInfo(CommonPack.MAIN_BUTTONS, 1));
		notifyButton = new CountButton(ctx, new TextureInfo(
				CommonPack.MAIN_BUTTONS, 4));
		// The notify and edit buttons are not added to the HUD here; updateMessagesCount,
		// onWindowClosed and showEditButton add them when needed.
		notifyButton.setCount(0);
		// The toolbox receives the fire button, so the weapon icon and ammo label added in
		// onChangeWeapon sit on a widget it also uses.
		toolbox = new FTToolbox(ctx, scenario.getItemManager(), scenario, fireButton);
		lifeBarsBack = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS,7));
		changeWeapon = new Button(ctx, new TextureInfo(MMORTSPack.WEAPON_CHANGE));
		layerManager.getHudLayer().addPlayable(backpackButton);
		layerManager.getHudLayer().addPlayable(chatButton);
		layerManager.getHudLayer().addPlayable(lifeBar);
		layerManager.getHudLayer().addPlayable(closeButton);
		// Before the fire button: the HUD takes a tap in list order, and the swap button lies on the fire button.
		layerManager.getHudLayer().addPlayable(changeWeapon);
		layerManager.getHudLayer().addPlayable(fireButton);

		gravepack = new Gravepack(ctx, scenario, scenario.getItemManager());
		chatManager = new MMORTSChatManager(ctx, gravepack, scenario, scenario);
		backGUI = new MMORTSBackGUI(ctx, scenario, entityViewListener, itemManager, gravepack, login);
		// Toggles the back panel; opening it also stops the toolbox.
		backpackButton.setOnClickListener(() -> {
            if (backGUI.isVisible()) {
                backGUI.close();
            } else {
                backGUI.show();
                toolbox.stop();
            }
            return true;
        });
		changeWeapon.setOnClickListener(() -> {
            L.d("change weapon");
            // The fire button's icon is not changed here; it changes only when onChangeWeapon is
            // called.
            scenario.sendPacket(new MMONetwork.PacketSwapWeapon());
            return true;
        });
		editButton.setOnClickListener(() -> {
            scenario.sendPacket(new MMONetwork.PacketChatMsg("/e"));
            return true;
        });
		closeButton.setOnClickListener(() -> {
            ctx.getGameListener().showNavigationBar();
            return true;
        });
		// A first long press moves every HUD widget into hud, clears the layer, and puts back only
		// the close button so a second long press can restore the HUD; null input parameters
		// switch the joystick off meanwhile.
		closeButton.setOnLongClickListener(() -> {
            if (hud.isEmpty()) {
                hud.addAll(layerManager.getHudLayer().getContainedPlayables());
                layerManager.getHudLayer().getContainedPlayables().clear();
                layerManager.getHudLayer().addPlayable(closeButton);
                ctx.getGameListener().setUserInputParameters(null);
            } else {
                restoreNormalView();
            }
            return true;
        });
		chatButton.setOnClickListener(() -> {
            scenario.openMessageInput(null);
            // Shifts the chat by the height of the text input; hideTextInput sets it back to 0.
            chatManager.setMargin(ctx.getGameListener().getTextInputSize().getY());
            toolbox.stop();
            return true;
        });
		notifyButton.setOnClickListener(() -> {
            // Each tap consumes one notification: with a count of 2 the button stays after the
            // first tap and is removed after the second, when the count reaches 0.
            notifyButton.setCount(notifyButton.getCount()-1);
            if (notifyButton.getCount() < 1) {
                ctx.getLayerManager().getHudLayer().remove(notifyButton);
            }
            scenario.openMessageNotification();
            return true;
        });
		miniMap.setOnClickListener(() -> {
            scenario.showWorldMap();
            toolbox.stop();
            return true;
        });

		// Registers for four packet types against this listener.
		scenario.registerPacketListener(MMONetwork.PacketLifeParameters.class, this);
		scenario.registerPacketListener(MMONetwork.PacketChangedMana.class, this);
		scenario.registerPacketListener(MMONetwork.PacketChangedMaxMana.class, this);
		scenario.registerPacketListener(MMONetwork.PacketAvailableBuildings.class, this);
	}

	/**
	 * Puts the stashed widgets back in their saved order, which keeps the tap order the HUD relies
	 * on.
	 */
	private void restoreNormalView() {
		for (Playable playable : hud) {
			layerManager.getHudLayer().addPlayable(playable);
		}
		hud.clear();
		// hud must be cleared first, because getJoystickParameters returns null while hud still
		// holds widgets.
		ctx.getGameListener().setUserInputParameters(getJoystickParameters());
	}

	@Override
	public void resize(V2d screenSize) {
		// Leaves hidden mode first, so the layout is applied to the complete HUD.
		if (!hud.isEmpty()) {
			restoreNormalView();
		}
		V2d iconSize = UIHelper.getIconSize();
		int iconX = iconSize.getX();
		ctx.getGameListener().setTextInputParameters(iconSize.getX() , ClientGS.settings.DEFAULT_FONT, ClientGS.settings.DEFAULT_FONT_COLOR);
		// With an icon width of 100 these give a margin of 70, a step of 120 between stacked
		// buttons, and a top margin of the UI top margin plus 21.
		int iconMargin = (int) (iconSize.getX() * 0.7);
		int iconDistance = (int) (iconSize.getX() + iconSize.getX()*0.2);
		int topMargin = (int) (UIHelper.getTopMargin() + iconMargin * 0.3);
		miniMap.setSize(new V2d((int)(UIHelper.getIconSize().getX()*2.2)));
		miniMap.setSize(new V2d((int)(UIHelper.getIconSize().getX()*2.2)), getMiniMapBorder());
		// Places the minimap at the top-left: its centre is half its width plus a small gap from
		// the left edge, and half its width plus topMargin below the top.
		miniMap.setPosition(new V2d(miniMap.getSize().getX() * 0.5 + iconMargin * 0.3, screenSize.getY() - miniMap.getSize().getX() / 2 - topMargin));
		fireButton.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(2.0));

		// With flip the fire button moves to the bottom-left corner; otherwise it sits at the
		// bottom-right.
		int fireButtonX = flip ? (int)(fireButton.getSpriteModel().getRequestedSize().getX() * 0.5 + UIHelper.getLeftMargin() + iconMargin * 0.18) :
				(int)(screenSize.getX() - fireButton.getSpriteModel().getRequestedSize().getX() * 0.5 - UIHelper.getRightMargin() - iconMargin * 0.18);
		fireButton.setPosition(new V2d(fireButtonX, fireButton.getSpriteModel().getRequestedSize().getY() / 2f + UIHelper.getBottomMargin() + iconMargin * 0.18));
		// Bars start 1.3 icons above the fire button's centre, and each further row moves down by
		// iconX/30 + iconX/8; for an icon width of 120 that step is 4 + 15 = 19.
		int lifeBarY = (int) (fireButton.getSpriteModel().getPosition().getY() + iconX*1.3);
		lifeBar.resize(new V2d(iconX*2,iconX/8), new V2d(flip ? iconX*1.1 : screenSize.getX()-iconX*1.1, lifeBarY));

		// The hunger bar only gets a row once updateHunger has put it on the HUD.
		boolean hunger = ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(hungerBar);
		if (hunger) {
			lifeBarY -= iconX/30 + iconX/8;
			hungerBar.resize(new V2d(iconX*2,iconX/8), new V2d(flip ? iconX*1.1 : screenSize.getX()-iconX*1.1, lifeBarY));
		}
		for (SimplestProgressBar followerLife : followersLifeBar) {
			lifeBarY -= iconX/30 + iconX/8;
			// Follower bars always sit at x = iconX, whatever the flip setting, and are 1.5 icons
			// wide.
			followerLife.resize(new V2d(iconX*1.5,iconX/8), new V2d(iconX, lifeBarY));
		}
		// One row per follower plus one: with an icon width of 120 and two followers the height is
		// 3 × 19 = 57.
		int backHeight = (followersLifeBar.size()+1)*(iconX/30 + iconX/8);
		lifeBarsBack.getSpriteModel().setRequestedSize(new V2d(miniMap.getSize().getX(), backHeight));
		lifeBarsBack.setPosition(new V2d(miniMap.getSize().getX()/2,
				screenSize.getY() - miniMap.getSize().getY() - lifeBarsBack.getSpriteModel().getRequestedSize().getY() / 2 - UIHelper.getTopMargin()));
		// The close, backpack and chat buttons form a column down the right edge, each one
		// iconDistance below the previous.
		closeButton.setPosition(new V2d(screenSize.getX() - iconMargin - UIHelper.getRightMargin(), screenSize.getY() - iconMargin*0.73 - topMargin));
		backpackButton.setPosition(new V2d(screenSize.getX() - iconMargin- UIHelper.getRightMargin(), screenSize.getY() - iconMargin*0.73 - iconDistance - topMargin));
		chatButton.setPosition(new V2d(screenSize.getX() - iconMargin- UIHelper.getRightMargin(), screenSize.getY() - iconMargin*0.73 - iconDistance * 2 - topMargin));
		// The notify and edit buttons are placed after the column because their slots depend on it
		// and on editButtonVisible.
		updateNotifyAndEditButtonPos();
		backpackButton.getSpriteModel().setRequestedSize(iconSize);
		chatButton.getSpriteModel().setRequestedSize(iconSize);
		closeButton.getSpriteModel().setRequestedSize(iconSize);
		notifyButton.getSpriteModel().setRequestedSize(iconSize);
		editButton.getSpriteModel().setRequestedSize(iconSize);

		if (changeWeapon != null) {
			changeWeapon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.6));
			changeWeapon.setPosition(V2d.add(fireButton.getSpriteModel().getPosition(),
					new V2d(iconSize.getX() * 0.65, iconSize.getY() - iconSize.getX() * 0.35)));
		}

		// The back panel is only re-laid out while it is shown.
		if (backGUI != null && backGUI.isVisible()) {
			backGUI.refresh();
		}

		// Cleared so that repeated resizes do not append another set of points.
		joystickParameters.clear();
		// marginX is the screen edge the joystick is measured from: the left edge normally, the
		// right edge when flipped.
		int marginX = flip ? screenSize.getX() - UIHelper.getRightMargin() : UIHelper.getLeftMargin();
		int marginY = (int) (UIHelper.getBottomMargin() * 0.4);
		// 0. Диаметр джойстика
		joystickParameters.add(new V2d((int)(iconSize.getX()*.9)));
		// The centre column sits 1.3 icons in from the edge; this point is two icons above the
		// bottom margin and the next is half an icon above it.
		joystickParameters.add(new V2d(marginX + (flip ? -1 : 1) * (int) (iconX * 1.3), iconX * 2 + marginY));
		joystickParameters.add(new V2d(marginX + (flip ? -1 : 1) * (int) (iconX * 1.3), iconX / 2 + marginY));
		// The flipped branches subtract from the right edge and list the points in a different
		// order, so each index keeps the same direction on screen: index 3 is right of centre and
		// index 4 left.
		if(!flip) {
			joystickParameters.add(new V2d(marginX + (int) (iconX * 2.1), (int) (1.25 * iconX) + marginY));
			joystickParameters.add(new V2d(marginX + iconX / 2, (int) (1.25 * iconX) + marginY));
		} else {
			joystickParameters.add(new V2d(marginX - iconX / 2, (int) (1.25 * iconX) + marginY));
			joystickParameters.add(new V2d(marginX - (int) (iconX * 2.1), (int) (1.25 * iconX) + marginY));
		}
		// Corners follow in the order top-left, top-right, bottom-right, bottom-left, in both
		// layouts.
		if(!flip) {
			joystickParameters.add(new V2d(marginX + iconX / 2, iconX * 2 + marginY));
			joystickParameters.add(new V2d(marginX + (int) (iconX * 2.1), iconX * 2 + marginY));
			joystickParameters.add(new V2d(marginX + (int) (iconX * 2.1), iconX / 2 + marginY));
			joystickParameters.add(new V2d(marginX + iconX / 2, iconX / 2 + marginY));
		} else {
			joystickParameters.add(new V2d(marginX - (int) (iconX * 2.1), iconX * 2 + marginY));
			joystickParameters.add(new V2d(marginX - iconX / 2, iconX * 2 + marginY));
			joystickParameters.add(new V2d(marginX - iconX / 2, iconX / 2 + marginY));
			joystickParameters.add(new V2d(marginX - (int) (iconX * 2.1), iconX / 2 + marginY));
		}
		toolbox.resize(flip);
		if (ammoCountLabel != null) {
			ammoCountLabel.getSpriteModel().getTextInfo().setPrivateData(null);
		}
	}

	/**
	 * In landscape, edit and notify form a second column left of the right-hand one, with notify
	 * moved down a step when edit is shown. In portrait they continue the right column below chat:
	 * edit in slot 3, notify in slot 3 or 4. With a step of 120, that is 360 or 480 below the
	 * first slot.
	 */
	private void updateNotifyAndEditButtonPos() {
		V2d iconSize = UIHelper.getIconSize();
		int iconMargin = (int) (iconSize.getX() * 0.7);
		int iconDistance = (int) (iconSize.getX() + iconSize.getX()*0.2);
		int topMargin = (int) (UIHelper.getTopMargin() + iconMargin * 0.3);
		// Reads the screen size itself, so showEditButton can call this outside resize.
		V2d screenSize = ctx.getLayerManager().getScreenSize();
		if (screenSize.getX() > screenSize.getY()) {
			notifyButton.setPosition(new V2d(screenSize.getX() - iconMargin - iconDistance- UIHelper.getRightMargin(),
					screenSize.getY() - iconMargin - UIHelper.getTopMargin() - (editButtonVisible ? iconDistance : 0)));
			editButton.setPosition(new V2d(screenSize.getX() - iconMargin - iconDistance- UIHelper.getRightMargin(),
					screenSize.getY() - iconMargin - topMargin));
		} else {
			notifyButton.setPosition(new V2d(screenSize.getX() - iconMargin - UIHelper.getRightMargin(), screenSize.getY() - iconMargin*0.73 - (editButtonVisible ? 4 : 3) *
					iconDistance - topMargin));
			editButton.setPosition(new V2d(screenSize.getX() - iconMargin - UIHelper.getRightMargin(),
					screenSize.getY() - iconMargin*0.7 - 3 * iconDistance - topMargin));
		}
	}

	@Override
	public MiniMap getMiniMap() {
		return miniMap;
	}

	@Override
	public Button getFireButton() {
		return fireButton;
	}
	/**
	 * A zero count removes the button; any other count adds it only when no window is open, it is
	 * not already shown, and it is not stashed in hidden mode, where restoring will bring it back.
	 */
	@Override
	public void updateMessagesCount(int count, boolean windowOpened) {
		notifyButton.setCount(count);
		if (count == 0) {
			layerManager.getHudLayer().remove(notifyButton);
		} else if (!windowOpened && !layerManager.getHudLayer().getContainedPlayables().contains(notifyButton)
				&& !hud.contains(notifyButton)) {
			layerManager.getHudLayer().addPlayable(notifyButton);
		}
	}

	/**
	 * Brings the notify button back after a window closes if messages are still waiting.
	 */
	@Override
	public void onWindowClosed() {
		if (notifyButton.getCount() > 0 &&
				!layerManager.getHudLayer().getContainedPlayables().contains(notifyButton)) {
			layerManager.getHudLayer().addPlayable(notifyButton);
		}
	}
	@Override
	public int getMiniMapBorder() {
		return 0;
	}

	/**
	 * Returns true when it closed something: the player popup first, otherwise the back panel;
	 * false when neither was open.
	 */
	@Override
	public boolean close() {
		if (characterItems != null) {
			// Clears the whole popup layer, which also removes the shadow and background added in
			// openPlayerView.
			ctx.getLayerManager().getPopupLayer().clear();
			characterItems = null;
			windowListener.onWindowClosed();
			return true;
		} else	if (backGUI.isVisible()) {
			backGUI.close();
			return true;
		}
		return false;
	}

	@Override
	public Gravepack getGravepack() {
		return gravepack;
	}

	@Override
	public ChatManager getChatManager() {
		return chatManager;
	}

	@Override
	public Toolbox getToolbox() {
		return toolbox;
	}

	/**
	 * Returns null while the HUD is hidden, which disables the joystick.
	 */
	@Override
	public ArrayList<V2d> getJoystickParameters() {
		return hud.isEmpty() ? joystickParameters : null;
	}

	/**
	 * Slot 0 is the weapon shown on the fire button. An item in any other slot only brings up the
	 * weapon swap button, and only when a current weapon exists.
	 */
	@Override
	public void onChangeWeapon(Item item, int pos) {
		if (pos == 0) {
			// Removes both the previous weapon view and its ammo label before adding new ones.
			fireButton.removeAllPlayables();
			if (item != null) {
				currentWeapon = new ItemView(ctx, item, false);
				currentWeapon.resize(UIHelper.getScaledIconSize(1.6));
				fireButton.add(currentWeapon);
				int iconSize = UIHelper.getIconSize().getX();
				// The label uses the stored ammoCount and sits left of and below the button
				// centre. For an icon width of 120 the font is 44 and the offset is (-48, -36).
				ammoCountLabel = new TextLabel(ctx, new TextInfo(ammoCount >= 0 ? String.valueOf(ammoCount) : "",
						(int) (iconSize / 2.7), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT),
						new V2d((int) (iconSize * -0.4), (int) (iconSize * -0.3)));
				ammoCountLabel.getSpriteModel().setContainsRelativePositioning(true);
				fireButton.add(ammoCountLabel);
			} else {
				currentWeapon = null;
			}
		} else if (item != null && currentWeapon != null &&
				!layerManager.getHudLayer().getContainedPlayables().contains(changeWeapon)) {
			layerManager.getHudLayer().getContainedPlayables().add(changeWeapon);
		}
		L.d("onChangeWeapon pos=" + pos + " item=" + item);
	}

	/**
	 * Stores the count even with no label, so the next label created by onChangeWeapon shows it; a
	 * negative count shows empty text.
	 */
	@Override
	public void setAmmoCount(int count) {
		this.ammoCount = count;
		if (ammoCountLabel != null) {
			if (count >= 0) {
				ammoCountLabel.setText(String.valueOf(count));
			} else {
				ammoCountLabel.setText("");
            }
        }
    }

	/**
	 * Builds the popup. A full-screen shadow holds the backpack background, and a character
	 * picture carries one item view per filled slot, the name, an info line and a close button.
	 * The slot size is a sixth of the screen height in landscape and a seventh in portrait: a
	 * height of 1080 gives 180, so the character area is 540 × 720.
	 */
	@Override
	public void openPlayerView(final EntityView entity, final ArrayList<Integer> items, final String info) {
		windowListener.onWindowOpened();
        V2d screenSize = layerManager.getScreenSize();
		V2d center = V2d.div(screenSize, 2);
		// The shadow is 4 larger than the screen in each direction and covers it completely.
		Icon shadow=new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4));
		ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
		int characterSlotSize = screenSize.getX() > screenSize.getY() ? screenSize.getY()/6 : screenSize.getY()/7;
        V2d characterSize = new V2d(characterSlotSize*3, characterSlotSize*4);
        Icon background = new Icon(ctx, new TextureInfo(CommonPack.BACKPACK, 0),
                center, V2d.add(characterSize, new V2d(characterSlotSize/4, characterSlotSize*2)));
        shadow.add(background);
        characterItems = new Icon(ctx, new TextureInfo(entity.isWoman() ? CommonPack.WOMAN_CHARACTER_ITEMS : CommonPack.MAN_CHARACTER_ITEMS, 0),
                new V2d(center.getX(), center.getY() + characterSlotSize * 0.5));
        characterItems.getSpriteModel().setRequestedSize(characterSize);
        ctx.getLayerManager().getPopupLayer().addPlayable(characterItems);

		for (int i = 0; i < items.size(); i++) {
			// -1 marks an empty slot; a null position means the index has no place on the
			// character picture and is skipped.
			if (items.get(i) != -1) {
				V2d pos = FTBackpack.setUnitItemPosition(i, characterSlotSize);
				if (pos != null) {
					Item item = this.itemManager.createItemById(items.get(i));
					final ItemView itemView = new ItemView(ctx, item, false);
					itemView.setPosition(pos);
					itemView.resize(new V2d(characterSlotSize));
					characterItems.add(itemView);
					// Tapping an item closes the popup and shows its description. Closing the
					// description reopens this popup with the same arguments, and an INSPECT
					// action is sent for the item.
					itemView.setItemContainer(container -> {
						close();
						ItemDescription itemDescription = new ItemDescription(ctx, itemManager, itemView,
								true, true, true);
						itemDescription.setOnClose(() -> {
							openPlayerView(entity, items, info);
							return true;
						});
						entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.INSPECT.ordinal(),
								container.getItem().getId(), 0 , 1));
					});
				}
			}
		}

		TextLabel nameLabel = new TextLabel(ctx, new TextInfo(entity.getLabel(),
				(int) (characterSlotSize * 0.22), -1, TextAlign.CENTER),
				new V2d(0, characterSlotSize * 2.34));
		characterItems.add(nameLabel);
		TextLabel infoLabel = new TextLabel(ctx, new TextInfo(info,
				(int) (characterSlotSize * 0.2), -1, TextAlign.CENTER),
				new V2d(0, (int) (-characterSlotSize * 2.2)));
		characterItems.add(infoLabel);
		// A long press requests a translation of the info text, with spaces in the uid replaced by
		// '+' so the uid contains no spaces in the command.
		infoLabel.setOnLongClickListener(() -> {
            entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " +
                                    entity.getUId().replaceAll(" ", "+") + " " + info));
            // Acts once: the first colored chat message received replaces the info text, then the
            // listener removes itself.
            translatePacketListener = object -> {
                if (object instanceof MMONetwork.PacketChatMsgColored) {
                    MMONetwork.PacketChatMsgColored packet = (MMONetwork.PacketChatMsgColored) object;
                    infoLabel.setText(packet.msg, packet.color);
                }
                entityViewListener.unregisterPacketListener(translatePacketListener);
            };
			entityViewListener.registerPacketListener(MMONetwork.PacketChatMsgColored.class, translatePacketListener);
            return true;
        });
		V2d buttonPos = new V2d(characterSlotSize * 1.3, characterSlotSize * 2.24);
		// A local close button that shadows the HUD field; it closes only this popup.
		Button closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11), buttonPos);
		closeButton.setSize(new V2d(characterSlotSize/3));
		closeButton.setOnClickListener(() -> {
            close();
            return true;
        });
		characterItems.add(closeButton);
	}

	@Override
	public int getMargin() {
		return UIHelper.getTopMargin();
	}

	/**
	 * "craft" opens the back panel on tab 3. "inventory" simulates a backpack tap, so it closes
	 * the panel if it is already open. Any other name does nothing.
	 */
	@Override
	public void openWindow(String name) {
		if(name.equals("craft")){
			backGUI.setCurrentTabNum(3);
			if(!backGUI.isVisible()){
				backGUI.show();
			}
		} else if(name.equals("inventory")){
			backpackButton.click();
		}
	}

	@Override
	public void hideTextInput() {
		chatManager.setMargin(0);
	}

	@Override
	public void updatePlayerLife(int life) {
		lifeBar.setProgress(life);
	}

	@Override
	public void onWindowOpened() {
	}

	@Override
	public Button getZoomIn() {
		return null;
	}

	@Override
	public Button getZoomOut() {
		return null;
	}

	@Override
	public void showZoomButtons(boolean visible) {
	}

	/**
	 * The hero's own life bar is hidden unless show_hp_over_hero is enabled, and the HUD bar
	 * starts at the hero's current life.
	 */
	@Override
	public void setHero(EntityView hero) {
		if (!showHpOverHero) {
			hero.hideLifeBar();
		}
		lifeBar.setProgress(hero.getLife());
	}

	/**
	 * A fling scrolls the back panel while it is visible; otherwise it clears the gravepack.
	 */
	@Override
	public void fling(V2d direction, V2d position) {
        if (backGUI.isVisible()) {
            backGUI.fling(direction, position);
        } else {
        	gravepack.clear();
        }
	}

	/**
	 * A negative life removes the bar at idx, and later followers shift down one index. An index
	 * past the end appends one new bar and re-runs resize to make room: with one bar and idx 1, a
	 * second bar is added before its progress is set.
	 */
	@Override
	public void updateFollowerLife(int idx, int life) {
        L.d("updateFollowerLife");
		if (life < 0) {
			SimplestProgressBar lifeBar = followersLifeBar.remove(idx);
			if (lifeBar != null) {
				layerManager.getHudLayer().remove(lifeBar);
			}
		} else {
			if (idx >= followersLifeBar.size()) {
				SimplestProgressBar lifeBar = new SimplestProgressBar(ctx, 7, 0);
				layerManager.getHudLayer().addPlayable(lifeBar);
				followersLifeBar.add(lifeBar);
				resize(ctx.getLayerManager().getScreenSize());
			}
			followersLifeBar.get(idx).setProgress(life);
		}
	}

	@Override
	public void openBuildingView(String name, String description,
			ArrayList<Integer> params, HashMap<Integer, Integer> materials) {
		// The window is only constructed; no reference to it is kept here.
		new MMORTSBuildingInfoWindow(ctx, entityViewListener, name, description, params, materials, itemManager);
	}

	/**
	 * Records the flag before repositioning, because the notify button's slot depends on it.
	 */
	@Override
	public void showEditButton(boolean show) {
		editButtonVisible = show;
		if (show){
			if (!layerManager.getHudLayer().getContainedPlayables().contains(this.editButton)) {
				layerManager.getHudLayer().addPlayable(this.editButton);
			}
		} else {
			layerManager.getHudLayer().remove(this.editButton);
		}
		updateNotifyAndEditButtonPos();
	}

	@Override
	public void onReceivePacket(Object object) {
		if (object instanceof MMONetwork.PacketLifeParameters) {
			MMONetwork.PacketLifeParameters packet = (MMONetwork.PacketLifeParameters) object;
			updateHunger(packet.values.get(0));
		}
	}

	/**
	 * The first value adds the hunger bar and re-runs resize to give it a row, unless the HUD is
	 * hidden. The bar shows 1000 minus the value, so 250 displays as 750.
	 */
	private void updateHunger(final int value) {
		if (hud.isEmpty() && !ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(hungerBar)) {
			ctx.getLayerManager().getHudLayer().addPlayable(hungerBar);
			resize(ctx.getLayerManager().getScreenSize());
		}
		hungerBar.setProgress(1000 - value);
	}

	/**
	 * Re-reads both settings, updates the hero's own life bar, and re-runs resize, which also
	 * leaves hidden mode.
	 */
	@Override
	public void updateSettings(final EntityView hero) {
		this.showHpOverHero = ctx.getFilesManager().readSetting("show_hp_over_hero", "false").equals("true");
		flip = ctx.getFilesManager().readSetting("mirror_ui", "false").equals("true");
		if (hero != null) {
			if (!showHpOverHero) {
				hero.hideLifeBar();
			} else {
				hero.showLifeBar();
			}
		}
		resize(ctx.getLayerManager().getScreenSize());
	}
}
