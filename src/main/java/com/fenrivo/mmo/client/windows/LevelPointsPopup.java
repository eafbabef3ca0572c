/*
 * Builds a centred popup on the popup layer that shows the remaining level points, the max HP and
 * one row per perk category, each row with a plus button. Clicking a plus button sends a packet
 * that spends points on that category. updateParameters fills in the values and stores the point
 * count that the click handlers read. That count decides whether a click spends one point or first
 * asks how many to spend. The close button clears the whole popup layer, removing the shadow and
 * everything added under it.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.HashMap;

public class LevelPointsPopup {
	private final GameContext ctx;
	private final HashMap<String, TextLabel>	valueLabels	= new HashMap<>();
	private final EntityViewListener entityViewListener;
	private final TextLabel pointsValues;
	private final TextLabel hpValue;
	private final Icon frame;

	private int levelPoints;

	public LevelPointsPopup(GameContext ctx, EntityViewListener entityViewListener) {
		this.ctx = ctx;
		this.entityViewListener = entityViewListener;
		V2d screenSize = ctx.getLayerManager().getScreenSize();
		V2d position = V2d.div(screenSize, 2);
		int iconSize = UIHelper.getIconSize().getX();
		// In MMORTS every text row is shifted down by 0.8 icon sizes, because higher y is higher
		// on screen here (points 2.6, HP 2.0, stats from 1.3 down). For example, iconSize 100
		// gives a margin of -80.
		int margin = GS.isMMORTS() ? (int) -(iconSize * 0.8) : 0;
		Icon shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7),
				GS.isOmega() ? V2d.add(position, new V2d(0, -iconSize)) : position, V2d.add(screenSize, 4));
		// The frame must exist before the category loop below, because addStatParam adds its
		// labels and buttons to it.
		frame = new Icon(ctx, GS.isMMORTS() ? new TextureInfo(CommonPack.FRAME_B) : new TextureInfo(CommonPack.UNIT_FRAME));
		frame.getSpriteModel().setRequestedSize(new V2d(6 * iconSize, 6 * iconSize));

		Button closeButton = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 12) : new TextureInfo(CommonPack.UI_CONTROLLS, 11));
		closeButton.setSize(new V2d((int) (iconSize * 0.6)));
		closeButton.setPosition(new V2d((int) (iconSize * 2.5), (int) (iconSize * (GS.isMMORTS() ? 2.4 : 2.6))));

		TextLabel pointsLabel = createLabel(ctx.getNotificationsManager().getString("points") + ":");
		pointsLabel.getSpriteModel().setPosition(new V2d(-iconSize * 2.5, iconSize * 2.6 + margin));
		pointsValues = createLabel("");
		pointsValues.getSpriteModel().setPosition(new V2d(iconSize * 0.4, iconSize * 2.6 + margin));
		TextLabel hpLabel = createLabel(ctx.getNotificationsManager().getString("HP") + ":");
		hpLabel.getSpriteModel().setPosition(new V2d(-iconSize * 2.5, iconSize * 2. + margin));
		hpValue = createLabel("");
		hpValue.getSpriteModel().setPosition(new V2d(iconSize * 0.4, iconSize * 2. + margin));
		// Rows are created in PERK_CATEGORIES order, which is the same order updateParameters and
		// useLevelPoint use to match categories to indexes.
		for(String factorType:ClientGS.settings.PERK_CATEGORIES) {
			addStatParam(factorType, margin);
		}
		ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
		shadow.add(frame);
		frame.add(pointsLabel);
		frame.add(hpLabel);
		frame.add(hpValue);
		frame.add(pointsValues);
		frame.add(closeButton);

		// Clearing the popup layer drops the shadow, and with it the frame and all its children.
		closeButton.setOnClickListener(() -> {
			ctx.getLayerManager().getPopupLayer().clear();
			return true;
		});
	}

	/**
	 * Adds one labelled value row and its plus button for a category. The value label is stored
	 * under the category name so updateParameters can find it.
	 */
	private void addStatParam(String factorType, int margin) {
		int iconSize = UIHelper.getIconSize().getX();
		String damageStr = ctx.getNotificationsManager().getString(factorType) + ": ";
		TextLabel paramLabel = createLabel(damageStr);
		TextLabel paramValue = createLabel("");

		// The row's height comes from how many rows already exist, so the put below must follow
		// this line. With iconSize 100 and margin 0, the first three rows land at y 130, 60 and
		// -10.
		int yPos = (int) (iconSize * 1.3 - iconSize * 0.7 * valueLabels.size() + margin);
		paramLabel.getSpriteModel().setPosition(new V2d((int) (-iconSize * 2.5), yPos));
		paramValue.getSpriteModel().setPosition(new V2d((int) (iconSize * 0.4), yPos));
		valueLabels.put(factorType, paramValue);

		Button increaseParams = new Button(ctx, GS.isOmega() ? new TextureInfo(OmegaPack.BUTTONS, 5) : new TextureInfo(CommonPack.UI_ICONS, 0));
		increaseParams.setSize(new V2d((int) (iconSize * (GS.isMMORTS() ? 0.5 : 0.7))));
		// The button sits 0.15 icon sizes below the row's text so it lines up visually with the
		// label.
		increaseParams.setPosition(new V2d((int) (iconSize * 2.2), yPos - (iconSize * 0.15)));
		frame.add(paramLabel);
		frame.add(paramValue);
		frame.add(increaseParams);

		increaseParams.setOnClickListener(() -> {
			// with many points available, ask how many to spend at once
			if(levelPoints > 20) {
				// The prompt has an empty title and default text, so the player types the amount
				// from scratch.
				ctx.getGameListener().showTextInput(TextInputType.NUMBER, text->{
					try {
						int value = Integer.parseInt(text);
						// A value above the available points is capped; text that fails to parse
						// or a value below one sends nothing.
						if(value > levelPoints){
							value = levelPoints;
						}
						if(value > 0){
							useLevelPoint(factorType, value);
						}
					} catch (Exception e){}
				}, "", "");
			} else {
				useLevelPoint(factorType, 1);
			}
			return true;
		});
	}

	private void useLevelPoint(String factorType, int count) {
		// The server receives the category's position in PERK_CATEGORIES rather than its name.
		int factorId = ClientGS.settings.PERK_CATEGORIES.indexOf(factorType);
		entityViewListener.sendPacket(new MMONetwork.PacketAddLevelPoints(factorId, count));
	}

	private TextLabel createLabel(String labelStr) {
		// The font size is the icon width divided by 2.6, truncated; for example, 100 gives 38.
		TextLabel label = new TextLabel(ctx, new TextInfo(labelStr, (int) (UIHelper.getIconSize().getX() / 2.6),
				ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_BOLD_FONT));
		label.getSpriteModel().setContainsRelativePositioning(true);
		return label;
	}

	/**
	 * attributes is read by position, so it needs at least one entry per perk category in
	 * PERK_CATEGORIES order. Each category needs a row built in the constructor, or the lookup
	 * returns null. levelPoints is stored first so the next plus-button click uses the new count.
	 */
	public void updateParameters(ArrayList<Integer> attributes, int maxLife, int levelPoints) {
		this.levelPoints = levelPoints;
		for (int i = 0; i < ClientGS.settings.PERK_CATEGORIES.size(); i++) {
			valueLabels.get(ClientGS.settings.PERK_CATEGORIES.get(i)).setText(String.valueOf(attributes.get(i)));
		}
		hpValue.setText(String.valueOf(maxLife));
		pointsValues.setText(String.valueOf(levelPoints));
	}

}
