/*
 * Builds and runs a full-screen tabbed panel with eight tabs, sized from the screen and the height
 * of the top bar. show() draws it only when a hero exists, and close() tears it down; both notify
 * the window listener. display() lays out the background and tab buttons and gives each button a
 * click handler that restyles all tabs and swaps in the matching TabContent. Every drawn piece
 * goes through add(), so hide() can remove it from the window layer; tabs and tabContent must stay
 * in step with what display() last built.
 */
package com.fenrivo.mmo.client.omega;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.Gravepack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.panels.BackpackContent;
import com.fenrivo.mmo.client.panels.CharacterContent;
import com.fenrivo.mmo.client.panels.ClanContent;
import com.fenrivo.mmo.client.panels.CraftingContent;
import com.fenrivo.mmo.client.panels.FriendsContent;
import com.fenrivo.mmo.client.panels.InfoContent;
import com.fenrivo.mmo.client.panels.PerksContent;
import com.fenrivo.mmo.client.panels.QuestLogContent;
import com.fenrivo.mmo.client.panels.TabContent;
import com.fenrivo.mmo.client.panels.ViewType;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class OmegaBackGUI {

    /**
     * Shared by every tab content created here; refresh() and close() depend on its window layer
     * to remove what display() added.
     */
    private final GameContext ctx;
    private final ClientItemManager itemManager;

    private final UIWindowListener uiWindowListener;
    /**
     * Everything this window put on the window layer, so that hide() can remove exactly those
     * pieces.
     */
    private final ArrayList<Playable> icons = new ArrayList<>();
    private final Playable top;

    /**
     * Tab buttons in creation order; a button's index in this list picks its tab content and
     * texture frames, so it must hold exactly TABS_COUNT entries after display().
     */
    private final ArrayList<Button> tabs = new ArrayList<>();
    private final EntityViewListener entityViewListener;
    private final Gravepack gravepack;
    private final String lang;

    public OmegaBackGUI(GameContext ctx, ClientItemManager itemManager, UIWindowListener uiWindowListener, Playable top, EntityViewListener entityViewListener, Gravepack gravepack, String login, String lang) {
        this.ctx = ctx;
        this.itemManager = itemManager;
        this.uiWindowListener = uiWindowListener;
        this.top = top;
        this.entityViewListener = entityViewListener;
        this.gravepack = gravepack;
        this.login = login;
        this.lang = lang;
    }

    /**
     * Must match the number of cases handled in the click switch and the frames in the tab
     * textures; the click loop reads tabs.get(j) for each index below this count.
     */
    private final int TABS_COUNT = 8;

    private boolean shown = false;

    /**
     * Rebuilds the whole panel from scratch; callers must run hide() first, because stale entries
     * left in icons or tabs would break the index lookups in the click handler.
     */
    private void display() {
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        // Vertical space taken by the top bar plus the UI margin; the gravepack, background and
        // tab row are all placed below it.
        int margin = top.getSpriteModel().getRequestedSize().getY() + UIHelper.getTopMargin();
        gravepack.setPosition(new V2d(0, margin));

        // Slot size is the smaller of two fits. In landscape, for 1280x720 with margin 80:
        // 1280/8.1 gives 158, and (720-80)/4.7 gives 136, so slotSize is 136 and scale is 2.125.
        // In portrait, for 720x1280: 1200/7.1 gives 169, and 720/5.1 gives 141, so slotSize is
        // 141.
        slotSize = 0;
        boolean vertical = screenSize.getX() < screenSize.getY();
        if (vertical) {
            slotSize = (int) ((screenSize.getY() - margin) / 7.1);
            if (screenSize.getX() / 5.1 < slotSize) {
                slotSize = (int) (screenSize.getX() / 5.1);
            }
        } else {
            slotSize = (int) (screenSize.getX() / 8.1);
            if ((screenSize.getY() - margin) / 4.7 < slotSize) {
                slotSize = (int) ((screenSize.getY() - margin) / 4.7);
            }
        }
        // Sprites are sized against a 64-pixel slot, so every hard-coded size below is multiplied
        // by this scale.
        double scale = slotSize / 64d;

        Icon black = new Icon(ctx, new TextureInfo(OmegaPack.BLACK), V2d.div(screenSize, 2));
        black.getSpriteModel().setRequestedSize(screenSize);

        Icon background = new Icon(ctx, new TextureInfo(OmegaPack.BACKGROUND));
        // The background spans the full width and shortens by the margin plus slotSize/3.6; its
        // centre shifts by the same amount so that it lines up with the tab row.
        background.getSpriteModel().setRequestedSize(new V2d(screenSize.getX(), (int) (screenSize.getY() - margin - slotSize / 3.6)));
        background.setPosition(new V2d(screenSize.getX() / 2, (int) ((screenSize.getY() - margin) / 2 - slotSize / 3.6)));
        add(background);

        // Vertical offset handed to each tab content so that it lays out below the top bar and the
        // tab strip.
        int backMargin = (int) (margin + slotSize * 0.45);
        for (int i = 0; i < TABS_COUNT; i++) {
            // Frame 0 marks the first tab as selected on the button sheet; the others start on the
            // idle frame 2. On the icon sheet, index i is the active frame and i+8 the inactive
            // frame.
            final Button tabButton = new Button(ctx, new TextureInfo(OmegaPack.TAB_BUTTONS, (i == 0) ? 0 : 2));
            Icon icon = new Icon(ctx, new TextureInfo(OmegaPack.TAB_ICONS, (i != 0) ? i + 8 : i));
            tabButton.add(icon);
            tabButton.getSpriteModel().setRequestedSize(new V2d(42 * scale, 29d * scale));
            icon.getSpriteModel().setRequestedSize(new V2d(16 * scale, 16d * scale));
            // Tabs step across by 0.65 slot from a 0.3-slot inset; with slotSize 136 the x
            // positions are 40, 128, 217 and so on.
            tabButton.setPosition(new V2d((int) ((slotSize * 0.3 + slotSize * i * 0.65)),
                    (int) (screenSize.getY() - margin - tabButton.getSpriteModel().getRequestedSize().getY() / 2 - slotSize * 0.06)));

            add(tabButton);
            tabs.add(tabButton);
            // On click, every tab is first reset to its idle button frame and inactive icon. Then
            // the clicked one gets frame 0 (first tab) or 1 (others) and its active icon, so
            // exactly one tab looks selected.
            tabButton.setOnClickListener(() -> {
                for (int j = 0; j < OmegaBackGUI.this.TABS_COUNT; j++) {
                    tabs.get(j).setTextureInfo(new TextureInfo(OmegaPack.TAB_BUTTONS, 2));
                    Icon icon1 = (Icon) tabs.get(j).getContainedPlayables().get(0);
                    icon1.setTexture(new TextureInfo(OmegaPack.TAB_ICONS, j + 8));
                }
                int idx = tabs.indexOf(tabButton);
                tabButton.setTextureInfo(new TextureInfo(OmegaPack.TAB_BUTTONS, idx == 0 ? 0 : 1));
                Icon icon1 = (Icon) tabButton.getContainedPlayables().get(0);
                icon1.setTexture(new TextureInfo(OmegaPack.TAB_ICONS, idx));
                // The previous content must hide before it is replaced, or its pieces would stay
                // on screen.
                if (tabContent != null)
                    tabContent.hide();
                switch (idx) {
                    case 0:
                        tabContent = new BackpackContent(ctx, itemManager, entityViewListener, gravepack);
                        break;
                    case 1:
                        tabContent = new CharacterContent(ctx, entityViewListener, itemManager, gravepack, login);
                        break;
                    case 2:
                        tabContent = new PerksContent(ctx, entityViewListener, lang);
                        break;
                    case 3:
                        tabContent = new ClanContent(ctx, entityViewListener);
                        break;
                    case 4:
                        tabContent = new CraftingContent(ctx, entityViewListener, itemManager);
                        break;
                    case 5:
                        tabContent = new FriendsContent(ctx, entityViewListener, ViewType.FRIENDS);
                        break;
                    case 6:
                        tabContent = new QuestLogContent(ctx, entityViewListener, itemManager);
                        break;
                    case 7:
                        tabContent = new InfoContent(ctx, entityViewListener);
                        break;
                    default:
                        tabContent = null;
                        break;
                }

                // Stored so that refresh() reopens the same tab.
                currentTab = idx;
                if (tabContent != null) {
                    tabContent.show(slotSize, backMargin);
                }

                return true;
            });

        }
        // Activates the stored tab through its button; currentTab must be from 0 to TABS_COUNT-1,
        // or tabs.get throws.
        tabs.get(currentTab).trigger();

    }

    private int currentTab = 0;
    private int slotSize;
    private TabContent tabContent;

    private void add(Playable playable) {
        ctx.getLayerManager().getWindowLayer().addPlayable(playable);
        icons.add(playable);
    }

    public boolean isVisible() {
        return shown;
    }

    /**
     * Leaves shown untouched so that refresh() can rebuild without changing visibility; clearing
     * tabs lets the next display() rebuild buttons at indexes 0 to 7.
     */
    private void hide() {
        if (tabContent != null)
            tabContent.hide();
        for (Playable icon : icons) {
            ctx.getLayerManager().getWindowLayer().remove(icon);
        }
        icons.clear();
        tabs.clear();
    }

    public void close() {
        shown = false;
        // The window listener is told only after all pieces are removed.
        hide();
        uiWindowListener.onWindowClosed();
    }

    private final String login;

    public void show() {
        // Without a hero nothing happens: shown stays false and the listener gets no open event.
        if (entityViewListener.getHero() != null) {
            shown = true;
            uiWindowListener.onWindowOpened();
            display();
        }
    }

    /**
     * Rebuilds the panel without notifying the window listener, keeping the current tab.
     */
    public void refresh() {
        hide();
        display();
    }

    /**
     * Takes effect only on the next display(), through show() or refresh(); the visible tab does
     * not change here.
     */
    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }

    /**
     * Needs a tab content, so display() must have run at least once before this is called.
     */
    public void fling(V2d direction, V2d position) {
        tabContent.fling(direction, position);
    }
}
