/*
 * Builds a building popup on the shared popup layer: a screen-covering shade, a frame centred on
 * screen, the title, an hp bar, the wrapped description, a close button, the required materials
 * with their counts and, for upgrade values 0 or 1, an action button. Every widget is placed at an
 * offset from the screen centre measured in UI icon sizes. Both buttons clear the whole popup
 * layer; the action button then either asks the listener to choose a position for the building id
 * or sends an upgrade packet for the unique id.
 */
package com.fenrivo.mmo.client.ft;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.ProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.layer.Layer;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Popup for a building: name, hp bar, description, the materials it needs and a build or upgrade
 * button. params: 0 id, 1 uniqueId, 2 current hp, 3 max hp, 4 level, 5 price, 6 upgrade flag.
 * Closing clears the whole popup layer.
 */
public class FTBuildingInfoWindow {

    /**
     * params is read by index, so it needs at least seven entries or get throws
     * IndexOutOfBoundsException; materials maps each item id to the count needed.
     */
    public FTBuildingInfoWindow(final GameContext ctx, final EntityViewListener entityViewListener, String name, String description, ArrayList<Integer> params, HashMap<Integer, Integer> materials, ClientItemManager itemManager) {
        final V2d screenSize = ctx.getLayerManager().getScreenSize();
        final Layer popupLayer = ctx.getLayerManager().getPopupLayer();
        int iconSize = UIHelper.getIconSize().getX();
        // Screen centre, the origin for every offset below.
        V2d position = V2d.div(screenSize, 2);

        final int id = params.get(0);
        final int uniqueId = params.get(1);
        final int life = params.get(2);
        final int maxLife = params.get(3);
        final int level = params.get(4);
        final int upgrade = params.get(6);

        // Four pixels larger than the screen in each dimension, so the shade covers all of it
        // behind the six-icon-square frame.
        Icon shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), position, V2d.add(screenSize, 4));
        Icon frame = new Icon(ctx, new TextureInfo(CommonPack.FRAME_B), position, new V2d(iconSize * 6, iconSize * 6));

        // The level is appended only above 1, e.g. name Wall at level 3 gives "Wall(3)".
        String labelTxt = level > 1 ? name + "(" + level + ")" : name;
        TextLabel label = new TextLabel(ctx, new TextInfo(labelTxt, iconSize / 2, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER),
                new V2d(position.getX(), position.getY() + iconSize * 2.8));

        // hp 0 means not built yet: the bar is full and shows only max hp.
        ProgressBar hpBar = new ProgressBar(ctx, (int) (iconSize / 2.3), new V2d(position.getX(), position.getY() + iconSize * 1.9), "bar");
        if (life == 0) {
            hpBar.setProgress(100, ClientHelper.roundValue(maxLife));
        } else {
            // Example: life 300 of maxLife 1200 gives progress 25 and the text "300/1.2k"; the
            // double product keeps life * 100 from overflowing int.
            hpBar.setProgress((int) (life * 100.0 / maxLife), ClientHelper.roundValue(life) + "/" + ClientHelper.roundValue(maxLife));
        }

        // Description wraps at 34 characters a line without cutting words, and the negative line
        // spacing packs the lines closer.
        TextInfo textInfo = new TextInfo(ClientHelper.wrapText(34, description), iconSize / 3, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT);
        textInfo.setSpaceBetweenLines(-0.2f);
        TextLabel descriptionLabel = new TextLabel(ctx, textInfo, new V2d(position.getX() - iconSize * 2.6, position.getY() + iconSize * 1.3));

        Button closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11), new V2d(position.getX() + iconSize * 2.6, position.getY() + iconSize * 2.6));
        closeButton.setSize(new V2d((int) (iconSize * 0.7)));
        closeButton.setOnClickListener(() -> {
            // Clears every playable on the layer, not only the ones this window added.
            popupLayer.clear();
            return true;
        });

        popupLayer.addPlayable(shadow);
        popupLayer.addPlayable(frame);
        popupLayer.addPlayable(label);
        popupLayer.addPlayable(hpBar);
        popupLayer.addPlayable(descriptionLabel);
        popupLayer.addPlayable(closeButton);

        // Materials go four to a row above the button; HashMap order decides which slot each takes.
        int col = 0;
        int row = 0;
        for (Integer materialId : materials.keySet()) {
            if (col == 4) {
                row++;
                col = 0;
            }
            Item item = itemManager.createItemById(materialId);
            ItemView itemView = new ItemView(ctx, item, false);
            itemView.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
            // The needed count is drawn on the item at a small offset, in black, a third of an
            // icon high.
            itemView.add(new com.fenrivo.mmo.client.ui.Number(ctx, new V2d(iconSize * 0.24, iconSize * -0.2), materials.get(materialId), FontType.BLACK, iconSize / 3, TextAlign.LEFT));
            // Example: slots start 1.5 icons left of centre, so the fourth material sits 1.5 icons
            // right of it; a fifth wraps to row 1, one icon lower, back at the left slot.
            itemView.setPosition(new V2d(position.getX() - iconSize * 1.5 + iconSize * col++, position.getY() - iconSize * 0.9 - iconSize * row));
            popupLayer.addPlayable(itemView);
        }

        // Upgrade values 0 and 1 offer the button: build by id while not placed, else upgrade the
        // placed building by its unique id.
        if (upgrade == 0 || upgrade == 1) {
            Button buttonOk = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 2), new V2d(position.getX(), position.getY() - iconSize * 2.5));
            buttonOk.setSize(new V2d((int) (iconSize * 0.89)));
            popupLayer.addPlayable(buttonOk);
            buttonOk.setOnClickListener(() -> {
                // The popup is cleared before the building position is chosen or the upgrade
                // packet is sent.
                popupLayer.clear();
                if (life == 0) {
                    entityViewListener.onChooseBuildingPosition(id);
                } else {
                    entityViewListener.sendPacket(new MMONetwork.PacketClanBuildingUpgradeV2(uniqueId));
                }
                return true;
            });
        }
    }
}
