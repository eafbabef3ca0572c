/*
 * Builds a popup describing one building from a PacketBuildingInfoV3 and adds every widget to the
 * popup layer: a shadow, a frame, an HP bar, a description label, the gold price, damage, and
 * plank and stone upgrade costs when there are any. All the work happens in the constructor, and
 * the object keeps no state. The widgets live only in the popup layer, and the close and OK
 * buttons both clear it. An OK button is added when the building's life is 0 or it can be
 * upgraded. Clicking it either starts position selection through the EntityViewListener or sends
 * an upgrade packet over TCP.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GoldCounter;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.RpgPack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.ProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.SpecialItems;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.items.ItemManager;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

public class BuildingInfoWindow {
    public BuildingInfoWindow(final GameContext ctx, ItemManager itemManager, final MMONetwork.PacketBuildingInfoV3 buildingInfo, final EntityViewListener entityViewListener) {
        V2d screenSize = ctx.getLayerManager().getScreenSize();

        int iconSize = UIHelper.getIconSize().getX();
        // Half-height icon size for the damage icon; an icon size of 64 gives 64x32.
        V2d paramIconSize = new V2d(UIHelper.getIconSize().getX(), (int) (UIHelper.getIconSize().getX() * 0.5));

        // Anchor point for the whole layout: the screen centre, offset by half an icon on y. Every
        // widget below is placed relative to it.
        V2d position = new V2d(screenSize.getX() / 2, screenSize.getY() / 2 + UIHelper.getIconSize().getX() / 2);

        // Centred on the screen and sized from the screen size plus 4, so it spans the whole view
        // behind the popup.
        Icon shadow = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 7), V2d.div(screenSize, 2), V2d.add(screenSize, 4), false);
        Icon itemFrame = new Icon(ctx, new TextureInfo((Pack) (GS.isAlphaOrOmega() ? OmegaPack.FRAME : RpgPack.FRAME), 0), position, false);
        // The frame is 6 by 4.5 icons; an icon size of 64 gives 384x288.
        V2d frameSize = new V2d(iconSize * 6, (int) (iconSize * 4.5));
        itemFrame.getSpriteModel().setRequestedSize(frameSize);

        ProgressBar hpBar = new ProgressBar(ctx, (int) (iconSize * 0.6), new V2d(position.getX(), (int) (position.getY() + iconSize * 1.7)), "bar");
        int life = buildingInfo.life;
        // A life of 0 is the same case in which OK later asks for a building position. The bar
        // shows full, with only the max life as its text.
        if (life == 0) {
            hpBar.setProgress(100, "hp " + ClientHelper.roundValue(buildingInfo.maxLife));
        } else {
            // Percentage is computed in double and then truncated; life 250 of maxLife 1000 gives
            // 25, with the text "hp 250/1000" after rounding.
            hpBar.setProgress((int) (life * 100.0 / buildingInfo.maxLife), "hp " + ClientHelper.roundValue(life) + "/" + ClientHelper.roundValue(buildingInfo.maxLife));
        }
        // Created at the origin because its real position is set further down, once all widgets
        // exist.
        Icon damageIcon = new Icon(ctx, new TextureInfo(RpgPack.FACTORS, 1), ConstantV2d.V0, false);

        TextLabel label = new TextLabel(ctx, new TextInfo(buildingInfo.description, (int) (iconSize / 2.8), -1, null, TextAlign.CENTER), ConstantV2d.V0);

        // These numbers are children of the damage, plank and stone icons, so the offset of
        // iconSize/1.5 to the right is relative to their host.
        com.fenrivo.mmo.client.ui.Number damageNumber = new com.fenrivo.mmo.client.ui.Number(ctx, new V2d((int) (iconSize / 1.5), 0), buildingInfo.damage, FontType.BLACK, iconSize / 2, TextAlign.LEFT);
        com.fenrivo.mmo.client.ui.Number planksNumber = new com.fenrivo.mmo.client.ui.Number(ctx, new V2d((int) (iconSize / 1.5), 0), buildingInfo.upgradePlanks, FontType.BLACK, iconSize / 2, TextAlign.LEFT);
        com.fenrivo.mmo.client.ui.Number stonesNumber = new com.fenrivo.mmo.client.ui.Number(ctx, new V2d((int) (iconSize / 1.5), 0), buildingInfo.upgradeStones, FontType.BLACK, iconSize / 2, TextAlign.LEFT);

        damageIcon.add(damageNumber);
        GoldCounter goldCounter = new GoldCounter(ctx, buildingInfo.price, iconSize, false, FontType.BLACK);

        V2d rightTop = new V2d((int) (position.getX() + 2.4 * iconSize), (int) (position.getY() + 1.7 * iconSize));
        Button closeButton = new Button(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 11), rightTop);
        closeButton.setSize(new V2d((int) (iconSize * 0.7)));

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public boolean onClick() {
                // Clearing the popup layer removes every widget this constructor added, along with
                // anything else on that layer.
                ctx.getLayerManager().getPopupLayer().clear();
                return true;
            }
        });

        // The plank and stone views are always built, but they are added to the layer only when an
        // upgrade cost is positive.
        Item item1 = itemManager.createItemById(SpecialItems.PLANK.id);
        ItemView plank = new ItemView(ctx, item1, false);
        plank.getSpriteModel().setRequestedSize(UIHelper.getIconSize());

        Item item2 = itemManager.createItemById(SpecialItems.STONE.id);
        ItemView stone = new ItemView(ctx, item2, false);
        stone.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
        plank.getContainedPlayables().add(planksNumber);
        stone.getContainedPlayables().add(stonesNumber);

        damageIcon.getSpriteModel().setRequestedSize(paramIconSize);

        // Left column at x minus two icons holds the gold and damage. Right column at x plus one
        // icon holds the stone and plank, at the same two heights.
        goldCounter.setPosition(new V2d(position.getX() - iconSize * 2, position.getY() + iconSize / 3));
        plank.setPosition(new V2d(position.getX() + iconSize, position.getY() + iconSize));
        stone.setPosition(new V2d(position.getX() + iconSize, position.getY() + iconSize / 3));
        damageIcon.setPosition(new V2d(position.getX() - iconSize * 2, position.getY() + iconSize));
        label.getSpriteModel().setPosition(new V2d(position.getX(), (int) (position.getY() - iconSize * 0.1)));

        ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
        ctx.getLayerManager().getPopupLayer().addPlayable(itemFrame);
        ctx.getLayerManager().getPopupLayer().addPlayable(hpBar);
        ctx.getLayerManager().getPopupLayer().addPlayable(goldCounter);
        ctx.getLayerManager().getPopupLayer().addPlayable(damageIcon);
        ctx.getLayerManager().getPopupLayer().addPlayable(closeButton);
        ctx.getLayerManager().getPopupLayer().addPlayable(label);

        // If either cost is positive, both icons are shown, so one of them can display 0.
        if (buildingInfo.upgradePlanks > 0 || buildingInfo.upgradeStones > 0) {
            ctx.getLayerManager().getPopupLayer().addPlayable(plank);
            ctx.getLayerManager().getPopupLayer().addPlayable(stone);
        }

        // The OK button sits 2.7 icons from the anchor on y.
        if (buildingInfo.life == 0 || buildingInfo.upgrade) {
            V2d bottomCenter = new V2d(position.getX(), (int) (position.getY() - 2.7 * iconSize));
            Button buttonOk = new Button(ctx, new TextureInfo(RpgPack.ACTION_BUTTONS, 2), bottomCenter);
            buttonOk.setSize(UIHelper.getIconSize());
            ctx.getLayerManager().getPopupLayer().addPlayable(buttonOk);
            buttonOk.setOnClickListener(new OnClickListener() {
                @Override
                public boolean onClick() {
                    // The popup is cleared before acting, so it is already gone when position
                    // selection starts or the upgrade packet goes out.
                    ctx.getLayerManager().getPopupLayer().clear();
                    // A life of 0 wins over the upgrade flag. The listener gets the building id,
                    // while the upgrade request is keyed by uniqueId instead.
                    if (buildingInfo.life == 0) {
                        entityViewListener.onChooseBuildingPosition(buildingInfo.id);
                    } else {
                        entityViewListener.getClient().sendTCP(new MMONetwork.PacketClanBuildingUpgradeV2(buildingInfo.uniqueId));
                    }
                    return true;
                }
            });
        }
    }
}
