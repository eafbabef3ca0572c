/*
 * A bar drawn from three icons, added in the order background, right end cap, then fill. theme
 * selects the texture indices: theme 1 uses bracket 3 for the background, bracket 2 for the cap
 * and bar texture 1. Size and position start at zero, so the bar shows nothing until resize is
 * called. resize then reapplies the stored progress.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.RpgPack;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

public class SimpleProgressBar extends Playable {

    private Icon         bar, background, bracketRight;

    private V2d size = ConstantV2d.V0;
    private V2d pos = ConstantV2d.V0;
    /**
     * Starts at 100, so a resize before any setProgress call draws 100 out of maxProgress.
     */
    private int progress = 100;
    private int maxProgress = 100;

    public SimpleProgressBar(GameContext ctx) {
        super(ctx);
        init(100,0);
    }

    public SimpleProgressBar(GameContext ctx, int maxProgress, int theme) {
        super(ctx);
        init(maxProgress, theme);
    }

    private void init(int maxProgress, int theme) {
        this.maxProgress = maxProgress;
        bar = new Icon(ctx, new TextureInfo(RpgPack.BAR, theme), ConstantV2d.V0, false);
        background = new Icon(ctx, new TextureInfo(RpgPack.BRACKET, 1 + 2 * theme), ConstantV2d.V0, false);
        bracketRight =  new Icon(ctx, new TextureInfo(RpgPack.BRACKET, 2 * theme), ConstantV2d.V0, false);
        playables.add(background);
        playables.add(bracketRight);
        playables.add(bar);
    }

    public void resize(V2d size, V2d pos) {
        this.size = size;
        this.pos = pos;
        this.background.getSpriteModel().setRequestedSize(size);
        this.background.setPosition(pos);
        // The cap is sized from the bar's height alone and centred on the right edge.
        this.bracketRight.getSpriteModel().setRequestedSize(new V2d(size.getY()));
        this.bracketRight.setPosition(new V2d(pos.getX()+size.getX()/2, pos.getY()));
        setProgress(progress);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Zero is raised to 1. maxProgress must not be zero, because the integer division below
        // would throw.
        if (progress == 0) progress = 1;
        this.progress = progress;
        // Multiplying before dividing keeps precision. Example: width 200, max 50 and progress 20
        // give 80, centred at pos.x - 60, spanning pos.x - 100 to pos.x - 20.
        int len = progress * size.getX() / maxProgress;
        this.bar.getSpriteModel().setRequestedSize(new V2d(len, size.getY()));
        this.bar.getSpriteModel().setPosition(new V2d(pos.getX() -size.getX()/2 + len/2, pos.getY()));
    }
}
