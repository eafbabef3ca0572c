package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.mmorts.MMORTSPack;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

/**
 * A standing two-layer bar, background plus fill, that fills from the bottom. Theme picks the
 * frame of each texture.
 */
public class VerticalProgressBar extends Playable {

    private final Icon bar, background;

    private V2d size = ConstantV2d.V0;
    private V2d pos = ConstantV2d.V0;
    private int progress = 100;
    private final int maxProgress;

    public VerticalProgressBar(GameContext ctx, int maxProgress, int theme) {
        super(ctx);
        this.maxProgress = maxProgress;
        // No texture of its own: the bar is placed relative to the widget it is added to.
        spriteModel = new SpriteModel(ConstantV2d.V0);
        bar = new Icon(ctx, new TextureInfo(MMORTSPack.VERTICAL_BAR, theme), ConstantV2d.V0, true);
        background = new Icon(ctx, new TextureInfo(MMORTSPack.VERTICAL_BACK, theme), ConstantV2d.V0, true);
        playables.add(background);
        playables.add(bar);
    }

    public void resize(V2d size, V2d pos) {
        this.size = size;
        this.pos = pos;
        this.background.getSpriteModel().setRequestedSize(size);
        this.background.setPosition(pos);
        // The stored progress is reapplied so the fill matches the new size.
        setProgress(progress);
    }

    public void setProgress(int progress) {
        if (progress == 0) progress = 1;
        this.progress = progress;
        // Example: height 200, maxProgress 100, progress 30 give len 60, centred at pos.y-70 so
        // it starts at the bottom edge.
        int len = progress * size.getY() / maxProgress;
        this.bar.getSpriteModel().setRequestedSize(new V2d(size.getX(), len));
        this.bar.getSpriteModel().setPosition(new V2d(pos.getX(), pos.getY() - size.getY() / 2 + len / 2));
    }
}
