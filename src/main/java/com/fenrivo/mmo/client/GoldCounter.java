/*
 * Shows a gold amount as an icon with an abbreviated label, while a click shows the exact amount,
 * grouped by thousands, as a notification. The full value is kept in gold so setNumber updates
 * both the label and what defaultClick reports; setOnClickListener is overridden so the label
 * child ti reacts to clicks as the icon does.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.V2d;

import java.text.DecimalFormat;

public class GoldCounter   extends TextButton {
    private long gold;
    private final DecimalFormat formatter = new DecimalFormat("#,###");

    public GoldCounter(GameContext ctx, long gold, int iconSize, boolean vertical, FontType fontType) {
        // Font size follows the icon: iconSize itself in Omega mode, else a third of it when
        // vertical and half when horizontal, e.g. 30 or 45 for a 90 icon.
        super(ctx, GS.isOmega()?new TextureInfo(CommonPack.UI_ICONS,7):new TextureInfo(CommonPack.ITEMS1, 2), new TextInfo(getNumber(gold), (int) ((GS.isOmega()?iconSize* 1.0:vertical ? iconSize / 3 : iconSize / 2)), fontType.color, fontType.font, TextAlign.LEFT));
        this.gold = gold;
        ti.getSpriteModel().getTextInfo().setAlign(vertical ? TextAlign.CENTER : TextAlign.LEFT);
        V2d pos = vertical ? new V2d(0, -iconSize / 2) : new V2d(iconSize * (GS.isOmega()?0.6:0.5), 0);
        ti.getSpriteModel().setPosition(pos);
        getSpriteModel().setRequestedSize(new V2d(iconSize));
        this.setOnClickListener(this::defaultClick);
    }

    public boolean defaultClick() {
        ctx.getNotificationsManager().showNotification(formatter.format(gold), 0);
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        ti.onClickListener(onClickListener);
    }

    public void setNumber(long gold) {
        this.gold = gold;
        ti.setText(getNumber(gold));
    }

    /**
     * Values above 10000 are divided by 1000 with k, then again with m, truncating: 15999 gives
     * 15k, 25000000 gives 25m, 10000 stays 10,000.
     */
    private static String getNumber(long number) {
        Character specialCharacter = null;
        if (number > 10000) {
            number /= 1000;
            specialCharacter = 'k';
        }
        if (number > 10000) {
            number /= 1000;
            specialCharacter = 'm';
        }
        if (specialCharacter != null) {
            return String.valueOf(number) + specialCharacter;
        } else {
            return String.format("%,d", number);
        }

    }

}
