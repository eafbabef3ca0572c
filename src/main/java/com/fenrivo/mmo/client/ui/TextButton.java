package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.ConstantV2d;

/**
 * A button with a centred text label as a child.
 */
public class TextButton extends Button implements TextWidget {

    protected final TextLabel ti;

    public TextButton(GameContext gameContext, TextureInfo textureInfo, TextInfo textInfo) {
        // Placed relative to its parent like its label, so inside a popup it is drawn and tapped
        // where the label shows.
        super(gameContext, textureInfo, ConstantV2d.V0, true);
        // The caller's TextInfo is modified in place, and its alignment settings are overridden.
        textInfo.setVCentered(true);
        textInfo.setAlign(TextAlign.CENTER);
        ti = new TextLabel(ctx, textInfo, ConstantV2d.V0);
        // Like Number, the label is flagged as relatively positioned.
        ti.getSpriteModel().setContainsRelativePositioning(true);
        add(ti);
    }

    public void setTextSize(int size) {
        ti.setTextSize(size);
    }

    @Override
    public void setText(String text) {
        ti.setText(text);
    }

}
