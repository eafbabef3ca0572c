/*
 * Shows one character factor as an icon from the factors texture pack with its current value
 * beside it, plus an upgrade button that spends level points on that factor. The upgrade button
 * lives in the shared LevelPoints container only while points remain: updateLevelPoints redraws
 * the remaining-points label on it or takes it out at zero, and hide takes it out regardless. A
 * click spends one point directly or, with more than 20 points left, asks for an amount through
 * the game listener's numeric text input.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;

public class FactorIcon extends Button {
    private final com.fenrivo.mmo.client.ui.Number number;
    private final Button upgradeButton;
    private final LevelPoints levelPoints;
    private final int slotSize;

    public FactorIcon(GameContext ctx, int factorIdx, int value, int slotSize, V2d position, LevelPoints levelPoints) {
        super(ctx, new TextureInfo(CommonPack.FACTORS, factorIdx), position);
        this.slotSize = slotSize;
        this.levelPoints = levelPoints;
        // Icon and label scale with the slot: for slotSize 100 the icon is 40x40 and the value is
        // drawn at x 30 with font size 25.
        V2d paramIconSize = new V2d((int) (slotSize * 0.4), (int) (slotSize * 0.4));

        number = new com.fenrivo.mmo.client.ui.Number(ctx, new V2d((int) (slotSize * 0.3), 0), value, FontType.BLACK, slotSize / 4, TextAlign.LEFT);
        add(number);
        getSpriteModel().setRequestedSize(paramIconSize);

        // Placed 1.2 slot widths right of the icon's position at construction, e.g. 120 units for
        // slotSize 100.
        upgradeButton = new Button(ctx, new TextureInfo(CommonPack.UI_ICONS, 0), V2d.add(getSpriteModel().getPosition(), new V2d((int) (slotSize * 1.2), 0)));
        V2d upgradeSize = new V2d((int) (slotSize * 0.4));
        upgradeButton.getSpriteModel().setRequestedSize(upgradeSize);
        upgradeButton.setOnClickListener(() -> {
            // With 21 or more points left a typed amount is requested; otherwise each click adds
            // exactly one to the shown value and spends one point.
            if (levelPoints.getLevelPoints() > 20) {
                addManyLevelPoints(factorIdx);
            } else {
                number.setNumber(number.getNumber() + 1);
                levelPoints.spendLevelPoint(factorIdx, 1);
            }
            return true;
        });
        if (levelPoints.getLevelPoints() > 0) {
            levelPoints.add(upgradeButton);
            updateLevelPoints();
        }
    }


    private void addManyLevelPoints(int factorIdx) {
        String label = " +";
        ctx.getGameListener().showTextInput(TextInputType.NUMBER, text -> {
            try {
                int count = Integer.parseInt(text);
                // Requests above the points left are capped to what remains; input that is not a
                // number, or a count below one, is ignored.
                if (count > levelPoints.getLevelPoints())
                    count = levelPoints.getLevelPoints(); //adding maximum count of levelpoints
                if (count <= 0)
                    return;
                levelPoints.spendLevelPoint(factorIdx, count);
                number.setNumber(number.getNumber() + count);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }, label, "");
    }

    /**
     * Rebuilds the label by dropping every child of the button and adding a fresh count with font
     * size slotSize / 3, e.g. 30 for slotSize 90.
     */
    public void updateLevelPoints() {
        int points = levelPoints.getLevelPoints();
        upgradeButton.removeAllPlayables();
        if (points > 0) {
            upgradeButton.add(new com.fenrivo.mmo.client.ui.Number(ctx, new V2d(), points, FontType.BLACK, slotSize / 3, TextAlign.CENTER));
        } else {
            levelPoints.remove(upgradeButton);
        }
    }

    public void hide() {
        levelPoints.remove(upgradeButton);
    }
}
