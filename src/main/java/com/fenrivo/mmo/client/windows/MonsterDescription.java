/*
 * Shows a monster card in a centred popup over a full-screen shadow: a framed name, icon,
 * description text, a close button and one small icon per category. Layout and textures differ
 * between Omega and the other game types. addButton places an extra action button at the bottom
 * centre. close clears the whole popup layer.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

public class MonsterDescription {
	private final int		iconSize;
	private final Icon itemFrame;
	private final GameContext ctx;

	public MonsterDescription(GameContext ctx, Icon icon, String name, String description, String category) {
		this.ctx = ctx;
		V2d screenSize = ctx.getLayerManager().getScreenSize();
		// The card's unit size is 1.5 UI icons and the monster icon is 1.5 of that; for example, a
		// UI icon of 80 gives a unit of 120 and an icon of 180.
		iconSize = (int) (UIHelper.getIconSize().getX() * 1.5);
		icon.getSpriteModel().setRequestedSize(new V2d((int) (iconSize * 1.5)));
		Icon shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), V2d.div(screenSize, 2), V2d.add(screenSize, 4));
		int labelFontSize = (int) (iconSize / 2.8);
		// Names longer than 16 characters get a smaller font; with a unit of 120 the size drops
		// from 42 to 33.
		if(name!=null && name.length() > 16){
			labelFontSize = (int) (iconSize / 3.6);
		}
		String wrappedName = "";
		if(name != null) {
			boolean wideChar = ClientHelper.wideCharacters(name);
			// Wide-character names wrap at 11 characters and others at 20. A null name leaves the
			// label empty.
			wrappedName = TextUtil.wrapText(name, wideChar?11:20);
		}
		TextInfo textInfo = new TextInfo(wrappedName, labelFontSize, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT);
		TextLabel itemName = new TextLabel(ctx, textInfo);
		textInfo.setSpaceBetweenLines(-.2f);
		// When the name wraps onto several lines, the description is pushed down 0.2 units, but
		// only in the non-Omega layout.
		int margin = wrappedName.contains("\n") ? (int) (iconSize * 0.2) : 0;
		int paramFontSize = iconSize / 4;

		TextLabel descriptionLabel = new TextLabel(ctx, new TextInfo("", paramFontSize, ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT));

		itemFrame = new Icon(ctx, new TextureInfo(GS.gameType == GAME.OMEGA ? CommonPack.UNIT_FRAME : CommonPack.FRAME_B));
		V2d frameSize;
		if(GS.isOmega()) {
			frameSize = new V2d(iconSize * 4, iconSize * 3);
			itemName.getSpriteModel().setPosition(new V2d((int) (-iconSize * 1.7), (int) (iconSize * 1.4)));
			icon.setPosition(new V2d(iconSize,0));
			descriptionLabel.getSpriteModel().setPosition(new V2d((int) (-iconSize * 1.7), (int) (iconSize * 0.9)));
		}
		else {
			// The frame is 11/12 as tall as it is wide; a unit of 120 gives 480 by 440 in integer
			// arithmetic.
			frameSize = new V2d(iconSize * 4, iconSize * 4 * 11 / 12);
			itemName.getSpriteModel().setPosition(new V2d((int) (-iconSize * 1.7), (int) (iconSize * 1.65)));
			icon.setPosition(new V2d(iconSize, iconSize*0.5));
			descriptionLabel.getSpriteModel().setPosition(new V2d((int) (-iconSize * 1.7), (int) (iconSize * 1.2) - margin));
		}
		itemFrame.getSpriteModel().setRequestedSize(frameSize);

		Button closeButton = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 12) : new TextureInfo(CommonPack.UI_CONTROLLS, 11), getRightTop());
		closeButton.setSize(GS.gameType == GAME.OMEGA ? UIHelper.getScaledIconSize(0.5) : UIHelper.getScaledIconSize(0.7));
		closeButton.setOnClickListener(() -> {
			close();
			return true;
		});

		descriptionLabel.setText(description, ClientGS.settings.DEFAULT_FONT_COLOR);
		ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
		shadow.add(itemFrame);
		itemFrame.add(itemName);
		itemFrame.add(closeButton);
		itemFrame.add(icon);
		itemFrame.add(descriptionLabel);
		// category must be non-null. An empty string adds no icons; otherwise each comma-separated
		// name selects the texture "category_" plus that name.
		if(category.length()>0) {
			String[] split = category.split(",");
			int c = 0;
			for(String cat: split) {
				// Icons run right to left from 1.5 units in steps of 0.6; with a unit of 120 they
				// sit at x 180, 108 and 36.
				Icon categoryIcon = new Icon(ctx, new TextureInfo(TexturePack.getTexture("category_"+cat)),
						new V2d(iconSize*1.5-c*iconSize*0.6, -iconSize*(GS.isOmega()?1.15:1.3)), new V2d((int) (iconSize * 0.5)));
				itemFrame.add(categoryIcon);
				c++;
			}
		}
	}

	public void close() {
		ctx.getLayerManager().getPopupLayer().clear();
	}

	private V2d getBottomCenter(){
		return new V2d(0, -iconSize * (GS.isOmega()?2.0:2.25));
	}

	private V2d getRightTop(){
		// For example, with a unit of 120, Omega gives (210, 150) and the other layout gives (180,
		// 174).
		if(GS.isOmega()) return new V2d((int) (iconSize * 1.5) + (iconSize / 4), iconSize + (iconSize / 4));
		return new V2d((int) (iconSize * 1.5), iconSize * 1.45);
	}

	/**
	 * Every added button gets the same size and bottom-centre position, so a second button lands
	 * on top of the first.
	 */
	public void addButton(Button button){
		button.setSize(new V2d(iconSize));
		button.setPosition(getBottomCenter());
		itemFrame.add(button);
	}

}
