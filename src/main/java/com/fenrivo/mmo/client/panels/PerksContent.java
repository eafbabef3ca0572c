/*
 * Builds a paged tab that shows either a perk tree for the selected category or, under the extra
 * "other" category, the player's skill levels with XP bars. The constructor asks the server for
 * perks and skills and loads perk definitions from a config file. show registers for three packet
 * types. Each incoming packet stores its data and redraws the tab if it is visible, and hide
 * unregisters the listener. The tree is drawn only after both perk and attribute data have
 * arrived, and the skills list only after skill levels have arrived.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.SimpleProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.PerkInfoWindow;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.SkillLevel;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.perks.Perk;
import com.fenrivo.mmo.common.perks.PerksLoader;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PerksContent extends PageTabContent implements PacketListener
{
	/**
	 * Static, so the chosen category is shared by every instance and kept when the tab is
	 * reopened; it stays null until the first show that has data, which sets it to the first
	 * configured category.
	 */
	private static String category;
	private final EntityViewListener entityViewListener;
	private ArrayList<Integer> attributes;
	private ArrayList<Integer> availablePerks;
	private ArrayList<Integer> enabledPerks;
	private int perkPoints;
	private final HashMap<Integer, Perk> perks;
	private HashMap<Integer, SkillLevel> skills;
	private HashMap<Integer, Integer> nextLevelXp;
	
	public PerksContent(GameContext ctx, EntityViewListener entityViewListener, String lang)
	{
		super(ctx, new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 1) : new TextureInfo(CommonPack.UI_CONTROLLS, 4)), new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 3) : new TextureInfo(CommonPack.UI_CONTROLLS, 5)));
		this.entityViewListener = entityViewListener;
		entityViewListener.sendPacket(new MMONetwork.PacketPerks());
		entityViewListener.sendPacket(new MMONetwork.PacketGetSkills());
		String fileName = ClientHelper.getConfigFile(ctx.getFilesManager(), "skills.list");
		// Perk definitions keyed by perk id, loaded once per instance; show scans the whole map
		// and keeps only perks of the current category.
		perks = PerksLoader.loadSkills(ctx.getFilesManager(), lang, fileName);
	}
	
	@Override
	public void hide()
	{
		super.hide();
		entityViewListener.unregisterPacketListener(this);
	}
	
	@Override
	public void onReceivePacket(Object object)
	{
		if (object instanceof MMONetwork.PacketPerks)
		{
			MMONetwork.PacketPerks packet = (MMONetwork.PacketPerks) object;
			// All three perk fields are replaced together; when the tab is hidden nothing is
			// redrawn, and the next show reads the stored values.
			availablePerks = packet.perks;
			enabledPerks = packet.enabledPerks;
			perkPoints = packet.perkPoints;
			if (isVisible()) refresh();
		}
		else if (object instanceof MMONetwork.PacketPlayerAttributes)
		{
			MMONetwork.PacketPlayerAttributes packet = (MMONetwork.PacketPlayerAttributes) object;
			attributes = packet.attributes;
			if (isVisible()) refresh();
		}
		else if (object instanceof MMONetwork.PacketSkillsLevels)
		{
			MMONetwork.PacketSkillsLevels packet = (MMONetwork.PacketSkillsLevels)object;
			skills = packet.skills;
			nextLevelXp = packet.nextLevelXp;
			// Skill data only changes what the "other" category shows, so for other categories the
			// stored data waits for the next redraw.
			if (isVisible() && "other".equals(category))
			{
				refresh();
				updatePageButtons();
			}
		}
	}
	
	@Override
	public void show(int slotSize, int margin)
	{
		// Registration happens on every show and hide unregisters, so each show must be matched by
		// a hide.
		entityViewListener.registerPacketListener(MMONetwork.PacketPlayerAttributes.class, this);
		entityViewListener.registerPacketListener(MMONetwork.PacketPerks.class, this);
		entityViewListener.registerPacketListener(MMONetwork.PacketSkillsLevels.class, this);
		this.slotSize = slotSize;
		this.margin = margin;
		addFrame();
		super.show(slotSize, margin);
		// Until both perks and attributes have arrived, only the frame and base content are drawn,
		// with no category buttons.
		if (availablePerks == null || attributes == null) return;
		if (category == null) category = ClientGS.settings.PERK_CATEGORIES.get(0);
		// The loop runs one index past the configured list, and that extra index is the "other"
		// button for skills; for example, 3 categories give buttons 0 to 2 plus button 3 for
		// "other". The index also picks the button's texture, taken from the _SEL sheet for the
		// selected category.
		for (int i = 0; i <= ClientGS.settings.PERK_CATEGORIES.size(); ++i)
		{
			final String perkCategory = i == ClientGS.settings.PERK_CATEGORIES.size() ? "other" : ClientGS.settings.PERK_CATEGORIES.get(i);
			Button categoryButton = new Button(ctx, new TextureInfo(category.equals(perkCategory) ? OmegaPack.PERK_CATEGORIES_SEL : OmegaPack.PERK_CATEGORIES, i));
			categoryButton.setSize(new V2d((int) (slotSize * 0.6), (int) (slotSize * 0.3)));
			// The vertical layout lines the buttons up in a row below the tree, 0.8 slot apart;
			// the horizontal layout stacks them in a column on the left, 0.4 slot apart.
			if (isVertical()) categoryButton.setPosition(new V2d(-slotSize * 2.0 + i * slotSize * 0.8, slotSize * 2.9));
			else categoryButton.setPosition(new V2d(-slotSize * 3.5, slotSize * 1.0 - slotSize * i * 0.4));
			frame.add(categoryButton);
			categoryButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public boolean onClick() 
				{
					category = perkCategory;
					refresh();
					return true;
				}
			});
		}
		int iconSize = slotSize;
		// In the horizontal layout, icons shrink to 83% of a slot so that the rotated tree fits.
		if (!isVertical()) iconSize *= 0.83;
		if (category.equals("other"))
		{
			if (skills != null) showSkills();
		}
		else
		{
			// Slot positions in the perk tree, indexed by the perk's view id
			List<V2d> positions = Arrays.asList(
						new V2d(0, iconSize * 2.1),
						new V2d(-iconSize * 1.63, iconSize * 1.03), new V2d(-iconSize * 0.55, iconSize * 1.03), new V2d(iconSize * 0.52, iconSize * 1.03), new V2d(iconSize * 1.58, iconSize * 1.03),
						new V2d(-iconSize * 1.63, -iconSize * 0.05), new V2d(-iconSize * 0.55, -iconSize * 0.05), new V2d(iconSize * 0.52, -iconSize * 0.05), new V2d(iconSize * 1.58, -iconSize * 0.05),
						new V2d(-iconSize * 1.63, -iconSize * 1.11), new V2d(-iconSize * 0.55, -iconSize * 1.11), new V2d(iconSize * 0.52, -iconSize * 1.11), new V2d(iconSize * 1.58, -iconSize * 1.11),
						new V2d(0, -iconSize * 2.17)
			);
			// The tree image is looked up by name: "skills_" plus the category, with "_h" appended
			// for the horizontal layout.
			TexturePack texture = TexturePack.getTexture("skills_" + category + (isVertical() ? "" : "_h"));
			Icon perksTree = new Icon(ctx, new TextureInfo(texture), new V2d(0, 0), true);
			V2d orgSize;
			float ratio;
			if (isVertical())
			{
				// orgSize is the image's pixel size, and ratio is always long side over short
				// side, 340/292 ≈ 1.164. The short side is set to 4.5 icons, so the long side
				// becomes about 5.24 icons.
				orgSize = new V2d(292, 340);
				ratio = (float)orgSize.getY() / orgSize.getX();
			}
			else
			{
				orgSize = new V2d(340, 292);
				ratio = (float)orgSize.getX() / orgSize.getY();
			}
			if (!isVertical())
			{
				perksTree.getSpriteModel().setRequestedSize(new V2d(iconSize * 4.5 * ratio, iconSize * 4.5));
			}
			else
			{
				perksTree.getSpriteModel().setRequestedSize(new V2d(iconSize * 4.5, iconSize * 4.5 * ratio));
			}
			frame.add(perksTree);
			String str = ctx.getNotificationsManager().getString(category).toLowerCase();
			// Lowercasing the whole string and then capitalising its first character gives one
			// leading capital, whatever casing the localized string has.
			str = str.substring(0, 1).toUpperCase() + str.substring(1);
			// The attribute shown is the one at this category's index in PERK_CATEGORIES, so the
			// attributes list must follow the same order as the category list.
			TextLabel perkLevel = new TextLabel(ctx, new TextInfo(str + ": " + attributes.get(ClientGS.settings.PERK_CATEGORIES.indexOf(category)), iconSize / (isVertical() ? 4 : 3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT), isVertical() ? new V2d(-2.3 * iconSize, -iconSize * 2.6) : new V2d(-4.6 * iconSize, -iconSize * 1.8));
			perkLevel.getSpriteModel().setContainsRelativePositioning(true);
			frame.add(perkLevel);
			TextLabel perkPointsLabel = new TextLabel(ctx, new TextInfo(ctx.getNotificationsManager().getString("points") + ": " + perkPoints, iconSize / (isVertical() ? 4 : 3), ClientGS.settings.DEFAULT_FONT_COLOR, ClientGS.settings.DEFAULT_FONT, TextAlign.LEFT), isVertical() ? new V2d(1.1 * iconSize, -iconSize * 2.6) : new V2d(3.0 * iconSize, -iconSize * 1.8));
			perkPointsLabel.getSpriteModel().setContainsRelativePositioning(true);
			frame.add(perkPointsLabel);
			for (int perkId: perks.keySet())
			{
				Perk perk = perks.get(perkId);
				if (perk.getCategory().equals(category))
				{
					final int viewId = perk.getViewId();
					final int textureNumber = perk.getId();
					// Perks the player already has (those in availablePerks) use the active icon
					// sheet; in both sheets the icon index is the perk id.
					Button skillButton = new Button(ctx, new TextureInfo(availablePerks.contains(perk.getId()) ? CommonPack.SKILLS_ACTIVE : CommonPack.SKILLS, textureNumber));
					// viewId indexes the 14 positions: 0 is the top slot, 1 to 12 form a 4-by-3
					// grid, and 13 is the bottom slot. Any other viewId makes get throw.
					V2d pos = positions.get(viewId);
					// The horizontal layout rotates each position from (x, y) to (-y, x); for
					// example, the top slot (0, 2.1 icons) moves to (-2.1, 0), on the left.
					if (!isVertical()) pos = new V2d(-pos.getY(), pos.getX());
					skillButton.setPosition(pos);
					skillButton.setSize(new V2d(iconSize));
					perksTree.add(skillButton);
					skillButton.setOnClickListener(new OnClickListener()
					{
						@Override
						public boolean onClick()
						{
							// The window gets the lists and the point count as they stand at click
							// time, plus this panel.
							new PerkInfoWindow(ctx, perk, availablePerks, enabledPerks, attributes, entityViewListener, perkPoints, PerksContent.this);
							return true;
						}
					});
				}
			}
		}
	}
	
	private void showSkills()
	{
		int visibleCount = isVertical() ? 7 : 8;
		// For example, 15 skills at 7 per page gives ceil(2.14) - 1 = 2. No
		// skills gives -1.
		lastPageIndex = (int)(Math.ceil((float)skills.size() / visibleCount) - 1);
		// Clamps a page left beyond the end after the skill count shrinks; with no skills
		// lastPageIndex is -1, and page becomes 0.
		if (page > lastPageIndex) page = Math.max(lastPageIndex, 0);
		V2d framePos = frame.getSpriteModel().getPosition().toV2d();
		
		int c = 0;
		int row = 0;
		int col = 0;
		ArrayList<Integer> skillsIds = new ArrayList<>(skills.keySet());
		// Drawing starts at the page's first skill, in the key-iteration order of the HashMap, and
		// stops at the list's end or after visibleCount entries.
		for (int i = page * visibleCount; i < skillsIds.size(); ++i)
		{
			int skillId = skillsIds.get(i);
			SkillLevel skillLevel = skills.get(skillId);
			
			V2d pos;
			if (isVertical())
			{
				// The vertical layout uses a single column and moves 0.8 slot down per skill.
				pos = new V2d(framePos.getX() - slotSize * 0.4, (int)(framePos.getY() + slotSize * 2.4 - c * slotSize * 0.8));
			}
			else
			{
				// The horizontal layout uses two columns, 1.6 slots left and right of centre, and
				// drops a row after every second skill.
				pos = new V2d(framePos.getX() - slotSize * 0.2 + slotSize * 1.6 * (col == 0 ? -1 : 1), framePos.getY() + slotSize * 1.4 - row * slotSize * 0.8);
			}
			SimpleProgressBar skillBar = new SimpleProgressBar(ctx, 100, 3);
			skillBar.resize(new V2d(slotSize * 1.55, slotSize / 10), pos);
			
			// XP is shown as a percentage of the next level's XP; for example, 30 of 120 gives 25.
			// nextLevelXp must hold an entry for each skill id.
			int progress = (int)((float)skillLevel.getXp() / nextLevelXp.get(skillId) * 100);
			skillBar.setProgress(progress);
			
			String labelText = ctx.getNotificationsManager().getString("skill_" + skillId) + "\n" + ctx.getNotificationsManager().getString("level") + ": " + skillLevel.getLevel() + " ";
			labelText += ctx.getNotificationsManager().getString("xp") + ": " + skillLevel.getXp();
			TextInfo ti = new TextInfo(labelText, slotSize / 5, 0xFF709A52, ClientGS.settings.DEFAULT_FONT);
			// The label sits 0.8 slot left of the bar's position and one fifth of a slot below it.
			TextLabel label = new TextLabel(ctx, ti, V2d.add(pos, new V2d(-slotSize * 0.8, -slotSize / 5)));
			add(label);
			add(skillBar);
			
			++col;
			++c;
			if (col == 2)
			{
				col = 0;
				++row;
			}
			
			if (c == visibleCount) break;
		}
	}
}
