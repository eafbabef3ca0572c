/*
 * Text styles, each pairing a font name from ClientGS.settings with a packed int text color and a
 * border color; the border color is 0 for every constant.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.ClientGS;

public enum FontType {
    BLACK(ClientGS.settings.DEFAULT_BOLD_FONT, -1, 0),
    WHITE(ClientGS.settings.DEFAULT_BOLD_FONT, -2894893, 0),
    RED(ClientGS.settings.DEFAULT_BOLD_FONT, -65536, 0),
    OMEGA(ClientGS.settings.DEFAULT_FONT, -9397678, 0),
    OMEGA_BOLD(ClientGS.settings.DEFAULT_BOLD_FONT, -9397678, 0),
    OMEGA_YELLOW_BOLD(ClientGS.settings.DEFAULT_BOLD_FONT, -4100832, 0)
;

    public final String font;
    public final int color;
    public final int borderColor;

    FontType(String font, int color, int borderColor) {
        this.font = font;
        this.color = color;
        this.borderColor = borderColor;
    }


}
