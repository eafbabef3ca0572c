/*
 * A two-icon bar: a background, with a fill drawn above it from the left edge. Both textures use
 * the theme index. Size and position start at zero, so nothing shows until resize, which reapplies
 * the stored progress.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.RpgPack;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

public class SimplestProgressBar extends Playable {

    private Icon         bar, background;

    private V2d size = ConstantV2d.V0;
    private V2d pos = ConstantV2d.V0;
    /**
     * Starts at 100, so the first resize draws 100 out of maxProgress.
     */
    private int progress = 100;
    private int maxProgress = 100;

    public SimplestProgressBar(GameContext ctx, int maxProgress, int theme) {
        super(ctx);
        init(maxProgress, theme);
    }

    private void init(int maxProgress, int theme) {
        this.maxProgress = maxProgress;
        bar = new Icon(ctx, new TextureInfo(RpgPack.SIMPLEST_BAR, theme), ConstantV2d.V0, false);
        background = new Icon(ctx, new TextureInfo(RpgPack.SIMPLEST_BACK, theme), ConstantV2d.V0, false);
        playables.add(background);
        playables.add(bar);
    }

    public void resize(V2d size, V2d pos) {
        this.size = size;
        this.pos = pos;
        this.background.getSpriteModel().setRequestedSize(size);
        this.background.setPosition(pos);
        setProgress(progress);
    }

    public void setProgress(int progress) {
        // Zero becomes 1, and maxProgress must not be zero. Example: width 100, max 100 and
        // progress 30 give a fill 30 long centred at pos.x - 35.
        if (progress == 0) progress = 1;
        this.progress = progress;
        int len = progress * size.getX() / maxProgress;
        this.bar.getSpriteModel().setRequestedSize(new V2d(len, size.getY()));
        this.bar.getSpriteModel().setPosition(new V2d(pos.getX() -size.getX()/2 + len/2, pos.getY()));
    }
}
