/*
 * Builds, lays out and updates the in-game HUD: minimap, a fire button that shows the current
 * weapon and ammo count, menu buttons, stacked life, mana, hunger and follower bars, zoom buttons,
 * and the joystick layout handed to the game listener. The constructor creates the widgets, adds
 * most of them to the HUD layer, wires their click handlers and registers for three packet types.
 * resize derives every position from icon size, screen size and margins, and rebuilds the joystick
 * list; it runs again whenever a bar is added or settings change. The hud list is shared state:
 * while it is non-empty the HUD is hidden, and several methods check it before adding widgets or
 * applying values.
 */
package com.fenrivo.mmo.client.ft;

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
import com.fenrivo.mmo.client.event.GameEvent;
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
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

public class FTGUI implements GUI, PacketListener {

    /**
     * Rebuilt from scratch on each resize: one size entry followed by eight positions. Returned by
     * getJoystickParameters only while the HUD is shown.
     */
    private final ArrayList<V2d> joystickParameters = new ArrayList<>();
    private final MiniMap miniMap;
    private final Button fireButton;
    private final Button backpackButton;
    private final Button editButton;
    private final LayerManager layerManager;
    private final Button closeButton;
    private final Button chatButton;
    private final CountButton notifyButton;
    private final Gravepack gravepack;
    private final FTChatManager chatManager;
    private final FTToolbox toolbox;
    private final GameContext ctx;
    private final ClientItemManager itemManager;
    private final UIWindowListener windowListener;
    private final EntityViewListener entityViewListener;
    /**
     * Non-null only while the player view popup is open; close() checks it first.
     */
    private Icon characterItems;
    private final FTBackGUI backGUI;
    private final Button zoomIn;
    private final Button zoomOut;
    private final SimplestProgressBar lifeBar;//life
    private final SimplestProgressBar manaBar;
    private final SimplestProgressBar hungerBar;
    private final ArrayList<SimplestProgressBar> followersLifeBar = new ArrayList<>();
    /**
     * Replaced with a new label each time a main weapon is shown in onChangeWeapon.
     */
    private TextLabel ammoCountLabel;
    /**
     * Negative means no count; the ammo label then shows an empty string.
     */
    private int ammoCount = -1;
    /**
     * Both mana values are kept from packets. maxMana stays 0 until a max-mana packet arrives, and
     * updateMana does nothing while it is 0.
     */
    private int currentMana;
    private int maxMana;
    private boolean showHpOverHero;
    private final Icon lifeBarsBack;
    private boolean editButtonVisible;
    private final Button changeWeapon;
    private ItemView currentWeapon;
    /**
     * Stash of HUD playables removed by a long press on the close button. A non-empty list means
     * the HUD is hidden; restoreNormalView puts them back and empties it.
     */
    private final ArrayList<Playable> hud = new ArrayList<>();
    /**
     * One-shot listener for the reply to a translate request. It is kept in a field so the lambda
     * can unregister itself.
     */
    private PacketListener translatePacketListener = null;
    /**
     * Mirrors the fire button and the joystick to the opposite side; read from the mirror_ui
     * setting here and in updateSettings.
     */
    private boolean flip;

