/*
 * Button with a count that starts at 1 and is shown as a number badge only while it is above 1.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;

public class CountButton extends Button {
    private int count = 1;
    private Number number;

    public CountButton(GameContext gameContext, TextureInfo textureInfo) {
        super(gameContext, textureInfo);
    }

    public CountButton(GameContext gameContext, TextureInfo textureInfo, V2d position) {
        super(gameContext, textureInfo, position);
    }

    public void incCount() {
        // Pre-increments so that setCount gets the new value. For example, 1 becomes 2 and the
        // badge appears.
        setCount(++count);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        // The badge is created once and then reused. Dropping to 1 or below removes it and clears
        // the reference.
        if (count > 1) {
            if (number == null) {
                number = new Number(ctx, new V2d(0, -UIHelper.getIconSize().getX() / 4), count, GS.isOmega() ? FontType.OMEGA_BOLD : FontType.BLACK, UIHelper.getIconSize().getX() / (GS.isOmega() ? 3 : 4), TextAlign.CENTER);
                playables.add(number);
            } else {
                number.setNumber(count);
            }
        } else if(number != null){
            playables.remove(number);
            number = null;
        }
    }
}
