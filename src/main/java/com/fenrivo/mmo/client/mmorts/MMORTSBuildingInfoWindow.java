/*
 * Shows a popup describing a building: a screen-wide shadow, then a frame holding the name,
 * wrapped description, health bar, material grid and, in some states, an action button. All the
 * work happens in the constructor, which reads fixed indexes of params and attaches everything to
 * the popup layer. Both buttons clear the whole popup layer. The action button either asks the
 * entity view listener to pick a placement position when life is 0, or sends a clan building
 * upgrade packet carrying the building's unique id.
 */
package com.fenrivo.mmo.client.mmorts;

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
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.ui.VerticalProgressBar;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

public class MMORTSBuildingInfoWindow {

    /**
     * params needs at least seven entries; index 5 is never read. materials maps an item id to its
     * required count.
     */
    public MMORTSBuildingInfoWindow(final GameContext ctx, final EntityViewListener entityViewListener, String name, String description, final ArrayList<Integer> params, HashMap<Integer, Integer> materials, final ClientItemManager itemManager) {
        final V2d screenSize = ctx.getLayerManager().getScreenSize();
        // Everything is scaled from iconSize, the shorter screen side over 8.2, e.g. 1280x720
        // gives 720/8.2 = 87.
        int iconSize = (int) (screenSize.getX() > screenSize.getY() ? screenSize.getY() / 8.2 : screenSize.getX() / 8.2);
        final Icon shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), V2d.div(screenSize, 2), V2d.add(screenSize, 4));
        final Icon itemFrame = new Icon(ctx, new TextureInfo(CommonPack.FRAME_B));
        // Keeps a 190:173 ratio; with iconSize 87 the frame is 413x376.
        final V2d frameSize = new V2d(190*iconSize / 40, 173*iconSize / 40);
        itemFrame.getSpriteModel().setRequestedSize(frameSize);
        final VerticalProgressBar hpBar = new VerticalProgressBar(ctx, 100, 0);
        final int id = params.get(0);
        final int uniqueId = params.get(1);
        final int life = params.get(2);
        final int maxLife = params.get(3);
        final int level = params.get(4);
        final int upgrade = params.get(6);
        String labelTxt = name;
        // The level is appended only above 1, e.g. level 3 gives name + "(3)".
        if (level > 1) {
            labelTxt += "(" + level + ")";
        }
        final TextLabel nameLabel = new TextLabel(ctx, new TextInfo(labelTxt, iconSize/2, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.LEFT));
        // A life of 0 shows a full bar; otherwise it is the share of maxLife, e.g. 30 of 120 gives
        // 25.
        if(life == 0) {
            hpBar.setProgress(100);
        } else {
            hpBar.setProgress((int) (life * 100. / maxLife));
        }
        hpBar.resize(new V2d(41*iconSize / 40, 101*iconSize / 40), new V2d(iconSize*1.7, -iconSize*0.7));
        String wrappedDesc = ClientHelper.wrapText(34, description);
        final TextLabel descLabel = new TextLabel(ctx, new TextInfo(wrappedDesc, iconSize/4, -1, null, TextAlign.LEFT));
        final V2d rightTop = new V2d(1.8*iconSize, (int) (1.61*iconSize));
        final Button closeButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 11), rightTop, true);
        closeButton.setSize(new V2d((int) (iconSize*0.89)));
        closeButton.setOnClickListener(() -> {ctx.getLayerManager().getPopupLayer().clear(); return true;});
        ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
        shadow.add(itemFrame);
        // The bar is attached only when life or maxLife is positive.
        if(life > 0 || maxLife > 0) {
            itemFrame.add(hpBar);
        }
        itemFrame.add(closeButton);
        itemFrame.add(nameLabel);
        itemFrame.add(descLabel);
        int col = 0;
        int row = 0;
        // Two materials per row, 0.9 icon apart, with each row 0.7 icon further down; the third
        // material starts row 1. HashMap iteration order decides which material lands where.
        for (final Integer materialId : materials.keySet()) {
            if(col == 2) {
                row++;
                col = 0;
            }
            final int count = materials.get(materialId);
            final com.fenrivo.mmo.client.ui.Number materialNumber = new com.fenrivo.mmo.client.ui.Number(ctx, new V2d(iconSize*0.24, iconSize*-0.2), count, FontType.BLACK, iconSize/3, TextAlign.LEFT);
            final Item item = itemManager.createItemById(materialId);
            final ItemView itemView = new ItemView(ctx, item, false);
            itemView.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
            itemView.add(materialNumber);
            itemView.setPosition(new V2d(-1.78*iconSize + iconSize*0.9*col++, iconSize*-0.4 - iconSize*0.7*row));
            itemFrame.add(itemView);
        }
        nameLabel.getSpriteModel().setPosition(new V2d(-iconSize*2.22, iconSize * 2));
        // The description shifts by 0.7 icon per extra material row, the same step as the grid.
        descLabel.getSpriteModel().setPosition(new V2d(-iconSize*2.22, (int) (iconSize*1.2 + iconSize*0.7*row)));
        // The action button appears only for upgrade values 0 and 1.
        if(upgrade == 0 || upgrade == 1) {
            final V2d bottomCenter = new V2d(-1.78*iconSize, (int) (-1.55*iconSize));
            final Button buttonOk = new Button(ctx, new TextureInfo(CommonPack.ACTION_BUTTONS, 2), bottomCenter, true);
            buttonOk.setSize(new V2d((int) (iconSize * 0.89)));
            itemFrame.add(buttonOk);
            // The popup is cleared first; life and uniqueId are the values captured when the
            // window was built.
            buttonOk.setOnClickListener(() -> {
                ctx.getLayerManager().getPopupLayer().clear();
                if(life == 0) {
                    entityViewListener.onChooseBuildingPosition(id);
                } else {
                    entityViewListener.sendPacket(new MMONetwork.PacketClanBuildingUpgradeV2(uniqueId));
                }
                return true;
            });
        }
    }
}
