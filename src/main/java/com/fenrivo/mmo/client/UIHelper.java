/*
 * Holds process-wide UI sizing: an icon size and four screen-edge margins. The icon size comes
 * from the icon_size setting, or is derived from the screen when that setting is empty, and the
 * margins come from the cutouts list. init should run before the getters, which otherwise return
 * the ConstantV2d.V64 default and zero margins.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class UIHelper {
    private static V2d iconSize = ConstantV2d.V64;
    private static int marginTop;
    private static int marginBottom;
    private static int marginLeft;
    private static int marginRight;

    public static void init(FilesManager filesManager, V2d screenSize, ArrayList<Integer> cutouts) {
        String iconSizeStr = filesManager.readSetting("icon_size", "");
        if (iconSizeStr.equals("")) {
            iconSize = calculateIconSize(screenSize);
        } else {
            iconSize = V2d.fromString(iconSizeStr);
        }
        // Cutouts are read as top, bottom, left, right; a null or shorter list leaves the margins
        // unchanged.
        if (cutouts != null && cutouts.size() >= 4) {
            marginTop = cutouts.get(0);
            marginBottom = cutouts.get(1);
            marginLeft = cutouts.get(2);
            marginRight = cutouts.get(3);
        }
    }

    public static void updateIconSize(V2d newIconSize) {
        iconSize = newIconSize;
    }

    /**
     * Uses one seventh of the smaller screen side; e.g. 1280x720 gives 182 and 102, so 102 is
     * used.
     */
    public static V2d calculateIconSize(V2d screenSize) {
        L.d("screenSize" + screenSize);
        int iconX = screenSize.getX() / 7;
        int iconY = screenSize.getY() / 7;
        if (iconX < iconY) {
            return new V2d(iconX);
        } 
        else {
            return new V2d(iconY);
        }
    }

    public static V2d getIconSize() {
        return iconSize;
    }

    public static V2d getScaledIconSize(double scale) {
        // Each axis is truncated toward zero, so 102 scaled by 0.75 gives 76, not 76.5.
        return new V2d((int) (iconSize.getX() * scale), (int) (iconSize.getY() * scale));
    }

    public static int getTopMargin() {
        return marginTop;
    }

    public static int getBottomMargin() {
        return marginBottom;
    }

    public static int getLeftMargin() {
        return marginLeft;
    }

    public static int getRightMargin() {
        return marginRight;
    }
}
