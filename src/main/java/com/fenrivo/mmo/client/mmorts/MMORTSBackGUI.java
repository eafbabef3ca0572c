/*
 * Builds and tears down a full-screen menu on the window layer: a black backdrop, a row of six tab
 * buttons, a close button, and the content panel of the selected tab. show() sets the visible
 * flag, notifies the window listener and calls display(), which lays everything out from the
 * screen size and reopens the remembered tab. close() and refresh() both go through hide(), which
 * removes every playable recorded in icons. currentTabNum survives hide(), so a refresh or a later
 * show returns to the same tab, and setCurrentTabNum can preset it.
 */
package com.fenrivo.mmo.client.mmorts;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.panels.ClanContent;
import com.fenrivo.mmo.client.panels.MMORTSBackpack;
import com.fenrivo.mmo.client.panels.MMORTSCraftingContent;
import com.fenrivo.mmo.client.panels.SkillsContent;
import com.fenrivo.mmo.client.panels.TabContent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class MMORTSBackGUI {

    private final GameContext ctx;
    private final UIWindowListener uiWindowListener;
    /**
     * Every playable display() puts on the window layer, so hide() can remove them all; emptied on
     * each hide().
     */
    private final ArrayList<Playable> icons = new ArrayList<>();
    private final ArrayList<Button> tabs = new ArrayList<>();
    private final EntityViewListener entityViewListener;
    private final ClientItemManager itemManager;
    private boolean shown = false;
    private int backMargin;
    private int slotSize;
    private TabContent tabContent;
    private Button currentTab;
    private final Gravepack gravepack;
    /**
     * Index of the tab to open on the next display(); kept across hide(), and reset to 0 by tabs 4
     * and 5.
     */
    private int currentTabNum;
    private final String login;

    public MMORTSBackGUI(GameContext ctx, UIWindowListener uiWindowListener, EntityViewListener entityViewListener, ClientItemManager itemManager, final Gravepack gravepack, final String login) {
        this.ctx = ctx;
        this.uiWindowListener = uiWindowListener;
        this.entityViewListener = entityViewListener;
        this.itemManager = itemManager;
        this.gravepack = gravepack;
        this.login = login;
    }

    /**
     * refresh() calls hide() before this, so the previous layout is removed before a new one is
     * added.
     */
    private void display() {
        final int margin = UIHelper.getTopMargin();
        final V2d screenSize = ctx.getLayerManager().getScreenSize();
        final boolean vertical = screenSize.getX() < screenSize.getY();
        if (vertical) {
            // slotSize is a fourteenth of the longer side, less the top margin in portrait, e.g. a
            // 720x1280 screen with margin 40 gives (1280-40)/14 = 88.
            slotSize = (screenSize.getY() - margin) / 14;
        } else {
            slotSize = (screenSize.getX()) / 14;
        }

        final Icon black = new Icon(ctx, new TextureInfo(OmegaPack.BLACK), V2d.div(screenSize, 2));
        black.getSpriteModel().setRequestedSize(screenSize);
        // Offset handed to every content panel, e.g. 40 + 88*3.85 = 378.8, truncated to 378.
        this.backMargin = (int) (margin + slotSize * 3.85);
        ctx.getLayerManager().getWindowLayer().addPlayable(black);
        icons.add(black);
        int tabNum = 0;
        final int TABS_COUNT = 6;
        for (int i = 0; i < TABS_COUNT; i++) {
            // Only the first tab starts on frame 0 and the rest on frame 2; the icon's texture
            // position i is what openTab() later reads back as the tab index.
            final Button tabButton = new Button(ctx, new TextureInfo(CommonPack.TAB_BUTTONS, i == 0 ? 0 : 2));
            final Icon icon = new Icon(ctx, new TextureInfo(CommonPack.TAB_ICONS, i));
            tabButton.add(icon);
            tabButton.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 1.4)));
            icon.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 1.4)));
            icon.getSpriteModel().setPosition(new V2d(0, slotSize * 0.15));
            final int posY = (int) (screenSize.getY() - margin - slotSize * 0.8);
            if (vertical) {
                // Each tab is one slot right of the previous; the portrait row starts 2.5 slots
                // left of centre, so on a 720-wide screen with slotSize 88 the first tab sits at
                // 360 - 220 = 140.
                tabButton.setPosition(new V2d((int) (screenSize.getX() / 2 - slotSize * 2.5 + slotSize * tabNum++), posY));
            } else {
                tabButton.setPosition(new V2d((int) (screenSize.getX() / 2 - slotSize * 6.25 + slotSize * tabNum++), posY));
            }
            add(tabButton);
            tabs.add(tabButton);
            tabButton.setOnClickListener(() -> {
                openTab(tabButton);
                return true;
            });
        }
        // Clamps an index past the end to the last tab, e.g. 9 becomes 5.
        if (currentTabNum >= tabs.size()) {
            currentTabNum = tabs.size() - 1;
        }
        currentTab = tabs.get(currentTabNum);
        final Button closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11));
        closeButton.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.6)));
        final int posY = (int) (screenSize.getY() - margin - slotSize * 0.4);
        final V2d buttonPos = new V2d(screenSize.getX() - slotSize * 0.4, posY);
        closeButton.setPosition(buttonPos);
        add(closeButton);
        closeButton.setOnClickListener(() -> {
            close();
            return true;
        });
        openTab(currentTab);
    }

    /**
     * All tabs drop to frame 2, then the chosen one is highlighted with frame 0 for tab 0 or frame
     * 1 otherwise. The old panel is hidden before any new one is built.
     */
    private void openTab(Button tabButton) {
        for (final Button tab : tabs) {
            tab.setTextureInfo(new TextureInfo(CommonPack.TAB_BUTTONS, 2));
        }
        // the tab index is taken from the texture position of the tab's icon
        final int idx = tabButton.getContainedPlayables().get(0).getSpriteModel().getTextureInfo().getPosition();
        currentTabNum = idx;
        tabButton.setTextureInfo(new TextureInfo(CommonPack.TAB_BUTTONS, idx == 0 ? 0 : 1));
        if (tabContent != null) {
            tabContent.hide();
        }
        // Tabs 0 to 3 build a fresh panel on every open. Tabs 4 and 5 return before currentTab
        // changes, leaving the old panel hidden and currentTabNum at 0, so the next display()
        // opens tab 0.
        switch (idx) {
            case 0:
                tabContent = new MMORTSBackpack(ctx, itemManager, uiWindowListener, entityViewListener, gravepack, login);
                break;
            case 1:
                tabContent = new ClanContent(ctx, entityViewListener);
                break;
            case 2:
                tabContent = new SkillsContent(ctx, entityViewListener);
                break;
            case 3:
                tabContent = new MMORTSCraftingContent(ctx, entityViewListener, itemManager);
                break;
            case 4:
                currentTabNum = 0;
                entityViewListener.closeForeground();
                ctx.getGameListener().openSettingsWindow();
                return;
            case 5:
                currentTabNum = 0;
                entityViewListener.closeForeground();
                return;
            default:
                tabContent = null;
                break;
        }
        currentTab = tabButton;
        if (tabContent != null) {
            tabContent.show(slotSize, this.backMargin);
        }
    }

    /**
     * Recording the playable in icons is what lets hide() take it off the layer again.
     */
    private void add(Playable playable) {
        ctx.getLayerManager().getWindowLayer().addPlayable(playable);
        icons.add(playable);
    }

    public boolean isVisible() {
        return shown;
    }

    /**
     * Leaves shown and currentTabNum untouched, so refresh() rebuilds the same tab while the menu
     * stays marked visible.
     */
    private void hide() {
        if (tabContent != null) {
            tabContent.hide();
        }
        for (Playable icon : icons) {
            ctx.getLayerManager().getWindowLayer().remove(icon);
        }
        icons.clear();
        tabs.clear();
    }

    public void refresh() {
        hide();
        display();
    }


    public void close() {
        shown = false;
        hide();
        uiWindowListener.onWindowClosed();
    }

    /**
     * Without a hero nothing happens and shown stays false.
     */
    public void show() {
        if (entityViewListener.getHero() != null) {
            shown = true;
            uiWindowListener.onWindowOpened();
            display();
        }
    }

    /**
     * Read on the next display(), where an index past the last tab is clamped.
     */
    public void setCurrentTabNum(int currentTabNum) {
        this.currentTabNum = currentTabNum;
    }

    /**
     * Passes the gesture to whichever panel openTab() created last.
     */
    public void fling(final V2d direction, final V2d position) {
        tabContent.fling(direction, position);
    }
}
