/*
 * Draws a count pair such as 3 / 5: a centred slash label, with the first number as a child 0.7
 * text sizes to its left and the second 0.7 to its right. The crafting panel uses it for held
 * against needed ingredient counts.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.common.util.V2d;

class PageLabel extends TextLabel {
    public PageLabel(GameContext ctx, int size, int page, int max, V2d pos) {
        super(ctx,
                new TextInfo("/", size, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT,
                        TextAlign.CENTER, 0, true),
                pos
        );
        // Relative positioning on the slash and both numbers keeps the numbers placed around the
        // slash wherever the label is moved.
        getSpriteModel().setContainsRelativePositioning(true);

        TextLabel currentPage = new TextLabel(ctx,
                new TextInfo(String.valueOf(page), size, ClientGS.settings.DEFAULT_FONT_COLOR,
                        ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER,0, true),
                new V2d(-size * 0.7, 0));

        TextLabel lastPage = new TextLabel(ctx,
                new TextInfo(String.valueOf(max), size, ClientGS.settings.DEFAULT_FONT_COLOR,
                        ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER, 0, true),
                new V2d(size * 0.7, 0));

        currentPage.getSpriteModel().setContainsRelativePositioning(true);
        lastPage.getSpriteModel().setContainsRelativePositioning(true);
        add(currentPage);
        add(lastPage);
    }
}
