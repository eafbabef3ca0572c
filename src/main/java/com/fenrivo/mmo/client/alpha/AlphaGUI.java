/*
 * Builds and lays out the in-game HUD: the top strip with chat, life bar and four survival bars,
 * the settings and expand buttons, the minimap, the slots, the zoom buttons and the fire button
 * with its weapon icon and ammo count. init creates every widget, adds it once to the window
 * layer, wires the click listeners and builds the backpack, gravepack, chat and toolbox helpers;
 * it has to run before resize or any update, because those use the fields it sets. updateTop
 * recomputes the whole top area from the screen size, the icon size and the flags topExpanded,
 * expandedBars and windowOpened, and it is rerun whenever any of these or the life parameters
 * change. resize places the corner widgets and rebuilds the joystick points.
 */
package com.fenrivo.mmo.client.alpha;

import com.fenrivo.mmo.client.Backpack;
import com.fenrivo.mmo.client.ChatManager;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GUI;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.MiniMap;
import com.fenrivo.mmo.client.RpgPack;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.Toolbox;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.omega.OmegaBackGUI;
import com.fenrivo.mmo.client.omega.OmegaBuildingInfoWindow;
import com.fenrivo.mmo.client.omega.OmegaChatManager;
import com.fenrivo.mmo.client.omega.OmegaGravepack;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.omega.OmegaToolbox;
import com.fenrivo.mmo.client.panels.CharacterContent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.SimpleProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.CraftedItem;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.items.ItemManager;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class AlphaGUI implements GUI {

    /**
     * Rebuilt on every resize: a V2d built from iconSize * 0.9 alone, then eight points in the
     * order up, down, right, left, up-left, up-right, down-right, down-left.
     */
    private final ArrayList<V2d> joystickParameters = new ArrayList<>();
    /**
     * Four bars, read in the same index order as the name and colour arrays in updateTop (thirst,
     * hunger, sick, rad) and filled by updateLifeParameters.
     */
    private final ArrayList<SimpleProgressBar> lifeParamBars = new ArrayList<>();
    private MiniMap miniMap;
    private Icon slots;
    private Button fireButton;
    private CountButton settingsButton;
    private Button expandButton;
    private Icon top;
    private Icon topMenu;
    private Button chat;
    private GameContext ctx;
    private LayerManager layerManager;
    private OmegaBackGUI backGUI;
    private OmegaGravepack gravepack;
    private OmegaChatManager chatManager;
    private OmegaToolbox toolbox;
    private ItemView currentWeapon;
    private TextLabel ammoCountLabel;
    /**
     * Last value given to setAmmoCount, kept so that onChangeWeapon can label a newly made weapon
     * view; a negative value shows as empty text.
     */
    private int ammoCount;
    private ItemManager itemManager;
    private UIWindowListener windowListener;
    /**
     * Full-screen overlay made by openPlayerView; while it is non-null, close removes it and tells
     * the window listener.
     */
    private Icon shadow;
    private EntityViewListener entityViewListener;
    /**
     * Toggled by the expand button; when true, updateTop makes the top 1.8 icon sizes tall instead
     * of one.
     */
    private boolean topExpanded = false;
    private SimpleProgressBar lifeBar;
    private Button barsBack;
    /**
     * Persisted under "bars_expanded" by the barsBack click handler and read back in init.
     */
    private boolean expandedBars = false;
    /**
     * Set by onWindowOpened and onWindowClosed; in portrait it moves the four bars into a single
     * row and collapses the bars panel.
     */
    private boolean windowOpened;
    private Icon separator;
    private Button zoomIn;
    private Button zoomOut;
    /**
     * Height of the top strip as last computed by updateTop, returned by getMargin; it stays 0
     * until updateTop has run with a known screen size.
     */
    private int topHeight;

    @Override
    public void init(final GameContext ctx, final LayerManager layerManager, final Scenario scenario) {
        this.ctx = ctx;
        this.layerManager = layerManager;
        this.itemManager = scenario.getItemManager();
        this.windowListener = scenario;
        this.entityViewListener = scenario;
        slots = new Icon(ctx, new TextureInfo(AlphaPack.SLOTS), ConstantV2d.V0, false);
        miniMap = new MiniMap(ctx, new TextureInfo(AlphaPack.MAP_BORDER));
        fireButton = new Button(ctx, new TextureInfo(RpgPack.NULL));
        settingsButton = new CountButton(ctx, new TextureInfo(OmegaPack.BUTTONS,
                6), ConstantV2d.V0);
        expandButton = new Button(ctx, new TextureInfo(RpgPack.ARROWS, 2));
        topMenu = new Icon(ctx, new TextureInfo(OmegaPack.TOP), ConstantV2d.V0, false);
        top = new Icon(ctx, new TextureInfo(OmegaPack.BLACK), ConstantV2d.V0, false);
        chat = new Button(ctx, new TextureInfo(RpgPack.NULL));
        barsBack = new Button(ctx, new TextureInfo(OmegaPack.BLACK));
        // The panel and the labels later added to it are flagged for relative positioning, so the
        // label offsets used in updateTop are measured from the panel.
        barsBack.getSpriteModel().setContainsRelativePositioning(true);
        lifeBar = new SimpleProgressBar(ctx);
        separator = new Icon(ctx, new TextureInfo(OmegaPack.BUTTONS, 12), ConstantV2d.V0, false);
        zoomIn = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 8));
        zoomOut = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 9));

        // Each widget is added to the layer only once, here; updateTop and resize only move and
        // resize these same objects.
        layerManager.getWindowLayer().addPlayable(slots);
        layerManager.getWindowLayer().addPlayable(miniMap);
        layerManager.getWindowLayer().addPlayable(top);
        layerManager.getWindowLayer().addPlayable(topMenu);
        layerManager.getWindowLayer().addPlayable(lifeBar);
        layerManager.getWindowLayer().addPlayable(chat);
        layerManager.getWindowLayer().addPlayable(settingsButton);
        layerManager.getWindowLayer().addPlayable(expandButton);
        layerManager.getWindowLayer().addPlayable(separator);
        layerManager.getWindowLayer().addPlayable(barsBack);
        layerManager.getWindowLayer().addPlayable(zoomIn);
        layerManager.getWindowLayer().addPlayable(zoomOut);

        // updateTop shows each bar's progress divided by 10 as a percentage, so a progress of 1000
        // reads as 100%.
        for (int i = 0; i < 4; i++) {
            SimpleProgressBar lifeParamBar = new SimpleProgressBar(ctx, 1000, 1 + i);
            lifeParamBars.add(lifeParamBar);
            layerManager.getWindowLayer().addPlayable(lifeParamBar);
        }

        // Defaults to expanded when nothing is stored; Boolean.parseBoolean turns any stored text
        // other than "true" (ignoring case) into false.
        expandedBars = Boolean.parseBoolean(ctx.getFilesManager().readSetting("bars_expanded", "true"));

        // The helpers are built after the widgets because the backpack and chat manager take the
        // top icon and the toolbox takes the slots icon.
        backGUI = new OmegaBackGUI(ctx, scenario.getItemManager(), scenario, top, scenario);
        gravepack = new OmegaGravepack(ctx, scenario.getItemManager(), backGUI, scenario);
        chatManager = new OmegaChatManager(ctx, top, null);
        toolbox = new OmegaToolbox(ctx, scenario.getItemManager(), scenario, slots);

        settingsButton.setCount(0);
        // With unread messages (count above 0), a click closes a visible backpack, clears the
        // counter and its icon and opens the message notification; otherwise it toggles the
        // backpack. Both branches consume the click.
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public boolean onClick() {
                if (settingsButton.getCount() > 0) {
                    if (backGUI.isVisible()) {
                        backGUI.close();
                    }
                    settingsButton.setCount(0);
                    updateMessagesCount(0, false);
                    scenario.openMessageNotification();
                    return true;
                } else {
                    if (backGUI.isVisible()) {
                        backGUI.close();
                    } else {
                        scenario.openBackpack();
                    }
                    return true;
                }

            }
        });

        // Flips the top height and relays it out; a visible backpack is opened again so that it
        // follows the changed top.
        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public boolean onClick() {
                V2d screenSize = ctx.getLayerManager().getScreenSize();
                topExpanded = !topExpanded;
                updateTop();

                chatManager.setScreenSize(screenSize);

                if (backGUI.isVisible()) {
                    scenario.openBackpack();
                }

                return true;
            }
        });

        chat.setOnClickListener(new OnClickListener() {
            @Override
            public boolean onClick() {
                scenario.openMessageInput(null);
                return true;
            }
        });

        // Only a long press is handled here: it asks the server, over TCP, to swap weapons.
        fireButton.setOnLongClickListener(new OnClickListener() {
            @Override
            public boolean onClick() {
                scenario.getClient().sendTCP(new MMONetwork.PacketSwapWeapon());
                return true;
            }
        });

        // In portrait with a window open the panel is collapsed into a full-width row, so the
        // click is not consumed (false); otherwise it toggles, saves the choice and relays out.
        barsBack.setOnClickListener(new OnClickListener() {
            @Override
            public boolean onClick() {
                V2d screenSize = ctx.getLayerManager().getScreenSize();

                if(!windowOpened || screenSize.getX() > screenSize.getY()) {
                    expandedBars = !expandedBars;
                    ctx.getFilesManager().saveSetting("bars_expanded",
                            Boolean.valueOf(expandedBars).toString());
                    updateTop();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Reads the screen size from the layer manager rather than taking it as a parameter, and does
     * nothing while that size is still unknown.
     */
    private void updateTop () {
        V2d screenSize = ctx.getLayerManager().getScreenSize();

        if(screenSize == null) {
            return;
        }

        int iconSize = UIHelper.getIconSize().getX();
        // With iconSize 64: collapsed topHeight is 64 and topMenuHeight 64 - 12 = 52; expanded
        // topHeight is (int)115.2 = 115 and topMenuHeight 103.
        topHeight = (int)(topExpanded ? iconSize * 1.8 : iconSize);
        int topMenuHeight = topHeight - iconSize / 5;
        boolean horizontal = screenSize.getX() > screenSize.getY();
        top.getSpriteModel().setRequestedSize(new V2d(screenSize.getX(), topHeight));
        top.setPosition(new V2d(screenSize.getX() / 2, screenSize.getY() - topHeight / 2));

        expandButton.getSpriteModel().setTextureNumber(topExpanded ? 2 : 4);

        // The bars panel is three icons wide. It is tall (1.4 icons) only when bars are expanded
        // and either no window is open or the screen is landscape; otherwise it is 0.7 icons. In
        // portrait it sits against the left edge under the top menu.
        V2d size = new V2d(iconSize * 3, iconSize * (expandedBars && (!windowOpened || horizontal) ? 1.4 : 0.7));
        V2d pos = new V2d(size.getX() / 2, screenSize.getY() - topMenuHeight - iconSize * (expandedBars && (!windowOpened || horizontal) ? 0.84 : 0.5));

        int marginRight = 0;

        // In landscape the panel moves to the top-right corner, and the top menu, life bar and
        // chat strip are narrowed by three icons so they end where it starts. Example: width 1280,
        // icon 64 gives marginRight 192 and a top menu 1088 wide centred at x 544.
        if(horizontal) {
            pos = new V2d(screenSize.getX() - size.getX() / 2, screenSize.getY() - iconSize * (expandedBars ? 0.74 : 0.4));
            marginRight = iconSize * 3;
        }

        topMenu.getSpriteModel().setRequestedSize(new V2d(screenSize.getX() - marginRight, topMenuHeight));
        topMenu.setPosition(new V2d(screenSize.getX() / 2 - marginRight / 2, screenSize.getY() - topMenuHeight / 2));
        lifeBar.resize(new V2d(screenSize.getX() - marginRight, iconSize / 10),
                new V2d(screenSize.getX() / 2 - marginRight / 2, screenSize.getY() - topMenuHeight - iconSize / 10));
        // The chat strip stops 1.6 icons short of the right margin, which is exactly where the
        // expand button's left edge lies (buttons 0.8 icons wide at 0.4 and 1.2 icons from the
        // edge in resize).
        chat.getSpriteModel().setRequestedSize(new V2d(screenSize.getX() - 1.6 * iconSize - marginRight, topHeight));
        chat.setPosition(new V2d(screenSize.getX() / 2f - 0.8 * iconSize - marginRight / 2f, screenSize.getY() - topHeight / 2));
        barsBack.getSpriteModel().setRequestedSize(size);
        barsBack.setPosition(pos);
        // Labels are rebuilt on every call, and updateTop runs on every life-parameter update, so
        // the old ones are cleared first to keep them from piling up.
        barsBack.getContainedPlayables().clear();

        // Collapsed in landscape: a small arrow is hung below the panel and the panel grows half
        // an icon to hold it. Collapsed in portrait with a window open: the panel spans the full
        // screen width.
        if(!expandedBars) {
            if (horizontal) {
                barsBack.add(new Icon(ctx, new TextureInfo(RpgPack.ARROWS, 2), new V2d(0, -iconSize * 0.45), new V2d(iconSize / 3), false));
                barsBack.getSpriteModel().getRequestedSize().setY((int) (size.getY() + iconSize * 0.5));
            } else if(windowOpened) {
                barsBack.getSpriteModel().getPosition().setX(screenSize.getX() / 2f);
                barsBack.getSpriteModel().getRequestedSize().setXY(screenSize.getX(), (int) (size.getY() + iconSize * 0.06));
            }
        }

        // One entry per life-parameter bar, in the same index order as lifeParamBars; the names
        // are looked up as localized strings.
        String[] paramName = { "thirst", "hunger", "sick", "rad" };
        int[] paramColor = { 0xff5B95AD, 0xffAB5D00, 0xff40A139, 0xffBDC932};

        // This taller top also pushes the gravepack down, since its position below reads the top's
        // requested height.
        if(windowOpened && !horizontal) {
            top.getSpriteModel().getRequestedSize().setY(top.getSpriteModel().getRequestedSize().getY() + iconSize / 8);
        }

        for (int i = 0; i < lifeParamBars.size(); i++) {
            SimpleProgressBar bar = lifeParamBars.get(i);

            // Portrait with a window open: one row of four quarter-width columns. Width 720 gives
            // barWidth 180, and bars 171 wide centred at x 90, 270, 450 and 630.
            if (windowOpened && !horizontal) {
                int barWidth = screenSize.getX() / 4;
                int y = (int) (pos.getY() + iconSize * 0.26);
                bar.resize(new V2d(barWidth * 0.95, iconSize / 12),
                        new V2d(barWidth / 2 + i * barWidth, y));
            } else {
                // Otherwise the bars stack inside the panel from top to bottom. Expanded with icon
                // 64 they sit 38.4, 17.28, -3.84 and -24.96 from the panel centre before
                // truncation; collapsed they start at 0.26 icons and step 0.16 icons.
                int y = (int) (pos.getY() + iconSize * (expandedBars ? 0.6 : 0.26) - iconSize * (expandedBars ? 0.33 : 0.16) * i);
                bar.resize(new V2d(size.getX() * 0.95, iconSize / 12),
                        new V2d(pos.getX(), y));
            }

            // Name and percentage labels are shown only when the panel is in its tall form, the
            // same condition used for its height above.
            if (expandedBars && (!windowOpened || horizontal)) {
                TextLabel label = new TextLabel(ctx, new TextInfo(
                        ctx.getNotificationsManager().getString(paramName[i]),
                        (int) (iconSize * 0.26),
                        paramColor[i],
                        ClientHelper.getDefaultFont()),
                        new V2d(-iconSize * 1.42, iconSize * 0.6 - i * iconSize * 0.32));
                label.getSpriteModel().setContainsRelativePositioning(true);
                barsBack.add(label);

                // Integer division drops the last digit: a progress of 57 gives "5%", which is
                // padded to " 5%" so that one-digit values line up with "50%"; "100%" is left as
                // it is.
                String per = bar.getProgress() / 10 + "%";

                if (per.length() == 2) {
                    per = " " + per;
                }

                TextInfo ti = new TextInfo(per, (int) (iconSize * 0.26), paramColor[i], ClientHelper.getDefaultFont());
                TextLabel percentage = new TextLabel(ctx, ti, new V2d(iconSize * 0.85, iconSize * 0.6 - i * iconSize * 0.32));
                percentage.getSpriteModel().setContainsRelativePositioning(true);
                barsBack.add(percentage);
            }
        }

        // The gravepack hangs just below the top; in landscape with expanded bars it moves a
        // further 0.45 icons down, under the tall panel.
        if(expandedBars && horizontal) {
            gravepack.setPosition(new V2d(0, top.getSpriteModel().getRequestedSize().getY() + iconSize * 0.45));
        } else {
            gravepack.setPosition(new V2d(0, top.getSpriteModel().getRequestedSize().getY()));
        }

        // Both zoom buttons sit at the left edge below the top, one icon apart; in portrait they
        // drop one icon lower.
        zoomIn.setPosition(new V2d((int)(iconSize * 0.45), screenSize.getY() - topHeight - iconSize * (horizontal ? 0.8 : 1.8)));
        zoomOut.setPosition(new V2d((int)(iconSize * 0.45), screenSize.getY() - topHeight - iconSize * (horizontal ? 1.8 : 2.8)));
    }

    @Override
    public void resize(V2d screenSize) {
        // scale is relative to a 64-pixel icon, so iconSize 96 scales the slots by 1.5 * 1.4 =
        // 2.1.
        int iconSize = UIHelper.getIconSize().getX();
        double scale = iconSize / 64d;
        int iconMargin = (int)(iconSize * 0.4);

        boolean vertical = screenSize.getX() < screenSize.getY();
        // Note that here a square screen counts as landscape (x < y is false), while updateTop
        // treats it as portrait (x > y is false).
        updateTop();

        ctx.getGameListener().setTextInputParameters((int)(vertical ? iconSize * 1.1 : iconSize * 0.9),
                "default", ClientHelper.getDefaultFontColor());

        zoomIn.getSpriteModel().setRequestedSize(new V2d(iconSize));
        zoomOut.getSpriteModel().setRequestedSize(new V2d(iconSize));

        // The minimap is a square 2.4 icons wide, centred half its size from the origin, which
        // puts it in the bottom-left corner, since the top strip sits at the largest y.
        miniMap.setSize(new V2d((int)(UIHelper.getIconSize().getX() * 2.4)));
        miniMap.setPosition(new V2d(miniMap.getSize().getX() / 2,
                miniMap.getSize().getX() / 2));
        slots.setTexture(new TextureInfo(AlphaPack.SLOTS));
        slots.getSpriteModel().scale(scale * 1.4);

        // The slots are anchored to the bottom-right corner by half of their own scaled size.
        slots.setPosition(new V2d(screenSize.getX() - slots.getSpriteModel().getRequestedSize()
                .getX() / 2, slots.getSpriteModel().getRequestedSize().getY() / 2));

        int marginRight = 0;
        
        if(!vertical) {
        	marginRight = iconSize * 3;
        }

        // Right to left: settings at the corner, the separator 0.45 icons further in, expand at
        // 0.8 icons; in landscape all three move three icons left to clear the bars panel.
        separator.setPosition(new V2d((int)(screenSize.getX() - iconMargin - iconSize * 0.45) - marginRight,
                screenSize.getY() - iconMargin));
        separator.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.8));
        settingsButton.setPosition(new V2d(screenSize.getX() - iconMargin - marginRight,  screenSize.getY() - iconMargin));
        settingsButton.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.8));
        expandButton.setPosition(new V2d((int)(screenSize.getX() - iconMargin - iconSize * 0.8) - marginRight,
                screenSize.getY() - iconMargin));
        expandButton.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.8));

        // A visible backpack is refreshed so that it follows the new screen size.
        if(backGUI != null && backGUI.isVisible()) {
            backGUI.refresh();
        }

        // The list is cleared and refilled rather than replaced, so anyone holding the list from
        // getJoystickParameters sees the new values. With icon 64 the columns are at x 32, 76 and
        // 121, and the rows at about y 30.7, 76 and 118.4.
        joystickParameters.clear();

        int joyUp = 0;

        joystickParameters.add(new V2d((int)(iconSize * 0.9)));

        joystickParameters.add(new V2d((int)(iconSize * 1.2), iconSize * 1.85 + joyUp)); // up
        joystickParameters.add(new V2d((int)(iconSize * 1.2), iconSize * 0.48 + joyUp)); // down

        joystickParameters.add(new V2d((int)(iconSize * 1.9), (int)(1.2 * iconSize + joyUp))); // right
        joystickParameters.add(new V2d(iconSize / 2, (int)(1.2 * iconSize + joyUp))); // left

        joystickParameters.add(new V2d(iconSize / 2, iconSize * 1.85 + joyUp)); // up left
        joystickParameters.add(new V2d((int)(iconSize * 1.9), iconSize * 1.85 + joyUp)); // up right

        joystickParameters.add(new V2d((int)(iconSize * 1.9), iconSize * 0.48 + joyUp)); // down right
        joystickParameters.add(new V2d(iconSize / 2, iconSize * 0.48 + joyUp)); // down left

        toolbox.resize(screenSize);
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
     * Texture 10 marks unread messages and texture 6 the plain button; the count stored here is
     * what the settings click handler tests.
     */
    @Override
    public void updateMessagesCount(int count, boolean windowOpened) {
        if(count == 0) {
            settingsButton.setTextureInfo(new TextureInfo(OmegaPack.BUTTONS, 6));
        } else {
            settingsButton.setTextureInfo(new TextureInfo(OmegaPack.BUTTONS, 10));
        }

        settingsButton.setCount(count);
    }

    @Override
    public int getMiniMapBorder() {
        // A quarter of an icon, for example 16 for a 64-pixel icon.
        return UIHelper.getIconSize().getX() / 4;
    }

    /**
     * Closes one thing per call, the backpack first and then the player view overlay; it returns
     * false when neither is open.
     */
    @Override
    public boolean close() {
        if(backGUI != null && backGUI.isVisible()) {
            backGUI.close();
            return true;
        } else if(shadow != null) {
            ctx.getLayerManager().getWindowLayer().remove(shadow);
            shadow = null;
            windowListener.onWindowClosed();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Backpack getBackpack() {
        return backGUI;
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
    public void hideTextInput() {

    }

    @Override
    public ArrayList<V2d> getJoystickParameters() {
        return joystickParameters;
    }

    @Override
    public void setInformationTxt(String txt) {

    }

    /**
     * Only slot 0 drives the fire button. The previous icon and ammo label are removed first, so a
     * null item just leaves the button empty.
     */
    @Override
    public void onChangeWeapon(Item item, int pos) {
        if (pos == 0) {
            fireButton.remove(currentWeapon);
            fireButton.remove(ammoCountLabel);

            L.d("onChangeWeapon");

            if (item != null) {
                currentWeapon = new ItemView(ctx, item, false);
                // The icon is 1.3 icons wide and nudged 0.15 icons left and up; the ammo label
                // sits 0.8 icons left of the button and starts with the stored ammoCount.
                currentWeapon.resize(UIHelper.getScaledIconSize(1.3));
                int iconSize = UIHelper.getIconSize().getX();
                currentWeapon.getSpriteModel().setPosition(V2d.add(currentWeapon.getSpriteModel().getPosition(),
                        (int)(-iconSize * 0.15), (int)(iconSize * 0.15)));
                fireButton.add(currentWeapon);

                ammoCountLabel = new TextLabel(ctx,
                        new TextInfo(ammoCount >= 0 ? String.valueOf(ammoCount) : "",
                                (int) (iconSize / 2.7),
                                ClientHelper.getDefaultFontColor(),
                                ClientHelper.getDefaultBoldFont()),
                        new V2d((int)(iconSize * -0.8), (int)(iconSize * 0.0)));
                ammoCountLabel.getSpriteModel().setContainsRelativePositioning(true);
                fireButton.add(ammoCountLabel);
            }
        }
    }

    /**
     * The count is stored even when no label exists yet, so the next weapon shown starts with it.
     */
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

    /**
     * Opens a modal view of another entity's gear: it notifies the window listener and centres an
     * overlay 4 pixels larger than the screen. The slot and item views and the name label are
     * children of that overlay, so close removes them all at once.
     */
    @Override
    public void openPlayerView(EntityView entity, ArrayList<Integer> items) {
        windowListener.onWindowOpened();
        V2d screenSize = layerManager.getScreenSize();
        V2d center = V2d.div(screenSize, 2);
        shadow = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4), false);
        ctx.getLayerManager().getWindowLayer().addPlayable(shadow);

        // A slot is a tenth of the screen width in landscape and a sixth in portrait: 1280 wide
        // gives 128.
        int slotSize = screenSize.getX() > screenSize.getY() ?  screenSize.getX() / 10 : screenSize.getX() / 6;

        int x = -1, y = 0;

        V2d firstPos = new V2d((int)(-slotSize / 1.55), slotSize / 2);

        ArrayList<Icon> itemSlots = new ArrayList<>();

        // x runs from -1 to 2 and then wraps to -1 on row y = 1, which gives two rows of four.
        // With slotSize 128 the first slot is at (-235, 64) and the second row is at y -76.
        for(int i = 0; i < 8; i++) {
            Icon itemSlot = new Icon(ctx, new TextureInfo(RpgPack.FRAMES, 0), ConstantV2d.V0, false);
            itemSlot.getSpriteModel().setRequestedSize(new V2d(slotSize));
            itemSlot.getSpriteModel().setPosition(V2d.add(firstPos, new V2d((int)(x * slotSize * 1.2),
                    (int)(y * -slotSize * 1.1))));
            shadow.add(itemSlot);
            itemSlots.add(itemSlot);

            if(++x == 3) {
                x = -1;
                y = 1;
            }
        }

        for(Integer integer : items) {
            Item item = itemManager.createItemById(integer);
            ItemView itemView = new ItemView(ctx, item, false);
            itemView.resize(new V2d(slotSize));
            // CharacterContent chooses which of the eight slots an item goes into; an index
            // outside 0 to 7 would throw from get.
            int pos = CharacterContent.getUnitItemPosition(itemView);
            itemView.setPosition(itemSlots.get(pos).getSpriteModel().getPosition());
            shadow.add(itemView);
        }

        TextLabel nameLabel = new TextLabel(ctx, new TextInfo(entity.getLabel(), slotSize / 4,
                ClientHelper.getDefaultFontColor(), ClientHelper.getDefaultBoldFont(), TextAlign.CENTER),
                new V2d(0, (int)(slotSize * 1.5)));
        nameLabel.getSpriteModel().setContainsRelativePositioning(true);
        shadow.add(nameLabel);
    }

    @Override
    public int getMargin() {
        // Lets callers keep content clear of the top strip; it is 0 before updateTop has run.
        return topHeight;
    }

    @Override
    public void openCraftingWindow(ArrayList<CraftedItem> craftedItems, ArrayList<Integer> backpackItems) {
        // The tab is selected first so that the backpack opens on tab 4; if the backpack is
        // already visible, it only switches tabs.
        backGUI.setCurrentTab(4);

        if(!backGUI.isVisible()) {
            entityViewListener.openBackpack();
        }
    }

    @Override
    public void showBuildingInfo(MMONetwork.PacketBuildingInfoV3 buildingInfo) {

    }

    @Override
    public void showBuildingInfo(MMONetwork.PacketBuildingInfoV4 buildingInfo) {
        new OmegaBuildingInfoWindow(ctx, itemManager, buildingInfo, entityViewListener);
    }

    @Override
    public void updatePlayerLife(int life) {
        lifeBar.setProgress(life);
    }

    @Override
    public void updateLifeParameters(ArrayList<Integer> values) {
        // values must hold at least four entries, one per bar in thirst, hunger, sick, rad order.
        for(int i = 0; i < lifeParamBars.size(); i++) {
            lifeParamBars.get(i).setProgress(values.get(i));
        }

        // The percentage labels are text fixed at layout time, so the top is rebuilt to show the
        // new values.
        updateTop();
    }

    @Override
    public void onWindowOpened() {
        // Relaying out here is what switches the bars between the stacked panel and the portrait
        // row.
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
}
