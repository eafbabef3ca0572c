/*
 * Shows the player's skills as pages of progress bars inside a framed tab. The constructor asks
 * the server for skill data, show registers this tab for PacketSkillsLevels replies, and hide
 * unregisters it. onReceivePacket stores the skill and next-level XP maps and, if the tab is
 * visible, rebuilds it through refresh, which calls hide and then show. show lays out the frame,
 * caption and paging buttons and, once data has arrived, calls showSkills to draw the current
 * page.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.ClientHelper;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.PacketListener;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FontType;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.ui.ProgressBar;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.SkillLevel;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class SkillsContent extends PageTabContent implements PacketListener {
    private final EntityViewListener entityViewListener;

    /**
     * Both maps are keyed by skill id and stay null until the first PacketSkillsLevels reply.
     * showSkills reads nextLevelXp for every id found in skills.
     */
    private HashMap<Integer, SkillLevel> skills;
    private HashMap<Integer, Integer> nextLevelXp;

    public SkillsContent(GameContext ctx, EntityViewListener entityViewListener) {
        super(ctx,
                new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 1) : new TextureInfo(CommonPack.UI_CONTROLLS, 4)),
                new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.ARROWS, 3) : new TextureInfo(CommonPack.UI_CONTROLLS, 5)));
        this.entityViewListener = entityViewListener;
        // The reply is handled through the packet listener that show registers.
        entityViewListener.sendPacket(new MMONetwork.PacketGetSkills());
    }

    @Override
    public void hide() {
        super.hide();
        entityViewListener.unregisterPacketListener(this);
    }

    @Override
    public void show(int slotSize, int margin) {
        // Registering on every show pairs with the unregister in hide, which refresh also passes
        // through.
        entityViewListener.registerPacketListener(MMONetwork.PacketSkillsLevels.class, this);
        this.slotSize = slotSize;
        this.margin = margin;
        // addFrame must run before addCaption and before the button placement below, because both
        // read the frame's position.
        addFrame();
        addCaption(ctx.getNotificationsManager().getString("skills"));
        super.show(slotSize, margin);

        V2d framePos = frame.getSpriteModel().getPosition().toV2d();
        // The paging buttons sit symmetrically about the frame centre. With slotSize 100 in
        // landscape they land 360 px either side of it, offset 160 in y.
        nextButton.setPosition(new V2d((int) (framePos.getX() + (isVertical() ? 2.2 : 3.6) * slotSize), framePos.getY() + (isVertical() ? 2.9: 1.6) * slotSize));
        prevButton.setPosition(new V2d((int) (framePos.getX() - (isVertical() ? 2.2 : 3.6)* slotSize), framePos.getY() +  (isVertical() ? 2.9: 1.6) * slotSize));
        prevButton.setSize(new V2d(slotSize / 2));
        nextButton.setSize(new V2d(slotSize / 2));
        // Until the first reply arrives, skills is null and only the empty frame, caption and
        // buttons are shown.
        if (skills != null) {
            showSkills();
        }
    }

    private void showSkills() {
        // Portrait shows one column of 7 bars; landscape shows two columns of 4 rows, which is 8
        // bars.
        final int visibleCount = isVertical() ? 7 : 8;
        // With 10 skills and 8 per page: ceil(1.25) - 1 = 1. With no skills it is -1.
        lastPageIndex = (int) (Math.ceil(skills.size() / (float) visibleCount) - 1);
        // Clamps the page after the list shrinks. On page 1 with 5 skills left, lastPageIndex is 0
        // and page becomes 0. With no skills, page also becomes 0, not -1.
        if (page > lastPageIndex) page = Math.max(lastPageIndex, 0);
        V2d framePos = frame.getSpriteModel().getPosition().toV2d();
        int c = 0;
        int row = 0;
        int col = 0;
        // The order follows the HashMap's key iteration and is not sorted, so that order decides
        // which page each skill falls on.
        ArrayList<Integer> skillsIds = new ArrayList<>(skills.keySet());
        // Starts at the first skill of the current page and stops at the end of the list or,
        // through the break below, after visibleCount bars.
        for (int i = page * visibleCount; i < (skillsIds.size()); i++) {

            int skillId = skillsIds.get(i);
            SkillLevel skillLevel = skills.get(skillId);
            V2d pos;
            if (isVertical()) {
                // In portrait each bar is offset along y from the first by c times 1.1 slots, or
                // 0.8 slots in FT mode.
                pos = new V2d(framePos.getX() + (GS.isFT() ? slotSize * 0.4 : 0), (int) (framePos.getY() + slotSize * (GS.isFT() ? 2.4 : 4) - c * slotSize * (GS.isFT() ? 0.8 : 1.1)));
            } else {
                // In landscape, col 0 is placed 1.8 slots left of the frame centre and col 1 is
                // placed 1.8 slots right of it. Each completed row shifts y by -0.8 slots.
                pos = new V2d((framePos.getX() + (GS.isFT() ? slotSize / 2F : 0) + slotSize * 1.8 * (col == 0 ? -1 : 1)), framePos.getY() + slotSize * 0.9 - row * slotSize * 0.8);
            }
            ProgressBar skillBar = new ProgressBar(ctx, (int) (slotSize / 2.3), pos, "bar");
            // Integer percentage: 450 XP toward a 1000 XP level gives 450*100/1000 = 45.
            int progress = skillLevel.getXp() * 100 / nextLevelXp.get(skillId);
            String label = ClientHelper.roundValue(skillLevel.getXp()) + "/" + ClientHelper.roundValue(nextLevelXp.get(skillId));
            skillBar.setProgress(progress, label);
            DecimalFormat formatter = new DecimalFormat("#,###");
            // The listener returns true, reporting the click as handled. It shows the exact XP
            // with thousands grouping (12345 as 12,345), where the bar label uses
            // ClientHelper.roundValue.
            skillBar.setOnClickListener(() -> {
                ctx.getNotificationsManager().showNotification(formatter.format(skillLevel.getXp()) + " / " + formatter.format(nextLevelXp.get(skillId)), 0);
                return true;
            });
            if (GS.isFT()) {
                // FT mode shows the skill's icon, chosen by skill id from SKILLS_ICONS and offset
                // -1.84 slots in x, with the level number drawn on it.
                Icon skillIcon = new Icon(ctx, new TextureInfo(CommonPack.SKILLS_ICONS, skillId), new V2d(-2.3 * slotSize * 0.8, 0), true);
                skillIcon.getSpriteModel().setRequestedSize(new V2d((int) (slotSize * 0.8)));
                skillBar.add(skillIcon);

                com.fenrivo.mmo.client.ui.Number skillNumber = new com.fenrivo.mmo.client.ui.Number(ctx, new V2d(0, -slotSize / 4), skillLevel.getLevel(), FontType.BLACK, UIHelper.getIconSize().getX() / 2, TextAlign.CENTER);
                skillIcon.add(skillNumber);
            } else {

                // Outside FT mode the bar shows the localized string looked up under "skill_" plus
                // the id, followed by the level in parentheses.
                TextInfo ti = new TextInfo(ctx.getNotificationsManager().getString("skill_" + skillId) + " (" + skillLevel.getLevel() + ")", slotSize / 4, -1);
                ti.setAlign(TextAlign.CENTER);
                TextLabel skillName = new TextLabel(ctx, ti, new V2d(0, slotSize * 0.6));
                skillName.getSpriteModel().setContainsRelativePositioning(true);
                skillBar.add(skillName);
            }
            add(skillBar);
            col++;
            c++;
            // col wraps every two bars. In portrait col and row are unused, and c alone spaces the
            // bars.
            if (col == 2) {
                col = 0;
                row++;
            }
            if (c == visibleCount) {
                break;
            }
        }
    }


    @Override
    public void onReceivePacket(Object object) {
        if (object instanceof MMONetwork.PacketSkillsLevels) {
            MMONetwork.PacketSkillsLevels packet = (MMONetwork.PacketSkillsLevels) object;
            skills = packet.skills;
            nextLevelXp = packet.nextLevelXp;
            // refresh rebuilds every widget from the new maps, and updatePageButtons then reflects
            // the new lastPageIndex.
            if (isVisible()) {
                refresh();
                updatePageButtons();
            }
        }
    }
}