    public FTGUI(GameContext ctx, LayerManager layerManager, final Scenario scenario, String login) {
        this.layerManager = layerManager;
        this.ctx = ctx;
        this.itemManager = scenario.getItemManager();
        this.windowListener = scenario;
        this.entityViewListener = scenario;
        // Settings are stored as strings, so only the exact value "true" turns either option on.
        showHpOverHero = ctx.getFilesManager().readSetting("show_hp_over_hero", "false").equals("true");
        flip = ctx.getFilesManager().readSetting("mirror_ui", "false").equals("true");
        lifeBar = new SimplestProgressBar(ctx, 7, 0);
        manaBar = new SimplestProgressBar(ctx, 7, 1);
        hungerBar = new SimplestProgressBar(ctx, 7, 1);
        // The mana bar, hunger bar, edit button and notify button are not added to the HUD layer
        // here; they are added on demand once there is something to show.
        miniMap = new MiniMap(ctx, new TextureInfo(CommonPack.MAP_BORDER));
        fireButton = new Button(ctx, new TextureInfo(CommonPack.JOYSTICK_FIRE));
        backpackButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 0));
        editButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 6));
        closeButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 5));
        chatButton = new Button(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 1));
        notifyButton = new CountButton(ctx, new TextureInfo(CommonPack.MAIN_BUTTONS, 4));
        notifyButton.setCount(0);
        toolbox = new FTToolbox(ctx, scenario.getItemManager(), scenario, fireButton);
        zoomIn = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 8));
        zoomOut = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 9));
        lifeBarsBack = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7));
        // The swap-weapon button exists only in MMORTS mode, so every later use checks it for
        // null.
        changeWeapon = GS.isMMORTS() ? new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 2)) : null;
        layerManager.getHudLayer().addPlayable(lifeBarsBack);
        layerManager.getHudLayer().addPlayable(miniMap);
        layerManager.getHudLayer().addPlayable(backpackButton);
        layerManager.getHudLayer().addPlayable(chatButton);
        layerManager.getHudLayer().addPlayable(zoomIn);
        layerManager.getHudLayer().addPlayable(zoomOut);
        layerManager.getHudLayer().addPlayable(lifeBar);
        layerManager.getHudLayer().addPlayable(closeButton);
        layerManager.getHudLayer().addPlayable(fireButton);
        gravepack = new Gravepack(ctx, scenario, scenario.getItemManager());
        chatManager = new FTChatManager(ctx, gravepack, scenario, windowListener);
        backGUI = new FTBackGUI(ctx, scenario, entityViewListener, itemManager, gravepack, login);
        // Toggles the backpack. Opening it also stops the toolbox, the same as opening chat or the
        // world map.
        backpackButton.setOnClickListener(() -> {//open inv
            if (backGUI.isVisible()) {
                backGUI.close();
            } else {
                backGUI.show();
                toolbox.stop();
            }
            return true;
        });
        if (changeWeapon != null) {
            layerManager.getHudLayer().addPlayable(changeWeapon);
            changeWeapon.setOnClickListener(() -> {
                scenario.sendPacket(new MMONetwork.PacketSwapWeapon());
                return true;
            });
        }
        editButton.setOnClickListener(() -> {
            scenario.sendPacket(new MMONetwork.PacketChatMsg("/e"));
            return true;
        });
        closeButton.setOnClickListener(() -> {
            ctx.getGameListener().showNavigationBar();
            return true;
        });
        closeButton.setOnLongClickListener(() -> {
            // toggles hiding the whole HUD
            if (hud.isEmpty()) {
                // Moves every playable into the stash and empties the layer. Input parameters are
                // set to null, so the joystick is dropped while hidden.
                hud.addAll(layerManager.getHudLayer().getContainedPlayables());
                layerManager.getHudLayer().getContainedPlayables().clear();
                // The close button is put back so a second long press can restore the HUD. With
                // MAP_SCREENSHOT set it is left out as well.
                if (!ClientGS.MAP_SCREENSHOT) {
                    layerManager.getHudLayer().addPlayable(closeButton);
                }
                ctx.getGameListener().setUserInputParameters(null);
            } else {
                restoreNormalView();
            }
            return true;
        });
        chatButton.setOnClickListener(() -> {//keyboard
            scenario.openMessageInput(null);
            // Leaves room for the on-screen text input; hideTextInput sets the margin back to 0.
            chatManager.setMargin(ctx.getGameListener().getTextInputSize().getY());
            toolbox.stop();
            return true;
        });
        chatButton.setOnLongClickListener(() -> {
            chatManager.expand();
            return true;
        });
        notifyButton.setOnClickListener(() -> {
            // Each click consumes one notification, and the button leaves the HUD once the count
            // drops below 1.
            notifyButton.setCount(notifyButton.getCount() - 1);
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
        // onReceivePacket handles exactly these three packet types.
        scenario.registerPacketListener(MMONetwork.PacketLifeParameters.class, this);
        scenario.registerPacketListener(MMONetwork.PacketChangedMana.class, this);
        scenario.registerPacketListener(MMONetwork.PacketChangedMaxMana.class, this);
    }

    private void restoreNormalView() {
        for (Playable playable : hud) {
            // Playables are re-added in the order they were stashed.
            layerManager.getHudLayer().addPlayable(playable);
        }
        // The stash must be cleared before getJoystickParameters is called, because that method
        // returns null while hud is non-empty.
        hud.clear();
        ctx.getGameListener().setUserInputParameters(getJoystickParameters());
    }

    @Override
    public void resize(V2d screenSize) {
        // A resize always brings a hidden HUD back first, so every widget below is laid out in the
        // visible state.
        if (!hud.isEmpty()) {
            restoreNormalView();
        }
        V2d iconSize = UIHelper.getIconSize();
        int iconX = iconSize.getX();
        ctx.getGameListener().setTextInputParameters(iconSize.getX(), ClientGS.settings.DEFAULT_FONT, ClientGS.settings.DEFAULT_FONT_COLOR);
        // Both values use integer truncation. For example, with an icon width of 100, iconMargin
        // is 60 and iconDistance is 106.
        int iconMargin = (int) (iconSize.getX() * 0.6);
        int iconDistance = (int) (iconSize.getX() + iconSize.getX() * 0.06);
        miniMap.setSize(new V2d((int) (UIHelper.getIconSize().getX() * 1.5)));
        // The second call passes the border from getMiniMapBorder, which is 0 in this class.
        miniMap.setSize(new V2d((int) (UIHelper.getIconSize().getX() * 1.5)), getMiniMapBorder());
        // Y grows upward: the minimap's centre sits half its width from the left edge and half its
        // size below the top margin. The fire button, by contrast, sits just above the bottom
        // margin.
        miniMap.setPosition(new V2d(miniMap.getSize().getX() / 2, screenSize.getY() - miniMap.getSize().getX() / 2 - UIHelper.getTopMargin()));
        fireButton.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(1.75));
        // When flipped, the fire button moves to the bottom-left, inside the left margin, instead
        // of the bottom-right.
        int fireButtonX = flip ? (fireButton.getSpriteModel().getRequestedSize().getX() / 2 + UIHelper.getLeftMargin()) : (screenSize.getX() - fireButton.getSpriteModel().getRequestedSize().getX() / 2 - UIHelper.getRightMargin());
        fireButton.setPosition(new V2d(fireButtonX, fireButton.getSpriteModel().getRequestedSize().getY() / 2f + UIHelper.getBottomMargin() * 0.4));
        // The first bar sits just below the minimap. For example, with a 1080 screen, a 150
        // minimap, a top margin of 0 and iconX of 100, it lands at 1080 - 150 - 0 - 10 = 920.
        int lifeBarY = screenSize.getY() - miniMap.getSize().getY() - UIHelper.getTopMargin() - iconX / 10;
        lifeBar.resize(new V2d(iconX * 1.5, iconX / 8), new V2d(iconX * 0.75, lifeBarY));
        // The mana bar is stacked only if updateMana has already added it to the layer; the hunger
        // bar below follows the same rule.
        boolean mana = ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(manaBar);
        if (mana) {
            // Each extra bar drops one slot of iconX / 30 + iconX / 8 in integer math, which is 3
            // + 12 = 15 when iconX is 100.
            lifeBarY -= iconX / 30 + iconX / 8;
            manaBar.resize(new V2d(iconX * 1.5, iconX / 8), new V2d(iconX * 0.75, lifeBarY));
        }
        boolean hunger = ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(hungerBar);
        if (hunger) {
            lifeBarY -= iconX / 30 + iconX / 8;
            hungerBar.resize(new V2d(iconX * 1.5, iconX / 8), new V2d(iconX * 0.75, lifeBarY));
        }
        for (SimplestProgressBar followerLife : followersLifeBar) {
            lifeBarY -= iconX / 30 + iconX / 8;
            followerLife.resize(new V2d(iconX * 1.5, iconX / 8), new V2d(iconX * 0.75, lifeBarY));
        }
        // Counts the life bar, the mana and hunger bars when shown, and one slot per follower. Each slot is
        // iconX / 30 + iconX / 8. With iconX = 100, mana shown and 2 followers: (2 + 2) * (3 + 12)
        // = 60.
        int backHeight = (followersLifeBar.size() + (mana ? 2 : 1) + (hunger ? 1 : 0)) * (iconX / 30 + iconX / 8);
        lifeBarsBack.getSpriteModel().setRequestedSize(new V2d(miniMap.getSize().getX(), backHeight));
        // The backdrop matches the minimap's width and hangs directly beneath it, so it covers the
        // whole bar stack counted above.
        lifeBarsBack.setPosition(new V2d(miniMap.getSize().getX() / 2, screenSize.getY() - miniMap.getSize().getY() - lifeBarsBack.getSpriteModel().getRequestedSize().getY() / 2 - UIHelper.getTopMargin()));
        zoomIn.getSpriteModel().setRequestedSize(new V2d(iconSize));
        zoomOut.getSpriteModel().setRequestedSize(new V2d(iconSize));
        int zoomMargin = UIHelper.getTopMargin();
        // The compound assignment narrows back to int. With a top margin of 0 and iconMargin of
        // 60, zoomMargin becomes -84, which raises both zoom buttons by 84.
        zoomMargin -= iconMargin * 1.4;
        zoomIn.setPosition(new V2d((int) (iconMargin * 0.75) + UIHelper.getLeftMargin(), screenSize.getY() - miniMap.getSize().getY() - iconX * 1.7 - zoomMargin));
        zoomOut.setPosition(new V2d((int) (iconMargin * 0.75) + UIHelper.getLeftMargin(), screenSize.getY() - miniMap.getSize().getY() - iconX * 2.6 - zoomMargin));
        // Close, backpack and chat form one column at the right edge, each placed iconDistance
        // below the previous one.
        closeButton.setPosition(new V2d(screenSize.getX() - iconMargin - UIHelper.getRightMargin(), screenSize.getY() - iconMargin * 0.7));
        backpackButton.setPosition(new V2d(screenSize.getX() - iconMargin - UIHelper.getRightMargin(), screenSize.getY() - iconMargin * 0.7 - iconDistance));
        chatButton.setPosition(new V2d(screenSize.getX() - iconMargin - UIHelper.getRightMargin(), screenSize.getY() - iconMargin * 0.7 - 2 * iconDistance));
        // Notify and edit placement depends on the screen orientation and on editButtonVisible, so
        // it lives in its own method that showEditButton also calls.
        updateNotifyAndEditButtonPos();
        backpackButton.getSpriteModel().setRequestedSize(iconSize);
        chatButton.getSpriteModel().setRequestedSize(iconSize);
        closeButton.getSpriteModel().setRequestedSize(iconSize);
        notifyButton.getSpriteModel().setRequestedSize(iconSize);
        editButton.getSpriteModel().setRequestedSize(iconSize);
        if (changeWeapon != null) {
            changeWeapon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.6));
            changeWeapon.setPosition(V2d.add(fireButton.getSpriteModel().getPosition(), new V2d(iconSize.getX() * 0.35, iconSize.getY())));
        }
        // An open backpack is closed now and shown again from a task queued on TickEvent with 10L,
        // instead of staying open with its old layout.
        if (backGUI != null && backGUI.isVisible()) {
            backGUI.close();
            ctx.getTaskExecutor().addTask(event -> {
                backGUI.show();
                return true;
            }, GameEvent.TickEvent, 10L);
        }
        joystickParameters.clear();
        // marginX is the left margin, or the right screen edge when flipped; the offsets below are
        // then subtracted instead of added. marginY uses the same 0.4 share of the bottom margin
        // as the fire button.
        int marginX = flip ? (screenSize.getX() - UIHelper.getRightMargin()) : UIHelper.getLeftMargin();
        int marginY = (int) (UIHelper.getBottomMargin() * 0.4);
        joystickParameters.add(new V2d((int) (iconSize.getX() * 0.9)));
        // With iconX of 100, no flip and both margins 0, the list is: size 90, then (130,200),
        // (130,50), (210,125), (50,125), (50,200), (210,200), (210,50), (50,50).
        joystickParameters.add(new V2d(marginX + (flip ? -1 : 1) * (int) (iconX * 1.3), iconX * 2 + marginY));
        joystickParameters.add(new V2d(marginX + (flip ? -1 : 1) * (int) (iconX * 1.3), iconX / 2 + marginY));
        if (!flip) {
            joystickParameters.add(new V2d(marginX + (int) (iconX * 2.1), (int) (1.25 * iconX) + marginY));
            joystickParameters.add(new V2d(marginX + iconX / 2, (int) (1.25 * iconX) + marginY));
        } else {
            // The flipped branch lists its points so that each entry keeps its screen side. Entry
            // four, for example, is still the right-hand point (marginX - 50, not marginX - 210).
            // It is not a mirror image of the unflipped order.
            joystickParameters.add(new V2d(marginX - iconX / 2, (int) (1.25 * iconX) + marginY));
            joystickParameters.add(new V2d(marginX - (int) (iconX * 2.1), (int) (1.25 * iconX) + marginY));
        }

        if (!flip) {
            joystickParameters.add(new V2d(marginX + iconX / 2, iconX * 2 + marginY));
            joystickParameters.add(new V2d(marginX + (int) (iconX * 2.1), iconX * 2 + marginY));
            joystickParameters.add(new V2d(marginX + (int) (iconX * 2.1), iconX / 2 + marginY));
            joystickParameters.add(new V2d(marginX + iconX / 2, iconX / 2 + marginY));
        } else {
            // The four corners keep the same order as the unflipped case: top-left, top-right,
            // bottom-right, bottom-left.
            joystickParameters.add(new V2d(marginX - (int) (iconX * 2.1), iconX * 2 + marginY));
            joystickParameters.add(new V2d(marginX - iconX / 2, iconX * 2 + marginY));
            joystickParameters.add(new V2d(marginX - iconX / 2, iconX / 2 + marginY));
            joystickParameters.add(new V2d(marginX - (int) (iconX * 2.1), iconX / 2 + marginY));
        }
        toolbox.resize(flip);
        if (ammoCountLabel != null) {
            ammoCountLabel.getSpriteModel().getTextInfo().setPrivateData(null);
        }
        if (currentWeapon != null) {
            // Uses the same 1.3 icon scale as onChangeWeapon, so the weapon keeps its size
            // relative to the resized fire button.
            currentWeapon.resize(UIHelper.getScaledIconSize(1.3));
        }
    }

    /**
     * Called from resize and from showEditButton. It reads the current screen size from the layer
     * manager instead of taking it as an argument.
     */
    private void updateNotifyAndEditButtonPos() {
        V2d iconSize = UIHelper.getIconSize();
        int iconMargin = (int) (iconSize.getX() * 0.6);
        int iconDistance = (int) (iconSize.getX() + iconSize.getX() * 0.06);
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        // In landscape, edit and notify sit in a second column, just left of the right column at
        // the top, with notify pushed one slot down while edit is shown. In portrait they continue
        // the right column below chat: edit takes slot 3, and notify takes slot 3, or slot 4 when
        // edit is shown.
        if (screenSize.getX() > screenSize.getY()) {
            notifyButton.setPosition(new V2d(screenSize.getX() - iconMargin - iconDistance - UIHelper.getRightMargin(),
                    screenSize.getY() - iconMargin - UIHelper.getTopMargin() - (editButtonVisible ? iconDistance : 0)));
            editButton.setPosition(new V2d(screenSize.getX() - iconMargin - iconDistance - UIHelper.getRightMargin(),
                    screenSize.getY() - iconMargin - UIHelper.getTopMargin()));
        } else {
            notifyButton.setPosition(new V2d(screenSize.getX() - iconMargin - UIHelper.getRightMargin(), screenSize.getY() - iconMargin * 0.7 - (editButtonVisible ? 4 : 3) * iconDistance - UIHelper.getTopMargin()));
            editButton.setPosition(new V2d(screenSize.getX() - iconMargin - UIHelper.getRightMargin(), screenSize.getY() - iconMargin * 0.7 - 3 * iconDistance - UIHelper.getTopMargin()));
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

    @Override
    public void updateMessagesCount(int count, boolean windowOpened) {
        notifyButton.setCount(count);
        // A count of 0 always removes the button. Otherwise it is added only when no window is
        // open, it is not already on the layer, and it is not stashed, so it never appears while
        // the HUD is hidden.
        if (count == 0) {
            layerManager.getHudLayer().remove(notifyButton);
        } else if (!windowOpened && !layerManager.getHudLayer().getContainedPlayables().contains(notifyButton)
                && !hud.contains(notifyButton)) {
            layerManager.getHudLayer().addPlayable(notifyButton);
        }
    }

    @Override
    public void onWindowClosed() {
        // Restores the button that updateMessagesCount skipped while a window was open.
        if (notifyButton.getCount() > 0 && !layerManager.getHudLayer().getContainedPlayables().contains(notifyButton)) {
            layerManager.getHudLayer().addPlayable(notifyButton);
        }
    }

    @Override
    public int getMiniMapBorder() {
        // Always 0, so resize sizes the minimap border with no extra width.
        return 0;
    }

    @Override
    public boolean close() {
        if (characterItems != null) {//close character view
            // Clearing the whole popup layer also removes the shadow and background added in
            // openPlayerView.
            ctx.getLayerManager().getPopupLayer().clear();
            characterItems = null;
            windowListener.onWindowClosed();
            return true;
        }
        if (backGUI.isVisible()) {//close inv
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

    @Override
    public ArrayList<V2d> getJoystickParameters() {
        // Null while the HUD is hidden, matching the null passed to setUserInputParameters when
        // hiding.
        return hud.isEmpty() ? joystickParameters : null;
    }

    @Override
    public void onChangeWeapon(Item item, int pos) {
        // Slot 0 drives the fire button. Its children are rebuilt from scratch so an old weapon
        // icon or ammo label never lingers. Any other slot only shows or removes the swap button.
        if (pos == 0) {
            fireButton.removeAllPlayables();
            if (item != null) {
                currentWeapon = new ItemView(ctx, item, false);
                currentWeapon.resize(UIHelper.getScaledIconSize(1.3));
                fireButton.add(currentWeapon);
                int iconSize = UIHelper.getIconSize().getX();
                // The label starts with the last known ammoCount, so a count set before the weapon
                // arrived still appears. It is offset towards the button's lower-left by 0.4 and
                // 0.3 icon widths.
                ammoCountLabel = new TextLabel(ctx, new TextInfo(ammoCount >= 0 ? String.valueOf(ammoCount) : "", (int) (iconSize / 2.7), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT), new V2d((int) (iconSize * -0.4), (int) (iconSize * -0.3)));
                fireButton.add(ammoCountLabel);
            } else {
                // With no weapon, the fire button is left empty.
                currentWeapon = null;
            }
        } else if (changeWeapon != null) {
            if (item != null) {
                // The swap button is only inserted once a main weapon is shown. It goes directly
                // before the fire button in the HUD list, or in the stash while the HUD is hidden.
                // The fire button must be in that list, because lastIndexOf returns -1 otherwise
                // and add(-1, ...) throws.
                if (currentWeapon != null && !hud.isEmpty()) {
                    if (!hud.contains(changeWeapon)) {
                        hud.add(hud.lastIndexOf(fireButton), changeWeapon);
                    }
                } else if (currentWeapon != null && !layerManager.getHudLayer().getContainedPlayables().contains(changeWeapon)) {
                    int insertPos = layerManager.getHudLayer().getContainedPlayables().lastIndexOf(fireButton);
                    layerManager.getHudLayer().getContainedPlayables().add(insertPos, changeWeapon);
                }
            }  else  {
                // A null item in a non-main slot removes the swap button from the layer. If the
                // HUD is hidden, the button stays in the stash.
                layerManager.getHudLayer().getContainedPlayables().remove(changeWeapon);
            }
        }
        L.d("onChangeWeapon pos=" + pos + " item=" + item);
    }

    @Override
    public void setAmmoCount(int count) {
        // The value is stored even without a label, so the next label created in onChangeWeapon
        // picks it up.
        ammoCount = count;
        if (ammoCountLabel != null) {
            if (count >= 0) {
                ammoCountLabel.setText("" + count);
            } else {
                ammoCountLabel.setText("");
            }
        }
    }

    @Override
    public void openPlayerView(EntityView entity, final ArrayList<Integer> items, final String info) {
        // Notifies the scenario's listener, not this class's empty onWindowOpened.
        windowListener.onWindowOpened();
        V2d screenSize = layerManager.getScreenSize();
        final V2d center = V2d.div(screenSize, 2);
        // The shadow is four pixels larger than the screen and centred, so it covers the whole
        // game view behind the popup.
        Icon shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4));
        ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
        // Slot size is screen height / 6 in landscape and / 7 in portrait. With a 1080 landscape
        // screen, slots are 180, the figure is 540 x 720, and the background is 585 x 1080.
        final int characterSlotSize = (screenSize.getX() > screenSize.getY()) ? (screenSize.getY() / 6) : (screenSize.getY() / 7);
        final V2d characterSize = new V2d(characterSlotSize * 3, characterSlotSize * 4);
        Icon background = new Icon(ctx, new TextureInfo(CommonPack.BACKPACK), new V2d(), V2d.add(characterSize, new V2d(characterSlotSize / 4, characterSlotSize * 2)));
        shadow.add(background);
        characterItems = new Icon(ctx, new TextureInfo(entity.isWoman() ? CommonPack.WOMAN_CHARACTER_ITEMS : CommonPack.MAN_CHARACTER_ITEMS, 0), new V2d(center.getX(), center.getY() + characterSlotSize * 0.5));
        characterItems.getSpriteModel().setRequestedSize(characterSize);
        ctx.getLayerManager().getPopupLayer().addPlayable(characterItems);
        for (int i = 0; i < items.size(); i++) {
            int itemId = items.get(i);
            // An id of -1 marks an empty equipment slot. A null position from setUnitItemPosition
            // means the index has no place on the figure; both are skipped.
            if (itemId == -1) {
                continue;
            }
            V2d pos = FTBackpack.setUnitItemPosition(i, characterSlotSize);
            if (pos != null) {
                final Item item = itemManager.createItemById(items.get(i));
                final ItemView itemView = new ItemView(ctx, item, false);
                itemView.setPosition(pos);
                itemView.resize(new V2d(characterSlotSize));
                characterItems.add(itemView);
                // Tapping an item closes this view and opens its description with an INSPECT
                // request. When the description closes, the view reopens with the same entity,
                // items and info.
                itemView.setItemContainer(item1 -> {
                    close();
                    ItemDescription itemDescription = new ItemDescription(ctx, itemManager, itemView, true, true, true);
                    itemDescription.setOnClose(() -> {
                        openPlayerView(entity, items, info);
                        return true;
                    });
                    entityViewListener.sendPacket(new MMONetwork.PacketItemAction(ItemAction.INSPECT.ordinal(), item1.getItem().getId(), 0, 1));
                });
            }
        }
        TextLabel nameLabel = new TextLabel(ctx, new TextInfo(entity.getLabel(), (int) (characterSlotSize * 0.22), -1, TextAlign.CENTER), new V2d(0, characterSlotSize * 2.34));
        characterItems.add(nameLabel);
        final TextLabel infoLabel = new TextLabel(ctx, new TextInfo(info, (int) (characterSlotSize * 0.2), -1, TextAlign.CENTER), new V2d(0, (int) (-characterSlotSize * 2.2)));
        characterItems.add(infoLabel);
        infoLabel.setOnLongClickListener(() -> {
            // Spaces in the entity id become '+', so the id stays one token in the /translate
            // command; the info text follows it unchanged.
            entityViewListener.sendPacket(new MMONetwork.PacketChatMsg("/translate " + entity.getUId().replaceAll(" ", "+") + " " + info));
            // The listener handles only the next colored chat message, whatever its content: it
            // puts the text on the info label and then unregisters itself.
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
        // Places the popup's own close button near the top-right corner of the figure, at one
        // third of a slot in size.
        V2d buttonPos = new V2d(characterSlotSize * 1.3, characterSlotSize * 2.24);
        Button closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11), buttonPos);
        closeButton.setSize(new V2d(characterSlotSize / 3));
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

    @Override
    public void openWindow(String name) {
        // "craft" switches the backpack to tab 6 and opens it if needed. "inventory" simulates a
        // backpack click, which toggles, so it closes an inventory that is already open.
        if (name.equals("craft")) {
            backGUI.setCurrentTabNum(6);
            if (!backGUI.isVisible()) {
                backGUI.show();
            }
        } else if (name.equals("inventory")) {
            backpackButton.click();
        }
    }

    @Override
    public void hideTextInput() {
        // Undoes the margin set when the chat button opened the text input.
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
        return zoomIn;
    }

    @Override
    public Button getZoomOut() {
        return zoomOut;
    }

    @Override
    public void showZoomButtons(boolean visible) {
        if (visible) {
            // Only zoomIn is checked, because both buttons are always added and removed together.
            if (!layerManager.getHudLayer().getContainedPlayables().contains(zoomIn)) {
                layerManager.getHudLayer().addPlayable(zoomIn);
                layerManager.getHudLayer().addPlayable(zoomOut);
            }
        } else {
            layerManager.getHudLayer().remove(zoomIn);
            layerManager.getHudLayer().remove(zoomOut);
        }
    }

    @Override
    public void setHero(EntityView hero) {
        // Unless the player chose to see HP over the hero, the hero's own bar is hidden, leaving
        // the HUD life bar as the only display.
        if (!showHpOverHero) {
            hero.hideLifeBar();
        }
        lifeBar.setProgress(hero.getLife());
    }

    @Override
    public void fling(V2d direction, V2d position) {
        // Flings go to the backpack only while it is visible; otherwise they are dropped.
        if (backGUI.isVisible()) {
            backGUI.fling(direction, position);
        }
    }

    @Override
    public void updateFollowerLife(int idx, int life) {
        L.d("updateFollowerLife");
        // A negative life removes the bar at idx, so later followers shift down one index. idx
        // must be a current index, or ArrayList.remove throws.
        if (life < 0) {//follower death, despawn
            SimplestProgressBar lifeBar = followersLifeBar.remove(idx);
            if (lifeBar != null) {
                layerManager.getHudLayer().remove(lifeBar);
            }
        } else {
            // Only one bar is appended per call, so idx may be at most the current size. resize
            // then restacks all bars and grows the backdrop.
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
    public void openBuildingView(String name, String description, ArrayList<Integer> params, HashMap<Integer, Integer> materials) {
        new FTBuildingInfoWindow(ctx, entityViewListener, name, description, params, materials, itemManager);
    }

    @Override
    public void showEditButton(boolean show) {
        editButtonVisible = show;
        // The flag is also read by updateNotifyAndEditButtonPos, which is why positions are
        // recomputed after either branch.
        if (show) {
            if (!layerManager.getHudLayer().getContainedPlayables().contains(editButton)) {
                layerManager.getHudLayer().addPlayable(editButton);
            }
        } else {
            layerManager.getHudLayer().remove(editButton);
        }
        updateNotifyAndEditButtonPos();
    }

    @Override
    public void onReceivePacket(Object object) {
        if (object instanceof MMONetwork.PacketChangedMana) {
            MMONetwork.PacketChangedMana packet = (MMONetwork.PacketChangedMana) object;
            currentMana = packet.mana;
            // The toolbox receives mana only while the HUD is shown. The overhead bar needs both
            // showHpOverHero and a hero to exist.
            if (hud.isEmpty()) {
                toolbox.setMana(currentMana);
            }
            if (entityViewListener.getHero() != null) {
                if (showHpOverHero) {
                    entityViewListener.getHero().setMana(currentMana, maxMana);
                }
                updateMana();
            }
        } else if (object instanceof MMONetwork.PacketChangedMaxMana) {
            MMONetwork.PacketChangedMaxMana packet = (MMONetwork.PacketChangedMaxMana) object;
            maxMana = packet.maxMana;
            if (entityViewListener.getHero() != null) {
                // A lowered maximum clamps the stored current mana. Nothing is drawn while the new
                // maximum is 0, which keeps updateMana's division off zero.
                if (currentMana > maxMana) {
                    currentMana = maxMana;
                }
                if (maxMana > 0) {
                    if (showHpOverHero) {
                        entityViewListener.getHero().setMana(currentMana, maxMana);
                    }
                    updateMana();
                }
            }
        } else if (object instanceof MMONetwork.PacketLifeParameters) {
            MMONetwork.PacketLifeParameters packet = (MMONetwork.PacketLifeParameters) object;
            // Only the first value is used; updateHunger scales it on a 1000 scale.
            updateHunger(packet.values.get(0));
        }

    }

    private void updateMana()
    {
        // With no known maximum, neither the bar nor the layout is touched.
        if (maxMana != 0) {
            // Integer scaling to 0..7. For example, 45 of 100 mana gives 315 / 100 = 3.
            int manaLevel = 7 * currentMana / maxMana;
            // The bar is added on first use and the layout is rerun to make room for it. While the
            // HUD is hidden, the bar is not added, but its progress is still updated.
            if (hud.isEmpty() && !ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(manaBar)) {
                ctx.getLayerManager().getHudLayer().addPlayable(manaBar);
                resize(ctx.getLayerManager().getScreenSize());
            }
            manaBar.setProgress(manaLevel);
        }
    }

    private void updateHunger(int value) {
        // Integer scaling from a 1000 scale to 0..7. For example, 640 gives 4480 / 1000 = 4, and
        // 1000 gives 7.
        int hungerLevel = 7 * value / 1000;

        if (hud.isEmpty() && !ctx.getLayerManager().getHudLayer().getContainedPlayables().contains(hungerBar)) {
            ctx.getLayerManager().getHudLayer().addPlayable(hungerBar);
            resize(ctx.getLayerManager().getScreenSize());
        }
        hungerBar.setProgress(hungerLevel);
    }

    @Override
    public void updateSettings(EntityView hero) {
        // Both settings are re-read so that a change takes effect without rebuilding the GUI. The
        // resize call at the end applies a new flip to the fire button and the joystick.
        showHpOverHero = ctx.getFilesManager().readSetting("show_hp_over_hero", "false").equals("true");
        flip = ctx.getFilesManager().readSetting("mirror_ui", "false").equals("true");
        if (hero != null) {
            // With a null hero, only the stored flags and the layout change.
            if (!showHpOverHero) {
                hero.hideLifeBar();
            } else {
                hero.showLifeBar();
            }
        }
        resize(ctx.getLayerManager().getScreenSize());
    }
}
