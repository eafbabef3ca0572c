/*
 * Shows the player's pet skins as a paged grid of framed buttons, each drawn with the skin's
 * texture. A click on a skin sends PacketGetInfoV2 with the skin id negated. Each call to show
 * rebuilds the view. It reports the opening once, adds a background frame and works out the last
 * page index from the list size. It then places the previous and next buttons and adds the buttons
 * for the current page. Layout constants depend on screen orientation and on GS.isAlphaOrOmega,
 * and close hides the window before reporting the closing to the listener.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.RpgPack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.panels.PageTabContent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class PetSkinChooseWindow extends PageTabContent implements Window {

    /**
     * Guards onWindowOpened, so repeated show calls report the opening only once.
     */
    private boolean visible = false;
    private final UIWindowListener uiWindowListener;
    private final ArrayList<Integer> availableSkinIds;
    private final EntityViewListener entityViewListener;
    private final GameContext ctx;

    public PetSkinChooseWindow(GameContext ctx, UIWindowListener uiWindowListener,
                               ArrayList<Integer> availableSkinIds,
                               EntityViewListener entityViewListener) {

        super(ctx,
                new Button(ctx, GS.isAlphaOrOmega() ? new TextureInfo(RpgPack.ARROWS, 1)
                        : new TextureInfo(RpgPack.UI_CONTROLLS, 4)),
                new Button(ctx, GS.isAlphaOrOmega() ? new TextureInfo(RpgPack.ARROWS, 3)
                        : new TextureInfo(RpgPack.UI_CONTROLLS, 5)));
        this.ctx = ctx;
        this.uiWindowListener = uiWindowListener;
        this.availableSkinIds = availableSkinIds;
        this.entityViewListener = entityViewListener;
    }

    public void close() {
        hide();
        uiWindowListener.onWindowClosed();
    }

    @Override
    public void show(int size, int gap) {
        if (!visible) {
            visible = true;
            uiWindowListener.onWindowOpened();
        }
        // super.show below receives the icon width as slot size and a zero margin.
        this.slotSize = UIHelper.getIconSize().getX();
        this.margin = 0;
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        V2d center = V2d.div(screenSize, 2);
        boolean vertical = screenSize.getX() < screenSize.getY();
        frame = new Icon(ctx, GS.isAlphaOrOmega() ? new TextureInfo(RpgPack.UI_CONTROLLS, 11) : new TextureInfo(RpgPack.BACKPACK), center, V2d.add(screenSize, 4), false);
        add(frame);
        // Grid step and page button spacing; alpha or omega doubles it.
        int sizeI = UIHelper.getIconSize().getX();
        if (GS.isAlphaOrOmega()) {
            sizeI *= 2;
        }
        super.show(slotSize, margin);
        // Matches the non-alpha grids: 6 columns by 7 rows in portrait, 8 by 4 in landscape.
        final int elementsOnPage = vertical ? 42 : 32;
        // For example, 70 skins at 32 per page give ceil(2.19) - 1 = 2, so pages 0 to 2. An
        // empty list gives -1.
        lastPageIndex = (int) (Math.ceil((float) availableSkinIds.size() / elementsOnPage) - 1);
        // Runs after lastPageIndex is set, so the button state follows the new page count.
        updatePageButtons();
        // A square screen is not vertical, so it gets the landscape grid but takes the else branch
        // here.
        if (screenSize.getX() > screenSize.getY()) {
            nextButton.setPosition(new V2d(screenSize.getX() - 2.5 * sizeI, screenSize.getY() - sizeI / 2));
            prevButton.setPosition(new V2d(2.5 * sizeI, screenSize.getY() - sizeI / 2));
        } else {
            nextButton.setPosition(new V2d(screenSize.getX() - sizeI, screenSize.getY() - sizeI / 2));
            prevButton.setPosition(new V2d(sizeI, screenSize.getY() - sizeI / 2));
        }
        prevButton.setSize(new V2d(sizeI / 2));
        nextButton.setSize(new V2d(sizeI / 2));
        int row = 0;
        int col = 0;
        int j = 0;
        // j counts buttons placed, and the break stops after elementsOnPage of them. With 32 per
        // page, page 1 covers list indexes 32 to 63.
        for (int i = page * elementsOnPage; i < availableSkinIds.size(); i++) {
            int skinId = availableSkinIds.get(i);
            j++;
            if (j > elementsOnPage) {
                break;
            }
            V2d pos;
            if (GS.isAlphaOrOmega()) {
                // Columns wrap at 3 or 5, and each new row sits one step lower in y.
                if (col == (vertical ? 3 : 5)) {
                    row++;
                    col = 0;
                }
                // The offset centers the columns. With 3 columns, column 1 sits at center minus
                // 1.04 plus 1.04, exactly the center.
                pos = new V2d(center.getX() - sizeI * (vertical ? 1.04 : 2.07) + sizeI * 1.04 * col,
                        (int) (screenSize.getY() - sizeI * 0.8 - sizeI * 1.04 * row));
            } else {
                if (col == (vertical ? 6 : 8)) {
                    row++;
                    col = 0;
                }
                // The same centering applies here: with 8 columns, the offset of 3.5 puts the
                // middle between columns 3 and 4.
                pos = new V2d(center.getX() - sizeI * (vertical ? 2.5 : 3.5) + sizeI * col, (int) (screenSize.getY() - sizeI * 1.5 - sizeI * row));
            }
            final Button skinButton = new Button(ctx, GS.isAlphaOrOmega() ? new TextureInfo(RpgPack.FRAMES)
                    : new TextureInfo(RpgPack.ITEM_FRAME), pos);
            TextureInfo textureInfo = ctx.getEntityViewMaker().getTexture(skinId);
            Icon skin = new Icon(ctx, textureInfo, ConstantV2d.V0, false);
            // Drawn on its frame button, not at the screen's corner.
            skin.getSpriteModel().setContainsRelativePositioning(true);
            // The frame button is 2 or 1 icon sizes, and the skin drawn on it is 3 or 1.
            skinButton.setSize(UIHelper.getScaledIconSize(GS.isAlphaOrOmega() ? 2.0 : 1.0));
            skin.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(GS.isAlphaOrOmega() ? 3.0 : 1.0));
            skinButton.add(skin);
            add(skinButton);
            skinButton.setOnClickListener(new OnClickListener() {
                @Override
                public boolean onClick() {
                    // The id is sent negated, and each listener captures its own skinId.
                    entityViewListener.sendPacket(new MMONetwork.PacketGetInfoV2(-skinId));
                    return true;
                }
            });
            col++;
        }
    }
}
