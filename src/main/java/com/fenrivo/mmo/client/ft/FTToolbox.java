/*
 * Builds the quick-slot buttons for skills and toolbox items around the fire button and sends the
 * matching network packets when they are used. Every state change (mana, flip, skill list, ready
 * or active skill) calls show, which works out candidate slot positions from the fire button's
 * position and size. display then fills those slots, skills first and items after, in order. Spell
 * items start a cast on touch and end it on release, with the shared casting flag pairing the two
 * packets and letting stop end a cast in progress.
 */
package com.fenrivo.mmo.client.ft;

import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ItemView;
import com.fenrivo.mmo.client.Toolbox;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.CountButton;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class FTToolbox extends Toolbox {
    /**
     * Anchor button whose position and requested width decide every slot position.
     */
    private final Button fireButton;
    private ArrayList<Integer> skills = new ArrayList<>();
    private boolean skillsReady = false;
    /**
     * Id of the skill in use, or -1 when none; it selects the highlighted skill texture.
     */
    private int activeSkill = -1;
    private int currentMana;
    /**
     * True between the start-cast and end-cast packets of a spell; shared by all spell buttons and
     * stop.
     */
    private boolean casting;
    /**
     * When true, horizontal offsets are mirrored so the slots sit on the other side of the fire
     * button.
     */
    private boolean flip;

    public FTToolbox(GameContext ctx, ClientItemManager itemManager, EntityViewListener entityViewListener, Button fireButton) {
        super(ctx, itemManager, entityViewListener);
        this.fireButton = fireButton;
    }

    /**
     * Redisplays so spell buttons gain or lose the ready marker for the new mana value.
     */
    public void setMana(int mana) {
        currentMana = mana;
        show();
    }


    public void resize(boolean flip) {
        this.flip = flip;
        show();
    }

    /**
     * A new skill list starts with no skill ready and none in use.
     */
    @Override
    public void updateSkills(ArrayList<Integer> skills) {
        this.skills = skills;
        skillsReady = false;
        activeSkill = -1;
        show();
        L.d("update skills");
    }

    @Override
    public void setSkillsReady() {
        activeSkill = -1;
        skillsReady = true;
        show();
        L.d("skills ready");
    }

    @Override
    public void setUseSkill(int skillId) {
        L.d("skill use=" + skillId);
        activeSkill = skillId;
        skillsReady = false;
        show();
    }

    /**
     * Fills positions in order with one button per skill, then one per distinct toolbox item;
     * anything past the last position gets no button.
     */
    private void display(ArrayList<V2d> positions) {
        close();
        int slotPos = 0;
        for (int i = 0; i < skills.size() && slotPos < positions.size(); i++) {
            final int skillId = skills.get(i);
            // Background texture: the skill in use gets one skill texture, ready skills get the
            // normal slot texture, and the rest get the other skill texture.
            final CountButton button = new CountButton(ctx, skillId == activeSkill ? new TextureInfo(CommonPack.SKILLS, 0) : skillsReady ? new TextureInfo(CommonPack.UI_CONTROLLS, 10) : new TextureInfo(CommonPack.SKILLS, 1));
            TextureInfo textureInfo = new TextureInfo(CommonPack.SKILLS, skillId + 2);
            Icon icon = new Icon(ctx, textureInfo);
            button.add(icon);
            button.setPosition(positions.get(slotPos++));
            button.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
            icon.getSpriteModel().setRequestedSize(UIHelper.getIconSize());

            // Sends a use request only while skills are ready and marks this skill as in use at
            // once; otherwise it shows a notice that a skill is already in use, or a wait notice.
            button.setOnClickListener(() -> {
                if (skillsReady) {
                    entityViewListener.sendPacket(new MMONetwork.PacketUseSkill(skillId));
                    skillsReady = false;
                    activeSkill = skillId;
                    show();
                } else if (activeSkill != -1) {
                    ctx.getNotificationsManager().showNotification(ctx.getNotificationsManager().getString("skill_active"), 1);
                } else {
                    ctx.getNotificationsManager().showNotification(ctx.getNotificationsManager().getString("wait"), 1);
                }
                return true;
            });
            // Skill keys are offset by 100000 in the same map that item buttons use.
            toolboxButtons.put(skillId + 100_000, button);
            buttons.add(button);
            ctx.getLayerManager().getHudLayer().addPlayable(button);
        }
        for (Integer toolboxItem : toolboxItems) {
            Item item = itemManager.createItemById(toolboxItem);
            // A repeated item id adds to the count on the existing button instead of using another
            // slot.
            if (toolboxButtons.containsKey(item.getId())) {
                toolboxButtons.get(item.getId()).incCount();
                continue;
            }
            // An item that finds no free slot is skipped, though later copies of an item that
            // already has a button still add to its count.
            if (slotPos >= positions.size())
                continue;
            CountButton button = new CountButton(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 10));
            button.setPosition(positions.get(slotPos++));
            ItemView itemView = new ItemView(ctx, item, false);
            Icon icon = new Icon(ctx, itemView.getSpriteModel().getTextureInfo());
            button.add(icon);
            button.getSpriteModel().setRequestedSize(UIHelper.getIconSize());
            icon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.8));
            toolboxButtons.put(item.getId(), button);
            // Items that are not spells get a single tap that sends a USE action for one of the
            // item.
            if (!item.hasParam(CommonItemParam.SPELL)) {
                button.setOnClickListener(() -> {
                    L.d("use item=" + item.getId());
                    entityViewListener.sendPacket(
                                    new MMONetwork.PacketItemAction(ItemAction.USE.ordinal(), item.getId(), -1, 1));
                    return true;
                });
            } else {
                // The ready marker appears only when the spell's mana cost is at most the current
                // mana.
                if (item.hasParam(CommonItemParam.MANA) && item.getParam(CommonItemParam.MANA) <= currentMana) {
                    Icon spellReadyIcon = new Icon(ctx, new TextureInfo(CommonPack.UI_ICONS, 1), UIHelper.getScaledIconSize(0.2));
                    spellReadyIcon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(0.3));
                    button.add(spellReadyIcon);
                }
                // A tap does nothing for spells; casting is driven by touch and release.
                button.setOnClickListener(() -> true);
                button.setOnTouchListener(() -> {
                    L.d("start cast");
                    casting = true;
                    entityViewListener.sendPacket(new MMONetwork.PacketStartCastSpell(item.getId()));
                    return true;
                });
                // Release sends end-cast only if a cast is running and reports the event as
                // unhandled otherwise.
                button.setOnClickReleasedListener(() -> {
                    if (casting) {
                        L.d("end cast");
                        casting = false;
                        entityViewListener.sendPacket(
                                        new MMONetwork.PacketEndCastSpell(item.getId()));
                        return true;
                    }
                    return false;
                });
            }
            ctx.getLayerManager().getHudLayer().addPlayable(button);
            buttons.add(button);
        }
    }

    /**
     * Rebuilds the buttons only while visible. Landscape gives 4 + 2 + 24 = 30 positions and
     * portrait 4 + 24 = 28, in the order they are filled.
     */
    @Override
    public void show() {
        if (visible) {
            V2d screenSize = ctx.getLayerManager().getScreenSize();
            ArrayList<V2d> positions = new ArrayList<>();
            V2d p = fireButton.getSpriteModel().getPosition().toV2d();
            V2d s = fireButton.getSpriteModel().getRequestedSize();
            int iconSize = UIHelper.getIconSize().getX();
            int iconMargin = (int) (iconSize * 0.5);
            int flipX = flip ? -1 : 1;
            // Four slots hug the fire button; for example, with width 200 and iconSize 100 the
            // offsets are (-150, -50), (-150, 50), (-100, 133) and (0, 150), with X negated when
            // flipped.
            positions.add(V2d.add(p, new V2d((-s.getX() / 2 - iconSize / 2) * flipX, -s.getX() / 2 + iconSize / 2)));
            positions.add(V2d.add(p, new V2d((-s.getX() / 2 - iconSize / 2) * flipX, iconSize / 2)));
            positions.add(V2d.add(p, new V2d(-s.getX() / 2 * flipX, s.getX() / 2 + iconSize / 3)));
            positions.add(V2d.add(p, new V2d(0, s.getX() / 2 + iconSize / 2)));

            // xPos is the column half an icon in from the fire button's screen edge, and xxPos is
            // the opposite edge.
            int xPos = flip ? iconMargin + UIHelper.getLeftMargin() : screenSize.getX() - iconMargin - UIHelper.getRightMargin();
            int xxPos = flip ? screenSize.getX() - UIHelper.getRightMargin() : 0;
            // Only landscape gets two extra slots in that edge column below the fire button.
            if (screenSize.getX() > screenSize.getY()) {
                positions.add(new V2d(xPos - flipX * s.getX() / 2, p.getY() + s.getX() / 2 + iconSize / 3 + iconSize));
                positions.add(new V2d(xPos, p.getY() + s.getX() / 2 + iconSize / 2 + iconSize));
            }
            // Each pass adds two slots: landscape extends two rows away from the fire button 0.9
            // icons apart, starting 1.4 icons out; portrait stacks three pairs in the edge column
            // and the rest at the opposite edge.
            for (int i = 0; i < 12; i++) {
                if (screenSize.getX() > screenSize.getY()) {
                    positions.add(V2d.add(p,
                        new V2d(flipX * (-s.getX() / 2f - iconSize * 1.4 - iconSize * 0.9 * i), -s.getX() / 2 + iconSize / 2)));
                    positions.add(V2d.add(p,
                        new V2d(flipX * (-s.getX() / 2f - iconSize * 1.4 - iconSize * 0.9 * i), iconSize / 2)));
                } else if (i < 3) {
                    positions.add(new V2d(xPos - flipX * s.getX() / 2,
                        p.getY() + s.getX() / 2f + iconSize / 3f + iconSize + iconSize * 0.9 * i));
                    positions.add(new V2d(xPos, p.getY() + s.getX() / 2f + iconSize / 2f + iconSize + iconSize * 0.9 * i));
                } else {
                    positions.add(new V2d(xxPos + flipX * iconSize * 0.5, p.getY() + s.getX() / 2f + iconSize / 3f + iconSize + iconSize * 0.9 * (i - 3)));
                    positions.add(new V2d(xxPos + flipX * iconSize * 1.35, p.getY() + s.getX() / 2f + iconSize / 2f + iconSize + iconSize * 0.9 * (i - 3)));
                }
            }

            display(positions);
        }
    }

    /**
     * Ends any running cast with spell id -1, since the item that started it is not stored.
     */
    public void stop() {
        if (casting) {
            L.d("end cast");
            casting = false;
            entityViewListener.sendPacket(
                    new MMONetwork.PacketEndCastSpell(-1));
        }
    }
}
