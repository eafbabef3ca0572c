/*
 * A horizontal bar five times as long as its height, with a centred text label. At a size of 28 or
 * more it uses a bracket texture and gets a fill icon and two end brackets. Below that it uses the
 * NULL texture and has no fill, so only the label changes. setProgress sets the fill from a
 * percentage, growing it from the left end, and sets the label. A single click inside the bar goes
 * to the optional listener before the children see it.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.RpgPack;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

public class ProgressBar extends Icon {

    /**
     * Sizes below this drop the fill and bracket icons and use a larger text ratio.
     */
    private static final int MINIMUM_SIZE = 28;

    private final TextLabel textLabel;
    private final int length;
    private final int size;
    private final String texture;

    private Icon progressIcon;
    private OnClickListener onClickListener;

    public ProgressBar(GameContext ctx, int size, V2d pos, String texture) {
        super(ctx, size < MINIMUM_SIZE ? new TextureInfo(RpgPack.NULL, 0) : new TextureInfo(RpgPack.BRACKET, 2), pos, false);
        this.size = size;
        this.texture = texture;
        // Example: size 40 gives a bar 200 long.
        length = size * 5;
        getSpriteModel().setRequestedSize(new V2d(length, size));
        if(size >= MINIMUM_SIZE) {
            progressIcon = new Icon(ctx, new TextureInfo(RpgPack.NULL, 0), ConstantV2d.V0, false);
            add(progressIcon);
            // The end brackets are centred on the two ends, at minus and plus half the length.
            Icon bracketLeft = new Icon(ctx, new TextureInfo(RpgPack.BRACKET, 0), new V2d(-length / 2, 0), false);
            Icon bracketRight = new Icon(ctx, new TextureInfo(RpgPack.BRACKET, 1), new V2d(length / 2, 0), false);


            // Each bracket is one and a half heights wide, so 60 for size 40.
            bracketLeft.getSpriteModel().setRequestedSize(new V2d((int)(size * 1.5), size));
            bracketRight.getSpriteModel().setRequestedSize(new V2d((int)(size * 1.5), size));
            add(bracketLeft);
            add(bracketRight);
        }
        // Text height is 0.7 of the size for small bars and 0.5 otherwise. Size 20 gives 14, and
        // size 40 gives 20.
        TextInfo ti = new TextInfo("", (int) ((size < MINIMUM_SIZE ? 0.7 : 0.5) * size), -1, ClientHelper.getDefaultFont());
        ti.setAlign(TextAlign.CENTER);
        ti.setVCentered(true);
        textLabel = new TextLabel(ctx, ti, pos);

        add(textLabel);
    }

    public void setProgress(int progress, String label) {
        // progress is read as a percentage of length, and 0 is raised to 1.
        if(progress == 0) progress = 1;
        int progressLength = (int) (progress/100.0 * length);
        if(size >= MINIMUM_SIZE) {
            progressIcon.setTexture(new TextureInfo(TexturePack.getTexture(texture)));
            // The fill's centre sits half its length past the left end, so its left edge stays
            // fixed. Example: length 200 and progress 50 give a fill 100 long centred at -50,
            // spanning -100 to 0.
            progressIcon.setPosition(new V2d(-length / 2 + progressLength / 2, 0));
            // The fill is half the bar's height.
            progressIcon.getSpriteModel().setRequestedSize(new V2d(progressLength, size / 2));
        }
        textLabel.setText(label);
    }


    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public boolean onEvent(Event event) {
        // A click inside the bar goes to its listener before the children see it.
        if (event.getEventType() == Event.SINGLE_CLICK && onClickListener != null && spriteModel.contains(((UIEvent) event).getPosition())) {
            // The listener's result is returned and super.onEvent is not called.
            return onClickListener.onClick();
        }
        return super.onEvent(event);
    }

    @Override
    public boolean drawParentFirst() {
        return true;
    }
}
