/*
 * Builds a modal building-info popup on the popup layer from a params list and a material-count
 * map. The window shows a health bar and text, the price, the name with its level, the
 * description, a grid of required materials, and a close button. When the building is unbuilt or
 * can be upgraded, an action button clears the popup and either starts placement or sends an
 * upgrade packet. All pieces are laid out as offsets in icon-size units from the screen centre.
 */
package com.fenrivo.mmo.client.omega;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.SimpleProgressBar;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

public class OmegaBuildingInfoWindow {
    /**
     * params is read by index: 0 is the building id, 1 its unique id, 2 the current hp (0 means
     * not built), 3 the max hp, 4 the level, 5 the price and 6 the upgrade flag. params needs at
     * least seven entries.
     */
    public OmegaBuildingInfoWindow(GameContext ctx, EntityViewListener entityViewListener,String name, String description, ArrayList<Integer> params, HashMap<Integer, Integer> materials, ClientItemManager itemManager) {
        V2d screenSize = ctx.getLayerManager().getScreenSize();
        int iconSize = UIHelper.getIconSize().getX();

        V2d position = new V2d(screenSize.getX() / 2, screenSize.getY() / 2);
        // A full-screen shade placed behind the frame.
        Icon shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), V2d.div(screenSize, 2), V2d.add(screenSize, 4));
        Icon itemFrame = new Icon(ctx, new TextureInfo(CommonPack.UNIT_FRAME), position);
        V2d frameSize = new V2d(iconSize * 6.5, iconSize * 7);
        itemFrame.getSpriteModel().setRequestedSize(frameSize);

        SimpleProgressBar hpBar = new SimpleProgressBar(ctx);
        hpBar.resize(new V2d(iconSize * 4, iconSize * 0.4),
                new V2d(position.getX(), (int) (position.getY() + iconSize * 2.4)));

        // With hp 0 the bar is full and only the max is shown. Otherwise, for 250 of 1000 the bar
        // gets 25 and the text reads hp/max.
        int hp = params.get(2);
        String hpText;
        if (hp == 0) {
            hpBar.setProgress(100);
            hpText = ctx.getNotificationsManager().getString("hp") + ": " + ClientHelper.roundValue(params.get(3));
        } else {
            hpBar.setProgress((int) (hp * 100.0 / params.get(3)));
            hpText = ctx.getNotificationsManager().getString("hp") + ": " + ClientHelper.roundValue(hp) + "/" + ClientHelper.roundValue(params.get(3));
        }
        TextLabel hpLabel = new TextLabel(ctx, new TextInfo(hpText, iconSize / 3, 0xFFE1232D, ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT),
                new V2d(position.getX() - iconSize * 2, position.getY() + iconSize * 2.1));

        int id = params.get(0);
        int uniqueId = params.get(1);
        // Reads the same entry as hp and decides below between build and upgrade.
        int life = params.get(2);
        int price = params.get(5);
        int upgrade = params.get(6);
        TextLabel priceLabel = new TextLabel(ctx, new TextInfo(price + " \u00a9", iconSize / 3, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.RIGHT),
                new V2d(position.getX() + iconSize * 2, position.getY() + iconSize * 2.1));

        int level = params.get(4);
        String labelTxt = name;
        // The level is appended only from 2 up, so a level-1 building shows its bare name.
        if (level > 1)
            labelTxt += "(" + level + ")";
        TextLabel label = new TextLabel(ctx, new TextInfo(labelTxt, iconSize / 2, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT, TextAlign.CENTER));
        String wrapText = ClientHelper.wrapText(34, description);
        TextInfo textInfo = new TextInfo(wrapText, iconSize / 3, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT);
        textInfo.setSpaceBetweenLines(-0.2f);
        TextLabel descriptionLabel = new TextLabel(ctx, textInfo);


        new ArrayList<>();

        // Places the close button near the frame's top-right corner, which sits 3.25 by 3.5 icons
        // from the centre.
        V2d rightTop = new V2d((int) (position.getX() + 2.8 * iconSize), position.getY() + 3 * iconSize);
        Button closeButton = new Button(ctx, new TextureInfo(CommonPack.ARROWS, 12), rightTop);
        closeButton.setSize(new V2d((int) (iconSize * 0.6)));

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public boolean onClick() {
                // Clears the entire popup layer, which removes this window along with anything
                // else on that layer.
                ctx.getLayerManager().getPopupLayer().clear();
                return true;
            }
        });

        Icon lineIcon = new Icon(ctx, new TextureInfo(CommonPack.ARROWS, 13));
        lineIcon.getSpriteModel().setRequestedSize(new V2d(iconSize * 5, iconSize / 8));

        label.getSpriteModel().setPosition(new V2d(position.getX(), (int) (position.getY() + iconSize * 3.3)));
        descriptionLabel.getSpriteModel().setPosition(new V2d(position.getX() - iconSize * 2.8, (int) (position.getY() + iconSize * 1.6)));
        lineIcon.getSpriteModel().setPosition(new V2d(position.getX(), (int) (position.getY() + iconSize * -1.75)));

        ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
        ctx.getLayerManager().getPopupLayer().addPlayable(itemFrame);
        ctx.getLayerManager().getPopupLayer().addPlayable(hpBar);
        ctx.getLayerManager().getPopupLayer().addPlayable(hpLabel);
        ctx.getLayerManager().getPopupLayer().addPlayable(priceLabel);
        ctx.getLayerManager().getPopupLayer().addPlayable(closeButton);
        ctx.getLayerManager().getPopupLayer().addPlayable(label);
        ctx.getLayerManager().getPopupLayer().addPlayable(descriptionLabel);
        ctx.getLayerManager().getPopupLayer().addPlayable(lineIcon);


        int col = 0;
        int row = 0;
        // Materials fill a six-column grid; on the second row, columns 2 and 3 are skipped. For
        // nine materials, row 0 holds six and row 1 uses columns 0, 1, 4 and 5. HashMap key order
        // is unspecified, so item order is not fixed.
        for (Integer materialId : materials.keySet()) {
            if (col == 6) {
                row++;
                col = 0;
            }
            if ((row == 1) && (col == 2)) {
                col += 2;
            }

            int count = materials.get(materialId);

            Item item = itemManager.createItemById(materialId);
            ItemView itemView = new ItemView(ctx, item, false);
            itemView.getSpriteModel().setRequestedSize(UIHelper.getIconSize());

            // col is advanced after its use here, so the next material moves one icon to the
            // right; rows step down by one icon.
            itemView.setPosition(new V2d((position.getX() - iconSize * 2.5 + iconSize * col++),
                    (int) (position.getY() - iconSize * 1.8 - iconSize * 1 * row)));
            // Shows the required count for this material on its item view.
            itemView.setPrice(count);
            ctx.getLayerManager().getPopupLayer().addPlayable(itemView);
        }

        // The action button appears only for an unbuilt building or when the upgrade flag is 1; it
        // is labelled build when life is 0 and upgrade otherwise.
        if (life == 0 || upgrade == 1) {
            V2d bottomCenter = new V2d(position.getX(), position.getY() - 3 * iconSize);
            String buttonText = "build";
            if (life != 0) {
                buttonText = "upgrade";
            }
            Button buttonOk = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS),
                    new TextInfo(ctx.getNotificationsManager().getString(buttonText),
                            iconSize / 3, 0xff000000, ClientGS.settings.DEFAULT_BOLD_FONT));
            buttonOk.setPosition(bottomCenter);
            buttonOk.getSpriteModel().setRequestedSize(new V2d(iconSize * 2, iconSize * 0.7));
            ctx.getLayerManager().getPopupLayer().addPlayable(buttonOk);
            buttonOk.setOnClickListener(new OnClickListener() {
                @Override
                public boolean onClick() {
                    // The popup is cleared before the action so that placement or the upgrade
                    // request starts with no window open.
                    ctx.getLayerManager().getPopupLayer().clear();
                    if(life == 0){
                        entityViewListener.onChooseBuildingPosition(id);
                    }else{
                        // Upgrades address the placed instance by its unique id, while building
                        // uses the type id.
                        entityViewListener.sendPacket(new MMONetwork.PacketClanBuildingUpgradeV2(uniqueId));
                    }
                    return true;
                }
            });
        }
    }

}
