/*
 * Builds, lays out and updates the in-game HUD: the top bar with its chat strip and life bar, four
 * life-parameter bars with an expand toggle, the settings and close buttons, the minimap, the fire
 * button with the current weapon and its ammo count, the slot panels, the zoom buttons and a popup
 * player view. The constructor creates every sprite, adds it to the hud or always layer, wires
 * clicks to scenario actions and registers for two packet types, but sets no sizes. resize places
 * everything from the screen size and icon size, and calls updateTop. updateTop runs again
 * whenever expandedBars, windowOpened, topExpanded or the parameter values change. updateTop also
 * sets topHeight, which getMargin reports.
 */
package com.fenrivo.mmo.client.omega;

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
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.SimpleProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Also receives PacketLifeParameters and PacketUpdatePlayerLife through the scenario's packet
 * listener registry.
 */
public class OmegaGUI implements GUI, PacketListener {
    /**
     * Rebuilt from scratch on every resize with nine entries. The first is built from a single
     * value of half an icon. The other eight are points around (1.2, 1.2) icon units: above,
     * below, right, left, then the four corners. All of them are shifted right by the left margin.
     */
    private final ArrayList<V2d> joystickParameters = new ArrayList<>();
    /**
     * Four bars in the order thirst, hunger, sick, rad. This order must match paramName and
     * paramColor in updateTop and the value order of PacketLifeParameters. The label text divides
     * progress by 10, so a progress of 1000 reads 100%.
     */
    private final ArrayList<SimpleProgressBar> lifeParamBars = new ArrayList<>();
    private final MiniMap miniMap;
    private final Button miniMapCenter;
    private final Icon slots;
    /**
     * Not final because each landscape resize replaces it with a new icon; portrait resizes remove
     * it from the hud layer.
     */
    private Icon slots2;
    private final Button fireButton;
    private final Icon fill;
    private final Icon fill2;
    private final CountButton settingsButton;
    private final Icon top, blackNotchCover;
    private final Icon topMenu;
    private final Button chat;
    private final GameContext ctx;
    private final LayerManager layerManager;
    private final OmegaBackGUI backGUI;
    private final OmegaGravepack gravepack;
    private final OmegaChatManager chatManager;
    private final OmegaToolbox toolbox;
    /**
     * Replaced or cleared by onChangeWeapon for slot 0; its presence decides whether the
     * change-weapon button may appear.
     */
    private ItemView currentWeapon;
    private TextLabel ammoCountLabel;
    /**
     * Kept even while no label exists, so a label created later starts from the last count; a
     * negative value shows as empty text.
     */
    private int ammoCount;
    private final ClientItemManager itemManager;
    private final UIWindowListener windowListener;
    /**
     * Full-screen backdrop of the player view; close() treats the view as open only while this
     * icon is still in the popup layer.
     */
    private Icon shadow;
    private final EntityViewListener entityViewListener;
    /**
     * Toggled by expandChat; when true, updateTop makes the top bar 1.8 icons tall instead of one.
     */
    private boolean topExpanded = false;
    private final SimpleProgressBar lifeBar;
    private final Button barsBack;

    /**
     * Loaded from the "bars_expanded" setting in the constructor and flipped and saved by taps on
     * barsBack.
     */
    private boolean expandedBars;
    /**
     * Set by onWindowOpened and onWindowClosed; in portrait an open window collapses the parameter
     * bars into one full-width row.
     */
    private boolean windowOpened;
    private final Icon separator;
    private final Button zoomIn;
    private final Button zoomOut;
    private final Button showMenu;
    /**
     * Computed by updateTop; getMargin and the left-side button positions depend on it.
     */
    private int topHeight;
    private final Button changeWeapon;
    private final Button closeButton;


