/*
 * Builds and shows a popup describing one perk, with buttons to close it, to show the perk in the
 * toolbox, or to learn it. The constructor lays out a frame with the perk's name, required
 * category level, description and icon, then adds it to the popup layer along with a shadow and a
 * close button. The caller's perks and enabledPerks lists are shared with the click handlers,
 * which change them in place as well as sending packets. Closing or learning clears the whole
 * popup layer.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.RpgPack;
import com.fenrivo.mmo.client.SpecificPack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.panels.TabContent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.TextButton;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.perks.Perk;
import com.fenrivo.mmo.common.perks.PerkType;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class PerkInfoWindow {

	/**
	 * The perks and enabledPerks lists are changed by the click handlers, so the caller's lists
	 * stay in step with what the popup sends. The attributes list is indexed by the category's
	 * position in the configured categories.
	 */
	public PerkInfoWindow(final GameContext ctx, final Perk perk, final ArrayList<Integer> perks, final ArrayList<Integer> enabledPerks,
			final ArrayList<Integer> attributes,
			final EntityViewListener entityViewListener, int perkPoints, final TabContent parent) {
		V2d screenSize = ctx.getLayerManager().getScreenSize();
		int iconSize = UIHelper.getIconSize().getX();
		// Horizontally centred, and pushed down by half an icon from the screen centre.
		V2d position = new V2d(screenSize.getX() / 2, screenSize.getY() / 2 + UIHelper.getIconSize().getX() / 2);
		Icon shadow = new Icon(ctx, new TextureInfo(RpgPack.UI_CONTROLLS, 11), V2d.div(screenSize, 2), V2d.add(screenSize, 4), false);
		Icon itemFrame = new Icon(ctx, new TextureInfo(RpgPack.UNIT_FRAME), position, false);
		V2d frameSize = new V2d(iconSize * 6, iconSize * 6);
		itemFrame.getSpriteModel().setRequestedSize(frameSize);
		// Long names get a smaller font: with iconSize 64, a name over 16 characters gets (int)
		// 25.6 = 25, otherwise 32.
		TextLabel label = new TextLabel(ctx, new TextInfo(perk.getName(), (int) (iconSize * (perk.getName().length() > 16 ? 0.4 : 0.5)), ClientHelper.getDefaultFontColor(),
				ClientHelper.getDefaultBoldFont(), TextAlign.CENTER), new V2d(0, iconSize * 2.8));
		label.getSpriteModel().setContainsRelativePositioning(true);
		itemFrame.add(label);
		// The category is also the string key for the category's display name.
		String categoryName = perk.getCategory();
		// Two lines: the "needed" string, then the lower-cased category name followed by the
		// perk's required level.
		TextInfo ti = new TextInfo(ctx.getNotificationsManager().getString("needed") + "\n" + ctx.getNotificationsManager().getString(categoryName).toLowerCase() + ": "
				+ perk.getLevel(), iconSize / 3, ClientHelper.getDefaultFontColor(), ClientHelper.getDefaultFont(), TextAlign.CENTER);
		ti.setSpaceBetweenLines(-0.2f);
		TextLabel perkLevel = new TextLabel(ctx, ti, new V2d(iconSize, iconSize * 2.2));
		perkLevel.getSpriteModel().setContainsRelativePositioning(true);
		itemFrame.add(perkLevel);
		boolean implemented = perk.isImplemented();
		String descTxt = perk.getDescription();
		// An unimplemented perk shows a placeholder text, and the same flag later prevents the
		// learn button from appearing.
		if(!implemented) {
			descTxt = ctx.getNotificationsManager().getString("not_implemented");
		}
		// Wrapped at 32 characters so the text fits inside the six-icon-wide frame.
		String desc = ClientHelper.wrapText(ctx, 32, descTxt);
		TextLabel description = new TextLabel(ctx, new TextInfo(desc, iconSize / 3, ClientHelper.getDefaultFontColor(), ClientHelper.getDefaultFont(), TextAlign.CENTER), new V2d(0, iconSize * 0.4));
		description.getSpriteModel().setContainsRelativePositioning(true);
		itemFrame.add(description);
		// A learned perk uses the active skills sheet; the frame within the sheet is the perk id.
		Icon perkIcon = new Icon(ctx, new TextureInfo(perks.contains(perk.getId()) ? SpecificPack.SKILLS_ACTIVE : SpecificPack.SKILLS, perk.getId()), new V2d(
				-iconSize * 1.6, iconSize * 1.4), false);
		perkIcon.getSpriteModel().setRequestedSize(new V2d(iconSize * 2));
		itemFrame.add(perkIcon);
		// Used only by the learn button, which is added to the popup layer directly rather than to
		// the frame.
		V2d buttonPos = new V2d(position.getX() + iconSize, (int) (position.getY() + iconSize * 1.0));
		// Only learned, non-passive perks can be shown in the toolbox.
		if(perks.contains(perk.getId()) && perk.getType() != PerkType.PASSIVE) {
			String t = ctx.getNotificationsManager().getString("show_in_toolbox");
			t = ClientHelper.wrapText(ctx, 18, t);
			ti = new TextInfo(t, iconSize / 3, ClientHelper.getDefaultFontColor(), ClientHelper.getDefaultFont(), TextAlign.LEFT);
			ti.setSpaceBetweenLines(-0.2f);
			TextLabel enableLabel = new TextLabel(ctx, ti, new V2d(0, iconSize * 1.4));
			enableLabel.getSpriteModel().setContainsRelativePositioning(true);
			itemFrame.add(enableLabel);
			boolean enabledPerk = enabledPerks.contains(perk.getId());
			// Texture 0 marks an enabled perk and texture 2 a disabled one.
			final Button enableButton = new Button(ctx, new TextureInfo(RpgPack.UI_ICONS, enabledPerk ? 0 : 2), new V2d(iconSize * -0.4, iconSize * 0.9), false);
			enableButton.getSpriteModel().setContainsRelativePositioning(true);
			enableButton.getSpriteModel().setRequestedSize(new V2d(iconSize));
			itemFrame.add(enableButton);
			enableButton.setOnClickListener(new OnClickListener() {
				@Override
				public boolean onClick() {
					// The state is read from the list at click time, so repeated clicks alternate
					// the state instead of reusing the value captured when the popup opened.
					boolean enabledPerk = enabledPerks.contains(perk.getId());
					enableButton.getSpriteModel().setTextureInfo(new TextureInfo(RpgPack.UI_ICONS, enabledPerk ? 2 : 0));
					entityViewListener.sendPacket(new MMONetwork.PacketEnablePerk(perk.getId()));
					if(enabledPerk) {
						// The cast makes remove delete the matching id rather than the element at
						// that index.
						enabledPerks.remove((Object) perk.getId());
					} else {
						enabledPerks.add(perk.getId());
					}
					return true;
				}
			});
		}
		V2d rightTop = new V2d((int) (position.getX() + iconSize * 2.6), (int) (position.getY() + iconSize * 2.6));
		final Button closeButton = new Button(ctx, new TextureInfo(RpgPack.ARROWS, 12), rightTop);
		closeButton.setSize(new V2d((int) (iconSize * 0.6)));
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public boolean onClick() {
				// Removes everything on the popup layer, including the shadow and frame.
				ctx.getLayerManager().getPopupLayer().clear();
				return true;
			}
		});
		ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
		ctx.getLayerManager().getPopupLayer().addPlayable(itemFrame);
		ctx.getLayerManager().getPopupLayer().addPlayable(closeButton);
		// a first parent id of -1 means the perk has no prerequisites
		if(perk.getParentId().get(0) == -1 || perks.containsAll(perk.getParentId())) {
			// Attribute levels are indexed by the category's position in PERK_CATEGORIES, as in
			// PerksContent.
			int lvl = attributes.get(ClientGS.settings.PERK_CATEGORIES.indexOf(perk.getCategory()));
			// Debug output of the values the learn check below depends on.
			L.d("perk lvl = " + perk.getLevel() + " attribute lvl = " + lvl + " perk points=" + perkPoints);
			for (Integer availablePerk : perks) {
				L.d("avail perk=" + availablePerk);
			}
			for (Integer e : enabledPerks) {
				L.d("enabl perk=" + e);
			}
				// The perk must be implemented and not yet learned, and the player needs at least
				// one perk point and enough category level. With a required level of 3, an
				// attribute level of 3 and 1 point, the button appears; a required level of 4
				// hides it.
				if(perk.getLevel() <= lvl && perkPoints > 0 && implemented && !perks.contains(perk.getId())) {
					String buttonText = "learn";
					Button buttonOk = new TextButton(ctx, new TextureInfo(RpgPack.TEXT_BUTTONS, 0), new TextInfo(ctx.getNotificationsManager().getString(buttonText),
							iconSize / 3, -16777216, ClientHelper.getDefaultBoldFont()));
					buttonOk.setPosition(buttonPos);
					buttonOk.getSpriteModel().setRequestedSize(new V2d(iconSize * 2, iconSize * 0.7));
					ctx.getLayerManager().getPopupLayer().addPlayable(buttonOk);
					buttonOk.setOnClickListener(new OnClickListener() {
						@Override
						public boolean onClick() {
							// The id is added before refresh so the parent tab redraws the perk as
							// learned; perkPoints is not decremented here.
							perks.add(perk.getId());
							parent.refresh();
							entityViewListener.sendPacket(new MMONetwork.PacketLearnPerk(perk.getId()));
							ctx.getLayerManager().getPopupLayer().clear();
							return true;
						}
					});
				}
			}
	}

}
