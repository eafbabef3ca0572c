/*
 * Base for panel tabs that put widgets on the layer manager's window layer and track them in icons
 * so they can all be removed together. show records the slot size and margin and marks the tab
 * visible. hide removes every tracked widget and marks the tab hidden. refresh runs hide and then
 * show with the stored sizes. Subclasses call addFrame before addCaption, because the caption is
 * placed from the frame's position.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public abstract class TabContent {
    final GameContext ctx;
    /**
     * Holds every widget placed through add, including the frame and caption, so hide can take
     * them all off the window layer.
     */
    final ArrayList<Playable> icons = new ArrayList<>();
    protected int slotSize;
    protected int margin;
    protected Icon frame;
    TextLabel caption;
    private boolean visible;

    TabContent(GameContext ctx) {
        this.ctx = ctx;
    }

    public void show(int slotSize, int margin) {
        this.slotSize = slotSize;
        this.margin = margin;
        visible = true;
    }


    /**
     * Adding the same widget twice has no effect, so it is never drawn or tracked twice.
     */
    public void add(Playable playable) {
        if (!icons.contains(playable)) {
            ctx.getLayerManager().getWindowLayer().addPlayable(playable);
            icons.add(playable);
        }
    }

    public void remove(Playable playable) {
        // Only widgets this tab added are taken off the layer.
        if (icons.remove(playable)) {
            ctx.getLayerManager().getWindowLayer().remove(playable);
        }
    }

    public void hide() {
        for (Playable icon : icons) {
            ctx.getLayerManager().getWindowLayer().remove(icon);
        }
        icons.clear();
        visible = false;
    }

    boolean isVertical() {
        // A square screen counts as landscape.
        return getScreenSize().getX() < getScreenSize().getY();
    }

    V2d getScreenSize() {
        return ctx.getLayerManager().getScreenSize();
    }

    public void refresh() {
        // show must rebuild every widget, because hide has removed them all and cleared the list.
        hide();
        show(slotSize, margin);
    }

    void addFrame() {
        V2d screenSize = getScreenSize();
        // In MMORTS mode, portrait uses the MMORTS background scaled by slotSize/34, and landscape
        // uses the wide frame stretched to 13.4 by 5 slots. Other modes scale the portrait or
        // landscape frame by slotSize/64.
        if (GS.isMMORTS()) {
            frame = new Icon(ctx, new TextureInfo(isVertical() ? MMORTSPack.BACK : OmegaPack.BIG_FRAME_H));
            if (isVertical()) {
                frame.getSpriteModel().scale((double) slotSize / 34);
                frame.setPosition(new V2d(screenSize.getX() / 2, screenSize.getY() - margin - (double) slotSize / 10 - slotSize * 3.25));
            } else {
                frame.setPosition(new V2d(screenSize.getX() / 2, screenSize.getY() - margin + slotSize * 0.08));
                frame.getSpriteModel().setRequestedSize(new V2d(slotSize * 13.4, slotSize * 5));
            }
        } else {
            frame = new Icon(ctx, new TextureInfo(isVertical() ? OmegaPack.BIG_FRAME_V : OmegaPack.BIG_FRAME_H));
            frame.getSpriteModel().scale((double) slotSize / 64);
            // The frame is centred horizontally. Its y is the screen height minus the margin, a
            // tenth of a slot, and 3.25 slots in portrait or 1.95 in landscape.
            frame.setPosition(new V2d(screenSize.getX() / 2, screenSize.getY() - margin - (double) slotSize / 10 - slotSize * (isVertical() ? 3.25 : 1.95)));
        }
        add(frame);
    }

    void addCaption(String label) {
        V2d framePos = frame.getSpriteModel().getPosition().toV2d();
        TextInfo ti = new TextInfo(label, (int) (slotSize * 0.3),
                ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT);
        ti.setAlign(TextAlign.CENTER);
        int buttonY;
        if (GS.isMMORTS()) {
            V2d screenSize = getScreenSize();
            buttonY = (int) (screenSize.getY() - margin + slotSize * (2.3));
        } else {
            // Outside MMORTS the caption goes 2.3 slots (portrait) or 1 slot (landscape) past the
            // frame centre, plus 0.7 slots. A frame at y 500 with slotSize 100 in landscape puts
            // the caption at 670.
            buttonY = (int) ((isVertical() ? framePos.getY() + 2.3 * slotSize : framePos.getY() + slotSize) + slotSize * 0.7);
        }
        caption = new TextLabel(ctx, ti, new V2d(getScreenSize().getX() / 2, buttonY));
        add(caption);
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Does nothing by default; tabs that react to swipes override it.
     */
    public void fling(V2d direction, V2d position) {
    }
}