    /**
     * The scenario serves as item manager source, window listener, entity view listener, packet
     * registry and action target. No sprite gets a size or position here, so resize must run
     * before the HUD looks right.
     */
    public OmegaGUI(final GameContext ctx, LayerManager layerManager, Scenario scenario, String login, String lang) {
        this.ctx = ctx;
        this.layerManager = layerManager;

        itemManager = scenario.getItemManager();
        this.windowListener = scenario;
        this.entityViewListener = scenario;

        slots = new Icon(ctx, new TextureInfo(OmegaPack.SLOTS_V));

        miniMap = new MiniMap(ctx, new TextureInfo(OmegaPack.MAP_BORDER));
        miniMapCenter = new Button(ctx, new TextureInfo(CommonPack.NULL));
        fill = new Icon(ctx, new TextureInfo(OmegaPack.FILL));
        fill2 = new Icon(ctx, new TextureInfo(OmegaPack.FILL));
        fireButton = new Button(ctx, new TextureInfo(CommonPack.NULL));
        settingsButton = new CountButton(ctx, new TextureInfo(OmegaPack.BUTTONS, 6));
        topMenu = new Icon(ctx, new TextureInfo(OmegaPack.TOP));
        top = new Icon(ctx, new TextureInfo(OmegaPack.BLACK));
        blackNotchCover = new Icon(ctx, new TextureInfo(OmegaPack.BLACK));
        chat = new Button(ctx, new TextureInfo(CommonPack.NULL));
        barsBack = new Button(ctx, new TextureInfo(OmegaPack.BLACK));
        closeButton = new Button(ctx, new TextureInfo(OmegaPack.BUTTONS, 7));
        // barsBack is the container whose label children updateTop clears and rebuilds; it and
        // those labels are marked for relative positioning.
        barsBack.getSpriteModel().setContainsRelativePositioning(true);

        lifeBar = new SimpleProgressBar(ctx);
        separator = new Icon(ctx, new TextureInfo(OmegaPack.BUTTONS, 12));
        zoomIn = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 8));
        zoomOut = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 9));
        showMenu = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 12));
        changeWeapon = new Button(ctx, new TextureInfo(OmegaPack.BUTTONS, 15));

        // fill and fill2 go in ahead of slots; resize later reinserts them at index 0, so they
        // stay at the head of the hud layer's list.
        layerManager.getHudLayer().addPlayable(fill);
        layerManager.getHudLayer().addPlayable(fill2);
        layerManager.getHudLayer().addPlayable(slots);
        layerManager.getHudLayer().addPlayable(miniMap);
        layerManager.getHudLayer().addPlayable(miniMapCenter);
        layerManager.getAlwaysLayer().addPlayable(top);
        layerManager.getAlwaysLayer().addPlayable(topMenu);
        layerManager.getAlwaysLayer().addPlayable(lifeBar);
        layerManager.getAlwaysLayer().addPlayable(chat);
        layerManager.getAlwaysLayer().addPlayable(barsBack);
        layerManager.getHudLayer().addPlayable(zoomIn);
        layerManager.getHudLayer().addPlayable(zoomOut);
        layerManager.getHudLayer().addPlayable(fireButton);
        layerManager.getAlwaysLayer().addPlayable(blackNotchCover);
        for (int i = 0; i < 4; i++) {
            SimpleProgressBar lifeParamBar = new SimpleProgressBar(ctx, 1000, 1 + i);
            lifeParamBars.add(lifeParamBar);
            layerManager.getAlwaysLayer().addPlayable(lifeParamBar);
        }

        layerManager.getAlwaysLayer().addPlayable(closeButton);
        layerManager.getAlwaysLayer().addPlayable(settingsButton);
        layerManager.getAlwaysLayer().addPlayable(separator);
        // Handed to OmegaChatManager together with the top icon.
        ArrayList<Playable> buttonsOnTop = new ArrayList<>();
        buttonsOnTop.add(closeButton);
        buttonsOnTop.add(settingsButton);
        buttonsOnTop.add(separator);
        buttonsOnTop.add(separator);

        // Defaults to expanded when no setting is stored; Boolean.parseBoolean turns any stored
        // text other than "true" (ignoring case) into false.
        expandedBars = Boolean.parseBoolean(ctx.getFilesManager().readSetting("bars_expanded", "true"));

        // The gravepack must exist before backGUI, which receives it; the toolbox receives the
        // slots icon that resize later restyles.
        gravepack = new OmegaGravepack(this.ctx, scenario.getItemManager(), scenario);
        backGUI = new OmegaBackGUI(ctx, scenario.getItemManager(), scenario, top, scenario, gravepack, login, lang);
        chatManager = new OmegaChatManager(ctx, top, buttonsOnTop, scenario, this);
        toolbox = new OmegaToolbox(ctx, scenario.getItemManager(), scenario, slots);

        showMenu.setOnClickListener(() -> {
            ctx.getGameListener().showNavigationBar();
            return true;
        });

        settingsButton.setCount(0);
        // With unread messages (count above 0), a tap closes the back menu and resets the badge
        // through updateMessagesCount. It then opens the message notification. Otherwise the tap
        // opens the back menu, unless scenario.closeForeground() reports that it closed something
        // in front.
        settingsButton.setOnClickListener(() -> {
            if (settingsButton.getCount() > 0) {
                if (backGUI.isVisible()) {
                    backGUI.close();
                }
                settingsButton.setCount(0);
                updateMessagesCount(0, false);
                scenario.openMessageNotification();
                return true;
            }

            if (!scenario.closeForeground()) {
                backGUI.show();
            }
            return true;
        });

        chat.setOnClickListener(() -> {
            scenario.openMessageInput(null);
            return true;
        });

        changeWeapon.setOnClickListener(() -> {
            scenario.sendPacket(new MMONetwork.PacketSwapWeapon());
            return true;
        });

        // A long press on the fire button sends the same swap packet as the change-weapon button.
        fireButton.setOnLongClickListener(() -> {
            scenario.sendPacket(new MMONetwork.PacketSwapWeapon());
            return true;
        });

        //toggle expand bars
        barsBack.setOnClickListener(() -> {
            // In portrait (width not greater than height) with a window open, the bars are forced
            // into a collapsed row, so the tap is refused with false and nothing is toggled.
            V2d screenSize = ctx.getLayerManager().getScreenSize();
            if (windowOpened && screenSize.getX() <= screenSize.getY()) {
                return false;
            }
            expandedBars = !expandedBars;
            // Saved as "true" or "false", which the constructor reads back with parseBoolean.
            ctx.getFilesManager().saveSetting("bars_expanded", Boolean.valueOf(expandedBars).toString());
            updateTop();
            return true;
        });

        closeButton.setOnClickListener(() -> {
            ctx.getGameListener().showNavigationBar();
            return true;
        });

        // miniMapCenter covers the middle of the minimap; resize gives it half the minimap's size
        // and the same position. The minimap's own listener below only returns true.
        miniMapCenter.setOnClickListener(() -> {
            scenario.showWorldMap();
            return true;
        });

        miniMap.setOnClickListener(() -> true);

        // Both packet types reach onReceivePacket below.
        scenario.registerPacketListener(MMONetwork.PacketLifeParameters.class, this);
        scenario.registerPacketListener(MMONetwork.PacketUpdatePlayerLife.class, this);
    }

    /**
     * Recomputes the top bar, notch cover, parameter bars and their labels, chat strip, gravepack
     * offset and left-side buttons. Positions use a bottom-left origin: a larger y is higher on
     * screen.
     */
    private void updateTop() {
        V2d screenSize = ctx.getLayerManager().getScreenSize();

        // Before the first layout there is no screen size, and the call does nothing.
        if (screenSize == null) {
            return;
        }

        final int iconSize = UIHelper.getIconSize().getX();
        // Example with iconSize 64: topHeight is 64 collapsed or 115 expanded (64 × 1.8 = 115.2).
        // topMenuHeight is then 52 or 103, since 64 / 5 = 12.
        topHeight = (int) (topExpanded ? (iconSize * 1.8) : iconSize);
        int topMenuHeight = topHeight - iconSize / 5;
        // Strictly wider than tall; a square screen counts as portrait here.
        boolean horizontal = (screenSize.getX() > screenSize.getY());
        top.getSpriteModel().setRequestedSize(new V2d(screenSize.getX(), topHeight));

        top.setPosition(new V2d(screenSize.getX() / 2, screenSize.getY() - topHeight / 2 - UIHelper.getTopMargin()));

        // The notch cover fills the left margin when there is one, otherwise the right margin; its
        // height is the whole screen.
        if (UIHelper.getLeftMargin() > 0) {
            blackNotchCover.getSpriteModel().setRequestedSize(new V2d(UIHelper.getLeftMargin(), screenSize.getY()));
            blackNotchCover.setPosition(new V2d(UIHelper.getLeftMargin() / 2, screenSize.getY() / 2 - topHeight));
        } else {
            blackNotchCover.getSpriteModel().setRequestedSize(new V2d(UIHelper.getRightMargin(), screenSize.getY()));
            blackNotchCover.setPosition(new V2d(screenSize.getX() - UIHelper.getRightMargin() / 2, screenSize.getY() / 2 - topHeight));
        }

        // The bars panel is three icons wide, and 1.4 icons tall when expanded and shown as a
        // stack, otherwise 0.7. With iconSize 64 that is 192 by about 90 or about 45.
        V2d size = new V2d(iconSize * 3, iconSize * ((expandedBars && (!windowOpened || horizontal)) ? 1.4 : 0.7));
        // In portrait, the panel sits at the left edge just below the top menu.
        V2d pos = new V2d(size.getX() / 2, screenSize.getY() - topMenuHeight - iconSize * ((expandedBars && (!windowOpened || horizontal)) ? 0.84 : 0.5) - UIHelper.getTopMargin());

        int marginRight = 0;
        // In landscape, the panel moves to the top-right corner. Three icons of width are reserved
        // there, so the top menu, life bar and chat strip narrow by that much and shift left by
        // half of it.
        if (horizontal) {
            pos = new V2d(screenSize.getX() - size.getX() / 2, screenSize.getY() - iconSize * (expandedBars ? 0.74 : 0.4) - UIHelper.getTopMargin());
            marginRight = iconSize * 3;
        }

        topMenu.getSpriteModel().setRequestedSize(new V2d(screenSize.getX() - marginRight, topMenuHeight));
        topMenu.setPosition(new V2d(screenSize.getX() / 2 - marginRight / 2, screenSize.getY() - topMenuHeight / 2 - UIHelper.getTopMargin()));

        // A strip one tenth of an icon tall, just below the top menu and as wide as it.
        lifeBar.resize(new V2d(screenSize.getX() - marginRight, iconSize / 10), new V2d(screenSize.getX() / 2 - marginRight / 2, screenSize.getY() - topMenuHeight - iconSize / 10 - UIHelper.getTopMargin()));

        // The chat tap area leaves three icons free and is centred 0.8 icon left of the middle.
        chat.getSpriteModel().setRequestedSize(new V2d(screenSize.getX() - 3 * iconSize - marginRight, topHeight));
        chat.setPosition(new V2d(screenSize.getX() / 2f - (iconSize * 0.8) - marginRight / 2f, screenSize.getY() - topHeight / 2 - UIHelper.getTopMargin()));

        barsBack.getSpriteModel().setRequestedSize(size);
        barsBack.setPosition(pos);
        // Children are cleared before being rebuilt, so repeated calls do not stack labels and
        // arrows.
        barsBack.getContainedPlayables().clear();

        // When collapsed in landscape, an arrow sits below the panel and the panel grows half an
        // icon. When collapsed in portrait with a window open, the panel spans the full screen
        // width.
        if (!expandedBars) {
            if (horizontal) {
                barsBack.add(new Icon(ctx, new TextureInfo(CommonPack.ARROWS, 2), new V2d(0, -iconSize * 0.45), new V2d(iconSize / 3)));
                barsBack.getSpriteModel().getRequestedSize().setY((int) (size.getY() + iconSize * 0.5));
            } else if (windowOpened) {
                barsBack.getSpriteModel().getPosition().setX(screenSize.getX() / 2f);
                barsBack.getSpriteModel().getRequestedSize().setXY(screenSize.getX(), (int) (size.getY() + iconSize * 0.06));
            }
        }

        // Names are looked up as localized strings; colours are ARGB values in the same index
        // order as the bars.
        String[] paramName = {"thirst", "hunger", "sick", "rad"};
        int[] paramColor = {0xFF5B95AD, 0xFFAB5D00, 0xFF40A139, 0xFFBDC932};

        // This adds an eighth of an icon to the top bar, under the row of bars used in portrait
        // with an open window.
        if (windowOpened && !horizontal) {
            top.getSpriteModel().getRequestedSize().setY(top.getSpriteModel().getRequestedSize().getY() + iconSize / 8);
        }

        for (int i = 0; i < lifeParamBars.size(); i++) {
            SimpleProgressBar bar = lifeParamBars.get(i);
            // Side by side, each bar gets a quarter of the width and uses 95% of it. With a 1080
            // width, bar centres are 135, 405, 675 and 945.
            if (windowOpened && !horizontal) {
                int barWidth = screenSize.getX() / 4;
                int y = (int) (pos.getY() + iconSize * 0.26);
                bar.resize(new V2d(barWidth * 0.95, iconSize / 12), new V2d((barWidth / 2) + i * barWidth, y));
            } else {
                // Stacked downwards from the panel position. Expanded, the offsets for iconSize 64
                // are 38.4, 17.28, −3.84 and −24.96 before the int cast; collapsed, the bars start
                // 0.26 icon up with steps of 0.16 icon.
                int y = (int) (pos.getY() + iconSize * (expandedBars ? 0.6 : 0.26) - iconSize * (expandedBars ? 0.33 : 0.16) * i);
                bar.resize(new V2d(size.getX() * 0.95, iconSize / 12), new V2d(pos.getX(), y));
            }

            // Names and percentages only appear in the expanded stacked layout; other layouts show
            // bare bars.
            if (expandedBars && (!windowOpened || horizontal)) {
                TextLabel label = new TextLabel(ctx, new TextInfo(ctx.getNotificationsManager().getString(paramName[i]), (int) (iconSize * 0.26), paramColor[i], ClientGS.settings.DEFAULT_FONT), new V2d(-iconSize * 1.42, iconSize * 0.52 - i * iconSize * 0.32));
                label.getSpriteModel().setContainsRelativePositioning(true);
                barsBack.add(label);
                String per = bar.getProgress() / 10 + "%";
                // A one-digit value such as "5%" becomes " 5%", so it lines up with two-digit
                // values in the right-hand column.
                if (per.length() == 2) {
                    per = " " + per;
                }
                TextInfo ti = new TextInfo(per, (int) (iconSize * 0.26), paramColor[i], ClientGS.settings.DEFAULT_FONT);
                TextLabel percentage = new TextLabel(ctx, ti, new V2d(iconSize * 0.85, iconSize * 0.52 - i * iconSize * 0.32));
                percentage.getSpriteModel().setContainsRelativePositioning(true);
                barsBack.add(percentage);
            }
        }

        // The gravepack offset is the top bar height plus the top margin. It is pushed a further
        // 0.45 icon down when the expanded panel hangs below the bar in landscape.
        if (expandedBars && horizontal) {
            gravepack.setPosition(new V2d(0, top.getSpriteModel().getRequestedSize().getY() + iconSize * 0.45 + UIHelper.getTopMargin()));
        } else {
            gravepack.setPosition(new V2d(0, top.getSpriteModel().getRequestedSize().getY() + UIHelper.getTopMargin()));
        }
        // The menu, zoom-in and zoom-out buttons stack one icon apart on the left. The stack
        // starts 0.65 icon below the bar in landscape, and 1.8 in portrait to clear the bars
        // panel.
        showMenu.setPosition(new V2d((int) (iconSize * 0.45) + UIHelper.getLeftMargin(), screenSize.getY() - topHeight - iconSize * (horizontal ? 0.65 : 1.8)));
        zoomIn.setPosition(new V2d((int) (iconSize * 0.45) + UIHelper.getLeftMargin(), screenSize.getY() - topHeight - iconSize * (horizontal ? 1.65 : 2.8)));
        zoomOut.setPosition(new V2d((int) (iconSize * 0.45) + UIHelper.getLeftMargin(), screenSize.getY() - topHeight - iconSize * (horizontal ? 2.65 : 3.8)));
    }

    @Override
    public void resize(V2d screenSize) {
        // Texture pixel sizes below (212 by 100, 256 by 60 and so on) are scaled by iconSize / 64.
        // With iconSize 64, the scale is 1.
        int iconSize = UIHelper.getIconSize().getX();
        double scale = iconSize / 64.0;
        int iconMargin = (int) (iconSize * 0.4);
        // Strictly taller than wide. A square screen is neither vertical here nor horizontal in
        // updateTop.
        boolean vertical = screenSize.getX() < screenSize.getY();

        // Runs first, so topHeight is current for everything placed after it.
        updateTop();

        ctx.getGameListener().setTextInputParameters((int) (vertical ? iconSize * 1.1 : iconSize * 1.0), ClientGS.settings.DEFAULT_FONT, ClientGS.settings.DEFAULT_FONT_COLOR);

        zoomIn.getSpriteModel().setRequestedSize(new V2d(iconSize));
        zoomOut.getSpriteModel().setRequestedSize(new V2d(iconSize));
        showMenu.getSpriteModel().setRequestedSize(new V2d(iconSize));
        fireButton.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(1.75));
        // Bottom-right corner, inside the right margin, at 1.75 icons.
        fireButton.setPosition(new V2d(screenSize.getX() - fireButton.getSpriteModel().getRequestedSize().getX() / 2 - UIHelper.getRightMargin(), fireButton.getSpriteModel().getRequestedSize().getY() / 2f));
        // The minimap is 2.4 icons and sits in the bottom-left corner, past the left margin.
        miniMap.setSize(new V2d((int) (UIHelper.getIconSize().getX() * 2.4)));
        miniMapCenter.setSize(new V2d((int) (UIHelper.getIconSize().getX() * 1.2)));


        miniMap.setPosition(new V2d(miniMap.getSize().getX() / 2 + UIHelper.getLeftMargin(), miniMap.getSize().getX() / 2));
        miniMapCenter.setPosition(miniMap.getSpriteModel().getPosition());

        slots.setTexture(new TextureInfo(vertical ? OmegaPack.SLOTS_V : OmegaPack.SLOTS_H));

        // fill2 is dropped on every call and re-added only in landscape, so it is never in the hud
        // list twice.
        layerManager.getHudLayer().remove(fill2);
        if (vertical) {
            layerManager.getHudLayer().remove(slots2);

            // With scale 1, the portrait slots panel is about 297 by 140 pixels.
            slots.getSpriteModel().setRequestedSize(new V2d(212 * scale * 1.4, 100 * scale * 1.4));
            slots.setPosition(new V2d(screenSize.getX() - slots.getSpriteModel().getRequestedSize().getX() / 2 - UIHelper.getRightMargin(), slots.getSpriteModel().getRequestedSize().getY() / 2));
            fill.getSpriteModel().setRequestedSize(new V2d(128 * scale * 1.8, 64 * scale * 1.8));
            fill.setPosition(new V2d((int) (UIHelper.getIconSize().getX() * 3.5) - UIHelper.getRightMargin(), fill.getSpriteModel().getRequestedSize().getY() / 2));
            // fill may have been removed by an earlier wide landscape layout, so it is put back at
            // the head of the list.
            if (!layerManager.getHudLayer().getContainedPlayables().contains(fill)) {
                layerManager.getHudLayer().getContainedPlayables().add(0, fill);
            }

        } else {
            // fill2 at index 0 and the new slots2 at index 1 keep both ahead of the other hud
            // sprites.
            layerManager.getHudLayer().getContainedPlayables().add(0, fill2);

            layerManager.getHudLayer().remove(slots2);
            // A new slots2 icon is created each time, after the previous one is removed from the
            // layer.
            slots2 = new Icon(ctx, new TextureInfo(OmegaPack.SLOTS_H2));
            slots2.getSpriteModel().setRequestedSize(new V2d(92 * scale * 1.4, 100 * scale * 1.4));
            slots2.setPosition(new V2d(screenSize.getX() - slots2.getSpriteModel().getRequestedSize().getX() / 2 - UIHelper.getRightMargin(), slots2.getSpriteModel().getRequestedSize().getY() / 2));
            layerManager.getHudLayer().getContainedPlayables().add(1, slots2);

            slots.getSpriteModel().setRequestedSize(new V2d(256 * scale * 1.4, 60 * scale * 1.4));
            slots.setPosition(new V2d((int) (screenSize.getX() - slots.getSpriteModel().getRequestedSize().getX() / 2 - UIHelper.getIconSize().getX() * 2.5) - UIHelper.getRightMargin(), slots.getSpriteModel().getRequestedSize().getY() / 2));
            // On narrow landscape screens (under 10.5 icons, for example 672 pixels at iconSize
            // 64), the slots panel shifts half an icon right.
            if (screenSize.getX() < iconSize * 10.5) {
                slots.getSpriteModel().getPosition().setX(slots.getSpriteModel().getPosition().getX() + iconSize / 2f);
            }

            fill.getSpriteModel().setRequestedSize(new V2d(128 * scale * 1.2, 64 * scale * 1.2));
            fill.setPosition(new V2d((int) (UIHelper.getIconSize().getX() * 3.5) - UIHelper.getRightMargin(), fill.getSpriteModel().getRequestedSize().getY() / 2));
            // On wide landscape screens (over 12.5 icons, 800 pixels at iconSize 64), fill is
            // removed; otherwise it is ensured at the head of the list.
            if (screenSize.getX() > iconSize * 12.5) {
                layerManager.getHudLayer().remove(fill);
            } else {
                if (!layerManager.getHudLayer().getContainedPlayables().contains(fill)) {
                    layerManager.getHudLayer().getContainedPlayables().add(0, fill);
                }
            }
            fill2.getSpriteModel().setRequestedSize(new V2d(128 * scale * 1.2, 64 * scale * 1.2));
            // fill2 takes its height from fill, which has the same size computed just above.
            fill2.setPosition(new V2d(screenSize.getX() - UIHelper.getIconSize().getX() * 3, fill.getSpriteModel().getRequestedSize().getY() / 2));
        }

        // With a top margin over half an icon, the buttons sit at the top corners without
        // subtracting the margin, and close goes to the left. Otherwise they form a row at the top
        // right below the margin. Right to left, the row holds settings, then separator 0.45 icon
        // further, then close 0.82 icon further, shifted three icons left in landscape to clear
        // the bars panel.
        if (UIHelper.getTopMargin() > iconSize * 0.5) {
            separator.setPosition(new V2d((int) (screenSize.getX() - iconMargin - iconSize * 0.45), screenSize.getY() - iconMargin));
            settingsButton.setPosition(new V2d(screenSize.getX() - iconMargin, screenSize.getY() - iconMargin));
            closeButton.setPosition(new V2d(iconMargin, screenSize.getY() - iconMargin));
        } else {
            int marginRight = 0;
            if (!vertical) {
                marginRight = iconSize * 3;
            }
            separator.setPosition(new V2d((int) (screenSize.getX() - iconMargin - iconSize * 0.45) - marginRight, screenSize.getY() - iconMargin - UIHelper.getTopMargin()));
            settingsButton.setPosition(new V2d(screenSize.getX() - iconMargin - marginRight, screenSize.getY() - iconMargin - UIHelper.getTopMargin()));
            closeButton.setPosition(new V2d((int) (screenSize.getX() - iconMargin - iconSize * 0.82) - marginRight, screenSize.getY() - iconMargin - UIHelper.getTopMargin()));
        }
        separator.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.8));
        settingsButton.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.8));
        closeButton.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.8));

        changeWeapon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.6));
        // Placed up and to the right of the fire button's centre, so it must follow the fire
        // button's positioning.
        changeWeapon.setPosition(V2d.add(fireButton.getSpriteModel().getPosition(), new V2d(iconSize * 0.35, iconSize * 0.8)));

        // An open back menu is closed now and shown again from a TickEvent task, so it reappears
        // after the new layout.
        if (backGUI != null && backGUI.isVisible()) {
            backGUI.close();
            ctx.getTaskExecutor().addTask(event -> {
                backGUI.show();
                return true;
            }, GameEvent.TickEvent, 10L);
        }

        joystickParameters.clear();
        int joyUp = 0;
        joystickParameters.add(new V2d((int) (iconSize * 0.5)));
        joystickParameters.add(new V2d((int) (iconSize * 1.2) + UIHelper.getLeftMargin(), iconSize * 1.85 + joyUp));
        joystickParameters.add(new V2d((int) (iconSize * 1.2) + UIHelper.getLeftMargin(), iconSize * 0.48 + joyUp));
        joystickParameters.add(new V2d((int) (iconSize * 1.9) + UIHelper.getLeftMargin(), (int) (1.2 * iconSize + joyUp)));

        joystickParameters.add(new V2d(iconSize / 2 + UIHelper.getLeftMargin(), (int) (1.2 * iconSize + joyUp)));
        joystickParameters.add(new V2d(iconSize / 2 + UIHelper.getLeftMargin(), iconSize * 1.85 + joyUp));
        joystickParameters.add(new V2d((int) (iconSize * 1.9) + UIHelper.getLeftMargin(), iconSize * 1.85 + joyUp));

        joystickParameters.add(new V2d((int) (iconSize * 1.9) + UIHelper.getLeftMargin(), iconSize * 0.48 + joyUp));
        joystickParameters.add(new V2d(iconSize / 2 + UIHelper.getLeftMargin(), iconSize * 0.48 + joyUp));

        // The toolbox lays itself out from the same screen size.
        toolbox.resize(screenSize);

        if (ammoCountLabel != null) {
            ammoCountLabel.getSpriteModel().getTextInfo().setPrivateData(null);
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
        if (count == 0) {
            settingsButton.setTextureInfo(new TextureInfo(OmegaPack.BUTTONS, 6));
        } else {
            settingsButton.setTextureInfo(new TextureInfo(OmegaPack.BUTTONS, 10));
        }
        settingsButton.setCount(count);
    }

    @Override
    public int getMiniMapBorder() {
        // A quarter of an icon, for example 16 at iconSize 64.
        return UIHelper.getIconSize().getX() / 4;
    }

    @Override
    public boolean close() {
        // The player view counts only while it is shown: Escape clears the popup layer without
        // this, and a stale view would stand in for the window that should close.
        if (shadow != null && ctx.getLayerManager().getPopupLayer().getContainedPlayables().contains(shadow)) {
            ctx.getLayerManager().getPopupLayer().clear();
            shadow = null;
            windowListener.onWindowClosed();
            return true;
        }
        // Checked only after the player view; returns false when neither was open, so the caller
        // can handle the close itself.
        if (backGUI.isVisible()) {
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
        return joystickParameters;
    }


    @Override
    public void onChangeWeapon(Item item, int pos) {
        L.d("onChangeWeapon pos=" + pos + " item=" + item);
        if (pos == 0) {
            fireButton.remove(currentWeapon);
            fireButton.remove(ammoCountLabel);
            if (item != null) {
                currentWeapon = new ItemView(ctx, item, false);
                currentWeapon.resize(UIHelper.getScaledIconSize(1.3));
                int iconSize = UIHelper.getIconSize().getX();
                // The weapon icon is nudged 0.15 icon left and up from its default position.
                currentWeapon.getSpriteModel()
                        .setPosition(V2d.add(currentWeapon.getSpriteModel().getPosition(), (int) (-iconSize * 0.15), (int) (iconSize * 0.15)));
                fireButton.add(currentWeapon);

                // The label starts from the stored ammoCount, so a count set before the weapon
                // arrived still shows. It sits 0.8 icon left of the button centre.
                ammoCountLabel = new TextLabel(ctx, new TextInfo((ammoCount >= 0 ? String.valueOf(ammoCount) : ""), (int) (iconSize / 2.7), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT), new V2d((int) (iconSize * -0.8), (int) (iconSize * 0.0)));
                ammoCountLabel.getSpriteModel().setContainsRelativePositioning(true);
                fireButton.add(ammoCountLabel);
            } else {
                currentWeapon = null;
            }
        } else {
            if (item != null) {
                if (currentWeapon != null && !layerManager.getHudLayer().getContainedPlayables().contains(changeWeapon)) {
                    layerManager.getHudLayer().getContainedPlayables().add(changeWeapon);
                }
            } else {
                layerManager.getHudLayer().getContainedPlayables().remove(changeWeapon);
            }
        }
    }

    @Override
    public void setAmmoCount(int count) {
        ammoCount = count;
        if (ammoCountLabel != null) {
            if (count >= 0) {
                ammoCountLabel.setText(String.valueOf(count));
            } else {
                ammoCountLabel.setText("");
            }
        }
    }

    @Override
    public void openPlayerView(EntityView entity, ArrayList<Integer> items, String info) {

        windowListener.onWindowOpened();
        V2d screenSize = layerManager.getScreenSize();
        V2d center = V2d.div(screenSize, 2);

        shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4));
        ctx.getLayerManager().getPopupLayer().addPlayable(shadow);

        // A slot is a tenth of the width in landscape and a sixth in portrait; a 1080-wide
        // portrait screen gives 180.
        int slotSize = screenSize.getX() > screenSize.getY() ? screenSize.getX() / 10 : screenSize.getX() / 6;

        // x runs −1 to 2 and then wraps to −1 on row y = 1. With slotSize 180, columns land at
        // about −332, −116, 100 and 316, and rows at 90 and −108 from the centre.
        int x = -1;
        int y = 0;
        V2d firstPos = new V2d((int) (-slotSize / 1.55), slotSize / 2);
        ArrayList<Icon> itemSlots = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            Icon itemSlot = new Icon(ctx, new TextureInfo(CommonPack.FRAMES));
            itemSlot.getSpriteModel().setRequestedSize(new V2d(slotSize));
            itemSlot.getSpriteModel().setPosition(V2d.add(firstPos, new V2d((int) (x * slotSize * 1.2), (int) (y * -slotSize * 1.1))));
            shadow.add(itemSlot);

            itemSlots.add(itemSlot);
            x++;
            if (x == 3) {
                x = -1;
                y = 1;
            }
        }

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != -1) {
                // Each item is created from its id and drawn at its frame's position.
                Item item = itemManager.createItemById(items.get(i));
                ItemView itemView = new ItemView(ctx, item, false);
                itemView.resize(new V2d(slotSize));
                itemView.setPosition(itemSlots.get(i).getSpriteModel().getPosition());
                shadow.add(itemView);
            }
        }

        TextLabel nameLabel = new TextLabel(ctx, new TextInfo(entity.getLabel(), slotSize / 4, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER), new V2d(0, (int) (slotSize * 1.5)));
        // Placed from the centre like the slots, so the name and the close button show (and the
        // button is tapped) above them.
        nameLabel.getSpriteModel().setContainsRelativePositioning(true);
        shadow.add(nameLabel);

        // The close button sits above and right of the grid at half a slot. It calls close(),
        // which finds shadow in the popup layer, clears the layer and notifies the listener.
        V2d buttonPos = new V2d(slotSize * 2, slotSize * 1.4);
        Button closeButton = new Button(ctx, new TextureInfo(CommonPack.ARROWS, 12), buttonPos, true);
        closeButton.setSize(new V2d(slotSize / 2));
        closeButton.setOnClickListener(() -> {
            L.d("click close");
            close();
            return true;
        });
        shadow.add(closeButton);
    }

    @Override
    public int getMargin() {
        // Total space taken at the top: the bar height from the last updateTop plus the system top
        // margin.
        return topHeight + UIHelper.getTopMargin();
    }

    @Override
    public void openWindow(String name) {
        // Only "craft" is handled: it selects tab 4 and shows the back menu if hidden. Other names
        // are ignored.
        if (name.equals("craft")) {
            backGUI.setCurrentTab(4);
            if (!backGUI.isVisible()) {
                backGUI.show();
            }
        }
    }

    @Override
    public void hideTextInput() {
    }

    @Override
    public void updatePlayerLife(int life) {
    }

    @Override
    public void onWindowOpened() {
        windowOpened = true;
        updateTop();
    }

    @Override
    public void onWindowClosed() {
        windowOpened = false;
        updateTop();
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
        // Presence of zoomIn alone decides whether both buttons are added, so the two are expected
        // to be added and removed together.
        if (visible) {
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
        // The hero's own bar is hidden; player life is shown in the top lifeBar, fed by
        // PacketUpdatePlayerLife.
        hero.hideLifeBar();
    }

    @Override
    public void fling(V2d direction, V2d position) {
        if (backGUI.isVisible()) {
            backGUI.fling(direction, position);
        }
    }

    @Override
    public void updateFollowerLife(int idx, int life) {

    }

    @Override
    public void openBuildingView(String name, String description, ArrayList<Integer> params, HashMap<Integer, Integer> materials) {
        // The window is constructed with the data and not kept by this class.
        new OmegaBuildingInfoWindow(ctx, entityViewListener, name, description, params, materials, itemManager);
    }

    @Override
    public void showEditButton(boolean show) {
    }

    @Override
    public void updateSettings(EntityView hero) {
    }

    @Override
    public void onReceivePacket(Object object) {
        // Values map to bars by index, so a packet may carry at most four. The relayout afterwards
        // rebuilds the percentage labels from the new progress.
        if (object instanceof MMONetwork.PacketLifeParameters) {
            MMONetwork.PacketLifeParameters packet = (MMONetwork.PacketLifeParameters) object;
            for (int i = 0; i < packet.values.size(); i++) {
                lifeParamBars.get(i).setProgress(packet.values.get(i));
            }
            updateTop();
        } else if (object instanceof MMONetwork.PacketUpdatePlayerLife) {
            MMONetwork.PacketUpdatePlayerLife packet = (MMONetwork.PacketUpdatePlayerLife) object;
            // Only the progress changes; the life bar needs no relayout.
            lifeBar.setProgress(packet.life);
        }
    }

    public boolean isTopExpanded() {
        return topExpanded;
    }

    /**
     * Toggles the tall top bar, then relayouts. It passes the screen size to the chat manager and
     * refreshes the back menu if it is open, so both fit the new bar height.
     */
    public void expandChat() {
        V2d screenSize = ctx.getLayerManager().getScreenSize();

        topExpanded = !topExpanded;

        updateTop();
        chatManager.setScreenSize(screenSize);
        if (backGUI.isVisible()) {
            backGUI.refresh();
        }
    }
}
